/*
 * A LinearLayout that switches between a home screen of shortcut tiles and a web area holding one
 * lazily created BrowserTab, with an address bar above both. Shortcut taps, keyboard submits and
 * suggestion picks all lead into loadUrl, which creates or reuses the tab, attaches it to the web
 * container and then syncs the progress bar, bookmark icon and address text through
 * updateWebState. This view is registered as the tab's callback, so the overridden SearchCallbacks
 * methods (progress, load finished, URL text, flings, scrolling) are how page events reach it.
 * Most state changes are forwarded to the WebChromeHandler set by setBrowserController, and most
 * calls to it check for null first. homeShown, searchMode and nightMode record which screen, which
 * meaning of the search icon and which theme are currently applied.
 */
package com.proxy.browser.ui.main.view;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.analytics.Analytics;
import com.proxy.browser.module.bookmarks.Bookmark;
import com.proxy.browser.module.bookmarks.BookmarkDao;
import com.proxy.browser.util.DisplayUtil;
import com.proxy.browser.module.html.HtmlUtils;
import com.proxy.browser.module.web.PageInfoManager;
import com.proxy.browser.ui.main.MainActivity;
import com.proxy.browser.ui.main.SiteAdapter;
import com.proxy.browser.ui.main.chrome.ToolbarCallbacks;
import com.proxy.browser.ui.main.chrome.WebChromeHandler;
import com.proxy.browser.util.PageUtils;
import com.proxy.browser.view.BrowserTab;
import com.proxy.browser.view.SuggestionAdapter;

import java.util.ArrayList;
import java.util.List;

public class BrowserContainerView extends LinearLayout implements View.OnClickListener, ToolbarCallbacks.SearchCallbacks {

    private static final String TAG = MainActivity.class.getName();

    private WebChromeHandler browserController;
    /**
     * True while the shortcut grid is visible; it starts true, is set again by inflateLayout and
     * showHomePage, and is cleared only by showWebPage. reloadCurrentUrl and the no-page branch of
     * refreshBookmarkIcon read it.
     */
    private boolean homeShown = true;
    /**
     * When true the search icon clears the bar or returns home; when false it reloads or stops the
     * page. It is written only by setSearchIconStatus.
     */
    private boolean searchMode = true;
    /**
     * Last incognito state applied by updateNightMode; it starts false, so the first call repaints
     * only when incognito is on.
     */
    private boolean nightMode;

    private AppCompatImageView searchIcon;
    private AppCompatImageView bookmarkIcon;
    private AutoCompleteTextView urlInput;

    private ProgressBar progressBar;

    private LinearLayout homeLayout;
    private ViewGroup mainContent;
    private ViewGroup homeContainer;
    private RecyclerView shortcutList;
    private ViewGroup webContainer;
    private LinearLayout inputBar;
    private ViewGroup searchBarContainer;

    /**
     * Created on the first loadUrl and destroyed and nulled by showHomePage through
     * destroyWebView; most methods treat null as having no page.
     */
    private BrowserTab webView;
    private Context context;

    public BrowserContainerView(Context context) {
        super(context);
        this.context = context;
        inflateLayout(context);
    }

    public boolean isHomeShown() {
        return homeShown;
    }

    /**
     * Also pushes the controller into an existing tab; a tab created later receives it in loadUrl
     * instead.
     */
    public void setBrowserController(WebChromeHandler controller) {
        browserController = controller;
        if (webView != null) {
            webView.setBrowserController(browserController);
        }
    }

    public void requestInputFocus() {
        if (webView != null) {
            webView.requestFocus();
        } else {
            requestFocus();
        }
    }

    private void inflateLayout(Context context) {
        homeShown = true;
        // Inflating with this as the parent adds the layout as children, which the two bind
        // methods rely on when they call findViewById, so they must run afterwards.
        LayoutInflater.from(context).inflate(R.layout.a7, this);
        bindShortcutViews();
        bindSearchViews();
    }

    private void bindShortcutViews() {
        homeLayout = findViewById(R.id.cw);
        searchBarContainer = findViewById(R.id.fi);
        homeContainer = findViewById(R.id.cv);
        shortcutList = findViewById(R.id.a6);
        // Four columns with vertical scrolling turned off, so the shortcut grid never scrolls on
        // its own inside the home layout.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        shortcutList.setLayoutManager(layoutManager);
        // A tile tap switches to the web area before loading, so the page is visible as soon as it
        // starts.
        SiteAdapter adapter = new SiteAdapter(context, new SiteAdapter.OnSiteClickListener() {
            @Override
            public void onSiteClick(String url) {
                showWebPage();
                loadUrl(url);
                Analytics.logEvent("common_click");
            }
        });
        shortcutList.setAdapter(adapter);
        homeContainer.setOnClickListener(this);
    }

    private void bindSearchViews() {
        mainContent = findViewById(R.id.fd);
        inputBar = findViewById(R.id.fh);
        urlInput = findViewById(R.id.fb);
        webContainer = findViewById(R.id.hf);
        searchIcon = findViewById(R.id.ce);
        progressBar = findViewById(R.id.cy);
        bookmarkIcon = findViewById(R.id.e_);

        // Starts in search mode because no tab exists yet; it has to run after searchIcon has been
        // found.
        setSearchIconStatus(true);
        setupListeners();
    }

    private void setupListeners() {
        bookmarkIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        // 点击键盘搜索时执行的逻辑
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String text = urlInput.getText().toString().trim();
                // Blank input consumes the action by returning true and loads nothing, so the
                // keyboard stays up; otherwise it loads, hides the keyboard and returns false so
                // the default editor handling still runs.
                if (TextUtils.isEmpty(text)) {
                    return true;
                }
                loadUrl(text);
                hideKeyboard();
                return false;
            }
        });
        // Gaining focus always shows the search icon; losing it shows the reload icon only when a
        // tab exists.
        urlInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setSearchIconStatus(true);
                } else {
                    setSearchIconStatus(webView == null);
                }
            }
        });

        // refreshBookmarkIcon sets the bookmark icon and notifies the controller. refreshSuggestions
        // then builds the suggestion list from bookmarks and history.
        refreshBookmarkIcon();
        refreshSuggestions();
    }

    /**
     * Reloads by resubmitting the text in the address bar rather than the tab's own URL; it does
     * nothing on the home screen or when the bar is blank.
     */
    public void reloadCurrentUrl() {
        if (homeShown) {
            return;
        }
        String text = urlInput.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            loadUrl(text);
        }
    }

    /**
     * Only openUrl and the shortcut listener call showWebPage first; keyboard submits and
     * suggestion picks load without switching screens. The controller is reapplied on every call
     * in case it has changed.
     */
    public void loadUrl(String url) {
        if (webView == null) {
            webView = new BrowserTab(context);
            webView.setWebViewCallback(this);
        }
        webView.setBrowserController(browserController);
        webView.loadUrl(url);
        // Removing all views first keeps the container holding just this tab, and re-adding a tab
        // that is still attached would make addView throw.
        webContainer.removeAllViews();
        webContainer.addView(webView);
        updateWebState();
    }

    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            showWebPage();
            loadUrl(url);
        }
    }

    public void pauseWebView() {
        if (webView != null) {
            webView.pauseTab();
        }
    }

    public void resumeWebView() {
        if (webView != null) {
            webView.resumeTab();
        }
    }

    public void destroyWebView() {
        if (webView!=null){
            webView.destroy();
            webView=null;
        }
    }

    /**
     * The URL shown prefers getUrl, falls back to getOriginalUrl, and empties the bar when both
     * are null.
     */
    private void updateWebState() {
        if (webView == null) {
            return;
        }
        showProgress(webView.getProgress());
        refreshBookmarkIcon();
        if (webView.getUrl() == null) {
            if (webView.getOriginalUrl() == null) {
                showUrl(null);
            } else {
                showUrl(webView.getOriginalUrl());
            }
        } else {
            showUrl(webView.getUrl());
        }
    }

    /**
     * Picks one of four icons from two inputs, search or reload mode and incognito or not, and
     * records the mode in searchMode.
     */
    private void setSearchIconStatus(boolean isSearch) {
        if (isSearch) {
            searchMode = true;
            if (PageInfoManager.getInstance().isIncognito()) {
                searchIcon.setImageResource(R.drawable.r);
            } else {
                searchIcon.setImageResource(R.drawable.q);
            }
        } else {
            searchMode = false;
            if (PageInfoManager.getInstance().isIncognito()) {
                searchIcon.setImageResource(R.drawable.a_);
            } else {
                searchIcon.setImageResource(R.drawable.a9);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id to the home container, the bookmark icon, the search icon and the
        // hp view.
        switch (v.getId()) {
            case R.id.cv:
                // 显示全屏搜索页
                showWebPage();
                focusAndShowKeyboard(urlInput);
                break;
            case R.id.e_:
                // An eventId of 1 marks a click from the bar; toggleBookmark uses it to choose the
                // analytics event name.
                toggleBookmark(1);
                break;
            case R.id.ce:
                // In search mode the icon goes home only when the bar is blank and no tab exists;
                // otherwise it just clears the text. Example: with a page open and the bar blank,
                // a tap clears the bar and stays on the page.
                if (searchMode) {
                    if (TextUtils.isEmpty(urlInput.getText().toString().trim()) && webView == null) {
                        // 搜索没有内容，回到首页
                        hideKeyboard();
                        showHomePage();
                    } else {
                        urlInput.setText("");
                    }
                } else {
                    if (webView != null) {
                        Analytics.logEvent("bar_refresh_click");
                        // In reload mode a finished page is reloaded and one still loading is
                        // stopped.
                        if (webView.isLoadFinished()) {
                            webView.reload();
                        } else {
                            webView.stopLoading();
                        }
                    }
                }
                break;
            case R.id.hp:
                showHomePage();
                break;
        }
    }

    /**
     * The tab is detached before it is destroyed. refreshBookmarkIcon runs after destroyWebView, so it takes
     * the no-page branch and reports onNoPageLoaded(true).
     */
    public void showHomePage() {
        homeShown = true;
        homeLayout.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.GONE);
        showUrl(null);
        setSearchIconStatus(true);
        progressBar.setVisibility(View.GONE);
        webContainer.removeAllViews();
        destroyWebView();
        refreshBookmarkIcon();
        if (browserController != null) {
            browserController.onHomePageShown();
        }
        scrollContentToTop();
    }

    /**
     * Only swaps visibility, notifies the controller and reapplies the theme; it loads nothing and
     * keeps any existing tab.
     */
    public void showWebPage() {
        homeShown = false;
        homeLayout.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
        if (browserController != null) {
            browserController.onWebPageShown();
        }
        updateNightMode();
    }

    /**
     * Returns an empty string when there is no tab; with a tab it returns getUrl unchanged, which
     * can be null.
     */
    public String getUrl() {
        if (webView == null) {
            return "";
        }
        return webView.getUrl();
    }

    /**
     * Adds or removes the bookmark for the tab's current URL and does nothing on a page PageUtils
     * rejects. Only additions are logged, with the event name chosen by eventId. Afterwards the
     * icon and the suggestion list are rebuilt so both reflect the change.
     */
    public void toggleBookmark(int eventId) {
        if (!PageUtils.isValidPage(webView)) {
            return;
        }
        String title = webView.getTitle();
        String url = webView.getUrl();

        BookmarkDao dao = new BookmarkDao(context);
        dao.open(true);
        if (dao.isBookmarked(url)) {
            dao.removeBookmark(url);
        } else {
            if (eventId == 1) {
                Analytics.logEvent("bar_mark_click");
            } else {
                Analytics.logEvent("mark_click");
            }
            dao.addBookmark(new Bookmark(title, url, System.currentTimeMillis()));
        }
        dao.close();

        refreshBookmarkIcon();
        refreshSuggestions();
    }

    public boolean canGoBack() {
        if (webView == null) {
            return false;
        }
        if (webView.canGoBack()) {
            return true;
        }
        return false;
    }

    /**
     * back_click is logged only when a step back actually happens.
     */
    public void goBack() {
        if (webView == null) {
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            Analytics.logEvent("back_click");
        }
    }

    public boolean canGoForward() {
        if (webView == null) {
            return false;
        }
        if (webView.canGoForward()) {
            return true;
        }
        return false;
    }

    public void goForward() {
        if (webView == null) {
            return;
        }
        if (webView.canGoForward()) {
            webView.goForward();
            Analytics.logEvent("forward_click");
        }
    }

    /**
     * Clearing focus inside the bar also fires the focus listener on urlInput, which may switch
     * the icon. The return value says whether the keyboard was hidden, and it is false when the
     * input service is unavailable.
     */
    public boolean hideKeyboard() {
        inputBar.clearFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            return manager.hideSoftInputFromWindow(inputBar.getWindowToken(), 0);
        }
        return false;
    }

    protected void focusAndShowKeyboard(View focus) {
        focus.requestFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Focus is requested first so the keyboard that SHOW_FORCED toggles open types into
            // that view.
            manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public void updateNightMode() {
        // Returns early when the applied theme already matches incognito, so repeated calls from
        // showWebPage cost nothing. Example: nightMode false and incognito on repaints the
        // incognito set and stores true, and the next call returns at once.
        if (nightMode == PageInfoManager.getInstance().isIncognito()) {
            return;
        }
        nightMode = PageInfoManager.getInstance().isIncognito();

        if (PageInfoManager.getInstance().isIncognito()) {
            inputBar.setBackgroundColor(getResources().getColor(R.color.ay));
            searchBarContainer.setBackground(getResources().getDrawable(R.drawable.cq));
            bookmarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.o));
            urlInput.setTextColor(getResources().getColor(R.color.dt));
        } else {
            inputBar.setBackgroundColor(getResources().getColor(R.color.b7));
            searchBarContainer.setBackground(getResources().getDrawable(R.drawable.cp));
            bookmarkIcon.setImageDrawable(getResources().getDrawable(R.drawable.n));
            urlInput.setTextColor(getResources().getColor(R.color.address_text));
        }
    }

    @Override
    public void refreshBookmarkIcon() {
        // Without a tab it shows the unbookmarked icon and reports onNoPageLoaded with homeShown;
        // with a tab it looks up the URL and reports bookmarked or not.
        if (webView == null) {
            bookmarkIcon.setImageResource(R.drawable.n);
            if (browserController != null) {
                browserController.onNoPageLoaded(homeShown);
            }
            return;
        }
        BookmarkDao dao = new BookmarkDao(context);
        dao.open(false);
        if (dao.isBookmarked(webView.getUrl())) {
            bookmarkIcon.setImageResource(R.drawable.m);
            if (browserController != null) {
                browserController.onPageBookmarked();
            }
        } else {
            bookmarkIcon.setImageResource(R.drawable.n);
            if (browserController != null) {
                browserController.onPageNotBookmarked();
            }
        }
        dao.close();
    }

    @Override
    public void showProgress(int progress) {
        progressBar.setProgress(progress);
        // Any value below 100 shows the bar. A value of 100 or more ends loading through
        // onPageLoadFinished.
        if (progress < 100) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            onPageLoadFinished();
        }
    }

    @Override
    public void onPageLoadFinished() {
        // The GONE check makes the finish run only once per load: showProgress calls this for
        // every report of 100 or more, but only the first, while the bar is still visible, hides
        // it, switches the icon to reload mode and notifies the controller. Example: reports of
        // 100 and then 100 again notify once.
        if (progressBar.getVisibility() == GONE) {
            return;
        }
        progressBar.setProgress(100);
        progressBar.setVisibility(View.GONE);
        setSearchIconStatus(false);

        if (browserController != null) {
            browserController.onPageLoadFinished();
        }
    }


    @Override
    public void refreshSuggestions() {
        // In incognito the list stays empty, so no bookmarks or history are suggested; otherwise
        // bookmarks come first, followed by history.
        List<Bookmark> list = new ArrayList<Bookmark>();
        if (!PageInfoManager.getInstance().isIncognito()) {
            BookmarkDao dao = new BookmarkDao(context);
            dao.open(false);
            list = dao.getBookmarks();
            list.addAll(dao.getHistory());
            dao.close();
        }
        // A new adapter and a new item listener are installed on every call, replacing the
        // previous ones.
        SuggestionAdapter adapter = new SuggestionAdapter(context, R.layout.a6, list);
        urlInput.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The vertical drop-down offset is applied only on API 21 and later; the width is set to
        // the full screen width on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            urlInput.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.d_));
        }
        urlInput.setDropDownWidth(DisplayUtil.getScreenWidth(context));
        urlInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the chosen URL from the row's text view, shows it in the bar with the
                // cursor at its end, then loads it and hides the keyboard.
                String text = ((TextView) view.findViewById(R.id.ax)).getText().toString();
                urlInput.setText(Html.fromHtml(HtmlUtils.toHtml(text)), TextView.BufferType.SPANNABLE);
                urlInput.setSelection(text.length());
                loadUrl(text);
                hideKeyboard();
            }
        });
    }


    @Override
    public void showUrl(String url) {
        // A non-null URL goes through HtmlUtils.toHtml and Html.fromHtml, so the bar holds
        // spannable styled text; null empties the bar, and focus is cleared in both cases.
        if (url != null) {
            urlInput.setText(Html.fromHtml(HtmlUtils.toHtml(url)), TextView.BufferType.SPANNABLE);
        } else {
            urlInput.setText(null);
        }
        urlInput.clearFocus();
    }

    /**
     * A downward fling shows the bar and scrolls the content to the top.
     */
    @Override
    public void onFlingDown() {
        showBarAtTop();
    }

    /**
     * An upward fling hides the bar and scrolls the content to its own height.
     */
    @Override
    public void onFlingUp() {
        hideBarAtBottom();
    }

    @Override
    public void onBarOffsetChanged(int diff) {
        browserController.onBarOffsetChanged(diff);
    }

    private void showBarAtTop() {
        if (browserController != null) {
            browserController.onBarShown();
        }
        scrollContentToTop();
    }

    private void hideBarAtBottom() {
        if (browserController != null) {
            browserController.onBarHidden();
        }
        scrollContentToBottom();
    }

    @Override
    public void scrollContentBy(int dy) {
        // Scrolls the content vertically by dy pixels.
        mainContent.scrollBy(0, dy);
    }

    private void scrollContentToTop() {
        mainContent.scrollTo(0, 0);
    }

    private void scrollContentToBottom() {
        mainContent.scrollTo(0, mainContent.getHeight());
    }
}
