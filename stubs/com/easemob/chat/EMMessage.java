// Stand-in for the chat SDK's (com.easemob) EMMessage: a text message with its attributes, its
// direction, send status and ack/delivered/read flags. It is kept on the device as JSON and sent
// to the relay in the same form (without the fields that only mean something on this device).
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.easemob.EMCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Holds a text message with its attributes, direction, send status and flags. Each new id is the
 * current time followed by a random six-digit number. A null string attribute removes its key, and
 * the attribute getters convert numbers and numeric or boolean strings. toJson(true) adds the
 * fields kept only on the device. fromJson treats JSON without "direct" as a received, delivered,
 * unread message. A Parcel carries the full local JSON string back through fromJson, which gives a
 * separate object, and copyStateFrom lets the original take over that copy's state.
 */
public class EMMessage implements Parcelable {

    public enum ChatType {
        Chat,
        GroupChat,
        ChatRoom
    }

    public enum Direct {
        SEND,
        RECEIVE
    }

    public enum Status {
        CREATE,
        INPROGRESS,
        SUCCESS,
        FAIL
    }

    private static final Random RANDOM = new Random();

    public Direct direct = Direct.SEND;
    public Status status = Status.CREATE;
    /** For a sent message: the receiver has read it. For a received one: it was read here. */
    public boolean isAcked;
    public boolean isDelivered;

    private String msgId;
    private String from;
    private String to;
    private long msgTime;
    private ChatType chatType = ChatType.Chat;
    private TextMessageBody body;
    private boolean unread;
    private boolean listened;
    private int error;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    private transient EMCallBack messageStatusCallback;

    EMMessage() {
    }

    /**
     * A new outgoing one-to-one text message from the signed-in user to toUser.
     */
    public static EMMessage createTxtSendMessage(String content, String toUser) {
        EMMessage message = new EMMessage();
        message.msgId = newMsgId();
        message.from = EMChatManager.getInstance().getCurrentUser();
        message.to = toUser;
        message.msgTime = System.currentTimeMillis();
        message.body = new TextMessageBody(content);
        return message;
    }

    static String newMsgId() {
        return System.currentTimeMillis() + "" + (100000 + RANDOM.nextInt(900000));
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public TextMessageBody getBody() {
        return body;
    }

    public int getError() {
        return error;
    }

    void setError(int error) {
        this.error = error;
    }

    public boolean isAcked() {
        return isAcked;
    }

    public void setDelivered(boolean delivered) {
        this.isDelivered = delivered;
    }

    public void setListened(boolean listened) {
        this.listened = listened;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        this.messageStatusCallback = callback;
    }

    EMCallBack getMessageStatusCallback() {
        return messageStatusCallback;
    }

    // ---------------------------------------------------------------- attributes

    public void setAttribute(String key, String value) {
        synchronized (attributes) {
            if (value == null) {
                attributes.remove(key);
            } else {
                attributes.put(key, value);
            }
        }
    }

    public void setAttribute(String key, int value) {
        synchronized (attributes) {
            attributes.put(key, value);
        }
    }

    public void setAttribute(String key, boolean value) {
        synchronized (attributes) {
            attributes.put(key, value);
        }
    }

    public String getStringAttribute(String key, String defaultValue) {
        Object value;
        synchronized (attributes) {
            value = attributes.get(key);
        }
        return value == null ? defaultValue : value.toString();
    }

    public int getIntAttribute(String key, int defaultValue) {
        Object value;
        synchronized (attributes) {
            value = attributes.get(key);
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        Object value;
        synchronized (attributes) {
            value = attributes.get(key);
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    // ---------------------------------------------------------------- JSON form

    /**
     * The message as JSON. local adds what only this device keeps: direction, status and flags.
     */
    JSONObject toJson(boolean local) {
        JSONObject json = new JSONObject();
        try {
            json.put("msgId", msgId);
            json.put("from", from);
            json.put("to", to);
            json.put("msgTime", msgTime);
            json.put("chatType", chatType.name());
            json.put("body", body == null ? "" : body.getMessage());
            JSONObject attrs = new JSONObject();
            synchronized (attributes) {
                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    attrs.put(entry.getKey(), entry.getValue());
                }
            }
            json.put("attributes", attrs);
            if (local) {
                json.put("direct", direct.name());
                json.put("status", status.name());
                json.put("isAcked", isAcked);
                json.put("isDelivered", isDelivered);
                json.put("unread", unread);
                json.put("listened", listened);
                json.put("error", error);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Reads a message written by toJson. A message that came from the relay (no local fields)
     * reads as received, delivered, unread and not yet acked.
     */
    static EMMessage fromJson(JSONObject json) {
        EMMessage message = new EMMessage();
        message.msgId = json.optString("msgId", newMsgId());
        message.from = json.optString("from", null);
        message.to = json.optString("to", null);
        message.msgTime = json.optLong("msgTime", System.currentTimeMillis());
        message.chatType = ChatType.valueOf(json.optString("chatType", ChatType.Chat.name()));
        message.body = new TextMessageBody(json.optString("body", ""));
        JSONObject attrs = json.optJSONObject("attributes");
        if (attrs != null) {
            Iterator<String> keys = attrs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                message.attributes.put(key, attrs.opt(key));
            }
        }
        if (json.has("direct")) {
            message.direct = Direct.valueOf(json.optString("direct"));
            message.status = Status.valueOf(json.optString("status", Status.SUCCESS.name()));
            message.isAcked = json.optBoolean("isAcked");
            message.isDelivered = json.optBoolean("isDelivered");
            message.unread = json.optBoolean("unread");
            message.listened = json.optBoolean("listened");
            message.error = json.optInt("error");
        } else {
            message.direct = Direct.RECEIVE;
            message.status = Status.SUCCESS;
            message.isDelivered = true;
            message.unread = true;
        }
        return message;
    }

    /**
     * Takes over the state of another copy of the same message (e.g. one that went through a
     * Parcel).
     */
    void copyStateFrom(EMMessage other) {
        if (other == this) {
            return;
        }
        direct = other.direct;
        status = other.status;
        isAcked = other.isAcked;
        isDelivered = other.isDelivered;
        unread = other.unread;
        listened = other.listened;
        error = other.error;
        msgTime = other.msgTime;
        synchronized (attributes) {
            attributes.clear();
            synchronized (other.attributes) {
                attributes.putAll(other.attributes);
            }
        }
    }

    // ---------------------------------------------------------------- Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson(true).toString());
    }

    public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel source) {
            try {
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
