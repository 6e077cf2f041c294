/*
 * Recent-vibes list for this variant: supplies its adapter and skips the city-name lookup.
 */
package com.vellanex.sobrr.activity;

import com.vellanex.sobrr.adapter.UsRecentVibesAdapter;
import com.vellanex.sobrr.base.activity.VibeListActivity;
import com.vellanex.sobrr.base.adapter.RecentFeedsAdapter;

public class UsVibeListActivity extends VibeListActivity {

	@Override
	protected RecentFeedsAdapter getAdapter(){
		return new UsRecentVibesAdapter(this, type);
	}
	
	@Override
	protected void getCityNameIfNeeded(){
	
	}
}
