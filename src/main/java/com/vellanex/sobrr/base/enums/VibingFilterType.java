/*
 * An enum type with no constants, so only null can be held in a variable of this type.
 */
package com.vellanex.sobrr.base.enums;

public enum VibingFilterType {
}
