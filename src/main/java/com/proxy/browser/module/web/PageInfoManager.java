/*
 * Keeps the stack of open page views for normal and incognito browsing as two lists in one map,
 * and every operation works on the list for the current mode. The last element is the top view;
 * moveToTop relocates a view by removing it and appending it. detach destroys a view's WebView,
 * drops its controller and removes it from its parent. clearAll and removeView use it before
 * dropping views from the list.
 */
package com.proxy.browser.module.web;

import android.view.ViewGroup;
import android.view.ViewParent;

import com.browser.android.mobile.web.fast.magic.R;
import com.common.theme.toast.ThemeToast;
import com.proxy.browser.analytics.Analytics;
import com.proxy.browser.app.App;
import com.proxy.browser.ui.main.view.BrowserContainerView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PageInfoManager {
    private static PageInfoManager instance;
    /**
     * Keys are normalListKey and incognitoListKey; each list is created on first use by
     * getCurrentList.
     */
    private HashMap<String, LinkedList<BrowserContainerView>> pageViews = new HashMap<>();
    private boolean incognito = false;

    private static String normalListKey = "normal_page_view_list_key";
    private static String incognitoListKey = "incognito_page_viw_list_key";

    private PageInfoManager() {

    }

    public static PageInfoManager getInstance() {
        if (instance == null) {
            synchronized (PageInfoManager.class) {
                if (instance == null)
                    instance = new PageInfoManager();
            }
        }
        return instance;
    }

    /**
     * Returns the last element of the current list, or null when that list is empty.
     */
    public BrowserContainerView getTopView() {
        List<BrowserContainerView> views = getCurrentList();
        if (views.isEmpty())
            return null;
        return views.get(views.size() - 1);
    }

    public synchronized void addView(BrowserContainerView view) {
        getCurrentList().add(view);
    }

    /**
     * Removing first keeps a view from appearing twice. A view not yet in the list is simply
     * appended.
     */
    public synchronized void moveToTop(BrowserContainerView view) {
        List<BrowserContainerView> views = getCurrentList();
        views.remove(view);
        views.add(view);
    }

    public List<BrowserContainerView> getViews() {
        return getCurrentList();
    }

    public boolean isOverLimit() {
        // The limit is strictly above 9, so the tenth view makes this true.
        return getCurrentList().size() > 9;
    }

    public int getViewCount() {
        return getCurrentList().size();
    }

    /**
     * Views are detached before the list is cleared, so their WebViews are destroyed while they
     * are still reachable.
     */
    public synchronized void clearAll() {
        detachAll();
        getCurrentList().clear();
    }

    public void detachAll() {
        List<BrowserContainerView> views = getCurrentList();
        if (!views.isEmpty()) {
            Iterator<BrowserContainerView> iterator = views.iterator();
            while (iterator.hasNext()) {
                BrowserContainerView view = iterator.next();
                if (view != null) {
                    detach(view);
                }
            }
        }
    }

    /**
     * Switches back to normal mode and empties the incognito list. The list is looked up by key,
     * not through getCurrentList, which would now return the normal list.
     */
    public void clearIncognitoViews() {
        incognito = false;
        if (pageViews.get(incognitoListKey) != null) {
            pageViews.get(incognitoListKey).clear();
        }
    }

    private void detach(BrowserContainerView view) {
        view.setBrowserController(null);
        view.destroyWebView();
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    public void removeView(BrowserContainerView view) {
        List<BrowserContainerView> views = getCurrentList();
        // Nothing happens for a null view or an empty list.
        if (!views.isEmpty() && view != null) {
            detach(view);
            views.remove(view);
        }
    }

    /**
     * Switching modes changes which list every other method sees; a toast and an analytics event
     * report the new mode.
     */
    public void toggleIncognito() {
        incognito = !incognito;
        if (incognito) {
            ThemeToast.getInstance(App.getAppContext()).showResource(R.string.cs);
            Analytics.logEvent("Incognito_on");
        } else {
            ThemeToast.getInstance(App.getAppContext()).showResource(R.string.cr);
            Analytics.logEvent("Incognito_off");
        }
    }

    public boolean isIncognito() {
        return incognito;
    }

    /**
     * Picks the list by the incognito flag and creates and stores it the first time that mode is
     * used, so callers never get null.
     */
    private LinkedList<BrowserContainerView> getCurrentList() {
        String listKey = incognito ? incognitoListKey : normalListKey;
        if (pageViews.get(listKey) == null) {
            LinkedList<BrowserContainerView> views = new LinkedList<BrowserContainerView>();
            pageViews.put(listKey, views);
            return views;
        } else
            return pageViews.get(listKey);
    }
}
