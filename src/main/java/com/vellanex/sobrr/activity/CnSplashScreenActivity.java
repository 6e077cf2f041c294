/*
 * Routes the user on from the splash screen: a logged-in user goes to CnMainActivity and anyone
 * else to CnSignInActivity. The splash activity then finishes, so back does not return to it.
 */
package com.vellanex.sobrr.activity;

import android.content.Intent;

import com.vellanex.sobrr.CnMainActivity;
import com.vellanex.sobrr.base.activity.SplashScreenActivity;

import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

public class CnSplashScreenActivity extends SplashScreenActivity {
    @Override
    protected void showNextActivity(boolean loggedIn) {
        // Both first-login flags are set on every call, before either screen opens.
        SobrrSharedPreferences.setFirstLoginToShowShareNotice();
        SobrrSharedPreferences.setFirstLoginToShowTutorial();
        if (loggedIn) {
            startActivity(new Intent(CnSplashScreenActivity.this, CnMainActivity.class));
        } else {
            startActivity(new Intent(CnSplashScreenActivity.this, CnSignInActivity.class));
        }
        finish();
    }
}
