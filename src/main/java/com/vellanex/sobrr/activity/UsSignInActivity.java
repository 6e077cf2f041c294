/*
 * After the base sign-in setup, shows a verification fragment in the sign-in frame.
 */
package com.vellanex.sobrr.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.vellanex.sobrr.R;
import com.vellanex.sobrr.base.activity.SignInActivity;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.fragment.UsVerifyBeforeUseFragment;

public class UsSignInActivity extends SignInActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The transaction comes from the fragment manager that SobrrActionUtil exposes, not from
		// this activity's own getSupportFragmentManager.
		FragmentTransaction fragmentTransaction = SobrrActionUtil.getSignInActivityFragmentManager().beginTransaction();
		UsVerifyBeforeUseFragment verifyFragment = new UsVerifyBeforeUseFragment();
		fragmentTransaction.replace(R.id.signin_frame, verifyFragment).commit();
		
	}
	
}
