/*
 * Clears the signed-in social platform's stored authorization through ShareSDK when the user is
 * about to sign out. It looks at the account type in SobrrSharedPreferences and handles weibo,
 * wechat, facebook and twitter.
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

public class UsProfileSettingActivity extends ProfileSettingActivity {

	@Override
	protected void readyToSignOut() {
		// The SDK is initialised before any getPlatform call.
		ShareSDK.initSDK(this);
		
		// Only the one platform whose name matches the account type is cleared; any other account
		// type clears nothing.
		if(SobrrSharedPreferences.getAccountType().equals("weibo")){
			Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
			platform.removeAccount();		
		}
		else if(SobrrSharedPreferences.getAccountType().equals("wechat")){
			Platform platform = ShareSDK.getPlatform(Wechat.NAME);
			platform.removeAccount();		
		}
		else if(SobrrSharedPreferences.getAccountType().equals("facebook")){
			Platform platform = ShareSDK.getPlatform(Facebook.NAME);
			platform.removeAccount();		
		}
		else if(SobrrSharedPreferences.getAccountType().equals("twitter")){
			Platform platform = ShareSDK.getPlatform(Twitter.NAME);
			platform.removeAccount();		
		}
		
	}

}
