/*
 * Draws a row of dot indicators, one plain View per item, and makes the item at currentIndex
 * larger and marked selected. setItemCount rebuilds all dots using the current index, so calling
 * setCurrentSelectedItem first and setItemCount second gives a strip that is already sized around
 * the new selection. onMeasure and onLayout share one width formula: a spacing before each dot and
 * after the last, normal width for all dots but one, and selected width for one. Dots are centred
 * horizontally in the view, and each is centred vertically on its own height.
 */
package com.proxy.browser.ui.page;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.browser.android.mobile.web.fast.magic.R;
import com.proxy.browser.util.DisplayUtil;

/**
 * @Description 滚动小圆点
 */
public class PageContorlView extends ViewGroup {
    /**
     * Index of the enlarged dot. If it points past the children, select and deselect do nothing
     * because getChildAt returns null.
     */
    private int currentIndex = 0;
    private int itemCount;
    private int itemSpacing;
    private int normalWidth;
    private int normalHeight;
    private int selectedWidth;
    private int selectedHeight;

    public PageContorlView(Context context) {
        this(context, null);
    }

    public PageContorlView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PageContorlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSizes();
    }

    /**
     * All sizes are dp values converted to pixels once, at construction.
     */
    private void initSizes() {
        itemSpacing = DisplayUtil.dip2px(getContext(), 14.0F);
        normalWidth = DisplayUtil.dip2px(getContext(), 8.0F);
        normalHeight = DisplayUtil.dip2px(getContext(), 8.0F);
        selectedWidth = DisplayUtil.dip2px(getContext(), 12.0F);
        selectedHeight = DisplayUtil.dip2px(getContext(), 12.0F);

    }

    /**
     * Shrinks the old dot before growing the new one; both steps set LayoutParams, which requests
     * a new layout.
     */
    public void setCurrentSelectedItem(int index) {
        deselectCurrentItem();
        currentIndex = index;
        selectCurrentItem();
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        rebuildItems();
        requestLayout();
    }

    private void deselectCurrentItem() {
        View selectedView = getChildAt(currentIndex);
        if (selectedView == null) return;
        LayoutParams lp = selectedView.getLayoutParams();
        lp.width = normalWidth;
        lp.height = normalHeight;
        selectedView.setLayoutParams(lp);
        selectedView.setSelected(false);
    }

    private void selectCurrentItem() {
        View selectedView = getChildAt(currentIndex);
        if (selectedView == null) return;
        LayoutParams lp = selectedView.getLayoutParams();
        lp.width = selectedWidth;
        lp.height = selectedHeight;
        selectedView.setLayoutParams(lp);
        selectedView.setSelected(true);
    }

    private void rebuildItems() {
        // Each call starts from an empty group, so after the loop the child count equals
        // itemCount.
        if (getChildCount() != 0) removeAllViews();
        for (int i = 0; i < itemCount; i++) {
            View cItem = new View(getContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cItem.setBackground(getResources().getDrawable(R.drawable.ch, getContext().getTheme()));
            } else {
                cItem.setBackgroundResource(R.drawable.ch);
            }
            LayoutParams lp;
            // The dot at currentIndex is created at selected size, so a selection set before the
            // rebuild survives it.
            if (i == currentIndex) {
                cItem.setSelected(true);
                lp = new LayoutParams(selectedWidth, selectedHeight);
            } else {
                cItem.setSelected(false);
                lp = new LayoutParams(normalWidth, normalHeight);
            }
            cItem.setLayoutParams(lp);
            addView(cItem);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: three dots give (8+14)*2 + 14 + 12 + 14 = 84 dp of width.
        setMeasuredDimension((normalWidth + itemSpacing) * (getChildCount() - 1) + itemSpacing + selectedWidth + itemSpacing, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (itemCount == 0 || getChildCount() == 0) return;
        int allItemWidth = (normalWidth + itemSpacing) * (getChildCount() - 1) + itemSpacing + selectedWidth + itemSpacing;
        // Example: an 84 dp strip in a 300 dp wide view starts at 108, so the first dot's left
        // edge is 108 + 14 = 122.
        int startLeft = (getWidth() - allItemWidth) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View cItem = getChildAt(i);
            int top;
            int left = startLeft + itemSpacing;
            int bottom;
            if (cItem.isSelected()) {
                top = (getHeight() - selectedHeight) / 2;
                bottom = top + selectedHeight;
                // startLeft now holds this dot's right edge, and the next dot begins one spacing
                // after it.
                startLeft = left + selectedWidth;
            } else {
                top = (getHeight() - normalHeight) / 2;
                bottom = top + normalHeight;
                startLeft = left + normalWidth;
            }
            getChildAt(i).layout(left, top, startLeft, bottom);
        }
    }

}
