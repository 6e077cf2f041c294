/*
 * Takes a four-character code and a new password to reset the password for the address in the
 * public email field. Text watchers call refreshConfirmButton as the user types, and it marks the
 * confirm button active only when the code has four characters and the password has at least
 * three. Confirm checks both lengths again, disables both buttons and sends the reset with a
 * progress indicator. Resend disables its button and asks for a new code.
 */
package com.vellanex.sobrr.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.vellanex.sobrr.R;

import unnamed.ApiClient;
import unnamed.ButtonStyler;
import unnamed.CodeTextWatcher;
import unnamed.ErrorCode;
import unnamed.PasswordTextWatcher;
import unnamed.ResendCallback;
import unnamed.ResetPasswordCallback;
import unnamed.ToastUtils;

public class ForgotPasswordFragment extends Fragment {

    public String email;

    @InjectView(R.id.confirm_button) public Button confirmButton;
    @InjectView(R.id.code_text) EditText codeText;
    @InjectView(R.id.password_text) EditText passwordText;
    @InjectView(R.id.go_back_button) Button goBackButton;
    @InjectView(R.id.resend_button) public Button resendButton;

    /**
     * Example: code "ab12" with password "xyz" is active; a three-character code is inactive
     * whatever the password is.
     */
    private void updateConfirmButton() {
        if (codeText.getText().length() == 4
                && passwordText.getText().length() >= 3)
            ButtonStyler.setActive(confirmButton, true);
        else
            ButtonStyler.setActive(confirmButton, false);
    }

    public static void refreshConfirmButton(ForgotPasswordFragment forgotPasswordFragment) {
        forgotPasswordFragment.updateConfirmButton();
    }

    @OnClick(R.id.confirm_button)
    public void confirmButtonPressed() {
        String code = codeText.getText().toString();
        String password = passwordText.getText().toString();
        // Checked again on tap. A wrong code length is reported and focused first, then a short
        // password.
        if (code.length() != 4) {
            ToastUtils.showError(ErrorCode.Code_Length_Error);
            codeText.requestFocus();

        } else if (password.length() < 3) {
            ToastUtils.showError(ErrorCode.Password_Length_Error);
            passwordText.requestFocus();

        } else {
            // Both buttons stay disabled while the request runs; nothing in this class enables
            // them again.
            confirmButton.setEnabled(false);
            resendButton.setEnabled(false);
            // The indicator is placed in signin_frame and passed to the callback along with this
            // fragment.
            SobrrIndicatorFragment sobrrIndicatorFragment =
                    SobrrIndicatorFragment.newInstance(ForgotPasswordFragment.this, R.id.signin_frame);
            ApiClient.resetPassword(email, code, password,
                    new ResetPasswordCallback(this, sobrrIndicatorFragment));
        }
    }

    @OnClick(R.id.go_back_button)
    public void goBackButtonPressed() {
        getFragmentManager().c();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Watchers are added here, after onCreateView has bound the fields.
        codeText.addTextChangedListener(new CodeTextWatcher(this));
        passwordText.addTextChangedListener(new PasswordTextWatcher(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forgot_password_fragment, null);
        ButterKnife.inject(this, view);
        return view;
    }

    @OnClick(R.id.resend_button)
    public void resendButtonPressed() {
        // Disabled before the request; nothing in this class enables it again.
        resendButton.setEnabled(false);
        ApiClient.resendCode(email, new ResendCallback(this));
    }
}
