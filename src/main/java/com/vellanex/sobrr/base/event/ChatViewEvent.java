/*
 * Bundles a DBFreeChat and a DBFreeMember, both stored as given; the constructor does not check
 * either for null, so readers may see null in either field.
 */
package com.vellanex.sobrr.base.event;

import com.vellanex.sobrr.base.component.db_free.DBFreeChat;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;

public class ChatViewEvent {
    public DBFreeChat chat;
    public DBFreeMember member;

    public ChatViewEvent(DBFreeChat chat, DBFreeMember member) {
        this.chat = chat;
        this.member = member;
    }
}
