/*
 * Collects a dialling code, phone number and password and sends them as one request that either
 * signs in an existing member or starts sign-up. Views are bound in onCreateView;
 * onActivityCreated then seeds the dialling code from the SIM, network or locale country and
 * attaches the phone and password watchers. Text watchers keep the '+' prefix, the country label,
 * formatting for +1 and +86 numbers and the continue button's look in step with the input. Network
 * callbacks swap in the activate, verify-phone or forgot-password fragment through the sign-in
 * activity's fragment manager, or open the tutorial after a plain sign-in.
 */
package com.vellanex.sobrr.base.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.SignInActivity;
import com.vellanex.sobrr.base.activity.TutorialActivity;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SignInUIConstants;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.SignInEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.PhoneNumberUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.widget.countrypicker.Country;
import com.vellanex.sobrr.base.widget.countrypicker.CountryPicker;
import com.vellanex.sobrr.base.widget.countrypicker.CountryPickerListener;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInFragment extends Fragment {

	// Setup the country picker
	private CountryPicker countryPicker = new CountryPicker();
	/**
	 * Replaced with an "en" locale for the detected or picked country; onActivityCreated reads its
	 * display country name for the label.
	 */
	private Locale currentLocale = Locale.getDefault();
	/**
	 * Filled once in initContentView and scanned by the country code watcher to turn a typed
	 * dialling code back into a country name.
	 */
	private List<Country> countryList;
	
	// Views in this fragment
	TextView countryCodeLabel;
	LinearLayout phoneNumberLayout;
	EditText countryCodeText, phoneNumberText;
	EditText passwordText;
	Button continueButton;
	ProgressBar signInProgress;
	Button forgotPasswordButton;
	
	/**
	 * True only while changePhoneForUS writes its own formatted text, so the onTextChanged call
	 * that the write triggers returns without formatting again.
	 */
	private boolean changeByPhone = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.signin_fragment, container, false);
		
		initContentView(view);
		
		// put an indeterminate progress indicator in the content area
		signInProgress.setVisibility(View.GONE);
		
		// Use PhoneNumberFormattingTextWatcher in android.telephony
		// to format the display of the phone number
		phoneNumberText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		// title for this page
		getActivity().setTitle(R.string.join_sobrr);
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Both the activity and its action bar can be null here, so each is checked before the bar
		// is shown again.
		if (getActivity() != null && getActivity().getActionBar() != null) {
			getActivity().getActionBar().show();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// get the country code of current location
		String currentCountryCode = this.getCurrentCountryCode();
		// getCurrentCountryCode can come back empty when SIM, network and locale all lack a
		// country, so US is the default.
		if (currentCountryCode == null || currentCountryCode.equals("")) {
			currentCountryCode = "US";
		}
		// get the phone code of current location
		String code = PhoneNumberUtil.getCountryCode(currentCountryCode);
		// Setting this text fires the country code watcher from initContentView, which already
		// labels the country from the dial code; the label is then set again below from the
		// locale's country name.
		countryCodeText.setText(code);
		
		// get the country name of current location
		currentLocale = new Locale("en", currentCountryCode);
		String country = currentLocale.getDisplayCountry();
		
		// set the label to show current country
		setupCountryCodeLabel(country, code);
		
		// A choice in the picker updates the locale, dial code, label and button look; writing the
		// dial code also clears any typed phone number through the country code watcher.
		countryPicker.setListener(new CountryPickerListener() {
			
			@Override
			public void onSelectCountry(String name, String code) {
				
				// set the new locale
				currentLocale = new Locale("en", code);
				
				String dialCode = PhoneNumberUtil.getCountryCode(code);
				
				countryCodeText.setText(dialCode);
				
				setupCountryCodeLabel(name, dialCode);
				
				updateContinueButtonColor();
			}
		});
		
		// Runs alongside the PhoneNumberFormattingTextWatcher added in onCreateView; for +86 and
		// +1 the methods below rewrite the whole field, and other codes keep whatever that watcher
		// produces.
		phoneNumberText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The dial code is compared as exact text, so "+1" matches while "+12" does not.
				if (countryCodeText.getText().toString().equals("+86")) {
					
					changePhoneForCN(s+"", start, before);
					
				} else if (countryCodeText.getText().toString().equals("+1")) {
					
					changePhoneForUS(s+"", start, before);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

				// set continue button color every time Phone text changes
				updateContinueButtonColor();
			}
		});
		
		// The password is never reformatted; only the button look depends on it.
		passwordText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// set continue button color every time password text changes
				updateContinueButtonColor();
			}
		});
	}
	
	/**
	 * Binds every view and wires the click listeners and the country code watcher; it runs from
	 * onCreateView, before onActivityCreated writes the first dial code.
	 */
	private void initContentView(View view) {
		
		// text views/edit text
		countryCodeLabel = (TextView)view.findViewById(R.id.country_code_label);
		phoneNumberLayout = (LinearLayout)view.findViewById(R.id.phone_number_layout);
		countryCodeText = (EditText)view.findViewById(R.id.country_code_text);
		phoneNumberText = (EditText)view.findViewById(R.id.phone_number_text);
		passwordText = (EditText)view.findViewById(R.id.password_text);
		
		//buttons
		continueButton = (Button)view.findViewById(R.id.continue_button);
		signInProgress = (ProgressBar)view.findViewById(R.id.signin_progress);
		forgotPasswordButton = (Button)view.findViewById(R.id.forgot_password_button);
		
		// Listener for country code button click
		countryCodeLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				countryCodeLabelPressed();
			}
		});
		
		// Listener for continue button click
		continueButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				continueButtonPressed();
			}
		});
		
		// Listener for forgot password button click
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				forgotPasswordButtonPressed();
			}
		});
		
		// Listener for country code text changed when user manually enter the country code
		countryList = PhoneNumberUtil.getAllCountries(getActivity());
		// Keeps the field a "+" followed by the typed code and keeps the label and phone field in
		// line with it.
		countryCodeText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// if user too deleted the "+" key, give it back
				if (!s.toString().startsWith("+")) {
					
					// This setText re-enters onTextChanged with text that now starts with "+", so
					// the prefix is added once.
					countryCodeText.setText("+"+s);
				
				}
				
				// if user tries to move cursor to front of "+", move it back right after "+"
				if (countryCodeText.getSelectionStart() == 0) {
					
					// Keeps the cursor after the "+" so typing never lands before it.
					countryCodeText.setSelection(1);
				}
				
				// if user changed country code, phone number text should be cleared
				if (phoneNumberText.getText() != null &&
						!phoneNumberText.getText().toString().equals(""))
				{
					// A number typed for the old code is dropped; clearing fires the phone
					// watcher, which sets the continue button to its disabled look because the
					// phone text is empty.
					phoneNumberText.setText("");
					phoneNumberText.setSelection(0);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				if (countryCodeText.getText() != null) {
					
					// get ISO country code from phone code
					String countryISOCode = PhoneNumberUtil.getISOCode(countryCodeText.getText().toString());
					
					// When getISOCode yields nothing, as for a bare "+", the label keeps its
					// previous text until a known code is typed.
					if (!TextUtils.isEmpty(countryISOCode)) {
						
						// get country name from country code
						Country country;
						// Linear search over countryList; the first country whose code equals the
						// ISO code names the label, and the loop stops there.
						Iterator<Country> i = countryList.iterator();
						while (i.hasNext()) {
							
							country = i.next();
							if (countryISOCode.equals(country.getCode())) {
								
								setupCountryCodeLabel(country.getName(), countryCodeText.getText().toString());
								break;
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Sets only the button's look through SignInUIConstants; continueButtonPressed repeats the
	 * phone and password checks on its own.
	 */
	private void updateContinueButtonColor() {
		
		if (countryCodeText.getText().toString().equals("+1")) {
            // For +1 the formatted field must be exactly 14 characters, the length
            // changePhoneForUS produces for ten digits: 5551234567 becomes "(555) 123-4567".
            if (phoneNumberText.getText().length() != 14 || passwordText.getText().length() < SignInUIConstants.MIN_PASSWORD_LENGTH) {
            	SignInUIConstants.changeActionButtonColor(continueButton, false);
            }
            else {
            	SignInUIConstants.changeActionButtonColor(continueButton, true);
            }
		} else {
			// Other codes only need some phone text, with no length rule.
			if (phoneNumberText.getText().length() == 0 || passwordText.getText().length() < SignInUIConstants.MIN_PASSWORD_LENGTH){
				SignInUIConstants.changeActionButtonColor(continueButton, false);
			}
			else {
	            SignInUIConstants.changeActionButtonColor(continueButton, true);
			}
		}
	}
	
	void forgotPasswordButtonPressed() {
		
		// Strips every non-digit, so "(555) 123-4567" becomes "5551234567" and the spaces of the
		// +86 format disappear.
		final String phoneNumber = phoneNumberText.getText().toString().replaceAll("\\D+","");
        // Only +1 numbers are length checked; any other code sends whatever digits were typed,
        // even none.
        if (countryCodeText.getText().toString().equals("+1") && phoneNumber.length() != 10) {
            // show error banner for forgot password flow.
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Reset_Passsword_US_Number_Error);
            phoneNumberText.requestFocus();
        }
        else {
        	// Prefixes the dial code, e.g. "+1" and "5551234567" give "+15551234567"; the same
        	// string goes to the backend and to ForgotPasswordFragment.
        	final String phoneNumberFormathedForBackend = setupPhoneNumberForBackend(phoneNumber);
            NetworkUtil.sendForgotPasswordResetCode(phoneNumberFormathedForBackend, new SobrrResponseHandler() {

                @Override
                public void handle(int statusCode, JSONArray errorArray, JSONObject errorObject) throws JSONException {
                	if (SobrrErrorUtil.isErrorFree(statusCode, errorArray, errorObject)) {
                		// The fragment manager comes from a static helper, so the swap happens
                		// only while it returns one; otherwise a successful response changes
                		// nothing on screen.
                		if (SobrrActionUtil.getSignInActivityFragmentManager() != null) {
                            FragmentTransaction fragmentTransaction = SobrrActionUtil.getSignInActivityFragmentManager().beginTransaction();
                            ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
                            forgotPasswordFragment.phoneNumber = phoneNumberFormathedForBackend;
                            fragmentTransaction.replace(R.id.signin_frame, forgotPasswordFragment);
                            fragmentTransaction.addToBackStack(null);
                            // commitAllowingStateLoss lets the swap go through even if the
                            // response arrives after the activity has saved its state; the back
                            // stack entry returns to this form.
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                	}
                	else {
                		// An error of type 0 in the array shows the No_This_Member_Error banner;
                		// every other failure goes to the generic network or backend error
                		// display.
                		if (SobrrErrorUtil.isBackendErrorOfType(errorArray, ((short)0))) {
                			SobrrMessageBanner.showErrorBanner(SobrrErrorType.No_This_Member_Error);
                		}
                		else {
                			SobrrErrorUtil.showNetworkOrBackendError(statusCode, errorArray, errorObject);
                		}
                	}
                }
            });
        }
	}
	
	/**
	 * Validates input, then sends one sign-in-or-sign-up request; the progress indicator and
	 * disabled button mark the request as pending until a callback restores them.
	 */
	void continueButtonPressed() {
		
		final String phoneNumber = phoneNumberText.getText().toString().replaceAll("\\D+","");
		
		if (countryCodeText.getText().toString().equals("+1") && phoneNumber.length() != 10) {
			SobrrMessageBanner.showErrorBanner(SobrrErrorType.Phone_Digits_Error);
			phoneNumberText.requestFocus();
		}
		else {
			
			final String password = passwordText.getText().toString();
			// Checked only after the phone number passes, so at most one error banner shows per
			// press.
			if (password.length() < SignInUIConstants.MIN_PASSWORD_LENGTH) {
				SobrrMessageBanner.showErrorBanner(SobrrErrorType.Password_Length_Error);
				passwordText.requestFocus();
			}
			else {
				
				// Disabling the button stops a second tap from sending another request while this
				// one is pending.
				signInProgress.setVisibility(View.VISIBLE);
	            continueButton.setEnabled(false);
	            
	            // format country code so that to add the "+" before phone number
	            final String phoneNumberFormathedForBackend = setupPhoneNumberForBackend(phoneNumber);

	            // sign in or sign up with the phone number and password
	            NetworkUtil.signInOrSignUp(phoneNumberFormathedForBackend, password, new SobrrResponseHandler() {

	                @Override
	                public void handle(int statusCode, JSONArray errorArray, JSONObject errorObject) {
	                    if (SobrrErrorUtil.isErrorFree(statusCode, errorArray, errorObject)) {
	                    	
	                        try {
	                        	// A success response carries its outcome in a status field of
	                        	// errorObject; a status matching none of the three branches only
	                        	// restores the progress indicator and button.
	                        	String backendStatus = errorObject.getString(NetworkConstants.BACKEND_STATUS);
	                        	
	                        	if (NetworkConstants.BACKEND_SIGN_IN.equals(backendStatus)) {
	                                SignInEvent signInEvent = new SignInEvent(errorObject.getJSONObject(NetworkConstants.BACKEND_MEMBER),
	                                        phoneNumberFormathedForBackend, password, null, null, "phone");
	                                // Stores the account built from the returned member, phone and
	                                // password; the tutorial starts only while the fragment is
	                                // still attached, and the activity is finished so back does
	                                // not return to sign-in.
	                                AccountUtil.addSobrrAccount(signInEvent);
	                                if (getActivity() != null) {
	                                    Intent i = new Intent(getActivity(), TutorialActivity.class);
	                                    startActivity(i);
	                                    getActivity().finish();
	                                }

	                            }
	                        	else if (NetworkConstants.BACKEND_SIGN_UP.equals(backendStatus)) {// sign up
	                                // transition to the activate fragment
	                                if (SobrrActionUtil.getSignInActivityFragmentManager() != null) {
	                                    FragmentTransaction fragmentTransaction = SobrrActionUtil.getSignInActivityFragmentManager().beginTransaction();
	                                    if (getActivity() == null) {
	                                        return;
	                                    }

	                                    // The activate fragment is kept on SignInActivity and
	                                    // created only the first time; each sign-up attempt
	                                    // overwrites its phone number and password.
	                                    if (((SignInActivity)getActivity()).getActivateFragment() == null) {
	                                        ((SignInActivity) getActivity()).setActivateFragment(new ActivateFragment());
	                                    }
	                                    ActivateFragment activateFragment = ((SignInActivity) getActivity()).getActivateFragment();
	                                    activateFragment.phoneNumber = phoneNumberFormathedForBackend;
	                                    activateFragment.password = password;
	                                    fragmentTransaction.replace(R.id.signin_frame, activateFragment);
	                                    fragmentTransaction.addToBackStack("sign in to activate");
	                                    fragmentTransaction.commitAllowingStateLoss();
	                                }
                                }
	                        	else if (NetworkConstants.BACKEND_MOBILE_FIRST_SIGN_IN.equals(backendStatus)) {
	                                // A null member from createMember, or no fragment manager,
	                                // leaves the form in place.
	                                DBFreeMember member = MemberController.createMember(errorObject.getJSONObject(NetworkConstants.BACKEND_MEMBER));

	                                if (member != null && SobrrActionUtil.getSignInActivityFragmentManager() != null) {
	                                    FragmentTransaction fragmentTransaction = SobrrActionUtil.getSignInActivityFragmentManager().beginTransaction();
	                                    VerifyPhoneFragment verifyPhoneFragment = new VerifyPhoneFragment();
	                                    verifyPhoneFragment.setMember(member);
	                                    verifyPhoneFragment.setPhoneNumberAndPassword(phoneNumberFormathedForBackend, password);
	                                    fragmentTransaction.replace(R.id.signin_frame, verifyPhoneFragment);
	                                    fragmentTransaction.addToBackStack("sign in to verify phone");
	                                    fragmentTransaction.commitAllowingStateLoss();
	                                }
	                            }
	                        } catch (JSONException jse) {
	                            jse.printStackTrace();
	                        }
	                    } else {
	                        // A 401 status shows the wrong-password banner instead of the generic
	                        // error display.
	                        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
	                            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Wrong_Password_Error);
	                        } else {
	                            SobrrErrorUtil.showNetworkOrBackendError(statusCode, errorArray, errorObject);
	                        }
	                    }
	                    // Reached after the branches above, including a caught JSONException, so
	                    // the form becomes usable again.
	                    signInProgress.setVisibility(View.GONE);
	                    continueButton.setEnabled(true);
	                }

	                @Override
	                public void handleFailure(int statusCode, JSONArray errorArray, JSONObject errorObject, String errorString) {
	                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
	                        SobrrMessageBanner.showErrorBanner(SobrrErrorType.Wrong_Password_Error);
	                    } else {
	                        // Later sources override earlier ones: a non-empty errorString wins
	                        // over errorObject, which wins over errorArray; the generic network
	                        // message is used only when all three are absent.
	                        String finalErrorString = SobrrConstants.getSobrrString(R.string.Network_Error);
	                        if (errorArray != null) {
	                            finalErrorString = errorArray.toString();
	                        }
	                        if (errorObject != null) {
	                            finalErrorString = errorObject.toString();
	                        }
	                        if (errorString != null && !errorString.equals("")) {
	                            finalErrorString = errorString;
	                        }
	                        SobrrMessageBanner.showErrorBanner(finalErrorString);
	                    }
	                    signInProgress.setVisibility(View.GONE);
	                    continueButton.setEnabled(true);
	                }
	            });

	            // hide the keyboard
	            InputMethodManager inputMethodManager =
	                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	            // Runs straight after signInOrSignUp is called rather than inside a callback.
	            inputMethodManager.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
			}
		}
	}
	
	/**
	 * Joins the field text as typed, which the country code watcher keeps starting with "+", to
	 * the digits.
	 */
	private String setupPhoneNumberForBackend(String phoneNumebr)
	{
		// format country code so that to add the "+" before phone number
		return String.format("%s%s", countryCodeText.getText(), phoneNumebr);
	}
	
	/**
	 * Hides this form instead of replacing it, so its views and typed text stay while the reused
	 * countryPicker sits on top; back pops the entry and shows the form again.
	 */
	void countryCodeLabelPressed() {
		
		SobrrConstants.hideKeyBoard(countryCodeLabel);

		// put this action into history stack
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		// show the country picker in the sign in frame, the form hidden under it until the user goes back
		transaction.hide(SignInFragment.this);
		transaction.add(R.id.signin_frame, countryPicker);

		// put this action into stack, so user can go back and return to the page
		transaction.addToBackStack(null);

		// commit this transaction
		transaction.commit();
	}
	
	private String getCurrentCountryCode() {
		
		TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
	    // Tries the SIM country, then the network country, then the default locale; the first two
	    // are uppercased, e.g. "us" becomes "US".
	    String countryCodeValue = tm.getSimCountryIso().toUpperCase();
	    if (countryCodeValue == null || countryCodeValue.equals("")) {
	    	countryCodeValue = tm.getNetworkCountryIso().toUpperCase();
	    }
	    if (countryCodeValue == null || countryCodeValue.equals("")) {
	    	countryCodeValue = Locale.getDefault().getCountry();
	    }
	    // Can still be empty when no source has a country; onActivityCreated then falls back to
	    // US.
	    return countryCodeValue;
	}
	
	private void setupCountryCodeLabel(String countryName, String dialingCode) {
		// A bare "+" means no code has been typed, so only the country name is shown; otherwise
		// "Canada" and "+1" give "Canada (+1)".
		if (dialingCode.equals("+")) {
			countryCodeLabel.setText(countryName);
		}
		else {
			countryCodeLabel.setText(countryName + " (" + dialingCode + ")");
		}
	}
	
	/**
	 * Formats a +86 number as groups of 3, 4 and 4 digits separated by spaces.
	 */
	private void changePhoneForCN(String phoneNum, int start, int before)
	{
		// Only pure insertions are reformatted; when characters are removed, before is positive
		// and the text is left as is, so deleting a space is not undone.
		if (before <= 0) { 
			
			StringBuilder cPhone = new StringBuilder(phoneNum.replace("-", "").replace("(", "").replace(")", "").replace(" ", ""));
			
			// Worked example: "13812345678" becomes "138 12345678" after the first insert and "138
			// 1234 5678" after the second, 13 characters, so any twelfth digit is cut off below.
			if (cPhone.length() >= 3) {
				cPhone.insert(3, " ");
				if (cPhone.length() >= 8) {
					cPhone.insert(8, " ");
				}
			}
			
			if (cPhone.length() > 13) {
				cPhone = cPhone.delete(13, cPhone.length());
			}
			
			// Rewriting the whole field moves the cursor to the end, even when the edit was made
			// in the middle.
			phoneNumberText.setText(cPhone);
			phoneNumberText.setSelection(phoneNumberText.getText().length()); 
		}
	}
	
	/**
	 * Formats a +1 number as "(AAA) BBB-CCCC"; the result length matches the 14-character check in
	 * updateContinueButtonColor.
	 */
	private void changePhoneForUS(String phoneNum, int start, int before) {
		
		if (!changeByPhone && before <= 0) { 

			StringBuilder cPhone = new StringBuilder(phoneNum.replace("-", "").replace("(", "").replace(")", "").replace(" ", ""));

			// Worked example: "555" becomes "(555" and then "(555) "; "5551234567" becomes "(555)
			// 123-4567", 14 characters, and an eleventh digit is cut off below.
			if (cPhone.length() > 0) {
				cPhone.insert(0, "(");
			}
			if (cPhone.length() >= 4) {
				cPhone.insert(4, ") ");
			}
			if (cPhone.length() >= 9) {
				cPhone.insert(9, "-");
			}

			if (cPhone.length() > 14) {
				cPhone = cPhone.delete(14, cPhone.length());
			}

			// The flag brackets setText, so the nested onTextChanged call sees it set and returns
			// without formatting again.
			if (!changeByPhone) {
				changeByPhone = true;

				phoneNumberText.setText(cPhone);
				phoneNumberText.setSelection(phoneNumberText.getText().length()); 

				changeByPhone = false;
			}
		}
	}
}
