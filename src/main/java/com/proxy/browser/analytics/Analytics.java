/*
 * Logs a Firebase Analytics event carrying a fixed "count" of 1; a null event name is sent as the
 * string "null".
 */
package com.proxy.browser.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.proxy.browser.app.App;

public class Analytics {

    private static final String TAG = "a";

    public static void logEvent(String eventName) {
        Bundle params = new Bundle();
        params.putInt("count", 1);
        FirebaseAnalytics.getInstance(App.getAppContext()).logEvent(String.valueOf(eventName), params);
    }
}
