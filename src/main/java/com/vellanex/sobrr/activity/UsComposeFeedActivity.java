/*
 * Compose screen for this variant, built on the base ComposeFeedActivity. It gives the social
 * share button a Facebook look, makes shareToSocialMedia a no-op and carries a
 * pending-reauthorization flag across recreation. showShareFacebookNotice builds a confirm dialog
 * whose buttons record the user's choice in SobrrSharedPreferences and send an analytics event.
 */
package com.vellanex.sobrr.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vellanex.sobrr.R;
import com.vellanex.sobrr.base.activity.ComposeFeedActivity;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

import java.util.Arrays;
import java.util.List;

public class UsComposeFeedActivity extends ComposeFeedActivity {

	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Restored in onCreate and written back in onSaveInstanceState; nothing else in this class
	 * changes it.
	 */
	private boolean pendingPublishReauthorization = false;
	private static final List<String> PERMISSIONS = Arrays.asList("email", "publish_actions");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Defaults to false when the saved bundle has no entry for this key.
			pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY,false);
		}
		
		socialShareButton.setBackgroundDrawable(SobrrConstants
				.getSobrrDrawerable(R.drawable.facebook_button_selector));
	}

	/**
	 * Both buttons call setFirstLoginToShowShareNotice, so the choice is recorded whichever the
	 * user picks. Only Continue checks the share button and calls setChoseShare.
	 */
	private void showShareFacebookNotice(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(SobrrConstants.getSobrrString(R.string.share_with_facebook_notice_title));
		dialogBuilder.setMessage(SobrrConstants.getSobrrString(R.string.share_with_facebook_notice));
		dialogBuilder.setPositiveButton(SobrrConstants.getSobrrString(R.string.continue_text),  new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
			          // Ok. Proceed.
	        	SobrrSharedPreferences.setFirstLoginToShowShareNotice();
	            dialog.dismiss();
	            socialShareButton.setChecked(true);
	    		SobrrSharedPreferences.setChoseShare();
	            // The two buttons send the same category and action and differ only in the label,
	            // "continue facebook" or "cancel facebook".
	            sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
	            		GoogleAnalyticsTrackerCategory.Action.share_on_SNS_from_tutorial, "continue facebook");
	        }
		});
		dialogBuilder.setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				SobrrSharedPreferences.setFirstLoginToShowShareNotice();
				sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,
						GoogleAnalyticsTrackerCategory.Action.share_on_SNS_from_tutorial, "cancel facebook");
			}
		});

		AlertDialog dialog = dialogBuilder.create();
        // Fonts are applied in onShow because the dialog's title, message and button views only
        // exist once it is shown.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                AlertDialog dialog = (AlertDialog) dialogInterface;
                
                // The title view id is looked up by name in the android package. If no such id
                // exists this yields 0, findViewById returns null, and the check below skips it.
                int alertTitle = getResources().getIdentifier("alertTitle", "id", "android");
                View titleView = dialog.findViewById(alertTitle);
                
                
                if (titleView != null && titleView instanceof TextView) {
                	((TextView) titleView).setTypeface(FontUtil.getRegularTypeFace());
                }
                TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                if(messageView != null){
                	messageView.setTypeface(FontUtil.getRegularTypeFace());
                }
                
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTypeface(FontUtil.getRegularTypeFace());
                
                Button nagativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE );
                nagativeButton.setTypeface(FontUtil.getRegularTypeFace());
            }
        });
        
		dialog.show();
	}

	@Override
	protected void shareToSocialMedia(String imageUrl, String feedLink){
		// Returns at once, so nothing is posted to social media from this screen.
		return;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Adds nothing to the base handling; results are only forwarded.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	}

}
