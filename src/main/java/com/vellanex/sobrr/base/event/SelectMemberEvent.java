/*
 * Pairs a DBFreeMember with an integer eventType code, both stored unchanged and without checks by
 * the constructor.
 */
package com.vellanex.sobrr.base.event;

import com.vellanex.sobrr.base.component.db_free.DBFreeMember;

public class SelectMemberEvent {
    public DBFreeMember member;
    public int eventType;

    public SelectMemberEvent(DBFreeMember member, int eventType) {
        this.member = member;
        this.eventType = eventType;
    }
}
