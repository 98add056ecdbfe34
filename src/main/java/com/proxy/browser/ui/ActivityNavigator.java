/*
 * Static helpers that open the app's screens and its store page. Each builds an Intent for one
 * target and starts it from the given context. Most add FLAG_ACTIVITY_NEW_TASK so they also work
 * from a non-Activity context. Some pass values as string-keyed extras, which the target activity
 * must read under the same keys.
 */
package com.proxy.browser.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.proxy.browser.ui.bookmark.BookMarkActivity;
import com.proxy.browser.ui.helper.HelperActivity;
import com.proxy.browser.ui.history.HistoryActivity;
import com.proxy.browser.ui.main.MainActivity;
import com.proxy.browser.ui.main.VipInstallDialogActivity;
import com.proxy.browser.ui.setting.ClearBrowsingDataActivity;
import com.proxy.browser.ui.setting.SettingActivity;
import com.proxy.browser.ui.setting.WebViewActivity;

import java.util.Locale;

public class ActivityNavigator {

    public static final String TAG = "a";

    public static void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Starting an activity from a non-Activity context, such as the application context, needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startSettingActivity(Context context) {
        Intent mIntent = new Intent(context, SettingActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }

    public static void startVipInstallDialog(Context context, int installCount, int vipDays) {
        Intent mIntent = new Intent(context, VipInstallDialogActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These extra keys are plain literals, so renaming one means changing the reading side in
        // VipInstallDialogActivity as well.
        mIntent.putExtra("extra_install_count", installCount);
        mIntent.putExtra("extra_vip_days", vipDays);
        context.startActivity(mIntent);
    }

    public static void startBookMarkActivity(Context context) {
        Intent intent = new Intent(context, BookMarkActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startHistoryActivity(Context context) {
        Intent intent = new Intent(context, HistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startWebViewActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("keyTitle", title);
        intent.putExtra("keyUrl", url);
        context.startActivity(intent);
    }

    public static void startClearBrowsingDataActivity(Context context) {
        // This helper sets no NEW_TASK flag, so it needs an Activity context. Called with the
        // application context, startActivity throws.
        context.startActivity(new Intent(context, ClearBrowsingDataActivity.class));
    }

    public static void openMarketPage(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    String.format(Locale.US, "market://details?id=%s", "com.browser.android.mobile.web.fast.magic")));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setPackage limits the view intent to the Play Store app. If that app is missing,
            // startActivity throws ActivityNotFoundException, and the catch swallows it, so the
            // call silently does nothing.
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
        } catch (Exception ex) {

        }
    }

    public static void startHelperActivity(Context context) {
        Intent intent = new Intent(context, HelperActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
