/*
 * Sets up process-wide services when the application starts, and gives the rest of the app
 * analytics and navigation helpers. onCreate runs a fixed sequence: install the crash handler,
 * start the Aviary content service, resolve the server host, create the analytics tracker,
 * initialise the subclass's EMHelper, start the video cache timer task and listen for connectivity
 * changes. The host lookup writes NetworkConstants.DOMAIN_NAME. On an empty answer it retries once
 * through a Handler, and the static requestTimes counter is shared between the response handler
 * and that Handler. Subclasses supply the EMHelper, the vibing cards, the activity classes and
 * crash logging.
 */
package com.vellanex.sobrr.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;

import com.aviary.android.feather.common.AviaryIntent;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.emdir.EMHelper;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.enums.SobrrEnvironment;
import com.vellanex.sobrr.base.exceptions.AppException;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.receiver.NetworkChangeReceiver;
import com.vellanex.sobrr.base.task.ExpiresVideoCacheTimerTask;
import com.vellanex.sobrr.base.widget.VibingCard;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SobrrApp extends Application {

  private static final String PROPERTY_TAG = "SobrrApplication";

  private GoogleAnalytics googleAnalytics;
  private Tracker sobrrTracker;
  /**
   * Holds one tracker per environment, filled lazily by getTracker.
   */
  private HashMap<SobrrEnvironment, Tracker> mTrackers = new HashMap<SobrrEnvironment, Tracker>();
  /**
   * Counts host requests, starting at 1 for the first one. It is read by both the response handler
   * and getServerHostHandler to cap the lookup at two requests.
   */
  private static int requestTimes = 1;

  private NetworkChangeReceiver networkChangeReceiver;

  @Override public void onCreate() {
    super.onCreate();
    // Installed first so that failures in the rest of onCreate reach the AppException handler.
    Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler());
    startAviaryCdsService();
    // Must run before anything uses NetworkConstants.DOMAIN_NAME. The answer arrives
    // asynchronously, so later steps here do not wait for it.
    getServerHost();
    initGoogleAnalytics();
    getEMHelper().init(this);
    excuteTimerTasks();
    registerNetworkChangeReceiver();
  }

  private void excuteTimerTasks() {
    ExpiresVideoCacheTimerTask expiresVideoCacheTimerTask = ExpiresVideoCacheTimerTask.getExpiresVideoCacheTimerTaskInstance();
    expiresVideoCacheTimerTask.excute();
  }

  @Override protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // attachBaseContext runs before onCreate, so installing MultiDex here lets onCreate load
    // classes from secondary dex files.
    MultiDex.install(this);
  }

  private SobrrResponseHandler responseHandler;
  // Retries the server host lookup once after an empty response
  private Handler getServerHostHandler = new Handler() {
    @Override public void handleMessage(Message msg) {
      if (msg.what == 1) {
        // After a first empty response, requestTimes has gone from 1 to 2 and what=1 was posted. 2
        // <= 2 holds, so one more request goes out with the same handler. A second empty response
        // finds requestTimes at 2 and sets the default domain instead of posting again.
        if (requestTimes <= 2) {
          NetworkUtil.getServerUrl(NetworkConstants.SOBRR_ENV, responseHandler);
        }
      }
    }
  };

  private void getServerHost() {
    // Built once and reused for both the first request and the retry, so the retry goes through
    // the same counting logic.
    if (responseHandler == null) {
      responseHandler = new SobrrResponseHandler() {
        @Override public void handle(JSONObject response) {
          try {
            // A null response or an empty host counts as no answer. A response without "host"
            // throws JSONException, which is logged and falls back to the default domain.
            if (response != null && !response.getString("host").equals("")) {
              NetworkConstants.DOMAIN_NAME = response.getString("host");
            } else {
              if (requestTimes < 2) {
                requestTimes += 1;
                Message m = new Message();
                m.what = 1;
                getServerHostHandler.sendMessage(m);
              } else {
                NetworkConstants.setDefaultDomainName();
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
            NetworkConstants.setDefaultDomainName();
          }
        }

        // A failed request, network or server, goes straight to the default domain with no retry.
        @Override public void handleFailure(int statusCode, JSONArray errorArray, JSONObject errorObject, String errorString) {
          NetworkConstants.setDefaultDomainName();
        }
      };
    }
    // The server is only asked when no domain is set yet. A non-empty DOMAIN_NAME skips the lookup
    // entirely.
    if (NetworkConstants.DOMAIN_NAME.equals("")) {
      NetworkUtil.getServerUrl(NetworkConstants.SOBRR_ENV, responseHandler);
    }
  }

  private void initCamera360() {
  }

  private void startAviaryCdsService() {
    // The service gets the Aviary key from the string resources and the base context rather than
    // an activity.
    Intent cdsIntent = AviaryIntent.createCdsInitIntent(getBaseContext(), SobrrConstants.getSobrrString(R.string.aviary_secret_key), null);
    startService(cdsIntent);
  }

  protected void initGoogleAnalytics() {
    googleAnalytics = GoogleAnalytics.getInstance(this);
    if (googleAnalytics != null) {
      // Sends any analytics hits stored on the device before the tracker is created.
      googleAnalytics.dispatchLocalHits();
      googleAnalytics.getLogger().setLogLevel(2);
      // The tracker for the environment active at startup is kept in sobrrTracker. Only this call
      // fills it, so a later change to SOBRR_ENV does not replace it.
      if (sobrrTracker == null) {
        sobrrTracker = getTracker();
      }
    }
  }

  private void registerNetworkChangeReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    networkChangeReceiver = new NetworkChangeReceiver();
    registerReceiver(networkChangeReceiver, filter);
  }

  /**
   * Return a different instance based on the SOBRR_ENV variable.
   */
  private synchronized Tracker getTracker() {
    SobrrEnvironment trackerId = NetworkConstants.SOBRR_ENV;

    // Production uses the production property id, and every other environment shares the
    // development id. Exception reporting and automatic activity tracking are switched on before
    // the tracker is cached, so a cached tracker is always configured.
    if (!mTrackers.containsKey(trackerId)) {
      Tracker tracker;
      if (trackerId == SobrrEnvironment.Production) {
        tracker = googleAnalytics.newTracker(getResources().getString(R.string.analytics_production_id));
      } else {
        tracker = googleAnalytics.newTracker(getResources().getString(R.string.analytics_development_id));
      }
      tracker.enableExceptionReporting(true);
      tracker.enableAutoActivityTracking(true);
      mTrackers.put(trackerId, tracker);
    }

    return mTrackers.get(trackerId);
  }

  public void sendTracker(GoogleAnalyticsTrackerCategory category, GoogleAnalyticsTrackerCategory.Action action, String label) {
    // Events are silently dropped when analytics could not be initialised.
    if (sobrrTracker != null) {
      sobrrTracker.send(new HitBuilders.EventBuilder().setCategory(category.toString()).setAction(action.toString()).setLabel(label).build());
    }
  }

  public void setPageNameIntoTracker(String pageName) {
    if (sobrrTracker != null) {
      // The screen name stays set on the tracker, so events later sent through sendTracker carry
      // it too.
      sobrrTracker.setScreenName(pageName);
      sobrrTracker.send(new HitBuilders.AppViewBuilder().build());
    }
  }

  public void startVibeListActivity() {
    Intent i = new Intent();
    i.setClass(this, getVibeListActivity());
    // NEW_TASK is needed because the activity is started from the application context, not from an
    // activity.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(i);
  }

  /**
   * Called in onCreate, and its init receives this application.
   */
  public abstract EMHelper getEMHelper();

  public abstract VibingCard getVibingCard(Activity mContext);

  public abstract VibingCard getVibingCard();

  /**
   * startVibeListActivity launches the class returned here.
   */
  protected abstract Class getVibeListActivity();

  public abstract void crashlyticsLog(int priority, String tag, String message);

  public abstract Class getMainActivity();
}
