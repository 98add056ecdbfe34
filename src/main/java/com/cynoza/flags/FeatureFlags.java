package com.cynoza.flags;

import android.content.Context;

/**
 * Always reports the feature as disabled. The context is never read.
 */
public final class FeatureFlags {
    public static boolean isFeatureEnabled(Context context) {
        return false;
    }
}
