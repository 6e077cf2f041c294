/*
 * Binds the sign-in form's seven views into the fragment's fields and attaches three click
 * listeners, each built with the fragment as its target. reset nulls the seven fields but leaves
 * the listeners on their views.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;

import unnamed.ContinueClickListener;
import unnamed.CountryLabelClickListener;
import unnamed.ForgotPasswordClickListener;

public class SignInFragment$$ViewInjector {
  public static void inject(Finder finder, final com.vellanex.sobrr.view.SignInFragment target, Object source) {
    View view;
    // The country label is both stored and clickable, and the listener receives the fragment that
    // owns countryCodeLabelPressed.
    view = finder.findRequiredView(source, R.id.country_code_label, "field 'countryCodeLabel' and method 'countryCodeLabelPressed'");
    target.countryCodeLabel = (TextView) view;
    view.setOnClickListener(new CountryLabelClickListener(target));
    view = finder.findRequiredView(source, R.id.phone_number_layout, "field 'phoneNumberLayout'");
    target.phoneNumberLayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.country_code_text, "field 'countryCodeText'");
    target.countryCodeText = (TextView) view;
    view = finder.findRequiredView(source, R.id.phone_number_text, "field 'phoneNumberText'");
    target.phoneNumberText = (EditText) view;
    view = finder.findRequiredView(source, R.id.password_text, "field 'passwordText'");
    target.passwordText = (EditText) view;
    // The continue button is stored so the fragment can restyle and disable it, and its click goes
    // to continueButtonPressed.
    view = finder.findRequiredView(source, R.id.continue_button, "field 'continueButton' and method 'continueButtonPressed'");
    target.continueButton = (Button) view;
    view.setOnClickListener(new ContinueClickListener(target));
    view = finder.findRequiredView(source, R.id.signin_progress, "field 'signInProgress'");
    target.signInProgress = (ProgressBar) view;
    // The forgot-password button is only given a click listener and is never stored in a field.
    view = finder.findRequiredView(source, R.id.forgot_password_button, "method 'forgotPasswordButtonPressed'");
    view.setOnClickListener(new ForgotPasswordClickListener(target));
  }

  public static void reset(com.vellanex.sobrr.view.SignInFragment target) {
    target.countryCodeLabel = null;
    target.phoneNumberLayout = null;
    target.countryCodeText = null;
    target.phoneNumberText = null;
    target.passwordText = null;
    target.continueButton = null;
    target.signInProgress = null;
  }
}
