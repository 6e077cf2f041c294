package com.vellanex.sobrr.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vellanex.sobrr.base.R;

/**
 * A small red dot marking something new (a tab, a popup entry, the notification bell). It fills
 * the largest circle that fits its bounds.
 */
public class RedDotView extends View {

    private Paint paint;

    public RedDotView(Context context) {
        super(context);
        init();
    }

    public RedDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RedDotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.red));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
