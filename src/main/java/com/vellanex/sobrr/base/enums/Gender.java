/*
 * Short codes for a member's gender: 0 male, 1 female.
 */
package com.vellanex.sobrr.base.enums;

public class Gender {
    public static final short Male = 0;
    public static final short Female= 1;
}
