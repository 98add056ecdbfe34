package com.proxy.browser.module.web;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.proxy.browser.ui.main.chrome.ToolbarCallbacks;
import com.proxy.browser.view.BrowserTab;

public class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

    private BrowserTab tab;
    private ToolbarCallbacks.SearchCallbacks callbacks;

    private int lastScrollY;
    private boolean longPressAllowed = true;

    public ScrollGestureListener(BrowserTab tab, ToolbarCallbacks.SearchCallbacks callbacks) {
        this.tab = tab;
        this.callbacks = callbacks;
    }


    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (longPressAllowed) {
            tab.performLongPress();
        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // A double tap disables long press until the next onShowPress enables it again.
        longPressAllowed = false;
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // GestureDetector only reports later scroll and fling events when onDown returns true.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        longPressAllowed = true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (tab == null || callbacks == null)
            return false;
        // Truncated to int, so moves under one pixel become 0 and update neither branch's
        // direction.
        int scrollY = (int) distanceY;
        callbacks.onBarOffsetChanged(scrollY);
        // Calls scrollContentBy only when the direction matches the previous event or the previous value
        // was 0. For last 5 and now -3, the call is skipped once, and the next negative value
        // passes.
        if (scrollY > 0 && lastScrollY >= 0 || scrollY < 0 && lastScrollY <= 0) {
            callbacks.scrollContentBy(scrollY);
        }
        lastScrollY = scrollY;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (tab != null && callbacks != null) {
            // A negative velocityY is an upward fling. Any other value, including 0, counts as downward.
            if (velocityY < 0) {
                callbacks.onFlingUp();
            } else {
                callbacks.onFlingDown();
            }
            return true;
        }
        return false;
    }
}
