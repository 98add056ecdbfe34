/*
 * Tests the history screen using BookmarksTest's helpers and, through an instance of it, that
 * class's setup and cleanup. The first test gets history only from pages visited in MainActivity,
 * so it checks the app's own recording. The second seeds the tables directly and checks that
 * clearing asks for confirmation and leaves bookmarks alone.
 */
package com.proxy.browser.ui.history;

import static com.proxy.browser.ui.bookmark.BookmarksTest.A;
import static com.proxy.browser.ui.bookmark.BookmarksTest.B;
import static com.proxy.browser.ui.bookmark.BookmarksTest.assertNewestFirstAndTapOpensInTheCurrentTab;
import static com.proxy.browser.ui.bookmark.BookmarksTest.C;
import static com.proxy.browser.ui.bookmark.BookmarksTest.bookmarks;
import static com.proxy.browser.ui.bookmark.BookmarksTest.dao;
import static com.proxy.browser.ui.bookmark.BookmarksTest.history;
import static com.proxy.browser.ui.bookmark.BookmarksTest.list;
import static com.proxy.browser.ui.bookmark.BookmarksTest.menuOf;
import static com.proxy.browser.ui.bookmark.BookmarksTest.openFrom;
import static com.proxy.browser.ui.bookmark.BookmarksTest.tap;
import static com.proxy.browser.ui.bookmark.BookmarksTest.visit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.module.bookmarks.Bookmark;
import com.proxy.browser.module.bookmarks.BookmarkDao;
import com.proxy.browser.ui.ActivityNavigator;
import com.proxy.browser.ui.bookmark.BookmarksTest;
import com.proxy.browser.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job J6: the history screen, from pages visited in MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class HistoryTest {

    /**
     * An instance because freshData and closeMain are not static; main is static, so this
     * closeMain destroys the MainActivity that startMain built.
     */
    private final BookmarksTest shared = new BookmarksTest();

    @Before
    public void freshData() {
        // Empties tabs, bookmarks and history before each test.
        shared.freshData();
    }

    @After
    public void closeMain() {
        shared.closeMain();
    }

    @Test
    public void visitedPagesAreListedNewestFirstAndTapOpensInTheCurrentTab() {
        MainActivity m = BookmarksTest.startMain();
        // Visited in order, so B's history row is newer and must come first.
        visit(A);
        visit(B);
        assertNewestFirstAndTapOpensInTheCurrentTab(openFrom(m, R.id.hi));
    }

    /**
     * History rows A with time 1 and B with time 2, plus bookmark C with time 3; only the positive
     * button of the confirmation dialog clears, and only the history.
     */
    @Test
    public void clearAsksFirstThenEmptiesOnlyTheHistory() {
        BookmarkDao dao = dao();
        dao.addHistory(new Bookmark("a", A, 1));
        dao.addHistory(new Bookmark("b", B, 2));
        dao.addBookmark(new Bookmark("c", C, 3));
        dao.close();
        ActivityNavigator.startHistoryActivity(RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();

        // The tap shows a confirmation dialog; its negative button must leave both history rows.
        tap(screen, R.id.as);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(2, history().size());

        // The second tap shows a new dialog, which getLatestDialog returns; its positive button
        // clears the history.
        tap(screen, R.id.as);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(history().isEmpty());
        // The bookmark table is left as it was.
        assertEquals(C, bookmarks().get(0).url);
        assertEquals(View.GONE, list(screen).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dn).getVisibility());
        // With no rows left, the clear item is disabled.
        assertFalse(menuOf(screen).findItem(R.id.as).isEnabled());
    }
}
