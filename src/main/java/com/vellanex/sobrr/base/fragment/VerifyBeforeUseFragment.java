/*
 * Runs the first sign-in screen, which offers a phone-number path and four social-network logins,
 * and turns a successful social login into a backend sign-in or sign-up. Subclasses must call
 * initContentView, then initEvent, and must call initProgressDialog before any social button is
 * pressed, because the click handlers use the bound views and the dialog. A social click stores
 * the chosen platform name in currentLoginName and starts ShareSDK authorization. The platform
 * callbacks are posted to LoginHandler, which on success passes the user data to signupListener.
 * That listener calls the backend and, depending on the returned status, opens the profile screen
 * for a new account or the tutorial for an existing one.
 */
package com.vellanex.sobrr.base.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.AddProfileActivity;
import com.vellanex.sobrr.base.activity.TutorialActivity;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.event.SignInEvent;
import com.vellanex.sobrr.base.listener.OnLoginListener;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the verify screen; inflating the layout and calling the init methods in order
 * is left to subclasses.
 */
public abstract class VerifyBeforeUseFragment extends Fragment {
    protected Button phoneNumberButton;
    protected ImageView weiboLoginButton;
    protected ImageView wechatLoginButton;
    protected ImageView facebookLoginButton;
    protected ImageView twitterLoginButton;
    protected TextView termsConditionsTextView;
    protected ProgressDialog progressDialog;
    protected LoginHandler loginHandler;
    /**
     * Platform name of the login in progress; each social button sets it, the handler reads it
     * when a login is cancelled or fails, and then resets it to null.
     */
    private String currentLoginName = null;
    /**
     * Message codes that carry the result of a platform callback to LoginHandler.
     */
    private static final int MSG_AUTH_CANCEL = 1;
    private static final int MSG_AUTH_ERROR= 2;
    private static final int MSG_AUTH_COMPLETE = 3;

    /**
     * Binds the buttons and the terms text from the given view; it must run before initEvent and
     * setUserVisibleHint, which use these fields without null checks.
     */
    protected void initContentView(View view){
        phoneNumberButton = (Button)view.findViewById(R.id.phone_number_button);
        phoneNumberButton.setTypeface(FontUtil.getRegularTypeFace());

        weiboLoginButton = (ImageView)view.findViewById(R.id.weibo_login_button);
        wechatLoginButton = (ImageView) view.findViewById(R.id.wechat_login_button);
        facebookLoginButton = (ImageView) view.findViewById(R.id.facebook_login_button);
        twitterLoginButton = (ImageView) view.findViewById(R.id.twitter_login_button);
        termsConditionsTextView = (TextView)view.findViewById(R.id.terms_conditions_text);
        // Returning an empty string means every match links to the base address alone, with none
        // of the matched phrase added to it.
        Linkify.TransformFilter mTransformFilter = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return "";
            }
        };
        // Matches the privacy-policy and terms-and-conditions phrases in English and in simplified
        // and traditional Chinese, so the link appears whichever language the text is shown in.
        final Pattern termsMatcher = Pattern.compile("隐私政策|服务条款|Privacy Policy|Terms and Conditions|隱私政策|服務條款");
        final String termsURL = "http://terms.example";
        Linkify.addLinks(termsConditionsTextView, termsMatcher, termsURL, null, mTransformFilter);
    }

    protected void initProgressDialog(){
        // Needs an attached activity; call it before any social login, because authorize shows
        // this dialog without a null check.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(R.style.SobrrProgressDialogStyle);
    }

    protected void initEvent(){
        phoneNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press, "verify page phone number");
                // If the sign-in activity's fragment manager is null, the click is still tracked
                // but no screen is shown.
                if(SobrrActionUtil.getSignInActivityFragmentManager() != null) {
                    FragmentTransaction fragmentTransaction = SobrrActionUtil.getSignInActivityFragmentManager().beginTransaction();
                    SignInFragment signInFragment = new SignInFragment();
                    // Adding the transaction to the back stack lets Back return to this screen;
                    // commitAllowingStateLoss lets the commit go through even after the activity
                    // state has been saved.
                    fragmentTransaction.replace(R.id.signin_frame, signInFragment).addToBackStack("verify to sign in").commitAllowingStateLoss();
                }
            }
        });

        weiboLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each social button only records its platform name and then takes the shared
                // login path, which reads that name.
                currentLoginName = SinaWeibo.NAME;
                thirdLogin();
            }
        });

        wechatLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentLoginName = Wechat.NAME;
                thirdLogin();
            }
        });

        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentLoginName = Facebook.NAME;
                thirdLogin();
            }
        });

        twitterLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentLoginName = Twitter.NAME;
                thirdLogin();
            }
        });
    }

    /**
     * ShareSDK is initialized on every attempt, then the platform for currentLoginName is looked
     * up and authorized.
     */
    private void thirdLogin(){

        ShareSDK.initSDK(getActivity());
        Platform platform = ShareSDK.getPlatform(currentLoginName);
        authorize(platform);
    }

    private void authorize(Platform plat) {
        // An unknown platform name yields no platform, so the click has no effect and no dialog
        // appears.
        if (plat == null) {
            return;
        }
        progressDialog.show();
        // The custom layout is set after show because the dialog's content must exist before it
        // can be replaced.
        progressDialog.setContentView(R.layout.sobrr_progress_dialog_layout);
        // A fresh handler is created here during the click, on the main thread. Platform callbacks
        // that post to it are therefore processed where the dialog and views can be touched.
        loginHandler = new LoginHandler();
        plat.setPlatformActionListener(platformActionListener);
        plat.SSOSetting(false);
        plat.showUser(null);
    }

    /**
     * Forwards only user-info results to loginHandler; the platform name and the returned user map
     * travel together as a two-element Object array in msg.obj.
     */
    PlatformActionListener platformActionListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
            if (action == Platform.ACTION_USER_INFOR ) {
                Message msg = new Message();
                msg.what = MSG_AUTH_COMPLETE;
                msg.obj = new Object[] {platform.getName(), hashMap};
                loginHandler.sendMessage(msg);
            }
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            if (action == Platform.ACTION_USER_INFOR ) {
                loginHandler.sendEmptyMessage(MSG_AUTH_ERROR);
            }
            // The stack trace is printed for every action, but only user-info errors reach the
            // handler.
            throwable.printStackTrace();
        }

        @Override
        public void onCancel(Platform platform, int action) {
            if (action == Platform.ACTION_USER_INFOR ) {
                loginHandler.sendEmptyMessage(MSG_AUTH_CANCEL);
            }
        }
    };

    @Override
    public void onStart () {
        super.onStart();
        initTracker();
        if(getActivity() != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar().hide();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SobrrActionUtil.getSobrrAppInstance().setPageNameIntoTracker(null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            phoneNumberButton.requestFocus();
            SobrrConstants.hideKeyBoard(phoneNumberButton);
        }
    }

    private void initTracker() {
        SobrrActionUtil.getSobrrAppInstance().setPageNameIntoTracker(SobrrConstants.getSobrrString(R.string.verify_page));
    }

    protected void sendClickTracker(GoogleAnalyticsTrackerCategory _gaCategory, GoogleAnalyticsTrackerCategory.Action _gaAction, String _label) {
        SobrrActionUtil.getSobrrAppInstance().sendTracker(_gaCategory, _gaAction, _label);
    }

    /**
     * Cancel and error take the same steps: the platform's stored account is removed, the login
     * name is cleared and the dialog is dismissed.
     */
    private class LoginHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTH_CANCEL: {
                    ShareSDK.getPlatform(currentLoginName).removeAccount();
                    currentLoginName = null;
                    progressDialog.dismiss();
                }
                break;
                case MSG_AUTH_ERROR: {
                    ShareSDK.getPlatform(currentLoginName).removeAccount();
                    currentLoginName = null;
                    progressDialog.dismiss();
                }
                break;

                case MSG_AUTH_COMPLETE: {
                    Object[] objs = (Object[]) msg.obj;
                    String platformName = (String) objs[0];
                    HashMap<String, Object> res = (HashMap<String, Object>) objs[1];
                    // A listener that returns true takes over the dialog. signupListener here
                    // always returns true, so its network callback dismisses the dialog instead of
                    // this line.
                    if(signupListener != null && signupListener.onSignin(platformName, res)) {
                        return;
                    }
                    progressDialog.dismiss();
                }
                break;
            }
        }
    }

    /**
     * Maps the platform to the backend's third-party name and signs in or signs up with the
     * platform's user id, gender and raw user map.
     */
    private OnLoginListener signupListener = new OnLoginListener() {
        @Override
        public boolean onSignin(String platform, final HashMap<String, Object> res) {
            final Platform platformObj = ShareSDK.getPlatform(platform);
            // The avatar URL is saved only when it is non-empty, so an empty value never
            // overwrites one saved earlier.
            if (platformObj.getDb().getUserIcon () != null && !platformObj.getDb().getUserIcon().equals("")) {
                SobrrSharedPreferences.setThirdAvatarUrl(platformObj.getDb().getUserIcon());
            }
            // thirdName stays null for any platform other than the four listed.
            String thirdName = null;
            String tempName = platform;
            if(tempName.equals(SinaWeibo.NAME)){
                thirdName = "weibo";
            }else if(tempName.equals(Wechat.NAME)){
                thirdName = "wechat";
            }else if(tempName.equals(Facebook.NAME)){
                thirdName = "facebook";
            }else if(tempName.equals(Twitter.NAME)){
                thirdName = "twitter";
            }
            final String finalThirdName = thirdName;
            NetworkUtil.signInOrSignUpThird(thirdName, platformObj.getDb().getUserId(), platformObj.getDb().getUserGender(), res, new SobrrResponseHandler() {
                @Override
                public void handle(int responseCode, JSONArray errors, JSONObject response) {
                    try {
                        if(SobrrErrorUtil.isErrorFree(responseCode,errors,response)) {
                            SignInEvent event;
                            final String status = response.getString(NetworkConstants.BACKEND_STATUS);
                            // A sign-up status marks a new account: it is stored and the profile
                            // screen opens with the platform user name passed in, but only when
                            // the sign-in fragment manager exists. Any other status is treated as
                            // an existing member, who is stored and sent to the tutorial.
                            if(NetworkConstants.BACKEND_SIGN_UP.equals(status)) {
                                if(SobrrActionUtil.getSignInActivityFragmentManager() != null) {
                                    event = new SignInEvent(response.getJSONObject(NetworkConstants.BACKEND_MEMBER), null, null, platformObj.getDb().getUserId(), null, finalThirdName);
                                    AccountUtil.addSobrrAccount(event);
                                    if (getActivity() != null) {
                                        Intent intent = new Intent(getActivity(), AddProfileActivity.class);
                                        intent.putExtra(NetworkConstants.BACKEND_MEMBER_USERNAME, platformObj.getDb().getUserName());
                                        startActivity(intent);
                                        getActivity().finish();
                                    }
                                }
                            } else {
                                event = new SignInEvent(response.getJSONObject(NetworkConstants.BACKEND_MEMBER), null, null, platformObj.getDb().getUserId(), null, finalThirdName);
                                AccountUtil.addSobrrAccount(event);
                                if (getActivity() != null) {
                                    Intent intent = new Intent(getActivity(), TutorialActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }
                        } else {
                            SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                        }
                    } catch(JSONException ex) {
                        ex.printStackTrace();
                        SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                    }
                    // The dialog is dismissed after success, error or JSON failure alike.
                    progressDialog.dismiss();
                }

                @Override
                public void handleFailure(int statusCode, JSONArray statusArray, JSONObject statusObject, String error) {
                    super.handleFailure(statusCode, statusArray, statusObject, error);
                }
            });
            return true;
        }

        @Override
        public boolean onSignUp(DBFreeMember info) {
            return true;
        }

    };
}
