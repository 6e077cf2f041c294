/*
 * Bundles a list of DBFreeFeed items with a VibingCardShowingType, a parameter list and a cursor
 * string, all set by the constructor.
 */
package com.vellanex.sobrr.base.event;

import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;

import java.util.ArrayList;
import java.util.List;

public class VibeListEvent {
    public ArrayList<DBFreeFeed> feeds;
    public VibingCardShowingType type;
    public List<String> parameter;
    public String cursor;
    /**
     * The constructor sets neither this count nor member, so they stay 0 and null until assigned
     * directly.
     */
    public int feedsCount;
    public DBFreeMember member;

    /**
     * Arguments arrive as feeds, parameter, type, cursor, which differs from the field declaration
     * order, so callers must pass parameter before type.
     */
    public VibeListEvent(ArrayList<DBFreeFeed> feeds, List<String> parameter, VibingCardShowingType type, String cursor) {
        this.feeds = feeds;
        this.parameter = parameter;
        this.type = type;
        this.cursor = cursor;
    }
}
