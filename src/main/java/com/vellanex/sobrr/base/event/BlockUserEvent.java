/*
 * Holds one member reference, set by the constructor and publicly reassignable afterward.
 */
package com.vellanex.sobrr.base.event;

import com.vellanex.sobrr.base.component.db_free.DBFreeMember;

public class BlockUserEvent {
    public DBFreeMember member;

    public BlockUserEvent(DBFreeMember member) {
        this.member = member;
    }
}
