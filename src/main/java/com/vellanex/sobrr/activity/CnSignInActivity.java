/*
 * After the base SignInActivity sets up the screen, swaps the verify-before-use fragment into the
 * signin_frame container.
 */
package com.vellanex.sobrr.activity;

import android.os.Bundle;

import com.vellanex.sobrr.R;
import com.vellanex.sobrr.base.activity.SignInActivity;
import com.vellanex.sobrr.fragment.CnVerifyBeforeUseFragment;

import com.vellanex.sobrr.base.util.SobrrActionUtil;

public class CnSignInActivity extends SignInActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // commit only schedules the replacement, so it has not yet run when onCreate returns.
        SobrrActionUtil.getSignInActivityFragmentManager().beginTransaction().replace(R.id.signin_frame,
                new CnVerifyBeforeUseFragment()).commit();
    }
}
