/*
 * Holds backend settings and helpers for the network layer. SOBRR_ENV picks between production and
 * development values. It chooses the bucket prefixes used by the two bucket getters, and the
 * domain that setDefaultDomainName writes into DOMAIN_NAME. isVersionOutdated compares dotted
 * version strings for getUpdatedVersionInfo, and the request-param helpers expand arrays into
 * repeated form keys. The remaining strings are JSON field names and values exchanged with the
 * backend.
 */
package com.vellanex.sobrr.base.network;

import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.S3Bucket;
import com.vellanex.sobrr.base.enums.SobrrEnvironment;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkConstants{

	/**
	 * Fixed at compile time; every switch below treats Production as one case and any other value
	 * as development.
	 */
	public static final SobrrEnvironment SOBRR_ENV = SobrrEnvironment.Production;
	public static final int BACKEND_PAGE_SIZE = 20;
	public static final int ERROR_GEO_LOCKED = 12;

    /**
     * These strings are public and not final, so any code can reassign them at run time.
     */
    public static String S3_RESOURCE_PREFIX = "https://s3-us-west-1.amazonaws.com/";
    public static String QINIU_DEFAULT_RESOURCE_PREFIX = "http://cdn.media.example/";

	public static String getBackendDomainName(){ return DOMAIN_NAME; }

    public static String SOBRR_BUCKET_DEV = "example.bucket.cn.dev";
    public static String SOBRR_BUCKET_PROD = "example.bucket.cn.prod";
    public static String SOBRR_QINIU_BUCKET_DEV = "example-dev";
    public static String SOBRR_QINIU_BUCKET_PROD = "example-prod";

    public static String DEFAULT_DEV_DOMAIN_NAME = "https://sandbox.backend.example";
    public static String DEFAULT_PROD_DOMAIN_NAME = "https://app.backend.example";

    /**
     * Empty until setDefaultDomainName runs, so getBackendDomainName returns "" before that call.
     */
    public static String DOMAIN_NAME = "";

    public static String ABOUT_PAGE_URL = "http://backend.example";
    public static String DEFAULT_DOWNLOAD_LINK = "http://www.download.example/d";

	public static String getSobrrS3Bucket(S3Bucket bucketType){
		// Voice and vibing map to their own suffix; every other bucket type, including null, falls
		// to profpic.
		String bucket = (bucketType == S3Bucket.Bucket_Voice) ? "voice" : (bucketType == S3Bucket.Bucket_Vibing) ? "vibing" : "profpic";
		String bucketPrefix;
		switch(SOBRR_ENV){
			case Production: bucketPrefix = SOBRR_BUCKET_PROD; break;
			default: bucketPrefix = SOBRR_BUCKET_DEV; break;
		}
		// Joins prefix and suffix with a hyphen and lowercases the result. For example, production
		// with Bucket_Voice gives the production prefix followed by -voice.
		return String.format("%s-%s", bucketPrefix, bucket).toLowerCase();
	}

    public static String getSobrrQiniuBucket(S3Bucket bucketType){
        // Same suffix mapping as the S3 getter, paired with the Qiniu prefixes instead.
        String bucket = (bucketType == S3Bucket.Bucket_Voice) ? "voice" : (bucketType == S3Bucket.Bucket_Vibing) ? "vibing" : "profpic";
        String bucketPrefix;
        switch(SOBRR_ENV){
            case Production: bucketPrefix = SOBRR_QINIU_BUCKET_PROD; break;
            default: bucketPrefix = SOBRR_QINIU_BUCKET_DEV; break;
        }

        return String.format("%s-%s", bucketPrefix, bucket).toLowerCase();
    }

	public static void playUploadSuccessSound(){
 	}

	/**
	 * Must run before getBackendDomainName is read, or callers get an empty domain.
	 */
	public static void setDefaultDomainName(){
        switch (SOBRR_ENV){
            case Production:
                DOMAIN_NAME = DEFAULT_PROD_DOMAIN_NAME;
                break;
            default:
                DOMAIN_NAME = DEFAULT_DEV_DOMAIN_NAME;
                break;
        }
    }

	/**
	 * Expects a version block under app_version_info with latest_version inside. Returns that
	 * whole block only when the running app is older, otherwise null.
	 */
	public static JSONObject getUpdatedVersionInfo(JSONObject object){
		try{
			JSONObject versionObj = object.getJSONObject(BACKEND_VERSION_INFO);
			String serverVersion = versionObj.getString(BACKEND_VERSION);
			String currentVersion = SobrrConstants.getAppVersion();
			return (isVersionOutdated(currentVersion, serverVersion)) ? versionObj : null;
		} catch (JSONException e){ }
		// A missing key or wrong type also ends here, treated like no update. A
		// NumberFormatException from isVersionOutdated is not caught here and propagates.
		return null;
	}

	/**
	 * Both strings need at least three dot-separated integer parts. Fewer parts throw
	 * ArrayIndexOutOfBoundsException; extra parts are ignored.
	 */
	public static boolean isVersionOutdated(String currentClientVersion, String backendVersion){
		boolean isOutdated = false;
		String[] currentClientVersionArr = currentClientVersion.split("\\.");
		String[] serverVersionArr = backendVersion.split("\\.");
		// Compares part by part numerically and stops at the first difference. Server 1.3.0
		// against client 1.2.9 is outdated at the second part. Server 1.9.9 against client 1.10.0
		// stops there as not outdated. Equal versions return false.
		for(int i = 0 ; i < 3 ; i++){
			if(Integer.parseInt(serverVersionArr[i]) > Integer.parseInt(currentClientVersionArr[i])){
				isOutdated = true; break;
			} else if(Integer.parseInt(serverVersionArr[i]) < Integer.parseInt(currentClientVersionArr[i])){
				break;
			}
		}
		return isOutdated;
	}

	/**
	 * Adds each value under key + "[]". For example, key ids with {3, 7} gives ids[]=3 and
	 * ids[]=7; an empty array gives no params.
	 */
	public static RequestParams getRequestParamsFromArray(String key, long[] array){
		RequestParams requestParams = new RequestParams();
		for(long value : array){
			requestParams.add(key + "[]", Long.toString(value));
		}
		return requestParams;
	}

	/**
	 * Same expansion for strings; each value is added as given.
	 */
	public static RequestParams getRequestParamsFromArray(String key, String[] array){
		RequestParams requestParams = new RequestParams();
		for(String value : array){
			requestParams.add(key + "[]", value);
		}
		return requestParams;
	}

	/**
	 * Keys of the response envelope; SobrrResponseHandler reads response_code, errors and failure
	 * from here.
	 */
	public static String BACKEND_RESPONSE_CODE = "response_code";
	public static String BACKEND_STATUS = "status";
	public static String BACKEND_OK = "ok";
	public static String BACKEND_FAILURE = "failure";
	public static String BACKEND_ERRORS = "errors";
	public static String BACKEND_ERROR_MSG = "message";
	/**
	 * BACKEND_ERROR_CODE and BACKEND_VERIFY_CODE share the value "code", so both name the same
	 * JSON field.
	 */
	public static String BACKEND_ERROR_CODE = "code";
	public static String BACKEND_SIGN_UP = "sign_up";
	public static String BACKEND_SIGN_IN = "sign_in";
    public static String BACKEND_MOBILE_FIRST_SIGN_IN = "mobile_first_sign_in";
    public static String BACKEND_DEFAULT_USER_NAME = "default_user_name";
	public static String BACKEND_RESULT = "result";
	public static String BACKEND_VERIFIED = "verified";
	public static String BACKEND_WEB_URL = "web_url";
	public static String BACKEND_CREATEDAT = "created_at";
	public static String BACKEND_UPDATEDAT = "updated_at";
	public static String BACKEND_ACTIVEAT = "active_at";
	public static String BACKEND_ID = "id";
	public static String BACKEND_IDS = "ids";
	public static String BACKEND_TOKEN = "token";
	public static String BACKEND_VERIFY_CODE = "code";
	public static String BACKEND_MEMBER_USERNAME = "user_name";
	public static String BACKEND_MEMBER_PHONE_NUMBER = "phone_number";
	public static String BACKEND_MEMBER_PASSWORD = "password";
	public static String BACKEND_NUMBER_OR_NAME = "number_or_name";
	public static String BACKEND_LATITUDE = "latitude";
	public static String BACKEND_LONGITUDE = "longitude";
	public static String BACKEND_MEMBER_AVATAR_URL = "avatar_url";
	public static String BACKEND_MEMBER_BACKGROUND_URL = "background_url";
	public static String BACKEND_MEMBER_GENDER = "gender";
	public static String BACKEND_OFFLINE_TEXT_ENABLED = "text_enabled";

	/**
	 * Member and friendship payload keys.
	 */
	public static String BACKEND_FRIEND_REQUESTS = "friend_requests";
	public static String BACKEND_SEARCH_MEMBERS = "members";
	public static String BACKEND_MEMBER = "member";
	public static String BACKEND_TAGGED_MEMBERS = "tagged_members";
	public static String BACKEND_USERNAME_PRSENCE = "user_name_presence";
	public static String BACKEND_FRIENDSHIPS = "friendships";
	public static String BACKEND_FRIENDSHIP = "friendship";

	public static String BACKEND_CHEER_COUNT = "cheers_count";
	public static String BACKEND_IS_OFFICIAL = "is_official";
	public static String BACKEND_LOCATION_SHARE_SETTING = "location_share_setting";
	public static String BACKEND_MEMBER_ALIAS = "alias";
	public static String BACKEND_MEMBER_IS_CELEBRITY = "is_celebrity";
	public static String BACKEND_MEMBER_IS_ADMIN = "is_admin";
	public static String BACKEND_MEMBER_HUANXIN_PASSWORD = "huanxin_password";
	public static String BACKEND_CHAT_GROUP_AVATAR_URL = "avatar";
	public static String BACKEND_FEMALE = "female";
	public static String BACKEND_MALE = "male";

	/**
	 * Feed, chat and version keys. Several share their value with another constant (message,
	 * category, body, url, cheers_count, is_official), so picking either one reads the same field.
	 */
	public static String BACKEND_FEED_NOTIFICATIONS = "feed_notifications";
	public static String BACKEND_ATTITUDE = "attitude";
	public static String BACKEND_ATTITUDES = "attitudes";
	public static String BACKEND_CHATS = "chats";
	public static String BACKEND_FRIEND = "friend";
	public static String BACKEND_SENDER = "sender";
	public static String BACKEND_CURSOR = "cursor";
	public static String BACKEND_CONTINUE_ENABLED = "continue_enabled";
	/**
	 * getUpdatedVersionInfo reads this block and its latest_version; the other fields of the block
	 * are left to whoever receives it.
	 */
	public static String BACKEND_VERSION_INFO = "app_version_info";
	public static String BACKEND_VERSION_OUTDATED = "feature_incompatible";
	public static String BACKEND_VERSION_MESSAGE = "message";
	public static String BACKEND_VERSION_LINK = "latest_version_link";
	public static String BACKEND_VERSION = "latest_version";
	public static String BACKEND_VERSION_CRITICAL = "is_critical";
	public static String BACKEND_LOCATION_SHARE_CITY = "city";
	public static String BACKEND_LOCATION_SHARE_DISTANCE = "distance";
	public static String BACKEND_MEMBER_IS_OFFICIAL = "is_official";
	public static String BACKEND_CHAT_TYPE = "category";
	public static String BACKEND_CHAT_CONTENT = "content";
	public static String BACKEND_CHAT = "chat";
	public static String BACKEND_CHAT_URL = "url";
	public static String BACKEND_CHAT_DESCRIPTION = "description";
	public static String BACKEND_CHAT_TYPE_TEXT = "text";
	public static String BACKEND_CHAT_TYPE_AUDIO = "audio";
	public static String BACKEND_CHAT_TYPE_IMAGE = "image";
	public static String BACKEND_CHAT_TYPE_VIDEO = "video";
	public static String BACKEND_FEED_BODY = "body";
	public static String BACKEND_FEED_CHEERS_COUNT = "cheers_count";
	public static String BACKEND_FEED_VIEWS_COUNT = "views_count";
	public static String BACKEND_FEED_COMMENTS_COUNT = "comments_count";
	public static String BACKEND_FEED_PASSES_COUNT = "passes_count";
	public static String BACKEND_FEED_PICTURES = "picture_urls";
	public static String BACKEND_FEED = "feed";
	public static String BACKEND_FEEDS = "feeds";
	public static String BACKEND_FEED_CHEER = "cheer";
	public static String BACKEND_FEED_PASS = "pass";
	public static String BACKEND_FEED_URL = "url";
	
	/**
	 * Distance setting, feed filter values and further feed fields.
	 */
	public static String BACKEND_DISTANCE_SETTING = "distance_setting";
	public static String BACKEND_FILTER_POPULAR = "popular";
	public static String BACKEND_FILTER_LOCAL = "local";
	public static String BACKEND_FILTER_LATEST = "latest";
	public static String BACKEND_FILTER_FEMALE = "female";
	public static String BACKEND_FILTER_MALE = "male";
	public static String BACKEND_FEED_CATEGORY = "category";
	public static String BACKEND_FEED_VIDEOS = "video_urls";
	public static String BACKEND_FEED_COMMENT = "comment";
	public static String BACKEND_FEED_COMMENTS = "comments";
	public static String BACKEND_FEED_TEXT = "body";
	
	public static String BACKEND_FEED_NOTIF_ACTION = "action";
	public static String BACKEND_FEED_NOTIF_STATUS = "status";
	public static String BACKEND_FEED_NOTIF_EVENT_ID = "event_id";

	/**
	 * Keys for unread and pending counts.
	 */
	public static String BACKEND_CHATS_COUNT = "chats_count";
	public static String BACKEND_FEED_NOTIF_COUNT = "feed_notifications_count";
	public static String BACKEND_FRIENDSHIP_NOTIF_COUNT = "friendship_notifications_count";
	public static String BACKEND_FRIENDSHIP_CONTACTS_JOINED_COUNT = "contact_joined_notification_count";

	public static String BACKEND_CONFIRMED_TEMPORARY_FRIENDSHIPS = "confirmed_temporary_friendships";
	public static String BACKEND_SUSPENDED_FRIENDSHIPS = "suspended_friendships";

	/**
	 * Per-type notification on/off flags.
	 */
	public static String BACKEND_NOTIF_CHEERED_POST_ENABLED = "cheered_post_notifications_enabled";
	public static String BACKEND_NOTIF_COMMENTED_POST_ENABLED = "commented_post_notifications_enabled";
	public static String BACKEND_NOTIF_CREW_ENABLED = "friend_post_notifications_enabled";

    /**
     * Key of the hashtag list and the fields of each entry.
     */
    public static String BACKEND_HASHTAG = "hashtags";
    public static String BACKEND_HASHTAG_TEXT = "text";
    public static String BACKEND_HASHTAG_FEED_COUNT = "count";
}
