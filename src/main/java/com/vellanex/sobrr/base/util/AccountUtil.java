/*
 * Keeps the signed-in user in the Android account store. Signing in removes the app's existing
 * accounts of its account type and adds one holding the backend token and the member JSON. Later
 * calls update that JSON or read it back to build the current member, always using the first
 * account of the type. The token and chat password are also copied into shared preferences. The
 * AccountManager is fetched once from the application instance and cached.
 */
package com.vellanex.sobrr.base.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;
import android.util.Log;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.event.SignInEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;

import org.json.JSONObject;

public class AccountUtil {
	
	public static final String ACCOUNT_TYPE_PHONE = "phone";
	
	public static final String ACCOUNT_TYPE_WEIBO = "weibo";
	
	public static final String ACCOUNT_TYPE_WECHAT = "wechat";
	
	public static final String ACCOUNT_TYPE_TWITTER = "twitter";
	
	public static final String ACCOUNT_TYPE_FACEBOOK = "facebook";

	
	private static AccountManager myAccountManager;
	
	public static AccountManager getMyAccountManager(){
		if (myAccountManager == null) {
			myAccountManager = AccountManager.get(SobrrActionUtil.getSobrrAppInstance());
		}
		return myAccountManager;
	}

	public static void addSobrrAccount(SignInEvent event) {
		// Existing accounts are removed first so the one added below becomes the first account of
		// the type, which the other methods read.
		AccountUtil.clearAccount();
		Account account = null;
		AccountManager accMgr = AccountUtil.getMyAccountManager();
		SobrrSharedPreferences.setAccountType(event.loginType);
		// Phone sign-ins name the account by phone number and store the password; otherwise the
		// third-party user id names it and no password is stored.
		if(TextUtils.isEmpty(event.phone)){
			String accountName = event.thirdUserId; 
			account = new Account(accountName, SobrrConstants.getSobrrString(R.string.account_type));
			accMgr.addAccountExplicitly(account, null, null);
		}else{
			String accountName = event.phone;
			account = new Account(accountName, SobrrConstants.getSobrrString(R.string.account_type));
			accMgr.addAccountExplicitly(account, event.password, null);
		}
		// optString yields an empty string when the response has no token, so the account and
		// preferences then hold an empty token.
		accMgr.setAuthToken(account, SobrrConstants.getSobrrString(R.string.auth_type), 
				event.response.optString(NetworkConstants.BACKEND_TOKEN));
		accMgr.setUserData(account, NetworkConstants.BACKEND_MEMBER, event.response.toString());
		SobrrSharedPreferences.setAccountToken(event.response.optString(NetworkConstants.BACKEND_TOKEN));
		SobrrSharedPreferences.setHuanxinPassword(event.response.optString(NetworkConstants.BACKEND_MEMBER_HUANXIN_PASSWORD));
	}
	
	public static void updateSobrrAccount(JSONObject response){
		AccountManager accMgr = AccountUtil.getMyAccountManager();
		Account[] accounts = accMgr.getAccountsByType(SobrrConstants.getSobrrString(R.string.account_type));
		// Does nothing when no account exists; a failure while storing is logged, not thrown.
		if (accounts.length > 0) {
			try{
				accMgr.setUserData(accounts[0], NetworkConstants.BACKEND_MEMBER, response.toString());
			}catch(Exception e){
				Log.e("update account error", e.getMessage());
			}
			
		}
	}
	
	public static void createMyAccount() throws Exception{
		AccountManager accMgr = AccountUtil.getMyAccountManager();
		Account[] accounts = accMgr.getAccountsByType(SobrrConstants.getSobrrString(R.string.account_type));
		if (accounts.length > 0) {
			// A member string that is not valid JSON makes the JSONObject constructor throw, which
			// propagates to the caller.
			JSONObject memberJSON = new JSONObject(accMgr.getUserData(accounts[0], NetworkConstants.BACKEND_MEMBER));
			MemberController.createMe(memberJSON, accounts[0].name);
		}else{
			// A plain Exception signals that no account of the type exists.
			throw new Exception();
		}
	}
	
	public static void clearAccount(){
		AccountManager accMgr = AccountUtil.getMyAccountManager();
		Account[] accounts = accMgr.getAccountsByType(SobrrConstants.getSobrrString(R.string.account_type));
		for (int i = 0; i < accounts.length; i++) {
			// removeAccount runs asynchronously and no callback is given, so removal may still be
			// pending when this method returns.
			accMgr.removeAccount(accounts[i], null, null);
		}
	}
	
}
