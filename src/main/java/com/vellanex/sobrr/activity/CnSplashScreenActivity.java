package com.vellanex.sobrr.activity;

import android.content.Intent;

import com.vellanex.sobrr.CnMainActivity;
import com.vellanex.sobrr.base.activity.SplashScreenActivity;

import unnamed.AccountPreferences;

public class CnSplashScreenActivity extends SplashScreenActivity {
    @Override
    protected void navigateAfterSplash(boolean loggedIn) {
        // Both first-login flags are set on every splash, whether or not the user is logged in.
        AccountPreferences.setFirstLoginToShowShareNotice();
        AccountPreferences.setFirstLoginToShowTutorial();
        if (loggedIn) {
            startActivity(new Intent(CnSplashScreenActivity.this, CnMainActivity.class));
        } else {
            startActivity(new Intent(CnSplashScreenActivity.this, CnSignInActivity.class));
        }
        // Finishing keeps the splash out of the back stack.
        finish();
    }
}
