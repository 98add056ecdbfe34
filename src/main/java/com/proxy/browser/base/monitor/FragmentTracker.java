/*
 * Fragment lifecycle callbacks that ActivityLifecycleTracker registers as one shared instance on
 * each AppCompatActivity's support fragment manager. On each fragment start and stop, it calls the
 * superclass hook and takes the fragment's fully qualified class name through getFragmentName.
 */
package com.proxy.browser.base.monitor;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Description: Fragment生命周期回调监听类
 */
public class FragmentTracker extends FragmentManager.FragmentLifecycleCallbacks {

    private static final String tag = "c";

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        super.onFragmentStarted(fm, f);
        String name = getFragmentName(f);
    }

    @Override
    public void onFragmentStopped(FragmentManager fm, Fragment f) {
        super.onFragmentStopped(fm, f);
        String name = getFragmentName(f);
    }

    /**
     * 获得Fragment名字
     */
    public String getFragmentName(Fragment fragment) {
        return fragment.getClass().getName();
    }

}
