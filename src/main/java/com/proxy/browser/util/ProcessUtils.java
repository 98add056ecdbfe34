/*
 * Works out which of the app's processes is running and does start-up for each. The current name
 * comes from ActivityManager's running-process list by matching this pid, with /proc/self/cmdline
 * as the fallback. It is then compared with the main and ":ui" process names. The class also reads
 * a feature flag and can end the process.
 */
package com.proxy.browser.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.common.mm.lib.sharedb.SharePrefDb;
import com.cynoza.flags.FeatureFlags;
import com.proxy.browser.app.App;

import java.io.FileInputStream;
import java.util.List;

public class ProcessUtils {

    public static boolean isUiProcess(String processName) {
        return TextUtils.equals(processName, "com.browser.android.mobile.web.fast.magic:ui");
    }

    public static boolean isMainProcess(String processName) {
        return TextUtils.equals(processName, "com.browser.android.mobile.web.fast.magic");
    }

    /**
     * Start-up of every process but the UI one. The main process hosts CoreService and both
     * content providers. SharePrefDbProvider matches every call against the SharePrefDb
     * singleton, so it is made here once on the main thread rather than by the first binder
     * calls racing to build it. Other processes need nothing.
     */
    public static void initOtherProcess(String processName) {
        if (isMainProcess(processName)) {
            SharePrefDb.getInstance(App.getAppContext());
        }
    }

    /**
     * True when FeatureFlags reports its feature enabled for the application context.
     */
    public static boolean isAppVerified() {
        return FeatureFlags.isFeatureEnabled(App.getAppContext());
    }

    /**
     * System.exit(0) follows in case the process is still alive after killProcess.
     */
    public static void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * cmdline holds the process name followed by a zero byte, so reading stops at the first 0 or
     * at end of file (read returns -1). At most 256 bytes are kept.
     */
    private static String readProcessNameFromProc() {
        FileInputStream in = null;
        String procName = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            byte[] buffer = new byte[256];
            int i = 0;
            // For example, eight name bytes followed by a 0 leave i at 8, and those eight bytes
            // become the name.
            for (int b = 0; (b = in.read()) > 0 && i < buffer.length; ++i) {
                buffer[i] = (byte) b;
            }
            // An empty file or a read error leaves procName null.
            if (i > 0) {
                procName = new String(buffer, 0, i, "UTF-8");
            }
        } catch (Exception e1) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e2) {
                }
            }
        }
        return procName;
    }

    /**
     * The running-process list is tried first; a null list, no entry for this pid or any exception
     * falls through to the /proc read.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfolist = activityManager.getRunningAppProcesses();
            if (procInfolist != null) {
                for (ActivityManager.RunningAppProcessInfo procInfo : procInfolist) {
                    if (procInfo.pid == pid) {
                        return procInfo.processName;
                    }
                }
            }
        } catch (Exception e) {
        }

        return readProcessNameFromProc();
    }
}
