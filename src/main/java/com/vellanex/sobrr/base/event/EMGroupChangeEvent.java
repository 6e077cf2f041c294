/*
 * An empty class with no fields; instances signal only by their type.
 */
package com.vellanex.sobrr.base.event;

public class EMGroupChangeEvent {
}
