/*
 * Shows a themed dialog that tells the user when their VIP period ends and how many VIP days their
 * shares have earned, and offers help, share and close actions. onCreate reads an optional
 * UserVipInfo from the "key_vip_user_info" extra, builds the two highlighted texts, and shows a
 * PrivacyDialog whose listener drives everything else. Sharing goes through shareGpUrl, which
 * reads the stored store URL. When no Google email is stored yet, requestPermissionAndShare asks
 * for an account first. Each path that closes the dialog dismisses it and then finishes the
 * activity.
 */
package com.proxy.browser.ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.browser.android.mobile.web.fast.magic.R;
import com.common.theme.toast.ThemeToast;
import com.proxy.browser.analytics.Analytics;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.module.utils.GpStoreLauncher;
import com.proxy.browser.module.proxy.http.bean.UserVipInfo;
import com.proxy.browser.ui.ActivityNavigator;
import com.proxy.browser.ui.base.BaseActivity;
import com.proxy.browser.ui.base.PermissionsActivity;
import com.proxy.browser.ui.main.view.PrivacyDialog;
import com.proxy.browser.util.DebounceGuard;
import com.proxy.browser.util.DialogUtils;

public class RecommendDialogActivity extends BaseActivity {
    /**
     * Built in onCreate and read by the listener callbacks; it stays null when the intent is
     * missing and the activity finishes early.
     */
    private PrivacyDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        active = false;
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Without an intent there is nothing to show, so the activity closes before building the
        // dialog.
        if (intent == null) {
            finish();
            return;
        }
        Analytics.logEvent("vip_share_dialog_show");
        // May be null, as when RecommendManager opens this screen without fetched info; the text
        // builders then fall back to placeholders or the install time.
        UserVipInfo vipUserInfo = (UserVipInfo) intent.getSerializableExtra("key_vip_user_info");
        dialog = new PrivacyDialog.Builder(this)
                .setTitle(buildExpireText(vipUserInfo))
                .setMessage(buildShareCountText(vipUserInfo))
                .setListener(new PrivacyDialog.PrivacyListener() {
                    @Override
                    public void onBackPressed() {
                        DialogUtils.dismissSafely(dialog);
                        finish();
                    }

                    @Override
                    public void onHelpClick() {
                        // Taps that DebounceGuard reports as a rapid repeat are ignored, so the
                        // help screen is not opened twice.
                        if (DebounceGuard.isRapidRepeat()) {
                            return;
                        }
                        Analytics.logEvent("vip_share_dialog_help_click");
                        ActivityNavigator.startHelperActivity(RecommendDialogActivity.this);
                    }

                    @SuppressLint("StringFormatMatches")
                    @Override
                    public void onShareClick() {
                        if (DebounceGuard.isRapidRepeat()) {
                            return;
                        }
                        Analytics.logEvent("vip_share_dialog_share_click");
                        // An empty stored Google email means no account is linked yet, so the
                        // account request runs first and the share happens only on success;
                        // otherwise the share starts at once and the screen closes.
                        if (TextUtils.isEmpty(Prefs.getString("sp_google_email_key", ""))) {
                            requestPermissionAndShare();
                        } else {
                            shareGpUrl();
                            DialogUtils.dismissSafely(dialog);
                            finish();
                        }
                    }

                    @Override
                    public void onCloseClick() {
                        if (DebounceGuard.isRapidRepeat()) {
                            return;
                        }
                        Analytics.logEvent("vip_share_dialog_close_click");
                        DialogUtils.dismissSafely(dialog);
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    private void requestPermissionAndShare() {
        requestGoogleAccount(new PermissionsActivity.AccountCallback() {
            @Override
            public void onSuccess() {
                shareGpUrl();
                DialogUtils.dismissSafely(dialog);
                finish();
            }

            @Override
            public void onFailure() {
                // The account request failed: show the R.string.cj toast and close without
                // sharing.
                ThemeToast.getInstance(RecommendDialogActivity.this).showResource(R.string.cj);
                DialogUtils.dismissSafely(dialog);
                finish();
            }
        });
    }

    private void shareGpUrl() {
        // The store URL comes from preferences; when it is empty the user gets the same toast
        // instead of a share.
        String url = Prefs.getString("sp_gp_url", "");
        if (TextUtils.isEmpty(url)) {
            ThemeToast.getInstance(RecommendDialogActivity.this).showResource(R.string.cj);
        } else {
            // The share text is R.string.bb formatted with the URL and the R.string.a6 text as its
            // two arguments.
            GpStoreLauncher.launch(this, getResources().getString(R.string.bb, url, getResources().getString(R.string.a6)));
        }
    }

    /**
     * 过期时间提示
     */
    private SpannableString buildExpireText(UserVipInfo vipUserInfo) {
        String expireDate = formatExpireDate(vipUserInfo);
        String value = getResources().getString(R.string.b_, expireDate);

        SpannableString spannableString = new SpannableString(value);
        ForegroundColorSpan yellowSpan = new ForegroundColorSpan(Color.parseColor("#FFF469"));
        // The span covers the last expireDate.length()+1 characters, so it relies on the formatted
        // text ending with the date; a ten-character date colors the final 11 characters, the date
        // plus the one before it.
        spannableString.setSpan(yellowSpan, value.length() - expireDate.length() - 1, value.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 过期时间
     */
    private static String formatExpireDate(UserVipInfo vipUserInfo) {
        String endDate;
        // With no linked account or no info, the shown end is one day after the stored install
        // time, or one day from now if no install time was stored.
        if (TextUtils.isEmpty(Prefs.getString("sp_google_email_key", "")) || vipUserInfo == null) {
            endDate = RecommendManager.formatDate(Prefs.getLong("base_key_new_user_install_time", System.currentTimeMillis())
                    + 1000 * 60 * 60 * 24);
        } else {
            if (vipUserInfo != null) {
                // An expire value below 1 also falls back to install time plus one day; otherwise
                // expire is taken as seconds and scaled to milliseconds.
                if (vipUserInfo.expire < 1) {
                    endDate = RecommendManager.formatDate(Prefs.getLong("base_key_new_user_install_time", System.currentTimeMillis())
                            + 1000 * 60 * 60 * 24);
                } else {
                    endDate = RecommendManager.formatDate(vipUserInfo.expire * 1000L);
                }
            } else {
                endDate = "--";
            }
        }
        // Any empty result is shown as the "--" placeholder.
        if (TextUtils.isEmpty(endDate)) {
            endDate = "--";
        }
        return endDate;
    }


    /**
     * 分享次数对应的VIP天数提示
     */
    private SpannableString buildShareCountText(UserVipInfo vipUserInfo) {
        String def = "--";
        String row = def;
        if (vipUserInfo != null) {
            // Null info keeps the "--" placeholder; otherwise the share count is converted to
            // earned VIP days.
            row = String.valueOf(setupToolbarContent(vipUserInfo.shareCount));
        }
        String value = getResources().getString(R.string.cv, row);

        SpannableString spannableString = new SpannableString(value);
        ForegroundColorSpan yellowSpan = new ForegroundColorSpan(Color.parseColor("#FFF469"));
        // indexOf finds the first occurrence, so the highlight lands on the first run of
        // characters in the formatted text that matches the number.
        int index = value.indexOf(row);

        spannableString.setSpan(yellowSpan, index, index + row.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    // 每满5次分享计365天，余下每次计7天
    private int setupToolbarContent(final int totalShareCount) {
        // Each full group of five shares is worth 365 days and each leftover share 7 days, so 12
        // shares give 2*365 + 2*7 = 744; zero shares give 0.
        if (totalShareCount == 0) {
            return 0;
        }
        final int remainder = totalShareCount % 5;
        return (totalShareCount / 5) * 365 + remainder * 7;
    }
}
