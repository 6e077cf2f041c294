package com.vellanex.sobrr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.vellanex.sobrr.activity.CnComposeFeedActivity;
import com.vellanex.sobrr.activity.CnSignInActivity;
import com.vellanex.sobrr.base.activity.MainActivity;
import com.vellanex.sobrr.base.fragment.ChatListFragment;
import com.vellanex.sobrr.base.fragment.CrewFragment;
import com.vellanex.sobrr.fragment.CnProfileFragment;
import com.vellanex.sobrr.fragment.CnVibingFragment;

import unnamed.AccountPreferences;
import unnamed.ApiClient;
import unnamed.BaiduServiceManager;
import unnamed.CrashReporter;
import unnamed.LocationHelper;
import unnamed.MemberUtils;

public class CnMainActivity extends MainActivity {
    @Override
    protected void initLocationService() {
        // locationHelper is assigned only once, so onLocationServiceReady fires just on the first
        // call and later calls do nothing.
        if (locationHelper == null) {
            locationHelper = LocationHelper.getInstance();
            onLocationServiceReady();
        }
    }

    @Override
    public void composeVibing(Intent intent) {
        Uri uri = intent.getData();
        // Composing starts only when the intent carries a data URI; the URI is passed on
        // unchanged. Without one, nothing is started.
        if (uri != null) {
            Intent composeFeedIntent = new Intent();
            composeFeedIntent.setClass(this, CnComposeFeedActivity.class);
            composeFeedIntent.setData(uri);
            // The result comes back to this activity under request code 6.
            startActivityForResult(composeFeedIntent, 6);
        }
    }

    @Override
    protected Intent getSignInIntent() {
        return new Intent(CnMainActivity.this, CnSignInActivity.class);
    }

    @Override
    protected void loadSocialAvatar() {
        // Only weibo and facebook accounts load an avatar here; every other account type does
        // nothing.
        if (AccountPreferences.getAccountType().equals("weibo")) {
            ApiClient.getSocialMediaAvatar(AccountPreferences.getThirdAvatarUrl());
        } else if (AccountPreferences.getAccountType().equals("facebook")) {
            // The large Graph picture is requested for the member's social media id.
            String uri = "https://graph.facebook.com/" + MemberUtils.getMe().getSocial_media_id() + "/picture?type=large";
            ApiClient.getSocialMediaAvatar(uri);
        }
    }

    @Override
    protected void restoreFragments() {
        // After recreation the fragment manager still holds the earlier fragments, so they are
        // reused instead of being added again. If one type appears twice, the last one wins.
        if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CnVibingFragment) {
                    vibingFragment = (CnVibingFragment) fragment;
                } else if (fragment instanceof ChatListFragment) {
                    chatListFragment = (ChatListFragment) fragment;
                } else if (fragment instanceof CrewFragment) {
                    crewFragment = (CrewFragment) fragment;
                } else if (fragment instanceof CnProfileFragment) {
                    profileFragment = (CnProfileFragment) fragment;
                }
            }
            if (vibingFragment == null) {
                vibingFragment = new CnVibingFragment();
            }
        }
        // Any fragment not found, or all of them when the manager has none, gets a fresh instance,
        // so all four fields are non-null afterwards.
        if (vibingFragment == null) {
            vibingFragment = new CnVibingFragment();
        }
        if (crewFragment == null) {
            crewFragment = new CrewFragment();
        }
        if (chatListFragment == null) {
            chatListFragment = new ChatListFragment();
        }
        if (profileFragment == null) {
            profileFragment = new CnProfileFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Crash reporting and the Baidu service start only after the base activity is created.
        super.onCreate(savedInstanceState);

        // 集成 Crashlytics
        CrashReporter.start(this);

        // 启动百度服务
        BaiduServiceManager.startBaiduService();
    }
}
