/*
 * Answers whether the active network reported by ConnectivityManager is connected. isConnected and
 * hasActiveNetwork give the same result, false when the service or the active network info is
 * missing.
 */
package com.proxy.browser.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    public static boolean isConnected(Context con) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(con);
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getSystemService can return null; that becomes a null network info here, which callers
        // read as not connected.
        if (cm == null) {
            return null;
        }

        return cm.getActiveNetworkInfo();
    }

    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }
}
