package com.vellanex.sobrr.activity;

import com.vellanex.sobrr.base.activity.VibeListActivity;

import unnamed.CnVibeListAdapter;
import unnamed.LocationHelper;
import unnamed.Member;
import unnamed.MemberUtils;
import unnamed.Vibe;
import unnamed.VibeListAdapter;

public class CnVibeListActivity extends VibeListActivity {

    @Override
    protected VibeListAdapter createAdapter() {
        return new CnVibeListAdapter(CnVibeListActivity.this, adapterData);
    }

    @Override
    protected void loadCityNames() {
        // Only vibes whose member shares a city get a city lookup.
        for (Vibe vibe : vibes) {
            if (MemberUtils.isShareCity(vibe.getMember())) {
                Member author    = vibe.getMember();
                Double latitude  = vibe.getLatitude();
                Double longitude = vibe.getLongitude();

                // A missing or 0.0 coordinate on the vibe counts as unset and falls back to the
                // author's position. With no author, no lookup is made.
                if (null == latitude || null == longitude || latitude.equals(0.0) || longitude.equals(0.0)) {
                    if (null != author) {
                        LocationHelper.getInstance().getCity(author.getLatitude(), author.getLongitude());
                    }
                } else {
                    LocationHelper.getInstance().getCity(latitude, longitude);
                }
            }
        }
    }
}
