/*
 * Lays out a header above content so that the header can scroll out of view. The measured height
 * is header plus content plus 24dp, with the content made as tall as this view itself. Scrolling
 * is clamped between 0 and the header height, so at most the header slides off. computeScroll
 * applies the OverScroller's position while it runs.
 */
package com.proxy.browser.ui.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.app.App;
import com.proxy.browser.util.DisplayUtil;

public class SearchPageView extends LinearLayout {

    private ViewGroup headerView;
    private ViewGroup contentView;
    private OverScroller scroller;
    private int headerHeight;

    public SearchPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = findViewById(R.id.fe);
        contentView = findViewById(R.id.hf);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The first child is measured with an unspecified height so it takes its natural height.
        getChildAt(0).measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentView.getLayoutParams().height = getMeasuredHeight();
        // Example: header 120 px, content 800 px, 24dp at density 3 (72 px) gives 992 px, taller
        // than the view by the header plus the 24dp.
        setMeasuredDimension(getMeasuredWidth(),
                (int) (headerView.getMeasuredHeight() + contentView.getMeasuredHeight() +
                        DisplayUtil.dpToPx(App.getAppContext(), 24)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Used as the scroll limit; it is 0 until the first size change, so no scroll is possible
        // before then.
        headerHeight = headerView.getMeasuredHeight();
    }

    @Override
    public void scrollTo(int x, int y) {
        // With headerHeight 120, y 150 becomes 120 and y -10 becomes 0; an unchanged position
        // skips the call.
        if (y < 0) {
            y = 0;
        }
        if (y > headerHeight) {
            y = headerHeight;
        }
        if (y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void computeScroll() {
        // Each frame while the scroller runs, its current Y goes through the clamped scrollTo and
        // the view is invalidated to get the next frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            invalidate();
        }
    }
}
