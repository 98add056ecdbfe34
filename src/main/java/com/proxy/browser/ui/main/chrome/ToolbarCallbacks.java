package com.proxy.browser.ui.main.chrome;

/**
 * SearchCallbacks serve the search bar: the tab reports its progress, address, finished loads and
 * scrolls to them. MenuCallbacks tell the activity what the tab shows (home or page, bookmark
 * state) and move the bottom bar; WebChromeHandler implements them.
 */
public interface ToolbarCallbacks {

    interface SearchCallbacks {

        void refreshBookmarkIcon();

        void refreshSuggestions();

        void onFlingDown();

        void scrollContentBy(int dy);

        void onFlingUp();

        void onPageLoadFinished();

        void showUrl(String url);

        void showProgress(int progress);

        void onBarOffsetChanged(int offset);
    }

    interface MenuCallbacks {

        void onBarOffsetChanged(int offset);

        void onNoPageLoaded(boolean homeShown);

        void onHomePageShown();

        void onWebPageShown();

        void onPageLoadFinished();

        void onBarShown();

        void onBarHidden();

        void onPageBookmarked();

        void onPageNotBookmarked();
    }
}
