/*
 * Holds short string constants for push notification data: three key names, plus the FEED, CHAT
 * and FRIEND type values, which share the PUSH_NOTIFICATION_TYPE prefix.
 */
package com.vellanex.sobrr.base.constants;

public class BroadcastReceiverUsedConstants
{

    public final static String PUSH_NOTIFICATION_TYPE = "t";

    public final static String PUSH_NOTIFICATION_TYPE_FEED = "f";

    public final static String PUSH_NOTIFICATION_TYPE_CHAT = "ch";

    public static final String PUSH_NOTIFICATION_TYPE_FRIEND = "cr";

    public final static String PUSH_NOTIFICATION_FEED_ID = "f_id";

    public static final String PUSH_NOTIFICATION_SHOWING_MESSAGE = "m";
}
