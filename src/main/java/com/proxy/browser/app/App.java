/*
 * Sets up each app process at startup and exposes the application context and process name as
 * statics for other classes. onCreate stores both values, applies locale setup, and starts crash
 * reporting and AppsFlyer attribution only when ProcessUtils.isAppVerified returns false. The UI
 * process then starts activity monitoring, which binds to CoreService, requests the VPN config and
 * ACL file, starts CoreService itself below Android O, and begins install-referrer tracking. Any
 * other process goes to ProcessUtils.initOtherProcess instead.
 */
package com.proxy.browser.app;

import io.fabric.sdk.android.Fabric;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.common.theme.locale.LocaleContextWrapper;
import com.crashlytics.android.Crashlytics;
import com.mm.liba.Liba;
import com.proxy.browser.base.monitor.MonitorManager;
import com.proxy.browser.base.core.CoreService;
import com.proxy.browser.util.ProcessUtils;
import com.proxy.browser.module.installref.InstallReferrerManager;
import com.proxy.browser.module.proxy.http.request.ProxyRequestFallback;

import java.util.Map;

public class App extends MultiDexApplication {

    private static Context appContext;
    private static String processName;

    @Override
    public void onCreate() {
        super.onCreate();
        // These are stored first because RulesFile's static path and MonitorManager's processName
        // field read them through the getters, and they would get null if those classes loaded
        // earlier.
        appContext = getApplicationContext();
        processName = ProcessUtils.getCurrentProcessName(appContext);
        LocaleContextWrapper.init(this);
        // This check runs in every process, before the UI-process branch below.
        if (!ProcessUtils.isAppVerified()) {
            Crashlytics crashlytics = new Crashlytics();
            Fabric.with(this, crashlytics);
            initAppsFlyer();
        }

        // The process name resolved above picks the branch, so monitoring, the config requests and
        // referrer tracking run only in the UI process.
        if (ProcessUtils.isUiProcess(processName)) {
            /**
             * Monitor will bind connection to CoreService
             */
            MonitorManager.getInstance().init(this);
            /**
             * Init LibA
             */
            Liba.initialize(appContext);
            ProxyRequestFallback.requestVpnConfig(null);
            ProxyRequestFallback.requestAclFile();
            /**
             * We can start CoreService before android O.
             */
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // On Android O and later, ActivityLifecycleTracker starts CoreService when the
                // first activity is created instead.
                CoreService.start(getAppContext());
            }
            /**
             * Start to track install referrer
             */
            InstallReferrerManager.getInstance().startReferrerTracking();
        } else {
            ProcessUtils.initOtherProcess(processName);
        }
    }

    /**
     * Returns null until onCreate has run in this process.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static String getProcessName() {
        return processName;
    }

    /**
     * All four listener callbacks are empty, so conversion and attribution results arrive and are
     * dropped.
     */
    private void initAppsFlyer() {
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        };

        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);
    }
}
