/*
 * Callbacks through which the page overview reports button presses, page choice and removal of the
 * last page to its host.
 */
package com.proxy.browser.ui.page;

import com.proxy.browser.ui.main.view.BrowserContainerView;

public interface PageInfoClickListener {
    void onBackClick();

    void onHomeClick();

    void onPageInfosClosed();

    void onAddPageClick();

    void onPageItemClick(BrowserContainerView info);

    void onAllPagesRemoved();
}
