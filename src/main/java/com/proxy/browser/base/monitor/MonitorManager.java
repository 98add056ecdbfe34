/*
 * Keeps a per-process record of live activities and holds a binder connection to CoreService's
 * ProcessMonitor, which receives activity reports and one registered callback. Binding runs on a
 * private HandlerThread and is serialised by a one-permit semaphore. The bind task takes the
 * permit, the connection callbacks give it back, and reports waiting on a bind take and release it
 * on a single-thread executor. State moves from NULL to CONNTION_ING to CONNECTION_SUCCESS, and
 * back to NULL on disconnect. In the UI process, a service background signal left for 15 minutes,
 * or no activities 5 minutes after the last removal, leads to unregisterCallback and
 * ProcessUtils.killApp. A new activity start cancels only the 15-minute timer.
 */
package com.proxy.browser.base.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.proxy.browser.app.App;
import com.proxy.browser.base.core.CoreService;
import com.proxy.browser.util.ProcessUtils;
import com.proxy.browser.util.ThreadPools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

/**
 * Description: 记录App内Activity并与CoreService服务进程保持绑定
 */
public class MonitorManager {

    /**
     * Used as the HandlerThread's name and passed to ThreadPools for the executor.
     */
    private static final String TAG = "g";

    private static MonitorManager instance;

    /**
     * Activity集合
     */
    private Map<String, List<Integer>> activities = Collections.synchronizedMap(new HashMap<>());

    /**
     * 当前服务状态
     */
    private ConnectionState state = ConnectionState.NULL;

    /**
     * Runs bind tasks and the delayed idle-check and unbind tasks one at a time on the
     * HandlerThread's looper, off the main thread.
     */
    private Handler handler;

    /**
     * Runs the deferred report from activityStarted, whose acquire may block until a bind settles,
     * away from both the main and handler threads.
     */
    private ExecutorService executor = ThreadPools.createSingleThreadExecutor(TAG);

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; reports are sent only
     * while it is set.
     */
    private ProcessMonitor monitorService;

    /**
     * The bind task holds this permit from before bindService until a connection callback returns
     * it, so a deferred report that acquires after the bind task waits until the bind settles.
     */
    private Semaphore bindLock = new Semaphore(1);

    private IdleCheckTask idleCheckTask;

    private UnbindTask unbindTask;

    /**
     * Time of the first background signal, or 0 in foreground; the 0 check makes onBackground
     * schedule the unbind once per background spell, and cancelUnbind resets it.
     */
    private long backgroundSince;

    /**
     * App进程名
     */
    private String processName = App.getProcessName();

    /**
     * The service calls into this process through this callback; it is registered on connect and
     * replaced by null in unregisterCallback.
     */
    private ProcessMonitorCallback callback = new ProcessMonitorCallback.Stub() {

        @Override
        public void onForeground() {
        }

        @Override
        public void onBackground() {
            // Only the first signal after a foreground spell schedules the 15-minute unbind;
            // repeated signals leave the pending timer as it is.
            if (backgroundSince == 0) {
                backgroundSince = System.currentTimeMillis();
                scheduleUnbind();
            }
        }

        @Override
        public void onIdle() {
        }

        @Override
        public boolean isMonitored(String activityName) throws RemoteException {
            // Answers whether any instance of that activity class is recorded here.
            return hasActivity(activityName);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // Only a bind still settling holds the permit; a reconnect the system makes on its
            // own gives none back.
            boolean binding = state == ConnectionState.CONNTION_ING;
            try {
                // State is set before the remote call, so it stays CONNECTION_SUCCESS even if
                // registerCallback throws and the error is dropped.
                state = ConnectionState.CONNECTION_SUCCESS;
                monitorService = ProcessMonitor.Stub.asInterface(ibinder);
                monitorService.registerCallback(callback);
            } catch (Exception e) {
            } finally {
                if (binding) bindLock.release();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            // Back to NULL so the next activityStarted binds again. The permit went back when
            // the connection was made, so only a bind still settling gives it back here.
            boolean binding = state == ConnectionState.CONNTION_ING;
            state = ConnectionState.NULL;
            // unregisterCallback runs while monitorService is still set; clearing the field first
            // would make it skip the remote call.
            unregisterCallback();
            monitorService = null;
            if (binding) bindLock.release();
        }
    };

    /**
     * 连接状态枚举 {空闲、连接进行中、连接成功}
     */
    enum ConnectionState {
        NULL,
        CONNTION_ING,
        CONNECTION_SUCCESS
    }

    /**
     * CoreService服务空闲状态检查Task
     */
    class IdleCheckTask implements Runnable {

        @Override
        public void run() {
            // Runs 5 minutes after the latest removeActivity, and does nothing while any activity
            // is still recorded.
            if (activities.isEmpty()) {
                unbindIfNeeded();
            }
        }
    }

    /**
     * CoreService服务解绑Task
     */
    class UnbindTask implements Runnable {

        @Override
        public void run() {
            unbindIfNeeded();
        }
    }

    /**
     * 构造函数
     */
    private MonitorManager() {
        // Bind requests and delayed tasks run on this thread's looper rather than the main thread.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * 获取MonitorManager实例
     */
    public synchronized static MonitorManager getInstance() {
        // The method is synchronised, so concurrent first calls create one instance; the first
        // call must come after App.onCreate, because the field initialisers read
        // App.getProcessName.
        if (instance == null) {
            instance = new MonitorManager();
        }

        return instance;
    }

    /**
     * 服务初始化
     */
    public void init(Application application) {
        //注册APP内Activity、Fragment生命周期监听
        LifecycleRegistrar.getInstance(application);
        //绑定后台CoreService服务
        bindMonitorService();
    }

    /**
     * 绑定后台CoreService服务
     */
    private void bindMonitorService() {
        // A bind starts only from NULL with no service, so calls during a bind or an active
        // connection do nothing; the state is set on the caller's thread before the post, so a
        // second caller already sees CONNTION_ING.
        if (state == ConnectionState.NULL && monitorService == null) {
            state = ConnectionState.CONNTION_ING;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Blocks until the previous holder returns the permit, which then stays
                        // taken until onServiceConnected or onServiceDisconnected releases it.
                        bindLock.acquire();
                    } catch (Exception ex) {
                    }
                    // BIND_AUTO_CREATE has the system create CoreService if it is not running.
                    bindService(App.getAppContext(), CoreService.class,
                            "com.browser.android.mobile.web.fast.magic.action.ProcessMonitor",
                            connection, Context.BIND_AUTO_CREATE);
                }
            });
        }
    }

    /**
     * 绑定CoreService服务
     */
    private void bindService(Context context, Class<?> cls, String action,
            ServiceConnection connection, int flags) {
        Intent service = new Intent(context, cls).setAction(action);
        // Binds through the application context, so the binding is not tied to any single
        // activity's lifetime.
        context.getApplicationContext().bindService(service, connection, flags);
    }

    /**
     * 有Activity已启动
     */
    public void activityStarted(final Activity activity) {
        // Any start clears backgroundSince and removes the pending 15-minute unbind before
        // anything else.
        cancelUnbind();
        // A null service means not yet connected or disconnected, so a bind is requested and the
        // report deferred; otherwise the report goes out at once on the caller's thread.
        if (monitorService == null) {
            //需要与服务重新绑定，并汇报当前已启动的activity信息
            bindMonitorService();
            executor.submit(new Runnable() {

                @Override
                public void run() {
                    try {
                        // If the bind task took the permit first, this waits for the connection
                        // outcome; if the service never connected, the report skips the call
                        // because monitorService is still null.
                        bindLock.acquire();
                    } catch (Exception ex) {
                    }

                    try {
                        reportActivityToService(activity);
                    } finally {
                        // The permit is returned right away so later binds and reports are not
                        // held up.
                        bindLock.release();
                    }
                }
            });
        } else {
            //是正常的与服务进行交互
            reportActivityToService(activity);
        }
    }

    /**
     * 汇报已启动的Activity信息
     */
    private void reportActivityToService(Activity activity) {
        try {
            String activityName = activity.getLocalClassName();
            // Checked here again because a disconnect can clear the field after the caller's
            // check; the count sent is the number of distinct class names, so two instances of one
            // class count as 1.
            if (monitorService != null) {
                monitorService.reportActivity(processName, activityName, activities.size());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * CoreService服务空闲状态检查
     */
    private void scheduleIdleCheck() {
        // Removing the task first keeps at most one check pending; it runs 300000 ms (5 minutes)
        // after the latest call.
        handler.removeCallbacks(getIdleCheckTask());
        handler.postDelayed(getIdleCheckTask(), 300000L);
    }

    /**
     * 获取CoreService服务空闲状态检查Task
     */
    private IdleCheckTask getIdleCheckTask() {
        if (idleCheckTask == null) {
            idleCheckTask = new IdleCheckTask();
        }
        return idleCheckTask;
    }

    /**
     * CoreService服务解绑
     */
    private void scheduleUnbind() {
        //在15分钟后去解绑服务
        handler.removeCallbacks(getUnbindTask());
        // 900000 ms is 15 minutes, counted from the latest call because the earlier task is
        // removed first.
        handler.postDelayed(getUnbindTask(), 900000L);
    }

    /**
     * 取消CoreService服务解绑
     */
    private void cancelUnbind() {
        // Resetting to 0 lets the next onBackground schedule a fresh unbind.
        backgroundSince = 0;
        handler.removeCallbacks(getUnbindTask());
    }

    /**
     * 获取CoreService服务解绑Task
     */
    private UnbindTask getUnbindTask() {
        if (unbindTask == null) {
            unbindTask = new UnbindTask();
        }
        return unbindTask;
    }

    /**
     * 注销在CoreService中注册的回调
     */
    private void unregisterCallback() {
        if (monitorService != null) {
            try {
                // Registering null replaces the callback on the service side; remote errors are
                // ignored.
                monitorService.registerCallback(null);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 如果是UI进程，注销回调并结束应用
     */
    private void unbindIfNeeded() {
        // Only the UI process unregisters and kills the app; in other processes the idle and
        // unbind tasks have no effect.
        if (ProcessUtils.isUiProcess(processName)) {
            unregisterCallback();
            ProcessUtils.killApp();
        }
    }

    /**
     * 添加Activity
     */
    public void addActivity(String key, Integer activityId) {
        // Duplicate ids are ignored, so two instances of one class with hash codes 11 and 22 give
        // one key mapped to [11, 22].
        List<Integer> list = activities.get(key);
        if (list == null) {
            List<Integer> newList = new ArrayList<>();
            newList.add(activityId);
            activities.put(key, newList);
        } else {
            if (!list.contains(activityId)) {
                list.add(activityId);
            }
        }
    }

    /**
     * 删除Activity
     */
    public void removeActivity(String key, Integer activityId) {
        List<Integer> list = activities.get(key);
        if (list != null && list.contains(activityId)) {
            // activityId is an Integer, so remove(Object) removes the matching value, not the
            // element at that index.
            list.remove(activityId);
        }
        // The key is dropped once its list is empty: removing 11 from [11, 22] keeps the key, and
        // removing 22 afterwards drops it.
        if (list == null || list.isEmpty()) {
            activities.remove(key);
        }
        // Every call restarts the 5-minute idle check, even when the id was not recorded.
        scheduleIdleCheck();
    }

    /**
     * 判断是否有Activity
     */
    public boolean hasActivity(String key) {
        // Null or empty names are never reported as monitored.
        if (TextUtils.isEmpty(key)) {
            return false;
        } else {
            try {
                return activities.containsKey(key);
            } catch (Exception e) {
                return false;
            }
        }
    }

}
