/*
 * Short codes for the image quality setting: 0 low, 1 high.
 */
package com.vellanex.sobrr.base.enums;

public class ImageQuality {
    public static final short LOW = 0;
    public static final short HIGH= 1;
}
