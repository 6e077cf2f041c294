/*
 * Short codes selecting a feed's scope: around or global, for everyone or only contacts.
 */
package com.vellanex.sobrr.base.enums;

public class FeedType {
    public static short FEED_AROUND = 0;
    public static short FEED_GLOBAL = 1;
    public static short FEED_CONTACTS_AROUND = 2;
    public static short FEED_CONTACTS_GLOBAL = 3;
}
