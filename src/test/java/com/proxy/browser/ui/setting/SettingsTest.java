/*
 * Robolectric tests check the settings rows reached from the main screen and the clear browsing
 * data screen. The first test goes from the main screen to SettingActivity and reads the intent
 * each row starts; it shows that the store rows start nothing until LoopbackServer installs the
 * Play Store. The second test seeds history, a bookmark, files under BrowserTab's cache and
 * database paths, an app database and a cookie. It then checks that only the checked kinds are
 * cleared, and only after the dialog's positive button.
 */
package com.proxy.browser.ui.setting;

import static com.proxy.browser.ui.bookmark.BookmarksTest.bookmarks;
import static com.proxy.browser.ui.bookmark.BookmarksTest.history;
import static com.proxy.browser.ui.bookmark.BookmarksTest.seedHistoryAndBookmark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.module.proxy.http.LoopbackServer;
import com.proxy.browser.ui.main.MainActivity;
import com.proxy.browser.view.BrowserTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** J7 settings rows from the main screen's tools panel, and J8's clear browsing data screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class SettingsTest {

    /**
     * The current test's Application, used to create and look up the webview database.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rowsOpenTheirScreensAndStoreOnlyWithPlayStore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.i0).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.gt).getVisibility());
        main.findViewById(R.id.hx).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Settings", settings.getSupportActionBar().getTitle());

        assertEquals(ClearBrowsingDataActivity.class.getName(), clickRow(settings, R.id.fl).getComponent().getClassName());
        assertEquals("Terms of Service", clickRow(settings, R.id.fm).getStringExtra("keyTitle"));
        assertEquals(SettingActivity.privacyPolicyUrl, clickRow(settings, R.id.fo).getStringExtra("keyUrl"));

        // Without the Play Store, rate and update start no activity, so getNextStartedActivity
        // returns null.
        assertNull("no Play Store: rate does nothing", clickRow(settings, R.id.fn));
        assertNull("no Play Store: update does nothing", clickRow(settings, R.id.fp));

        LoopbackServer.installPlayStore();
        // Once the store is installed, both rows open the app's own store page, pinned to the
        // store package.
        for (int row : new int[]{R.id.fn, R.id.fp}) {
            Intent market = clickRow(settings, row);
            assertEquals("com.android.vending", market.getPackage());
            assertEquals("market://details?id=com.browser.android.mobile.web.fast.magic", market.getDataString());
        }
    }

    @Test
    public void clearRemovesOnlyTheCheckedKindsAfterConfirmation() throws Exception {
        seedHistoryAndBookmark();
        // One item of each kind, a cache file, a nested database file, an app database and a
        // cookie, so each can be checked on its own.
        File cacheFile = file(BrowserTab.cachePath, "page.bin");
        File dbFile = file(BrowserTab.databasePath, "sub/web.db");
        app.openOrCreateDatabase("webview.db", 0, null).close();
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "k=v");

        ClearBrowsingDataActivity screen = Robolectric.buildActivity(ClearBrowsingDataActivity.class).setup().get();
        View clear = screen.findViewById(R.id.ar);
        View history = screen.findViewById(R.id.ae);
        // Each row toggles its kind, and the clear button follows: enabled after the first click,
        // disabled after the second. The third click leaves history checked.
        assertFalse("nothing checked: clear disabled", clear.isEnabled());
        history.performClick();
        assertTrue(clear.isEnabled());
        history.performClick();
        assertFalse(clear.isEnabled());
        history.performClick();

        clear.performClick();
        // The negative button leaves all data in place; the positive one clears the checked kinds
        // and shows the toast.
        confirm(DialogAction.NEGATIVE);
        assertEquals("cancel keeps history", 1, history().size());
        clear.performClick();
        confirm(DialogAction.POSITIVE);
        assertEquals(0, history().size());
        assertEquals("bookmarks kept", 1, bookmarks().size());
        assertTrue("cache not checked: kept", cacheFile.exists());
        assertEquals("k=v", CookieManager.getInstance().getCookie("http://127.0.0.1/"));
        assertEquals("Browsing data cleared", ShadowToast.getTextOfLatestToast());

        seedHistoryAndBookmark();
        // Reseeding adds history again. This click unchecks history, and the next two rows check
        // the other kinds, so the cache directory, the nested database file, the app database and
        // the cookie go while history stays.
        history.performClick();
        screen.findViewById(R.id.ai).performClick();
        screen.findViewById(R.id.b2).performClick();
        clear.performClick();
        confirm(DialogAction.POSITIVE);
        assertFalse(cacheFile.exists());
        assertFalse(dbFile.exists());
        assertFalse(new File(BrowserTab.cachePath).exists());
        assertFalse(app.getDatabasePath("webview.db").exists());
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
        assertEquals("history not checked: kept", 1, history().size());
    }

    /**
     * Returns the next started intent, or null when the click started nothing.
     */
    private static Intent clickRow(SettingActivity settings, int id) {
        settings.findViewById(id).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    private static void confirm(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
    }

    /**
     * Creates an empty file, making parent directories first so nested names such as sub/web.db
     * work.
     */
    private static File file(String dir, String name) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        return f;
    }
}
