/*
 * Draws recording progress as a bar filled from the left by the share of totalTime recorded. Time
 * comes from uptime, not from counting ticks: recordedTime keeps the milliseconds banked at the
 * last PAUSE, startTime marks the start of the running stretch, and setCurrentState moves between
 * the two. While in START, a Runnable redraws every TICK; once the total is reached it switches to
 * PAUSE and calls the listener.
 */
package com.vellanex.sobrr.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.vellanex.sobrr.base.R;

/**
 * Recording progress bar: while in START it fills from left to right in step with the time
 * recorded, PAUSE holds it. When the recorded time reaches the total time it stops and tells
 * the OnFullListener once.
 */
public class ProgressView extends View {

    public enum State {
        START, PAUSE
    }

    public interface OnFullListener {
        void onFull();
    }

    /**
     * Interval in milliseconds between two redraws while recording.
     */
    private static final int TICK = 30;

    private Paint paint;
    private State currentState = State.PAUSE;
    private OnFullListener onFullListener;
    private int totalTime = 10 * 1000;
    /**
     * Milliseconds recorded before the current START.
     */
    private long recordedTime = 0;
    /**
     * Uptime at which the current START began.
     */
    private long startTime = 0;

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that fires after a PAUSE does nothing and is not posted again.
            if (currentState == State.START) {
                if (getProgressValue() >= totalTime) {
                    // Switching to PAUSE first clamps recordedTime to totalTime and removes the
                    // tick, so the bar stays full and the loop ends.
                    setCurrentState(State.PAUSE);
                    if (onFullListener != null) {
                        onFullListener.onFull();
                    }
                } else {
                    invalidate();
                    postDelayed(this, TICK);
                }
            }
        }
    };

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.theme));
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public void setOnFullListenr(OnFullListener listener) {
        this.onFullListener = listener;
    }

    public void setCurrentState(State state) {
        // Repeated calls with the current state do nothing, so a second START doesn't move
        // startTime and lose the time since the first.
        if (state == currentState) {
            return;
        }
        if (state == State.START) {
            startTime = SystemClock.uptimeMillis();
            currentState = State.START;
            // Removing before posting keeps only one tick loop running.
            removeCallbacks(tick);
            postDelayed(tick, TICK);
        } else {
            // Banks the running stretch, capped at totalTime, before the state flips, because
            // getProgressValue must still see START here to include that stretch.
            recordedTime = Math.min(getProgressValue(), totalTime);
            currentState = State.PAUSE;
            removeCallbacks(tick);
        }
        invalidate();
    }

    /**
     * Milliseconds recorded so far.
     */
    public long getProgressValue() {
        if (currentState == State.START) {
            // E.g. recordedTime 4000, START at uptime 100000, now 103500: 7500 ms.
            return recordedTime + SystemClock.uptimeMillis() - startTime;
        }
        return recordedTime;
    }

    /**
     * startTime is left as it is; the next START sets it afresh.
     */
    public void reset() {
        removeCallbacks(tick);
        currentState = State.PAUSE;
        recordedTime = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so no queued tick outlives the view; the state itself is left unchanged.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With 7500 of 10000 ms on a 400 px wide view, the bar is 300 px wide; a totalTime of zero
        // or less draws no bar.
        float ratio = totalTime > 0 ? Math.min(1f, (float) getProgressValue() / totalTime) : 0f;
        canvas.drawRect(0, 0, getWidth() * ratio, getHeight(), paint);
    }
}
