/*
 * Base for setting screens that send one key and value to the server and then refresh the stored
 * account from the reply. On success the steps run in this order: the username cache is updated if
 * the key is the username, then updateSettingFinished runs, then updateAccount, which always ends
 * in updateAccountFinished. On failure only an error is shown and neither hook runs.
 */
package com.vellanex.sobrr.base.activity;

import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SobrrNormalSettingActivity extends SobrrBasicActivity{
	
	protected void handleUpdateSetting(final String key, final String value) {
		SobrrResponseHandler handler = new SobrrResponseHandler() {
			
			@Override
			public void handle(int resCode, JSONArray errors, JSONObject response) {
				if (SobrrErrorUtil.isErrorFree(resCode, errors, response)) {
					// Only the username is written to shared preferences and the in-memory member
					// here; other keys depend on the account update.
					if (key.equals(NetworkConstants.BACKEND_MEMBER_USERNAME)) {
						SobrrSharedPreferences.setMeUsername(value);
						MemberController.getMe().setUsername(value);
					}
					updateSettingFinished();
					
					updateAccount(response);
				} else {
					SobrrErrorUtil.showNetworkOrBackendError(resCode, errors, response);
				}
			}
		};
		
		NetworkUtil.updateSetting(key, value, handler);
	}
	
	protected void updateAccount(JSONObject response) {
		try {
			if (!response.isNull(NetworkConstants.BACKEND_MEMBER)) {
				AccountUtil.updateSobrrAccount(response.getJSONObject(NetworkConstants.BACKEND_MEMBER));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs even when the member object is absent or parsing throws, so subclasses always get
		// this callback after a successful request.
		updateAccountFinished();
	}
	
	/**
	 * do something after server respond update setting successfully.
	 */
	protected abstract void updateSettingFinished();
	
	protected abstract void updateAccountFinished();
	
	
}
