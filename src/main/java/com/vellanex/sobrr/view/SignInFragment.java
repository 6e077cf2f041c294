/*
 * Signs a user in with a country code, a phone number and a password. The code is first taken from
 * the SIM, then the network, then the default locale, falling back to US, and it can be changed
 * through a CountryPicker added to the sign-in frame. Text watchers added in onActivityCreated
 * call refreshContinueButton, which enables the continue button once the inputs look complete.
 * Continue validates again and calls ApiClient.signIn, and forgot-password calls
 * ApiClient.requestPasswordReset. Both send the displayed code followed by the digits of the typed
 * number.
 */
package com.vellanex.sobrr.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.vellanex.sobrr.R;
import com.vellanex.sobrr.view.countrypicker.CountryPicker;

import java.util.Locale;

import unnamed.ApiClient;
import unnamed.ButtonStyler;
import unnamed.CountryUtils;
import unnamed.ErrorMessage;
import unnamed.PasswordTextWatcher;
import unnamed.PhoneTextWatcher;
import unnamed.ResetPasswordCallback;
import unnamed.ResourceUtils;
import unnamed.SignInCallback;
import unnamed.CountryPickerListener;
import unnamed.ToastUtils;
import unnamed.ay;

public class SignInFragment extends Fragment {
	@InjectView(R.id.country_code_label) TextView countryCodeLabel;
	@InjectView(R.id.phone_number_layout) LinearLayout phoneNumberLayout;
	@InjectView(R.id.country_code_text) public TextView countryCodeText;
	@InjectView(R.id.phone_number_text) EditText phoneNumberText;
	@InjectView(R.id.password_text) EditText passwordText;
	@InjectView(R.id.continue_button) public Button continueButton;
	@InjectView(R.id.signin_progress) public ProgressBar signInProgress;
	
	/**
	 * A single picker instance is kept and reused on every press of the country label.
	 */
	private CountryPicker countryPicker = new CountryPicker();
	private Locale locale = Locale.getDefault();
	
	/**
	 * Prefixes the displayed country code: code "+1" and digits "4155550123" give "+14155550123".
	 */
	private String buildFullNumber(String userName) {
		return (String.format("%s%s", countryCodeText.getText(), userName));
	}
	
	public static Locale setLocale(SignInFragment fragment, Locale locale) {
		fragment.locale = locale;
		return locale;
	}
	
	private void updateContinueButton() {
		boolean enabled = false;
		// For "+1" the number must fill the formatted pattern exactly. "(415) 555-0123" is 14
		// characters, and every other country only needs a non-empty number. Both cases also need
		// a password of at least 3 characters.
		if(countryCodeText.getText().equals("+1")) {
			//formatted US numbers such as (xxx) xxx-xxxx are 14 characters long
			enabled = (phoneNumberText.getText().length() == 14) && (passwordText.getText().length() >= 3);
		}
		else {
			//other countries can ignore the formatting rules
			enabled = (phoneNumberText.getText().length() != 0) && (passwordText.getText().length() >= 3);
		}
		if(!enabled) {
			ButtonStyler.setEnabledStyle(continueButton, false);
		}
		else {
			ButtonStyler.setEnabledStyle(continueButton, true);
		}
	}
	
	public static void refreshContinueButton(SignInFragment fragment) {
		fragment.updateContinueButton();
	}
	
	public static void showCountryLabel(SignInFragment fragment, String country, String code) {
		fragment.setCountryLabel(country, code);
	}
	
	/**
	 * A bare "+" code shows only the country name; otherwise the label reads like "United States
	 * (+1)".
	 */
	private void setCountryLabel(String country, String code) {
		if(code.equals("+")) {
			//fallback behavior does not show +
			countryCodeLabel.setText(country);
		}
		else {
			countryCodeLabel.setText(country + " (" + code + ")");
		}
	}
	
	/**
	 * Returns an upper-case ISO country code, falling back from the SIM to the network to the
	 * default locale. The locale's country can itself be empty, and the caller handles that.
	 */
	private String getDeviceCountry() {
		TelephonyManager manager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		//first try the simcard's country
		String countryCode = manager.getSimCountryIso().toUpperCase();
		if(countryCode != null && !countryCode.equals("")) {
			return countryCode;
		}
		//next try the network's country
		countryCode = manager.getNetworkCountryIso().toUpperCase();
		if(countryCode != null && !countryCode.equals("")) {
			return countryCode;
		}
		//last assume that the application locale's country is correct
		return Locale.getDefault().getCountry();
	}
	
	@OnClick(R.id.continue_button)
	public void continueButtonPressed() {
		// Every non-digit is stripped, so "(415) 555-0123" becomes "4155550123", and a "+1" number
		// must have exactly 10 digits.
		String unformattedMobile = phoneNumberText.getText().toString().replaceAll("\\D+","");
		if(countryCodeText.getText().toString().equals("+1") && unformattedMobile.length() != 10) {
			//show US mobile validation error
			ToastUtils.show(ErrorMessage.Phone_Digits_Error);
			phoneNumberText.requestFocus();
		}
		else {
			String password = passwordText.getText().toString();
			if(password.length() < 3) {
				//show password length error
				ToastUtils.show(ErrorMessage.Password_Length_Error);
				passwordText.requestFocus();
			}
			else {
				// The progress bar is shown and the button disabled before the request starts, so
				// a second tap cannot send a duplicate sign-in.
				signInProgress.setVisibility(View.VISIBLE);
				continueButton.setEnabled(false);
				String mobile = buildFullNumber(unformattedMobile);
				// The callback is given the full number and password along with the fragment.
				ApiClient.signIn(mobile, password, new SignInCallback(this, mobile, password));
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
			}
		}
	}
	
	@OnClick(R.id.country_code_label)
	public void countryCodeLabelPressed() {
		ResourceUtils.hideKeyboard(countryCodeLabel);
		//show the country picker in the sign in frame and keep it on the back stack
		ay transaction = getActivity().g().a();
		transaction.a(R.id.signin_frame, countryPicker);
		transaction.a((String) null);
		transaction.a();
	}
	
	@OnClick(R.id.forgot_password_button)
	public void forgotPasswordButtonPressed() {
		String unformattedMobile = phoneNumberText.getText().toString().replaceAll("\\D+", "");
		// This uses the same US digit check as sign-in but needs no password, and no progress is
		// shown for the reset request.
		if(countryCodeText.getText().toString().equals("+1") && unformattedMobile.length() != 10) {
			//show validation error
			ToastUtils.show(ErrorMessage.Reset_Passsword_US_Number_Error);
			phoneNumberText.requestFocus();
		}
		else {
			String mobile = buildFullNumber(unformattedMobile);
			ApiClient.requestPasswordReset(mobile, new ResetPasswordCallback(this, mobile));
		}
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The views exist by this point, so the code, label and listeners can be set here.
        super.onActivityCreated(savedInstanceState);
        //use the device's country, or US when unknown
        String deviceCountry = getDeviceCountry();
        // An empty or missing device country falls back to "US".
        if(deviceCountry == null || deviceCountry.equals("")) {
        	deviceCountry = "US";
        }
        String deviceCountryCode = CountryUtils.getCountryCode(deviceCountry);
        countryCodeText.setText(deviceCountryCode);
        // The label shows the locale's display name for the country.
        locale = new Locale("en", deviceCountry);
        setCountryLabel(locale.getDisplayCountry(), deviceCountryCode);
        //set listener for the country picker
        countryPicker.setListener(new CountryPickerListener(this));
        //listener for mobile number
    	phoneNumberText.addTextChangedListener(new PhoneTextWatcher(this));
        //listener for password input
        passwordText.addTextChangedListener(new PasswordTextWatcher(this));
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent, and the progress bar starts hidden until a
		// sign-in request is sent.
		View view = inflater.inflate(R.layout.signin_fragment, null);
		ButterKnife.inject(this, view);
		signInProgress.setVisibility(View.GONE);
		//listener for mobile number
        phoneNumberText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}
	
	
}
