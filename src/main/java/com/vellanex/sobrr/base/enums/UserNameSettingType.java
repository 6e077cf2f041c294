/*
 * Integer codes for which name is being edited: user name, alias or chat group name.
 */
package com.vellanex.sobrr.base.enums;

public class UserNameSettingType {
    public static final int USER_NAME_SETTING = 0;
    public static final int ALIAS_SETTING = 1;
    public static final int CHAT_GROUP_NAME_SETTING= 2;
}
