/*
 * Pairs an EMMessage from the Easemob chat library with an integer praise count, both stored
 * unchanged by the constructor.
 */
package com.vellanex.sobrr.base.event;

import com.easemob.chat.EMMessage;

public class ChatPraiseEvent {
    public EMMessage message;
    public int praiseCount;

    public ChatPraiseEvent(EMMessage message, int praiseCount) {
        this.message = message;
        this.praiseCount = praiseCount;
    }
}
