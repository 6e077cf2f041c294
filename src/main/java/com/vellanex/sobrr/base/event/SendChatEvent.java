/*
 * Stores a chat type and a member, and derives userIdStr from the member's remote id string when a
 * member is given.
 */
package com.vellanex.sobrr.base.event;

import com.vellanex.sobrr.base.component.db_free.DBFreeMember;

public class SendChatEvent {
    public int chatType;
    public String userIdStr;
    public DBFreeMember member;

    public SendChatEvent(int chatType, DBFreeMember member) {
        this.chatType = chatType;
        this.member = member;
        // A null member passes through the guard; userIdStr then stays null instead of the
        // constructor throwing.
        if (null != member) {
            this.userIdStr = member.getRemoteIdString();
        }

    }
}
