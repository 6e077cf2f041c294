/*
 * Filters incoming broadcasts down to GCM data pushes, reports each one to SobrrActionUtil, then
 * turns its extras into a single message string and shows it as a notification. A push is reported
 * even when it carries no message text, because the report happens before getMessage is checked.
 */
package com.vellanex.sobrr.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.vellanex.sobrr.base.constants.BroadcastReceiverUsedConstants;
import com.vellanex.sobrr.base.util.PushNotificationUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes an incoming GCM push (com.google.android.c2dm.intent.RECEIVE) and shows it as a
 * notification that opens the main screen. The message JSON ({m, t, f_id}) comes whole in the
 * extra "message", or as the separate extras m, t and f_id.
 */
public class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Set by GCM on its own notices (deleted messages, send errors), which carry no message.
     */
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String MESSAGE_TYPE_GCM = "gcm";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            return;
        }
        String messageType = extras.getString(EXTRA_MESSAGE_TYPE);
        // An absent type marks an ordinary data message; only that or "gcm" goes on, so every
        // other notice stops here.
        if (messageType != null && !MESSAGE_TYPE_GCM.equals(messageType)) {
            return;
        }

        SobrrActionUtil.onPushNotifReceived(extras);

        String message = getMessage(extras);
        if (message == null) {
            return;
        }
        PushNotificationUtil.showNotification(context,
                SobrrActionUtil.getSobrrAppInstance().getMainActivity(), message);
    }

    /**
     * The whole message extra is used as it is; otherwise the separate extras are joined into
     * JSON, so the notification code gets one string, or null when there is no text. Example: text
     * "Hi" with no type or feed id gives JSON holding text "Hi" and type "", with no feed id key.
     */
    private String getMessage(Bundle extras) {
        Object whole = extras.get(EXTRA_MESSAGE);
        if (whole != null) {
            return whole.toString();
        }
        Object text = extras.get(BroadcastReceiverUsedConstants.PUSH_NOTIFICATION_SHOWING_MESSAGE);
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            // Every value is stored as its string form, whatever type the extra had.
            json.put(BroadcastReceiverUsedConstants.PUSH_NOTIFICATION_SHOWING_MESSAGE, text.toString());
            Object type = extras.get(BroadcastReceiverUsedConstants.PUSH_NOTIFICATION_TYPE);
            json.put(BroadcastReceiverUsedConstants.PUSH_NOTIFICATION_TYPE, type == null ? "" : type.toString());
            Object feedId = extras.get(BroadcastReceiverUsedConstants.PUSH_NOTIFICATION_FEED_ID);
            if (feedId != null) {
                json.put(BroadcastReceiverUsedConstants.PUSH_NOTIFICATION_FEED_ID, feedId.toString());
            }
            return json.toString();
        } catch (JSONException e) {
            Log.e("PushReceiver", "can't build the message", e);
            // Falling back to the bare text still lets a notification show.
            return text.toString();
        }
    }
}
