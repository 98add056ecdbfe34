package com.proxy.browser.util;

import android.text.TextUtils;

/**
 * File names taken from URLs.
 */
public class UrlFileNames {

    /**
     * The last path segment of the URL without query, fragment or extension, e.g. "b" for
     * "http://host/a/b.png?v=1". A URL with no usable segment gives "downloadfile".
     */
    public static String toBaseName(String url) {
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            name = name.substring(0, dot);
        }
        // keep only characters that are safe in a file name
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (TextUtils.isEmpty(name)) {
            return "downloadfile";
        }
        return name;
    }
}
