/*
 * Feeds a ViewPager with one card per browser container, each showing a half-scale snapshot of
 * that container, and relays swipe-away and tap gestures to an ItemActionListener along with the
 * container and its position. The list reference is kept as given, so the owner's later edits show
 * up through getCount. Because getItemPosition always reports POSITION_NONE, any data-set change
 * makes the pager rebuild every card instead of reusing it.
 */
package com.proxy.browser.ui.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.proxy.browser.ui.main.view.BrowserContainerView;
import com.proxy.browser.util.BitmapUtils;

import java.util.List;

public class PageAdapter extends PagerAdapter {

    /**
     * Shared with whoever calls setPageInfos; this class only reads it.
     */
    private List<BrowserContainerView> pageInfos;
    private ItemActionListener itemListener;

    public void setItemListener(ItemActionListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setPageInfos(List<BrowserContainerView> pageInfos) {
        this.pageInfos = pageInfos;
    }//设置含有卡片视图的列表


    @Override //视图数量
    public int getCount() {
        return pageInfos != null ? pageInfos.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = createPage(container.getContext(), position);//创建滚动视图
        container.addView(page);
        return page;
    }

    private View createPage(Context context, final int position) {
        if (pageInfos == null || pageInfos.isEmpty()) return null;
        // The callbacks below capture info and position, so they keep the values from when the
        // card was built even if the list changes later.
        final BrowserContainerView info = pageInfos.get(position);

        PageItemView itemView = new PageItemView(context);
        // The 0.5 factor is passed to BitmapUtils for the snapshot; the card then takes its aspect
        // ratio from the resulting bitmap.
        Bitmap bitmap = BitmapUtils.captureView(info, 0.5f);
        itemView.setImageBitmap(bitmap);
        itemView.setViewDeleteListener(new PageItemView.ViewDeleteListener() {
            @Override
            public void onDismissed() {
                if (itemListener != null) {
                    itemListener.onItemRemoved(info, position);
                }
            }

            @Override
            public void onClicked() {
                if (itemListener != null) {
                    itemListener.onItemClick(info, position);
                }
            }
        });

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Clearing the bitmap drops the card's rounded snapshot drawable once the pager discards
        // the page.
        if (object instanceof PageItemView) {
            ((PageItemView) object).setImageBitmap(null);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }


    interface ItemActionListener {
        void onItemClick(BrowserContainerView info, int position);

        void onItemRemoved(BrowserContainerView info, int position);
    }
}
