/*
 * Kinds of vibing card: a normal one, or cards for no more vibings, inviting, unavailable location
 * or tutorial.
 */
package com.vellanex.sobrr.base.enums;

public enum VibingCardType {
    NormalVibing,
    NoMoreVibings,
    InviteFrined,
    LocationNotAvailable,
    TutorialVibing
}
