/*
 * Wraps the Easemob EMMessage passed in, exposing it as a public field.
 */
package com.vellanex.sobrr.base.event;

import com.easemob.chat.EMMessage;

public class ChatVoiceCompletionEvent {
    public EMMessage message;

    public ChatVoiceCompletionEvent(EMMessage message) {
        this.message = message;
    }
}
