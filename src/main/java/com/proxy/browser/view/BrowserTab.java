package com.proxy.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.proxy.browser.app.App;
import com.proxy.browser.module.web.AdBlock;
import com.proxy.browser.module.web.BrowserChromeClient;
import com.proxy.browser.module.web.BrowserWebViewClient;
import com.proxy.browser.module.web.DownloadHandler;
import com.proxy.browser.module.web.LongPressHandler;
import com.proxy.browser.module.web.ScrollGestureListener;
import com.proxy.browser.module.web.WebChromeCallback;
import com.proxy.browser.ui.main.chrome.ToolbarCallbacks;

/**
 * The WebView of one tab. Page events come back here from its clients and go on to two
 * listeners: the controller (WebChromeCallback) for dialogs, fullscreen video and downloads, and
 * the hosting view (SearchCallbacks) for the progress bar, address text and bar scrolling.
 */
public class BrowserTab extends WebView {

    /**
     * Folders handed to the WebView settings, which ClearBrowsingDataActivity deletes. They are set
     * when the class loads, so they are known before any tab exists.
     */
    public static final String cachePath = App.getAppContext().getDir("appcache", Context.MODE_PRIVATE).getPath();
    public static final String databasePath = App.getAppContext().getDir("databases", Context.MODE_PRIVATE).getPath();

    private WebChromeCallback browserController;
    private ToolbarCallbacks.SearchCallbacks webViewCallback;
    private AdBlock adBlock;
    private LongPressHandler longPressHandler;
    private GestureDetector gestureDetector;
    private boolean loadFinished = false;

    public BrowserTab(Context context) {
        super(context);
        initSettings();
        // BrowserWebViewClient takes the AdBlock from the tab, so it is built first.
        adBlock = new AdBlock(context);
        longPressHandler = new LongPressHandler(this);
        setWebViewClient(new BrowserWebViewClient(this));
        setWebChromeClient(new BrowserChromeClient(this));
        setDownloadListener(new DownloadHandler(this));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void initSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(databasePath);
        // The application cache was dropped from WebView in API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            settings.setAppCacheEnabled(true);
            settings.setAppCachePath(cachePath);
        }
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    public WebChromeCallback getBrowserController() {
        return browserController;
    }

    public void setBrowserController(WebChromeCallback browserController) {
        this.browserController = browserController;
    }

    /**
     * Also starts the gesture listener, which reports scrolls and flings to the same callbacks.
     */
    public void setWebViewCallback(ToolbarCallbacks.SearchCallbacks webViewCallback) {
        this.webViewCallback = webViewCallback;
        gestureDetector = new GestureDetector(getContext(), new ScrollGestureListener(this, webViewCallback));
    }

    public AdBlock getAdBlock() {
        return adBlock;
    }

    public boolean isLoadFinished() {
        return loadFinished;
    }

    public void updateProgress(int progress) {
        if (progress < 100) {
            loadFinished = false;
        }
        if (webViewCallback != null) {
            webViewCallback.showProgress(progress);
        }
    }

    /**
     * The search bar shows the address only; there is no place for the title.
     */
    public void updateTitle(String title, String url) {
        if (webViewCallback != null) {
            webViewCallback.showUrl(url);
        }
    }

    /**
     * Called when a page finishes or fails. Ends the loading look, refreshes the bookmark icon
     * for the page now shown and rebuilds the suggestions, so the page just recorded is offered.
     */
    public void onLoadFinished() {
        loadFinished = true;
        if (webViewCallback != null) {
            webViewCallback.onPageLoadFinished();
            webViewCallback.refreshBookmarkIcon();
            webViewCallback.refreshSuggestions();
        }
    }

    /**
     * WebView answers the message once it knows what is under the finger; LongPressHandler then
     * reads the hit test result.
     */
    public void performLongPress() {
        requestFocusNodeHref(longPressHandler.obtainMessage());
    }

    public void pauseTab() {
        onPause();
    }

    public void resumeTab() {
        onResume();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
