/*
 * Pairs a DBFreeFeed with a long comment id, both stored exactly as the constructor receives them.
 */
package com.vellanex.sobrr.base.event;

import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;

public class ShowCommentEvent {
    public DBFreeFeed feed;
    public long commentId;

    public ShowCommentEvent(DBFreeFeed feed, long commentId) {
        this.feed = feed;
        this.commentId = commentId;
    }
}
