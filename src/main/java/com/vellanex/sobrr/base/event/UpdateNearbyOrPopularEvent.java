/*
 * Holds two independent member lists, each set through its own setter; a list never set stays
 * null, so readers must check both fields.
 */
package com.vellanex.sobrr.base.event;

import com.vellanex.sobrr.base.component.db_free.DBFreeMember;

import java.util.List;

public class UpdateNearbyOrPopularEvent {

    public List<DBFreeMember> nearbyMembers;
    public List<DBFreeMember> popularMembers;

    /**
     * Stores the caller's list reference rather than a copy, so later edits to that list are
     * visible here.
     */
    public void setNearbyMembers(List<DBFreeMember> members)
    {
            nearbyMembers = members;
    }

    public void setPopularMembers(List<DBFreeMember> members)
    {
        popularMembers = members;
    }
}
