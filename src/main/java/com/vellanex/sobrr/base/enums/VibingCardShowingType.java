/*
 * Contexts a vibing card is shown in: normal, recent vibings or hashtag vibings.
 */
package com.vellanex.sobrr.base.enums;

public enum VibingCardShowingType {
    NORMAL,
    RECENT_VIBING,
    HASHTAG_VIBING
}
