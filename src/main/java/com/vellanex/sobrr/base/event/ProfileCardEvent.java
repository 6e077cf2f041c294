/*
 * Wraps a single DBFreeMember supplied to the constructor in a public, reassignable field.
 */
package com.vellanex.sobrr.base.event;

import com.vellanex.sobrr.base.component.db_free.DBFreeMember;

public class ProfileCardEvent {
    public DBFreeMember member;

    public ProfileCardEvent(DBFreeMember member) {
        this.member = member;
    }
}
