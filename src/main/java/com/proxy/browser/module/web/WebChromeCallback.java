/*
 * Declares the browser actions the web layer asks for: new windows, file choosers, full-screen
 * custom views, geolocation prompts, downloads and link context menus. Their signatures match the
 * calls BrowserChromeClient, DownloadHandler and LongPressHandler make on a tab's browser
 * controller.
 */
package com.proxy.browser.module.web;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public interface WebChromeCallback {

    void openNewWindow(WebView view, Message message);

    /**
     * The implementation must eventually answer filePathCallback, with null to cancel, because
     * BrowserChromeClient reports the request as handled whenever a controller exists.
     */
    void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    boolean showCustomView(View view, WebChromeClient.CustomViewCallback callback);

    boolean hideCustomView();

    void showGeolocationPrompt(String origin,GeolocationPermissions.Callback callback);

    void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength);

    void showContextMenu(WebView.HitTestResult result);
}
