package com.proxy.browser.util;

import android.view.View;

import java.util.Calendar;

/**
 * Per-instance guard: clicks within 500 ms of the last accepted click are dropped. Dropped clicks
 * do not extend the window.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    // To keep track of the previous click time
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = Calendar.getInstance().getTimeInMillis();

        // Ensuring the action is activated once in the designated time
        if (currentTime - lastClickTime > 500) {
            lastClickTime = currentTime;

            onDebouncedClick(v);
        }
    }

    public abstract void onDebouncedClick(View v);
}
