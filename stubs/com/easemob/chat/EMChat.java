// Stand-in for the chat SDK's (com.easemob) EMChat: the SDK's start-up and its log-in state.
package com.easemob.chat;

import android.content.Context;

public class EMChat {

    private static EMChat instance;

    private EMChat() {
    }

    public static synchronized EMChat getInstance() {
        if (instance == null) {
            instance = new EMChat();
        }
        return instance;
    }

    /**
     * Called once at app start, before any other chat call; it needs no signed-in user.
     */
    public void init(Context context) {
        EMChatManager.getInstance().init(context);
    }

    /**
     * True once the relay accepted the user's log-in, until logout.
     */
    public boolean isLoggedIn() {
        return EMChatManager.getInstance().isLoggedIn();
    }
}
