/*
 * Keeps a horizontal row whose inflated children are action buttons and appends one toggle image
 * after inflation. Each tap on the toggle flips the opened flag and shows or hides every other
 * child together, and the toggle is marked selected while they show. The toggle is created only in
 * onFinishInflate, so a menu built in code has none.
 */
package com.vellanex.sobrr.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellanex.sobrr.base.R;

/**
 * A row of action buttons folded behind a toggle: the buttons are the views the layout puts inside
 * this menu, and the toggle, added after them, shows or hides them. It starts folded.
 */
public class FlexMenu extends LinearLayout {

    private ImageView toggle;
    private boolean opened = false;

    public FlexMenu(Context context) {
        this(context, null);
    }

    public FlexMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toggle = new ImageView(getContext());
        toggle.setImageResource(R.drawable.flex_menu_toggle);
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened) {
                    close();
                } else {
                    open();
                }
            }
        });
        addView(toggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Hides the inflated buttons so the menu starts folded; views added after this stay as
        // they were added until the next open or close.
        showButtons(false);
    }

    private void open() {
        opened = true;
        showButtons(true);
    }

    public void close() {
        opened = false;
        showButtons(false);
    }

    private void showButtons(boolean show) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != toggle) {
                child.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
        // close can run before onFinishInflate, when there is no toggle yet; the children are
        // hidden all the same.
        if (toggle != null) {
            toggle.setSelected(show);
        }
    }
}
