package com.proxy.browser.base.monitor;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Description: Fragment生命周期回调监听类
 */
public class FragmentTracker extends FragmentManager.FragmentLifecycleCallbacks {

    private static final String tag = "c";

    /**
     * Both overrides call through to the base class and read the fragment name.
     */
    @Override
    public void a(FragmentManager fm, Fragment f) {
        super.a(fm, f);
        String name = getFragmentName(f);
    }

    @Override
    public void d(FragmentManager fm, Fragment f) {
        super.d(fm, f);
        String name = getFragmentName(f);
    }

    /**
     * 获得Fragment名字
     */
    public String getFragmentName(Fragment fragment) {
        return fragment.getClass().getName();
    }

}
