/*
 * Application class for the China build: the constructor publishes the instance to a static field
 * and to SobrrActionUtil, and the overrides hand the shared SobrrApp code the China main and vibe
 * list activities, vibing card, EM helper and Crashlytics logging. onCreate sets the country and
 * the app version before calling super.onCreate, then initialises Frontia and starts the location
 * client afterwards.
 */
package com.vellanex.sobrr;

import android.app.Activity;

import com.baidu.frontia.FrontiaApplication;
import com.vellanex.sobrr.activity.CnVibeListActivity;
import com.vellanex.sobrr.base.SobrrApp;
import com.vellanex.sobrr.base.widget.VibingCard;
import com.vellanex.sobrr.widget.CnVibingCard;

import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.LanguageUtil;
import com.crashlytics.android.Crashlytics;
import com.vellanex.sobrr.emdir.CnEMHelper;
import com.vellanex.sobrr.util.UsLocationManager;

/**
 * 中国版Sobrr主程序
 */
public class CnSobrrApp extends SobrrApp {

    /**
     * Set in the constructor, so it is non-null once the platform has created the application
     * object.
     */
    private static CnSobrrApp instance;

    public CnSobrrApp() {
        instance = this;
        SobrrActionUtil.setSobrrAppInstance(this);
    }

    public static CnSobrrApp getInstance() {
        return instance;
    }

    private void initAppConfig() {
        LanguageUtil.setCurrentCountry("cn");
        // The version sent through NetworkUtil gets a cn- prefix, so a constant value X is
        // reported as cn-X.
        NetworkUtil.setAppVersion("cn-".concat(SobrrConstants.getAppVersion()));
    }

    private void initFrontia() {
        // 初始化百度 Frontia
        FrontiaApplication.initFrontiaApplication(this);
    }

    // 开始定位
    private void startLocationService() {
        UsLocationManager.getInstance().startLocationClient();
    }

    @Override
    public void onCreate() {
        // Country and version are set before super.onCreate, so any base-class setup that reads
        // them sees the China values.
        initAppConfig();

        super.onCreate();

        initFrontia();

        startLocationService();
    }

    @Override
    protected Class getVibeListActivity() {
        return CnVibeListActivity.class;
    }

    @Override
    public void crashlyticsLog(int priority, String tag, String msg) {
        Crashlytics.getInstance().log(priority, tag, msg);
    }

    @Override
    public CnEMHelper getEMHelper() {
        return CnEMHelper.getInstance();
    }

    @Override
    public Class getMainActivity() {
        return CnMainActivity.class;
    }

    @Override
    public VibingCard getVibingCard() {
        // Each call builds a new card; this form binds it to the application context, and the
        // overload below binds it to the given activity.
        return new CnVibingCard(this);
    }

    @Override
    public VibingCard getVibingCard(Activity activity) {
        return new CnVibingCard(activity);
    }
}
