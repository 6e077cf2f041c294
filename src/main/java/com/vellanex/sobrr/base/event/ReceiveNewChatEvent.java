/*
 * A marker class with no fields; instances differ only by type.
 */
package com.vellanex.sobrr.base.event;

public class ReceiveNewChatEvent {
}
