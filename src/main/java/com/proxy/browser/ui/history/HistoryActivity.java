/*
 * Shows browsing history, lets the user open an entry, and clears all history after a confirmation
 * dialog. History is read once through BookmarkDao in onCreate and passed to RecordAdapter; if it
 * is empty, the empty view is shown instead. hasRecords links the data to the menu: showEmptyState
 * clears it and invalidates the menu, so onPrepareOptionsMenu disables the clear item. Tapping a
 * row posts a Payload event with its URL and finishes.
 */
package com.proxy.browser.ui.history;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.analytics.Analytics;
import com.proxy.browser.app.App;
import com.proxy.browser.model.Payload;
import com.proxy.browser.module.bookmarks.Bookmark;
import com.proxy.browser.module.bookmarks.BookmarkDao;
import com.proxy.browser.ui.base.BaseActivity;
import com.proxy.browser.view.RecordAdapter;
import com.proxy.browser.view.SpacingItemDecoration;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class HistoryActivity extends BaseActivity implements RecordAdapter.RecordAdapterListener {

    private RecyclerView recyclerView;
    private TextView emptyView;

    private RecordAdapter adapter;

    /**
     * Starts true so the clear item is enabled before loading finishes; only showEmptyState sets
     * it false, and nothing here sets it back to true.
     */
    private boolean hasRecords = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.an);

        setTitleRes(R.string.bm);

        recyclerView = findViewById(R.id.c5);
        emptyView = findViewById(R.id.dn);

        adapter = new RecordAdapter();
        adapter.setRecordListener(this);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(72.0F, 1.0F));

        loadHistory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.a, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem clear = menu.findItem(R.id.as);
        // Without records, the clear item is disabled and gets a different icon.
        clear.setEnabled(hasRecords);
        if (!hasRecords) clear.setIcon(R.drawable.a1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.as:
                // Only logs the tap and opens the dialog; nothing is deleted until the user
                // confirms.
                Analytics.logEvent("history_clear_click");
                showClearDialog();
                break;
        }
        // The base class result is returned even after clear was handled, because that case only
        // breaks.
        return super.onOptionsItemSelected(item);
    }

    private void loadHistory() {
        BookmarkDao bookmarkDao = new BookmarkDao(context);
        // Loading opens the database read-only, but clearing opens it writable before clearHistory().
        bookmarkDao.open(false);
        List<Bookmark> data = bookmarkDao.getHistory();
        bookmarkDao.close();

        // An empty list leaves the adapter unfilled and shows the empty view, which also disables
        // clear.
        if (data.isEmpty()) {
            showEmptyState();
        } else {
            adapter.setItems(data);
        }
    }

    private void showClearDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(R.string.af);
        builder.contentColor(getResources().getColor(R.color.a6));
        builder.positiveText(R.string.ai);
        builder.positiveColor(getResources().getColor(R.color.as));
        builder.negativeText(R.string.ad);
        builder.negativeColor(getResources().getColor(R.color.a6));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                Analytics.logEvent("history_clear_all");

                // A fresh DAO on the application context is opened writable for the clear and
                // closed right after it.
                BookmarkDao bookmarkDao = new BookmarkDao(App.getAppContext());
                bookmarkDao.open(true);
                bookmarkDao.clearHistory();
                bookmarkDao.close();

                // The list is hidden rather than reloaded, and hasRecords turns false, so the
                // clear item becomes disabled.
                showEmptyState();
            }
        });
        builder.show();
    }

    private void showEmptyState() {
        hasRecords = false;
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        // Rebuilding the menu lets onPrepareOptionsMenu pick up hasRecords being false.
        invalidateOptionsMenu();
    }

    //--- RecordAdapterListener ---

    @Override public void onUrlSelected(String url) {
        // Hands the chosen URL to Payload event subscribers and closes the history screen.
        EventBus.getDefault().post(new Payload(url));
        finish();
    }
}
