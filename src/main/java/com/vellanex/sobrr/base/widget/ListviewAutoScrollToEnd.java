package com.vellanex.sobrr.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list that keeps its last row in sight when it gets shorter (the soft keyboard opening under
 * it), if that row was in sight before.
 */
public class ListviewAutoScrollToEnd extends ListView {

    public ListviewAutoScrollToEnd(Context context) {
        super(context);
    }

    public ListviewAutoScrollToEnd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListviewAutoScrollToEnd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        final int count = getCount();
        boolean lastRowShown = count > 0 && getLastVisiblePosition() >= count - 1;
        super.onSizeChanged(w, h, oldw, oldh);
        if (h < oldh && lastRowShown) {
            post(new Runnable() {
                @Override
                public void run() {
                    setSelection(getCount() - 1);
                }
            });
        }
    }
}
