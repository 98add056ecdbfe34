/*
 * Turns the system's close-system-dialogs broadcast into home-key and recent-apps callbacks on one
 * listener. register() stores the context and listener and registers this receiver; unregister()
 * needs that same stored context, so it may only follow a register() call. onReceive picks the
 * callback from the broadcast's "reason" extra.
 */
package com.proxy.browser.helper.homerecent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

/**
 * 监听HOME、RECENT（多任务）键
 */
public class HomeRecentKeyReceiver extends BroadcastReceiver {
    private static final String TAG = "HomeRecentKeyReceiver";

    private HomeRecentListener listener;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        // Home and recent-apps presses both arrive as this one action, so the "reason" extra is
        // the only thing that tells them apart; any other reason value, or a missing one, is
        // ignored.
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            String reason = intent.getStringExtra("reason");
            if (TextUtils.equals("homekey", reason)) {
                if (listener != null)
                    listener.onHomeKey();
            } else if (TextUtils.equals("recentapps", reason)) {
                if (listener != null)
                    listener.onRecentApps();
            }
        }
    }

    /**
     * Registers for the close-system-dialogs action only and keeps the context so that
     * unregister() can use it.
     */
    public void register(Context context, HomeRecentListener listener) {
        this.context = context;
        this.listener = listener;
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void unregister() {
        context.unregisterReceiver(this);
        // Clearing the listener means a broadcast that is still being delivered finds null and
        // calls nothing.
        listener = null;
    }

    public interface HomeRecentListener {
        void onHomeKey();

        void onRecentApps();
    }

}
