/*
 * How another member relates to the current user, from not a friend to friend, or self.
 */
package com.vellanex.sobrr.base.enums;

public enum FriendshipType {
    NOT_FRIEND,
    REQUESTED_TO_ME,
    REQUESTED_BY_ME,
    TEMPORARY,
    IS_FRIEND,
    IS_ME
}
