/*
 * Runs a started Android service that owns two monitors for as long as it lives. onCreate gets the
 * HomeRecentMonitor and ScreenStateMonitor singletons for the application context, starts the
 * first, and registers the second with this service as its screen listener; onDestroy undoes both.
 * Binding hands out the HomeRecentMonitor's process monitor for one specific action, and any other
 * bind gets null.
 */
package com.proxy.browser.base.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.proxy.browser.helper.homerecent.HomeRecentMonitor;
import com.proxy.browser.helper.network.ScreenStateMonitor;

public class CoreService extends Service implements ScreenStateMonitor.ScreenListener {

    private static final String TAG = "CoreService";

    private HomeRecentMonitor homeRecent;
    private ScreenStateMonitor screenStateMonitor;
    private Context appContext;

    /**
     * Goes through startService, so calling it while the service already runs does not create a
     * second instance.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, CoreService.class));
    }

    public CoreService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null intent, or an empty or different action, falls through to return null, which
        // refuses the bind.
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)
                    && "com.browser.android.mobile.web.fast.magic.action.ProcessMonitor".equals(action)) {
                // homeRecent is set in onCreate, which the system runs before any onBind.
                return homeRecent.getProcessMonitor();
            }
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        homeRecent = HomeRecentMonitor.getInstance(appContext);
        homeRecent.startListening();

        screenStateMonitor = ScreenStateMonitor.getInstance(appContext);
        screenStateMonitor.register();
        screenStateMonitor.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Monitors are released in the order used in onCreate. The listener is cleared last.
        homeRecent.stopListening();

        screenStateMonitor.unregister();
        screenStateMonitor.setListener(null);
    }

    @Override
    public void onScreenOn() {
    }

    @Override
    public void onScreenOff() {
    }

    @Override
    public void onUserPresent() {
    }
}
