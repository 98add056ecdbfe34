/*
 * ProcessMonitor service stub whose two methods accept calls and do nothing, so callbacks are not
 * kept and reports have no effect.
 */
package com.proxy.browser.base.monitor;

import android.os.RemoteException;

/**
 * Description: 进程监听的空实现
 */
public class NoopProcessMonitor extends ProcessMonitor.Stub {

    @Override
    public void registerCallback(ProcessMonitorCallback callback) throws RemoteException {
    }

    @Override
    public void reportActivity(String processName, String activityName, int activityCount) throws RemoteException {
    }
}
