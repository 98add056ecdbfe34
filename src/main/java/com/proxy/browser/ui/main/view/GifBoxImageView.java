/*
 * Wobbles an image by rotating it in a repeating animation: startAnimation shows the view and
 * restarts the loop, stopAnimation cancels it and hides the view.
 */
package com.proxy.browser.ui.main.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class GifBoxImageView extends AppCompatImageView {


    /**
     * Created on first start and reused; its end listener keeps restarting it.
     */
    private AnimatorSet animatorSet;

    public GifBoxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation() {
        if (getVisibility() == View.GONE) {
            setVisibility(View.VISIBLE);
        }
        // Built once and reused. One cycle is 800 ms: 0→14→-14→14→0 degrees at 200 ms per step.
        // The end listener restarts it after a 1000 ms delay unless it ended by a cancel.
        if (animatorSet == null) {
            animatorSet = new AnimatorSet();
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(this, "rotation", 0,  14);
            anim1.setDuration(200);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(this, "rotation", 14, -14);
            anim2.setDuration(200);
            ObjectAnimator anim3 = ObjectAnimator.ofFloat(this, "rotation", -14, 14);
            anim3.setDuration(200);
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(this, "rotation", 14, 0);
            anim4.setDuration(200);
            animatorSet.playSequentially(anim1, anim2, anim3, anim4);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                // Cancelling an AnimatorSet calls onAnimationCancel and then onAnimationEnd, so
                // this flag stops the end handler from restarting after a cancel; it is reset so
                // the next natural end restarts.
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animatorSet != null && !cancelled) {
                        // The delay stays set, so once the loop has repeated, a later
                        // startAnimation also waits one second before the first swing.
                        animatorSet.setStartDelay(1000);
                        animatorSet.start();
                    }
                    cancelled = false;
                }
            });
        }

        // A running set is cancelled first so the loop starts over from zero rotation; the cancel
        // flag keeps that cancel from queueing an extra restart.
        if (animatorSet.isRunning()) {
            animatorSet.cancel();
        }

        animatorSet.start();

    }


    public void stopAnimation() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        // Only a VISIBLE view is hidden; an INVISIBLE one is left as it is.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
        }
    }
}
