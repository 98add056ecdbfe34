/*
 * Handles a long-press message for a tab by reading the WebView hit-test result and asking the
 * tab's browser controller to show a context menu. The message content is not used. Presses with
 * no hit result or an empty extra, such as plain text with no link or image, show nothing.
 */
package com.proxy.browser.module.web;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.proxy.browser.view.BrowserTab;

public class LongPressHandler extends Handler {
    private BrowserTab tab;


    public LongPressHandler(BrowserTab tab) {
        this.tab = tab;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        WebView.HitTestResult result = tab.getHitTestResult();
        if (result == null)
            return;
        // getExtra holds the URL for link and image hits; without it the menu would have no
        // target.
        if (TextUtils.isEmpty(result.getExtra()))
            return;
        if (tab.getBrowserController() != null) {
            tab.getBrowserController().showContextMenu(result);
        }

    }


}
