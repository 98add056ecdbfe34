/*
 * Restarts the Polipo and Shadowsocks managers when connectivity changes. On each
 * CONNECTIVITY_ACTION broadcast it reads the Wi-Fi and mobile network states from
 * ConnectivityManager. For each state that is CONNECTED, it restarts only the managers that report
 * they are running.
 */
package com.proxy.browser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.proxy.browser.base.proxy.PolipoManager;
import com.proxy.browser.base.proxy.ShadowsocksManager;

public class NetworkChangeReceiver extends BroadcastReceiver{

  private final String tag = "NetWorkChangeReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
      // The Wi-Fi and mobile checks run independently, so when both report CONNECTED, a running
      // manager is restarted twice in one broadcast.
      NetworkInfo.State wifiState = getNetworkState(context, ConnectivityManager.TYPE_WIFI);
      if (NetworkInfo.State.CONNECTED == wifiState) {
        if (PolipoManager.getInstance().isPolipoRunning()) {
          PolipoManager.getInstance().restartPolipo();
        }
        if (ShadowsocksManager.getInstance().isRunning()) {
          ShadowsocksManager.getInstance().restart();
        }
      }
      NetworkInfo.State mobileState = getNetworkState(context, ConnectivityManager.TYPE_MOBILE);
      if (NetworkInfo.State.CONNECTED == mobileState) {
        if (PolipoManager.getInstance().isPolipoRunning()) {
          PolipoManager.getInstance().restartPolipo();
        }
        if (ShadowsocksManager.getInstance().isRunning()) {
          ShadowsocksManager.getInstance().restart();
        }
      }
    }
  }

  private NetworkInfo.State getNetworkState(Context context, int networkType) {
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(context, Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);
    // getNetworkInfo returns null for a network type the device does not support. UNKNOWN then
    // never equals CONNECTED, so that type triggers no restart.
    if (networkInfo == null) {
      return NetworkInfo.State.UNKNOWN;
    }
    return networkInfo.getState();
  }

  private Object getSystemService(Context context, String name) {
    return context.getApplicationContext().getSystemService(name);
  }
}
