/*
 * An image button whose color filter follows a ColorStateList, which is read from the view's
 * attributes or set in code. When the drawable state changes, such as pressed or focused, the
 * filter color is picked again for the new state.
 */
package com.vellanex.sobrr.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.vellanex.sobrr.R;

public class TintableImageButton extends ImageButton {
	private ColorStateList tint;
	
	/**
	 * This constructor reads no attributes, so there is no tint until setColorFilter is called
	 * with a ColorStateList.
	 */
	public TintableImageButton(Context context) {
		super(context);
	}
	
	public TintableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readTintAttributes(context, attrs, 0);
	}
	
	public TintableImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readTintAttributes(context, attrs, defStyle);
	}
	
	private void applyTint() {
		// A state with no matching color gets 0, which is fully transparent.
		setColorFilter(tint.getColorForState(getDrawableState(), 0));
	}
	
	private void readTintAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageButton, defStyle, 0);
		// Index 0 is the first attribute of the TintableImageButton styleable.
		tint = a.getColorStateList(0);
		a.recycle();
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only a stateful tint needs re-applying, because a single-color list gives the same
		// result in every state.
		if(tint != null && tint.isStateful()) {
			applyTint();
		}
	}
	
	/**
	 * The list is kept for later state changes and applied at once, so it must not be null.
	 */
	public void setColorFilter(ColorStateList tint) {
		this.tint = tint;
		super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
	}
}
