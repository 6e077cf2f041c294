/*
 * Collects string keys for Intent extras and action names that screens pass to each other, plus
 * short identifiers for sharing targets and a list of editor tool names. A sender and its receiver
 * must use the same constant, because an extra stored under one key string cannot be read back
 * under another.
 */
package com.vellanex.sobrr.base.constants;

public class IntentUsedConstants {

    /**
     * Each value from here down to SINGLE_CHOICE_SETTING_OPTION_TYPE is a distinct key, so extras
     * put into one Intent do not overwrite each other.
     */
    public final static String ACTION_BAR_TITLE = "actionBarTitle";

    /**
     * These two keys travel together when opening user name settings, one for the setting type and
     * one for the member it applies to.
     */
    public final static String USER_NAME_SETTING_TYPE = "userNameSettingType";
    public final static String USER_NAME_SETTING_MEMBER_ID = "userNameSettingMemberId";

    public final static String START_CAMERA_TITLE = "startCameraTitle";
    public final static String PUSH_NOTIFICATION_TYPE = "pushNotificationType";

    public final static String IMAGE_SHOWING_TYPE = "imageShowingType";

    /**
     * Used as an action name, while the next three are extra keys for notification clicks and
     * their feed or contact ids.
     */
    public final static String INTENT_NOTIFICATION_ACTION = "newNotification";
    public final static String NOTIFICATION_CLICK = "notificationClicked";
    public final static String NOTIFICATION_FEED_ID = "notificationFeedId";
    public final static String NOTIFICATION_CONTACTS_ID = "notificationContactsId";

    public final static String SELECT_MEMBER_EVENT_TYPE = "selectMemberEventType";

    public final static String SPECIAL_MEMBER_TYPE = "specialMemberType";

    public final static String INTENT_MEMBER_ID = "memberId";

    public final static String FEED_MEMBER_ID = "feedMemberId";

    public final static String FEED_MEMBER_NAME = "feedMemberName";

    public final static String FEED_CREATE_TIME = "feedCreateTime";

    public final static String FEED_ID = "feedId";

    public final static String FEED_IMAGE_URL = "feedImageUrl";

    public final static String FEED_CATEGORY = "feedCategory";

    public final static String FEED_VIDEO_URL = "feedVideoUrl";

    public final static String FEED_WEB_URL = "feedWebUrl";

    public final static String SHOULD_OPEN_NOTIFICATION_PAGE = "shouldOpenNotificationPage";

    public final static String SINGLE_CHOICE_SETTING_OPTION_TYPE = "singleChoiceSettingOptionType";

    /**
     * add constants for social media
     */
    public final static String FACEBOOK = "facebook";

    public final static String TWITTER = "twitter";

    public final static String MMS = "mms";

    public final static String WEIBO = "weibo";

    /**
     * The value does not match the constant name, so search by the constant rather than by the
     * word in its name.
     */
    public final static String WEIXIN = "tencent.mm";

    public final static String BLUE_TOOTH = "bluetooth";

    public final static String GMAIL = "gm";

    public final static String QZONE = "qzone";

    public final static String QQ = "mobileqq";

    public final static String EMAIL = "email";

    /**
     * Despite the name, this holds a key string, not a number, and the limit value itself travels
     * as the extra stored under it.
     */
    public final static String HASH_TAG_CHAR_LIMIT = "hashTagCharLimit";

    /**
     * Holds five editor tool names in the order listed.
     */
    public static final String[] AVIARY_TOOL_LIST = new String[] {
            "EFFECTS", "DRAW", "FOCUS", "SPLASH", "ORIENTATION"
    };
}
