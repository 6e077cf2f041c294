/*
 * Feed controller variant whose location step resolves city names through UsLocationManager. It is
 * held as a single shared instance that callers fetch through getInstance and then give a Handler.
 */
package com.vellanex.sobrr.controller;

import android.os.Handler;

import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.controller.FeedController;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.util.UsLocationManager;

public class UsFeedController extends FeedController {
    /**
     * Creates the shared instance on first call and returns the same object afterwards.
     */
    public static UsFeedController getInstance() {
        if (feedController == null) {
            feedController = new UsFeedController();
        }
        return feedController;
    }

    private static UsFeedController feedController;

    @Override
    public void setHandler(Handler handler) {
        // Stores the handler in the field inherited from FeedController, replacing any handler set
        // earlier.
        this.mHanlder = handler;
    }

    @Override
    protected void getLocationInfoText(DBFreeFeed feed) {
        if (MemberController.isShareCity(feed.getMember())) {
            DBFreeMember member = feed.getMember();
            if (feed.getLatitude() != null && feed.getLongitude() != null
                    && !feed.getLatitude().equals(0.0)
                    && !feed.getLongitude().equals(0.0)) {
                UsLocationManager.getInstance().getCity(feed.getLatitude(),
                        feed.getLongitude());
            } else if (member != null) {
                UsLocationManager.getInstance().getCity(member.getLatitude(),
                        member.getLongitude());
            }
        }

    }

}
