/*
 * Binds VerifyBeforeUseFragment's phone button, Weibo login button and terms text from a source
 * view. It also attaches a PhoneNumberClickListener built on the target to the phone button,
 * standing in for the @OnClick-bound continueWithPhoneNumber. reset nulls the three fields.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;
import com.sina.weibo.sdk.widget.LoginButton;

import unnamed.PhoneNumberClickListener;

public class VerifyBeforeUseFragment$$ViewInjector
{
  public static void inject(final Finder finder, final com.vellanex.sobrr.view.VerifyBeforeUseFragment target, Object source)
  {
    View view;
    // The description names both the field and the click method, since this one view serves both
    // bindings.
    view = finder.findRequiredView(source, R.id.phone_number_button, "field 'phoneNumberButton' and method 'continueWithPhoneNumber'");
    target.phoneNumberButton = (Button) view;
    // The listener is attached to the found view before the next lookup reassigns the local
    // variable.
    view.setOnClickListener(new PhoneNumberClickListener(target));
    view = finder.findRequiredView(source, R.id.weibo_login_button, "field 'wbLoginButton'");
    target.wbLoginButton = (LoginButton) view;
    view = finder.findRequiredView(source, R.id.terms_conditions_text, "field 'termsConditionsTextView'");
    target.termsConditionsTextView = (TextView) view;
  }

  public static void reset(com.vellanex.sobrr.view.VerifyBeforeUseFragment target)
  {
    target.phoneNumberButton = null;
    target.wbLoginButton = null;
    target.termsConditionsTextView = null;
  }
}
