/*
 * Runs BookmarkDao against the app's real database under Robolectric. Each test opens one DAO on
 * emptied bookmark and history tables, then checks input validation, trimming, removal by URL and
 * what clearAll empties. Some checks use a second DAO and commit and close it, as another screen
 * would, before reading the results back through the first DAO.
 */
package com.proxy.browser.module.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.proxy.browser.host.UiProcessApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The rules of BookmarkDao that the star, the two screens, the exit dialog and the clear-data screen rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class BookmarkDaoTest {

    private static final String URL = "http://127.0.0.1:9/page";

    private BookmarkDao dao;

    @Before
    public void freshTables() {
        // A new DAO for each test; the two clears mean no row from an earlier test is counted.
        dao = new BookmarkDao(RuntimeEnvironment.getApplication());
        dao.open(true);
        dao.clearBookmarks();
        dao.clearHistory();
    }

    @Test
    public void blankTitleOrUrlOrNegativeTimeIsRejectedInBothTables() {
        // Six inputs: null, a title of only spaces, a null title, a URL of only a tab, a null URL,
        // and time -1; both tables must reject each one.
        for (Bookmark bad : Arrays.asList(null, new Bookmark(" ", URL, 1), new Bookmark(null, URL, 1),
                new Bookmark("t", "\t", 1), new Bookmark("t", null, 1), new Bookmark("t", URL, -1))) {
            assertFalse(dao.addBookmark(bad));
            assertFalse(dao.addHistory(bad));
        }
        assertTrue(dao.getBookmarks().isEmpty());
        assertTrue(dao.getHistory().isEmpty());
    }

    @Test
    public void titleAndUrlAreStoredTrimmedAndLookupTrimsButKeepsCase() {
        // Whitespace is stripped from both ends of the title and the URL before they are stored.
        assertTrue(dao.addBookmark(new Bookmark("  Page ", " " + URL + "  ", 5)));
        assertTrue(dao.addHistory(new Bookmark(" Seen\n", URL + " ", 6)));
        Bookmark stored = dao.getBookmarks().get(0);
        assertEquals("Page", stored.title);
        assertEquals(URL, stored.url);
        assertEquals(5, stored.time);
        assertEquals("Seen", dao.getHistory().get(0).title);
        assertEquals(URL, dao.getHistory().get(0).url);

        // A trailing newline is trimmed and still matches, but the upper-cased URL does not, so
        // the lookup is case-sensitive.
        assertTrue(dao.isBookmarked(URL + "\n"));
        assertFalse(dao.isBookmarked(URL.toUpperCase()));
        assertFalse(dao.isBookmarked(" "));
        assertFalse(dao.isBookmarked(null));
    }

    @Test
    public void removalByUrlDeletesEveryRowWithThatUrlAndNothingElse() {
        dao.addBookmark(new Bookmark("one", URL, 1));
        dao.addBookmark(new Bookmark("two", URL, 2));
        dao.addBookmark(new Bookmark("other", URL + "/x", 3));
        dao.addHistory(new Bookmark("seen", URL, 4));

        // The padded URL matches both "one" and "two" once trimmed; "other" (URL + "/x") and the
        // history row stay.
        assertTrue(dao.removeBookmark(" " + URL + " "));
        assertEquals(1, dao.getBookmarks().size());
        assertFalse(dao.isBookmarked(URL));
        assertEquals(1, dao.getHistory().size());
        // Only the URL of the Bookmark counts here; its title "any" and time 0 are not compared.
        assertTrue(dao.removeBookmark(new Bookmark("any", URL + "/x", 0)));
        assertTrue(dao.getBookmarks().isEmpty());
        assertFalse(dao.removeBookmark(" "));
        assertFalse(dao.removeBookmark((Bookmark) null));
    }

    @Test
    public void clearAllEmptiesOnlyTheHistoryAndOnlyWhenAsked() {
        dao.addBookmark(new Bookmark("kept", URL, 1));
        dao.addHistory(new Bookmark("seen", URL, 2));
        ContentValues domain = new ContentValues();
        domain.put(BookmarkDbHelper.COLUMN_DOMAIN, "127.0.0.1");
        // A whitelist row written straight through the helper, to show that clearAll leaves that
        // table alone.
        new BookmarkDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert(BookmarkDbHelper.TABLE_WHITELIST, null, domain);

        BookmarkDao exit = new BookmarkDao(RuntimeEnvironment.getApplication());
        // Without setClearCache(true), clearAll leaves the history as it is.
        exit.clearAll();
        exit.commit();
        assertEquals(1, dao.getHistory().size());

        // The exit dialog's clear-cache path (MainActivity.clearCache).
        exit.setClearCache(true);
        exit.clearAll();
        exit.commit();
        exit.close();
        assertTrue(dao.getHistory().isEmpty());
        assertEquals(1, dao.getBookmarks().size());
        assertEquals(Arrays.asList("127.0.0.1"), dao.getWhitelist());

        // The clear-data screen's history box (ClearBrowsingDataActivity).
        dao.addHistory(new Bookmark("seen", URL, 3));
        BookmarkDao clearData = new BookmarkDao(RuntimeEnvironment.getApplication());
        // clearAll(true) empties the history without setClearCache; bookmarks are kept here as
        // well.
        clearData.clearAll(true);
        clearData.commit();
        clearData.close();
        assertTrue(dao.getHistory().isEmpty());
        assertEquals(1, dao.getBookmarks().size());
    }
}
