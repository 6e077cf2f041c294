/*
 * Integer codes for a push notification's kind, with 0 standing for unknown.
 */
package com.vellanex.sobrr.base.enums;

public class PushNotificationType {
    public static final int UNKNOWN = 0;
    public static final int FEED = 1;
    public static final int CHAT = 2;
    public static final int FRIEND = 3;
}
