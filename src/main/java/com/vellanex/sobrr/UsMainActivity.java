/*
 * Main tabbed screen for this app variant, built on the base MainActivity. It supplies the
 * variant's tab fragments, location manager, sign-in screen and compose screen through overridden
 * hooks. On creation it starts a worker thread that checks Google Play Services. If they are
 * usable, the thread registers for GCM push messages when no registration id is stored yet. The id
 * is kept in SobrrSharedPreferences and sent to the server through NetworkUtil.
 */
package com.vellanex.sobrr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.vellanex.sobrr.activity.UsComposeFeedActivity;
import com.vellanex.sobrr.activity.UsSignInActivity;
import com.vellanex.sobrr.base.activity.MainActivity;
import com.vellanex.sobrr.base.constants.SobrrCameraUsedConstants;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.fragment.ChatListFragment;
import com.vellanex.sobrr.base.fragment.CrewFragment;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.fragment.UsProfileFragment;
import com.vellanex.sobrr.fragment.UsVibeFragment;
import com.vellanex.sobrr.util.UsLocationManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.List;

public class UsMainActivity extends MainActivity {

	/**
	 * Request code handed to the Play Services error dialog, so the result of the user's fix comes
	 * back to onActivityResult under this code.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Returns at once; the availability check and any GCM registration run on their own
		// thread.
		checkPlayServices();

	}
	
	@Override
	protected void initFragments(){
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			// After the activity is recreated, the fragment manager already holds the restored tab
			// fragments. Reusing them here keeps a second copy of each tab from being created.
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for (Fragment f : fragments) {
				if(f instanceof UsVibeFragment){
					vibingContent = (UsVibeFragment) f;
				}else if(f instanceof ChatListFragment){
					chatContent = (ChatListFragment) f;
				}else if(f instanceof CrewFragment){
					crewContent = (CrewFragment) f;
				}else if(f instanceof UsProfileFragment){
					profileContent = (UsProfileFragment) f;
				}
			}

			if (vibingContent == null) {
				vibingContent = new UsVibeFragment();
			}

		}
		// Each tab field that is still null, on a first launch or when no matching fragment was
		// restored, gets a fresh instance.
		if (vibingContent == null) {
			vibingContent = new UsVibeFragment();
		}
		if (crewContent == null) {
			crewContent = new CrewFragment();
		}
		if (chatContent == null) {
			
			chatContent = new ChatListFragment();
		}
		if (profileContent == null) {
			profileContent = new UsProfileFragment();
		}
				
	}
	
	/**
	 * Removes every attached fragment except the four tab fragments, so only the tabs remain.
	 */
	public void popupAllSublayerFragments(){
		
		FragmentManager manager = getSupportFragmentManager();
		List<Fragment> fragments = manager.getFragments();
		if (fragments != null) {
			for (Fragment f : fragments) {
				if (f != null) {
					String fragmentName = f.getClass().getSimpleName();
					// The match is on the exact simple class name, so a subclass of a tab fragment
					// with a different name is removed too.
					if ((!fragmentName.equals("UsVibeFragment"))
							&& (!fragmentName.equals("ChatListFragment"))
							&& (!fragmentName.equals("CrewFragment"))
							&& (!fragmentName.equals("UsProfileFragment"))) {
						FragmentTransaction transaction = manager.beginTransaction();
						transaction.remove(f);
						// Each removal is its own transaction. commitAllowingStateLoss lets this
						// run even after the activity's state has been saved, where a plain commit
						// would throw.
						transaction.commitAllowingStateLoss();
					}

				}
			}
		}
		
	}

	@Override
	protected void initLocationManager(){
		// The singleton is fetched and saved only the first time, while the field is still null.
		if(locationManager == null){
			locationManager = UsLocationManager.getInstance();
			saveLocationManager();
		}
	}
	
	@Override
	protected void getSocialMediaAvatar(){
		// Weibo accounts use the avatar URL stored at sign-in. Facebook accounts build a Graph
		// picture URL from the member's social media id. Any other account type fetches no avatar.
		if (SobrrSharedPreferences.getAccountType().equals("weibo")) {
			NetworkUtil.getSocialMediaAvatar(SobrrSharedPreferences.getThirdAvatarUrl());
		}else if(SobrrSharedPreferences.getAccountType().equals("facebook")){
			NetworkUtil.getSocialMediaAvatar("https://graph.facebook.com/"+ MemberController.getMe().getSocial_media_id()+"/picture?type=large");
		}
	}

	@Override
	public void composeVibing(Intent data){		
		// The picked image arrives as the result intent's data URI; with no URI the compose screen
		// is not opened.
		Uri selectedImageUri = data.getData();
		if (selectedImageUri != null) {
			Intent intent = new Intent();
			intent.setClass(this, UsComposeFeedActivity.class);
			intent.setData(selectedImageUri);
			startActivityForResult(intent, SobrrCameraUsedConstants.COMPOSE_VIBING_REQUEST_CODE);
		}
	}

	@Override
	protected Intent getSignInActivityIntent(){
		return new Intent(this , UsSignInActivity.class);
	}

	// ================ Push Notification Service - GCM ==================
	GoogleCloudMessaging gcm;
	String regId;
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private void checkPlayServices() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This runs off the UI thread, so anything that touches views has to be posted
				// back with runOnUiThread.
				final int resultCode = GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(UsMainActivity.this);
				if (resultCode != ConnectionResult.SUCCESS) {
					if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
						// The dialog is skipped while nowIsWithin24HrsAfterDate holds for the last
						// reminder time. The time is updated right after the dialog is posted, so
						// later launches inside that window stay quiet.
						if(!SobrrConstants.nowIsWithin24HrsAfterDate(SobrrSharedPreferences.getRecentUpdateGooglePlayReminderTime())){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									GooglePlayServicesUtil.getErrorDialog(
											resultCode, UsMainActivity.this,
											PLAY_SERVICES_RESOLUTION_REQUEST)
											.show();
								}
							});
							SobrrSharedPreferences.setRecentUpdateGooglePlayReminderTime(SobrrConstants.getNow());
						}
					} else {
						// The device cannot fix the problem, so the activity is closed; the log
						// line below still runs on this path as well.
						Log.i("", "This device is not supported.");
						finish();
					}
					Log.i("", "No valid Google Play Services APK found.");
				}else{
					
					// if Play Services are supported on the device, then we will register the GCM (push notification) service
					gcm = GoogleCloudMessaging.getInstance(UsMainActivity.this);
					// Registration is attempted only when the stored id is empty; otherwise the id
					// saved earlier is reused.
					regId = getRegistrationId();
					if (regId.isEmpty()) {
						// registration blocks, so it stays on this worker thread
						registerInBackground();
					}
				}
			}
		}).start();

	}

	private String getRegistrationId() {
		return SobrrSharedPreferences.getGcmRegistrationId();
	}

	private void storeRegistrationId(String regId) {
		Log.i("", "Save regID is: " + regId);
		SobrrSharedPreferences.setGcmRegistrationId(regId);
	}

	/**
	 * Runs on the caller's thread and blocks on gcm.register. In this file it is called only from
	 * the worker thread in checkPlayServices.
	 */
	private void registerInBackground() {
		try {
			// Falls back to the base class's mContext when gcm was not already set.
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(mContext);
			}
			regId = gcm.register(SENDER_ID);
			// The token goes to the server only when registration returned a non-empty id, but the
			// id is stored either way.
			if (!regId.isEmpty()) {
				NetworkUtil.updateDeviceToken(regId, "");
			}
			// Persist the regID - no need to register again.
			storeRegistrationId(regId);
		} catch (IOException e) {
			// On IOException nothing is stored, so the stored id keeps its old value and
			// registration is tried again on a later launch.
			Log.e("register gcm error :", e.getMessage());
		}
	}

}
