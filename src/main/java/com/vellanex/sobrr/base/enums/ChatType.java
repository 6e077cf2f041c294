/*
 * Short codes for a chat message's kind, with -1 marking an empty chat below the 0 to 3 media
 * range.
 */
package com.vellanex.sobrr.base.enums;

public class ChatType {
    public static final short Chat_Empty = -1;
    public static final short Chat_Audio = 0;
    public static final short Chat_Text = 1;
    public static final short Chat_Image= 2;
    public static final short Chat_Video= 3;
}
