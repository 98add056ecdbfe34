/*
 * Robolectric tests drive the main browser screen through BrowserHost to check tab handling:
 * adding tabs, picking one from the card switcher, closing cards with an upward swipe, clearing
 * all tabs, and toggling incognito with its own set of tabs. Each test builds a new BrowserHost
 * and opens PAGE. It then reads state back from the host's views and from the PageInfoManager
 * singleton, which holds the tab list and the top view. The private helpers turn coordinates into
 * touch gestures and find a card by where it is laid out, so the pager must be measured and laid
 * out before card() is called.
 */
package com.proxy.browser.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.module.web.PageInfoManager;
import com.proxy.browser.ui.main.view.BrowserContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class TabsTest {

    /**
     * Loopback address, so nothing leaves the device. The same URL is checked again after the
     * screen is recreated, to show the saved tab reloads it.
     */
    private static final String PAGE = "http://127.0.0.1:8080/a";
    /**
     * Opened only while incognito, so its absence from history shows that incognito pages are not
     * recorded.
     */
    private static final String SECRET = "http://127.0.0.1:8080/secret";

    @Test
    public void switcherShowsEveryTabAsACardAndTappingOneSelectsIt() throws Exception {
        BrowserHost host = new BrowserHost();
        host.open(PAGE);
        BrowserContainerView first = host.tab();
        assertEquals("1", host.tabCount());
        host.addTab();
        // Adding a tab leaves the switcher closed; list() is null whenever no switcher is showing.
        assertNull(host.list());
        assertNotSame(first, host.tab());
        assertEquals("2", host.tabCount());

        // After this tap list() is non-null, and its pager holds one card per tab, here 2.
        host.tap(R.id.hu);
        ViewPager cards = host.list().findViewById(R.id.e1);
        assertEquals(2, cards.getAdapter().getCount());
        // Card 1 belongs to the first tab. Its thumbnail is that tab's snapshot at half width, so
        // a 480-px-wide tab gives a 240-px bitmap.
        ImageView thumb = card(cards, 1).findViewById(R.id.b0);
        assertEquals(first.getWidth() / 2, ((RoundedBitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        // The pager moves to card 1 without animation and the looper is drained, so the card sits
        // at its final position before a real tap is sent to its screen coordinates.
        cards.setCurrentItem(1, false);
        BrowserHost.idle();
        // A tap sent through the decor view, rather than performClick, goes through the pager's
        // own touch handling.
        tap(host, card(cards, 1).findViewById(R.id.b0));
        assertNull(host.list());
        // Selecting the card makes that tab both the shown view and PageInfoManager's top view,
        // and closes no other tab (the count stays "2").
        assertSame(first, host.tab());
        assertSame(first, PageInfoManager.getInstance().getTopView());
        assertEquals("2", host.tabCount());
    }

    @Test
    public void swipingACardUpClosesItsTabAndClosingTheLastOpensAFreshOne() throws Exception {
        BrowserHost host = new BrowserHost();
        host.open(PAGE);
        BrowserContainerView first = host.tab();
        // Kept so the test can check that closing this tab destroys its WebView.
        WebView page = host.web();
        host.addTab();
        host.tap(R.id.hu);
        ViewPager cards = host.list().findViewById(R.id.e1);
        // Swiping card 1 (the first tab, as the previous test shows) removes it from
        // PageInfoManager and from the adapter.
        swipeUp(host, card(cards, 1));
        assertEquals(1, PageInfoManager.getInstance().getViewCount());
        assertFalse(PageInfoManager.getInstance().getViews().contains(first));
        assertTrue("a closed tab's WebView is destroyed", shadowOf(page).wasDestroyCalled());
        assertEquals(1, cards.getAdapter().getCount());

        // Closing the only remaining tab closes the switcher and puts a new tab showing the home
        // page in its place, so the count goes back to "1", not 0.
        BrowserContainerView last = PageInfoManager.getInstance().getTopView();
        swipeUp(host, card(cards, 0));
        assertNull(host.list());
        assertEquals(1, PageInfoManager.getInstance().getViewCount());
        assertNotSame(last, host.tab());
        assertTrue(host.tab().isHomeShown());
        assertEquals("1", host.tabCount());
    }

    @Test
    public void switcherHomeShowsTheHomePageAndClearTabsLeavesOneFreshTab() throws Exception {
        BrowserHost host = new BrowserHost();
        host.open(PAGE);
        BrowserContainerView tab = host.tab();
        WebView page = host.web();
        host.tap(R.id.hu);
        // This click returns to the same tab with its home page showing, and the page's WebView is
        // destroyed rather than kept.
        host.list().findViewById(R.id.dz).performClick();
        assertNull(host.list());
        assertSame(tab, host.tab());
        assertTrue(tab.isHomeShown());
        assertTrue(shadowOf(page).wasDestroyCalled());

        host.open(PAGE);
        page = host.web();
        // After clearing, one tab remains: a new object showing home, with the old page's WebView
        // destroyed.
        host.tap(R.id.i0);
        host.main.findViewById(R.id.hm).performClick();
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertEquals(1, PageInfoManager.getInstance().getViewCount());
        assertNotSame(tab, host.tab());
        assertTrue(host.tab().isHomeShown());
    }

    @Test
    public void closeButtonSwitchesIncognitoAndDestroyKeepsOnlyNormalTabs() throws Exception {
        BrowserHost host = new BrowserHost();
        host.open(PAGE);
        BrowserContainerView normal = host.tab();
        WebView page = host.web();
        // Each closeList toggles incognito. The first call turns it on with a new tab, the second
        // turns it off and brings back the normal tab, and the third turns it on again and brings
        // back the same incognito tab.
        closeList(host);
        assertTrue(PageInfoManager.getInstance().isIncognito());
        assertEquals("Incognito mode is on", ShadowToast.getTextOfLatestToast());
        BrowserContainerView secret = host.tab();
        assertNotSame(normal, secret);
        assertEquals("1", host.tabCount());
        host.open(SECRET);
        assertFalse("incognito pages stay out of history", BrowserHost.history().contains(SECRET));

        closeList(host);
        assertFalse(PageInfoManager.getInstance().isIncognito());
        assertEquals("Incognito mode is off", ShadowToast.getTextOfLatestToast());
        assertSame(normal, host.tab());
        closeList(host);
        assertSame("each mode keeps its tabs", secret, host.tab());

        // Taking the screen down is what the assertions below check: the connectivity receiver is
        // gone, incognito is off with its tab dropped, and only the normal tab remains, its
        // WebView destroyed.
        host.controller.pause().stop().destroy();
        assertFalse("the network receiver goes with the screen",
                shadowOf(host.main.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertFalse("saving leaves incognito", PageInfoManager.getInstance().isIncognito());
        assertEquals(1, PageInfoManager.getInstance().getViewCount());
        assertSame(normal, PageInfoManager.getInstance().getTopView());
        assertTrue("releasing destroys the WebViews", shadowOf(page).wasDestroyCalled());

        // A new MainActivity re-attaches the saved normal tab as the container's first child and
        // loads PAGE into a new WebView inside it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        BrowserHost.idle();
        assertSame(normal, ((ViewGroup) again.findViewById(R.id.cl)).getChildAt(0));
        WebView reloaded = (WebView) ((ViewGroup) normal.findViewById(R.id.hf)).getChildAt(0);
        assertEquals(PAGE, shadowOf(reloaded).getLastLoadedUrl());
    }

    /**
     * Opens the switcher and clicks the button that toggles incognito. It then runs 400 ms of
     * frames so any transition ends before checking that the switcher is gone.
     */
    private static void closeList(BrowserHost host) throws InterruptedException {
        host.tap(R.id.hu);
        host.list().findViewById(R.id.dy).performClick();
        host.frames(400);
        assertNull(host.list());
    }

    /**
     * Drags the card 300 px upward at x=50 in its own coordinates: down at y=400, move to y=100
     * after 100 ms, up 200 ms after the down. It then runs 400 ms of frames so the close settles.
     */
    private static void swipeUp(BrowserHost host, View card) {
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 100, 0));
        host.frames(400);
    }

    /** The card at a position: the pager lays its pages out one page width apart. */
    private static View card(ViewPager cards, int position) {
        // Pages are laid out left to right from the left padding. With width 1080 and padding 60
        // on each side, the page width is 960 and position 1 sits at left 60+960=1020. The child
        // at that left edge is the card, whatever the child order.
        int pageWidth = cards.getWidth() - cards.getPaddingLeft() - cards.getPaddingRight();
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (cards.getChildAt(i).getLeft() == cards.getPaddingLeft() + position * pageWidth) {
                return cards.getChildAt(i);
            }
        }
        // Reached when no laid-out child is at that offset, for example a position past the
        // adapter count or a pager that is not yet laid out.
        throw new AssertionError("no card " + position);
    }

    /**
     * Taps the centre of target in screen coordinates by sending down and up to the window's decor
     * view, so every parent handles the event as it would a finger; the looper is then drained.
     */
    private static void tap(BrowserHost host, View target) {
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        View decor = host.main.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        BrowserHost.idle();
    }
}
