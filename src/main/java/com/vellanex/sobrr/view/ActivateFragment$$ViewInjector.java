/*
 * Binds the views of an ActivateFragment's inflated layout to its fields and hooks its five
 * buttons to click listeners that hold the fragment; reset later clears the same seven fields.
 * inject must run after the layout exists, because every lookup goes through findRequiredView on
 * the given source.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;

import unnamed.FemaleButtonClickListener;
import unnamed.MaleButtonClickListener;
import unnamed.ActivateButtonClickListener;
import unnamed.GoBackButtonClickListener;
import unnamed.ResendButtonClickListener;

public class ActivateFragment$$ViewInjector {
  /**
   * Each lookup uses the quoted description in the error findRequiredView raises when an id is
   * missing, so a layout without any one of these ids stops injection at that point and leaves the
   * later fields unset.
   */
  public static void inject(Finder finder, final com.vellanex.sobrr.view.ActivateFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.code_edittext, "field 'codeText'");
    target.codeText = (EditText) view;
    view = finder.findRequiredView(source, R.id.username_edittext, "field 'usernameText'");
    target.usernameText = (EditText) view;
    // Each button both fills its field and gets a listener built around the target, so a click
    // reaches the fragment's matching pressed method.
    view = finder.findRequiredView(source, R.id.female_button, "field 'femaleButton' and method 'femaleButtonPressed'");
    target.femaleButton = (Button) view;
    view.setOnClickListener(new FemaleButtonClickListener(target));
    view = finder.findRequiredView(source, R.id.male_button, "field 'maleButton' and method 'maleButtonPressed'");
    target.maleButton = (Button) view;
    view.setOnClickListener(new MaleButtonClickListener(target));
    view = finder.findRequiredView(source, R.id.activate_button, "field 'activateButton' and method 'activateButtonPressed'");
    target.activateButton = (Button) view;
    view.setOnClickListener(new ActivateButtonClickListener(target));
    view = finder.findRequiredView(source, R.id.go_back_button, "field 'goBackButton' and method 'goBackButtonPressed'");
    target.goBackButton = (Button) view;
    view.setOnClickListener(new GoBackButtonClickListener(target));
    view = finder.findRequiredView(source, R.id.resend_button, "field 'resendButton' and method 'resendButtonPressed'");
    target.resendButton = (Button) view;
    view.setOnClickListener(new ResendButtonClickListener(target));
  }
  /**
   * Nulls all seven injected fields, including the two text boxes, so the fragment keeps no
   * references to views after its view is torn down.
   */
  public static void reset(com.vellanex.sobrr.view.ActivateFragment target) {
    target.codeText = null;
    target.usernameText = null;
    target.femaleButton = null;
    target.maleButton = null;
    target.activateButton = null;
    target.goBackButton = null;
    target.resendButton = null;
  }
}
