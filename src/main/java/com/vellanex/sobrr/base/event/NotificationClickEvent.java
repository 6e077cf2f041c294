/*
 * Bundles a DBFreeFeed, a long comment id and a showComment flag, each stored exactly as the
 * constructor receives it, with no validation of the feed or id.
 */
package com.vellanex.sobrr.base.event;

import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;

public class NotificationClickEvent {
    public DBFreeFeed feed;
    public long commentId;
    public boolean showComment;

    public NotificationClickEvent(DBFreeFeed feed, long commentId, boolean showComment) {
        this.feed = feed;
        this.commentId = commentId;

        this.showComment = showComment;
    }
}
