/*
 * Base activity that gives subclasses a custom action bar with a back arrow, registration with
 * AppManager for the activity's lifetime, themed overscroll glow and a slide transition on finish.
 * onCreate builds the action bar before a subclass calls setContentView, so the protected view
 * fields are ready for it. exit and the SignOutEvent handler both end in finish.
 */
package com.vellanex.sobrr.base.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.event.SignOutEvent;
import com.vellanex.sobrr.base.exceptions.AppManager;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;

public class SobrrBasicActivity extends Activity{
	
	protected ImageView actionBarIcon;
	
	protected TextView actionBarTitle;
	
	protected TextView actionBarRightText;
	
	protected ImageView actionBarRightIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Paired with finishTargetActivity in onDestroy, so AppManager holds this activity only
		// while it exists.
		AppManager.getAppManager().addActivity(this);
		
		initActionBar();
		
		changeScrollingColor();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Resets the notifier of the app's EMHelper each time a screen comes back to the
		// foreground.
		SobrrActionUtil.getSobrrAppInstance().getEMHelper().getNotifier().reset();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		AppManager.getAppManager().finishTargetActivity(this);
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		
		// Applied after super.finish so the closing screen slides out to the right while the
		// previous one slides in from the left.
		overridePendingTransition(R.anim.activity_left_in,
				R.anim.activity_right_out);
	}
	
	public void exit() {
		finish();
	}
	
	/**
	 * Delivered by EventBus only to subclasses that register themselves; any registered screen
	 * then closes on sign-out.
	 */
	public void onEvent(SignOutEvent event){
		exit();
	}
	
private void initActionBar() {
		
		View cView = getLayoutInflater().inflate(R.layout.main_action_layout, null);
		
		// The shared layout also holds notification, red-dot and filter views; hiding them leaves
		// only the back arrow, title and right-side controls.
		cView.findViewById(R.id.action_bar_notif_icon).setVisibility(View.INVISIBLE);
		
		// The field is an ImageView but the cast is to ImageButton, so the layout view must be an
		// ImageButton.
		actionBarIcon = (ImageButton) cView
						.findViewById(R.id.action_bar_back_icon);
		actionBarIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		actionBarIcon.setVisibility(View.VISIBLE);
		cView.findViewById(R.id.red_dot_view).setVisibility(View.GONE);
		cView.findViewById(R.id.action_bar_vibing_filter_indicator).setVisibility(View.GONE);
		
		actionBarTitle = (TextView) cView
				.findViewById(R.id.action_bar_title);
		actionBarTitle.setTypeface(FontUtil.getRegularTypeFace());
		
		actionBarRightText = (TextView)cView.findViewById(R.id.action_bar_right_text);
		actionBarRightIcon = (ImageView) cView.findViewById(R.id.action_bar_right_icon);
		

		// getActionBar returns null when the theme has no action bar; the fields above are set
		// either way, so subclasses can still use them.
		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setCustomView(cView);

			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}
	
	private void changeScrollingColor() {
		int glowDrawableId = this.getResources().getIdentifier(
				"overscroll_glow", "drawable", "android");

		// getIdentifier returns 0 when the platform has no drawable by that name, so each tint is
		// skipped where it does not exist.
		if (glowDrawableId != 0) {
			Drawable androidGlow = this.getResources().getDrawable(
					glowDrawableId);

			// SRC_ATOP keeps the drawable's shape and alpha but paints it in the theme color.
			androidGlow.setColorFilter(this.getResources().getColor(
					R.color.theme), PorterDuff.Mode.SRC_ATOP);
		}

		int edgeDrawableId = this.getResources().getIdentifier(
				"overscroll_edge", "drawable", "android");

		if (edgeDrawableId != 0) {
			Drawable androidEdge = this.getResources().getDrawable(
					edgeDrawableId);

			androidEdge.setColorFilter(this.getResources().getColor(
					R.color.theme), PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	/**
	 * Unlike finish, both the entering and the exiting animation come from the right; subclasses
	 * call it themselves.
	 */
	protected void setAnimation() {
		overridePendingTransition(R.anim.activity_right_in,
				R.anim.activity_right_out);
	}
	
	protected void setActionBarTitle(String title) {
		actionBarTitle.setText(title);
	}
	
	protected void setActionBarIcon(int imageId) {
		actionBarIcon.setImageResource(imageId);
	}
	
	protected void sendClickTracker(GoogleAnalyticsTrackerCategory category, GoogleAnalyticsTrackerCategory.Action action, String trackerLabel) {
		SobrrActionUtil.getSobrrAppInstance().sendTracker(category, action, trackerLabel);
	}
}
