/*
 * Hosts sign-in: onCreate registers this activity's fragment manager with AppState and shows
 * VerifyBeforeUseFragment in signin_frame. Activity results are forwarded to signInFragment when
 * it is set, and to VerifyBeforeUseFragment's static weiboLoginButton.
 */
package com.vellanex.sobrr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.vellanex.sobrr.view.SignInFragment;
import com.vellanex.sobrr.view.VerifyBeforeUseFragment;

import unnamed.FragmentManager;
import unnamed.AppState;

public class SignInActivity extends FragmentActivity {

	SignInFragment signInFragment;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The null check skips forwarding when no sign-in fragment has been assigned.
		if (signInFragment != null)
			signInFragment.onActivityResult(requestCode, resultCode,data);
		
		// weiboLoginButton is static on VerifyBeforeUseFragment and receives every result,
		// whatever the request code.
		VerifyBeforeUseFragment.weiboLoginButton.onActivityResult(requestCode,
				resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.signin_frame);
		
		FragmentManager fragmentManager = getSupportFragmentManager(); // get the FM of SignInActivity

		AppState.initFragmentManager(fragmentManager); // Sobrr: initially, all fragments live here
		// In this activity, the sign in fragment is always the intro fragment,so
		// inflate it.
		fragmentManager.beginTransaction().replace(R.id.signin_frame, new VerifyBeforeUseFragment()).commit();
		// Recorded after the fragment is committed, so AppState points at this activity while
		// sign-in runs.
		AppState.currentActivity=this;

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
