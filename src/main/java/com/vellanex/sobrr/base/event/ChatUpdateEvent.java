/*
 * Wraps one Easemob EMMessage, stored as given by the constructor.
 */
package com.vellanex.sobrr.base.event;

import com.easemob.chat.EMMessage;

public class ChatUpdateEvent {
    public EMMessage message;

    public ChatUpdateEvent(EMMessage message) {
        this.message = message;
    }
}
