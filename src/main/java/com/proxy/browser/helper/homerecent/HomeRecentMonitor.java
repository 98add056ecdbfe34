/*
 * Keeps one process-wide monitor that forwards HomeRecentKeyReceiver events to a remote
 * ProcessMonitorCallback. The callback is captured when a caller registers it on the object from
 * getProcessMonitor(). A home press records the time it first left the foreground, posts a
 * one-minute timeout to a worker thread and reports background. A recent-apps press reports
 * foreground. A later reportActivity cancels the timeout and sends onIdle if a home press came
 * before it. homeKeyTime is shared between the receiver callbacks and reportActivity.
 */
package com.proxy.browser.helper.homerecent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.format.DateUtils;

import com.proxy.browser.base.monitor.NoopProcessMonitor;
import com.proxy.browser.base.monitor.ProcessMonitorCallback;

/**
 * 监听HOME、RECENT（多任务）键
 */
public class HomeRecentMonitor {
    /**
     * Singleton that turns home and recent-apps presses into background, foreground and idle calls
     * on the remote callback registered through getProcessMonitor().
     */
    @SuppressLint("StaticFieldLeak")
    private static HomeRecentMonitor instance;
    private static final String TAG = "a";

    private HomeRecentKeyReceiver receiver;

    private Context context;

    private ProcessMonitorCallback remoteListener;
    private HomeRecentKeyReceiver.HomeRecentListener listener;
    private NoopProcessMonitor processMonitor;

    /**
     * new Handler() binds to the looper of the thread that constructs the singleton, so the first
     * getInstance call must come from a thread with a Looper, normally the main thread.
     */
    private Handler mainHandler = new Handler();
    private Handler workHandler;

    // 移动到后台，计时开始
    private long homeKeyTime = 0;

    public static synchronized HomeRecentMonitor getInstance(Context context) {
        if (instance == null)
            instance = new HomeRecentMonitor(context);
        return instance;
    }

    /**
     * The listener is built before startListening can hand it to the receiver. The worker
     * HandlerThread's looper is the one that runs timeoutTask.
     */
    private HomeRecentMonitor(Context context) {
        this.context = context;
        initListener();
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        workHandler = new Handler(thread.getLooper());
    }

    public NoopProcessMonitor getProcessMonitor() {
        initProcessMonitor();
        return processMonitor;
    }

    /**
     * The receiver is created once and reused, so startListening after stopListening registers the
     * same object again.
     */
    public void startListening() {
        if (receiver == null) {
            receiver = new HomeRecentKeyReceiver();
        }
        receiver.register(context, listener);
    }

    public void stopListening() {
        if (receiver != null) {
            receiver.unregister();
        }
    }

    private void initListener() {
        if (listener == null) {
            listener = new HomeRecentKeyReceiver.HomeRecentListener() {
                @Override
                public void onHomeKey() {
                    // Only the first home press since the last reportActivity sets the time.
                    // Repeated presses keep the earlier value, because reportActivity is the only
                    // place that resets it to 0.
                    if (homeKeyTime == 0) {
                        homeKeyTime = System.currentTimeMillis();
                    }
                    // 1分钟后执行超时任务
                    workHandler.postDelayed(timeoutTask, DateUtils.MINUTE_IN_MILLIS);
                    onIdle();
                    if (remoteListener != null) {
                        // Failures from the remote callback are swallowed so that one failed call
                        // does not stop later key events from being handled.
                        try {
                            remoteListener.onBackground();
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onRecentApps() {
                    // A recent-apps press reports foreground only. It neither touches homeKeyTime
                    // nor cancels the timeout.
                    if (remoteListener != null) {
                        try {
                            remoteListener.onForeground();
                        } catch (Exception e) {
                        }
                    }
                }
            };
        }
    }

    private void onIdle() {

    }

    /**
     * Created lazily on the first getProcessMonitor(); the same instance is returned afterwards.
     */
    private void initProcessMonitor() {
        if (processMonitor == null) {
            processMonitor = new NoopProcessMonitor() {
                @Override
                public void registerCallback(ProcessMonitorCallback callback) throws RemoteException {
                    super.registerCallback(callback);
                    // Only the most recently registered callback is kept; registering again
                    // replaces the previous one.
                    remoteListener = callback;
                }

                @Override
                public void reportActivity(String processName, String activityName, int activityCount) throws RemoteException {
                    super.reportActivity(processName, activityName, activityCount);
                    // Any reported activity means the app is in use again, so the pending
                    // one-minute timeout is dropped first.
                    workHandler.removeCallbacks(timeoutTask);
                    // onIdle is sent only once per home-press episode. For example, home at t=1000
                    // sets homeKeyTime, the next report sends onIdle and resets it to 0, and a
                    // second report sends nothing.
                    if (homeKeyTime != 0) {
                        if (remoteListener != null) {
                            try {
                                remoteListener.onIdle();
                            } catch (Exception e) {
                            }
                        }
                    }
                    homeKeyTime = 0;

                }
            };
        }
    }

    // 1分钟后执行的任务
    private final Runnable timeoutTask = new Runnable() {
        // Runs on the worker thread after the delay and hands off to the main thread through
        // mainHandler.
        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };
}
