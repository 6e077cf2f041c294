/*
 * Application class for this variant. Its constructor publishes the instance both to a static
 * field and to SobrrActionUtil. onCreate starts Crashlytics, sets the chat service's GCM project
 * number and passes the app version to NetworkUtil. Its overrides hand the shared base code the
 * variant's main and vibe-list activities, vibe card, chat helper and crash logging.
 */
package com.vellanex.sobrr;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.vellanex.sobrr.activity.UsVibeListActivity;
import com.vellanex.sobrr.base.SobrrApp;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.emdir.EMHelper;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.widget.VibingCard;
import com.vellanex.sobrr.emdir.UsEMHelper;
import com.vellanex.sobrr.widget.UsVibeCard;
import com.easemob.chat.EMChatManager;

public class UsSobrrApp extends SobrrApp{

	private static UsSobrrApp instance;
	/**
	 * Android constructs the Application before any component, so getInstance returns this object
	 * from then on.
	 */
	public UsSobrrApp(){
		instance = this;
		SobrrActionUtil.setSobrrAppInstance(this);
	}
	
	public static UsSobrrApp getInstance(){
		return instance;
	}
	
	@Override
	public void onCreate() {
		// The base setup runs first; crash reporting and the chat push settings are configured
		// after it.
		super.onCreate();
		Crashlytics.start(this);
		EMChatManager.getInstance().setGCMProjectNumber(EMConstant.HUANXIN_GCM_PROJECT_NUMBER);
		initNetworkClient();		
	}

	@Override
	public Class getMainActivity(){
		return UsMainActivity.class;
	}
	
	@Override
	protected Class getVibeListActivity() {
		return UsVibeListActivity.class;
	}
	
	@Override
	public VibingCard getVibingCard() {
		return new UsVibeCard(this);
	}

	@Override
	public VibingCard getVibingCard(Activity activity) {
		return new UsVibeCard(activity);
	}
	
	@Override
	public EMHelper getEMHelper(){
		return UsEMHelper.getInstance();
	}
	
	private void initNetworkClient(){

		NetworkUtil.setAppVersion(SobrrConstants.getAppVersion());
	}
	
	@Override
	public void crashlyticsLog(int priority, String tag, String msg){
		// The returned instance is discarded; only the static log call does the work.
		Crashlytics.getInstance();
		Crashlytics.log(priority, tag, msg);
	}
	
}
