/*
 * Passes WebView download requests to the tab's browser controller and drops them when the tab or
 * its controller is missing.
 */
package com.proxy.browser.module.web;

import android.webkit.DownloadListener;

import com.proxy.browser.view.BrowserTab;

public class DownloadHandler implements DownloadListener {
    private static final String TAG = "e";

    BrowserTab tab;


    public DownloadHandler(BrowserTab tab) {
        this.tab = tab;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {

        // The tab reference is checked as well as the controller, since the constructor accepts
        // whatever tab it is given.
        if (tab != null && tab.getBrowserController() != null) {
            tab.getBrowserController().onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
        }
    }

}
