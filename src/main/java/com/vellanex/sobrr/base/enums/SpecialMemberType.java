/*
 * Integer codes for a member's special status: normal, blocked, hidden or chat group.
 */
package com.vellanex.sobrr.base.enums;

public class SpecialMemberType {
    public static final int NORMAL = 0;
    public static final int BLOCKED = 1;
    public static final int HIDDEN=2;
    public static final int CHAT_GROUP= 3;
}
