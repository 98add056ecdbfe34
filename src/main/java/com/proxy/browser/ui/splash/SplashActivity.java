/*
 * Splash screen that chooses between a first-run path and an automatic one from the
 * "key_is_new_user" preference, which defaults to true. On first run it shows a start button and
 * an agreement sentence with tappable privacy policy and terms links; tapping start marks the user
 * as returning and opens the main screen. For returning users both views are hidden and the main
 * screen opens after five seconds through a SafeHandler, on which onDestroy calls cancelAll. Every
 * creation also fires two account requests.
 */
package com.proxy.browser.ui.splash;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.ui.ActivityNavigator;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.analytics.Analytics;
import com.proxy.browser.module.proxy.http.request.AccountRequest;
import com.proxy.browser.ui.base.BaseActivity;
import com.proxy.browser.ui.setting.SettingActivity;
import com.proxy.browser.util.SafeHandler;

public class SplashActivity extends BaseActivity {

    View startButton;

    TextView agreementText;

    /**
     * Holds the delayed entry task posted by scheduleAutoEnter.
     */
    protected SafeHandler taskScheduler = new SafeHandler();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.by);
        initViews();

        AccountRequest.checkEmailStatus();
        AccountRequest.reportGoogleEmail((String)null);
    }

    private void initViews() {
        startButton = findViewById(R.id.af);
        agreementText = findViewById(R.id.h3);

        // A transparent highlight keeps a tapped link from getting a colored background.
        agreementText.setHighlightColor(getResources().getColor(android.R.color.transparent));

        // Determine if this is the first time user opens our app.
        // or maybe user has not agreed Term & Privacy, continue to do so.
        if (Prefs.getBoolean("key_is_new_user", true)) {
            startButton.setVisibility(View.VISIBLE);
            agreementText.setVisibility(View.VISIBLE);
            setupAgreementLinks();

            startButton.setOnClickListener(v -> {
                Analytics.logEvent("start_click");
                // Clearing the flag before leaving means every later launch takes the
                // returning-user path.
                Prefs.putBoolean("key_is_new_user", false);
                enterMainScreen();
            });
        } else {
            startButton.setVisibility(View.INVISIBLE);
            agreementText.setVisibility(View.INVISIBLE);
        }

        // Called on both paths but posts only when the flag is already false, so a first-run user
        // leaves only through the start button.
        scheduleAutoEnter();
        Analytics.logEvent("start_show");
    }

    private void scheduleAutoEnter() {
        // user has agreed.
        if (!Prefs.getBoolean("key_is_new_user", true)) {
            // 1000L * 5 gives a 5000 ms delay.
            taskScheduler.postDelayed(() -> enterMainScreen(), 1000L * 5);

        }
    }

    private void setupAgreementLinks() {
        SpannableStringBuilder agreementSpannable = new SpannableStringBuilder();
        // Both link texts are formatted into the sentence, so applyLinkSpan can find each again
        // with indexOf.
        String agreementContent = getString(R.string.a3,
            getResources().getString(R.string.c8),
            getResources().getString(R.string.cp));
        agreementSpannable.append(agreementContent);

        // privacy policy link
        applyLinkSpan(agreementSpannable, agreementContent, R.string.c8, new ClickableSpan() {
            @Override public void onClick(View widget) {
                ActivityNavigator.startWebViewActivity(SplashActivity.this,
                    getString(R.string.c8),
                    SettingActivity.privacyPolicyUrl);
            }
        });

        // terms link
        applyLinkSpan(agreementSpannable, agreementContent, R.string.cp, new ClickableSpan() {
            @Override public void onClick(View widget) {
                ActivityNavigator.startWebViewActivity(SplashActivity.this,
                    getString(R.string.cp),
                    SettingActivity.termsOfServiceUrl);
            }
        });

        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(agreementSpannable);
    }

    private void applyLinkSpan(SpannableStringBuilder builder, String content, int textResId, ClickableSpan span){
        try {
            String linkText = getString(textResId);
            // indexOf finds the first occurrence; a 14-character link text found at index 9 gives
            // a span from 9 to 23, end exclusive. When the text is absent, start is -1 and setSpan
            // throws.
            int start = content.indexOf(linkText);
            int end = start + linkText.length();
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
            builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            //设置颜色
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.aw));
            builder.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            //设置字体为加粗
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            builder.setSpan(boldSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }catch (Exception e){
            //if content does not contain this string means not show agreement
        }
    }

    private void enterMainScreen() {
        // finish removes the splash so that going back from the main screen does not return here.
        ActivityNavigator.startMainActivity(context);
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Cancelling pending tasks keeps the five-second timer from opening the main screen after
        // the user has already left.
        taskScheduler.cancelAll(null);
    }
}
