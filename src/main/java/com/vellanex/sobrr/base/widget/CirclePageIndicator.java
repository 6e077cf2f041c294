/*
 * Draws one dot per page of the attached ViewPager and fills the dot of the current page.
 * setViewPager makes this view the pager's page-change listener. onPageSelected then updates
 * currentPage and redraws, and each pager callback is passed on to the listener given through
 * setOnPageChangeListener. Nothing is drawn until a pager with an adapter is attached.
 */
package com.vellanex.sobrr.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.vellanex.sobrr.base.constants.SobrrConstants;

/**
 * A row of circles under a ViewPager, one a page, the current one filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		float radius = SobrrConstants.dpToPixels(4);
		// Dot centres are four radii apart, which leaves a gap of two radii between dots.
		float step = radius * 4;
		// Centres the row. With width 300 px, a radius of 8 px and 3 pages, step is 32 and left is
		// (300 - 64) / 2 = 118, so the centres fall at 118, 150 and 182.
		float left = (getWidth() - step * (count - 1)) / 2;
		for (int i = 0; i < count; i++) {
			// The paint is shared by every dot, so its style is set again for each one.
			paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setColor(Color.DKGRAY);
			canvas.drawCircle(left + i * step, getHeight() / 2f, radius, paint);
		}
	}

	@Override
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		// This replaces any listener already on the pager. A caller that wants page events must
		// pass its listener through setOnPageChangeListener on this view.
		viewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager viewPager, int initialPosition) {
		setViewPager(viewPager);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Needs setViewPager to have been called first, because viewPager is null until then.
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
