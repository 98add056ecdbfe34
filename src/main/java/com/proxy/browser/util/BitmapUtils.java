/*
 * Renders a view into a new ARGB_8888 bitmap on a white background. For a scale below 1, it draws
 * that bitmap into a smaller one and recycles the full-size copy.
 */
package com.proxy.browser.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;

public class BitmapUtils {
    public static Bitmap captureView(View view, float scale) {
        int width = view.getWidth();
        int height = view.getHeight();
        view.clearFocus();
        // A view with width or height 0 makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // white background
        canvas.drawColor(Color.WHITE);
        // layout pins the view to its current size at the origin before it is drawn.
        view.layout(0, 0, width, height);
        view.draw(canvas);
        // A scale of 1 or more returns the full-size bitmap; it is never enlarged.
        if (scale >= 1.0F) {
            return bitmap;
        } else {
            // For example, a 1080x1920 view at scale 0.5 gives 540x960; the int cast truncates any
            // fraction.
            Bitmap scaledBitmap = Bitmap.createBitmap((int)(width * scale), (int)(height * scale), Bitmap.Config.ARGB_8888);
            Canvas scaledCanvas = new Canvas(scaledBitmap);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            scaledCanvas.drawBitmap(bitmap, matrix, null);
            bitmap.recycle();
            return scaledBitmap;
        }
    }
}
