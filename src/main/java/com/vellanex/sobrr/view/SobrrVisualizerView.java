package com.vellanex.sobrr.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.vellanex.sobrr.R;

import unnamed.ResourceUtils;

/**
 * Draws a centred filled circle that pulses larger with input level and then shrinks back to its
 * resting radius.
 */
public class SobrrVisualizerView extends View {
	private RectF bounds = new RectF();
	private Paint paint = new Paint();
	private AnimatorSet radiusAnimator = new AnimatorSet();
	// current radius in pixels
	private float currentRadius;
	// minimum radius expressed in pixels
	private float minRadius;
	// maximum radius that stays within the view bounds expressed in pixels
	private float maxRadius;
	
	public SobrrVisualizerView(Context context) {
		super(context);
		init();
	}

	public SobrrVisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SobrrVisualizerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.dark_theme));
		// Resting radius is half of 150dp, so at density 2 it is 150px.
		minRadius = ResourceUtils.dpToPx(150.0F) / 2.0F;
		//initialize radius to minimal size
		currentRadius = minRadius;
	}
	
	/**
	 * An UNSPECIFIED spec gives 0. AT_MOST and EXACTLY take the full offered size.
	 */
	private int measureWidth(int measureSpec) {
		int measuredWidth = 0;
		
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		switch(specMode) {
			case MeasureSpec.UNSPECIFIED:
				measuredWidth = 0;
				break;
			case MeasureSpec.AT_MOST:
			case MeasureSpec.EXACTLY:
				measuredWidth = specSize;
				break;
		}
		
		return measuredWidth;
	}
	
	private int measureHeight(int measureSpec) {
		int measuredHeight = 0;
		
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		switch(specMode) {
			case MeasureSpec.UNSPECIFIED:
				measuredHeight = 0;
				break;
			case MeasureSpec.AT_MOST:
			case MeasureSpec.EXACTLY:
				measuredHeight = specSize;
				break;
		}
		
		return measuredHeight;
	}
	
	public void animateRadius(float newRadius) {
		if(newRadius <= currentRadius) {
			//only increase size of the radius never decrease it
			return;
		}
		if(newRadius > maxRadius) {
			newRadius = maxRadius;
		}
		else if(newRadius < minRadius) {
			newRadius = minRadius;
		}
		
		if (newRadius != currentRadius) {
			if(radiusAnimator.isRunning()) {
				radiusAnimator.cancel();
			}
			radiusAnimator = new AnimatorSet();
			// Each pulse grows for 100ms and then shrinks to minRadius over 300ms. "CurrentRadius"
			// is found by name through getCurrentRadius and setCurrentRadius, so renaming them
			// stops the animation.
			radiusAnimator.playSequentially(ObjectAnimator.ofFloat(this,
					"CurrentRadius", currentRadius, newRadius).setDuration(100),
					ObjectAnimator.ofFloat(this,
							"CurrentRadius", newRadius, minRadius).setDuration(300));
			radiusAnimator.start();
		}
	}
	
	public void animateToLevel(int newLevel) {
		// Example: level 32768 at density 2 gives 90 * 2 * 1.5 = 270px.
		animateRadius(90 * ResourceUtils.getDensity() * (1 + newLevel / 65536.0f));
	}
	
	public void animateToWaveform(byte[] data) {
		if(data != null) {
			float total = 0;
			//arithmetic mean: add each amplitude to total and divide total by 
			//number of items in the dataset
			for(int i=0;i<data.length;i++) {
				//shift signed byte range into the positive range
				total += (data[i] + 128.0f);
			}
			// Each byte is shifted into 0..255 and the mean is divided by 255. All -128 gives 80dp
			// and all 127 gives 160dp.
			animateRadius(80 * ResourceUtils.getDensity() * (1 + (total / (255.0f * data.length))));
		}
	}
	
	//exposed for animation binding
	public float getCurrentRadius() {
		return currentRadius;
	}
	
	//exposed for animation binding
	public void setCurrentRadius(float newRadius) {
		currentRadius = newRadius;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// At rest nothing is drawn; the circle shows only while it is larger than minRadius.
		if(currentRadius > minRadius) {
			canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, currentRadius, paint);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// maximum radius is determined by the size of the view
		maxRadius = Math.min(w, h) / 2;
	}
}
