/*
 * Reports true for calls within 600 ms of the last accepted call, across the whole process;
 * rejected calls do not move the timestamp.
 */
package com.proxy.browser.util;

public class DebounceGuard {

    private static long lastCallTime = 0;
    private static final long MIN_INTERVAL_MS = 600;

    public static synchronized boolean isRapidRepeat() {
        long now = System.currentTimeMillis();
        long delta = now - lastCallTime;
        if (delta > 0 && delta < MIN_INTERVAL_MS) {
            return true;
        }
        lastCallTime = now;
        return false;
    }
}
