/*
 * Feeds a ViewPager with one tutorial page per drawable in the static images array, inflating each
 * page when the pager asks for it and removing it when the pager drops it. Only the last page
 * aligns its image to the top and shows the skip button. A click on that button reports to the
 * listener set through setOnSkipListener, if one is set.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;

public class TutorialPageAdapter extends PagerAdapter {
	private static int[] images = { R.drawable.tutorial_1,
			R.drawable.tutorial_2,R.drawable.tutorial_3, R.drawable.tutorial_4 };
	private LayoutInflater mInflater;
	private OnSkipListener listener;

	public TutorialPageAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// Each page is keyed by its own root view, which is why instantiateItem returns the view
		// it just added.
		return view == o;
	}


	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = mInflater.inflate(R.layout.tutorial_image, container, false);
		ImageView img = (ImageView) v.findViewById(R.id.tutorial_mage);
		TextView skipButton = (TextView)v.findViewById(R.id.skip_button);
		img.setImageResource(images[position]);
		// With four images, only position 3 counts as the last page.
		if (position == (getCount() - 1)){
			img.setScaleType(ImageView.ScaleType.FIT_START);
			skipButton.setVisibility(View.VISIBLE);

		}else{
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			skipButton.setVisibility(View.INVISIBLE);
		}

		skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so a listener set after the page
                // was built still gets the call; with none set the click does nothing.
                if (listener != null) {
                    listener.OnSkip();
                }
            }
        });

		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public void setOnSkipListener(OnSkipListener listener){
		this.listener = listener;
	}

	public interface OnSkipListener{
		void OnSkip();
	}
}
