/*
 * Lets a feed controller query and toggle its host's loading state, hand it feeds or empty,
 * location-unavailable and invite placeholders, and get its Context.
 */
package com.vellanex.sobrr.base.callback;

import android.content.Context;

import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;

public interface FeedControllerCallback {
	public boolean isLoading();
	public void startLoading();
	public void stopLoading();
	public void dropFeedFromOutside(DBFreeFeed feed);
	public void dropEmptyFeed(boolean noChange);
	public void dropLocationNotAvailableFeed();
	public void dropInviteFeed();
	public Context getContext();
}
