/*
 * Robolectric tests for WebViewActivity, opened through ActivityNavigator as the settings row and
 * the splash link open it. The first test covers the title and URL taken from the intent, the
 * progress bar driven through the page's WebChromeClient, and back handling. The second shows that
 * a screen started without a URL finishes during onCreate.
 */
package com.proxy.browser.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.ui.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** J2: the policy page screen as the settings row and the splash link open it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class WebViewActivityTest {

    @Test
    public void loadsTitledPageFollowsProgressAndGoesBackInPageFirst() throws Exception {
        // The navigator starts from the application context; the intent it queued is the one the
        // screen is built with.
        ActivityNavigator.startWebViewActivity(RuntimeEnvironment.getApplication(), "Terms of Service",
                SettingActivity.termsOfServiceUrl);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Opening the asset shows that the file the page URL points at is packaged; it throws if
        // the file is missing.
        RuntimeEnvironment.getApplication().getAssets().open("terms_of_service.html").close();

        assertEquals("Terms of Service", screen.getSupportActionBar().getTitle());
        WebView web = screen.findViewById(R.id.h_);
        ShadowWebView page = shadowOf(web);
        assertEquals("file:///android_asset/terms_of_service.html", page.getLastLoadedUrl());

        ProgressBar bar = screen.findViewById(R.id.hv);
        WebChromeClient chrome = page.getWebChromeClient();
        // Progress is fed straight to the chrome client: 40 shows the bar at 40, a lower 20 leaves
        // it at 40, 100 hides it, and a later 10 shows it again for the next load.
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(web, 20);
        assertEquals("progress never moves back", 40, bar.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(web, 10);
        assertEquals("next load starts from zero", View.VISIBLE, bar.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // While the WebView has history, back goes back in the page and the screen stays; only
        // without history does back finish the screen.
        page.setCanGoBack(true);
        pressBack(screen);
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(screen.isFinishing());
        page.setCanGoBack(false);
        pressBack(screen);
        assertTrue("no page history: back closes", screen.isFinishing());
    }

    @Test
    public void closesWithoutUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("keyTitle", "Privacy Policy");
        // As on a phone, a screen that finishes in onCreate is destroyed without being resumed.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    /**
     * Sends a full down/up pair so the back key reaches the activity's key handling as a hardware
     * press would.
     */
    private static void pressBack(WebViewActivity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
