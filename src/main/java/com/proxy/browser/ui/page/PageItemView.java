/*
 * One card in the page overview: a rounded snapshot inside a CardView whose aspect ratio follows
 * the snapshot. The card takes every touch stream at ACTION_DOWN and handles it in onTouchEvent.
 * Vertical upward drags scroll the card's content through scrollBy, and horizontal moves are
 * handed back to the parent so the pager can swipe. On release, a drag of more than a quarter of
 * the card's height runs a slide-up animation and then tells the listener the card was dismissed.
 * Smaller drags are sprung back by the Scroller, driven frame by frame through computeScroll. A
 * short, nearly still tap on the image is reported as a click.
 */
package com.proxy.browser.ui.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;

import com.browser.android.mobile.web.fast.magic.R;

/**
 * @Description 自定义卡片视图
 */
public class PageItemView extends FrameLayout {

    private ImageView imageView;//标签卡内的图片
    private ConstraintLayout constraintLayout;
    private CardView cardView;
    private ViewDeleteListener listener;


    public PageItemView(Context context) {
        this(context, null);
    }

    public PageItemView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        scroller = new Scroller(context);
    }


    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.bp, this);
        imageView = findViewById(R.id.b0);
        cardView = findViewById(R.id.e0);
        constraintLayout = findViewById(R.id.ck);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardView.setPreventCornerOverlap(true);
        } else {
            cardView.setPreventCornerOverlap(false);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // Example: a 540×960 snapshot yields the ratio string "540:960", so the card keeps the
            // snapshot's shape at any width.
            String imageViewRatio = bitmap.getWidth() + ":" + bitmap.getHeight();
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.setDimensionRatio(cardView.getId(), imageViewRatio);
            constraintLayout.setConstraintSet(constraintSet);
            //图片圆角
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            // The radius is in pixels, so it does not scale with screen density.
            drawable.setCornerRadius(16f);
            imageView.setImageDrawable(drawable);
        } else {
            // A null bitmap, as passed from the adapter's destroyItem, only empties the image.
            imageView.setImageBitmap(null);
        }
    }

    public void setViewDeleteListener(ViewDeleteListener listener) {
        this.listener = listener;
    }


    private Scroller scroller;

    private int lastX, lastY, interceptDownX, interceptDownY;//最后x，y的位置
    private boolean consumeTouch = true; // 标志是否需要处理该事件
    /**
     * Reset to 0 on every ACTION_DOWN, so the release test measures the total scroll from zero.
     */
    private int touchStartScroll; // 触摸开始时的偏移量
    private int scrollYOnRelease; // 松手时的偏移量
    /**
     * Time of the last ACTION_DOWN; a release within 500 ms of it may count as a click.
     */
    private long downTime = 0;
    private boolean dismissing = false;//判断是否正在执行动画的标志


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) { //事件


        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;

                touchStartScroll = 0;
                // A new touch stops any spring-back in progress, so the finger takes over from the
                // current offset.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                consumeTouch = true;
                downTime = System.currentTimeMillis();//获取点击事件点击时间
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = x - lastX;//移动的x坐标
                // Reversed relative to deltaX so that moving the finger up gives a positive value,
                // which scrollBy turns into an upward content shift.
                int deltaY = lastY - y;//移动的y坐标

                if (Math.abs(deltaX) < Math.abs(deltaY)) {//移动过程中如果Y轴移动超过了X处理事件
                    consumeTouch = true;
                } else {
                    // Horizontal moves return false below, which leaves the gesture for the parent
                    // pager.
                    getParent().requestDisallowInterceptTouchEvent(false);//允许父视图拦截触摸事件
                    consumeTouch = false;
                }
                if (consumeTouch) {
                    int newScrollY = getScrollY() + deltaY;
                    // Only positive scroll values are applied, so the card can be dragged up but
                    // not pushed below its resting place.
                    if (newScrollY > 0) {
                        scrollBy(0, deltaY);//判断如果向上滑动超出范围，执行滑动事件
                    }
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //松手时删除卡片、回弹或处理点击
                scrollYOnRelease = getScrollY();

                int deltaScroll = scrollYOnRelease - touchStartScroll;
                // Example: a card 400 px tall has a threshold of 100. A release at scroll 120
                // dismisses it, while at 60 the scroller animates from 60 back to 0.
                if (deltaScroll > cardView.getHeight() / 4) {
                    dismissWithAnimation();
                } else {
                    scroller.startScroll(0, getScrollY(), 0, -deltaScroll);
                    postInvalidate();

                    // Only touches shorter than 500 ms are tried as clicks; handleClick then
                    // applies its own distance checks.
                    if (System.currentTimeMillis() - downTime < 500) {
                        handleClick(event);
                    }
                }

                consumeTouch = true;
                break;
            default:
                break;
        }

        return consumeTouch;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_DOWN) {

        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean shouldIntercept = false;
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Intercepting every ACTION_DOWN routes the whole gesture to onTouchEvent, so the
                // card's child views never receive touches directly.
                shouldIntercept = true;
                interceptDownX = x;
                interceptDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = x - interceptDownX;
                int deltaY = y - interceptDownY;
                //竖向滑动时拦截事件
                shouldIntercept = Math.abs(deltaX) > Math.abs(deltaY) ? false : true;
                break;
            default:
                shouldIntercept = false;
                break;
        }
        return shouldIntercept;
    }

    //处理单击事件
    private void handleClick(final MotionEvent event) {
        // A scroll offset, or a movement from the intercepted down point, of more than 10 px
        // cancels the click.
        if (Math.abs(getScrollY()) > 10 || Math.abs(getScrollY()) > 10
                || Math.abs(event.getX() - interceptDownX) > 10
                || Math.abs(event.getY() - interceptDownY) > 10) {
            return;
        }
        // ACTION_CANCEL also reaches this method from onTouchEvent, but only ACTION_UP can produce
        // a click.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isPointInView(imageView, (int) event.getRawX(), (int) event.getRawY())) {
                // Posted so the click runs after the current touch dispatch has finished.
                post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.performClick();
                        if (listener != null)
                            listener.onClicked();
                    }
                });
            }
        }
    }

    //判断点击事件是否位于这个视图区域内
    private boolean isPointInView(View view, int x, int y) {
        if (view == null) return false;
        int loc[] = new int[2];
        // Screen coordinates share an origin with the event's raw coordinates; points on the edges
        // count as inside.
        view.getLocationOnScreen(loc);
        int left = loc[0];
        int top = loc[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        return y >= top && y <= bottom && x >= left && x <= right;
    }


    /*
    * 执行动画滚动视图
    * */
    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each frame applies the scroller's next Y and asks for another frame until the scroll
        // animation finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidate();
        }
    }

    /*
  * 卡片向上滑动隐藏动画
  * */
    private void dismissWithAnimation() {
        // Prevents a second slide from starting while one is already running.
        if (dismissing) return;
        dismissing = true;
        //向上滑动删除动画效果
        TranslateAnimation animation = new TranslateAnimation(0, 0, getY(), 0 - getHeight());//y轴向上移动自身的高度
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onDismissed();
                }
                dismissing = false;
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animation);
    }


    public interface ViewDeleteListener {
        void onDismissed();

        void onClicked();
    }
}
