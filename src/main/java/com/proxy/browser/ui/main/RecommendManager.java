/*
 * Routes in-app events to the VIP recommendation screen and the install reminder. handleEventFrom
 * picks a path by EventFromType: BOOST fetches VIP info for a linked account, GIVE_VIP_OK opens
 * the recommend screen without info, and GIFS_BOX fetches info behind a loading dialog. The single
 * LoadingDialog lives in a static field that dismissDialog clears. Once-a-day checks and displayed
 * dates use the yyyy-MM-dd pattern in the default time zone.
 */
package com.proxy.browser.ui.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.module.proxy.http.bean.UserVipInfo;
import com.proxy.browser.module.proxy.http.request.AccountRequest;
import com.proxy.browser.module.proxy.http.request.VipInfoCallback;
import com.proxy.browser.ui.main.view.LoadingDialog;
import com.proxy.browser.util.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecommendManager {

    /**
     * Shared by all callers; set only by showGiftsDialog and cleared by dismissDialog.
     */
    private static LoadingDialog dialog = null;

    public enum EventFromType {
        EVENT_FROM_TYPE_DEFAULT,
        EVENT_FROM_TYPE_BOOST,
        EVENT_FROM_TYPE_GIVE_VIP_OK,
        EVENT_FROM_TYPE_GIFS_BOX;
    }

    public static void handleEventFrom(EventFromType type, Context context) {
        switch (type) {
            case EVENT_FROM_TYPE_BOOST:
                requestVipAndShowInstall(context);
                break;
            case EVENT_FROM_TYPE_GIVE_VIP_OK:
                openRecommendDialog(context);
                break;
            case EVENT_FROM_TYPE_GIFS_BOX:
                showGiftsDialog(context);
                break;
            // EVENT_FROM_TYPE_DEFAULT does nothing.
            default:
                break;
        }
    }

    static void dismissLoadingDialog() {
        dismissDialog();
    }

    private static void requestVipAndShowInstall(final Context context) {
        // 未授权
        if (TextUtils.isEmpty(Prefs.getString("sp_google_email_key", ""))) {
            return;
        }
        AccountRequest.requestUserVip(new VipInfoCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(UserVipInfo voucher) {
                // The recommend screen opens at most once per calendar day, and its show time is
                // stored right after; the install reminder opens on every successful fetch.
                if (shouldShowRecommendToday()) {
                    startRecommendActivity(context, voucher);
                    Prefs.putLong("recommend_dialog_show_time", System.currentTimeMillis());
                }
                VipInstallDialogActivity.showInstallDialog(context, voucher);

            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    private static void openRecommendDialog(final Context context) {
        startRecommendActivity(context, null);
    }

    private static void showGiftsDialog(final Context context) {
        // When offline, the recommend screen opens at once without info instead of waiting on a
        // request.
        if (!NetworkUtils.hasActiveNetwork(context)) {
            openRecommendDialog(context);
            return;
        }
        // Dismisses any leftover loading dialog before the static reference is replaced, so a
        // showing dialog is not lost.
        dismissDialog();
        dialog = new LoadingDialog(context, false);
        dialog.show();
        AccountRequest.requestUserVip(new VipInfoCallback() {
            @Override
            public void onStart() {
                dismissLoadingDialog();
                openRecommendDialog(context);
            }

            @Override
            public void onSuccess(UserVipInfo voucher) {
                dismissLoadingDialog();
                // Only this callback passes the fetched info; the other callbacks open the screen
                // with null info.
                startRecommendActivity(context, voucher);
            }

            @Override
            public void onFailure() {
                dismissLoadingDialog();
                openRecommendDialog(context);
            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
                openRecommendDialog(context);
            }
        });

    }

    private static void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private static void startRecommendActivity(final Context context, UserVipInfo userVipInfo) {
        Intent intent = new Intent(context, RecommendDialogActivity.class);
        // Needed because context may not be an Activity, and starting an activity from a
        // non-activity Context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null userVipInfo is stored as a null extra, which RecommendDialogActivity reads back
        // as null.
        intent.putExtra("key_vip_user_info", userVipInfo);
        context.startActivity(intent);
    }

    /**
     * 今日是否需要显示推荐页
     */
    private static boolean shouldShowRecommendToday() {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        long showTime = Prefs.getLong("recommend_dialog_show_time", 0);
        // Zero is the preference default and means the screen was never shown, so it is shown now.
        if (showTime == 0) {
            return true;
        }
        String preDate = simpleDateFormat.format(new Date(showTime));
        String nowDate = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        // Compares calendar dates as strings, so a show late one evening and a check just after
        // midnight count as different days.
        return !preDate.equals(nowDate);
    }

    public static String formatDate(long time) {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe and
        // must not be shared across threads.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(new Date(time));
    }
}
