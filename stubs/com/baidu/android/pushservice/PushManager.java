// Stand-in for Baidu push (com.baidu.android.pushservice.PushManager). No push service is reached: startWork binds this
// install at once with a user id and a channel id made for it and kept in the app's preferences, the same on every call,
// and hands them to the listener.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class PushManager {

    private static final String PREFERENCES = "baidu_push_stand_in";

    public interface BindListener {
        void onBind(int errorCode, String appId, String userId, String channelId);
    }

    private PushManager() {
    }

    public static void startWork(Context context, String apiKey, BindListener listener) {
        if (TextUtils.isEmpty(apiKey)) {
            listener.onBind(-1, null, null, null);
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String userId = preferences.getString("user_id", null);
        String channelId = preferences.getString("channel_id", null);
        if (userId == null || channelId == null) {
            userId = UUID.randomUUID().toString();
            channelId = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()));
            preferences.edit().putString("user_id", userId).putString("channel_id", channelId).commit();
        }
        listener.onBind(0, apiKey, userId, channelId);
    }
}
