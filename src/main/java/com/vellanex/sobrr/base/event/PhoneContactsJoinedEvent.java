/*
 * Holds one integer count passed to the constructor, stored without any range check.
 */
package com.vellanex.sobrr.base.event;

public class PhoneContactsJoinedEvent {
    public int contactsJoinedCount;

    public PhoneContactsJoinedEvent(int contactsJoinedCount) {
        this.contactsJoinedCount = contactsJoinedCount;
    }
}
