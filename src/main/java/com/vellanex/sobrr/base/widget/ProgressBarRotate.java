/*
 * An ImageView that spins continuously at one full turn per second and constant speed, driven by a
 * nineoldandroids ObjectAnimator on its rotation. The animator starts at construction, is
 * cancelled on detach and restarted on reattach.
 */
package com.vellanex.sobrr.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

public class ProgressBarRotate extends ImageView {

    private ObjectAnimator mRotation;

    public ProgressBarRotate(Context context) {
        this(context,null);
    }

    public ProgressBarRotate(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBarRotate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The infinite repeat count means the spin stops only through cancel in onDetachedFromWindow.
     */
    private void init() {
        //旋转动画
        ObjectAnimator rotation = ObjectAnimator.ofFloat(this, "rotation", 0, 360);
        rotation.setDuration(1000);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.start();
        mRotation = rotation;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The isStarted check skips the first attach, because init already started the animator.
        if (mRotation != null && !mRotation.isStarted()) {
            mRotation.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mRotation != null) {
            mRotation.cancel();
        }
    }
}
