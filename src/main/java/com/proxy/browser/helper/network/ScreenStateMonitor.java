/*
 * Tracks screen on, screen off and user-present broadcasts through one singleton receiver. Each
 * broadcast updates the screenOn flag for on and off, then calls the optional ScreenListener and
 * this class's own hook on the receiving thread. After that it posts async work to a private
 * HandlerThread. register() and unregister() attach and detach the receiver, and any failure in
 * either is swallowed.
 */
package com.proxy.browser.helper.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.TextUtils;

public class ScreenStateMonitor {
    private static final String threadName = "a";
    private static ScreenStateMonitor instance;

    private long lastThrottleTime;
    private Context context;
    private boolean screenOn;
    private ScreenReceiver receiver;
    private ScreenListener listener;
    private Handler handler;

    public synchronized static ScreenStateMonitor getInstance(Context context) {
        if (instance == null)
            instance = new ScreenStateMonitor(context);
        return instance;
    }

    /**
     * screenOn starts from PowerManager's current state. It stays false when the service is
     * unavailable, until the first screen broadcast arrives.
     */
    private ScreenStateMonitor(Context context) {
        this.context = context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
            screenOn = pm.isScreenOn();
        receiver = new ScreenReceiver();
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Records the time at most once per 30 seconds. With last=100000 and now=110000 the gap is
     * 10000, under 30000, so it returns. At now=131000 it stores 131000. If the clock moved back,
     * time is not greater than lastThrottleTime and the time is stored again.
     */
    public void throttle() {
        long time = System.currentTimeMillis();
        if (time - lastThrottleTime < 30 * 1000 && time > lastThrottleTime)
            return;
        lastThrottleTime = time;
    }

    public interface ScreenListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    public void onUserPresentAsync() {

    }

    public void onUserPresent() {

    }

    public void onScreenOffAsync() {
    }

    public void onScreenOff() {

    }

    public void onScreenOn() {

    }

    public void register() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // Maximum priority asks to receive these broadcasts ahead of other receivers;
            // registration errors are ignored rather than thrown to the caller.
            filter.setPriority(Integer.MAX_VALUE);
            context.registerReceiver(receiver, filter);
        } catch (Exception e) {
        }
    }

    public void unregister() {
        try {
            // unregisterReceiver throws when the receiver is not registered; swallowing it makes a
            // repeated unregister harmless.
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    class ScreenReceiver extends BroadcastReceiver {

        /**
         * For each action the order is: update state, call the listener, call this class's hook on
         * the receiving thread, then post the matching work to the handler thread.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null or empty action returns early, before the equals calls below.
            if (TextUtils.isEmpty(action)) return;
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
                if (listener != null)
                    listener.onScreenOn();
                ScreenStateMonitor.this.onScreenOn();
                // Screen-on work on the handler thread is throttle(), so its 30-second window is
                // checked off the receiving thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        throttle();
                    }
                });
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                if (listener != null)
                    listener.onScreenOff();
                ScreenStateMonitor.this.onScreenOff();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ScreenStateMonitor.this.onScreenOffAsync();
                    }
                });
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                // User-present does not change screenOn; it only fans out to the listener and the
                // hooks.
                if (listener != null)
                    listener.onUserPresent();
                ScreenStateMonitor.this.onUserPresent();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ScreenStateMonitor.this.onUserPresentAsync();
                    }
                });
            }
        }
    }


}
