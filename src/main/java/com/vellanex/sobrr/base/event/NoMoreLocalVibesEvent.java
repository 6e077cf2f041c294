/*
 * A field-free marker class; only its type conveys anything.
 */
package com.vellanex.sobrr.base.event;

public class NoMoreLocalVibesEvent {

}
