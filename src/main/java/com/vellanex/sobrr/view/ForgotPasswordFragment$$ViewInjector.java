/*
 * Binds ForgotPasswordFragment's code and password fields and its three buttons. Each button gets
 * a listener holding the fragment, matching the method its description names: confirm, go back or
 * resend. reset sets all five fields to null.
 */
package com.vellanex.sobrr.view;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;

import unnamed.ConfirmClickListener;
import unnamed.BackClickListener;
import unnamed.ResendClickListener;

public class ForgotPasswordFragment$$ViewInjector {
  public static void inject(Finder finder, final com.vellanex.sobrr.view.ForgotPasswordFragment target, Object source) {
    target.codeText = (android.widget.EditText) finder.findRequiredView(source, R.id.code_text, "field 'codeText'");
    target.passwordText = (android.widget.EditText) finder.findRequiredView(source, R.id.password_text, "field 'passwordText'");
    // One View variable is reused so each button is both stored in its field and given its
    // listener.
    android.view.View view;
    // findRequiredView fails with the quoted description when the id is absent from the source.
    view = finder.findRequiredView(source, R.id.confirm_button, "field 'confirmButton' and method 'confirmButtonPressed'");
    target.confirmButton = (android.widget.Button) view;
    view.setOnClickListener(new ConfirmClickListener(target));
    view = finder.findRequiredView(source, R.id.go_back_button, "field 'goBackButton' and method 'goBackButtonPressed'");
    target.goBackButton = (android.widget.Button) view;
    view.setOnClickListener(new BackClickListener(target));
    view = finder.findRequiredView(source, R.id.resend_button, "field 'resendButton' and method 'resendButtonPressed'");
    target.resendButton = (android.widget.Button) view;
    view.setOnClickListener(new ResendClickListener(target));
  }

  public static void reset(com.vellanex.sobrr.view.ForgotPasswordFragment target) {
    target.codeText = null;
    target.passwordText = null;
    target.confirmButton = null;
    target.goBackButton = null;
    target.resendButton = null;
  }
}
