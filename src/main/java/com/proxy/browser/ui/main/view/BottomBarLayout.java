/*
 * Slides a bottom bar vertically by scrolling its own content within -height to 0: 0 shows it
 * fully, -height pushes it fully out of view.
 */
package com.proxy.browser.ui.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 可以移动的底部栏
 */
public class BottomBarLayout extends FrameLayout {


    public BottomBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    /**
     * Clamps to that range. With height 100 and scrollY -30, moveY 50 gives -80 and scrolls; moveY
     * 90 gives -120, so it snaps to -100.
     */
    public void moveBy(int moveY) {
        if (getScrollY() - moveY >= - getHeight() && getScrollY() - moveY <= 0) {
            scrollBy(0, -moveY);
        } else if (getScrollY() - moveY < -getHeight()) {
            scrollTo(0, -getHeight());
        } else if (getScrollY() - moveY > 0){
            scrollTo(0, 0);
        }
    }


    public void hideBar() {
        scrollTo(0, -getHeight());
    }


    public void showBar() {
        scrollTo(0, 0);
    }
}
