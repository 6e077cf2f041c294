/*
 * Categories a combined notification can fall under: tag, comment or follow.
 */
package com.vellanex.sobrr.base.enums;

public enum ComboNotificationCategory {
    Tag,
    Comment,
    Follow
}
