/*
 * An empty marker type whose instances carry no data beyond their class.
 */
package com.vellanex.sobrr.base.event;

public class ChatFinishEvent {
}
