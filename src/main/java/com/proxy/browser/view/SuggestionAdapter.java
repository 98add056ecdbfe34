/*
 * Shows no rows until the first filtering: SuggestionFilter scans the caller's list, and
 * publishResults replaces the adapter's own list with the matches. getView then draws each match
 * from that replaced list, and the filter is created once and reused for every query.
 */
package com.proxy.browser.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.module.bookmarks.Bookmark;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Suggestions under the address bar. Of the bookmarks and history entries it is given, it shows
 * those whose URL or title contains the typed text, in the given order and each URL once. A row
 * shows the URL in its label (R.id.ax), and choosing it puts that URL in the address bar.
 */
public class SuggestionAdapter extends ArrayAdapter<Bookmark> {

    private final int layout;
    private final List<Bookmark> suggestions;
    private Filter filter;

    public SuggestionAdapter(Context context, int layout, List<Bookmark> list) {
        // The superclass gets its own empty list; the given list is never shown directly and only
        // serves as the source for filtering.
        super(context, layout, new ArrayList<Bookmark>());
        this.layout = layout;
        // Held by reference, not copied, so entries the caller adds or removes later count at the
        // next filtering.
        this.suggestions = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        TextView label = view.findViewById(R.id.ax);
        label.setText(getItem(position).url);
        return view;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new SuggestionFilter();
        }
        return filter;
    }

    private class SuggestionFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Bookmark> matches = new ArrayList<>();
            // A null constraint gives an empty result, which clears the shown rows.
            if (constraint != null) {
                // Trimmed and lower-cased, so an all-space query becomes "" and matches every
                // entry, because contains("") is always true.
                String query = constraint.toString().trim().toLowerCase(Locale.getDefault());
                Set<String> seen = new HashSet<>();
                for (Bookmark item : suggestions) {
                    // The first entry with a given URL wins; a later one with the same URL is
                    // dropped even when its title differs.
                    if (item.url == null || seen.contains(item.url)) {
                        continue;
                    }
                    String title = item.title == null ? "" : item.title.toLowerCase(Locale.getDefault());
                    if (item.url.toLowerCase(Locale.getDefault()).contains(query) || title.contains(query)) {
                        seen.add(item.url);
                        matches.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Turned off so that clear and addAll do not each notify; a single notify follows once
            // the new rows are in place.
            setNotifyOnChange(false);
            clear();
            addAll((List<Bookmark>) results.values);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                // No matches tells the list view its data is invalid rather than just changed.
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Bookmark) resultValue).url;
        }
    }
}
