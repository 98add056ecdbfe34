/*
 * Shows the open browser containers as swipeable cards with a dot indicator and a bottom bar, and
 * forwards the user's choices to a PageInfoClickListener. The card list is copied in reverse from
 * PageInfoManager at construction and shared by reference with the adapter. Removing a card
 * therefore edits that list, tells the manager, rebuilds the dots and installs a fresh adapter.
 * The animating flag blocks the back, home, add and close actions once the close animation has
 * begun. In incognito mode the bottom bar gets different colors and icons.
 */
package com.proxy.browser.ui.page;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.browser.android.mobile.web.fast.magic.R;
import com.common.theme.toast.ThemeToast;
import com.proxy.browser.module.web.PageInfoManager;
import com.proxy.browser.ui.main.view.BrowserContainerView;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 页面管理控制视图
 */
public class PageInfosView extends FrameLayout implements View.OnClickListener {

    private ViewPager viewPager;
    private PageContorlView pageControl;
    private PageAdapter adapter;
    private ScalePageTransformer pageTransformer;
    /**
     * Reversed copy of the manager's list; the adapter reads this same instance.
     */
    private List<BrowserContainerView> pageInfos = new ArrayList<>();

    private ViewGroup bottomBar;
    private AppCompatImageView backButton;
    private AppCompatImageView homeButton;
    private AppCompatImageView closeButton;

    private PageInfoClickListener listener;
    private boolean animating = false;//是否在动画中
    private int currentPosition = 0;//当前位置


    public PageInfosView(Context context) {
        this(context, null);
    }

    public PageInfosView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageInfosView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Must run before initView, because setupViewPager sizes the adapter and the dots from
        // this list.
        loadPageInfos();//加载卡片
        initView();
    }


    public void setPageInfoClickListener(PageInfoClickListener listener) {
        this.listener = listener;
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.bo, this);
        setBackgroundColor(getResources().getColor(R.color.az));

        viewPager = findViewById(R.id.e1);
        pageControl = findViewById(R.id.du);

        setupViewPager();
        setupButtons();
    }

    private void setupViewPager() {
        // Keeps two pages on each side of the current one alive, so neighbouring snapshots are
        // already built when swiping.
        viewPager.setOffscreenPageLimit(2);
        adapter = getNewAdapter();
        adapter.setPageInfos(pageInfos);
        viewPager.setAdapter(adapter);

        pageTransformer = new ScalePageTransformer();
        // The true argument asks the pager to draw its pages in reverse order.
        viewPager.setPageTransformer(true, pageTransformer);

        pageControl.setItemCount(pageInfos.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the highlighted dot in step with swipes.
                pageControl.setCurrentSelectedItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setCurrentItem(currentPosition);
    }


    private void setupButtons() {
        bottomBar = findViewById(R.id.dw);
        backButton = findViewById(R.id.dx);
        homeButton = findViewById(R.id.dz);
        closeButton = findViewById(R.id.dy);

        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        findViewById(R.id.dv).setOnClickListener(this);

        if (PageInfoManager.getInstance().isIncognito()) {
            bottomBar.setBackgroundColor(getResources().getColor(R.color.ay));
            backButton.setImageDrawable(getResources().getDrawable(R.drawable.i));
            homeButton.setImageDrawable(getResources().getDrawable(R.drawable.w));
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.a3));
        }
    }

    //创建一个新的适配器
    private PageAdapter getNewAdapter() {
        PageAdapter newAdapter = new PageAdapter();
        newAdapter.setItemListener(new PageAdapter.ItemActionListener() {
            @Override
            public void onItemClick(BrowserContainerView info, int position) {
                if (listener != null) {
                    listener.onPageItemClick(info);
                }
            }

            @Override
            public void onItemRemoved(BrowserContainerView info, int position) {
                // indexOf matches with equals, so if the list holds duplicate entries the first
                // one is taken.
                int currentItem = pageInfos.indexOf(info);
                // Removing the last card moves focus to the one before it; otherwise the card that
                // slides into the removed index gets focus. Example: with three cards, removing
                // index 2 selects 1, while removing index 0 keeps 0. Removing the only card yields
                // -1, but the list is then empty, so setCurrentItem is skipped.
                if (currentItem == pageInfos.size() - 1) {
                    currentItem -= 1;
                }
                //移除当前页面和pageinfo
                pageInfos.remove(info);
                PageInfoManager.getInstance().removeView(info);
                // Set before setItemCount so the rebuilt dots already enlarge the new selection.
                pageControl.setCurrentSelectedItem(currentItem);
                pageControl.setItemCount(pageInfos.size());

                // A new adapter makes the pager build every card again, so each card's captured
                // position matches the shortened list.
                adapter = getNewAdapter();
                adapter.setPageInfos(pageInfos);
                viewPager.setAdapter(adapter);

                if (pageInfos.size() == 0) {
                    if (listener != null) {
                        listener.onAllPagesRemoved();
                    }
                } else {
                    viewPager.setCurrentItem(currentItem);
                }
            }
        });

        return newAdapter;
    }

    /**
     * 获取到所有的pageInfos
     */
    private void loadPageInfos() {
        pageInfos.clear();
        List<BrowserContainerView> infos = PageInfoManager.getInstance().getViews();
        //倒序添加
        for (int i = infos.size() - 1; i > -1; i--) {
            pageInfos.add(infos.get(i));
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dx:
                onBackClick();
                break;
            case R.id.dz:
                onHomeClick();
                break;
            case R.id.dv:
                onAddClick();
                break;
            case R.id.dy:
                dismissWithAnimation();
                break;
        }
    }

    private void onBackClick() {
        if (animating) return;
        if (listener != null) {
            listener.onBackClick();
        }

    }


    private void onHomeClick() {
        if (animating) return;
        if (listener != null) {
            listener.onHomeClick();
        }
    }

    private void dismissWithAnimation() {
        if (animating) return;//如果在动画中就不让动啦~~～~~
        //执行动画
        TranslateAnimation animation = new TranslateAnimation(0, 0, getY(), 0 - getHeight());
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //关闭pageinfo视图
                PageInfoManager.getInstance().toggleIncognito();
                if (listener != null) {
                    listener.onPageInfosClosed();
                }
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        viewPager.startAnimation(animation);
    }

    private void onAddClick() {
        if (animating) return;

        // When the manager reports it is over its limit, a toast is shown instead and the listener
        // is not called.
        if (PageInfoManager.getInstance().isOverLimit()) {
            ThemeToast.getInstance(getContext()).showText(
                    getContext().getResources().getString(R.string.cy, Integer.valueOf(10)));
            return;
        }


        if (listener != null)
            listener.onAddPageClick();
    }


}
