/*
 * Lists saved bookmarks and lets the user open one, or switch to an edit mode to select and delete
 * entries. Bookmarks are read once through BookmarkDao in onCreate and handed to RecordAdapter; an
 * empty list hides the list and shows the empty view instead. The adapter reports selection
 * changes through onSelectionChanged into selectedCount and allSelected, and onPrepareOptionsMenu
 * and deleteSelected read those fields. Edit mode lives both here and in the adapter, so every
 * switch calls setEditMode on both.
 */
package com.proxy.browser.ui.bookmark;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.app.App;
import com.proxy.browser.model.Payload;
import com.proxy.browser.model.Placeholder;
import com.proxy.browser.module.bookmarks.Bookmark;
import com.proxy.browser.module.bookmarks.BookmarkDao;
import com.proxy.browser.ui.base.BaseActivity;
import com.proxy.browser.view.RecordAdapter;
import com.proxy.browser.view.SpacingItemDecoration;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class BookMarkActivity extends BaseActivity implements RecordAdapter.RecordAdapterListener,
        RecordAdapter.SelectionListener {

    private RecordAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * editMode drives the menu and the toolbar look; emptyShown is set once the list is hidden,
     * and nothing here clears it.
     */
    private boolean editMode;
    private boolean allSelected;
    private boolean emptyShown;

    /**
     * Mirrors the adapter's last reported count and changes only through onSelectionChanged.
     */
    private int selectedCount;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a5);

        setTitleRes(R.string.a9);

        recyclerView = findViewById(R.id.es);
        emptyView = findViewById(R.id.dm);

        adapter = new RecordAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setRecordListener(this);
        adapter.setSelectionListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(72.0F, 1.0F));

        loadBookmarks();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.b, menu);
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // The remove and select-all items appear only in edit mode, whether or not the list is
        // empty.
        MenuItem removeItem = menu.findItem(R.id.eo);
        removeItem.setVisible(editMode);

        MenuItem selectItem = menu.findItem(R.id.eq);
        selectItem.setVisible(editMode);

        if (emptyShown) {
            //empty state, disable edit and clear all
            menu.findItem(R.id.ep).setEnabled(false);
            menu.findItem(R.id.en).setEnabled(false);
        } else {
            menu.findItem(R.id.er).setVisible(!editMode);

            // Picks the select-all icon from three states. With 5 rows, 0 selected gives the first
            // icon, 3 selected with allSelected false gives the second, and all 5 gives the third.
            if (selectedCount == 0) {
                selectItem.setIcon(R.drawable.z);
            } else if (selectedCount > 0 && !allSelected) {
                selectItem.setIcon(R.drawable.a5);
            } else {
                selectItem.setIcon(R.drawable.a8);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Enters edit mode on both the activity and the adapter, so the menu, the toolbar and
            // the rows agree.
            case R.id.ep:
                setEditMode(true);
                adapter.setEditMode(true);
                break;
            case R.id.en:
                // Forcing allSelected lets deleteSelected pass its nothing-selected guard and
                // remove every row, even when none was picked.
                allSelected = true;
                deleteSelected();
                break;
            case R.id.eo:
                deleteSelected();
                break;
            case R.id.eq:
                toggleAllSelected();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * In edit mode the navigation button only leaves edit mode; otherwise it closes the screen.
     */
    @Override protected void onNavigationClick() {
        if (editMode) {
            setEditMode(false);
            adapter.setEditMode(false);
        } else {
            finish();
        }
    }

    private void setEditMode(boolean edit) {
        editMode = edit;
        if (editMode) {
            setNavIconRes(R.drawable.a3);
            setToolbarColor(getResources().getColor(R.color.dt));
            setStatusBarColor(getResources().getColor(R.color.ab));
        } else {
            setNavIconRes(R.drawable.h);
            setTitleRes(R.string.a9);
            setToolbarColor(getResources().getColor(R.color.a5));
            setStatusBarColor(getResources().getColor(R.color.ds));
        }

        // Rebuilds the menu so that onPrepareOptionsMenu reads the new editMode.
        invalidateOptionsMenu();
    }

    void loadBookmarks() {
        BookmarkDao bookmarkDao = new BookmarkDao(App.getAppContext());
        // Read-only here, while the history screen's clear opens the database writable.
        bookmarkDao.open(false);
        List<Bookmark> data = bookmarkDao.getBookmarks();
        bookmarkDao.close();

        // An empty result leaves the adapter unfilled and shows the empty view instead.
        if (data.isEmpty()) {
            showEmptyState();
        } else {
            adapter.setItems(data);
        }
    }

    private void showEmptyState() {
        emptyShown = true;
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void toggleAllSelected() {
        // Asks the adapter to select everything unless all rows are already selected, and to clear
        // the selection if they are; this method does not change allSelected itself.
        adapter.selectAll(!allSelected);
    }

    private void deleteSelected() {
        // With nothing selected and allSelected false there is nothing to delete, so the adapter
        // is not touched and no event is posted.
        if (!allSelected && selectedCount == 0) return;

        adapter.removeSelected(allSelected);

        // Deleting everything leaves no rows, so edit mode ends and the empty view shows. A
        // partial delete instead reports zero selected, which resets the subtitle, the counters
        // and the select icon.
        if (allSelected) {
            setEditMode(false);
            showEmptyState();
        } else {
            onSelectionChanged(0, allSelected);
        }

        // Posts a Placeholder event after every delete that gets past the guard.
        EventBus.getDefault().post(new Placeholder());
    }



    //--- RecordAdapterListener ---

    @Override public void onUrlSelected(String url) {
        // Hands the chosen URL to Payload event subscribers and closes this screen.
        EventBus.getDefault().post(new Payload(url));
        finish();
    }

    //--- SelectionListener ---

    @Override public void onSelectionChanged(int count, boolean all) {
        // The count is the format argument of the subtitle string. For example, 3 selected rows
        // fill it with 3.
        String subtitle = getResources().getString(R.string.cd, count);
        setSubtitle(subtitle);
        invalidateOptionsMenu();

        selectedCount = count;
        allSelected = all;
    }
}
