/*
 * Hands prebuilt GridViews to a ViewPager, adding a page to the container when it is needed and
 * removing it when the pager drops it. The page view is also the key object, so isViewFromObject
 * is an identity check.
 */
package com.vellanex.sobrr.base.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

/**
 * The pages of the emoji panel, one grid each.
 */
public class ChatEmojiPagerAdapter extends PagerAdapter {

	private final List<GridView> pages;

	public ChatEmojiPagerAdapter(List<GridView> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		GridView page = pages.get(position);
		// The same GridView object is added again each time, which works because destroyItem
		// detaches it first.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
