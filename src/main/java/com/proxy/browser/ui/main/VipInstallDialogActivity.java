/*
 * Shows a reminder of how many new installs the user's invites brought and how many VIP days they
 * earned, with a button to share the store link again. RecommendManager calls showInstallDialog
 * after a VIP fetch. It compares the fresh UserVipInfo with the totals saved in preferences on the
 * previous call, saves the new totals, and starts this screen through ActivityNavigator with the
 * two increments. onCreate then formats both numbers into the message, enlarging and coloring
 * each.
 */
package com.proxy.browser.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.browser.android.mobile.web.fast.magic.R;
import com.common.theme.toast.ThemeToast;
import com.proxy.browser.analytics.Analytics;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.util.DisplayUtil;
import com.proxy.browser.module.utils.GpStoreLauncher;
import com.proxy.browser.module.proxy.http.bean.UserVipInfo;
import com.proxy.browser.ui.ActivityNavigator;
import com.proxy.browser.ui.base.BaseActivity;

/**
 * 邀请好友获得VIP安装提醒页
 */
public class VipInstallDialogActivity extends BaseActivity {
    /**
     * 计算新增安装数与新增VIP天数，并打开提醒页
     */
    public static void showInstallDialog(final Context context, UserVipInfo userVipInfo) {
        int preInstall = Prefs.getInt("sp_vip_install_count", 0);
        long preTime = Prefs.getLong("sp_vip_all_time", 0);
        int day;
        // On the first call nothing is stored, so the whole alltime counts; alltime is in seconds
        // and is divided down to whole days.
        if (preTime == 0) {
            day = (int) (userVipInfo.alltime * 1000L / (1000 * 60 * 60 * 24));
        } else {
            // Later calls report only the gain: a stored alltime of 604800 and a new one of
            // 1814400 give 1209600 seconds, which is 14 days.
            day = (int) ((userVipInfo.alltime - preTime) * 1000L / (1000 * 60 * 60 * 24));
        }

        // Saving the new totals makes the next call report only what was added after this one; 3
        // stored installs and a shareCount of 5 report 2.
        Prefs.putInt("sp_vip_install_count", userVipInfo.shareCount);
        Prefs.putLong("sp_vip_all_time", userVipInfo.alltime);
        ActivityNavigator.startVipInstallDialog(context, userVipInfo.shareCount - preInstall, day);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        active = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c5);
        // Defaults of one install and seven days apply when the extras are absent.
        int count = getIntent().getIntExtra("extra_install_count", 1);
        int vipDays = getIntent().getIntExtra("extra_vip_days", 7);
        String countStr= "" + count;
        String vipDaysStr= vipDays + "";
        TextView message = findViewById(R.id.ed);

        String value = getString(R.string.ch, countStr, vipDaysStr);
        // lastIndexOf finds the days figure even when the count and the days have the same digits,
        // because the count comes first.
        int lastIndex = value.lastIndexOf(vipDaysStr);

        SpannableString spannableString = new SpannableString(value);
        // AbsoluteSizeSpan takes pixels here, so 24dp is converted for the screen density first.
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan((int) DisplayUtil.dpToPx(this, 24));
        // The count span starts at index 0, so it relies on the formatted text beginning with the
        // count.
        spannableString.setSpan(sizeSpan, 0, countStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan yellowSpan = new ForegroundColorSpan(Color.parseColor("#F8E71C"));
        spannableString.setSpan(yellowSpan, 0, countStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        AbsoluteSizeSpan daySizeSpan = new AbsoluteSizeSpan((int) DisplayUtil.dpToPx(this, 24));
        spannableString.setSpan(daySizeSpan, lastIndex, lastIndex + vipDaysStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan yellowDaySpan = new ForegroundColorSpan(Color.parseColor("#F8E71C"));
        spannableString.setSpan(yellowDaySpan, lastIndex, lastIndex + vipDaysStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        message.setText(spannableString);
        Button btnShare = findViewById(R.id.ec);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String gpUrl = Prefs.getString("sp_gp_url", "");
                if (TextUtils.isEmpty(gpUrl)) {
                    ThemeToast.getInstance(VipInstallDialogActivity.this).showResource(R.string.cj);
                } else {
                    GpStoreLauncher.launch(VipInstallDialogActivity.this, getResources().getString(R.string.bb, gpUrl, getResources().getString(R.string.a6)));
                }
                // The click is logged whether or not a share link was available.
                Analytics.logEvent("vip_get_dialog_more_click");
            }
        });
        Analytics.logEvent("vip_get_dialog_show");
    }
}
