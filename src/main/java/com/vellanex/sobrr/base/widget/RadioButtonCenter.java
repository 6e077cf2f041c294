package com.vellanex.sobrr.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * A radio button whose mark and text sit together in the middle of the button instead of at its
 * left edge. The mark given as the button drawable is drawn just before the text and still follows
 * the checked state.
 */
public class RadioButtonCenter extends RadioButton {

    public RadioButtonCenter(Context context) {
        this(context, null);
    }

    public RadioButtonCenter(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public RadioButtonCenter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Drawable mark = getButtonDrawable();
        setButtonDrawable((Drawable) null);
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawablesWithIntrinsicBounds(mark != null ? mark : drawables[0], drawables[1], drawables[2], drawables[3]);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable mark = getCompoundDrawables()[0];
        float contentWidth = getPaint().measureText(getText().toString());
        if (mark != null) {
            contentWidth += mark.getIntrinsicWidth() + getCompoundDrawablePadding();
        }
        float space = getWidth() - getPaddingLeft() - getCompoundPaddingRight();
        canvas.save();
        // Shifts the whole left-aligned content by half the room left over.
        canvas.translate(Math.max(0, (space - contentWidth) / 2), 0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
