/*
 * Shows the splash layout and, after 1.5 seconds, tells the subclass whether an account of this
 * app's type already exists, so that it can open the next screen.
 */
package com.vellanex.sobrr.base.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.AccountUtil;

import de.greenrobot.event.EventBus;

public abstract class SplashScreenActivity extends Activity {

    public static final String LOG_TAG = "SplashScreenActivity";

    private final Handler mHandler = new Handler();

    private boolean accountExist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        // Clears sticky events left over from earlier, so screens that register for sticky events
        // later do not receive them.
        EventBus.getDefault().removeAllStickyEvents();
        
        // judge if an account had been created
        AccountManager accMgr = AccountUtil.getMyAccountManager();
        Account[] accounts = accMgr.getAccountsByType(SobrrConstants.getSobrrString(R.string.account_type));

        // Any account of the configured type counts; an empty array means none.
        accountExist = accounts.length > 0;

        // The Handler was created on the main thread, so showNextActivity runs there after the
        // 1500 ms delay.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showNextActivity(accountExist);
            }
        }, 1500);
    }

    /**
     * Shows the next screen depending on whether an account exists.
     * 
     * @param accountExist whether an account has been created
     */
    protected abstract void showNextActivity(boolean accountExist);

}
