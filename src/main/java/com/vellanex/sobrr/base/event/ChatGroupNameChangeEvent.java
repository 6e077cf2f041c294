/*
 * An empty class whose instances carry no fields, only their type.
 */
package com.vellanex.sobrr.base.event;

public class ChatGroupNameChangeEvent {
}
