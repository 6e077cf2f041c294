/*
 * Builds a vibe from one backend JSON object in the constructor. Missing values become defaults:
 * an empty body, null URLs and coordinates, zero counts and Attitude_Null. A small thumbnail URL
 * is then derived from the first picture. giveAttitude sends this member's cheer or pass for the
 * vibe and shows only unexpected errors. The count and attitude getters turn nulls into 0 and
 * Attitude_Null, so callers can unbox them directly.
 */
package com.vellanex.sobrr.base.component.db_free;

import android.util.Log;

import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.Attitude;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.UrlUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A vibe as the backend sends it: {id, body, created_at, category, picture_urls[], video_urls[],
 * web_url, latitude, longitude, cheers_count, passes_count, comments_count, attitude,
 * tagged_members[], member (or sender)}.
 */
public class DBFreeFeed {

    /**
     * Null only when the JSON lacked a readable id.
     */
    private Long remote_id;
    private String body;
    private Long created_at;
    private String category;
    /**
     * First entry of picture_urls, or null when that array is missing, empty or starts with null.
     */
    private String picture;
    /**
     * Derived in the constructor from picture; null when there is no picture.
     */
    private String thumbnail;
    private String video;
    private String web_url;
    private Double latitude;
    private Double longitude;
    private Integer cheer_number;
    /**
     * Holds the passes count.
     */
    private Integer dgaf_number;
    private Integer comment_number;
    /**
     * One of the Attitude constants: cheers, pass or null attitude.
     */
    private Short my_attitude;
    private DBFreeMember member;
    /**
     * Stays empty when the JSON has no tagged members.
     */
    private ArrayList<String> taggedMembers = new ArrayList<String>();

    /**
     * id and created_at are required; a feed without them is logged and left with the fields read
     * so far. Every other key may be missing or null.
     */
    public DBFreeFeed(JSONObject json) {
        try {
            // getLong throws when the key is missing. The catch below then leaves every later
            // field at its default: null for most fields, an empty list for taggedMembers.
            remote_id = json.getLong(NetworkConstants.BACKEND_ID);
            created_at = json.getLong(NetworkConstants.BACKEND_CREATEDAT);
            body = json.isNull(NetworkConstants.BACKEND_FEED_BODY) ? ""
                    : json.getString(NetworkConstants.BACKEND_FEED_BODY);
            // A null category reads as "" so isVideoFeed can call equals safely.
            category = json.isNull(NetworkConstants.BACKEND_FEED_CATEGORY) ? ""
                    : json.getString(NetworkConstants.BACKEND_FEED_CATEGORY);
            // optJSONArray gives null for a missing or non-array value, and firstString turns that
            // into null.
            picture = firstString(json.optJSONArray(NetworkConstants.BACKEND_FEED_PICTURES));
            video = firstString(json.optJSONArray(NetworkConstants.BACKEND_FEED_VIDEOS));
            web_url = json.isNull(NetworkConstants.BACKEND_WEB_URL) ? null
                    : json.getString(NetworkConstants.BACKEND_WEB_URL);
            latitude = json.isNull(NetworkConstants.BACKEND_LATITUDE) ? null
                    : json.getDouble(NetworkConstants.BACKEND_LATITUDE);
            longitude = json.isNull(NetworkConstants.BACKEND_LONGITUDE) ? null
                    : json.getDouble(NetworkConstants.BACKEND_LONGITUDE);
            // optInt falls back to 0 when the count is missing or not a number.
            cheer_number = json.optInt(NetworkConstants.BACKEND_FEED_CHEERS_COUNT, 0);
            dgaf_number = json.optInt(NetworkConstants.BACKEND_FEED_PASSES_COUNT, 0);
            comment_number = json.optInt(NetworkConstants.BACKEND_FEED_COMMENTS_COUNT, 0);

            String attitude = json.isNull(NetworkConstants.BACKEND_ATTITUDE) ? null
                    : json.getString(NetworkConstants.BACKEND_ATTITUDE);
            // Calling equals on the constant copes with a null attitude. Any string other than the
            // cheer or pass constant becomes Attitude_Null.
            if (NetworkConstants.BACKEND_FEED_CHEER.equals(attitude)) {
                my_attitude = Attitude.Attitude_Cheers;
            } else if (NetworkConstants.BACKEND_FEED_PASS.equals(attitude)) {
                my_attitude = Attitude.Attitude_Pass;
            } else {
                my_attitude = Attitude.Attitude_Null;
            }

            // The "member" object wins; "sender" is used only when "member" is absent or not an
            // object.
            JSONObject memberJson = json.optJSONObject(NetworkConstants.BACKEND_MEMBER);
            if (memberJson == null) {
                memberJson = json.optJSONObject(NetworkConstants.BACKEND_SENDER);
            }
            if (memberJson != null) {
                member = MemberController.createMember(memberJson);
            }

            JSONArray tagged = json.optJSONArray(NetworkConstants.BACKEND_TAGGED_MEMBERS);
            if (tagged != null) {
                for (int i = 0; i < tagged.length(); i++) {
                    JSONObject m = tagged.optJSONObject(i);
                    // Entries that are not objects, or that have no username or a null one, are
                    // skipped.
                    if (m != null && !m.isNull(NetworkConstants.BACKEND_MEMBER_USERNAME)) {
                        taggedMembers.add(m.getString(NetworkConstants.BACKEND_MEMBER_USERNAME));
                    }
                }
            }

            // Runs last because it needs both picture and category. A video vibe gets the small
            // video-frame form of the URL, and any other vibe gets the small picture form.
            if (picture != null) {
                thumbnail = isVideoFeed() ? UrlUtil.transformToSmallQiniuVideoFrameUrl(picture)
                        : UrlUtil.transformToSmallPicUrl(picture);
            }
        } catch (JSONException e) {
            // The exception is logged and not rethrown, so the caller still gets an object that
            // may be only partly filled.
            Log.e("create feed", "error");
            e.printStackTrace();
        }
    }

    private static String firstString(JSONArray array) throws JSONException {
        // The isNull check makes a JSON null first element return null, where getString would
        // return the text "null".
        if (array != null && array.length() > 0 && !array.isNull(0)) {
            return array.getString(0);
        }
        return null;
    }

    /**
     * Sends my attitude (cheer or pass) on this feed to the backend. Attitude_Null sends nothing.
     * The caller has already updated the local state, so only unexpected errors are shown; a feed
     * that expired or was deleted meanwhile is silently skipped.
     */
    public void giveAttitude(short attitude) {
        // A vibe parsed without an id also returns early, with no request sent.
        String attitudeString = Attitude.getAttitudeString(attitude);
        if (attitudeString == null || remote_id == null) {
            return;
        }
        NetworkUtil.giveAttitude(remote_id, attitudeString, new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) {
                // Expired, nonexistent and already-existing resource errors are ignored without a
                // message. Every other error shows a network or service error for the response
                // code.
                if (!SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                    short errorCode = SobrrErrorUtil.getErrorCode(responseCode, errors, response);
                    if (!SobrrErrorUtil.isResourceExpiredOrNotExistsError(errorCode)
                            && !SobrrErrorUtil.isResourceAlreadyExistsError(errorCode)) {
                        SobrrErrorUtil.showNetworkOrServiceError(responseCode);
                    }
                }
            }
        });
    }

    public boolean isSentByMe() {
        // False when no member is signed in, when the sender is unknown, or when the sender has no
        // id.
        DBFreeMember me = MemberController.getMe();
        return me != null && member != null && member.getRemote_id() != null
                && member.getRemote_id().equals(me.getRemote_id());
    }

    public boolean isVideoFeed() {
        // Only the exact category "video" counts; an empty or other category means a picture vibe.
        return "video".equals(category);
    }

    public Long getRemote_id() {
        return remote_id;
    }

    public String getBody() {
        return body;
    }

    public Long getCreated_at() {
        return created_at;
    }

    public String getCategory() {
        return category;
    }

    public String getPicture() {
        return picture;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getVideo() {
        return video;
    }

    public String getWeb_url() {
        return web_url;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Integer getCheer_number() {
        // The null check only matters when parsing stopped before the counts were read.
        return cheer_number == null ? 0 : cheer_number;
    }

    public void setCheer_number(int cheer_number) {
        this.cheer_number = cheer_number;
    }

    public Integer getDgaf_number() {
        return dgaf_number == null ? 0 : dgaf_number;
    }

    public Integer getComment_number() {
        return comment_number == null ? 0 : comment_number;
    }

    public void setComment_number(int comment_number) {
        this.comment_number = comment_number;
    }

    /**
     * An unknown attitude reads as Attitude_Null.
     */
    public Short getMy_attitude() {
        // Null only when parsing stopped before the attitude was read.
        return my_attitude == null ? Attitude.Attitude_Null : my_attitude;
    }

    public void setMy_attitude(short my_attitude) {
        this.my_attitude = my_attitude;
    }

    public DBFreeMember getMember() {
        return member;
    }

    public void setMember(DBFreeMember member) {
        this.member = member;
    }

    /**
     * Usernames of the members tagged in the body.
     */
    public ArrayList<String> getTaggedMembers() {
        // Returns the live list, so changes made by the caller change this vibe's tags.
        return taggedMembers;
    }
}
