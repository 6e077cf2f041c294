/*
 * Declares an empty class with no fields or methods.
 */
package com.vellanex.sobrr.base.util;

public class Util {
}
