/*
 * A layout that, while canPraise is true, spawns a random praise icon at each touch-down point.
 * The icon rises, fades and tilts, then is removed. Each touch-down also increments a counter and
 * reports the new total to the registered listener. Callers can read or preset the counter. When
 * canPraise is false, touches fall through to normal RelativeLayout handling.
 */
package com.vellanex.sobrr.base.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellanex.sobrr.base.R;

import java.util.Random;

public class PraiseView extends RelativeLayout {
    /**
     * Public flag, off by default; while it is false no icons appear and nothing is counted.
     */
    public boolean canPraise =false;
    /**
     * One of these is picked uniformly at random for each touch.
     */
    private int[] icons = new int[]{
            R.drawable.praise_icon0,
            R.drawable.praise_icon1,
            R.drawable.praise_icon2,
            R.drawable.praise_icon3,
            R.drawable.praise_icon4,
    };
    /**
     * Callers may seed this with setPraiseCount, so setting 5 and tapping once reports 6.
     */
    private int count = 0;
    public int getPraiseCount() {
        return count;
    }
    public void setPraiseCount(int count) {
        this.count = count;
    }

    public PraiseView(Context context) {
        this(context,null);
    }
    public PraiseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public PraiseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }
    /**
     * 创建一个 imageview，并添加到布局中实现上升动画
     * @param x 起始坐标
     * @param y 起始坐标，手指按下的坐标
     */
    private void createImage(float x, float y) {
        //创建 imageview
        final ImageView view = new ImageView(getContext());
        //随机获取爱心图片
        view.setImageResource(icons[new Random().nextInt(icons.length)]);
        view.setBackgroundColor(getResources().getColor(R.color.transparent));
        //设置爱心图片的大小
        int size=new Random().nextInt(50)+100;
        // nextInt(50) gives 0 to 49, so the icon is 100 to 149 px square. The margins put its
        // top-left corner at the touch point, so it extends down and right from the finger.
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(size,size);
        params.setMargins((int)x,(int)y,0,0);
        view.setLayoutParams(params);
        //添加到现有的布局中
        addView(view);
        //上升动画
        ObjectAnimator transY=ObjectAnimator.ofFloat(view,"translationY",0,-1000);
        //透明度变化动画
        ObjectAnimator alpha=ObjectAnimator.ofFloat(view,"alpha",1,0);
        //旋转动画
        ObjectAnimator rotation=ObjectAnimator.ofFloat(view,"rotation",0,new Random().nextInt(90)-45);
        // The rise and fade last 4 s, while the random tilt of -45 to 44 degrees ends after 3 s.
        transY.setDuration(4000);
        alpha.setDuration(4000);
        rotation.setDuration(3000);
        //同时执行动画：上升+透明度变化+旋转
        AnimatorSet animatorSet = new AnimatorSet();
        // Chaining transY with alpha and alpha with rotation starts all three together; the
        // decelerate interpolator set on the set applies to each child.
        animatorSet.play(transY).with(alpha);
        animatorSet.play(alpha).with(rotation);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        // Removing the image at the end keeps spawned views from piling up, so each icon stays
        // attached about 4 s.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }
            @Override
            public void onAnimationEnd(Animator animator) {
                //动画结束后移除 imageview
                removeView(view);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
    }
    /**
     * Only ACTION_DOWN spawns and counts, so a drag or long press yields one praise. super still
     * handles every event; unless the view is clickable it returns false for the down event, and
     * the rest of that gesture is not delivered here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean consumed;
        if (!canPraise){
            consumed = super.onTouchEvent(motionEvent);
        }else {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    createImage(motionEvent.getX(), motionEvent.getY());
                    count++;
                    if (listener!=null){
                        // The listener gets the incremented total, for example 1 on the first tap
                        // from zero.
                        listener.onPraise(count);
                    }
                    break;
            }
            consumed = super.onTouchEvent(motionEvent);
        }
        return consumed;
    }
    private onPraiseListener listener;
    public void setOnPraiseListener(onPraiseListener listener){
        this.listener=listener;
    }
    /**
     * Called after each counted tap with the running total.
     */
    public interface onPraiseListener{
        void onPraise(int count);
    }
}
