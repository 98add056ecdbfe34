/*
 * Drives page-load handling for one tab's WebView. onPageStarted makes sure the proxy is connected
 * and sets a provisional title. onPageFinished triggers the domain check, turns image loading back
 * on, refreshes the title and records history outside incognito mode. Repeated connection failures
 * across all tabs restart the proxy services. Non-web URL schemes are handed to other apps, and ad
 * hosts are answered with an empty response when blocking is enabled and not bypassed.
 */
package com.proxy.browser.module.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.base.proxy.ProxyChecker;
import com.proxy.browser.base.proxy.ProxySettings;
import com.proxy.browser.module.bookmarks.Bookmark;
import com.proxy.browser.module.bookmarks.BookmarkDao;
import com.proxy.browser.util.IntentUtils;
import com.proxy.browser.util.PageUtils;
import com.proxy.browser.view.BrowserTab;

import java.io.ByteArrayInputStream;

public class BrowserWebViewClient extends WebViewClient {
    private final String TAG = BrowserWebViewClient.class.getName();
    private BrowserTab tab;
    private Context context;
    private AdBlock adBlock;
    private boolean blockingEnabled;
    private boolean blockingBypassed;
    /**
     * Static, so failures from every tab add up to one shared count.
     */
    private static int errorCount = 0;

    public BrowserWebViewClient(BrowserTab tab) {

        this.tab = tab;
        this.context = tab.getContext();
        adBlock = tab.getAdBlock();
        blockingBypassed = false;
        blockingEnabled = true;

    }

    public void setBlockingBypassed(boolean blockingBypassed) {
        this.blockingBypassed = blockingBypassed;
    }

    public void setBlockingEnabled(boolean blockingEnabled) {
        this.blockingEnabled = blockingEnabled;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // A page load is the point where the proxy is connected if it is not already enabled.
        if (!ProxySettings.isProxyEnabled())
            ProxySettings.connectProxy(tab);
        if (view.getTitle() != null && !view.getTitle().isEmpty()) {
            tab.updateTitle(view.getTitle(), url);
        } else {
            // With no page title yet, the R.string.a4 resource is shown as the title.
            tab.updateTitle(context.getString(R.string.a4), url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // The domain check runs only for a load that reached 100% and whose URL is the tab's
        // current one.
        if (view.getProgress() == 100) {
            if (url.equals(tab.getUrl())) {
                ProxyChecker.checkDomain(url);
            }
        }

        if (!tab.getSettings().getLoadsImagesAutomatically()) {
            tab.getSettings().setLoadsImagesAutomatically(true);
        }

        if (view.getTitle() != null && !view.getTitle().isEmpty()) {
            tab.updateTitle(view.getTitle(), url);
        } else {
            tab.updateTitle(context.getString(R.string.a4), url);
        }

        tab.invalidate();

        // History is written only outside incognito mode and only for pages PageUtils accepts; the
        // DAO is opened and closed for each entry.
        if (!PageInfoManager.getInstance().isIncognito()) {
            if (PageUtils.isValidPage(tab)) {
                BookmarkDao bookmarkDao = new BookmarkDao(context);
                bookmarkDao.open(true);
                bookmarkDao.addHistory(new Bookmark(view.getTitle(), view.getUrl(), System.currentTimeMillis()));
                bookmarkDao.close();
            }
        }

        tab.onLoadFinished();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        tab.onLoadFinished();
        // Only connect, timeout and SSL handshake failures count. Example: three such errors,
        // possibly from different tabs, start proxy services on the third and reset the count to
        // 0.
        if (errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_FAILED_SSL_HANDSHAKE) {
            errorCount++;
            if (errorCount >= 3) {
                ProxySettings.startProxyServices(tab);
                errorCount = 0;
            }
        }
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // After handing a mailto link to an app the view is reloaded, and the result tells WebView
        // whether it was consumed.
        if (IntentUtils.isMailtoUri(url)) {
            boolean opened = IntentUtils.openMailto(context, url);
            view.reload();
            return opened;
        } else if (IntentUtils.isIntentUri(url)) {
            return IntentUtils.openIntentUri(context, url);
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            return false;
        }
        // Other schemes are offered to external apps first; only if none opens the URL does the
        // base class decide.
        boolean result = IntentUtils.openUrl(context, url);
        if (result)
            return result;
        return super.shouldOverrideUrlLoading(view, url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      String url) {
        // Both flags must allow blocking. A blocked request gets an empty text/plain body instead
        // of going to the network.
        if (blockingEnabled && !blockingBypassed && adBlock.isBlocked(url)) {
            return new WebResourceResponse("text/plain",
                    "UTF-8",
                    new ByteArrayInputStream("".getBytes()));
        }

        return super.shouldInterceptRequest(view, url);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest request) {
        // The SDK check repeats the annotation's limit at run time; on older versions the String
        // overload above does the blocking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && blockingEnabled
                && !blockingBypassed
                && adBlock.isBlocked(request.getUrl().toString()))
            return new WebResourceResponse("text/plain",
                    "UTF-8",
                    new ByteArrayInputStream("".getBytes()));

        return super.shouldInterceptRequest(view, request);
    }
}
