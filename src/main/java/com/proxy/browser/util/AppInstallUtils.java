/*
 * Checks whether a package is installed by asking PackageManager for its info and then confirming
 * that its APK path exists on disk.
 */
package com.proxy.browser.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;

/**
 * Android 判断应用是否已经安装工具类
 */
public class AppInstallUtils {

    /**
     * 检查是否安装了指定包名的应用
     *
     * @param packageName：包名
     * @param context：上下文
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package; the catch turns
            // that, and any other failure, into false.
            ApplicationInfo applicationInfo =context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
            File file = new File(applicationInfo.publicSourceDir);
            return file.exists();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }
}
