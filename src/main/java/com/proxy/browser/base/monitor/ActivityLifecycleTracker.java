/*
 * Receives activity lifecycle events for the whole application and forwards them to
 * MonitorManager. Each created activity is recorded under its class name and hash code, each start
 * is reported, and each destroyed activity is removed. On Android O and later it also starts
 * CoreService once, when the first activity is created. For AppCompatActivity instances it
 * attaches one shared FragmentTracker, child fragments included, and detaches it on destroy.
 */
package com.proxy.browser.base.monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.proxy.browser.app.App;
import com.proxy.browser.base.core.CoreService;

/**
 * Description: Activity生命周期监听器回调类
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final String tag = LifecycleRegistrar.class.getSimpleName();

    private FragmentTracker fragmentCallback;

    /**
     * LifecycleRegistrar creates one tracker per process, so through this flag CoreService.start
     * runs at most once from here.
     */
    private boolean serviceStarted = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        //对于8.0及以上设备，在首个Activity创建时启动CoreService
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !serviceStarted) {
            serviceStarted = true;
            CoreService.start(App.getAppContext());
        }

        // The hash code separates live instances of one class, so two instances of the same
        // activity give two ids under one key.
        MonitorManager.getInstance().addActivity(getActivityName(activity), activity.hashCode());

        // The tracker is created lazily and reused, so the object passed to unregister in
        // onActivityDestroyed is the same one registered here.
        if (fragmentCallback == null) {
            fragmentCallback = new FragmentTracker();
        }
        registerFragmentCallback(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        MonitorManager.getInstance().activityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Uses the same name and hash code as onActivityCreated so the matching entry is removed;
        // each removal also restarts MonitorManager's idle check.
        MonitorManager.getInstance().removeActivity(getActivityName(activity), activity.hashCode());

        unregisterFragmentCallback(activity);
    }

    /**
     * 获得Activity名字
     */
    private String getActivityName(Activity activity) {
        return activity.getClass().getName();
    }

    /**
     * 注册Fragment生命周期监听回调
     */
    private void registerFragmentCallback(Activity activity) {
        // Only support-library fragment managers are tracked, so other activities get no fragment
        // callbacks.
        if (activity instanceof AppCompatActivity) {
            FragmentManager manager = ((AppCompatActivity) activity).getSupportFragmentManager();
            // Also register for child fragments.
            manager.registerFragmentLifecycleCallbacks(fragmentCallback, true);
        }
    }

    /**
     * 去注册Fragment生命周期监听回调
     */
    private void unregisterFragmentCallback(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            FragmentManager manager = ((AppCompatActivity) activity).getSupportFragmentManager();
            manager.unregisterFragmentLifecycleCallbacks(fragmentCallback);
        }
    }

}
