/*
 * Sizes for the vibing fragment, fixed from the screen dimensions when the class loads.
 */
package com.vellanex.sobrr.base.constants;

public class VibingFragmentUsedConstants {

    public static final int IMAGE_VIEW_SIZE = (int) SobrrConstants.getPercentageDeviceWidth(0.94f);

    public static final int MINIFY_AREA_FOR_CLICK = 10;

    public static final float COMMENT_TABLE_BUTTON_HEIGHT = SobrrConstants.getPercentageDeviceHeight(0.09f);

    /**
     * Takes 0.668 of the device height, then subtracts 0.668 times half the virtual menu height.
     * With a 96-pixel menu, that subtraction is 32.064.
     */
    public static final float COMMENT_TABLE_HEIGHT = SobrrConstants.getPercentageDeviceHeight(0.668f)
            - (SobrrConstants.getVirtualMenuHeight() * 0.668f / 2);
}
