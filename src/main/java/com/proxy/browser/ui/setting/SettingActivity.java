/*
 * Settings screen wiring five clickable views to actions: open the clear-data screen, show the
 * bundled privacy policy or terms page in WebViewActivity, or send the user to the store page to
 * rate or update. Rating and updating take the same path and differ only in the analytics event
 * they log; when the Play Store is not installed they log and do nothing else.
 */
package com.proxy.browser.ui.setting;

import android.os.Bundle;
import android.view.View;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.analytics.Analytics;
import com.proxy.browser.ui.ActivityNavigator;
import com.proxy.browser.ui.base.BaseActivity;
import com.proxy.browser.util.MarketUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Pages packaged in the app's assets; public so SplashActivity's agreement links open the same
   * documents.
   */
  public static String privacyPolicyUrl = "file:///android_asset/privacy_policy.html";
  public static String termsOfServiceUrl = "file:///android_asset/terms_of_service.html";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bx);
    bindClickListeners();
    setTitleRes(R.string.cf);
  }
  private void bindClickListeners() {
    findViewById(R.id.fl).setOnClickListener(this);
    findViewById(R.id.fn).setOnClickListener(this);
    findViewById(R.id.fp).setOnClickListener(this);
    findViewById(R.id.fm).setOnClickListener(this);
    findViewById(R.id.fo).setOnClickListener(this);
  }
  /**
   * Each id dispatches to one helper; a click on any other view matches no case and does nothing.
   */
  @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl:
                openClearBrowsingData();
                break;
            case R.id.fm:
                openTermsOfService();
                break;
            case R.id.fn:
                rateApp();
                break;
            case R.id.fo:
                openPrivacyPolicy();
                break;
            case R.id.fp:
                checkForUpdate();
                break;
        }
  }

  private void rateApp() {
    Analytics.logEvent("rate_click");
    // The store page opens only when MarketUtils reports the Play Store present, so on devices
    // without it the click is just logged.
    if (MarketUtils.isPlayStoreInstalled(this)) {
      ActivityNavigator.openMarketPage(this);
    }
  }

  private void checkForUpdate() {
    Analytics.logEvent("update_click");
    if (MarketUtils.isPlayStoreInstalled(this)) {
      ActivityNavigator.openMarketPage(this);
    }
  }

  private void openPrivacyPolicy() {
    // The title string R.string.c8 is also the link text SplashActivity looks for in its agreement
    // sentence.
    ActivityNavigator.startWebViewActivity(this,
        getResources().getString(R.string.c8), privacyPolicyUrl);
  }

  private void openTermsOfService() {
    ActivityNavigator.startWebViewActivity(this, getResources().getString(R.string.cp),
        termsOfServiceUrl);
  }

  private void openClearBrowsingData() {
    Analytics.logEvent("Cleardata_click");
    ActivityNavigator.startClearBrowsingDataActivity(this);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }
}
