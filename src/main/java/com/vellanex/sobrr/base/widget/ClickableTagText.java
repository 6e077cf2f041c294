package com.vellanex.sobrr.base.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span (an @name, or a link) drawn in the given colour, underlined when asked. The
 * tap goes to the listener set with setOnClickLister.
 */
public class ClickableTagText extends ClickableSpan {

    public interface OnClickLister {
        public void OnClick(View widget);
    }

    private int color;
    private boolean underline;
    private OnClickLister onClickLister;

    public ClickableTagText(int color) {
        this(color, false);
    }

    public ClickableTagText(int color, boolean underline) {
        this.color = color;
        this.underline = underline;
    }

    public void setOnClickLister(OnClickLister onClickLister) {
        this.onClickLister = onClickLister;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(underline);
    }

    @Override
    public void onClick(View widget) {
        if (onClickLister != null) {
            onClickLister.OnClick(widget);
        }
    }
}
