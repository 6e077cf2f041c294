/*
 * An empty class with no fields; only its type carries meaning.
 */
package com.vellanex.sobrr.base.event;

public class SignOutEvent {
}
