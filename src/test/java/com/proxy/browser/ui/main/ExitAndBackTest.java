/*
 * Checks how MainActivity handles back and its exit dialog. One test stacks fullscreen video, the
 * tab list, the tools panel, in-page history and home, then removes one layer per back press. The
 * other works the dialog against seeded history, a bookmark and the exit_not_show_again
 * preference. Activities are built straight from Robolectric, not through BrowserHost.
 */
package com.proxy.browser.ui.main;

import static com.proxy.browser.ui.bookmark.BookmarksTest.bookmarks;
import static com.proxy.browser.ui.bookmark.BookmarksTest.history;
import static com.proxy.browser.ui.bookmark.BookmarksTest.seedHistoryAndBookmark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.host.UiProcessApp;
import com.proxy.browser.model.Payload;
import com.proxy.browser.module.web.PageInfoManager;
import com.proxy.browser.ui.main.view.BrowserContainerView;
import com.proxy.browser.ui.main.view.ExitConfirmDialog;
import com.proxy.browser.view.BrowserTab;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Back in the main screen, in handleBack's order, down to the exit dialog and its two buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiProcessApp.class)
public class ExitAndBackTest {

    @Before
    public void freshTabs() {
        // Tabs live in the PageInfoManager singleton, which is not tied to one activity, so it is
        // emptied before each test.
        PageInfoManager.getInstance().clearAll();
    }

    @Test
    public void backClosesFullscreenTabListToolsPageHistoryHomeThenAsksToExit() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A page opened the way the history and bookmark screens open one, then a link followed in it.
        EventBus.getDefault().post(new Payload("http://127.0.0.1/one"));
        BrowserContainerView tab = (BrowserContainerView) ((ViewGroup) main.findViewById(R.id.cl)).getChildAt(0);
        BrowserTab web = (BrowserTab) ((ViewGroup) tab.findViewById(R.id.hf)).getChildAt(0);
        ShadowWebView page = shadowOf(web);
        // The two entries pushed on the WebView's shadow make canGoBack true, so the fourth back
        // press can go back inside the page.
        page.pushEntryToHistory("http://127.0.0.1/one");
        page.pushEntryToHistory("http://127.0.0.1/two");
        assertTrue(tab.canGoBack());

        View tools = main.findViewById(R.id.gt);
        // The 600 ms idle lets this click's work settle before the tab list opens; the child count
        // recorded with the list open lets later checks measure only its removal.
        main.findViewById(R.id.i0).performClick();
        idle(600);
        Thread.sleep(510); // the bar drops a click within 500 ms (wall clock) of the one before
        main.findViewById(R.id.hu).performClick();
        ViewGroup tabList = main.findViewById(R.id.cu);
        int listShown = tabList.getChildCount();
        FrameLayout video = new FrameLayout(main);
        page.getWebChromeClient().onShowCustomView(video, () -> { });
        assertTrue(video.isAttachedToWindow());

        // Each press removes exactly one layer: after the first the list is still there, after the
        // second the tools panel is still visible, and after the third no in-page back has
        // happened yet.
        main.onBackPressed();
        assertFalse("1: fullscreen left", video.isAttachedToWindow());
        assertEquals(listShown, tabList.getChildCount());
        main.onBackPressed();
        assertEquals("2: tab list closed", listShown - 1, tabList.getChildCount());
        assertTrue("the page it covered resumes", page.wasOnResumeCalled());
        assertEquals(View.VISIBLE, tools.getVisibility());
        main.onBackPressed();
        assertEquals("3: tools panel hidden", View.GONE, tools.getVisibility());
        assertEquals(0, page.getGoBackInvocations());
        main.onBackPressed();
        assertEquals("4: back in the page", 1, page.getGoBackInvocations());
        assertFalse(tab.isHomeShown());
        main.onBackPressed();
        assertTrue("5: home page", tab.isHomeShown());
        // Reaching home takes a press of its own; only the next press brings up the exit dialog,
        // and showing it does not finish the activity.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExitConfirmDialog);
        main.onBackPressed();
        assertTrue("6: exit dialog", ShadowDialog.getLatestDialog() instanceof ExitConfirmDialog);
        assertFalse(main.isFinishing());
    }

    @Test
    public void exitDialogButtonsFollowTheBoxes() {
        // Each round opens a new dialog through backToDialog; round two shows that cancelling
        // still writes exit_not_show_again as true.
        seedHistoryAndBookmark();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = backToDialog(main);
        dialog.findViewById(R.id.bo).performClick();
        assertFalse("cancel closes the dialog only", dialog.isShowing());
        assertFalse(main.isFinishing());

        dialog = backToDialog(main);
        dialog.findViewById(R.id.bq).performClick();
        dialog.findViewById(R.id.bo).performClick();
        assertTrue("cancel with don't show again still records it", Prefs.getBoolean("exit_not_show_again", false));
        assertFalse(main.isFinishing());
        // Resetting the preference keeps the next back press showing the dialog instead of exiting
        // at once, as the last step shows.
        Prefs.putBoolean("exit_not_show_again", false);

        // Round three clicks two views and then exits: history is emptied, the one seeded bookmark
        // stays, and the preference stays false.
        dialog = backToDialog(main);
        dialog.findViewById(R.id.bp).performClick();
        dialog.findViewById(R.id.br).performClick();
        assertTrue(main.isFinishing());
        assertFalse(dialog.isShowing());
        assertEquals("history cleared", 0, history().size());
        assertEquals("bookmarks kept", 1, bookmarks().size());
        assertFalse(Prefs.getBoolean("exit_not_show_again", false));

        seedHistoryAndBookmark();
        // The previous activity finished, so a new one is built over freshly seeded data; with
        // three clicks, both the history clearing and the preference are recorded.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog = backToDialog(main);
        dialog.findViewById(R.id.bp).performClick();
        dialog.findViewById(R.id.bq).performClick();
        dialog.findViewById(R.id.br).performClick();
        assertTrue(main.isFinishing());
        assertEquals(0, history().size());
        assertTrue(Prefs.getBoolean("exit_not_show_again", false));

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the preference true, back finishes at once, and the latest dialog is still round
        // four's, so no new dialog was shown.
        main.onBackPressed();
        assertTrue("don't show again: back exits at once", main.isFinishing());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    private static Dialog backToDialog(MainActivity main) {
        // The latest dialog is read before the press, so a dialog left from an earlier round
        // cannot pass as the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog instanceof ExitConfirmDialog && dialog.isShowing());
        return dialog;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
