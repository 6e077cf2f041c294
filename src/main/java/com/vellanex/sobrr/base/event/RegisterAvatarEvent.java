/*
 * Declares no fields or methods; the class itself is the payload.
 */
package com.vellanex.sobrr.base.event;

public class RegisterAvatarEvent {
}
