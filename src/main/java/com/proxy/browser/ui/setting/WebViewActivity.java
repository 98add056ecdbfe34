/*
 * Shows a single page in a WebView, taking the address from the "keyUrl" extra and the toolbar
 * title from "keyTitle". With no intent or an empty address the activity finishes at once and no
 * WebView is set up. JavaScript is on and caching is off, links with web schemes load in the same
 * view, a progress bar tracks loading and hides on reaching 100, and the back key walks the
 * WebView history before leaving. The WebView's state and timers follow the activity's resume,
 * pause and destroy.
 */
package com.proxy.browser.ui.setting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.ui.base.BaseActivity;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    private String pageUrl;
    private String pageTitle;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        pageUrl = intent.getStringExtra("keyUrl");
        if (TextUtils.isEmpty(pageUrl)) {
            finish();
            return;
        }
        // The title is optional; a missing extra is passed to the toolbar as null.
        pageTitle = intent.getStringExtra("keyTitle");

        setToolbarTitle(pageTitle);

        progressBar = findViewById(R.id.hv);
        progressBar.setMax(100);

        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = findViewById(R.id.h_);


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE fetches every page from its source, so a page is never served from an
        // earlier cached copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {


            @SuppressWarnings("deprecation") @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (TextUtils.isEmpty(url)) {
                    return true;
                }
                if (url.startsWith("https") || url.startsWith("http") || url.startsWith("file")) {
                    webView.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (TextUtils.isEmpty(url)) {
                    return true;
                }
                if (url.startsWith("https") || url.startsWith("http")) {
                    webView.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {

            // Highest progress seen for the current load; smaller updates are ignored so the bar
            // never moves backwards.
            private int lastProgress = 0;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                if (newProgress > lastProgress) {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                    lastProgress = newProgress;
                }
                // Reaching 100 resets the counter so the next load starts from zero, and hides the
                // bar. Example: 30, 80, 100 shows the bar at 30 and 80 and hides it at 100; a
                // later load reporting 10 shows it again.
                if (lastProgress >= 100) {
                    lastProgress = 0;
                    progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }

           @Override
           public void onReceivedTitle(WebView view, String title) {
               super.onReceivedTitle(view, title);
           }
        });

        webView.loadUrl(pageUrl);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webView.canGoBack()) {// webview可以返回时，返回上一网页
                    webView.goBack();
                    // Consuming the key keeps the activity open; once there is no history left,
                    // the break passes the key to the default activity handling.
                    return true;
                    }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onResume() {
        super.onResume();
        webView.onResume();
        // resumeTimers acts on all WebViews in the process, so pairing it with pauseTimers in
        // onPause stops JavaScript timers app-wide while this screen is hidden.
        webView.resumeTimers();
    }

    @Override protected void onPause() {
        webView.onPause();
        webView.pauseTimers();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // the activity may finish in onCreate before the web view is set up
        if (webView != null) {
            // The WebView is destroyed first and then removed from its parent, so the layout no
            // longer holds a reference to it.
            webView.destroy();
            ViewParent parent = webView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
        }
        super.onDestroy();
    }

}
