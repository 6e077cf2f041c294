/*
 * Lets a member attach a phone number to their account, or replace the one they have, by
 * requesting a verification code and then submitting it. The constructor picks bind or change mode
 * from the current member's stored number, and onCreate reads the "sign_up" extra, which adds a
 * skip action and sends a successful bind on to TutorialActivity. initContentView finds the views,
 * seeds the dialing code and installs listeners. The country picker reports back through a sticky
 * SelectCountryCodeEvent, received only between onStart and onStop. Both buttons validate through
 * isPhoneNumberCorrect, which also stores the number sent to the backend, and the buttons stay
 * disabled until a response handler re-enables them.
 */
package com.vellanex.sobrr.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SignInUIConstants;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.SelectCountryCodeEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.PhoneNumberUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.widget.countrypicker.Country;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends SobrrBasicActivity {

    /**
     * Loaded once in initCountryCodeRelated and scanned by the dialing-code watcher to find the
     * country name for a typed code.
     */
    private List<Country> countryList;
    /**
     * Dialing code plus digits, rewritten on every validation; the bind handler reads it again
     * when it writes the new number onto the member.
     */
    private String currentPhoneNumber;
    /**
     * Replaced with an English locale for the detected or picked country; in this class it is read
     * only to get the detected country's display name.
     */
    private Locale currentLocale = Locale.getDefault();
    /**
     * Created lazily on the first bind request and reused for every later one.
     */
    private SobrrResponseHandler functionButtonHandler;
    private boolean isBindPhone;
    private boolean fromSignup;

    TextView countryCodeLabel;
    EditText countryCodeText;
    EditText phoneNumberText;
    EditText verifyCodeEdit;
    TextView verifyCodeText;
    Button functionButton;
    Button sendCodeButton;
    ProgressBar progress;

    public BindPhoneActivity() {
        // Binding a first phone number when the member has none yet, otherwise changing it
        isBindPhone = MemberController.getMe() == null ||
            TextUtils.isEmpty(MemberController.getMe().getPhone_number());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_phone_activity_layout);
        // Defaults to false, so only callers that pass the extra get the skip action, the tutorial
        // hand-off and the changed back-key behaviour.
        fromSignup = getIntent().getBooleanExtra("sign_up", false);
        if (fromSignup) {
            // The skip action replaces the icon; skipping opens the tutorial and finishes this
            // activity so it is not left behind it.
            actionBarIcon.setVisibility(View.INVISIBLE);
            actionBarRightText.setText(SobrrConstants.getSobrrString(R.string.skip_tutorial));
            actionBarRightText.setVisibility(View.VISIBLE);
            actionBarRightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BindPhoneActivity.this, TutorialActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
        // Must follow setContentView, because initContentView looks up views in that layout.
        initContentView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        phoneNumberText.requestFocus();
        // A sticky registration delivers the last posted SelectCountryCodeEvent at once, so a
        // country chosen while the picker was on top is applied when this activity starts again.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Setting the text fires the dialing-code watcher, which may label the field with the first
     * listed country sharing that code; the following call then overwrites the label with the name
     * the picker sent.
     */
    public void onEvent(SelectCountryCodeEvent event) {
        currentLocale = new Locale("en", event.code);
        String dialingCode = PhoneNumberUtil.getCountryCode(event.code);
        countryCodeText.setText(dialingCode);
        setupCountryCodeLabel(event.name, dialingCode);
    }

    private void initContentView() {
        countryCodeLabel = (TextView)findViewById(R.id.bind_phone_country_code_label);
        countryCodeText = (EditText)findViewById(R.id.bind_phone_country_code_text);
        phoneNumberText = (EditText)findViewById(R.id.bind_phone_phone_number_text);
        verifyCodeEdit = (EditText)findViewById(R.id.bind_phone_code_edit);
        verifyCodeText = (TextView)findViewById(R.id.bind_phone_code_text);
        functionButton = (Button)findViewById(R.id.bind_phone_function_button);
        sendCodeButton = (Button)findViewById(R.id.bind_phone_send_code_button);
        progress = (ProgressBar)findViewById(R.id.bind_phone_progress);
        // This watcher inserts formatting characters while typing, which is why validation strips
        // everything but digits.
        phoneNumberText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        if (isBindPhone) {
            setActionBarTitle(getResources().getString(R.string.bind_phone_number));
            functionButton.setText(getResources().getString(R.string.bind));
        } else {
            setActionBarTitle(getResources().getString(R.string.change_phone_number));
            functionButton.setText(getResources().getString(R.string.change));
        }

        // The watcher is attached before the initial dialing code is set, so it also runs for the
        // detected default.
        initCountryCodeRelated();
        setTypeFace();
        setListener();
    }

    private void setTypeFace() {
        countryCodeLabel.setTypeface(FontUtil.getRegularTypeFace());
        countryCodeText.setTypeface(FontUtil.getRegularTypeFace());
        phoneNumberText.setTypeface(FontUtil.getRegularTypeFace());
        verifyCodeEdit.setTypeface(FontUtil.getRegularTypeFace());
        verifyCodeText.setTypeface(FontUtil.getRegularTypeFace());
        functionButton.setTypeface(FontUtil.getRegularTypeFace());
        sendCodeButton.setTypeface(FontUtil.getRegularTypeFace());
    }

    private void setListener() {
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCodeButtonPressed();
            }
        });

        functionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                functionButtonPressed();
            }
        });

        countryCodeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryCodeLabelPressed();
            }
        });
    }

    private void initCountryCodeRelated() {
        countryList = PhoneNumberUtil.getAllCountries(this);
        countryCodeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Maps the typed dialing code back to an ISO code and relabels only when a listed
                // country has that code; otherwise the label keeps its previous country name.
                if (countryCodeText.getText() != null) {
                    String isoCode = PhoneNumberUtil.getISOCode(countryCodeText.getText().toString());
                    if (!TextUtils.isEmpty(isoCode)) {
                        for (Country country : countryList) {
                            if (isoCode.equals(country.getCode())) {
                                setupCountryCodeLabel(country.getName(), countryCodeText.getText().toString());
                                break;
                            }
                        }
                    }
                }
            }
        });

        // Returning true consumes the delete key only while the field holds just "+", so the plus
        // sign cannot be erased with a key event.
        countryCodeText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Keep the leading "+" from being deleted
                return (keyCode == KeyEvent.KEYCODE_DEL &&
                    countryCodeText.getText().toString().equals("+"));
            }
        });

        String currentCountryCode = getCurrentCountryCode();
        // With no SIM, network or locale country, "US" is used, giving a dialing code of "+1" if
        // PhoneNumberUtil maps it that way.
        if (currentCountryCode == null || currentCountryCode.equals("")) {
            currentCountryCode = "US";
        }
        String dialingCode = PhoneNumberUtil.getCountryCode(currentCountryCode);
        countryCodeText.setText(dialingCode);
        currentLocale = new Locale("en", currentCountryCode);
        // getDisplayCountry names the region in the device's default language, e.g. "United
        // States" for "US" under an English default.
        String country = currentLocale.getDisplayCountry();
        setupCountryCodeLabel(country, dialingCode);
    }

    /**
     * Nothing is read back from this intent; the chosen country arrives later as a sticky event.
     */
    private void countryCodeLabelPressed() {
        Intent i = new Intent();
        i.setClass(this, SelectCountryCodeActivity.class);
        startActivity(i);
    }

    /**
     * Success shows nothing; only errors raise a banner, and the buttons are re-enabled on every
     * outcome, including a normal failure.
     */
    private void sendCodeButtonPressed() {
        if (isPhoneNumberCorrect()) {
            disableButton();
            NetworkUtil.sendCodeToRegisterPhoneNumber(currentPhoneNumber, new SobrrResponseHandler() {
                @Override
                public void handle(int responseCode, JSONArray errors, JSONObject response) {
                    if (!SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                        SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                    }
                    enableButton();
                }

                @Override
                public void handleNormalFailure() {
                    enableButton();
                }
            });
        }
    }

    private void functionButtonPressed() {
        if (isPhoneNumberCorrect()) {
            // The code must be exactly 4 characters; any other length shows a banner and returns
            // focus without contacting the backend.
            if (verifyCodeEdit.getText().length() != 4) {
                SobrrMessageBanner.showErrorBanner(SobrrErrorType.Code_Length_Error);
                verifyCodeEdit.requestFocus();
            } else {
                disableButton();
                // The handler must exist before bindPhoneNumber is called, since the same field is
                // passed as the callback.
                initFunctionButtonHandler();
                NetworkUtil.bindPhoneNumber(currentPhoneNumber, verifyCodeEdit.getText().toString(), functionButtonHandler);
            }
        }
    }

    private void initFunctionButtonHandler() {
        if (functionButtonHandler == null) {
            functionButtonHandler = new SobrrResponseHandler() {
                @Override
                public void handle(int responseCode, JSONArray errors, JSONObject response) {
                    if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                        try {
                            // org.json's getString coerces non-string values, so a JSON boolean
                            // true also matches "true"; a missing key throws JSONException, which
                            // is caught below.
                            String verified = response.getString(NetworkConstants.BACKEND_VERIFIED);
                            if ("true".equals(verified)) {
                                if (isBindPhone) {
                                    SobrrMessageBanner.showMessageBanner(SobrrConstants.getSobrrString(R.string.bind_phone_done));
                                } else {
                                    SobrrMessageBanner.showMessageBanner(SobrrConstants.getSobrrString(R.string.change_phone_done));
                                }
                                // The member is updated only when the response carries one: first
                                // the in-memory phone number, then the stored account from the
                                // returned JSON.
                                if (!response.isNull(NetworkConstants.BACKEND_MEMBER)) {
                                    MemberController.getMe().setPhone_number(currentPhoneNumber);
                                    JSONObject memberJson = response.getJSONObject(NetworkConstants.BACKEND_MEMBER);
                                    AccountUtil.updateSobrrAccount(memberJson);
                                }
                                // During sign-up a successful bind moves on to the tutorial and
                                // closes this screen; otherwise the user stays here with the
                                // success banner.
                                if (fromSignup) {
                                    Intent intent = new Intent(BindPhoneActivity.this, TutorialActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                SobrrMessageBanner.showErrorBanner(SobrrErrorType.Verify_Code_Error);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                    }
                    // Runs after either branch, including a caught JSONException, so the buttons
                    // never stay disabled after a response.
                    enableButton();
                }

                @Override
                public void handleNormalFailure() {
                    enableButton();
                }
            };
        }
    }

    /**
     * Example: with "+1" and the input "(212) 555-0147", the digits are "2125550147", which is 10
     * digits and passes, and currentPhoneNumber becomes "+12125550147". For "+1" exactly 10 digits
     * are required; for other codes any nonzero count passes.
     */
    private boolean isPhoneNumberCorrect() {
        boolean correct = false;
        String phoneNum = phoneNumberText.getText().toString().replaceAll("\\D+", "");
        // This is assigned before any check, so currentPhoneNumber changes even when validation
        // fails.
        currentPhoneNumber = setupPhoneNumberForBackend(phoneNum);
        if ((countryCodeText.getText().toString().equals("+1") && phoneNum.length() != 10) ||
            phoneNum.length() == 0) {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Phone_Digits_Error);
            phoneNumberText.requestFocus();
        } else if (MemberController.getMe() != null &&
            currentPhoneNumber.equals(MemberController.getMe().getPhone_number())) {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Same_Phone_Number_Error);
            phoneNumberText.requestFocus();
        } else {
            correct = true;
        }
        return correct;
    }

    private void enableButton() {
        // The progress bar and both buttons are toggled together, so only one request runs at a
        // time from this screen.
        progress.setVisibility(View.GONE);
        functionButton.setEnabled(true);
        sendCodeButton.setEnabled(true);
    }

    private void disableButton() {
        progress.setVisibility(View.VISIBLE);
        functionButton.setEnabled(false);
        sendCodeButton.setEnabled(false);
    }

    private void updateContinueButtonColor() {
        if (countryCodeText.getText().equals("+1")) {
            if (phoneNumberText.getText().length() != 14 || verifyCodeEdit.getText().length() != 4) {
                SignInUIConstants.changeActionButtonColor(functionButton, false);
                return;
            }
        } else {
            if (phoneNumberText.getText().length() == 0 || verifyCodeEdit.getText().length() != 4) {
                SignInUIConstants.changeActionButtonColor(functionButton, false);
                return;
            }
        }
        SignInUIConstants.changeActionButtonColor(functionButton, true);
    }

    private String setupPhoneNumberForBackend(String unformattedPhoneNumber) {
        // Joins the raw field text and the digits with no separator, e.g. "+44" and "2071234567"
        // give "+442071234567".
        return String.format("%s%s", countryCodeText.getText(), unformattedPhoneNumber);
    }

    private String getCurrentCountryCode() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country comes first, then the network country, then the default locale's
        // country; upper-casing matches the "US" style codes used elsewhere.
        String ISOCode = manager.getSimCountryIso().toUpperCase();

        if (ISOCode == null || ISOCode.equals("")) {
            ISOCode = manager.getNetworkCountryIso().toUpperCase();
        }

        if (ISOCode == null || ISOCode.equals("")) {
            ISOCode = Locale.getDefault().getCountry();
        }

        return ISOCode;
    }

    private void setupCountryCodeLabel(String name, String dialingCode) {
        // A bare "+" means no dialing code is known, so only the name is shown; otherwise the
        // label reads like "United States (+1)".
        if (dialingCode.equals("+")) {
            countryCodeLabel.setText(name);
        } else {
            countryCodeLabel.setText(name + " (" + dialingCode + ")");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // During sign-up, back moves the whole task to the background instead of finishing this
        // activity, so the screen is still on top when the app returns.
        if (fromSignup && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            moveTaskToBack(true);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
