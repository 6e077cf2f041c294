/*
 * Short codes for in-app notification kinds: comments, posts, tags on feeds or comments, and
 * friend requests.
 */
package com.vellanex.sobrr.base.enums;

public class NotificationType {
    public static final short Notif_Comment = 0;
    public static final short Notif_Post = 1;
    public static final short Notif_Feed_Tag = 2;
    public static final short Notif_Comment_Tag = 3;
    public static final short Notif_Friend_Req = 4;
}
