/*
 * Holds the minimum password length and a helper that restyles a sign-in action button whenever
 * the form's validity changes.
 */
package com.vellanex.sobrr.base.constants;

import android.widget.Button;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.util.SobrrActionUtil;

public class SignInUIConstants {

    public static final int MIN_PASSWORD_LENGTH = 3;

    /**
     * Reads colors and drawables from the application instance, so any caller holding a Button can
     * use it. Each call sets both the text color and the background, which lets the button switch
     * back and forth between the valid and invalid looks.
     */
    public static void changeActionButtonColor(Button actionButton, boolean isFormValid) {
        if (isFormValid) {
            actionButton.setTextColor(SobrrActionUtil.getSobrrAppInstance().getResources()
                    .getColor(R.color.black));
            actionButton.setBackgroundDrawable(SobrrActionUtil.getSobrrAppInstance().getResources()
                    .getDrawable(R.drawable.signin_continue_highlighted));

        } else {
            actionButton.setTextColor(SobrrActionUtil.getSobrrAppInstance().getResources()
                    .getColor(R.color.theme));
            actionButton.setBackgroundDrawable(SobrrActionUtil.getSobrrAppInstance().getResources()
                    .getDrawable(R.drawable.signin_continue));
        }
    }
}
