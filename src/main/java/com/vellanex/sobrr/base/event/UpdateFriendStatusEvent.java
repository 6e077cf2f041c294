/*
 * An empty class carrying no data beyond its type.
 */
package com.vellanex.sobrr.base.event;

public class UpdateFriendStatusEvent {
}
