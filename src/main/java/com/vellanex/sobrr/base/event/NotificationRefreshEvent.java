/*
 * An empty class with no state; the type itself is the signal.
 */
package com.vellanex.sobrr.base.event;

public class NotificationRefreshEvent {
}
