/*
 * Adapts WebView's WebChromeClient events to the tab that owns the view. Progress goes straight to
 * the tab. New windows, full-screen custom views, file choosers, geolocation prompts and title
 * updates go to the tab's browser controller, and each is skipped when the tab has no controller.
 */
package com.proxy.browser.module.web;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.proxy.browser.view.BrowserTab;

public class BrowserChromeClient extends WebChromeClient {
    private BrowserTab tab;
    private static final String TAG = "g";

    public BrowserChromeClient(BrowserTab tab) {
        this.tab = tab;
    }

    /**
     * The controller is asked to open the window whatever the gesture flag says. The return value
     * tells WebView that a window is created only for user-initiated requests.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        if (tab.getBrowserController() != null) {
            tab.getBrowserController().openNewWindow(view, resultMsg);
        }
        return isUserGesture;
    }


    @Override
    public void onCloseWindow(WebView view) {
        super.onCloseWindow(view);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        tab.updateProgress(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // The title is pushed to the tab only while it has a controller; the URL comes from the
        // view at the moment the title arrives.
        if (tab.getBrowserController() != null) {
            tab.updateTitle(title, view.getUrl());
        }
    }

    /**
     * The older overload with an orientation argument discards the orientation and takes the same
     * path as the two-argument version.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        if (tab.getBrowserController() != null) {
            tab.getBrowserController().showCustomView(view, callback);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (tab.getBrowserController() != null) {
            tab.getBrowserController().showCustomView(view, callback);
        }
    }


    @Override
    public void onHideCustomView() {
        // The controller tears down its custom view before the base class is notified.
        if (tab.getBrowserController() != null) {
            tab.getBrowserController().hideCustomView();
        }
        super.onHideCustomView();
    }


    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        if (tab.getBrowserController() != null) {
            tab.getBrowserController().showFileChooser(filePathCallback, fileChooserParams);
        }

        // Returning true claims the callback, so the receiver must eventually call onReceiveValue
        // on it, with null to cancel. With no controller nothing would answer it, so false leaves
        // it to WebView, which cancels the pick itself.
        return tab.getBrowserController() != null;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The controller receives the origin and callback first; the base implementation is still
        // invoked afterwards.
        if (tab.getBrowserController() != null) {
            tab.getBrowserController().showGeolocationPrompt(origin, callback);
        }

        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }
}
