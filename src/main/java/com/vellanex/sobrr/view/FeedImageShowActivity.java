/*
 * Popup activity that shows a feed post's image and body text, both read from AppState. onCreate
 * removes the title bar, binds the views, sizes and places the image, sets
 * AppState.feedImageShowing and stores itself in feedImageActivity. Tapping the image or stopping
 * the activity runs finishActivity, which sets feedImageClosed, clears feedImageShowing and
 * finishes.
 */
package com.vellanex.sobrr.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.vellanex.sobrr.R;

import unnamed.AppState;
import unnamed.FontManager;
import unnamed.ResourceUtils;

/**
 * Popup activity to show full sized version of a feed post image.
 */
public class FeedImageShowActivity extends Activity {

	@InjectView(R.id.feed_image_view_show_layout) RelativeLayout showLayout;
	@InjectView(R.id.popup_window_feed_image_view) ImageView feedImageView;
	@InjectView(R.id.popup_window_feed_body) TextView feedBody;

    private void populateViews() {
		RelativeLayout.LayoutParams imageViewLayoutParams 
			= (RelativeLayout.LayoutParams) feedImageView.getLayoutParams();
		// The image is square, getImageSize on both sides.
		imageViewLayoutParams.width = ResourceUtils.getImageSize();

		imageViewLayoutParams.height = ResourceUtils.getImageSize();
		feedImageView.setLayoutParams(imageViewLayoutParams);
		
		// placed a third of the way down the free vertical space
		feedImageView.setY(
			(ResourceUtils.getScreenHeight() 
			 - ResourceUtils.getImageSize()) / 3 );
		
		// With no URL set, nothing is loaded into the image view.
		if (AppState.feedImageUrl != null) { 
			AppState.getImageLoader().a(AppState.feedImageUrl)
				.a(R.drawable.official_background)
				.a(feedImageView);
		}

		feedBody.setTypeface(FontManager.getTypeface());
        feedBody.setText(AppState.feedBodyText);
        // Makes links in the body text respond to taps.
        feedBody.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@OnClick(R.id.popup_window_feed_image_view) 
	public void finishActivity() {
		AppState.feedImageClosed = true;
		AppState.feedImageShowing = false;
		finish();
	}	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feed_image_click_popup_layout);
		ButterKnife.inject(this);

        populateViews();

		AppState.feedImageShowing = true;
		
		AppState.feedImageActivity = this;
    }
	
	@Override
	protected void onStop() {
		// Leaving the activity by any route also finishes it, so the AppState flags are reset even
		// without a tap.
		finishActivity();
		super.onStop();
	}
}
