package com.proxy.browser.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * A thin divider under every row but the last, of the given height and starting the given inset
 * from the left edge (both in dp), so it lines up with the row text rather than the row icon.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final float leftInsetDp;
    private final float heightDp;
    private final Paint paint;

    public SpacingItemDecoration(float leftInsetDp, float heightDp) {
        this.leftInsetDp = leftInsetDp;
        this.heightDp = heightDp;
        paint = new Paint();
        // the usual Material divider: black at 12% opacity
        paint.setColor(0x1F000000);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, toPx(parent, heightDp));
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + toPx(parent, leftInsetDp);
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = toPx(parent, heightDp);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            int top = child.getBottom() + Math.round(child.getTranslationY());
            canvas.drawRect(left, top, right, top + height, paint);
        }
    }

    private static int toPx(RecyclerView parent, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                parent.getResources().getDisplayMetrics()));
    }
}
