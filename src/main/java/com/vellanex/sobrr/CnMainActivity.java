/*
 * Specialises the shared main screen for the China build: through these overrides it supplies the
 * location manager, the compose and sign-in screens, the social avatar source and the four tab
 * fragments that the MainActivity base class asks for. onCreate lets the base class finish its
 * setup first and only then starts Crashlytics and the Baidu service. initFragments reuses
 * fragments the fragment manager already holds and creates new ones only for the slots that are
 * still empty.
 */
package com.vellanex.sobrr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.vellanex.sobrr.activity.CnComposeFeedActivity;
import com.vellanex.sobrr.activity.CnSignInActivity;
import com.vellanex.sobrr.base.activity.MainActivity;
import com.vellanex.sobrr.base.constants.SobrrCameraUsedConstants;
import com.vellanex.sobrr.base.fragment.ChatListFragment;
import com.vellanex.sobrr.base.fragment.CrewFragment;
import com.vellanex.sobrr.fragment.CnProfileFragment;
import com.vellanex.sobrr.fragment.CnVibingFragment;

import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.crashlytics.android.Crashlytics;
import com.vellanex.sobrr.util.BaiduServiceManager;
import com.vellanex.sobrr.util.UsLocationManager;
import com.vellanex.sobrr.base.controller.MemberController;

public class CnMainActivity extends MainActivity {
    @Override
    protected void initLocationManager() {
        // locationManager is assigned only once, so saveLocationManager fires just on the first
        // call and later calls do nothing.
        if (locationManager == null) {
            locationManager = UsLocationManager.getInstance();
            saveLocationManager();
        }
    }

    @Override
    public void composeVibing(Intent intent) {
        // Only an intent that carries a data URI opens the composer; an intent without data is
        // ignored and no activity is started.
        Uri uri = intent.getData();
        if (uri != null) {
            Intent composeFeedIntent = new Intent();
            composeFeedIntent.setClass(this, CnComposeFeedActivity.class);
            composeFeedIntent.setData(uri);
            // The result comes back to this activity under COMPOSE_VIBING_REQUEST_CODE.
            startActivityForResult(composeFeedIntent, SobrrCameraUsedConstants.COMPOSE_VIBING_REQUEST_CODE);
        }
    }

    @Override
    protected Intent getSignInActivityIntent() {
        return new Intent(CnMainActivity.this, CnSignInActivity.class);
    }

    @Override
    protected void getSocialMediaAvatar() {
        // Picks the avatar source from the stored account type: weibo uses the third-party avatar
        // URL saved in preferences, and facebook builds a Graph picture URL from the member's
        // social media id; any other type fetches nothing.
        if (SobrrSharedPreferences.getAccountType().equals("weibo")) {
            NetworkUtil.getSocialMediaAvatar(SobrrSharedPreferences.getThirdAvatarUrl());
        } else if (SobrrSharedPreferences.getAccountType().equals("facebook")) {
            // The member's social media id sits between the Graph base path and the picture path,
            // and type=large asks for the large picture size.
            String uri = "https://graph.facebook.com/" + MemberController.getMe().getSocial_media_id() + "/picture?type=large";
            NetworkUtil.getSocialMediaAvatar(uri);
        }
    }

    @Override
    protected void initFragments() {
        // Both calls are checked for null before the list is iterated.
        if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
            // Fragments are matched by type, so when several fragments of one type are present,
            // the last one in the list is kept.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CnVibingFragment) {
                    vibingContent = (CnVibingFragment) fragment;
                } else if (fragment instanceof ChatListFragment) {
                    chatContent = (ChatListFragment) fragment;
                } else if (fragment instanceof CrewFragment) {
                    crewContent = (CrewFragment) fragment;
                } else if (fragment instanceof CnProfileFragment) {
                    profileContent = (CnProfileFragment) fragment;
                }
            }
            if (vibingContent == null) {
                vibingContent = new CnVibingFragment();
            }
        }
        // From here on, all four fields are non-null, whichever branch above ran.
        if (vibingContent == null) {
            vibingContent = new CnVibingFragment();
        }
        if (crewContent == null) {
            crewContent = new CrewFragment();
        }
        if (chatContent == null) {
            chatContent = new ChatListFragment();
        }
        if (profileContent == null) {
            profileContent = new CnProfileFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base setup runs first; Crashlytics and the Baidu service start only after it
        // returns.
        super.onCreate(savedInstanceState);

        // 集成 Crashlytics
        Crashlytics.start(this);

        // 启动百度服务
        BaiduServiceManager.startBaiduService();
    }
}
