/*
 * Integer codes for single-choice settings: gender, location sharing and image quality, with -1
 * for unknown.
 */
package com.vellanex.sobrr.base.enums;

public class SingleChoiceSettingOptionType {
    public static final int UNKNOWN_TYPE = -1;
    public static final int GENDER = 0;
    public static final int LOCATION_SHARE = 1;
    public static final int IMAGE_QUALITY = 2;
}
