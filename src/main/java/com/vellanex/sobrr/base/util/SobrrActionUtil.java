/*
 * Holds static state shared across the app: the application instance, shared media players,
 * Picasso with its memory cache, the sign-in fragment manager and the location manager. A signOut
 * flag links the session calls: signOut sets it and clears account data, and clearAllGlobalTags
 * resets it for the next session. updateSummary polls the backend's notification summary and turns
 * its counts into EventBus events and controller calls, ending with an app version check that can
 * post an upgrade prompt. The getters create instances on first use without any locking.
 */
package com.vellanex.sobrr.base.util;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.util.Log;

import com.vellanex.sobrr.base.SobrrApp;
import com.vellanex.sobrr.base.component.SobrrLruCache;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.controller.NotificationController;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.event.PhoneContactsJoinedEvent;
import com.vellanex.sobrr.base.event.ReceiveNewChatEvent;
import com.vellanex.sobrr.base.event.ReceiveNewNotificationEvent;
import com.vellanex.sobrr.base.event.SignOutEvent;
import com.vellanex.sobrr.base.event.UpdateFriendStatusEvent;
import com.vellanex.sobrr.base.event.UpgradeAppEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SobrrActionUtil {
    /**
     * Read by FileCacheUtil, getPicassoInstance, getLruCacheInstance and sendClickTracker, so
     * setSobrrAppInstance must run before any of them.
     */
    private static SobrrApp sobrrAppInstance;
    /**
     * Three separate players, so each kind of playback keeps its own state. Each is created on
     * first request and then reused.
     */
    private static MediaPlayer sobrrNormalVibeCardMediaPlayer, sobrrVibeCardListMediaPlayer, sobrrOtherMediaPlayer;
    public static int currentPageNumber = 0;
    private static Picasso sobrrPicasso;
    private static SobrrLruCache sobrrCache;
    /**
     * Set by signOut and cleared by clearAllGlobalTags. While it is true, updateSummary ignores
     * responses and updateTemporaryFriendships does nothing.
     */
    public static boolean signOut = false;
    private static FragmentManager signInActivityFragmentManager;
    private static LocationManager locationManager;

    public static String currentFeedPicUrl;
    public static SpannableString currentFeedBody;

    /**
     * The optional backend request goes first. The flag is set next, so summary callbacks already
     * in flight ignore their results. Then the account, preferences, members and QR code file are
     * cleared locally. The event is posted sticky, so subscribers that register afterwards still
     * receive it.
     */
    public static void signOut(boolean sendRequest) {
        if(sendRequest) {
            NetworkUtil.signOutFromBackend();
        }
        signOut = true;
        currentPageNumber = 0;
        AccountUtil.clearAccount();
        SobrrSharedPreferences.clearAll();
        MemberController.getInstance().deleteAll();
        File qrFile = new File(SobrrConstants.QR_CODE_FILE_PATH);
        if (qrFile.exists()) {
            qrFile.delete();
        }
        EventBus.getDefault().postSticky(new SignOutEvent());
    }

    /**
     * Counterpart to signOut for a new session: clears the flag, sets the latest vibes refresh
     * time back to 0, and clears notification and member state.
     */
    public static void clearAllGlobalTags(){
        signOut = false;
        SobrrSharedPreferences.setLatestVibesRefreshTime(0L);
        NotificationController.getInstance().clear();
        MemberController.getInstance().clearCursor();
    }

    public static SobrrApp getSobrrAppInstance(){
        return sobrrAppInstance;
    }

    public static void setSobrrAppInstance(SobrrApp sobrrApp) {
        sobrrAppInstance = sobrrApp;
    }

    public static MediaPlayer getSobrrNormalVibeCardMediaPlayerInstance(){
        if(sobrrNormalVibeCardMediaPlayer == null){
            sobrrNormalVibeCardMediaPlayer = new MediaPlayer();
        }
        return sobrrNormalVibeCardMediaPlayer;
    }

    public static MediaPlayer getSobrrVibeCardListMediaPlayerInstance() {
        if(sobrrVibeCardListMediaPlayer == null) {
            sobrrVibeCardListMediaPlayer = new MediaPlayer();
        }
        return sobrrVibeCardListMediaPlayer;
    }

    public static MediaPlayer getSobrrOtherMediaPlayerInstance() {
        if (sobrrOtherMediaPlayer == null) {
            sobrrOtherMediaPlayer = new MediaPlayer();
        }
        return sobrrOtherMediaPlayer;
    }

    public static void setSignInActivityFragmentManager(FragmentManager fragmentManager) {
        signInActivityFragmentManager = fragmentManager;
    }

    public static FragmentManager getSignInActivityFragmentManager() {
        return signInActivityFragmentManager;
    }

    public static void setLocationManager(LocationManager locationManager1) {
        locationManager = locationManager1;
    }

    public static LocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Shows only one error message for each run of failed summary responses. It is set after the
     * message is shown and cleared by the next success. For example, three failures in a row show
     * one message, while a success and then a failure show it again.
     */
    private static boolean updateSummaryHaveShownErrorMessage = false;

    /**
     * The request result arrives in handle, which skips all work once the app has signed out.
     */
    public static void updateSummary() {
        NetworkUtil.getNotifSummary(new SobrrResponseHandler() {
            @Override
            public void handle(int statusCode, JSONArray errorArray, JSONObject errorObject) {
                if (!signOut) {
                    boolean messageFree = SobrrErrorUtil.isErrorFree(statusCode, errorArray, errorObject);
                    if (!messageFree) {
                        if (!updateSummaryHaveShownErrorMessage) {
                            SobrrErrorUtil.showNetworkOrBackendError(statusCode, errorArray, errorObject);
                            updateSummaryHaveShownErrorMessage = true;
                        }
                    } else {
                        updateSummaryHaveShownErrorMessage = false;
                        try {
                            // On success the summary is read from errorObject. getInt,
                            // getJSONArray and getJSONObject throw when a key is missing, which
                            // skips every later step. The joined-contacts count uses optInt, so it
                            // defaults to 0.
                            int chatCount = errorObject.getInt(NetworkConstants.BACKEND_CHATS_COUNT);
                            int rightCount = errorObject.getInt(NetworkConstants.BACKEND_FRIENDSHIP_NOTIF_COUNT);
                            int leftCount = errorObject.getInt(NetworkConstants.BACKEND_FEED_NOTIF_COUNT);

                            int contactsJoinedCount = errorObject.optInt(NetworkConstants.BACKEND_FRIENDSHIP_CONTACTS_JOINED_COUNT);

                            // A positive chat count refreshes the chats page and a positive feed
                            // count refreshes the notifications page. A positive friendship count
                            // is handled below with updateFriendRequest.
                            if (chatCount > 0) {
                                SobrrActionUtil.fetchDataForChatsPage();
                            }

                            if (leftCount > 0) {
                                SobrrActionUtil.fetchDataForNotificationsPage();
                            }

                            if (contactsJoinedCount > 0) {
                                // Posted sticky, so a page that subscribes later still gets the
                                // count.
                                EventBus.getDefault().postSticky(new PhoneContactsJoinedEvent(contactsJoinedCount));
                            }

                            JSONArray tempFriends = errorObject.getJSONArray(NetworkConstants.BACKEND_CONFIRMED_TEMPORARY_FRIENDSHIPS);
                            if (tempFriends.length() > 0) {
                                MemberController.getInstance().handleTemporaryFriendConfirmation(tempFriends, getUpdateContactHandler());
                            }

                            JSONArray rejectedFriends = errorObject.getJSONArray(NetworkConstants.BACKEND_SUSPENDED_FRIENDSHIPS);
                            if (rejectedFriends.length() > 0) {

                                // Once the rejected or deleted friendships are handled, both the
                                // contacts page and the chats list are refreshed.
                                MemberController.getInstance().handleRejectedOrDeletedFriendships(rejectedFriends, new SobrrResponseHandler() {
                                    //update contacts page and chats list
                                    @Override
                                    public void handle(boolean success) {
                                        SobrrActionUtil.updateContactsPage();
                                        SobrrActionUtil.fetchDataForChatsPage();
                                    }
                                });
                            }

                            if (rightCount > 0) {
                                updateFriendRequest();
                            }
                            // The version check runs last, so it only happens when every earlier
                            // lookup succeeded.
                            JSONObject latestVersionObject = errorObject.getJSONObject(NetworkConstants.BACKEND_VERSION_INFO);
                            checkAppVersion(latestVersionObject);
                        } catch (JSONException e) {
                        }
                    }
                }
            }

            @Override
            public void handleFailure(int statusCode, JSONArray errorArray, JSONObject errorObject, String errorMsg) {
                super.handleFailure(statusCode, errorArray, errorObject, errorMsg);
            }
        });
    }

    public static void updateTemporaryFriendships() {
        if (!signOut) {
            MemberController.getInstance().updateTemporaryFriendships(getUpdateContactHandler());
        }
    }

    public static void updateFriendRequest() {
        MemberController.getInstance().fetchMembersOfFriendRequestsToMeFromBackend(getUpdateContactHandler());
    }

    public static void updateContactsPage() {
        EventBus.getDefault().post(new UpdateFriendStatusEvent());
    }

    public static void fetchDataForNotificationsPage() {
        EventBus.getDefault().post(new ReceiveNewNotificationEvent());
    }

    public static void fetchDataForChatsPage() {
        EventBus.getDefault().post(new ReceiveNewChatEvent());
    }

    /**
     * Posts UpgradeAppEvent only when isVersionOutdated holds for the current and latest versions
     * and the stored reminder time is not within the past 24 hours. critical defaults to false.
     * The reminder time is only read here, so every later summary posts the event again until
     * something else stores a newer reminder time.
     */
    private static void checkAppVersion(JSONObject latestVersionObject) {
      if (latestVersionObject != null)
         try {
            String message = latestVersionObject.getString(NetworkConstants.BACKEND_VERSION_MESSAGE);
            String link = latestVersionObject.getString(NetworkConstants.BACKEND_VERSION_LINK);
            String strLatestVersion = latestVersionObject.getString(NetworkConstants.BACKEND_VERSION);
            boolean critical = latestVersionObject.optBoolean(NetworkConstants.BACKEND_VERSION_CRITICAL, false);

            String strCurrentVersion = SobrrConstants.getAppVersion();
            if (NetworkConstants.isVersionOutdated(strCurrentVersion, strLatestVersion) &&
                  !SobrrConstants.nowIsWithin24HrsAfterDate(SobrrSharedPreferences.getRecentUpdateAppReminderTime())) {
               EventBus.getDefault().post(new UpgradeAppEvent(critical, message, link));
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
    }

    /**
     * One handler created on first use and shared by the temporary-friendship and friend-request
     * updates. It refreshes the contacts page whether or not the call succeeded.
     */
    private static SobrrResponseHandler updateContactHandler;
    private static SobrrResponseHandler getUpdateContactHandler() {
        if (updateContactHandler == null) {
            updateContactHandler =  new SobrrResponseHandler() {
                @Override
                public void handle(boolean isSuccess) {
                    updateContactsPage();
                }
            };
        }
        return updateContactHandler;
    }

    /**
     * Built once with the application instance and the shared LRU cache as its memory cache, so
     * Picasso and getLruCacheInstance work on the same cache.
     */
    public static Picasso getPicassoInstance() {
        if (sobrrPicasso == null) {
            Picasso.Builder builder = new Picasso.Builder(getSobrrAppInstance());
            builder.memoryCache(getLruCacheInstance());
            sobrrPicasso = builder.build();
        }
        return  sobrrPicasso;
    }

    public static SobrrLruCache getLruCacheInstance() {
        if (sobrrCache == null) {
            sobrrCache = new SobrrLruCache(getSobrrAppInstance());
        }
        return sobrrCache;
    }

    /**
     * Only logs: "alert" is logged as text and "custom" is parsed as JSON just so it can be
     * logged. Malformed JSON logs an error, and nothing else happens.
     */
    public static void onPushNotifReceived(Bundle message) {
        try {
            if (message.get("alert") != null) {
                Log.d("SobrrActionUtil", (message.get("alert")).toString().toString());
            }

            if (message.get("custom") != null) {
                JSONObject customPayload = new JSONObject(message.get("custom").toString());
                Log.d("SobrrActionUtil", customPayload.toString());
            }
        } catch (JSONException e) {
            Log.e("SobrrActionUtil", "Invalid json structure.");
        }
    }

    /**
     * Passes straight to the application instance, so setSobrrAppInstance must have run first.
     */
    public static void sendClickTracker(GoogleAnalyticsTrackerCategory category, GoogleAnalyticsTrackerCategory.Action action, String label) {
        getSobrrAppInstance().sendTracker(category, action, label);
    }
}
