/*
 * Holds a purpose code meant to be COMPOSE_VIBE (0) or CHANGE_BACKGROUND (1), though the
 * constructor accepts any int.
 */
package com.vellanex.sobrr.base.event;

public class StartCameraEvent {
    public static final int COMPOSE_VIBE = 0;
    public static final int CHANGE_BACKGROUND = 1;

    public int purposeCode;

    public StartCameraEvent(int purposeCode) {
        this.purposeCode = purposeCode;
    }
}
