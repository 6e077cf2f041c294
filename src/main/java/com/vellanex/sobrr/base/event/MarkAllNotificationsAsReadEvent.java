/*
 * Carries one ComboNotificationCategory value, stored as given by the constructor and publicly
 * reassignable; a null category is not rejected.
 */
package com.vellanex.sobrr.base.event;

import com.vellanex.sobrr.base.enums.ComboNotificationCategory;

public class MarkAllNotificationsAsReadEvent {
    public ComboNotificationCategory category;

    public MarkAllNotificationsAsReadEvent(ComboNotificationCategory category) {
        this.category = category;
    }
}
