/*
 * Supplies the China adapter for the vibe list and, for feeds whose authors share their city, asks
 * UsLocationManager for a city name from the best available coordinates.
 */
package com.vellanex.sobrr.activity;

import com.vellanex.sobrr.base.activity.VibeListActivity;

import com.vellanex.sobrr.adapter.CnRecentVibesAdapter;
import com.vellanex.sobrr.util.UsLocationManager;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.adapter.RecentFeedsAdapter;

public class CnVibeListActivity extends VibeListActivity {

    @Override
    protected RecentFeedsAdapter getAdapter() {
        return new CnRecentVibesAdapter(CnVibeListActivity.this, type);
    }

    @Override
    protected void getCityNameIfNeeded() {
        // A feed's own coordinates are used unless either one is null or exactly 0.0; in that case
        // the author's stored coordinates are used, and a feed without an author is skipped. For
        // example, latitude 0.0 with longitude 121.5 falls back to the author's position.
        for (DBFreeFeed vibe : feedList) {
            if (MemberController.isShareCity(vibe.getMember())) {
                DBFreeMember author    = vibe.getMember();
                Double latitude  = vibe.getLatitude();
                Double longitude = vibe.getLongitude();

                if (null == latitude || null == longitude || latitude.equals(0.0) || longitude.equals(0.0)) {
                    if (null != author) {
                        UsLocationManager.getInstance().getCity(author.getLatitude(), author.getLongitude());
                    }
                } else {
                    UsLocationManager.getInstance().getCity(latitude, longitude);
                }
            }
        }
    }
}
