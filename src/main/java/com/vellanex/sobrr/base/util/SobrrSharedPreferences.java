/*
 * Persists app settings and per-user state as key/value pairs in one private preferences file,
 * using pairs of static getters and setters that each read or write one fixed key. Every accessor
 * goes through getSharedPreferences, which opens the file on first use and caches the handle in a
 * static field, so the application instance must exist before any accessor runs. Reads return a
 * per-key default when nothing is stored. clearAll wipes every key at once, after which every
 * getter falls back to its default.
 */
package com.vellanex.sobrr.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SobrrSharedPreferences {
    /**
     * Name of the single preferences file that holds every key below, so the key strings must stay
     * distinct across the class or two accessors would overwrite each other.
     */
    private static final String SOBRR_SHARED_PREFERENCES = "sobrrSharedPreferences";
    private static final String accountToken = "accountToken";
    private static final String huanxinPassword = "huanxinPassword";
    private static final String inviteFriend = "inviteFriend";
    private static final String updateApp = "updateApp";
    private static final String updateGooglePlay = "updateGooglePlay";
    private static final String nearbyGenderPreference = "nearbyGenderPreference";
    private static final String popularGenderPreference = "popularGenderPreference";
    private static final String vibingFilterParams = "vibingFilterParams";
    private static final String vibingFilterTopic = "vibingFilterTopic";
    private static final String hashTagListString = "hashTagListString";
    private static final String firstLoginToShowTutorial = "firstLoginToShowTutorial" ;
    private static final String firstPlayVideo = "firstPlayVideo" ;
    private static final String choseShare = "choseShare";
    private static final String firstLoginToShowShareNotice = "firstLoginToShowShareNotice";

    /**
     * These profile keys use short generic strings; the stored string, not the constant's name, is
     * what matters, and changing it leaves values saved under the old string unread.
     */
    private static final String meUsername = "username";
    private static final String meGender = "gender";
    private static final String meAvatarUrl = "avatarUrl";
    private static final String meCoverUrl = "coverUrl";
    private static final String accountType = "accountType";
    private static final String thirdAvatarUrl = "thirdAvatarUrl";
    private static final String baiduServiceBindsuccessfully = "baiduServiceBindsuccessfully";
    private static final String fragment = "fragment";
    private static final String BAIDU_USER_ID = "baiduUserId";
    private static final String BAIDU_CHANNEL_ID = "baiduChannelId";
    /**
     * Unlike its neighbours this key string is snake_case; saved values are found only under this
     * exact string.
     */
    private static final String GCM_REG_ID = "gcm_registration_id";
    private static final String cheeredByMeSetting= "cheeredByMeSetting";
    private static final String commentedByMeSetting= "commentedByMeSetting";
    private static final String crewVibingsSetting= "crewVibingsSetting";
    private static final String latestVibesRefreshTime = "latestVibesRefreshTime";
    private static final String latestVideoExpireTime = "latestVideoExpireTime";
    private static final String locationLatitude= "locationLatitude";
    private static final String locationLongitude= "locationLongitude";
    private static final String IMAGE_QUALITY = "image_quality";
    private static final String FIRST_WATCH_VIDEO = "firstWatchVideo";
    private static final String ALLOW_DOWNLOAD_CHAT_VIDEO = "allowDownloadChatVideo";

    private static final String RECENT_CONTACTS = "recentContacts";
    private static final String CHAT_GROUPS_NOTIFY_DISABLED = "groupsOfNotificationDisabled";
    //trending hashtag
    private static final String READ_TRENDING_HASHTAG_TIME = "readTrendingHashtagTime";
    //group chat at
    private static final String CHAT_AT_USER_NAME = "chatAtUserName";

    /**
     * Lazily opened handle shared by every accessor; it stays null until the first call to
     * getSharedPreferences and is reused afterwards.
     */
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            // Opened with MODE_PRIVATE from the object returned by
            // SobrrActionUtil.getSobrrAppInstance(), so the file belongs to this app alone.
            sharedPreferences = SobrrActionUtil.getSobrrAppInstance().getSharedPreferences(
                    SOBRR_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public static String getAccountToken() {
        // Returns an empty string rather than null when no token has been saved, so callers test
        // for emptiness.
        return getSharedPreferences().getString(accountToken, "");
    }

    public static void setAccountToken(String token) {
        // commit writes synchronously and returns only after the write finishes; its boolean
        // result is not used here, and most setters in this class follow the same pattern.
        getSharedPreferences().edit().putString(accountToken, token).commit();
    }

    public static String getHuanxinPassword() {
        return getSharedPreferences().getString(huanxinPassword, "");
    }

    public static void setHuanxinPassword(String huanxinPwd) {
        getSharedPreferences().edit().putString(huanxinPassword, huanxinPwd).commit();
    }

    /**
     * Defaults to 0 when never set, the same value every long time getter in this class returns
     * before its first write.
     */
    public static long getRecentInviteFriendTime() { return getSharedPreferences().getLong(inviteFriend, 0); }

    public static void setRecentInviteFriendTime(long time) {
        getSharedPreferences().edit().putLong(inviteFriend, time).commit();
    }

    public static long getRecentUpdateAppReminderTime() { return getSharedPreferences().getLong(updateApp, 0); }

    public static void setRecentUpdateAppReminderTime(long time) {
        // Building the editor in separate steps has the same effect as the chained form used
        // elsewhere: one put followed by a synchronous commit.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(updateApp, time);
        editor.commit();
    }

    public static long getRecentUpdateGooglePlayReminderTime() { return getSharedPreferences().getLong(updateGooglePlay, 0); }

    public static void setRecentUpdateGooglePlayReminderTime(long time) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(updateGooglePlay, time);
        editor.commit();
    }

    public static int getNearbyGenderPreference() {
        // Returns 2 until a preference is saved; the popular gender preference uses the same
        // default.
        return getSharedPreferences().getInt(nearbyGenderPreference, 2);
    }

    public static void setNearbyGenderPreference(int pref) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(nearbyGenderPreference, pref);
        editor.commit();
    }

    public static int getPopularGenderPreference() {
        return getSharedPreferences().getInt(popularGenderPreference, 2);
    }

    public static void setPopularGenderPreference(int pref) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(popularGenderPreference, pref);
        editor.commit();
    }

    public static void setVibingFilterParams(Set<String> params) {
        // Copies the caller's set into a new HashSet before storing, so later changes the caller
        // makes to its own set do not reach the set given to the editor.
        Set<String> paramsSet = new HashSet<>(params);
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putStringSet(vibingFilterParams, paramsSet);
        editor.commit();
    }

    public static Set<String> getVibingFilterParams() {
        // A fresh default holding only "popular" is built on every call; when a value is stored,
        // the set comes straight from SharedPreferences, whose returned sets are not meant to be
        // modified.
        Set<String> defaultFilter = new HashSet<>();
        defaultFilter.add("popular");
        return getSharedPreferences().getStringSet(vibingFilterParams, defaultFilter);
    }

    public static void setVibingFilterTopic(String topic) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(vibingFilterTopic, topic);
        editor.commit();
    }

    public static String getVibingFilterTopic() {
        // Falls back to the topic "Everything" when no topic has been saved.
        return getSharedPreferences().getString(vibingFilterTopic, "Everything");
    }

    public static void setHashTagListString(String hashTagString) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(hashTagListString, hashTagString);
        editor.commit();
    }

    public static String getHashTagListString() {
        // Empty string when unset; the hashtag list is kept as one opaque string and this class
        // does no parsing of it.
        return getSharedPreferences().getString(hashTagListString, "");
    }

    /**
     * Takes no argument and always writes false. The flag defaults to true, so
     * getFirstLoginToShowTutorial reports true only until this is called once, and then stays
     * false until clearAll.
     */
    public static void setFirstLoginToShowTutorial() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(firstLoginToShowTutorial, false);
        editor.commit();
    }

    public static boolean getFirstLoginToShowTutorial() {
        return getSharedPreferences().getBoolean(firstLoginToShowTutorial, true);
    }

    /**
     * Same one-way pattern as the tutorial flag: true by default, false after this call.
     */
    public static void setFirstLoginToShowShareNotice() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(firstLoginToShowShareNotice, false);
        editor.commit();
    }

    public static boolean getFirstLoginToShowShareNotice() {
        return getSharedPreferences().getBoolean(firstLoginToShowShareNotice, true);
    }

    /**
     * One-way flag: getFirstPlayVideo stays true until this call stores false.
     */
    public static void setFirstPlayVideo()  {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(firstPlayVideo, false);
        editor.commit();
    }

    public static boolean getFirstPlayVideo()  {
        return getSharedPreferences().getBoolean(firstPlayVideo,true);
    }

    /**
     * Inverted one-way flag: it defaults to false and this call can only set it to true.
     */
    public static void setChoseShare()  {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(choseShare, true);
        editor.commit();
    }

    public static boolean getChoseShare()  {
        return getSharedPreferences().getBoolean(choseShare, false);
    }

    public static void setMeUsername(String username) {
        // SharedPreferences treats putString with null as removing the key, so passing null makes
        // getMeUsername return its empty default again; the other string setters behave the same
        // way.
        getSharedPreferences().edit().putString(meUsername, username).commit();
    }

    public static String getMeUsername() {
        return getSharedPreferences().getString(meUsername, "");
    }

    public static void setMeGender(String gender) {
        getSharedPreferences().edit().putString(meGender,gender).commit();
    }

    public static String getMeGender() {
        // Defaults to "unknown" rather than an empty string when no gender has been saved.
        return getSharedPreferences().getString(meGender,"unknown");
    }

    public static void setMeAvatarUrl(String url) {
        getSharedPreferences().edit().putString(meAvatarUrl,url).commit();
    }

    public static String getMeAvatarUrl() {
        return getSharedPreferences().getString(meAvatarUrl,"");
    }

    public static void setMeCoverUrl(String url) {
        getSharedPreferences().edit().putString(meCoverUrl,url).commit();
    }

    public static String getMeCoverUrl() {
        return getSharedPreferences().getString(meCoverUrl,"");
    }

    public static void setAccountType(String type) {
        getSharedPreferences().edit().putString(accountType,type).commit();
    }

    public static String getAccountType() {
        // Defaults to "phone" when no account type has been stored.
        return getSharedPreferences().getString(accountType,"phone");
    }

    public static void setThirdAvatarUrl(String url) {
        getSharedPreferences().edit().putString(thirdAvatarUrl,url).commit();
    }

    public static String getThirdAvatarUrl() {
        return getSharedPreferences().getString(thirdAvatarUrl,"");
    }

    public static void setBaiduPushServiceBindFlag(boolean flag) {
        getSharedPreferences().edit().putBoolean(baiduServiceBindsuccessfully,flag).commit();
    }

    public static boolean getBaiduPushServiceBindFlag() {
        // False until setBaiduPushServiceBindFlag(true) has been committed.
        return getSharedPreferences().getBoolean(baiduServiceBindsuccessfully, false);
    }

    public static String getFragmentName() {
        // Empty string when no fragment name has been stored.
        return getSharedPreferences().getString(fragment, "");
    }

    public static void setFragmentName(String fragmentName) {
        getSharedPreferences().edit().putString(fragment,fragmentName).commit();
    }

    public static void setBaiduUserId(String baiduUserId) {
        // The push identifiers here and below each default to an empty string until a value is
        // saved.
        getSharedPreferences().edit().putString(BAIDU_USER_ID, baiduUserId).commit();
    }

    public static String getBaiduUserId() {
        return getSharedPreferences().getString(BAIDU_USER_ID, "");
    }

    public static void setBaiduChannelId(String baiduChannelId) {
        getSharedPreferences().edit().putString(BAIDU_CHANNEL_ID, baiduChannelId).commit();
    }

    public static String getBaiduChannelId() {
        return getSharedPreferences().getString(BAIDU_CHANNEL_ID, "");
    }

    public static String getGcmRegistrationId() {
        return getSharedPreferences().getString(GCM_REG_ID, "");
    }

    public static void setGcmRegistrationId(String regId) {
        getSharedPreferences().edit().putString(GCM_REG_ID, regId).commit();
    }

    public static boolean getCheeredByMeSetting() {
        // The three notification settings all default to true, so they read as enabled until they
        // are set to false.
        return getSharedPreferences().getBoolean(cheeredByMeSetting, true);
    }

    public static void setCheeredByMeSetting(boolean setting) {
        getSharedPreferences().edit().putBoolean(cheeredByMeSetting, setting).commit();
    }

    public static boolean getCommentedByMeSetting() {
        return getSharedPreferences().getBoolean(commentedByMeSetting, true);
    }

    public static void setCommentedByMeSetting(boolean setting) {
        getSharedPreferences().edit().putBoolean(commentedByMeSetting, setting).commit();
    }

    public static boolean getCrewVibingsSetting() {
        return getSharedPreferences().getBoolean(crewVibingsSetting, true);
    }

    public static void setCrewVibingsSetting(boolean setting) {
        getSharedPreferences().edit().putBoolean(crewVibingsSetting, setting).commit();
    }

    public static long getLatestVibesRefreshTime() {
        return getSharedPreferences().getLong(latestVibesRefreshTime, 0);
    }

    public static void setLatestVibesRefreshTime(long time) {
        getSharedPreferences().edit().putLong(latestVibesRefreshTime, time).commit();
    }

    public static long getLatestVideoExpireTime() {
        return getSharedPreferences().getLong(latestVideoExpireTime, 0);
    }

    public static void setLatestVideoExpireTime(long time) {
        getSharedPreferences().edit().putLong(latestVideoExpireTime, time).commit();
    }

    public static  int getImageQuality(){
        // Returns quality level 1 until setImageQuality stores another value.
        return getSharedPreferences().getInt(IMAGE_QUALITY,1);
    }

    public static void setImageQuality(int quality){
        // Any int is stored as given; no range check is applied.
        getSharedPreferences().edit().putInt(IMAGE_QUALITY,quality).commit();
    }

    public static float getLocationLatitude() {
        // Coordinates are kept as floats and lose precision beyond float range; both latitude and
        // longitude return 0f before any location is saved.
        return getSharedPreferences().getFloat(locationLatitude, 0f);
    }
    public static void setLocationLatitude(float latitude) {
        getSharedPreferences().edit().putFloat(locationLatitude, latitude).commit();
    }
    public static float getLocationLongitude() {
        return getSharedPreferences().getFloat(locationLongitude, 0f);
    }
    public static void setLocationLongitude(float longitude) {
        getSharedPreferences().edit().putFloat(locationLongitude, longitude).commit();
    }

    public static void saveRecentContacts(String recentContactsStr) {
        // Uses apply instead of commit: the in-memory value changes at once and the disk write
        // happens in the background, so the caller is not blocked.
        getSharedPreferences().edit().putString(RECENT_CONTACTS,recentContactsStr).apply();
    }

    public static String getRecentContacts(){
        // Returns null, not an empty string, when nothing is saved; the group-notification and
        // chat-at user name getters share this null default, so callers must null-check all three.
        return getSharedPreferences().getString(RECENT_CONTACTS,null);
    }

    public static void saveGroupsOfNotificationDisabled(String disabledStr) {
        getSharedPreferences().edit().putString(CHAT_GROUPS_NOTIFY_DISABLED,disabledStr).apply();
    }

    public static String getGroupsOfNotificationDisabled(){
        return getSharedPreferences().getString(CHAT_GROUPS_NOTIFY_DISABLED,null);
    }

    public static long getReadTrendingHashtagTime(){
        return getSharedPreferences().getLong(READ_TRENDING_HASHTAG_TIME, 0);
    }

    public static void setReadTrendingHashtagTime(long time) {
        getSharedPreferences().edit().putLong(READ_TRENDING_HASHTAG_TIME, time).commit();
    }

    public static boolean getFirstWatchVideo()  {
        return getSharedPreferences().getBoolean(FIRST_WATCH_VIDEO,true);
    }

    /**
     * One-way flag like the other first-time flags: it writes false, and getFirstWatchVideo
     * returns true only before that.
     */
    public static void setFirstWatchVideo()  {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(FIRST_WATCH_VIDEO, false);
        editor.commit();
    }

    public static boolean getAllowDownloadChatVideo() {
        // Chat video download reads as off (false) until setAllowDownloadChatVideo stores true.
        return getSharedPreferences().getBoolean(ALLOW_DOWNLOAD_CHAT_VIDEO, false);
    }

    public static void setAllowDownloadChatVideo(boolean isAllow) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(ALLOW_DOWNLOAD_CHAT_VIDEO, isAllow);
        editor.commit();
    }

    public static void setChatAtUserName(String chatAtUserName) {
        getSharedPreferences().edit().putString(CHAT_AT_USER_NAME,chatAtUserName).apply();
    }

    public static String getChatAtUserName(){
        return getSharedPreferences().getString(CHAT_AT_USER_NAME,null);
    }
    public static void clearAll() {
        // Removes every key in the file, including the account token, profile values, push ids and
        // first-time flags, so every getter returns its default afterwards and the one-way flags
        // read as first-time again.
        getSharedPreferences().edit().clear().commit();
    }
}
