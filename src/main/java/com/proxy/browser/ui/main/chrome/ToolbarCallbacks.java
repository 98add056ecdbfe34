package com.proxy.browser.ui.main.chrome;

/**
 * SearchCallbacks serve the search and tab bar. MenuCallbacks serve page navigation and are
 * implemented by WebChromeHandler.
 */
public interface ToolbarCallbacks {

    interface SearchCallbacks {

        void showBar();

        void hideBar();

        void addTab();

        void selectTab(int position);

        void reload();

        void stopLoading();

        void showUrl(String url);

        void showBarAt(int id);

        void hideBarAt(int id);
    }

    interface MenuCallbacks {

        void setProgress(int progress);

        void setLoading(boolean isLoading);

        void goBack();

        void goForward();

        void reloadPage();

        void stopPage();

        void openMenu();

        void openSearch();

        void openHome();
    }
}
