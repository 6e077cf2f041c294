/*
 * Integer item types for rows of the profile settings list, numbered consecutively from 0 to 14
 * with a header first and sign-out last.
 */
package com.vellanex.sobrr.base.enums;

public class ProfileSettingItemType {
    /**
     * HEADER at 0 marks the header row; the remaining values run in list order from AVATAR at 1 to
     * SIGNOUT at 14.
     */
    public static final int HEADER = 0;
    public static final int AVATAR = 1;
    public static final int USERNAME = 2;
    public static final int GENDER = 3;
    public static final int PHONE_NUMBER = 4;
    public static final int LOCATIONSHARESETTING = 5;
    public static final int HIDDENUSER = 6;
    public static final int BLOCKUSER = 7;
    public static final int PUSHNOTIFICATIONSETTING = 8;
    public static final int IMAGEQUALITY = 9;
    public static final int ABOUTSOBRR = 10;
    public static final int VERSION_INFO = 11;
    public static final int CONTACTUS = 12;
    public static final int DELETEACCOUNT = 13;
    public static final int SIGNOUT = 14;
}
