/*
 * Reports whether the Google Play Store package is installed, using AppInstallUtils.
 */
package com.proxy.browser.util;

import android.content.Context;

public class MarketUtils {

    public static boolean isPlayStoreInstalled(Context context) {
        return AppInstallUtils.isPackageInstalled(context, "com.android.vending");
    }
}
