/*
 * Holds an int type, a boxed Short gender that may be null, and a locationShare string, all stored
 * exactly as passed.
 */
package com.vellanex.sobrr.base.event;

public class TwoOptionSelectEvent {
    public Short gender;
    public int type;
    public String locationShare;

    public TwoOptionSelectEvent(int type, Short gender, String locationShare) {
        this.type = type;
        this.gender = gender;
        this.locationShare = locationShare;
    }
}
