package com.proxy.browser.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.appsflyer.AppsFlyerLib;
import com.common.mm.lib.sharedb.SharePrefDb;
import com.meldabex.vpnsdk.ProcessManager;
import com.proxy.browser.app.App;
import com.proxy.browser.base.core.CoreService;
import com.proxy.browser.base.monitor.LifecycleRegistrar;
import com.proxy.browser.base.monitor.MonitorManager;
import com.proxy.browser.helper.homerecent.HomeRecentMonitor;
import com.proxy.browser.helper.network.ScreenStateMonitor;
import com.proxy.browser.module.proxy.http.request.DefaultRequestClient;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * The host's part under Robolectric, done before App.onCreate as a phone would have it: this
 * process is reported as the app's UI process, the app's server setting sp_server_url points at
 * the loopback API stand-in (system property app.server.url), and the attribution SDK is kept
 * from sending anything off this machine. Display frames advance with the clock, as on a phone,
 * so the home page's endless gift-box animation does not spin the idle looper. The process
 * monitor's singletons start empty as in a new process, and CoreService's binder waits for
 * MonitorManager's bind as the system gives it. Everything after that is the app's own start.
 */
public class UiProcessApp extends App {

    /** The server setting when app.server.url is not set; the property is read at each app start. */
    public static final String SERVER_URL = "http://127.0.0.1:8765/";

    @Override
    public void onCreate() {
        ActivityManager.RunningAppProcessInfo ui = new ActivityManager.RunningAppProcessInfo(
                reportedProcess(), Process.myPid(), new String[]{getPackageName()});
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(ui));
        String serverUrl = System.getProperty("app.server.url", SERVER_URL);
        SharePrefDb.getInstance(this).edit().putString("sp_server_url", serverUrl).commit();
        // A phone starts each process afresh; here the request client from an earlier app in this
        // JVM is still there, so it is pointed at the setting through the app's own setBaseUrl.
        DefaultRequestClient.getInstance().setBaseUrl(serverUrl);
        getApplicationInfo().nativeLibraryDir = nativeLibraryDir(getPackageName());
        // The programs an earlier app in this JVM started (ss-local, polipo) end with it, as an
        // app's children end with its process on a phone.
        ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains(getPackageName()))
                .forEach(p -> {
                    p.destroyForcibly();
                    p.onExit().join();
                });
        AppsFlyerLib.getInstance().stopTracking(true, this);
        ShadowChoreographer.setPaused(true);
        // Each process starts with fresh statics on a phone; Robolectric keeps the app's classes from
        // test to test, so the process-wide monitor singletons start empty here as in a new process.
        for (Class<?> c : new Class<?>[]{MonitorManager.class, LifecycleRegistrar.class,
                HomeRecentMonitor.class, ScreenStateMonitor.class, ProcessManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // CoreService runs in the main process: the system creates it for MonitorManager's bind and
        // hands its ProcessMonitor binder over as one from another process.
        Intent bind = new Intent(this, CoreService.class)
                .setAction("com.browser.android.mobile.web.fast.magic.action.ProcessMonitor");
        IBinder coreService = Robolectric.buildService(CoreService.class, bind).create().get().onBind(bind);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, CoreService.class), fromOtherProcess(coreService));
        super.onCreate();
    }

    /** The process this host reports; a host for another process overrides it. */
    protected String reportedProcess() {
        return getPackageName() + ":ui";
    }

    /** A binder as another process holds it: no local interface, every call crosses as parcels. */
    public static IBinder fromOtherProcess(final IBinder binder) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
    }

    private static String nativeLibraryDir;

    /**
     * The folder a phone unpacks the app's executables to (/data/app/<package>-1/lib), which
     * ProcessManager runs them from: ss-local from Debian's shadowsocks-libev and the polipo
     * stand-in (stubs/polipo/polipo, handing on to privoxy). One per JVM, removed at its exit; the
     * programs the app started end with the JVM too, as an app's children end with its process.
     */
    private static synchronized String nativeLibraryDir(String packageName) {
        if (nativeLibraryDir == null) {
            try {
                File root = Files.createTempDirectory("host-data-app").toFile();
                File dir = new File(root, packageName + "-1/lib");
                dir.mkdirs();
                for (File file : new File[]{root, dir.getParentFile(), dir, new File(dir, "ss-local"), new File(dir, "polipo")}) {
                    file.deleteOnExit();
                }
                Files.createSymbolicLink(Paths.get(dir.getPath(), "ss-local"), Paths.get("/usr/bin/ss-local"));
                Files.createSymbolicLink(Paths.get(dir.getPath(), "polipo"), Paths.get("stubs/polipo/polipo").toAbsolutePath());
                nativeLibraryDir = dir.getPath();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(
                    () -> ProcessHandle.current().descendants().forEach(ProcessHandle::destroy)));
        }
        return nativeLibraryDir;
    }
}
