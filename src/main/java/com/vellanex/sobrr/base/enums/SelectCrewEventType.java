/*
 * Integer codes for where a crew-selection event comes from: chat view, vibing comment, feed
 * composing, member sharing or chat input.
 */
package com.vellanex.sobrr.base.enums;

public class SelectCrewEventType {
    public static final int chat_view = 0;
    public static final int vibing_comment = 1;
    public static final int compose_feed = 2;
    public static final int share_member = 3;
    public static final int chat_input = 4;
}
