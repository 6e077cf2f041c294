/*
 * A marker class with no state; only its type is meaningful.
 */
package com.vellanex.sobrr.base.event;

public class UpdateFeedEvent {
}
