package com.proxy.browser.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.browser.android.mobile.web.fast.magic.R;
import com.bumptech.glide.Glide;
import com.proxy.browser.app.App;
import com.proxy.browser.module.bookmarks.Bookmark;
import com.proxy.browser.module.bookmarks.BookmarkDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Bookmark and history rows: favicon, title and URL. Outside edit mode a tap hands the row's URL
 * to the RecordAdapterListener; in edit mode a tap toggles the row's check box and the
 * SelectionListener gets the new count. Selection lives in Bookmark.selected.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    public interface RecordAdapterListener {
        void onUrlSelected(String url);
    }

    public interface SelectionListener {
        /**
         * @param count the number of selected rows
         * @param all   true when every row is selected
         */
        void onSelectionChanged(int count, boolean all);
    }

    private final List<Bookmark> items = new ArrayList<>();
    private RecordAdapterListener recordListener;
    private SelectionListener selectionListener;
    private boolean editMode;

    static class RecordViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView url;
        private CheckBox check;

        RecordViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.record_icon);
            title = itemView.findViewById(R.id.record_title);
            url = itemView.findViewById(R.id.record_url);
            check = itemView.findViewById(R.id.record_check);
        }
    }

    public void setRecordListener(RecordAdapterListener listener) {
        recordListener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setItems(List<Bookmark> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Shows or hides the check boxes. Selections are kept, so the count the listener last got
     * still holds when edit mode comes back.
     */
    public void setEditMode(boolean edit) {
        editMode = edit;
        notifyDataSetChanged();
    }

    /**
     * Selects every row, or none, and reports the new count.
     */
    public void selectAll(boolean select) {
        for (Bookmark item : items) {
            item.selected = select;
        }
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    /**
     * Removes the selected rows, or every row when all is true, from the list and from the stored
     * bookmarks. The count is not reported; the caller resets its own.
     */
    public void removeSelected(boolean all) {
        BookmarkDao bookmarkDao = new BookmarkDao(App.getAppContext());
        bookmarkDao.open(true);
        if (all) {
            bookmarkDao.clearBookmarks();
            items.clear();
        } else {
            Iterator<Bookmark> iterator = items.iterator();
            while (iterator.hasNext()) {
                Bookmark item = iterator.next();
                if (item.selected) {
                    bookmarkDao.removeBookmark(item);
                    iterator.remove();
                }
            }
        }
        bookmarkDao.close();
        notifyDataSetChanged();
    }

    private void notifySelectionChanged() {
        if (selectionListener == null) {
            return;
        }
        int count = 0;
        for (Bookmark item : items) {
            if (item.selected) {
                count++;
            }
        }
        selectionListener.onSelectionChanged(count, count > 0 && count == items.size());
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_item, parent, false);
        final RecordViewHolder holder = new RecordViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Bookmark item = items.get(position);
                if (editMode) {
                    item.selected = !item.selected;
                    notifyItemChanged(position);
                    notifySelectionChanged();
                } else if (recordListener != null) {
                    recordListener.onUrlSelected(item.url);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        Bookmark item = items.get(position);
        holder.title.setText(item.title);
        holder.url.setText(item.url);
        holder.check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.check.setChecked(item.selected);
        Glide.with(holder.icon.getContext()).load(item.getFaviconUrl()).into(holder.icon);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
