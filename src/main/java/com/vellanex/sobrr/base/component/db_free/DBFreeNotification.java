/*
 * Represents one notification shown to a member, built either from a member alone or from a
 * backend JSON object. The member constructor makes a synthetic entry of type 4 with remote id 0
 * and feed id -1, timed by the member's state_changed_at. The JSON constructor reads the sender,
 * an optional feed, ids, timestamps, read status and action. For the sender, it reuses the
 * friend-related member already held by MemberController when the sender id is present there, and
 * otherwise creates one from the sender JSON. After construction, only is_read and sender can
 * change, through their setters.
 */
package com.vellanex.sobrr.base.component.db_free;

import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.network.NetworkConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBFreeNotification {

    private long remote_id;
    private short type;
    private long created_at;
    private long sender_remote_id;
    private short sender_gender;
    private String sender_user_name;
    private String sender_avatar_url;
    private long feed_remote_id;
    private long feed_created_at;
    private String feed_picture_url;
    private boolean is_read;
    private DBFreeMember sender;
    private long event_id;

    /**
     * Raw sender object from the backend; it stays null for instances built from a member.
     */
    private JSONObject senderJson;

    public DBFreeNotification(DBFreeMember sender) {
        // Type 4 comes only from this constructor; the JSON path yields 0 to 3.
        this.type = 4;
        this.remote_id = 0L;
        this.created_at = sender.getState_changed_at();
        this.sender_remote_id = sender.getRemote_id();
        this.sender_gender = sender.getGender();
        this.sender_user_name = sender.getUsername();
        this.sender_avatar_url = sender.getAvatar_url();
        this.sender = sender;
        // Here -1 marks the absence of a feed, unlike the JSON path, which uses 0 when no feed is
        // present.
        this.feed_remote_id = -1L;
        this.feed_created_at = sender.getState_changed_at();
        this.feed_picture_url = "";
    }

    public DBFreeNotification(JSONObject jsonNotif) {
        try {
            // A null object leaves every field at its default: ids 0, type 0, unread, and no
            // sender.
            if (jsonNotif != null) {

                this.senderJson = jsonNotif.getJSONObject(NetworkConstants.BACKEND_SENDER);
                this.sender_remote_id =
                        this.senderJson.getLong(NetworkConstants.BACKEND_ID);

                // Checking MemberController's map first means the member instance it already holds
                // is shared rather than duplicated by a new one.
                if (MemberController.getInstance().getFriendRelatedMembers().
                        containsKey(this.sender_remote_id)) {

                    this.sender =
                            MemberController.getInstance().getFriendRelatedMemberByRemoteId(this.sender_remote_id);
                }
                else {

                    this.sender =
                            MemberController.createMember(this.senderJson);
                }

                if (jsonNotif.has(NetworkConstants.BACKEND_FEED)) {

                    JSONObject jsonFeed =
                            jsonNotif.getJSONObject(NetworkConstants.BACKEND_FEED);
                    this.feed_remote_id =
                            jsonFeed.getLong(NetworkConstants.BACKEND_ID);
                    this.feed_created_at =
                            jsonFeed.getLong(NetworkConstants.BACKEND_CREATEDAT);

                    JSONArray feedPictures = jsonFeed.getJSONArray(NetworkConstants.BACKEND_FEED_PICTURES);
                    // Only the first picture is kept; an empty picture array leaves
                    // feed_picture_url null.
                    if (feedPictures.length() > 0) {
                        this.feed_picture_url = feedPictures.getString(0);
                    }
                }
                else {
                    this.feed_remote_id = 0L;
                }

                this.remote_id = jsonNotif.getLong(NetworkConstants.BACKEND_ID);
                this.created_at =
                        jsonNotif.getLong(NetworkConstants.BACKEND_CREATEDAT);
                // The notification starts unread; only a status string equal to "read" marks it as
                // read.
                this.is_read = false;
                this.event_id =
                        jsonNotif.getLong(NetworkConstants.BACKEND_FEED_NOTIF_EVENT_ID);

                if (jsonNotif.getString(NetworkConstants.BACKEND_FEED_NOTIF_STATUS).
                        equals("read")) {
                    this.is_read = true;
                }

                String action = jsonNotif.getString(NetworkConstants.BACKEND_FEED_NOTIF_ACTION);
                // Maps the action to a type: "post" gives 1, "feed_tag" gives 2, "comment_tag"
                // gives 3, and anything else gives 0.
                this.type = 0;
                if (action.equals("post")) {
                    this.type = 1;
                }
                else if (action.equals("comment_tag")){
                    this.type = 3;
                }
                else if (action.equals("feed_tag")) {
                    this.type = 2;
                }
            }
        }
        catch (JSONException e) {
            // Any missing key or value of the wrong type lands here. Fields read before the
            // failure keep their values, while both ids are reset to 0.
            e.printStackTrace();
            this.remote_id = 0L;
            this.feed_remote_id = 0L;
        }
    }

    public Long getRemote_id() {
        return remote_id;
    }

    public Boolean getIs_read() {
        return is_read;
    }

    public long getEvent_id() {
        return event_id;
    }

    public void setIs_read(boolean is_read) {
        this.is_read = is_read;
    }

    public Long getFeed_remote_id() {
        return feed_remote_id;
    }

    public String getFeed_picture_url() {
        return feed_picture_url;
    }

    public Long getSender_remote_id() {
        return sender_remote_id;
    }

    public String getSender_user_name() {
        return sender_user_name;
    }

    public String getSender_avatar_url() {
        return sender_avatar_url;
    }

    public Short getType() {
        return type;
    }

    public Long getCreated_at() {
        return created_at;
    }

    public Long getFeed_created_at() {
        return feed_created_at;
    }

    public JSONObject getSenderJson() {
        return senderJson;
    }

    public DBFreeMember getSender() {
        return sender;
    }

    public void setSender(DBFreeMember member) {
        this.sender = member;
    }
}
