/*
 * Before sign-out, removes the stored account of the ShareSDK platform that matches the saved
 * account type. The SDK is initialised first because getPlatform is called right after it. An
 * account type other than weibo, wechat, facebook or twitter removes nothing.
 */
package com.vellanex.sobrr.activity;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.vellanex.sobrr.base.activity.ProfileSettingActivity;

import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

public class CnProfileSettingActivity extends ProfileSettingActivity {


    @Override
    protected void readyToSignOut() {
        // 初始化SDK
        ShareSDK.initSDK(this);
        // The stored type is compared with equals, so the match is case-sensitive.
        if (SobrrSharedPreferences.getAccountType().equals("weibo")) {
            // 注销微博账号
            Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
            weibo.removeAccount();
        } else if (SobrrSharedPreferences.getAccountType().equals("wechat")) {
            // 注销微信账号
            Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
            wechat.removeAccount();
        } else if (SobrrSharedPreferences.getAccountType().equals("facebook")) {
            // 注销Facebook账号
            Platform facebook = ShareSDK.getPlatform(Facebook.NAME);
            facebook.removeAccount();
        } else if (SobrrSharedPreferences.getAccountType().equals("twitter")) {
            // 注销Twitter账号
            Platform twitter = ShareSDK.getPlatform(Twitter.NAME);
            twitter.removeAccount();
        }
    }
}
