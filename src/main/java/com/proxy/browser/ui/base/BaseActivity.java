/*
 * Base activity that keeps the application context in a field and can finish itself when restored
 * from saved state. It also wraps EventBus registration so that repeated register or unregister
 * calls do nothing.
 */
package com.proxy.browser.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

@SuppressLint("Registered")
public class BaseActivity extends PermissionsActivity {
    protected Context context;
    /**
     * 为false时，从保存状态重建的Activity会直接finish
     */
    protected boolean active = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate, so the field is already filled if code in the superclass
        // chain reads it.
        context = getApplicationContext();
        super.onCreate(savedInstanceState);
        // This check runs after super.onCreate within this method, so a subclass must set active
        // to false before its own call to super.onCreate.
        if (!active && savedInstanceState != null) {
            finish();
        }
    }

    /**
     * Registration and removal are guarded by isRegistered(object), so register and unregister each
     * run only under opposite results of it.
     */
    protected void registerEventBus(Object object) {
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(object)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(object);
        }
    }

    protected void unregisterEventBus(Object object) {
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(object)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(object);
        }
    }

}
