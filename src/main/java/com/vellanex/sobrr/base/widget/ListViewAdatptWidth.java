/*
 * A ListView whose width is forced to its widest row plus horizontal padding, found on each
 * onMeasure by building and measuring every adapter row without constraints.
 */
package com.vellanex.sobrr.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ListViewAdatptWidth extends ListView {

    public ListViewAdatptWidth(Context context) {
        super(context);
    }

    public ListViewAdatptWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewAdatptWidth(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int measureMaxItemWidth() {
        int maxItemWidth = 0;
        View item = null;

        // Each row's view is passed back to getView as the convertView for the next position, so
        // one view is reused across all positions; with no adapter or zero rows the result is 0.
        for (int j = 0; getAdapter() != null && j < getAdapter().getCount(); j++) {
            item = getAdapter().getView(j, item, this);
            // 测量高度宽度
            item.measure(0, 0);

            // 选出 最大的宽度
            if (item.getMeasuredWidth() > maxItemWidth) {
                maxItemWidth = item.getMeasuredWidth();
            }
        }
        return maxItemWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // EXACTLY overrides the width the parent offered; for example, rows 120 and 180 px wide
        // with 16 px padding on each side give exactly 212 px.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(measureMaxItemWidth() + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
