package com.proxy.browser.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Process;

import com.appsflyer.AppsFlyerLib;
import com.common.mm.lib.sharedb.SharePrefDb;
import com.proxy.browser.app.App;

import org.robolectric.shadows.ShadowChoreographer;

import java.util.Collections;

/**
 * The host's part under Robolectric, done before App.onCreate as a phone would have it: this
 * process is reported as the app's UI process, the app's server setting sp_server_url points at
 * the loopback API stand-in (system property app.server.url), and the attribution SDK is kept
 * from sending anything off this machine. Display frames advance with the clock, as on a phone,
 * so the home page's endless gift-box animation does not spin the idle looper. Everything after that is the app's own start.
 */
public class UiProcessApp extends App {

    public static final String SERVER_URL = System.getProperty("app.server.url", "http://127.0.0.1:8765/");

    @Override
    public void onCreate() {
        ActivityManager.RunningAppProcessInfo ui = new ActivityManager.RunningAppProcessInfo(
                getPackageName() + ":ui", Process.myPid(), new String[]{getPackageName()});
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(ui));
        SharePrefDb.getInstance(this).edit().putString("sp_server_url", SERVER_URL).commit();
        AppsFlyerLib.getInstance().stopTracking(true, this);
        ShadowChoreographer.setPaused(true);
        super.onCreate();
    }
}
