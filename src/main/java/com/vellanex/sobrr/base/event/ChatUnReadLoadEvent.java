/*
 * A field-free marker class; the type alone is its payload.
 */
package com.vellanex.sobrr.base.event;

public class ChatUnReadLoadEvent {
}
