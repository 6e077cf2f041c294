/*
 * Pairs a feed id with its comment count, both primitives stored as given.
 */
package com.vellanex.sobrr.base.event;

public class UpdateCommentEvent {

    public long feedId;
    public int commentCount;

    public UpdateCommentEvent(long feedId, int commentCount) {
        this.feedId = feedId;
        this.commentCount = commentCount;
    }

}
