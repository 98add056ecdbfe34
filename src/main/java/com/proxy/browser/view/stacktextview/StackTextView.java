package com.proxy.browser.view.stacktextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * The tab counter: the text (the number of tabs) is drawn centred in a small square box. The box
 * takes the text colour until setColor gives it its own.
 */
public class StackTextView extends AppCompatTextView {

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final float cornerRadius;

    public StackTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        cornerRadius = 2 * density;
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(1.5f * density);
        boxPaint.setColor(getCurrentTextColor());
        setGravity(Gravity.CENTER);
    }

    public void setColor(int color) {
        boxPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the box edge, so half of it is kept inside the padding.
        float side = Math.min(width, height) - boxPaint.getStrokeWidth();
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        box.set(centerX - side / 2, centerY - side / 2, centerX + side / 2, centerY + side / 2);
        canvas.drawRoundRect(box, cornerRadius, cornerRadius, boxPaint);
        super.onDraw(canvas);
    }
}
