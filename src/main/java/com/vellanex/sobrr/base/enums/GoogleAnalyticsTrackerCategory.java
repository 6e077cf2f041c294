package com.vellanex.sobrr.base.enums;

/**
 * Severity categories, ordered from routine UI events to critical errors.
 */
public enum GoogleAnalyticsTrackerCategory {
    // ui events
    ui_action,
    // just warning
    warning,
    // critical errors happened
    critical;

    /**
     * Action names. The trailing comma after the last constant is legal Java.
     */
    public enum Action {
        // button click
        button_press,
        // comments bar open
        comment_open,
        // comments bar close
        comment_close,
        add_friend,
        drag_vibing,
        friend_request_distance,
        friend_request_decision,
        other_events,
        first_5_steps_after_sign_up,
        invite_friend,
        share_on_SNS_from_tutorial,
        show_profile_card,
        trending_hashtag,
    }
}
