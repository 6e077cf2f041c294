/*
 * Holds one integer type code, stored unchanged by the constructor.
 */
package com.vellanex.sobrr.base.event;

public class PushNotifEvent {

    public int type;

    public PushNotifEvent(int type) {
        this.type = type;
    }
}
