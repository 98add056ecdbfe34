/*
 * Supplies a RecyclerView with a fixed list of eight site shortcuts, each shown as an icon. The
 * constructor fills the list through initSites. onCreateViewHolder and onBindViewHolder delegate
 * to createSiteViewHolder and bindSiteViewHolder. Tapping an icon hands that site's URL to the
 * OnSiteClickListener passed in.
 */
package com.proxy.browser.ui.main;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.module.bookmarks.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class SiteAdapter extends RecyclerView.Adapter {
    /**
     * Filled once in the constructor and not changed afterwards, so getItemCount returns eight.
     */
    private List<Bookmark> sites;
    private Context context;
    /**
     * May be null, in which case clicks are ignored.
     */
    private OnSiteClickListener listener;

    public SiteAdapter(Context context, OnSiteClickListener listener) {
        this.context = context;
        sites = new ArrayList<>();
        initSites();

        this.listener = listener;
    }

    class SiteViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;

        public SiteViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.hl);

        }
    }

    public void bindSiteViewHolder(SiteViewHolder holder, int position) {
        // Guards against an empty list and null entries; in those cases the holder is left
        // untouched.
        if (sites == null || sites.isEmpty()) {
            return;
        }
        final Bookmark site = sites.get(position);
        if (site == null) return;
        holder.icon.setImageResource(site.iconRes);
        // The listener is reattached on each bind and captures this position's site, so a recycled
        // holder reports the URL it now shows.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSiteClick(site.url);
                }
            }
        });
    }

    public SiteViewHolder createSiteViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the view is not attached here; the RecyclerView adds it
        // itself.
        View siteView = LayoutInflater.from(context).inflate(R.layout.a4, null);
        return new SiteViewHolder(siteView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSiteViewHolder(((SiteViewHolder) holder), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSiteViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return sites.size();
    }

    private void initSites() {
        // Websites
        Bookmark site1 = new Bookmark();
        site1.url = "https://www.youtube.com/";
        site1.iconRes = R.mipmap.a4;

        Bookmark site2 = new Bookmark();
        site2.url = "https://www.facebook.com/";
        site2.iconRes = R.mipmap.y;

        Bookmark site3 = new Bookmark();
        site3.url = "https://www.twitter.com/";
        site3.iconRes = R.mipmap.a1;

        Bookmark site4 = new Bookmark();
        site4.url = "https://www.instagram.com/";
        site4.iconRes = R.mipmap.z;

        Bookmark site5 = new Bookmark();
        site5.url = "https://www.amazon.in/";
        site5.iconRes = R.mipmap.x;

        Bookmark site6 = new Bookmark();
        site6.url = "https://www.yahoo.com/";
        site6.iconRes = R.mipmap.a3;

        Bookmark site7 = new Bookmark();
        site7.url = "https://www.quora.com/";
        site7.iconRes = R.mipmap.a0;

        Bookmark site8 = new Bookmark();
        site8.url = "https://www.whatsapp.com/";
        site8.iconRes = R.mipmap.a2;

        // Insertion order is display order, with site1 at position 0.
        sites.add(site1);
        sites.add(site2);
        sites.add(site3);
        sites.add(site4);
        sites.add(site5);
        sites.add(site6);
        sites.add(site7);
        sites.add(site8);
    }

    public interface OnSiteClickListener {
        /**
         * Receives the tapped site's URL as stored in its Bookmark.
         */
        void onSiteClick(String url);
    }

}
