/*
 * Handles the last step of phone sign-up: it shows the member's avatar, gender and name, takes the
 * verification code and submits it with the stored password. The caller must set the member before
 * the view is created, because it is read only in onCreateView, and must set the phone number and
 * password before any button is pressed. A verified response opens the main activity, stores the
 * account and finishes the host activity. Resend requests a new code for the stored number, and go
 * back pops the back stack.
 */
package com.vellanex.sobrr.base.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.SignInEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UIUtil;
import com.makeramen.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneFragment extends Fragment {

    private ImageView gender;
    private TextView userName;
    private RoundedImageView avatar;
    private EditText verifyCodeEditText;
    private Button loginButton;
    private Button goBackButton;
    private Button resendButton;
    private ProgressBar loginProgress;

    /**
     * Set through setPhoneNumberAndPassword; the password is sent with the code in the login
     * request, and the phone number is used for resend and saved in the stored account.
     */
    private String password;
    private String phoneNumber;
    /**
     * Read only while the view is built, so setting it later does not change the profile shown.
     */
    private DBFreeMember member;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.verify_phone_layout, container, false);

        findView(view);
        initContentView();
        getActivity().setTitle(R.string.join_sobrr);

        return view;
    }

    @Override
    public void onStart () {
        super.onStart();
        // Shows the action bar again, since the verify screen hides it in its own onStart.
        if(getActivity() != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar().show();
        }
    }

    public void setMember(DBFreeMember _member) {
        member = _member;
    }

    public void setPhoneNumberAndPassword(String _phoneNumber, String _password) {
        phoneNumber = _phoneNumber;
        password = _password;
    }


    private void findView(View view) {
        avatar = (RoundedImageView)view.findViewById(R.id.verify_phone_avatar);
        gender = (ImageView)view.findViewById(R.id.verify_phone_gender_image);
        userName = (TextView)view.findViewById(R.id.verify_phone_user_name);
        verifyCodeEditText = (EditText)view.findViewById(R.id.verify_phone_code_edittext);
        loginButton = (Button)view.findViewById(R.id.verify_phone_login_button);
        goBackButton = (Button)view.findViewById(R.id.verify_phone_go_back);
        resendButton = (Button)view.findViewById(R.id.verify_phone_resend);
        loginProgress = (ProgressBar)view.findViewById(R.id.verify_phone_login_progress);
    }

    private void initContentView() {

        //typeface
        setTypeFace();

        if(member != null) {
            UIUtil.setMemberAvatarImageView(avatar, member);
            // A gender value of 0 shows the male icon; any other value, for example 1, shows the
            // female icon.
            if(member.getGender().shortValue() == 0) {
                gender.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.feed_gender_male));
            } else {
                gender.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.feed_gender_female));
            }
            userName.setText(member.getUsername());
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginButtonPressed();
            }
        });

        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackButtonPressed();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendButtonPressed();
            }
        });
    }

    private void setTypeFace() {
        userName.setTypeface(FontUtil.getRegularTypeFace());
        verifyCodeEditText.setTypeface(FontUtil.getRegularTypeFace());
        loginButton.setTypeface(FontUtil.getRegularTypeFace());
        goBackButton.setTypeface(FontUtil.getRegularTypeFace());
        resendButton.setTypeface(FontUtil.getRegularTypeFace());
    }

    private void loginButtonPressed() {
        // Valid input shows the progress bar and disables the button so a second submit cannot
        // start while the request runs; both handle and handleNormalFailure undo this.
        if(isInformationValid()){
            loginProgress.setVisibility(View.VISIBLE);
            loginButton.setEnabled(false);
            NetworkUtil.firstSignInWithPhoneNumber(password, verifyCodeEditText.getText().toString(), new SobrrResponseHandler() {
                @Override
                public void handle(int responseCode, JSONArray errors, JSONObject response) {
                    if(SobrrErrorUtil.isErrorFree(responseCode,errors,response)) {
                        try {
                            String verified = response.getString(NetworkConstants.BACKEND_VERIFIED);
                            // JSONObject.getString turns a boolean true into "true", so the flag
                            // matches whether it is sent as a string or a boolean; any other value
                            // shows the code error banner.
                            if("true".equals(verified)){
                                // If sign in Sobrr account successfully, go to MainActivity
                                if (getActivity() != null) {
                                    Intent intent = new Intent(getActivity(), SobrrActionUtil.getSobrrAppInstance().getMainActivity());
                                    startActivity(intent);
                                }
                                // The account is stored with the phone number, the password and
                                // "phone" as the sign-in kind, and the host activity is finished
                                // only after the account is added.
                                SignInEvent event = new SignInEvent(response.getJSONObject(NetworkConstants.BACKEND_MEMBER), phoneNumber, password,
                                        null, null, "phone");
                                AccountUtil.addSobrrAccount(event);
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            } else {
                                SobrrMessageBanner.showErrorBanner(SobrrErrorType.Verify_Code_Error);
                            }
                        } catch(JSONException e) {
                            // A parse failure shows no banner, but the lines after the try still
                            // hide the progress bar and re-enable the button.
                            e.printStackTrace();
                        }
                    } else {
                        SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                    }
                    loginProgress.setVisibility(View.GONE);
                    loginButton.setEnabled(true);
                }

                @Override
                public void handleNormalFailure() {
                    loginProgress.setVisibility(View.GONE);
                    loginButton.setEnabled(true);
                }
            });

            // The keyboard is hidden right after the request is sent, and only when the input
            // passed validation.
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(verifyCodeEditText.getWindowToken(), 0);
        }
    }

    private void resendButtonPressed() {
        // The button stays disabled until the server answers or the request fails, so only one
        // resend is in flight at a time.
        resendButton.setEnabled(false);
        NetworkUtil.resendCode(phoneNumber, new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) {
                // A successful resend shows nothing; only errors produce a banner.
                if(!SobrrErrorUtil.isErrorFree(responseCode,errors,response)) {
                    SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                }
                resendButton.setEnabled(true);
            }

            @Override
            public void handleNormalFailure() {
                resendButton.setEnabled(true);
            }
        });
    }

    private void goBackButtonPressed() {
        // Pops the back stack, returning to the screen that added this fragment.
        getFragmentManager().popBackStack();
    }

    /**
     * Only the length is checked: "123" or "12345" shows the code-length banner and moves focus
     * back to the field, while "1234" passes, and so would "abcd".
     */
    private boolean isInformationValid() {
        boolean informationValid = true;
        if(verifyCodeEditText.getText().length() != 4) {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Code_Length_Error);
            verifyCodeEditText.requestFocus();
            informationValid = false;
        }
        return informationValid;
    }

}
