/*
 * Handles the server reply for sending one chat, which is held in mChat. An error-free reply plays
 * the upload sound, shows a success banner, clears the chat's failed flag and removes it from the
 * controller's failed list. A reply with errors, or a normal network failure, flags the chat as
 * failed, adds it to that list and shows the send-failure banner. setChat lets one handler be
 * pointed at a different chat.
 */
package com.vellanex.sobrr.base.callback;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.SendChat;
import com.vellanex.sobrr.base.controller.ChatController;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSobrrResponseHandler extends SobrrResponseHandler {

    private SendChat mChat;

    public ChatSobrrResponseHandler(SendChat chat) {
        mChat = chat;
    }
    /**
     * mChat must be non-null before handle or handleNormalFailure runs, since both call methods on
     * it directly.
     */
    public void setChat (SendChat chat) {
        mChat = chat;
    }

    @Override
    public void handle(int code, JSONArray errors, JSONObject responseObject) {
        if (SobrrErrorUtil.isErrorFree(code, errors, responseObject)) {
            NetworkConstants.playUploadSuccessSound();
            SobrrMessageBanner.showMessageBanner(SobrrActionUtil.getSobrrAppInstance().getResources().getString(R.string.chat_sent_success));
            mChat.setFailed(false);
            ChatController.getInstance().deleteFailChat(mChat);
        } else {
            mChat.setFailed(true);
            ChatController.getInstance().addFailChat(mChat);
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Send_Chat_Fail_Error);
        }
    }

    @Override
    public void handleNormalFailure() {
        mChat.setFailed(true);
        ChatController.getInstance().addFailChat(mChat);
        SobrrMessageBanner.showErrorBanner(SobrrErrorType.Send_Chat_Fail_Error);
    }

}
