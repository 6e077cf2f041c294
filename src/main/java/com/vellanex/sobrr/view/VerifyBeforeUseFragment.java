package com.vellanex.sobrr.view;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.vellanex.sobrr.R;
import com.vellanex.sobrr.SobrrApp;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.widget.LoginButton;

import java.util.regex.Pattern;

import unnamed.EventCategory;
import unnamed.ActionType;
import unnamed.FontManager;
import unnamed.AppState;
import unnamed.ResourceUtils;
import unnamed.TermsLinkTransformFilter;
import unnamed.WeiboLoginAuthListener;

/**
 * Entry screen offering phone-number sign-in or Weibo login. onCreateView binds the views,
 * configures the Weibo button with an AuthInfo and a WeiboLoginAuthListener, turns terms phrases
 * into links and builds a progress dialog. Pressing the phone button tracks an event and moves to
 * SignInFragment in signin_frame through AppState.b(). onStart reports the page view and onStop
 * reports a null page.
 */
public class VerifyBeforeUseFragment extends Fragment {
    /**
     * Created once per onCreateView; it is not cancelable by the user, so code elsewhere must
     * dismiss it.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());

        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        progressDialog.setProgressStyle(R.style.SobrrProgressDialogStyle);
    }

    private void trackEvent(EventCategory eventCategory2,
            ActionType actionType2, String actionId2) {
        SobrrApp.a().a(eventCategory2, actionType2, actionId2);
    }

    private void trackPageView() {
        SobrrApp.a().a(ResourceUtils.c(R.string.verify_page));
    }

    public VerifyBeforeUseFragment() {

    }

    /**
     * Static, so it holds the login button from the most recent onCreateView for code outside this
     * instance.
     */
    public static LoginButton weiboLoginButton;

    public ProgressDialog progressDialog;

    @InjectView(R.id.weibo_login_button)
    LoginButton wbLoginButton;

    AuthInfo authInfo;

    @InjectView(R.id.terms_conditions_text)
    TextView termsConditionsTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.verify_before_use_layout, null);

        ButterKnife.inject(this, view);

        // The third argument is a comma-separated list of the Weibo permission scopes requested at
        // login.
        authInfo = new AuthInfo(
                getActivity(),
                "YOUR_WEIBO_APP_KEY",
                "http://www.sina.com.cn",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,"
                        + "statuses_to_me_read,follow_app_official_microblog,"
                        + "invitation_write");

        // The listener receives this fragment and a null second argument.
        wbLoginButton.setWeiboAuthInfo(authInfo, new WeiboLoginAuthListener(this, null));
        wbLoginButton.setBackgroundResource(R.drawable.weibo_login_button_background);
        wbLoginButton.setTypeface(FontManager.c());
        phoneNumberButton.setTypeface(FontManager.c());
        weiboLoginButton = wbLoginButton;

        TermsLinkTransformFilter termsConditionsSpan = new TermsLinkTransformFilter(this);
        // Each match becomes a link; TermsLinkTransformFilter turns the matched text into the part
        // appended to the scheme string passed to Linkify.
        Pattern p = Pattern.compile("隐私政策|服务条款");
        Linkify.addLinks(termsConditionsTextView, p, "http://app.example",
                null, termsConditionsSpan);

        initProgressDialog();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        trackPageView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the current page name when the screen stops, pairing with trackPageView in
        // onStart.
        SobrrApp.a().a((String) null);
    }

    @InjectView(R.id.phone_number_button)
    Button phoneNumberButton;

    @OnClick(R.id.phone_number_button)
    public void continueWithPhoneNumber() {
        // The event is tracked before navigation, even if AppState.b() turns out to be null.
        trackEvent(EventCategory.ui_action, ActionType.button_press,
                "verify page phone number");

        // go to signInFragment
        if (AppState.b() != null) {
            // Places a new SignInFragment in R.id.signin_frame, running only when AppState.b() is
            // non-null.
            AppState.b().a().b(R.id.signin_frame, new SignInFragment())
                    .a("verify to sign in").a();
        }
    }

}
