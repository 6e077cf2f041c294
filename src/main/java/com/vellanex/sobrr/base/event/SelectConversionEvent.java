/*
 * Wraps one Easemob EMConversation passed to the constructor, exposed as a public field.
 */
package com.vellanex.sobrr.base.event;

import com.easemob.chat.EMConversation;

public class SelectConversionEvent {
    public EMConversation conversation;

    public SelectConversionEvent(EMConversation conversation) {
        this.conversation = conversation;
    }
}
