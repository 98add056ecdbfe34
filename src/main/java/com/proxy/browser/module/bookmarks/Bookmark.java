/*
 * Holds one bookmark or history entry as plain public fields and derives a site icon address from
 * its URL.
 */
package com.proxy.browser.module.bookmarks;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.URI;
import java.net.URISyntaxException;

public class Bookmark {

    public int iconRes;
    public String title;
    public String url;
    public long time;
    public boolean selected;

    public Bookmark() {
        this.title = null;
        this.url = null;
        this.time = 0L;
        this.selected = false;
    }

    public Bookmark(String title, String url, long time) {
        this.title = title;
        this.url = url;
        this.time = time;
        this.selected = false;
    }

    public String getFaviconUrl() {
        String faviconUrl = "";
        try {
            URI uri = new URI(url);
            faviconUrl = uri.getScheme() + "://" + uri.getHost() + "/favicon.ico";
        } catch (URISyntaxException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return faviconUrl;
    }

}
