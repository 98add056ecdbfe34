/*
 * Drives the bookmark star on a loaded page and the bookmark screen through Robolectric, and also
 * holds helpers that HistoryTest calls. Before each test the tabs and both tables are emptied;
 * after it, the single MainActivity controller kept in a static field is destroyed. Screens are
 * never launched directly: the intent the app starts is captured and the activity is built from
 * it, so any extras the app adds are kept. Robolectric's WebView loads nothing, so visit plays the
 * page callbacks by hand, and idle advances the main looper 100 ms so posted UI work and layout
 * run before the checks.
 */
package com.proxy.browser.ui.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.app.App;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.module.bookmarks.Bookmark;
import com.proxy.browser.module.bookmarks.BookmarkDao;
import com.proxy.browser.module.web.PageInfoManager;
import com.proxy.browser.ui.ActivityNavigator;
import com.proxy.browser.ui.main.MainActivity;
import com.proxy.browser.ui.main.view.BrowserContainerView;
import com.proxy.browser.view.BrowserTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;

/** Job J5: the star on a loaded page, and the bookmark screen opened from MainActivity's tools panel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class BookmarksTest {

    /** Loopback addresses on the discard port: the favicon requests fail at once on this machine. */
    public static final String A = "http://127.0.0.1:9/a", B = "http://127.0.0.1:9/b", C = "http://127.0.0.1:9/c";

    /**
     * Static so the static startMain can set it and closeMain can destroy it; HistoryTest reaches
     * it through its own BookmarksTest instance.
     */
    private static ActivityController<MainActivity> main;

    @Before
    public void freshData() {
        // Tabs are cleared as well as the tables, so no page from an earlier test is still open.
        PageInfoManager.getInstance().clearAll();
        BookmarkDao dao = dao();
        // Each helper opens its own DAO and closes it, so no connection stays open between steps.
        dao.clearBookmarks();
        dao.clearHistory();
        dao.close();
    }

    @After
    public void closeMain() {
        if (main != null) {
            main.pause().stop().destroy();
            main = null;
        }
    }

    /**
     * On the home page the bar button is not clickable and its icon is faded to alpha 0.24, so a
     * click adds nothing. On a loaded page the star and the bar button both add and remove, and
     * both icons follow; off, the star shows n and the bar icon shows l.
     */
    @Test
    public void starAddsAndRemovesTheLoadedPageButDoesNothingOnHome() {
        MainActivity m = startMain();
        View barButton = m.findViewById(R.id.hr);
        ImageView barIcon = m.findViewById(R.id.hs);
        assertFalse(barButton.isClickable());
        assertEquals(0.24f, barIcon.getAlpha(), 0.001f);
        barButton.performClick();
        assertTrue(bookmarks().isEmpty());

        // visit returns the tab, and the star is looked up inside that tab's view.
        ImageView star = visit(A).findViewById(R.id.e_);
        assertTrue(barButton.isClickable());
        star.performClick();
        assertEquals(A, bookmarks().get(0).url);
        assertEquals(R.drawable.m, resOf(star));
        assertEquals(R.drawable.m, resOf(barIcon));

        barButton.performClick();
        assertTrue(bookmarks().isEmpty());
        assertEquals(R.drawable.n, resOf(star));
        assertEquals(R.drawable.l, resOf(barIcon));
    }

    @Test
    public void listIsNewestFirstAndTapOpensTheUrlInTheCurrentTab() {
        // A gets time 1000 and B 1001, so B must be listed first.
        seed(A, B);
        MainActivity m = startMain();
        assertNewestFirstAndTapOpensInTheCurrentTab(openFrom(m, R.id.hc));
    }

    /**
     * Starring A in MainActivity, then removing it from the bookmark screen, must leave only the
     * two seeded rows and turn both of MainActivity's icons off again.
     */
    @Test
    public void removingSelectedRowsDeletesThemAndRefreshesMainsBars() {
        seed(B, C);
        MainActivity m = startMain();
        ImageView star = visit(A).findViewById(R.id.e_);
        star.performClick();
        assertEquals(R.drawable.m, resOf(star));

        BookMarkActivity screen = openFrom(m, R.id.hc);
        tap(screen, R.id.ep);
        // A is in row 0 because the star's bookmark sorts above the seeded times 1000 and 1001.
        assertEquals(A, urlAt(screen, 0));
        row(screen, 0).performClick();
        assertEquals("1 selected", screen.getSupportActionBar().getSubtitle());
        tap(screen, R.id.eo);
        // Lets the removal and the refresh it sends to MainActivity run before the checks.
        idle();

        assertEquals(2, bookmarks().size());
        assertEquals(2, list(screen).getAdapter().getItemCount());
        // The Placeholder event reached MainActivity: the star of the open page is off again.
        assertEquals(R.drawable.n, resOf(star));
        assertEquals(R.drawable.l, resOf(m.findViewById(R.id.hs)));
    }

    /**
     * Select all toggles: the first tap selects 3, the second deselects to 0. Remove with nothing
     * selected deletes nothing, and select all then remove empties the table and shows the empty
     * state.
     */
    @Test
    public void selectAllTogglesAndRemovingAllShowsTheEmptyState() {
        seed(A, B, C);
        BookMarkActivity screen = openScreen();
        tap(screen, R.id.ep);
        tap(screen, R.id.eq);
        assertEquals("3 selected", screen.getSupportActionBar().getSubtitle());
        tap(screen, R.id.eq);
        assertEquals("0 selected", screen.getSupportActionBar().getSubtitle());
        tap(screen, R.id.eo);
        assertEquals(3, bookmarks().size());

        tap(screen, R.id.eq);
        tap(screen, R.id.eo);
        assertTrue(bookmarks().isEmpty());
        assertEmptyState(screen);
    }

    /**
     * Clear all removes both bookmarks but leaves the one history row untouched.
     */
    @Test
    public void clearAllDeletesEveryBookmarkAndKeepsHistory() {
        seed(A, B);
        BookmarkDao dao = dao();
        dao.addHistory(new Bookmark("visited", C, 1));
        dao.close();
        BookMarkActivity screen = openScreen();
        tap(screen, R.id.en);
        assertTrue(bookmarks().isEmpty());
        assertEquals(1, history().size());
        assertEmptyState(screen);
    }

    @Test
    public void emptyTableShowsTheEmptyViewWithEditAndClearDisabled() {
        assertEmptyState(openScreen());
    }

    /**
     * The first navigation tap only leaves edit mode, hiding the check boxes and deleting nothing;
     * the second tap finishes the screen.
     */
    @Test
    public void navigationButtonLeavesEditModeFirstThenCloses() {
        seed(A);
        BookMarkActivity screen = openScreen();
        tap(screen, R.id.ep);
        row(screen, 0).performClick();
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.record_check).getVisibility());

        tap(screen, android.R.id.home);
        assertFalse(screen.isFinishing());
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.record_check).getVisibility());
        assertEquals(1, bookmarks().size());
        tap(screen, android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    /**
     * Idles first so the list and the menu reflect the last change, then expects the list hidden,
     * the empty view shown, and edit and clear disabled.
     */
    private void assertEmptyState(BookMarkActivity screen) {
        idle();
        assertEquals(View.GONE, list(screen).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dm).getVisibility());
        Menu menu = menuOf(screen);
        assertFalse(menu.findItem(R.id.ep).isEnabled());
        assertFalse(menu.findItem(R.id.en).isEnabled());
    }

    // --- shared with HistoryTest ---

    public static BookmarkDao dao() {
        // Each call opens a new DAO; the caller owns it and must close it.
        BookmarkDao dao = new BookmarkDao(App.getAppContext());
        dao.open(true);
        return dao;
    }

    public static List<Bookmark> bookmarks() {
        BookmarkDao dao = dao();
        List<Bookmark> list = dao.getBookmarks();
        dao.close();
        return list;
    }

    public static List<Bookmark> history() {
        BookmarkDao dao = dao();
        List<Bookmark> list = dao.getHistory();
        dao.close();
        return list;
    }

    /** One page in the history and among the bookmarks, other bookmarks cleared. */
    public static void seedHistoryAndBookmark() {
        BookmarkDao dao = dao();
        dao.clearBookmarks();
        // The same URL with time 1 goes into both tables.
        dao.addHistory(new Bookmark("Loopback", "http://127.0.0.1/a", 1L));
        dao.addBookmark(new Bookmark("Loopback", "http://127.0.0.1/a", 1L));
        dao.close();
    }

    /** Bookmarks the URLs one after another, the last one newest. */
    private static void seed(String... urls) {
        BookmarkDao dao = dao();
        for (int i = 0; i < urls.length; i++) {
            // Times rise with position: seed(A, B, C) gives 1000, 1001 and 1002, so the last URL
            // is newest.
            dao.addBookmark(new Bookmark("page " + i, urls[i], 1000 + i));
        }
        dao.close();
    }

    public static void idle() {
        // 100 ms of looper time, enough here for posted work and the next layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static MainActivity startMain() {
        // Started through the app's navigator; Robolectric only records the start, so the recorded
        // intent is taken and built into a controller.
        ActivityNavigator.startMainActivity(RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return main.get();
    }

    /** Opens the page in the current tab and plays the engine's callbacks for a finished load. */
    public static BrowserContainerView visit(String url) {
        // The top view is the current tab, which receives the URL.
        BrowserContainerView tab = PageInfoManager.getInstance().getTopView();
        tab.openUrl(url);
        BrowserTab web = webOf(tab);
        ShadowWebView engine = shadowOf(web);
        // Callbacks in the order a real load sends them: started, progress 100, title, finished;
        // the title is set to the URL itself.
        engine.getWebViewClient().onPageStarted(web, url, null);
        engine.getWebChromeClient().onProgressChanged(web, 100);
        engine.getWebChromeClient().onReceivedTitle(web, url);
        engine.getWebViewClient().onPageFinished(web, url);
        idle();
        return tab;
    }

    public static BrowserTab webOf(BrowserContainerView tab) {
        // Assumes the tab's WebView is the first child of the hf container.
        return (BrowserTab) ((ViewGroup) tab.findViewById(R.id.hf)).getChildAt(0);
    }

    /** Taps a button of MainActivity and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openFrom(Activity from, int buttonId) {
        // Clicks, takes the started intent, loads its class by name and builds it; T is chosen by
        // the caller, so a different screen fails with a ClassCastException at the call site.
        from.findViewById(buttonId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T screen = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return screen;
        } catch (ClassNotFoundException e) {
            // A missing class fails the test instead of forcing callers to handle the checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static BookMarkActivity openScreen() {
        ActivityNavigator.startBookMarkActivity(RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BookMarkActivity screen = Robolectric.buildActivity(BookMarkActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    public static RecyclerView list(Activity screen) {
        // The list is searched under the screen's root view: id es for the bookmark screen, c5 for
        // any other screen, as on the history screen.
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)
                .findViewById(screen instanceof BookMarkActivity ? R.id.es : R.id.c5);
    }

    /** The screen lists B above A (A first); a tap on A closes it and opens A in the current tab. */
    public static void assertNewestFirstAndTapOpensInTheCurrentTab(Activity screen) {
        // Callers must store A before B; row 0 is the newest.
        assertEquals(B, urlAt(screen, 0));
        assertEquals(A, urlAt(screen, 1));

        // Row 1 is A; tapping it must finish the screen and load A in the current tab's WebView.
        row(screen, 1).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(A, shadowOf(webOf(PageInfoManager.getInstance().getTopView())).getLastLoadedUrl());
    }

    public static View row(Activity screen, int position) {
        // findViewByPosition returns null for a row not laid out, so callers rely on the idle
        // after setup and after each tap.
        return list(screen).getLayoutManager().findViewByPosition(position);
    }

    public static String urlAt(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.record_url)).getText().toString();
    }

    /** The menu the screen's toolbar shows, prepared as after the last invalidate. */
    public static Menu menuOf(Activity screen) {
        // Idles first so an invalidated menu is rebuilt before it is read.
        idle();
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Picks a menu item (or the navigation button) and lets the next frame lay the list out. */
    public static void tap(Activity screen, int itemId) {
        // clickMenuItem also takes android.R.id.home, which stands for the toolbar's navigation
        // button.
        shadowOf(screen).clickMenuItem(itemId);
        idle();
    }

    public static int resOf(ImageView view) {
        // The resource id the drawable was created from, compared with R.drawable ids to tell the
        // on and off icons apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
