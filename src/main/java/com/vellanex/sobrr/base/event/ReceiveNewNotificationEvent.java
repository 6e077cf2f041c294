/*
 * An empty class carrying no data, so only its type matters.
 */
package com.vellanex.sobrr.base.event;

public class ReceiveNewNotificationEvent {
}
