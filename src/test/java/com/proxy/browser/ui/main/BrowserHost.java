package com.proxy.browser.ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.module.bookmarks.Bookmark;
import com.proxy.browser.module.bookmarks.BookmarkDao;
import com.proxy.browser.module.web.PageInfoManager;
import com.proxy.browser.ui.main.view.BrowserContainerView;
import com.proxy.browser.ui.page.PageInfosView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's side of a browsing run: starts MainActivity with no tabs left from another run,
 * clicks as a user does, and plays the web engine, which under Robolectric loads nothing, by
 * calling the tab's WebViewClient and WebChromeClient as a page load would.
 */
public class BrowserHost {

    /**
     * The engine's part that Robolectric's WebView leaves out: it answers a long press's message
     * once it knows what is under the finger, and counts stops.
     */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        int stops;

        @Implementation
        protected void requestFocusNodeHref(Message hrefMsg) {
            hrefMsg.sendToTarget();
        }

        @Implementation
        protected void stopLoading() {
            stops++;
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity main;

    BrowserHost() {
        PageInfoManager.getInstance().clearIncognitoViews();
        PageInfoManager.getInstance().clearAll();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The display drawing the window, stamped with the frame time, for ms milliseconds: view animations run. */
    void frames(int ms) {
        View decor = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int t = 0; t <= ms; t += 50) {
            Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        idle();
    }

    /** The bottom bar's listener drops a click within 500 ms (wall clock) of the one before. */
    void tap(int id) throws InterruptedException {
        Thread.sleep(510);
        main.findViewById(id).performClick();
        idle();
    }

    BrowserContainerView tab() {
        return (BrowserContainerView) ((ViewGroup) main.findViewById(R.id.cl)).getChildAt(0);
    }

    WebView web() {
        ViewGroup pageArea = tab().findViewById(R.id.hf);
        return pageArea.getChildCount() == 0 ? null : (WebView) pageArea.getChildAt(0);
    }

    /**
     * Types the URL into the address bar (tapping the home page's search box first) and presses
     * Go; the engine then loads it: history entry, start, progress, title, finish.
     */
    void open(String url) {
        if (tab().isHomeShown()) {
            tab().findViewById(R.id.cv).performClick();
        }
        AutoCompleteTextView bar = tab().findViewById(R.id.fb);
        bar.setText(url);
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        WebView web = web();
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page");
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle();
    }

    /** The tab list when it is open: the last child over the main screen. */
    PageInfosView list() {
        ViewGroup top = main.findViewById(R.id.cu);
        View last = top.getChildAt(top.getChildCount() - 1);
        return last instanceof PageInfosView ? (PageInfosView) last : null;
    }

    /** Opens the tab list (without the bar's debounce) and taps its add button. */
    void addTab() {
        main.onViewClick(main.findViewById(R.id.hu));
        list().findViewById(R.id.dv).performClick();
        idle();
    }

    String tabCount() {
        return ((TextView) main.findViewById(R.id.g5)).getText().toString();
    }

    static List<String> history() {
        BookmarkDao dao = new BookmarkDao(RuntimeEnvironment.getApplication());
        dao.open(false);
        List<String> urls = new ArrayList<>();
        for (Bookmark row : dao.getHistory()) {
            urls.add(row.url);
        }
        dao.close();
        return urls;
    }

    boolean enabled(int containerId, int iconId) {
        View container = main.findViewById(containerId);
        return container.hasOnClickListeners() && main.findViewById(iconId).getAlpha() > 0.5f;
    }
}
