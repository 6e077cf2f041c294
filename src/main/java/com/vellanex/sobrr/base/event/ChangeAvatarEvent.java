/*
 * Declares an empty class with no fields, so only its type carries meaning.
 */
package com.vellanex.sobrr.base.event;

public class ChangeAvatarEvent {
}
