package com.proxy.browser.base.monitor;

import android.os.RemoteException;

/**
 * Description: 进程监听的空实现
 */
public class NoopProcessMonitor extends ProcessMonitor.Stub {

    /**
     * Every call is accepted and ignored, so callers get no error.
     */
    @Override
    public void registerCallback(ProcessMonitorCallback processcallback) throws RemoteException {
    }

    @Override
    public void reportActivity(String s, String s1, int i) throws RemoteException {
    }
}
