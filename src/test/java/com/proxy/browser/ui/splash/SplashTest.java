/*
 * Robolectric tests for SplashActivity, whose path is chosen by the key_is_new_user preference set
 * before launch. A new user sees the start button and an agreement text whose two clickable spans
 * open WebViewActivity on the privacy and terms pages. Start clears the flag and goes to
 * MainActivity. A returning user sees neither and is sent on after five seconds, unless the screen
 * is destroyed first.
 */
package com.proxy.browser.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.ui.main.MainActivity;
import com.proxy.browser.ui.setting.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** J1 screen part and J2 links: the splash as a new and as a returning user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class SplashTest {

    @Test
    public void newUserOpensBothPoliciesThenAgreesWithStart() {
        Prefs.putBoolean("key_is_new_user", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View start = splash.findViewById(R.id.af);
        TextView agreement = splash.findViewById(R.id.h3);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.VISIBLE, agreement.getVisibility());

        Spanned text = (Spanned) agreement.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Spans are expected in text order, privacy policy first, each paired with its title and
        // asset URL.
        String[][] expected = {{"Privacy Policy", "file:///android_asset/privacy_policy.html"},
                {"Terms of Service", "file:///android_asset/terms_of_service.html"}};
        for (int i = 0; i < links.length; i++) {
            assertEquals(expected[i][0], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            // Clicking a span starts WebViewActivity with that title and URL as keyTitle and
            // keyUrl.
            links[i].onClick(agreement);
            Intent page = shadowOf(splash).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(expected[i][0], page.getStringExtra("keyTitle"));
            assertEquals(expected[i][1], page.getStringExtra("keyUrl"));
        }
        assertFalse("links keep the splash open", splash.isFinishing());

        start.performClick();
        // Start records that the user is no longer new, so the next launch takes the returning
        // path.
        assertFalse(Prefs.getBoolean("key_is_new_user", true));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void returningUserEntersAfterFiveSecondsWithoutButton() {
        Prefs.putBoolean("key_is_new_user", false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.af).getVisibility());
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.h3).getVisibility());

        // At 4,900 ms nothing has started; 200 ms later, past 5,000 ms, MainActivity starts and
        // the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void returningUserLeavingEarlyCancelsTheAutoEnter() {
        Prefs.putBoolean("key_is_new_user", false);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Destroying at 2,000 ms and then running 4,000 ms more, well past the five seconds, shows
        // that the pending enter is removed along with the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
