/*
 * Shrinks each pager page according to how far its centre is from the pager's centre, and gives
 * pages nearer the centre a higher elevation.
 */
package com.proxy.browser.ui.page;

import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.view.View;

public class ScalePageTransformer implements ViewPager.PageTransformer {

    private ViewPager viewPager;
    private int offset;

    @Override
    public void transformPage(View page, float position) { //position代表着两边卡片的偏移量

        if (viewPager == null) {
            viewPager = (ViewPager) page.getParent();
        }

        // Subtracting the pager's scroll gives the page centre in visible coordinates.
        int pageCenter = page.getLeft() - viewPager.getScrollX() + page.getMeasuredWidth() / 2; // 计算page中心和屏幕中心 x 轴偏移值
        int screenCenter = viewPager.getMeasuredWidth() / 2;

        float offsetRate = (float) 0.16 * (pageCenter - screenCenter) / viewPager.getMeasuredWidth(); // 计算 page 与屏幕中心 x 轴偏移量占屏幕宽度的比例值
        // Example: in a 1000 px pager, a page centred 1000 px right of centre gets an offsetRate
        // of 0.16 and a scale of 0.84.
        float scale = 1 - Math.abs(offsetRate);// 偏移量=1-缩小的量，充分考虑了偏移量大时，缩小的大

        if (scale > 0) {
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setTranslationX(-offset * offsetRate);
        }

        // 提高某页在屏幕中心时的层级
        ViewCompat.setElevation(page, scale);
    }
}
