/*
 * Runs the browser's main screen: a container that shows one tab at a time from PageInfoManager, a
 * bottom navigation bar, a tools panel and an overlaid tab list. Tabs arrive through restoreTabs,
 * showTab and selectTab, which attach the view, wire it to the shared tabCallback and refresh the
 * tab count, theme, bookmark button and vipBoxView animation. MainTabCallback receives events from
 * the shown tab and switches the bar between its home-page state and its web-page state. Back
 * presses, event-bus messages and the exit dialog all act on currentTab, which is the only view
 * left in tabContainer after each showTab.
 */
package com.proxy.browser.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.browser.android.mobile.web.fast.magic.R;
import com.common.theme.toast.ThemeToast;
import com.proxy.browser.analytics.Analytics;
import com.proxy.browser.app.App;
import com.proxy.browser.base.prefs.Prefs;
import com.proxy.browser.base.proxy.ProxySettings;
import com.proxy.browser.model.Payload;
import com.proxy.browser.model.Placeholder;
import com.proxy.browser.module.bookmarks.BookmarkDao;
import com.proxy.browser.module.web.PageInfoManager;
import com.proxy.browser.receiver.NetworkChangeReceiver;
import com.proxy.browser.ui.ActivityNavigator;
import com.proxy.browser.ui.base.BaseActivity;
import com.proxy.browser.ui.main.chrome.WebChromeHandler;
import com.proxy.browser.ui.main.view.BottomBarLayout;
import com.proxy.browser.ui.main.view.BrowserContainerView;
import com.proxy.browser.ui.main.view.ExitConfirmDialog;
import com.proxy.browser.ui.main.view.GifBoxImageView;
import com.proxy.browser.ui.page.PageInfoClickListener;
import com.proxy.browser.ui.page.PageInfosView;
import com.proxy.browser.util.DebouncedClickListener;
import com.proxy.browser.util.DialogUtils;
import com.proxy.browser.view.stacktextview.StackTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    private static final String CLASS_NAME = "com.proxy.browser.ui.main.MainActivity";

    private PageInfosView pageInfosView;
    /**
     * The tab now attached to tabContainer. It is null only until the first showTab, and showTab
     * is the only place that assigns it.
     */
    private BrowserContainerView currentTab = null;
    private DebouncedClickListener clickListener;
    /**
     * Created with the field, so it exists before onCreate runs. Every shown tab gets this same
     * instance as its controller, so page callbacks always update this activity's bars.
     */
    private MainTabCallback tabCallback = new MainTabCallback(this);
    /**
     * Registered in onCreate and unregistered in onDestroy through this same reference.
     */
    private NetworkChangeReceiver networkReceiver;

    /* Bottom Navigation Bar */
    private ViewGroup backContainer, forwardContainer, toolsToggleContainer, addBookmarkContainer,
            clearTabsContainer, tabSwitcherContainer, bottomPanel, toolsPanel;
    private AppCompatImageView backIcon, forwardIcon, homeIcon, addBookmarkIcon, clearTabsIcon, menuIcon;
    private TextView addBookmarkLabel, homeLabel;

    /* Tool Panel */
    private TextView bookmarksLabel, historyLabel, settingsLabel;
    private AppCompatImageView bookmarksIcon, historyIcon, settingsIcon;

    /**
     * pageInfoContainer holds the tab-list overlay and tabContainer holds the shown tab. Both are
     * looked up in onCreate before restoreTabs, which needs tabContainer.
     */
    private ViewGroup pageInfoContainer, tabContainer, homeContainer;
    private ImageView logoIcon;
    private GifBoxImageView vipBoxView;
    private StackTextView tabCountView;
    private BottomBarLayout bottomBar;

    /**
     * When PageInfoManager already holds tabs, each one reloads its current URL and the top one is
     * shown. With zero tabs a fresh tab is created, so after this call there is always a current
     * tab.
     */
    private void restoreTabs() {
        if (PageInfoManager.getInstance().getViewCount() > 0) {
            for (BrowserContainerView tab : PageInfoManager.getInstance().getViews()) {
                tab.reloadCurrentUrl();
            }
            showTab(PageInfoManager.getInstance().getTopView(), null);
        } else {
            showTab(null, null);
        }
    }

    /**
     * Shows the given tab, or with null creates one and registers it with PageInfoManager. openUrl
     * is loaded only when it is neither null nor empty. Example: openInNewTab("t", url) passes
     * null and url, so a new tab is added, shown and then told to open url.
     */
    @SuppressLint("SetTextI18n")
    private void showTab(BrowserContainerView tab, String openUrl) {
        if (tab == null) {
            tab = new BrowserContainerView(this);
            PageInfoManager.getInstance().addView(tab);
        } else {
            // An Android view can have only one parent, and addView throws if it already has one,
            // so a reused tab is first removed from wherever it sits.
            detachFromParent(tab);
        }

        tab.setBrowserController(tabCallback);
        currentTab = tab;

        // Clearing the container first keeps exactly one tab in it.
        tabContainer.removeAllViews();
        tabContainer.addView(tab);

        if (!TextUtils.isEmpty(openUrl)) {
            currentTab.openUrl(openUrl);
        }

        // The bar state depends on the new currentTab, so these refreshes must follow the
        // assignment above.
        updateTabCount();
        applyTheme(currentTab.isHomeShown());
        updateBookmarkButton();
        updateGiftBoxAnimation();
    }

    /**
     * On the home page the button is disabled. Otherwise the tab rechecks its own bookmark state.
     * Without a current tab nothing happens.
     */
    private void updateBookmarkButton() {
        if (currentTab != null) {
            if (currentTab.isHomeShown()) {
                setBookmarkDisabled(true);
            } else {
                currentTab.refreshBookmarkIcon();
            }
        }
    }

    private void detachFromParent(BrowserContainerView tab) {
        ViewParent parent = tab.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(tab);
        }
    }

    /**
     * With null, the top tab of PageInfoManager is used. If no tabs remain, a new one is shown and
     * the method returns early, so the code below never works with a missing tab.
     */
    private void selectTab(BrowserContainerView tab) {
        if (showNewTabIfNone()) {
            return;
        }
        if (tab == null) {
            tab = PageInfoManager.getInstance().getTopView();
        }

        // Reselecting the shown tab skips the reattach and only refreshes the count and requests
        // input focus. Any other tab is moved to the top of PageInfoManager before it is shown.
        if (tab == currentTab) {
            updateTabCount();
            currentTab.requestInputFocus();
        } else {
            PageInfoManager.getInstance().moveToTop(tab);
            showTab(tab, null);
        }

        updateStatusBar();
        updateGiftBoxAnimation();
        // Undoes the pause that was applied when the tab list opened.
        currentTab.resumeWebView();
    }

    private void updateTabCount() {
        // Concatenating with an empty string produces a CharSequence. Passing the int alone would
        // pick the setText overload that reads it as a string resource id. Example: three tabs
        // give the text "3".
        tabCountView.setText("" + PageInfoManager.getInstance().getViewCount());
    }

    /**
     * The home page gets setStatusBarDark(false) and any web page gets true. With no current tab
     * the status bar is left unchanged.
     */
    private void updateStatusBar() {
        if (currentTab != null) {
            if (currentTab.isHomeShown()) {
                setStatusBarDark(false);
            } else {
                setStatusBarDark(true);
            }
        }
    }

    /**
     *     Animates the gift box only while the home page is shown
     */
    private void updateGiftBoxAnimation() {
        // Runs after every tab switch, so the animation follows the newly shown tab. With no
        // current tab it is left as is.
        if (currentTab != null) {
            if (currentTab.isHomeShown()) {
                vipBoxView.startAnimation();
            } else {
                vipBoxView.stopAnimation();
            }
        }
    }

    /**
     * Acts only while the list is actually inside pageInfoContainer. Setting the field to null
     * marks the list as closed, which handleBack checks.
     */
    private void removePageInfos() {
        if (pageInfosView != null && pageInfoContainer.indexOfChild(pageInfosView) != -1) {
            pageInfoContainer.removeView(pageInfosView);
            pageInfosView = null;
        }
    }

    /**
     * Returns true when it had to create a tab, so callers can stop their own work.
     */
    private boolean showNewTabIfNone() {
        if (PageInfoManager.getInstance().getViewCount() == 0) {
            showTab(null, null);
            return true;
        }
        return false;
    }

    /**
     * Must run before restoreTabs, because showTab updates tabCountView and the themed icons bound
     * here.
     */
    private void bindViews() {
        /* Bottom Navigation */
        backContainer = findViewById(R.id.ha);
        backIcon = findViewById(R.id.hb);
        forwardContainer = findViewById(R.id.hg);
        forwardIcon = findViewById(R.id.hh);
        toolsToggleContainer = findViewById(R.id.i0);
        addBookmarkContainer = findViewById(R.id.hr);
        addBookmarkIcon = findViewById(R.id.hs);
        addBookmarkLabel = findViewById(R.id.ht);
        clearTabsContainer = findViewById(R.id.hm);
        clearTabsIcon = findViewById(R.id.hn);
        homeLabel = findViewById(R.id.ho);
        homeContainer = findViewById(R.id.hp);
        homeIcon = findViewById(R.id.hq);
        logoIcon = findViewById(R.id.i1);
        menuIcon = findViewById(R.id.i2);
        tabSwitcherContainer = findViewById(R.id.hu);
        tabCountView = findViewById(R.id.g5);

        /* Tools Panel */
        toolsPanel = findViewById(R.id.gt);
        bottomPanel = findViewById(R.id.cs);
        bottomBar = findViewById(R.id.ct);
        bookmarksIcon = findViewById(R.id.hd);
        bookmarksLabel = findViewById(R.id.he);
        historyIcon = findViewById(R.id.hj);
        historyLabel = findViewById(R.id.hk);
        settingsIcon = findViewById(R.id.hy);
        settingsLabel = findViewById(R.id.hz);
        vipBoxView = findViewById(R.id.c2);

        // One shared listener routes these views to onViewClick. Back and forward receive it only
        // later, through setBackEnabled and setForwardEnabled.
        clickListener = new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                MainActivity.this.onViewClick(v);
            }
        };

        toolsToggleContainer.setOnClickListener(clickListener);
        homeContainer.setOnClickListener(clickListener);
        tabSwitcherContainer.setOnClickListener(clickListener);
        vipBoxView.setOnClickListener(clickListener);
    }

    private void bindClickListeners() {
        // This button is disabled by turning off clickable rather than by removing the listener;
        // see setBookmarkDisabled.
        addBookmarkContainer.setOnClickListener(v -> currentTab.toggleBookmark(2));
        findViewById(R.id.hc).setOnClickListener(v -> {
            ActivityNavigator.startBookMarkActivity(MainActivity.this);
            Analytics.logEvent("bookmarks_click");
        });
        findViewById(R.id.hi).setOnClickListener(v -> {
            ActivityNavigator.startHistoryActivity(MainActivity.this);
            Analytics.logEvent("history_click");
        });
        // clearAll leaves no tabs, so restoreTabs takes its empty branch and shows one new blank
        // tab.
        clearTabsContainer.setOnClickListener(v -> {
            PageInfoManager.getInstance().clearAll();
            restoreTabs();
        });
        findViewById(R.id.hx).setOnClickListener(v -> {
            ActivityNavigator.startSettingActivity(MainActivity.this);
            Analytics.logEvent("settings_click");
        });
    }

    /**
     * With homeShown true, only the clear-tabs icon and home label follow night mode and the rest
     * gets the light theme. With false, night mode gives the full dark theme and day mode the
     * light one. For example, night mode with true gives drawable ah and color ax over light
     * panels.
     */
    private void applyTheme(boolean homeShown) {
        if (homeShown) {
            // The branch is chosen by PageInfoManager.isIncognito(). applyLightTheme does not
            // touch the clear-tabs icon or the home label, so the values set here survive it.
            if (PageInfoManager.getInstance().isIncognito()) {
                clearTabsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ah));
                homeLabel.setTextColor(getResources().getColor(R.color.ax));
            } else {
                clearTabsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ag));
                homeLabel.setTextColor(getResources().getColor(R.color.a6));
            }
            applyLightTheme();
            return;
        }

        // On a web page, incognito gives applyDarkTheme, which sets the clear-tabs icon and home
        // label itself. Otherwise the same light values as on the home page are used. Example:
        // incognito with false gives color ay on both panels.
        if (PageInfoManager.getInstance().isIncognito()) {
            applyDarkTheme();
        } else {
            clearTabsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ag));
            homeLabel.setTextColor(getResources().getColor(R.color.a6));
            applyLightTheme();
        }
    }

    /**
     * Sets the panel colors, tool icons, navigation icons, tab counter and logo. It does not touch
     * the clear-tabs icon or the home label; applyTheme sets those.
     */
    private void applyLightTheme() {
        applyColor(getResources().getColor(R.color.ds));

        toolsPanel.setBackgroundColor(getResources().getColor(R.color.b7));
        bottomPanel.setBackgroundColor(getResources().getColor(R.color.b7));

        bookmarksIcon.setImageDrawable(getResources().getDrawable(R.drawable.j));
        bookmarksLabel.setTextColor(getResources().getColor(R.color.a6));

        historyIcon.setImageDrawable(getResources().getDrawable(R.drawable.t));
        historyLabel.setTextColor(getResources().getColor(R.color.a6));

        settingsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ac));
        settingsLabel.setTextColor(getResources().getColor(R.color.a6));

        backIcon.setImageDrawable(getResources().getDrawable(R.drawable.d));
        forwardIcon.setImageDrawable(getResources().getDrawable(R.drawable.f));
        homeIcon.setImageDrawable(getResources().getDrawable(R.drawable.v));

        tabCountView.setColor(getResources().getColor(R.color.a5));
        tabCountView.setTextColor(getResources().getColor(R.color.a5));
        logoIcon.setImageDrawable(getResources().getDrawable(R.mipmap.s));
    }

    /**
     * The dark counterpart of applyLightTheme. It covers the same views plus the clear-tabs icon
     * and home label.
     */
    private void applyDarkTheme() {
        applyColor(getResources().getColor(R.color.ay));

        clearTabsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ah));
        homeLabel.setTextColor(getResources().getColor(R.color.ax));

        toolsPanel.setBackgroundColor(getResources().getColor(R.color.ay));
        bottomPanel.setBackgroundColor(getResources().getColor(R.color.ay));

        bookmarksIcon.setImageDrawable(getResources().getDrawable(R.drawable.k));
        bookmarksLabel.setTextColor(getResources().getColor(R.color.du));

        historyIcon.setImageDrawable(getResources().getDrawable(R.drawable.u));
        historyLabel.setTextColor(getResources().getColor(R.color.du));

        settingsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ad));
        settingsLabel.setTextColor(getResources().getColor(R.color.du));

        backIcon.setImageDrawable(getResources().getDrawable(R.drawable.e));
        forwardIcon.setImageDrawable(getResources().getDrawable(R.drawable.g));
        homeIcon.setImageDrawable(getResources().getDrawable(R.drawable.w));

        tabCountView.setTextColor(getResources().getColor(R.color.du));
        tabCountView.setColor(getResources().getColor(R.color.du));
        logoIcon.setImageDrawable(getResources().getDrawable(R.mipmap.j));
    }

    /**
     * Reached through clickListener, so taps are debounced. Ids without a case are ignored. Back
     * and forward arrive here only while they are enabled.
     */
    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.c2:
                Analytics.logEvent("vip_box_click");
                RecommendManager.handleEventFrom(RecommendManager.EventFromType.EVENT_FROM_TYPE_GIFS_BOX, MainActivity.this);
                break;
            case R.id.ha:
                if (currentTab != null) {
                    currentTab.goBack();
                }
                break;
            case R.id.hg:
                if (currentTab != null) {
                    currentTab.goForward();
                }
                break;
            case R.id.hp:
                Analytics.logEvent("home_click");
                if (currentTab != null) {
                    currentTab.showHomePage();
                }
                break;
            case R.id.hu:
                Analytics.logEvent("tab_click");
                showPageInfos();
                break;
            case R.id.i0:
                // The tools toggle flips the panel's visibility and logs a different event for
                // each direction.
                if (toolsPanel.getVisibility() == View.VISIBLE) {
                    toolsPanel.setVisibility(View.GONE);
                    Analytics.logEvent("tool_close");
                } else {
                    toolsPanel.setVisibility(View.VISIBLE);
                    Analytics.logEvent("tool_click");
                }
                break;
        }
    }

    /**
     *     Show the tabs window
     */
    private void showPageInfos() {
        // Removing any open list first keeps at most one in the container. Each call builds a
        // fresh list.
        removePageInfos();

        pageInfosView = new PageInfosView(this);
        // Every callback removes the list before acting. Closing, back and home reselect the top
        // tab. A page tap selects that tab. Add shows a new tab. Removing all pages creates a new
        // tab only when none remain.
        pageInfosView.setPageInfoClickListener(new PageInfoClickListener() {
            @Override
            public void onBackClick() {
                removePageInfos();
                selectTab(null);
            }

            @Override
            public void onHomeClick() {
                removePageInfos();
                selectTab(null);
                if (currentTab != null) {
                    currentTab.showHomePage();
                }
            }

            @Override
            public void onPageInfosClosed() {
                removePageInfos();
                selectTab(null);
            }

            @Override
            public void onAddPageClick() {
                removePageInfos();
                showTab(null, null);
            }

            @Override
            public void onPageItemClick(BrowserContainerView view) {
                removePageInfos();
                selectTab(view);
                if (currentTab != null) {
                    currentTab.resumeWebView();
                }
            }

            @Override
            public void onAllPagesRemoved() {
                removePageInfos();
                showNewTabIfNone();
            }
        });

        pageInfoContainer.addView(pageInfosView);
        // The current page is paused while the list covers it. Closing the list selects a tab,
        // which resumes it; adding a page shows a fresh tab instead.
        if (currentTab != null) {
            currentTab.pauseWebView();
        }
    }

    /**
     * Alpha 0.24 marks a disabled button and 0.54 an enabled one, the same values setBackEnabled
     * and setForwardEnabled use. In both cases the icon and label return to the unbookmarked look.
     */
    private void setBookmarkDisabled(boolean disabled) {
        if (disabled) {
            addBookmarkIcon.setAlpha(0.24f);
            addBookmarkContainer.setClickable(false);
        } else {
            addBookmarkIcon.setAlpha(0.54f);
            addBookmarkContainer.setClickable(true);
        }
        resetBookmarkIcon();
    }

    /**
     * Nothing changes on the home page. Elsewhere the button becomes clickable, and bookmarked
     * selects the bookmarked icon and dimmed label.
     */
    private void updateBookmarkIcon(boolean bookmarked) {
        // A callback that arrives while the home page shows leaves the disabled button untouched.
        // Otherwise the button is also made clickable again.
        if (currentTab.isHomeShown()) {
            return;
        }

        addBookmarkContainer.setClickable(true);
        addBookmarkIcon.setAlpha(0.54f);
        if (bookmarked) {
            // The bookmarked look is icon m with label color ax at alpha 0.54. resetBookmarkIcon
            // restores icon l, color a6 and full alpha.
            addBookmarkIcon.setImageResource(R.drawable.m);
            addBookmarkLabel.setTextColor(context.getResources().getColor(R.color.ax));
            addBookmarkLabel.setAlpha(0.54f);
        } else {
            resetBookmarkIcon();
        }
    }

    private void resetBookmarkIcon() {
        addBookmarkLabel.setAlpha(1.0f);
        addBookmarkIcon.setImageResource(R.drawable.l);
        addBookmarkLabel.setTextColor(context.getResources().getColor(R.color.a6));
    }

    /**
     * true, used on the home page, disables both buttons; false follows the tab's history. With no
     * current tab nothing changes.
     */
    private void setNavigationDisabled(boolean disabled) {
        if (disabled) {
            setForwardEnabled(false);
            setBackEnabled(false);
            return;
        }

        // Each button follows canGoBack or canGoForward on its own. Example: canGoBack true and
        // canGoForward false give back at 0.54 with its listener and forward at 0.24 without one.
        if (currentTab != null) {
            if (!currentTab.canGoBack()) {
                setBackEnabled(false);
            } else {
                setBackEnabled(true);
            }

            if (!currentTab.canGoForward()) {
                setForwardEnabled(false);
            } else {
                setForwardEnabled(true);
            }
        }
    }

    /**
     * Disabling removes the click listener, so taps do nothing. Enabling routes taps through
     * clickListener to the goForward case of onViewClick.
     */
    private void setForwardEnabled(boolean isEnable) {
        if (isEnable) {
            forwardIcon.setAlpha(0.54f);
            forwardContainer.setOnClickListener(clickListener);
        } else {
            forwardIcon.setAlpha(0.24f);
            forwardContainer.setOnClickListener(null);
        }
    }

    /**
     * Same scheme as setForwardEnabled, applied to goBack.
     */
    private void setBackEnabled(boolean isEnable) {
        if (isEnable) {
            backIcon.setAlpha(0.54f);
            backContainer.setOnClickListener(clickListener);
        } else {
            backIcon.setAlpha(0.24f);
            backContainer.setOnClickListener(null);
        }
    }

    /**
     * EventBus calls this on the main thread for each posted Payload. It closes the tools panel
     * and loads payload.data in the current tab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void WebRefreshEvent(Payload mPayload) {
        hideToolsPanel();
        currentTab.openUrl(mPayload.data);
    }

    /**
     * Any posted Placeholder makes every stored tab recheck its bookmark state, not just the shown
     * one. Null entries are skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BookMarkRefreshEvent(Placeholder event) {
        for (BrowserContainerView browserContainerView : PageInfoManager.getInstance().getViews()) {
            if (browserContainerView != null) {
                browserContainerView.refreshBookmarkIcon();
            }
        }
    }

    /**
     * Returns whether the panel was open, so handleBack can treat closing it as the whole action.
     */
    private boolean hideToolsPanel() {
        if (toolsPanel.getVisibility() == View.VISIBLE) {
            toolsPanel.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * The checks run in order and only the first match acts: leave the fullscreen custom view,
     * close the tab list, close the tools panel, go back in history, show the home page, then
     * exit. Example: with the tools panel open on a page that can go back, the first press only
     * closes the panel and the second press goes back.
     */
    private boolean handleBack() {
        hideKeyboard();
        if (tabCallback.isFullscreen()) {
            tabCallback.hideCustomView();
        } else if (pageInfosView != null) {
            removePageInfos();
            selectTab(null);
        } else if (!hideToolsPanel()) {
            if (currentTab != null) {
                if (currentTab.canGoBack()) {
                    currentTab.goBack();
                } else if (!currentTab.isHomeShown()) {
                    currentTab.showHomePage();
                } else {
                    exitApp();
                }
            }
        } else {
            return true;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ap);
        // Paired with unregisterEventBus in onDestroy.
        registerEventBus(this);
        Analytics.logEvent("home_show");

        pageInfoContainer = findViewById(R.id.cu);
        tabContainer = findViewById(R.id.cl);
        bindViews();
        bindClickListeners();
        // restoreTabs comes after the lookups and bindings above because showTab uses the
        // containers and the bound views.
        restoreTabs();

        // Listens for Wi-Fi state, network state and connectivity broadcasts. The receiver is
        // unregistered in onDestroy.
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, filter);
        // Starts a proxy connection at launch only when the proxy is not already enabled.
        if (!ProxySettings.isProxyEnabled()) {
            ProxySettings.connectProxy(null);
        }
        DialogUtils.onAppLaunch(this);
        requestGoogleAccount(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus(this);
        context.unregisterReceiver(networkReceiver);
        // Removes the shown tab from this activity's layout before PageInfoManager clears
        // incognito tabs and detaches the others.
        tabContainer.removeAllViews();
        PageInfoManager.getInstance().clearIncognitoViews();
        PageInfoManager.getInstance().detachAll();
        vipBoxView.stopAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the shown tab is paused here and resumed in onResume, following the activity's
        // lifecycle.
        if (currentTab != null) {
            currentTab.pauseWebView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentTab != null) {
            currentTab.resumeWebView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also passed on to tabCallback unchanged.
        tabCallback.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (currentTab != null) {
            // Hides the keyboard once the activity is no longer visible.
            currentTab.hideKeyboard();
        }
    }

    private void exitApp() {
        // The stored value defaults to false, so the dialog appears until the user chooses not to
        // be asked again. After that the activity simply finishes.
        final boolean notShowAgain = Prefs.getBoolean("exit_not_show_again", false);
        if (notShowAgain) {
            finish();
        } else {
            showExitDialog();
        }
    }

    private void showExitDialog() {
        final ExitConfirmDialog dialog = new ExitConfirmDialog.Builder(this).create();
        dialog.setListener(new ExitConfirmDialog.ExitListener() {

            @Override
            public void onExit(ExitConfirmDialog.SelectStatus status) {
                // Every confirm applies the chosen option and then finishes the activity. "All"
                // clears the cache and turns the prompt off, "clean" only clears the cache, and
                // "not show" only turns the prompt off. Other statuses just exit.
                dialog.dismiss();
                Analytics.logEvent("exit_ok_click");
                switch (status) {
                    case SELECT_STATUS_All:
                        clearCache();
                        disableExitPrompt();
                        break;
                    case SELECT_STATUS_CLEAN:
                        clearCache();
                        break;
                    case SELECT_STATUS_NOT_SHOW:
                        disableExitPrompt();
                        break;
                }
                finish();
            }

            @Override
            public void onCancel(ExitConfirmDialog.SelectStatus status) {
                // Cancel keeps the activity open but still stores a not-show choice.
                if (status == ExitConfirmDialog.SelectStatus.SELECT_STATUS_NOT_SHOW) {
                    disableExitPrompt();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
        Analytics.logEvent("exit_show");
    }

    private void clearCache() {
        // Uses the application context rather than the activity, and calls setClearCache, clearAll
        // and commit in that order.
        BookmarkDao dao = new BookmarkDao(App.getAppContext());
        dao.setClearCache(true);
        dao.clearAll();
        dao.commit();
    }

    private void disableExitPrompt() {
        // exitApp reads this value back under the same key.
        Prefs.putBoolean("exit_not_show_again", true);
    }

    /**
     * An inner class, so its callbacks call this activity's methods directly. One instance serves
     * every tab.
     */
    class MainTabCallback extends WebChromeHandler {

        public MainTabCallback(Activity mActivity) {
            super(mActivity);
        }

        @Override
        public void openInNewTab(String title, String url) {
            // An empty or null url is ignored. When PageInfoManager reports it is over its limit,
            // no tab opens and a toast shows string cy formatted with 10.
            if (!TextUtils.isEmpty(url)) {
                if (!PageInfoManager.getInstance().isOverLimit()) {
                    showTab(null, url);
                } else {
                    ThemeToast.getInstance(MainActivity.this.context).showText(MainActivity.this.context.getResources().getString(R.string.cy, 10));
                }
            }
        }

        @Override
        public void onHomePageShown() {
            // Puts the bar into its home state: applyTheme(true), a light status bar, back,
            // forward and bookmark disabled, the bottom bar shown and the animation running.
            Analytics.logEvent("home_show");
            applyTheme(true);
            setStatusBarDark(false);
            setNavigationDisabled(true);
            setBookmarkDisabled(true);
            onBarShown();
            vipBoxView.startAnimation();
        }

        @Override
        public void onWebPageShown() {
            // Sets the opposite state for a web page. Back and forward are re-enabled according to
            // the tab's history, and the tools panel is closed.
            Analytics.logEvent("serch_click");
            applyTheme(false);
            setStatusBarDark(true);
            hideToolsPanel();
            setNavigationDisabled(false);
            setBookmarkDisabled(false);
            vipBoxView.stopAnimation();
        }

        @Override
        public void onPageLoadFinished() {
            // History may have changed during the load, so back and forward are rechecked.
            setNavigationDisabled(false);
        }

        @Override
        public void onBarShown() {
            bottomBar.showBar();
        }

        @Override
        public void openNewWindow(WebView view, Message message) {}

        @Override
        public void onBarOffsetChanged(int offset) {
            // Passes offset straight to bottomBar.moveBy; onBarShown and onBarHidden call showBar
            // and hideBar for the end states.
            bottomBar.moveBy(offset);
        }

        @Override
        public void onNoPageLoaded(boolean homeShown) {
            // Disables the bookmark button on the home page and enables it otherwise.
            setBookmarkDisabled(homeShown);
        }

        @Override
        public void onBarHidden() {
            bottomBar.hideBar();
        }

        @Override
        public void onPageBookmarked() {
            updateBookmarkIcon(true);
        }

        @Override
        public void onPageNotBookmarked() {
            updateBookmarkIcon(false);
        }

    }

}
