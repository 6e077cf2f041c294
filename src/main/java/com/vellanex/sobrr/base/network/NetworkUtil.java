/*
 * Builds and sends every request the app makes to its own server, and handles uploads to the
 * server's Qiniu-style and S3-style storage endpoints plus blocking file downloads. Most public
 * methods fill a RequestParams and call request, which puts NetworkConstants.DOMAIN_NAME in front
 * of the path. request passes to send, which adds the token and version headers and picks the
 * AsyncHttpClient call that matches the HttpAction. Several static fields carry state between
 * calls. signInOrSignUp stores the phone and password that activateAccount and
 * firstSignInWithPhoneNumber reuse later. getStorageInfo stores the S3 keys that putToS3 reads
 * when an upload runs, and setAppVersion sets the version header that send adds.
 */
package com.vellanex.sobrr.base.network;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.vellanex.sobrr.base.callback.ChatFileDownloadCallback;
import com.vellanex.sobrr.base.component.SendChat;
import com.vellanex.sobrr.base.component.db_free.DBFreeChat;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.enums.ChatType;
import com.vellanex.sobrr.base.enums.HashTagType;
import com.vellanex.sobrr.base.enums.HttpAction;
import com.vellanex.sobrr.base.enums.SobrrEnvironment;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.LocationManager;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.qiniu.android.collect.Config;
import com.qiniu.android.http.Client;
import com.qiniu.android.http.CompletionHandler;
import com.qiniu.android.http.PostArgs;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpToken;
import com.qiniu.android.utils.StringMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The client of the app's own server. Every call carries the account token and the app version,
 * and answers on the main looper through a SobrrResponseHandler.
 */
public class NetworkUtil {

	/**
	 * The server the app talks to: its host lookup, its default domain, its uploads and media.
	 */
	public static final String SERVER_ADDRESS = System.getProperty("sobrr.server", "http://127.0.0.1:8765");

	static {
		NetworkConstants.DEFAULT_PROD_DOMAIN_NAME = SERVER_ADDRESS;
		NetworkConstants.DEFAULT_DEV_DOMAIN_NAME = SERVER_ADDRESS;
		NetworkConstants.QINIU_DEFAULT_RESOURCE_PREFIX = SERVER_ADDRESS + "/media/";
		NetworkConstants.S3_RESOURCE_PREFIX = SERVER_ADDRESS + "/s3/";
	}

	/**
	 * One shared asynchronous client carries every call to the server; results arrive through the
	 * handler that onMainLooper returns.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * A SyncHttpClient runs the request on the calling thread, which is why downloadChatFile and
	 * downloadFile block until the transfer ends.
	 */
	private static final SyncHttpClient downloadClient = new SyncHttpClient();
	/**
	 * Created on the first postToQiniu call, after the SDK's logging flags are turned off, and
	 * reused for every later upload.
	 */
	private static Client uploadClient;

	/**
	 * send checks this with TextUtils.isEmpty, so while it is empty or null no X-App-Version
	 * header is added.
	 */
	private static String appVersion = "";
	// firstSignInWithPhoneNumber and activateAccount get no phone or password: they follow the
	// last signInOrSignUp, whose number and password are kept here.
	private static String signInPhoneNumber;
	/**
	 * activateAccount sends this only when its phone number equals signInPhoneNumber.
	 */
	private static String signInPassword;
	// S3 credentials come with the storage info.
	private static String s3AccessKey = "";
	/**
	 * Both stay empty strings until getStorageInfo finds an s3 object; putToS3 reads them when
	 * each upload starts, not when it is queued.
	 */
	private static String s3SecretKey = "";

	// ---------------------------------------------------------------- host and app

	public static void getServerUrl(SobrrEnvironment env, SobrrResponseHandler handler) {
		// Production maps to "production"; any other environment value is sent as "development".
		RequestParams params = new RequestParams();
		params.put("env", env == SobrrEnvironment.Production ? "production" : "development");
		// Goes to SERVER_ADDRESS directly through send rather than through request, so this lookup
		// does not depend on NetworkConstants.DOMAIN_NAME.
		send(HttpAction.HTTP_GET, SERVER_ADDRESS + "/host", params, handler);
	}

	public static void getDownloadLinkWhenShareToSocialMedia(SobrrResponseHandler handler) {
		// Null params mean the GET carries no query string.
		request(HttpAction.HTTP_GET, "/app/download_link", null, handler);
	}

	public static void setAppVersion(String version) {
		// send reads this on every request, so a new value applies to calls made after it is set.
		appVersion = version;
	}

	// ---------------------------------------------------------------- sessions

	public static void signInOrSignUp(String phoneNumber, String password, SobrrResponseHandler handler) {
		// The number and password are stored before the request goes out, so they stay set
		// whatever the server answers.
		signInPhoneNumber = phoneNumber;
		signInPassword = password;
		RequestParams params = new RequestParams();
		params.put(NetworkConstants.BACKEND_MEMBER_PHONE_NUMBER, phoneNumber);
		params.put(NetworkConstants.BACKEND_MEMBER_PASSWORD, password);
		request(HttpAction.HTTP_POST, "/sessions", params, handler);
	}

	public static void signInOrSignUpThird(String platform, String userId, String gender, HashMap<String, Object> profile,
			SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		if (profile != null) {
			// Each non-null profile value goes in as its String.valueOf text, and null values are
			// skipped. Because put replaces an existing key, the platform, uid and gender put
			// after this loop win over profile entries with the same names.
			for (Map.Entry<String, Object> entry : profile.entrySet()) {
				if (entry.getValue() != null) {
					params.put(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
		}
		params.put("platform", platform);
		params.put("uid", userId);
		params.put(NetworkConstants.BACKEND_MEMBER_GENDER, gender);
		request(HttpAction.HTTP_POST, "/sessions/third_party", params, handler);
	}

	public static void activateAccount(String phoneNumber, String code, String userName, short gender, String avatarUrl,
			String backgroundUrl, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put(NetworkConstants.BACKEND_MEMBER_PHONE_NUMBER, phoneNumber);
		params.put(NetworkConstants.BACKEND_VERIFY_CODE, code);
		params.put(NetworkConstants.BACKEND_MEMBER_USERNAME, userName);
		// A gender of 1 is sent as female; 0 and every other value are sent as male.
		params.put(NetworkConstants.BACKEND_MEMBER_GENDER, gender == 1 ? NetworkConstants.BACKEND_FEMALE : NetworkConstants.BACKEND_MALE);
		params.put(NetworkConstants.BACKEND_MEMBER_AVATAR_URL, avatarUrl);
		params.put(NetworkConstants.BACKEND_MEMBER_BACKGROUND_URL, backgroundUrl);
		// The password stored by signInOrSignUp is added only for that same number; a null
		// phoneNumber never matches, so no password is sent then.
		if (phoneNumber != null && phoneNumber.equals(signInPhoneNumber)) {
			params.put(NetworkConstants.BACKEND_MEMBER_PASSWORD, signInPassword);
		}
		request(HttpAction.HTTP_POST, "/members", params, handler);
	}

	public static void firstSignInWithPhoneNumber(String password, String code, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		// The number comes from the last signInOrSignUp in this process, so that call has to come
		// first.
		params.put(NetworkConstants.BACKEND_MEMBER_PHONE_NUMBER, signInPhoneNumber);
		params.put(NetworkConstants.BACKEND_MEMBER_PASSWORD, password);
		params.put(NetworkConstants.BACKEND_VERIFY_CODE, code);
		request(HttpAction.HTTP_POST, "/sessions/verify", params, handler);
	}

	public static void signOutFromBackend() {
		// Uses a plain handler, so nothing here looks at the result.
		request(HttpAction.HTTP_DELETE, "/sessions", null, new SobrrResponseHandler());
	}

	// ---------------------------------------------------------------- phone and password

	public static void resendCode(String phoneNumber, SobrrResponseHandler handler) {
		// phoneParams holds only the phone number; the endpoints that also need a code or password
		// add them to it afterwards.
		request(HttpAction.HTTP_POST, "/verification_codes", phoneParams(phoneNumber), handler);
	}

	public static void sendCodeToRegisterPhoneNumber(String phoneNumber, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_POST, "/me/phone_number/code", phoneParams(phoneNumber), handler);
	}

	public static void bindPhoneNumber(String phoneNumber, String code, SobrrResponseHandler handler) {
		RequestParams params = phoneParams(phoneNumber);
		params.put(NetworkConstants.BACKEND_VERIFY_CODE, code);
		request(HttpAction.HTTP_PUT, "/me/phone_number", params, handler);
	}

	public static void sendForgotPasswordResetCode(String phoneNumber, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_POST, "/password_resets", phoneParams(phoneNumber), handler);
	}

	public static void resetPassword(String phoneNumber, String code, String newPassword, SobrrResponseHandler handler) {
		RequestParams params = phoneParams(phoneNumber);
		params.put(NetworkConstants.BACKEND_VERIFY_CODE, code);
		params.put(NetworkConstants.BACKEND_MEMBER_PASSWORD, newPassword);
		request(HttpAction.HTTP_PUT, "/password_resets", params, handler);
	}

	// ---------------------------------------------------------------- me

	public static void updateSetting(String key, String value, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put(key, value);
		// The single key and value are wrapped in params and sent through the same PUT /me as the
		// params overload.
		updateSetting(params, handler);
	}

	public static void updateSetting(RequestParams params, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_PUT, "/me", params, handler);
	}

	public static void getNotificationSettingState(SobrrResponseHandler handler) {
		request(HttpAction.HTTP_GET, "/me/notification_settings", null, handler);
	}

	public static void updateNotificationSettingState(String key, int value, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		// The int goes into the params under the given key and is sent as text in the PUT body.
		params.put(key, value);
		request(HttpAction.HTTP_PUT, "/me/notification_settings", params, handler);
	}

	/**
	 * Sends the current location, if there is one, for the signed-in member.
	 */
	public static void updateLocation() {
		final LocationManager locationManager = SobrrActionUtil.getLocationManager();
		// Sends nothing when there is no location manager, no current fix, or no account token, so
		// a member who is not signed in never reports a location.
		if (locationManager == null || !locationManager.currentLocationIsAvailable()
				|| TextUtils.isEmpty(SobrrSharedPreferences.getAccountToken())) {
			return;
		}
		double[] latLng = locationManager.getCurrentLatLng();
		RequestParams params = new RequestParams();
		// Index 0 of getCurrentLatLng is sent as latitude and index 1 as longitude.
		params.put(NetworkConstants.BACKEND_LATITUDE, String.valueOf(latLng[0]));
		params.put(NetworkConstants.BACKEND_LONGITUDE, String.valueOf(latLng[1]));
		request(HttpAction.HTTP_PUT, "/me/location", params, new SobrrResponseHandler() {
			@Override
			public void handle(int responseCode, JSONArray errors, JSONObject response) {
				if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
					// The manager is marked as updated only after an error-free answer, so a
					// failed request leaves that flag as it was.
					locationManager.setAlreadyUpdatedLocationToBackend();
				}
			}
		});
	}

	public static void updateDeviceToken(String registrationId, String extra) {
		RequestParams params = new RequestParams();
		params.put(NetworkConstants.BACKEND_TOKEN, registrationId);
		params.put("extra", extra);
		request(HttpAction.HTTP_PUT, "/me/device_token", params, new SobrrResponseHandler());
	}

	public static void deleteAccount(SobrrResponseHandler handler) {
		request(HttpAction.HTTP_DELETE, "/me", null, handler);
	}

	/**
	 * Takes the social network's picture as my avatar when I have none of my own.
	 */
	public static void getSocialMediaAvatar(final String imageUrl) {
		final DBFreeMember me = MemberController.getMe();
		if (me == null || TextUtils.isEmpty(imageUrl)
				|| !(TextUtils.isEmpty(me.getAvatar_url()) || me.getAvatar_url().equals("null"))) {
			return;
		}
		updateSetting(NetworkConstants.BACKEND_MEMBER_AVATAR_URL, imageUrl, new SobrrResponseHandler() {
			@Override
			public void handle(int responseCode, JSONArray errors, JSONObject response) throws JSONException {
				if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
					// The local member is changed only after the server accepts the avatar. The
					// account is then refreshed from the member object when the response includes
					// one.
					me.setAvatar_url(imageUrl);
					if (!response.isNull(NetworkConstants.BACKEND_MEMBER)) {
						AccountUtil.updateSobrrAccount(response.getJSONObject(NetworkConstants.BACKEND_MEMBER));
					}
				}
			}
		});
	}

	// ---------------------------------------------------------------- members

	public static void getMember(String memberId, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_GET, "/members/" + memberId, null, handler);
	}

	public static void getSearchFriends(String query, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put(NetworkConstants.BACKEND_NUMBER_OR_NAME, query);
		request(HttpAction.HTTP_GET, "/members/search", params, handler);
	}

	public static void getNearbyFriends(SobrrResponseHandler handler) {
		// When no current location is available, the server receives "0.0" for both latitude and
		// longitude.
		double[] latLng = new double[] { 0, 0 };
		LocationManager locationManager = SobrrActionUtil.getLocationManager();
		if (locationManager != null && locationManager.currentLocationIsAvailable()) {
			latLng = locationManager.getCurrentLatLng();
		}
		RequestParams params = new RequestParams();
		params.put(NetworkConstants.BACKEND_LATITUDE, String.valueOf(latLng[0]));
		params.put(NetworkConstants.BACKEND_LONGITUDE, String.valueOf(latLng[1]));
		putGender(params, SobrrSharedPreferences.getNearbyGenderPreference());
		request(HttpAction.HTTP_GET, "/members/nearby", params, handler);
	}

	public static void getPopularFriends(SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		putGender(params, SobrrSharedPreferences.getPopularGenderPreference());
		request(HttpAction.HTTP_GET, "/members/popular", params, handler);
	}

	/** The recommended people's gender choice, as its spinner lists it: 0 female, 1 male, 2 (sent as none) all. */
	private static void putGender(RequestParams params, int preference) {
		// Preference 0 sends female and 1 sends male. A preference of 2, or any other value, adds
		// no gender parameter, so the server applies no gender filter.
		if (preference == 0 || preference == 1) {
			params.put(NetworkConstants.BACKEND_MEMBER_GENDER,
					preference == 0 ? NetworkConstants.BACKEND_FEMALE : NetworkConstants.BACKEND_MALE);
		}
	}

	public static void getContactsFriendShips(String contactsJson, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		// The whole contacts JSON goes as a single string parameter.
		params.put("contacts", contactsJson);
		request(HttpAction.HTTP_POST, "/members/contacts", params, handler);
	}

	public static void isUsernameUnique(String userName, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put(NetworkConstants.BACKEND_MEMBER_USERNAME, userName);
		request(HttpAction.HTTP_GET, "/members/user_name_presence", params, handler);
	}

	public static void updateMemberAlias(String alias, long memberId, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put(NetworkConstants.BACKEND_MEMBER_ALIAS, alias);
		request(HttpAction.HTTP_PUT, "/members/" + memberId + "/alias", params, handler);
	}

	public static void sendScanQRCodeTrack(Long memberId, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_POST, "/members/" + memberId + "/qr_scans", null, handler);
	}

	// ---------------------------------------------------------------- block, hide, report

	public static void blockUser(Long memberId, SobrrResponseHandler handler) {
		// idParams sends the target member id as one id parameter in the POST body; unblocking
		// instead puts the id in the path.
		request(HttpAction.HTTP_POST, "/me/blocked_members", idParams(memberId), handler);
	}

	public static void unblockUser(Long memberId, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_DELETE, "/me/blocked_members/" + memberId, null, handler);
	}

	public static void getBlockedUsers(SobrrResponseHandler handler) {
		request(HttpAction.HTTP_GET, "/me/blocked_members", null, handler);
	}

	public static void hideFeeds(Long memberId, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_POST, "/me/hidden_members", idParams(memberId), handler);
	}

	public static void unhideFeeds(Long memberId, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_DELETE, "/me/hidden_members/" + memberId, null, handler);
	}

	public static void getHiddenUsers(SobrrResponseHandler handler) {
		request(HttpAction.HTTP_GET, "/me/hidden_members", null, handler);
	}

	public static void reportUser(Long memberId, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_POST, "/members/" + memberId + "/reports", null, handler);
	}

	// ---------------------------------------------------------------- friendships

	public static void getFriendsWithHandler(String cursor, SobrrResponseHandler handler) {
		// Paged lists pass the cursor from the previous page through cursorParams.
		request(HttpAction.HTTP_GET, "/friendships", cursorParams(cursor), handler);
	}

	public static void getFriendRequestToMe(String cursor, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_GET, "/friend_requests", cursorParams(cursor), handler);
	}

	public static void sendFriendRequest(Long memberId, String message, SobrrResponseHandler handler) {
		RequestParams params = idParams(memberId);
		params.put("message", message);
		request(HttpAction.HTTP_POST, "/friend_requests", params, handler);
	}

	public static void addAllFriends(long[] memberIds, SobrrResponseHandler handler) {
		// Every member id goes under NetworkConstants.BACKEND_IDS through
		// getRequestParamsFromArray, so one call covers all the members.
		request(HttpAction.HTTP_POST, "/friend_requests/batch",
				NetworkConstants.getRequestParamsFromArray(NetworkConstants.BACKEND_IDS, memberIds), handler);
	}

	public static void handleFriendRequest(Long friendshipId, boolean accept, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		// accept is sent as the text "true" or "false".
		params.put("accept", String.valueOf(accept));
		request(HttpAction.HTTP_PUT, "/friend_requests/" + friendshipId, params, handler);
	}

	public static void handleFriendRequests(List<DBFreeMember> members, boolean accept, SobrrResponseHandler handler) {
		// These are each member's friendship id, not the member id, gathered in list order by
		// getFriendshipIds.
		RequestParams params = NetworkConstants.getRequestParamsFromArray(NetworkConstants.BACKEND_IDS, getFriendshipIds(members));
		params.put("accept", String.valueOf(accept));
		request(HttpAction.HTTP_PUT, "/friend_requests", params, handler);
	}

	public static void deleteFriendship(Long friendshipId, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_DELETE, "/friendships/" + friendshipId, null, handler);
	}

	public static void updateContinueFriendship(DBFreeMember member, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		// Boolean.TRUE.equals makes a null continue_enabled send "false", the same as an explicit
		// false.
		params.put(NetworkConstants.BACKEND_CONTINUE_ENABLED, String.valueOf(Boolean.TRUE.equals(member.getContinue_enabled())));
		request(HttpAction.HTTP_PUT, "/friendships/" + member.getFriendship_id(), params, handler);
	}

	public static void updateContinueFriendships(List<DBFreeMember> members, boolean keep, SobrrResponseHandler handler) {
		RequestParams params = NetworkConstants.getRequestParamsFromArray(NetworkConstants.BACKEND_IDS, getFriendshipIds(members));
		params.put(NetworkConstants.BACKEND_CONTINUE_ENABLED, String.valueOf(keep));
		request(HttpAction.HTTP_PUT, "/friendships", params, handler);
	}

	public static void getPermanentFriendshipsFromExpiredTempFriendshipIds(long[] friendshipIds, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_GET, "/friendships/permanent",
				NetworkConstants.getRequestParamsFromArray(NetworkConstants.BACKEND_IDS, friendshipIds), handler);
	}

	// ---------------------------------------------------------------- feeds

	public static void getFeeds(Set<String> filters, double latitude, double longitude, String cursor,
			SobrrResponseHandler handler) {
		RequestParams params = cursorParams(cursor);
		if (filters != null) {
			for (String filter : filters) {
				// add appends, so each filter becomes its own filters[] entry; put would keep only
				// the last one.
				params.add("filters[]", filter);
			}
		}
		params.put(NetworkConstants.BACKEND_LATITUDE, String.valueOf(latitude));
		params.put(NetworkConstants.BACKEND_LONGITUDE, String.valueOf(longitude));
		request(HttpAction.HTTP_GET, "/feeds", params, handler);
	}

	public static void giveAttitude(Long feedId, String attitude, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put(NetworkConstants.BACKEND_ATTITUDE, attitude);
		request(HttpAction.HTTP_PUT, "/feeds/" + feedId + "/attitude", params, handler);
	}

	public static void postFeed(String body, String pictureUrl, boolean shareToSocialMedia, String category, String videoUrl,
			Long[] taggedMemberIds, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put(NetworkConstants.BACKEND_FEED_BODY, body);
		params.add(NetworkConstants.BACKEND_FEED_PICTURES + "[]", pictureUrl);
		params.put(NetworkConstants.BACKEND_FEED_CATEGORY, category);
		// A video entry is sent only when there is a URL, and each tagged member is sent as its
		// own repeated tagged-members entry.
		if (videoUrl != null) {
			params.add(NetworkConstants.BACKEND_FEED_VIDEOS + "[]", videoUrl);
		}
		if (taggedMemberIds != null) {
			for (Long id : taggedMemberIds) {
				params.add(NetworkConstants.BACKEND_TAGGED_MEMBERS + "[]", String.valueOf(id));
			}
		}
		params.put("share", String.valueOf(shareToSocialMedia));
		request(HttpAction.HTTP_POST, "/feeds", params, handler);
	}

	public static void getFeed(Long feedId, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_GET, "/feeds/" + feedId, null, handler);
	}

	public static void getMyFeeds(SobrrResponseHandler handler) {
		request(HttpAction.HTTP_GET, "/me/feeds", null, handler);
	}

	public static void getLastFeedFromSender(String memberId, String cursor, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_GET, "/members/" + memberId + "/feeds", cursorParams(cursor), handler);
	}

	public static void getRelatedFeedWithHashTag(String hashtag, String cursor, String count, SobrrResponseHandler handler) {
		RequestParams params = cursorParams(cursor);
		params.put("count", count);
		// One leading '#' is dropped before encoding, so "#new york" becomes the path
		// /hashtags/new%20york/feeds.
		request(HttpAction.HTTP_GET, "/hashtags/" + encode(hashtag.startsWith("#") ? hashtag.substring(1) : hashtag) + "/feeds", params, handler);
	}

	public static void deleteFeed(Long feedId, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_DELETE, "/feeds/" + feedId, null, handler);
	}

	public static void reportFeed(Long feedId, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_POST, "/feeds/" + feedId + "/reports", null, handler);
	}

	// ---------------------------------------------------------------- comments and cheers

	public static void getCommentsOfFeed(Long feedId, String cursor, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_GET, "/feeds/" + feedId + "/comments", cursorParams(cursor), handler);
	}

	public static void postComment(String body, Long feedId, long[] taggedMemberIds, SobrrResponseHandler handler) {
		RequestParams params = NetworkConstants.getRequestParamsFromArray(NetworkConstants.BACKEND_TAGGED_MEMBERS, taggedMemberIds);
		params.put(NetworkConstants.BACKEND_FEED_BODY, body);
		request(HttpAction.HTTP_POST, "/feeds/" + feedId + "/comments", params, handler);
	}

	public static void deleteComment(Long commentId, Long feedId, Long myMemberId, SobrrResponseHandler handler) {
		// The feed and comment ids both go into the path.
		request(HttpAction.HTTP_DELETE, "/feeds/" + feedId + "/comments/" + commentId, null, handler);
	}

	public static void getCheersOnFeed(Long feedId, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		// Restricts the attitudes returned to cheers.
		params.put(NetworkConstants.BACKEND_ATTITUDE, NetworkConstants.BACKEND_FEED_CHEER);
		request(HttpAction.HTTP_GET, "/feeds/" + feedId + "/attitudes", params, handler);
	}

	// ---------------------------------------------------------------- notifications and hashtags

	public static void getNotifSummary(SobrrResponseHandler handler) {
		request(HttpAction.HTTP_GET, "/me/summary", null, handler);
	}

	public static void getNotifications(String cursor, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_GET, "/feed_notifications", cursorParams(cursor), handler);
	}

	public static void setNotificationAsRead(List<Long> notificationIds) {
		// Each notification id becomes a repeated ids[] entry through idsParams, so one PUT marks
		// them all as read.
		request(HttpAction.HTTP_PUT, "/feed_notifications/read", idsParams(notificationIds), new SobrrResponseHandler());
	}

	public static void readFeedFromNotificationId(Long notificationId, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_PUT, "/feed_notifications/" + notificationId + "/read", null, handler);
	}

	public static void getHashTags(HashTagType type, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		// Trending asks for "trending"; any other HashTagType asks for "recommended".
		params.put(NetworkConstants.BACKEND_FEED_CATEGORY, type == HashTagType.Trending ? "trending" : "recommended");
		request(HttpAction.HTTP_GET, "/hashtags", params, handler);
	}

	public static void searchGifs(String query, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("q", query);
		request(HttpAction.HTTP_GET, "/gifs/search", params, handler);
	}

	// ---------------------------------------------------------------- chats and groups

	public static void sendChat(String url, String text, short type, List<Long> receiverIds, SobrrResponseHandler handler) {
		// Receivers go in as repeated ids[] entries. Text chats send the text as content, and
		// other types send the url. The description falls back to "" when text is null. For
		// example, an image chat with url u and text null sends content u and description "".
		RequestParams params = idsParams(receiverIds);
		params.put(NetworkConstants.BACKEND_CHAT_TYPE, getChatCategory(type));
		params.put(NetworkConstants.BACKEND_CHAT_CONTENT, type == ChatType.Chat_Text ? text : url);
		params.put(NetworkConstants.BACKEND_CHAT_DESCRIPTION, text == null ? "" : text);
		request(HttpAction.HTTP_POST, "/chats", params, handler);
	}

	public static void sendChat(SendChat chat, SobrrResponseHandler handler) {
		List<Long> receiverIds = new ArrayList<Long>();
		// Only each receiver's remote id is sent; the rest of SendChat is passed to the other
		// overload field by field.
		for (DBFreeMember receiver : chat.getChatRecieverList()) {
			receiverIds.add(receiver.getRemote_id());
		}
		sendChat(chat.getUrl(), chat.getText(), chat.getType(), receiverIds, handler);
	}

	public static void getChats(String cursor, SobrrResponseHandler handler) {
		request(HttpAction.HTTP_GET, "/chats", cursorParams(cursor), handler);
	}

	public static void clearChats(List<DBFreeChat> chats) {
		List<Long> chatIds = new ArrayList<Long>();
		// The ids are copied while holding the list's own lock, so code that also locks this list
		// cannot change it mid-loop. The request itself is sent after the lock is released.
		synchronized (chats) {
			for (DBFreeChat chat : chats) {
				chatIds.add(chat.getRemote_id());
			}
		}
		request(HttpAction.HTTP_DELETE, "/chats", idsParams(chatIds), new SobrrResponseHandler());
	}

	public static void cheerChatVideo(String messageId, String fromUser, int level, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("message_id", messageId);
		params.put(NetworkConstants.BACKEND_SENDER, fromUser);
		// The int level goes into the POST body as text.
		params.put("level", level);
		request(HttpAction.HTTP_POST, "/chat_cheers", params, handler);
	}

	public static void createChatGroup(String ownerId, String groupId, String[] memberIds, SobrrResponseHandler handler) {
		// The group's member ids go under NetworkConstants.BACKEND_IDS, with the owner and group
		// id added alongside them.
		RequestParams params = NetworkConstants.getRequestParamsFromArray(NetworkConstants.BACKEND_IDS, memberIds);
		params.put("owner", ownerId);
		params.put("group_id", groupId);
		request(HttpAction.HTTP_POST, "/chat_groups", params, handler);
	}

	public static void getChatGroup(String myMemberId, String groupId, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("member_id", myMemberId);
		// The group id is used as a path segment, so encode makes spaces and reserved characters
		// safe there.
		request(HttpAction.HTTP_GET, "/chat_groups/" + encode(groupId), params, handler);
	}

	public static void changeChatGroup(String myMemberId, String groupId, String name, String avatarUrl,
			SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("member_id", myMemberId);
		params.put("name", name);
		params.put(NetworkConstants.BACKEND_CHAT_GROUP_AVATAR_URL, avatarUrl);
		request(HttpAction.HTTP_PUT, "/chat_groups/" + encode(groupId), params, handler);
	}

	// ---------------------------------------------------------------- uploads and downloads

	public static void getStorageInfo(final SobrrResponseHandler handler) {
		// Wraps the caller's handler. The JSONObject callback saves the S3 keys before passing the
		// response on, and the other two overrides forward unchanged.
		request(HttpAction.HTTP_GET, "/storage_info", null, new SobrrResponseHandler() {
			@Override
			public void handle(JSONObject response) {
				JSONObject storageInfo = response == null ? null : response.optJSONObject("storage_info");
				JSONObject s3 = storageInfo == null ? null : storageInfo.optJSONObject("s3");
				// Keys are replaced only when storage_info.s3 is present, and optString yields ""
				// for a missing field. Without an s3 object, the previously stored keys stay.
				if (s3 != null) {
					s3AccessKey = s3.optString("access_key_id");
					s3SecretKey = s3.optString("secret_access_key");
				}
				// The caller's handler is told even when the response is null or has no S3
				// section.
				handler.handle(response);
			}

			@Override
			public void handle(int responseCode, JSONArray errors, JSONObject response) throws JSONException {
				handler.handle(responseCode, errors, response);
			}

			@Override
			public void handleFailure(int statusCode, JSONArray errorArr, JSONObject errorObj, String errorStr) {
				handler.handleFailure(statusCode, errorArr, errorObj, errorStr);
			}
		});
	}

	public static void uploadToQiniu(byte[] data, String token, String key, UpCompletionHandler completionHandler) {
		PostArgs args = new PostArgs();
		args.data = data;
		// In-memory bytes have no file of their own, so a fixed placeholder name is sent with the
		// form.
		args.fileName = "?";
		postToQiniu(args, token, key, completionHandler);
	}

	public static void uploadToQiniu(File file, String token, String key, UpCompletionHandler completionHandler) {
		PostArgs args = new PostArgs();
		args.file = file;
		// A file upload sends the file's own name.
		args.fileName = file.getName();
		postToQiniu(args, token, key, completionHandler);
	}

	/**
	 * The address the server serves an uploaded file at.
	 */
	public static String getQiniuUrl(String bucket, String key) {
		// For example, bucket "b" and key "k" give QINIU_DEFAULT_RESOURCE_PREFIX followed by
		// "b/k".
		return NetworkConstants.QINIU_DEFAULT_RESOURCE_PREFIX + bucket + "/" + key;
	}

	public static void uploadBitmapToS3(Bitmap bitmap, String bucket, String fileName, SobrrResponseHandler handler) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The bitmap is compressed to JPEG at quality 100 and held fully in memory, so the exact
		// byte count can go into the metadata before the stream is handed to the SDK.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		byte[] bytes = outputStream.toByteArray();
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(bytes.length);
		metadata.setContentType("image/jpeg");
		putToS3(new PutObjectRequest(bucket, fileName, new ByteArrayInputStream(bytes), metadata), handler);
	}

	public static void uploadToS3(File file, String bucket, String fileName, SobrrResponseHandler handler) {
		// The file-based request lets the SDK take the length and content from the file itself.
		putToS3(new PutObjectRequest(bucket, fileName, file), handler);
	}

	public static void performThumb(String bucket, String fileName, SobrrResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("bucket", bucket);
		params.put("key", fileName);
		// Asks the server to make a thumbnail for the object already stored under this bucket and
		// key.
		request(HttpAction.HTTP_POST, "/thumbnails", params, handler);
	}

	/**
	 * Blocks until the file is in EMConstant.DOWNLOAD_FILE_PATH, so it must run off the main
	 * thread. The callback is told on this thread.
	 */
	public static void downloadChatFile(String fileName, String url, int type, final ChatFileDownloadCallback callback) {
		// An empty or null url fails at once and starts no request.
		if (TextUtils.isEmpty(url)) {
			callback.failed();
			return;
		}
		downloadClient.get(url, new FileAsyncHttpResponseHandler(new File(EMConstant.DOWNLOAD_FILE_PATH, fileName)) {
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				// An unknown total arrives as zero or less and is skipped, which avoids dividing
				// by zero. For example, 512 bytes of 2048 reports 25.
				if (totalSize > 0) {
					callback.onProgress((int) (bytesWritten * 100 / totalSize));
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				callback.success();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				// The partly written file is removed before failure is reported, so a failed
				// download leaves no file under DOWNLOAD_FILE_PATH.
				file.delete();
				callback.failed();
			}
		});
	}

	/**
	 * Blocks until the file at url is written to localPath; a failed download leaves no file.
	 */
	public static void downloadFile(String localPath, String url) {
		// An empty or null url returns without creating any file.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		downloadClient.get(url, new FileAsyncHttpResponseHandler(new File(localPath)) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				file.delete();
			}
		});
	}

	// ---------------------------------------------------------------- helpers

	private static void request(HttpAction action, String path, RequestParams params, SobrrResponseHandler handler) {
		// The path is appended to the configured domain; for example, "/feeds/42" becomes
		// DOMAIN_NAME + "/feeds/42".
		send(action, NetworkConstants.DOMAIN_NAME + path, params, handler);
	}

	private static void send(HttpAction action, String url, RequestParams params, SobrrResponseHandler handler) {
		// The handler is wrapped first, so the same handler object receives the result for every
		// HttpAction.
		ResponseHandlerInterface responseHandler = onMainLooper(handler);
		List<Header> headerList = new ArrayList<Header>();
		String token = SobrrSharedPreferences.getAccountToken();
		// Without a stored token, no Authorization header is sent and the call goes out
		// unauthenticated.
		if (!TextUtils.isEmpty(token)) {
			headerList.add(new BasicHeader("Authorization", "Token " + token));
		}
		if (!TextUtils.isEmpty(appVersion)) {
			headerList.add(new BasicHeader("X-App-Version", appVersion));
		}
		Header[] headers = headerList.toArray(new Header[headerList.size()]);
		switch (action) {
			case HTTP_GET:
				// GET and DELETE put params in the query string; POST sends them as the form body
				// with no explicit content type.
				client.get(null, url, headers, params, responseHandler);
				break;
			case HTTP_POST:
				client.post(null, url, headers, params, null, responseHandler);
				break;
			case HTTP_PUT:
				HttpEntity entity = null;
				try {
					// This put overload takes an entity rather than params, so they are encoded
					// into a body here. Null params, or an IOException while encoding, send the
					// PUT with no body.
					entity = params == null ? null : params.getEntity(responseHandler);
				} catch (IOException e) {
					e.printStackTrace();
				}
				client.put(null, url, headers, entity, null, responseHandler);
				break;
			case HTTP_DELETE:
				client.delete(null, url, headers, params, responseHandler);
				break;
		}
	}

	/**
	 * A handler made on a thread without a looper would answer on loopj's own thread, which
	 * AsyncHttpClient refuses; its answer is handed to it on the main looper instead.
	 */
	private static ResponseHandlerInterface onMainLooper(final SobrrResponseHandler handler) {
		// A handler in asynchronous mode is returned as it is.
		if (!handler.getUseSynchronousMode()) {
			return handler;
		}
		// A handler in synchronous mode is replaced by one bound to the main looper. That handler
		// hands the raw status, headers and body to the original handler's onSuccess and
		// onFailure, so its own parsing still runs, now on the main thread.
		return new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				handler.onSuccess(statusCode, headers, responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				handler.onFailure(statusCode, headers, responseBody, error);
			}
		};
	}

	/**
	 * The SDK's form upload, posted by the SDK's own HTTP client straight to the server's up address.
	 * The SDK's UploadManager is not used: it looks its built-in up hosts up by DNS on its own.
	 */
	private static void postToQiniu(PostArgs args, String token, final String key, final UpCompletionHandler handler) {
		// The SDK flags are set once, before the single client is built, so later uploads reuse
		// that client unchanged.
		if (uploadClient == null) {
			// The SDK logs uploads on its own; that stays off.
			Config.isRecord = false;
			Config.isUpload = false;
			uploadClient = new Client();
		}
		args.mimeType = Client.DefaultMime;
		// The token and key travel as form fields next to the file part, which is posted to
		// SERVER_ADDRESS + "/uploads".
		args.params = new StringMap().put("token", token).put("key", key);
		uploadClient.asyncMultipartPost(SERVER_ADDRESS + "/uploads", args, UpToken.parse(token), null,
				new CompletionHandler() {
					@Override
					public void complete(ResponseInfo info, JSONObject response) {
						// The key is passed back with the result, so the caller can tell which
						// upload finished.
						handler.complete(key, info, response);
					}
				}, null);
	}

	private static void putToS3(final PutObjectRequest putObjectRequest, final SobrrResponseHandler handler) {
		// putObject blocks, so each upload runs on its own new thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PutObjectResult result = null;
				try {
					// A new client is built for each upload from whatever keys getStorageInfo last
					// stored.
					AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(s3AccessKey, s3SecretKey));
					// With the endpoint at SERVER_ADDRESS + "/s3" and path-style access, the
					// bucket goes in the path rather than in the host name.
					s3Client.setEndpoint(SERVER_ADDRESS + "/s3");
					s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
					result = s3Client.putObject(putObjectRequest);
				} catch (RuntimeException e) {
					// AmazonClientException, or a reply the SDK can't read: the upload failed.
					e.printStackTrace();
				}
				final PutObjectResult putObjectResult = result;
				// The URL is null whenever the put threw. For example, bucket "b" and key "k" give
				// S3_RESOURCE_PREFIX followed by "b/k".
				final String url = result == null ? null
						: NetworkConstants.S3_RESOURCE_PREFIX + putObjectRequest.getBucketName() + "/" + putObjectRequest.getKey();
				// handleS3 always runs on the main thread, and a null result tells it that the
				// upload failed.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handler.handleS3(putObjectResult, url);
					}
				});
			}
		}).start();
	}

	private static RequestParams phoneParams(String phoneNumber) {
		RequestParams params = new RequestParams();
		params.put(NetworkConstants.BACKEND_MEMBER_PHONE_NUMBER, phoneNumber);
		return params;
	}

	/**
	 * String.valueOf turns a null id into the text "null".
	 */
	private static RequestParams idParams(Long id) {
		RequestParams params = new RequestParams();
		params.put(NetworkConstants.BACKEND_ID, String.valueOf(id));
		return params;
	}

	private static RequestParams idsParams(List<Long> ids) {
		RequestParams params = new RequestParams();
		// Each id is appended as its own ids[] entry; an empty list yields params with no ids.
		for (Long id : ids) {
			params.add(NetworkConstants.BACKEND_IDS + "[]", String.valueOf(id));
		}
		return params;
	}

	private static RequestParams cursorParams(String cursor) {
		RequestParams params = new RequestParams();
		params.put(NetworkConstants.BACKEND_CURSOR, cursor);
		return params;
	}

	private static long[] getFriendshipIds(List<DBFreeMember> members) {
		long[] ids = new long[members.size()];
		for (int i = 0; i < members.size(); i++) {
			// The array keeps the list's order, one friendship id per member.
			ids[i] = members.get(i).getFriendship_id();
		}
		return ids;
	}

	private static String getChatCategory(short type) {
		// Audio, image and video map to their own categories; text and any other type fall to the
		// text category.
		switch (type) {
			case ChatType.Chat_Audio:
				return NetworkConstants.BACKEND_CHAT_TYPE_AUDIO;
			case ChatType.Chat_Image:
				return NetworkConstants.BACKEND_CHAT_TYPE_IMAGE;
			case ChatType.Chat_Video:
				return NetworkConstants.BACKEND_CHAT_TYPE_VIDEO;
			default:
				return NetworkConstants.BACKEND_CHAT_TYPE_TEXT;
		}
	}

	private static String encode(String pathSegment) {
		try {
			// URLEncoder writes spaces as '+', which in a path does not mean a space, so '+' is
			// replaced by "%20". UTF-8 is always supported, so the unencoded segment is returned
			// only in the catch that the checked exception requires.
			return URLEncoder.encode(pathSegment, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return pathSegment;
		}
	}
}
