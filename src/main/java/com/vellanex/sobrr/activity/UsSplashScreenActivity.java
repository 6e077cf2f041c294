/*
 * Leaves the splash screen for either the main screen or sign-in, after setting the first-login
 * flags.
 */
package com.vellanex.sobrr.activity;

import android.content.Intent;

import com.vellanex.sobrr.UsMainActivity;
import com.vellanex.sobrr.base.activity.SplashScreenActivity;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

public class UsSplashScreenActivity extends SplashScreenActivity {

	@Override
	protected void showNextActivity(boolean showMain){
		// Both flags are set on either path, before any next screen starts.
		SobrrSharedPreferences.setFirstLoginToShowShareNotice();
		SobrrSharedPreferences.setFirstLoginToShowTutorial();
		if(showMain){
			Intent intent = new Intent(this , UsMainActivity.class);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this , UsSignInActivity.class);
			startActivity(intent);
		}
		// Finishing removes the splash from the back stack, so Back cannot return to it.
		finish();
	}

}
