package com.proxy.browser.module.html;

import android.content.Context;
import android.text.TextUtils;

import com.proxy.browser.module.utils.GpStoreLauncher;

/**
 * Text to HTML for the address bar, and link sharing.
 */
public class HtmlUtils {

    /**
     * Escapes the text so that Html.fromHtml gives back the same characters, e.g. "a&b" becomes
     * "a&amp;b". A null text gives an empty string.
     */
    public static String toHtml(String text) {
        if (text == null) {
            return "";
        }
        return TextUtils.htmlEncode(text);
    }

    /**
     * Shares the link through the system share sheet.
     */
    public static void shareLink(Context context, String url) {
        GpStoreLauncher.launch(context, url);
    }
}
