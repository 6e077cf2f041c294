/*
 * Shared constants for the chat layer: message attribute keys, numeric message type and sub-type
 * codes, conversation kinds, intent extra keys, a push project number chosen by environment, and
 * the download directory.
 */
package com.vellanex.sobrr.base.emdir;

import com.vellanex.sobrr.base.enums.SobrrEnvironment;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.util.FileCacheUtil;

public class EMConstant {

    public static final String CHAT_DESCRIPTION = "desc";
    /**
     * Numeric message kinds; CHAT_TYPE_NULL (-1) marks a message with no kind.
     */
    public static final int CHAT_TYPE_TEXT = 0;
    public static final int CHAT_TYPE_IMAGE = 1;
    public static final int CHAT_TYPE_AUDIO = 2;
    public static final int CHAT_TYPE_VIDEO = 3;
    public static final int CHAT_TYPE_GIFT = 4;
    public static final int CHAT_TYPE_SHARE = 5;
    public static final int CHAT_TYPE_GIF = 6;
    public static final int CHAT_TYPE_NOTIFY = 100;

    public static final int CHAT_TYPE_NULL = -1;
    public static final String CHAT_TYPE_SUB_TYPE = "subType";
    public static final String CHAT_MSGID = "messageId";

    public static final String CHAT_DURATION = "duration";
    public static final String CHAT_LOCAL_URL = "localUrl";
    public static final String CHAT_REMOTE_URL = "remoteUrl";
    public static final String CHAT_THUMB_URL = "thumbnailUrl";
    public static final String CHAT_ATTACHMENT = "attachment";

    public static final String CHAT_GROUP_SENDER_NAME = "senderName";
    public static final String CHAT_GROUP_SENDER_AVATAR_URL = "senderAvatarUrl";
    public static final String CHAT_GROUP_MEMBER_IDS = "memberIds";


    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";

    public static final String CHAT_READED = "chat_read";
    public static final String CHAT_SAVE = "chat_save";
    public static final String CHAT_TYPE = "chatType";

    //chat type
    public static final int CHATTYPE_UNKNOWN = 0;
    /**
     * Conversation kinds, a numbering separate from the message kinds above.
     */
    public static final int CHATTYPE_SINGLE = 1;
    public static final int CHATTYPE_GROUP = 2;
    public static final int CHATTYPE_CHATROOM = 3;

    public static final String ACTION_GROUP_CHANAGED = "action_group_changed";

    public static final String MESSAGE_ATTR_EXPRESSION_ID = "em_expression_id";
    public static final String MESSAGE_ATTR_IS_BIG_EXPRESSION = "em_is_big_expression";

    public static final String EXTRA_USER_ID = "userId";
    /**
     * Same string as CHAT_TYPE, so both constants address the same key.
     */
    public static final String EXTRA_CHAT_TYPE = "chatType";

    public static final String CHAT_PRAISE_RECEIVER_ID = "receiverId";

    /**
     * Sub-type codes; the group-create value -1 equals CHAT_TYPE_NULL but belongs to a different
     * field.
     */
    public static final int CHAT_TYPE_NOTIFY_SUB_TYPE_PRAISE = 0;
    public static final int CHAT_TYPE_SUB_TYPE_CHAT_GROUP_CREATE = -1;

    public static final int CHAT_TYPE_SHARE_TYPE_USER = 0;
    public static final int CHAT_TYPE_SHARE_TYPE_VIBE = 1;
    public static final int CHAT_TYPE_SHARE_TYPE_HASHTAG = 2;

    /**
     * Fixed once at class load: the Production environment picks the first value, and any other
     * environment picks the second.
     */
    public static final String HUANXIN_GCM_PROJECT_NUMBER = NetworkConstants.SOBRR_ENV == SobrrEnvironment.Production ?
            "YOUR_GCM_PROJECT_NUMBER_PRODUCTION" : "YOUR_GCM_PROJECT_NUMBER_DEV";


    /**
     * Copied from FileCacheUtil at class load, so a later change to strCacheVideoDirectory is not
     * reflected here.
     */
    public static String DOWNLOAD_FILE_PATH = FileCacheUtil.strCacheVideoDirectory;
}
