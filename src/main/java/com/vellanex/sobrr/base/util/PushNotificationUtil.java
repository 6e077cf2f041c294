/*
 * Turns a push payload into a system notification that opens activityClass when tapped. The
 * payload is parsed as JSON: "m" holds the text, and "t" picks the notification type and, for
 * feeds, an optional feed id. These go as extras on the launch intent. A payload that fails to
 * parse is shown as raw text instead. After posting, a PushNotifEvent carrying the type goes out
 * on the EventBus.
 */
package com.vellanex.sobrr.base.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.enums.PushNotificationType;
import com.vellanex.sobrr.base.event.PushNotifEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationUtil {
    /**
     * Fetched from the first context passed in and reused on every later call.
     */
    private static NotificationManager mNotificationManager;
    /**
     * A single fixed id, so each new notification replaces the one still showing.
     */
    private static final int NOTIFICATION_ID = 1;

    private static void initNotificationManager(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void showNotification(Context context, Class activityClass, String message) {
        if (mNotificationManager == null) {
            initNotificationManager(context);
        }

        Intent mainActivityIntent = null;
        // These defaults survive when the JSON leaves fields out: type UNKNOWN and both ids 0.
        int notificationType = PushNotificationType.UNKNOWN;
        long feedRemoteId = 0;
        long notificationContactsRemoteId = 0;

        String showingMessage;

        try {
            JSONObject jsonMessage = new JSONObject(message);
            showingMessage = jsonMessage.getString("m");
            String type = jsonMessage.getString("t");
            // Example: {"m":"Hi","t":"f","f_id":7} gives FEED with feed id 7. "ch" gives CHAT,
            // "cr" gives FRIEND, and any other value leaves the type UNKNOWN.
            if ("f".equals(type)) {
                notificationType = PushNotificationType.FEED;
                if (!jsonMessage.isNull("f_id")) {
                    feedRemoteId = jsonMessage.getLong("f_id");
                }
            } else if ("ch".equals(type)) {
                notificationType = PushNotificationType.CHAT;
            } else if ("cr".equals(type)) {
                notificationType = PushNotificationType.FRIEND;
            }
            mainActivityIntent = new Intent(context, activityClass);
            mainActivityIntent.setAction("notificationClicked");
            mainActivityIntent.putExtra("pushNotificationType", notificationType);
            mainActivityIntent.putExtra("notificationFeedId", feedRemoteId);
            // a feed notification without a feed id opens the notification page
            mainActivityIntent.putExtra("shouldOpenNotificationPage", feedRemoteId == 0 && (notificationType == PushNotificationType.FEED));
            mainActivityIntent.putExtra("notificationContactsId", notificationContactsRemoteId);
        } catch (JSONException e) {
            Log.d("push notification :", e.getMessage());
            showingMessage = message;
            mainActivityIntent = new Intent(context, activityClass);
            mainActivityIntent.setAction("notificationClicked");
            mainActivityIntent.putExtra("pushNotificationType", notificationType);
            mainActivityIntent.putExtra("notificationFeedId", 0);
            mainActivityIntent.putExtra("shouldOpenNotificationPage", false);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(showingMessage))
                        .setContentText(showingMessage)
                        .setLights(Color.argb(255, 218, 165, 32), 400, 2000)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that already
        // exists, so the newest payload's extras win. FLAG_ONE_SHOT lets it fire once.
        // FLAG_IMMUTABLE stops the receiving side from changing it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(contentIntent);

        Notification n = mBuilder.build();

        mNotificationManager.notify(NOTIFICATION_ID, n);

        // update push notification status
        EventBus.getDefault().post(new PushNotifEvent(notificationType));
    }
}
