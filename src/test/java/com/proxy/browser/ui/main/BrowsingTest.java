/*
 * Drives MainActivity through BrowserHost and checks how a tab loads and shows pages: the address
 * bar and home shortcuts, the page bar's reload or stop icon, back and forward, history and
 * suggestions, request interception, links sent to other apps, the errors that start the proxy,
 * and the bottom bar following scrolls. Each test builds its own BrowserHost and then plays every
 * page event by hand through the WebView's shadow.
 */
package com.proxy.browser.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import com.browser.android.mobile.web.fast.magic.R;
import com.meldabex.vpnsdk.ProcessManager;
import com.proxy.browser.base.proxy.PolipoConfig;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.module.bookmarks.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.List;

/**
 * BrowserHost.Engine takes the place of Robolectric's WebView shadow, which is what lets the page
 * bar test read a stop count off the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class, shadows = BrowserHost.Engine.class)
public class BrowsingTest {

    private static final String PAGE = "http://127.0.0.1:8080/a";
    private static final String NEXT = "http://127.0.0.1:8080/b";

    @Test
    public void homeShortcutAndAddressBarOpenPagesInTheCurrentTab() throws Exception {
        // Only spaces are typed, so no WebView is made, yet the tab leaves home; once the bar is
        // emptied, the clear icon takes the tab home again.
        BrowserHost host = new BrowserHost();
        host.tab().findViewById(R.id.cv).performClick();
        AutoCompleteTextView bar = host.tab().findViewById(R.id.fb);
        bar.setText("   ");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertNull("blank input loads nothing", host.web());
        assertFalse(host.tab().isHomeShown());
        bar.setText("");
        host.tab().findViewById(R.id.ce).performClick();
        assertTrue("the clear icon on an empty bar goes home", host.tab().isHomeShown());
        host.tab().findViewById(R.id.cv).performClick();

        bar.setText(PAGE);
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        WebView page = host.web();
        assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
        assertFalse(host.tab().isHomeShown());
        View box = host.main.findViewById(R.id.c2);
        assertEquals("a page hides the gift box", View.GONE, box.getVisibility());
        // The rotation must match exactly, with zero tolerance, after each of 20 idles of 100 ms,
        // so any change within those two seconds of looper time fails.
        float angle = box.getRotation();
        for (int i = 0; i < 20; i++) {
            BrowserHost.idle();
            assertEquals("and stops its wiggle", angle, box.getRotation(), 0f);
        }

        // tap sleeps 510 ms of wall clock first so the click is not dropped; afterwards the old
        // WebView must be destroyed and the page area left empty.
        host.tap(R.id.hp);
        assertTrue(host.tab().isHomeShown());
        assertTrue("home destroys the tab's WebView", shadowOf(page).wasDestroyCalled());
        assertNull(host.web());

        // host.web() is read again because going home removed the earlier WebView, so the
        // shortcut's load lands in a new one.
        RecyclerView shortcuts = host.tab().findViewById(R.id.a6);
        shortcuts.getChildAt(0).findViewById(R.id.hl).performClick();
        assertEquals("https://www.youtube.com/", shadowOf(host.web()).getLastLoadedUrl());
    }

    @Test
    public void pageBarShowsProgressAndItsIconReloadsOrStops() {
        BrowserHost host = new BrowserHost();
        host.open(PAGE);
        WebView web = host.web();
        View progress = host.tab().findViewById(R.id.cy);
        ImageView icon = host.tab().findViewById(R.id.ce);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(R.drawable.a9, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A finished page reloads on click; a load restarted by hand at 30 percent is stopped by
        // the same click, and the reload count staying at one shows that each click takes only one
        // of the two branches.
        icon.performClick();
        assertEquals("a finished page reloads", 1, shadowOf(web).getReloadInvocations());

        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 30);
        assertEquals(View.VISIBLE, progress.getVisibility());
        icon.performClick();
        assertEquals("a loading page is stopped", 1, ((BrowserHost.Engine) Shadow.extract(web)).stops);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // That restarted load never reached 100, so focusing the bar brings back the clear
        // drawable even while the page still counts as loading.
        host.tab().findViewById(R.id.fb).requestFocus();
        assertEquals("typing brings back the clear icon", R.drawable.q, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backAndForwardFollowTheTabsHistory() throws Exception {
        BrowserHost host = new BrowserHost();
        host.open(PAGE);
        // enabled needs both a click listener on the container and an icon alpha above 0.5; one
        // page leaves back off, and a second page turns it on with forward still off.
        assertFalse(host.enabled(R.id.ha, R.id.hb));
        host.open(NEXT);
        assertTrue(host.enabled(R.id.ha, R.id.hb));
        assertFalse(host.enabled(R.id.hg, R.id.hh));

        // Back moves the same WebView's shadow history to PAGE; that load is reported at 50 and
        // then 100 percent before the buttons are checked.
        host.tap(R.id.ha);
        WebView web = host.web();
        assertEquals(PAGE, web.getUrl());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(host.enabled(R.id.ha, R.id.hb));
        assertTrue(host.enabled(R.id.hg, R.id.hh));
        host.tap(R.id.hg);
        assertEquals(NEXT, web.getUrl());
    }

    @Test
    public void finishedPagesGoToHistoryAndSuggestionsListBookmarksFirst() throws Exception {
        BrowserHost host = new BrowserHost();
        host.open(PAGE);
        host.open("about:blank");
        host.open(NEXT);
        // Filter.filter answers asynchronously, so the looper is idled before the adapter is
        // counted; of the three loaded pages, only the two local ones match 127.0.0.1.
        AutoCompleteTextView bar = host.tab().findViewById(R.id.fb);
        ((android.widget.Filterable) bar.getAdapter()).getFilter().filter("127.0.0.1");
        BrowserHost.idle();
        assertEquals("the same tab suggests the pages it just recorded", 2, bar.getAdapter().getCount());

        host.tap(R.id.hr);
        // history opens its own BookmarkDao, so these checks see what reached the database.
        List<String> history = BrowserHost.history();
        assertTrue(history.contains(PAGE) && history.contains(NEXT));
        assertFalse("about: pages are not recorded", history.contains("about:blank"));

        ((android.widget.Filterable) bar.getAdapter()).getFilter().filter("127.0.0.1");
        BrowserHost.idle();
        // Run again after the tap, the filter lists NEXT, which was opened last, before PAGE.
        assertEquals(NEXT, ((Bookmark) bar.getAdapter().getItem(0)).url);
        assertEquals(PAGE, ((Bookmark) bar.getAdapter().getItem(1)).url);
    }

    @Test
    public void adHostsGetAnEmptyResponseAndOtherRequestsPass() throws Exception {
        BrowserHost host = new BrowserHost();
        host.open(PAGE);
        WebView web = host.web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Asks up to 50 times, 20 ms of wall clock apart, until the ad host first gets a response;
        // if none ever comes, the next line fails on null.
        for (int i = 0; i < 50 && client.shouldInterceptRequest(web, "http://ads.yahoo.com/x") == null; i++) {
            Thread.sleep(20);
        }
        // A blocked host gets a body with zero bytes, and an upper-case host still gets a
        // response; matching is exact, so a subdomain, the name in the path, or a URL with a bad
        // host character all pass with null.
        assertEquals(0, client.shouldInterceptRequest(web, "http://ads.yahoo.com/x").getData().available());
        assertNotNull(client.shouldInterceptRequest(web, "https://WWW.Taboola.com/w.js"));
        assertNull(client.shouldInterceptRequest(web, "http://x.ads.yahoo.com/x"));
        assertNull(client.shouldInterceptRequest(web, PAGE + "/ads.yahoo.com"));
        assertNull(client.shouldInterceptRequest(web, "http://bad host^/"));
    }

    @Test
    public void linksGoToTheirAppsAndTheThirdConnectionErrorStartsTheProxy() throws Exception {
        BrowserHost host = new BrowserHost();
        host.open(PAGE);
        WebView web = host.web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // mailto becomes ACTION_SEND with the address in the EXTRA_EMAIL array and the subject
        // parameter in EXTRA_SUBJECT; an intent: URL starts an activity limited to its package
        // with the BROWSABLE category; http and https return false and stay in the page.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:me@example.com?subject=Hi"));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("me@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(client.shouldOverrideUrlLoading(web,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.scan", app.getPackage());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertFalse(client.shouldOverrideUrlLoading(web, NEXT));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://127.0.0.1/"));

        // Offline, so the proxy's probe that follows a start sends nothing anywhere.
        shadowOf(host.main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The config file at PolipoConfig.configPath appearing is taken as the sign that the proxy
        // services started.
        File started = new File(PolipoConfig.configPath);
        try {
            // Sends up to three connection errors, stopping once the file exists; delete must then
            // succeed, which proves a start happened within three, and it clears the sign for the
            // next start.
            for (int i = 0; i < 3 && !started.exists(); i++) {
                client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", PAGE);
            }
            assertTrue(started.delete());
            // Worked count, restarted after that start: host lookup is 1, connect is 2, the SSL
            // handshake error is not counted, so nothing starts; timeout makes 3 and the file
            // appears.
            client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no such host", PAGE);
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", PAGE);
            client.onReceivedError(web, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "ssl", PAGE);
            assertFalse("two counted errors start nothing", started.exists());
            client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timeout", PAGE);
            assertTrue("the third starts the proxy services", started.exists());
        } finally {
            ProcessManager.getInstance(host.main).stop("polipo");
            ProcessManager.getInstance(host.main).stop("ss-local");
        }
    }

    @Test
    public void scrollingMovesTheBottomBarAndFlingsHideOrShowIt() {
        BrowserHost host = new BrowserHost();
        host.open(PAGE);
        WebView web = host.web();
        View bar = host.main.findViewById(R.id.ct);
        // scrollY goes negative as the bar hides: 20 px up gives -20, 200 more is clamped at
        // -height, 40 down gives -height + 40, and 400 down is clamped at 0.
        int height = bar.getHeight();
        drag(web, 300, 290, 280);
        assertEquals(-20, bar.getScrollY());
        drag(web, 300, 200, 100);
        assertEquals("never further than fully hidden", -height, bar.getScrollY());
        drag(web, 300, 330, 340);
        assertEquals(-height + 40, bar.getScrollY());
        drag(web, 100, 300, 500);
        assertEquals("never further than fully shown", 0, bar.getScrollY());

        // Fast 300 px flings end fully hidden going up and fully shown going down.
        fling(web, 400, 100);
        assertEquals(-height, bar.getScrollY());
        fling(web, 100, 400);
        assertEquals(0, bar.getScrollY());
    }

    /** A finger put on the page at y0 and moved slowly through y1 to y2. */
    private static void drag(View view, int y0, int y1, int y2) {
        // Moves 400 ms apart, and an ending CANCEL rather than UP, keep this a slow drag with no
        // release, unlike fling.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 100, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, 100, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_CANCEL, 100, y2, 0));
    }

    private static void fling(View view, int from, int to) {
        // Four moves 10 ms apart each cover a quarter of the distance, so 400 to 100 passes 325,
        // 250, 175 and 100, followed by UP at 40 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, to, 0));
    }
}
