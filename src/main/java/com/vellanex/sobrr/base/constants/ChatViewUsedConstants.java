/*
 * Computes chat-screen positions in pixels once, when the class is first loaded: one from the
 * device height, and two by converting dp integer resources through SobrrConstants.
 */
package com.vellanex.sobrr.base.constants;

import com.vellanex.sobrr.base.R;

public class ChatViewUsedConstants {

    /**
     * Multiplies the device height by 0.65; a 1920-pixel-tall screen gives 1248.
     */
    public static final float audioButtonTranslateToMiddlePosition = SobrrConstants.getDeviceHeight()
            * 0.65f;

    public static final float keyboardButtonOriginalXPosition = SobrrConstants.dpToPixels(SobrrConstants
            .getSobrrInteger(R.integer.keyboard_button_original_x));

    public static final float chatContentFrameYPosition = SobrrConstants.dpToPixels(SobrrConstants
            .getSobrrInteger(R.integer.chat_content_frame_original_y));
}
