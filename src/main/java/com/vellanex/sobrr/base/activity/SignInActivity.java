/*
 * Abstract base activity for the sign-in flow that hosts fragments under a custom action bar.
 * onCreate registers the activity with AppManager, clears all sticky EventBus events, and hands
 * the fragment manager to SobrrActionUtil. The activity listens on EventBus only between onStart
 * and onStop; a RegisterAvatarEvent opens the camera, and the captured result goes to the activate
 * fragment. Results from other activities are forwarded to the sign-in fragment and the camera
 * controller.
 */
package com.vellanex.sobrr.base.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.callback.StartCameraResultListener;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.CameraController;
import com.vellanex.sobrr.base.event.RegisterAvatarEvent;
import com.vellanex.sobrr.base.exceptions.AppManager;
import com.vellanex.sobrr.base.fragment.ActivateFragment;
import com.vellanex.sobrr.base.fragment.SignInFragment;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;

import de.greenrobot.event.EventBus;

public abstract class SignInActivity extends FragmentActivity {

    protected TextView actionBarTitle;
    protected ImageView actionBarIcon;
    protected SignInFragment signInFragment;
    protected ActivateFragment activateFragment;
    private CameraController cameraController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        AppManager.getAppManager().addActivity(this);
        // Drops sticky events left by earlier screens so they are not delivered when onStart
        // registers.
        EventBus.getDefault().removeAllStickyEvents();
        setContentView(R.layout.signin_frame);
        FragmentManager fm = getSupportFragmentManager();
        SobrrActionUtil.setSignInActivityFragmentManager(fm);
        initActionBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from AppManager's tracking when it is destroyed.
        AppManager.getAppManager().finishTargetActivity(this);
    }

    public void setActivateFragment(ActivateFragment fragment) {
        this.activateFragment = fragment;
    }

    public ActivateFragment getActivateFragment() {
        return activateFragment;
    }

    /**
     * Removes the sticky event so it is not delivered again. The camera controller is created once
     * and reused, and a captured image goes to activateFragment.updateAvatarAndRegister if that
     * fragment is set.
     */
    public void onEvent(RegisterAvatarEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (cameraController == null) {
            cameraController = new CameraController(this, new StartCameraResultListener() {
                @Override
                public void onResultOk(Intent data) {
                    if (activateFragment != null) {
                        activateFragment.updateAvatarAndRegister(data);
                    }
                }

                @Override
                public void onResultCancel() {

                }
            });
        }
        cameraController.startCamera(SobrrConstants.getSobrrString(R.string.avatar));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (signInFragment != null)
            signInFragment.onActivityResult(requestCode, resultCode, data);
        if (cameraController != null)
            cameraController.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both setTitle overrides write to the custom title view, so they need initActionBar to have
     * run first.
     */
    @Override
    public void setTitle(CharSequence title) {
        actionBarTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        actionBarTitle.setText(titleId);
    }

    /**
     * Inflates the custom bar and hides the notification icon, the red dot and the filter
     * indicator. The back icon hides the keyboard and then behaves like the Back key.
     */
    private void initActionBar() {
        View cView = getLayoutInflater().inflate(R.layout.main_action_layout, null);
        cView.findViewById(R.id.action_bar_notif_icon).setVisibility(View.INVISIBLE);
        actionBarIcon = (ImageButton) cView.findViewById(R.id.action_bar_back_icon);
        actionBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SobrrConstants.hideKeyBoard(actionBarIcon);
                onBackPressed();
            }
        });
        actionBarIcon.setVisibility(View.VISIBLE);
        (cView.findViewById(R.id.red_dot_view)).setVisibility(View.GONE);
        actionBarTitle = (TextView) cView.findViewById(R.id.action_bar_title);
        actionBarTitle.setTypeface(FontUtil.getLightTypeFace());
        (cView.findViewById(R.id.action_bar_vibing_filter_indicator)).setVisibility(View.GONE);
        ActionBar actionBar = getActionBar();
        // If the theme has no action bar, the custom view is not attached, but the title and icon
        // fields are still set.
        if (actionBar != null) {
            actionBar.setCustomView(cView);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }
}
