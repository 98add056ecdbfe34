package com.proxy.browser.util;

import com.proxy.browser.view.BrowserTab;

public class PageUtils {

    public static boolean isValidPage(BrowserTab tab) {
        if (tab != null) {
            String title = tab.getTitle();
            String url = tab.getUrl();
            return title != null && !title.isEmpty()
                    && url != null && !url.isEmpty()
                    && !url.startsWith("about:")
                    && !url.startsWith("mailto:")
                    && !url.startsWith("intent://");
        }

        return false;
    }
}
