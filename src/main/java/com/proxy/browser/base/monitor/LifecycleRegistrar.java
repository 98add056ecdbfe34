/*
 * Lazy singleton whose construction registers one ActivityLifecycleTracker with the Application,
 * so repeated getInstance calls never register a second tracker. The application argument is used
 * only on the first call; later calls ignore it.
 */
package com.proxy.browser.base.monitor;

import android.app.Application;

/**
 * Description: Activity生命周期监听器注册器类
 */
public class LifecycleRegistrar {

    /** Activity生命周期监听 */
    private ActivityLifecycleTracker callback = new ActivityLifecycleTracker();

    private static LifecycleRegistrar instance;

    /**
     * 获取LifecycleRegistrar实例
     */
    public static LifecycleRegistrar getInstance(Application application) {
        if (instance == null) {
            instance = new LifecycleRegistrar(application);
        }
        return instance;
    }

    /**
     * 构造函数
     */
    private LifecycleRegistrar(Application application) {
        application.registerActivityLifecycleCallbacks(callback);
    }

}
