/*
 * Lets the user choose browsing history, cache and cookies with three check boxes, then wipes the
 * chosen kinds after a confirmation dialog. Each check box click re-evaluates the clear button, so
 * it is enabled only while at least one box is ticked. Clicking the button logs an event and opens
 * the dialog, and only the dialog's positive action runs the deletion. The deletion reads the
 * boxes at that moment, removes each selected kind in turn and ends with a single toast.
 */
package com.proxy.browser.ui.setting;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.browser.android.mobile.web.fast.magic.R;
import com.common.theme.toast.ThemeToast;
import com.proxy.browser.analytics.Analytics;
import com.proxy.browser.app.App;
import com.proxy.browser.module.bookmarks.BookmarkDao;
import com.proxy.browser.ui.base.BaseActivity;
import com.proxy.browser.view.BrowserTab;

import java.io.File;

public class ClearBrowsingDataActivity extends BaseActivity implements  View.OnClickListener {

    AppCompatCheckBox historyCheckBox;
    AppCompatCheckBox cacheCheckBox;
    AppCompatCheckBox cookieCheckBox;

    Button clearButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2);
        setTitleRes(R.string.ag);

        historyCheckBox = findViewById(R.id.ae);
        cacheCheckBox = findViewById(R.id.ai);
        cookieCheckBox = findViewById(R.id.b2);
        clearButton = findViewById(R.id.ar);



        historyCheckBox.setOnClickListener(this);
        cacheCheckBox.setOnClickListener(this);
        cookieCheckBox.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        // Sets the button state before any click, from whatever checked state the layout gives the
        // boxes, so it is not left enabled with nothing selected.
        updateClearButton();
    }

    @Override public void onClick(View v) {
        switch (v.getId()){
            // The three check box ids share this branch: a toggle only refreshes the button and
            // clears nothing.
            case R.id.ae:
            case R.id.ai:
            case R.id.b2:
                updateClearButton();
                break;
            case R.id.ar:
                Analytics.logEvent("Cleardata_clear_click");
                showConfirmDialog();
                break;
        }
    }

    private void updateClearButton() {
        if (historyCheckBox.isChecked()
                || cacheCheckBox.isChecked()
                || cookieCheckBox.isChecked()) {
            clearButton.setEnabled(true);
        } else {
            clearButton.setEnabled(false);
        }
    }

    private void showConfirmDialog(){
        MaterialDialog.Builder materialDialogBuilder=new MaterialDialog.Builder(this);
        materialDialogBuilder.content(R.string.ah);
        materialDialogBuilder.contentColor(getResources().getColor(R.color.a6));
        materialDialogBuilder.positiveText(R.string.ai);
        materialDialogBuilder.positiveColor(getResources().getColor(R.color.as));
        materialDialogBuilder.negativeText(R.string.ad);
        materialDialogBuilder.negativeColor(getResources().getColor(R.color.a6));
        materialDialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                Analytics.logEvent("Cleardata_confirm_ok_click");
                clearSelectedData();
            }
        });
        materialDialogBuilder.show();
        Analytics.logEvent("Cleardata_confirm_show");
    }

    /**
     * The three blocks are independent, so any combination is cleared in one pass; the toast is
     * shown whatever the blocks did, including when a directory did not exist.
     */
    private void clearSelectedData() {
        if(historyCheckBox.isChecked()) {
            // History is cleared through BookmarkDao, and the change is committed before the DAO
            // is closed.
            BookmarkDao bookmarkDao = new BookmarkDao(App.getAppContext());
            bookmarkDao.clearAll(true);
            bookmarkDao.commit();
            bookmarkDao.close();
        }

        if(cacheCheckBox.isChecked()) {
            try {
                // Context.deleteDatabase removes the named WebView databases from the app's
                // storage; if it throws, the trace is printed and the directory cleanup below
                // still runs.
                deleteDatabase("webview.db");
                deleteDatabase("webviewCache.db");
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            // Then removes the directories at BrowserTab's cache and database paths, each only if
            // it exists on disk.
            File cache = new File(BrowserTab.cachePath);
            File database =new File(BrowserTab.databasePath);
            if (database.exists()) {
                deleteRecursively(database);
            }
            if(cache.exists()){
                deleteRecursively(cache);
            }
        }

        if(cookieCheckBox.isChecked()) {
            // From Lollipop on, removeAllCookies runs asynchronously, with a null callback meaning
            // no result is awaited, and flush persists the change; older releases sync the removal
            // through CookieSyncManager instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            }else{
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(App.getAppContext());
                cookieSyncManager.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncManager.stopSync();
                cookieSyncManager.sync();
            }
        }

        ThemeToast.getInstance(App.getAppContext()).showResource(R.string.ak);
    }

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     * @param dir 将要删除的文件目录
     */
    public void deleteRecursively(File dir) {
        // Depth first: children go before their directory, because File.delete does not remove a
        // non-empty directory. For cache/a/b.txt the order is b.txt, then a, then cache.
        if (dir.exists()) {
            if (dir.isFile()) {
                dir.delete();
            } else if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            }
            dir.delete();
        }
    }
}
