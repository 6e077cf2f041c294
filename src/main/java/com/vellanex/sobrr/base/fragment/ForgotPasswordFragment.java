/*
 * Runs the password-reset step of sign-in. The user enters a four-character code and a new
 * password, and the fragment sends them with phoneNumber to the server. It removes itself from the
 * back stack once the code is accepted. onCreateView inflates the layout and binds the views and
 * click handlers, and onActivityCreated, which Android calls afterwards, adds text watchers that
 * recolor the confirm button as the fields change. Confirm and resend each disable their buttons
 * while a request is pending and re-enable them in the response handler.
 */
package com.vellanex.sobrr.base.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SignInUIConstants;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment {

    /**
     * Sent unchanged with both the reset and the resend request; nothing in this class assigns it,
     * so it has to hold the number the code was sent to before a button is pressed.
     */
    public String phoneNumber;

    /**
     * View references bound in initContentView; they stay null until onCreateView has run.
     */
    EditText codeText;
    EditText passwordText;
    Button confirmButton;
    Button goBackButton;
    Button resendButton;

    /**
     * Checks the inputs locally before any network call, so a bad length shows a banner and
     * focuses the field at fault without reaching the server.
     */
    void confirmButtonPressed() {

        final String code = this.codeText.getText().toString();
        final String password = this.passwordText.getText().toString();

        // Exactly four characters are required; "12345" and "123" both stop here.
        if (code.length() != 4) {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Code_Length_Error);
            codeText.requestFocus();
            return;
        }

        if (password.length() < SignInUIConstants.MIN_PASSWORD_LENGTH) {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Password_Length_Error);
            passwordText.requestFocus();
            return;
        }

        // Both buttons stay disabled until the handler runs, which keeps a second confirm or a
        // resend from overlapping this request.
        confirmButton.setEnabled(false);
        resendButton.setEnabled(false);
        NetworkUtil.resetPassword(phoneNumber, code, password, new SobrrResponseHandler() {
            @Override
            public void handle(int statusCode, JSONArray errors, JSONObject parsedResponse) throws JSONException {

                if (SobrrErrorUtil.isErrorFree(statusCode, errors, parsedResponse)) {

                    if (SobrrErrorUtil.isVerificationCodeCorrect(parsedResponse)) {
                        // The screen closes only when the request is error-free and the code is
                        // verified; a wrong code keeps the user here to retry. A screen the user
                        // has already left is not closed again.
                        if (getActivity() != null) {
                            getFragmentManager().popBackStack();
                        }
                    } else {
                        SobrrMessageBanner.showErrorBanner(SobrrErrorType.Wrong_Code_Error);
                    }
                }
                else {
                    SobrrErrorUtil.showNetworkOrBackendError(statusCode, errors, parsedResponse);
                }

                // Re-enabled on every outcome, so the user can try again after a wrong code or a
                // failed request.
                confirmButton.setEnabled(true);
                resendButton.setEnabled(true);
            }
        });
    }

    void goBackButtonPressed() {
        getFragmentManager().popBackStack();
    }

    /**
     * Requests a new code for phoneNumber. Only the resend button is disabled, so confirm stays
     * usable with a code already received. A failure shows a banner, and success shows nothing
     * here.
     */
    void resendButtonPressed() {

        resendButton.setEnabled(false);
        NetworkUtil.sendForgotPasswordResetCode(phoneNumber, new SobrrResponseHandler() {
            @Override
            public void handle(int statusCode, JSONArray errors, JSONObject parsedResponse) {

                if (!SobrrErrorUtil.isErrorFree(statusCode, errors, parsedResponse)) {
                    SobrrErrorUtil.showNetworkOrBackendError(statusCode, errors, parsedResponse);
                }

                resendButton.setEnabled(true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View ret = inflater.inflate(R.layout.forgot_password_fragment, container, false);

        getActivity().setTitle(R.string.join_sobrr);
        initContentView(ret);
        return ret;
    }

    @Override
    public void onStart() {

        super.onStart();

        // getActionBar() returns null for a host without an action bar, hence the check before
        // showing it.
        if (null != getActivity() && null != getActivity().getActionBar()) {
            getActivity().getActionBar().show();
        }
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState);

        // The watchers are added here rather than in onCreateView; the fields are already bound
        // because onCreateView runs before onActivityCreated.
        codeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                updateConfirmButtonColor();
            }
        });

        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                updateConfirmButtonColor();
            }
        });
    }

    /**
     * Looks up the five views by id in the inflated layout and routes each button's click to its
     * handler method.
     */
    private void initContentView(View v) {

        codeText = (EditText) v.findViewById(R.id.code_text);
        passwordText = (EditText) v.findViewById(R.id.password_text);
        confirmButton = (Button) v.findViewById(R.id.confirm_button);
        goBackButton = (Button) v.findViewById(R.id.go_back_button);
        resendButton = (Button) v.findViewById(R.id.resend_button);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmButtonPressed();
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

    private void updateConfirmButtonColor() {

        // Highlights confirm when the code has 4 characters and the password at least 3. For
        // example, "1234" with "abc" highlights it, while "123" with "abcdef" does not. The color
        // is only a cue, since confirmButtonPressed checks the lengths again against
        // SignInUIConstants.MIN_PASSWORD_LENGTH.
        if (4 == codeText.getText().length() && 3 <= passwordText.getText().length()) {
            SignInUIConstants.changeActionButtonColor(confirmButton, true);
        } else {
            SignInUIConstants.changeActionButtonColor(confirmButton, false);
        }
    }
}
