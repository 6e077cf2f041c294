/*
 * Positions of a feed card: centred, or dragged left, right or down, each tied to an action.
 */
package com.vellanex.sobrr.base.enums;

public enum FeedViewMode {
    FeedViewModeCenter,
    FeedViewModeLeftToPass,
    FeedViewModeRightToCheers,
    FeedViewModeDownToDelete,
    FeedViewModeDownToReport,
    FeedViewModeDownToHide
}
