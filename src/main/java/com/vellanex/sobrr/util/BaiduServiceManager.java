package com.vellanex.sobrr.util;

import com.baidu.android.pushservice.PushManager;
import com.vellanex.sobrr.CnSobrrApp;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

/**
 * Baidu push, which takes GCM's place in the Cn flavour: binds this install and sends its channel id to the server as
 * the device's push token.
 */
public final class BaiduServiceManager {

	private static final String API_KEY = "YOUR_BAIDU_API_KEY";

	private BaiduServiceManager() {
	}

	public static void startBaiduService() {
		PushManager.startWork(CnSobrrApp.getInstance(), API_KEY, new PushManager.BindListener() {
			@Override
			public void onBind(int errorCode, String appId, String userId, String channelId) {
				SobrrSharedPreferences.setBaiduPushServiceBindFlag(errorCode == 0);
				if (errorCode != 0) {
					return;
				}
				SobrrSharedPreferences.setBaiduUserId(userId);
				SobrrSharedPreferences.setBaiduChannelId(channelId);
				NetworkUtil.updateDeviceToken(channelId, "");
			}
		});
	}
}
