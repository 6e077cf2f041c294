/*
 * Declares nothing but the class, so instances signal by type alone.
 */
package com.vellanex.sobrr.base.event;

public class UpdateHashTagEvent {
}
