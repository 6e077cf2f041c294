/*
 * Base adapter that shows feeds as cards, one per row, followed by one blank spacer row.
 * Subclasses supply the card widget through getVibingCard. This class never assigns context or
 * type, so a subclass must set them before rows are built. setRecentFeeds swaps in a whole new
 * list and refreshes the list. Card rows are recycled through a ViewHolder stored in each row's
 * tag.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.constants.VibingFragmentUsedConstants;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.widget.VibingCard;

import java.util.ArrayList;

public abstract class RecentFeedsAdapter extends BaseAdapter{
	
	/**
	 * Starts empty, so getCount is 1 (the spacer alone) until setRecentFeeds is called.
	 */
	ArrayList<DBFreeFeed> recentFeeds = new ArrayList<DBFreeFeed>();
	
	protected VibingCardShowingType type;
	protected Context context;
	/**
	 * Height of the divider above each card and of the trailing spacer.
	 */
	protected int dividerViewHeight;
	private int vibingImageSize = VibingFragmentUsedConstants.IMAGE_VIEW_SIZE;
	
	protected RecentFeedsAdapter(){
		super();
		// init runs during construction, so dividerViewHeight is set before any row is built.
		init();
	}
	
	protected void init(){
		// Half the width left beside a centred image, using integer division: a 1080px device and
		// a 600px image give (1080 - 600) / 2 = 240px.
		dividerViewHeight = (SobrrConstants.getDeviceWidth() - vibingImageSize) / 2;
	}
	
	/**
	 * One extra item: a divider view after the last feed.
	 */
	@Override
	public int getCount() {
		return recentFeeds.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The spacer position reuses the last feed; with an empty list it has none, and null is
		// returned.
		if(position == recentFeeds.size()){
			if(recentFeeds.isEmpty()){
				return null;
			}
			position--;
		}
		return recentFeeds.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids follow getItem, so the spacer shares the last feed's remote id; with no feeds it
		// returns its position, which is 0.
		if(position == recentFeeds.size()){
			if(recentFeeds.isEmpty()){
				return position;
			}
			position--;
		}
		return recentFeeds.get(position).getRemote_id();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view;
		
		if(position == recentFeeds.size()){
			// A fresh untagged View on every call, sized like the card dividers so the last card
			// gets the same gap after it.
			view = new View(context);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerViewHeight);
			view.setLayoutParams(lp);
		}else{
			View dividerView;
			VibingCard vibingCard;
			// A recycled row is reused only when it carries a ViewHolder tag; the untagged spacer
			// view therefore never gets treated as a card row.
			if(convertView != null && convertView.getTag() != null){
				ViewHolder holder = (ViewHolder)convertView.getTag();
				dividerView = holder.dividerView;
				vibingCard = holder.vibingCard;
			}else{
				convertView = LayoutInflater.from(context).inflate(R.layout.feed_cell, parent, false);
				vibingCard = getVibingCard();
				vibingCard.setShowingType(type);
				// The card is image-sized in width and 45dp taller than the image to fit content
				// below it.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(vibingImageSize, (int)(vibingImageSize + SobrrConstants.dpToPixels(45)));
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				((LinearLayout)convertView).addView(vibingCard, 1, lp);
				dividerView = ((LinearLayout)convertView).getChildAt(0);
				dividerView.getLayoutParams().height = dividerViewHeight;
				ViewHolder holder = new ViewHolder();
				holder.dividerView = dividerView;
				holder.vibingCard = vibingCard;
				convertView.setTag(holder);
			}
			
			DBFreeFeed vibingFeed = recentFeeds.get(position);
			
			// Reset before filling because a recycled card still holds the previous feed's state.
			vibingCard.initNormalFeedCard();
			vibingCard.initViewsOnRecentVibingType();
			vibingCard.fillWithFeed(vibingFeed);
			
			view = convertView;
		}
		
		return view;
	}
	
	public void setRecentFeeds(ArrayList<DBFreeFeed> recentFeeds){
		// The caller's list is kept by reference and not copied.
		this.recentFeeds = recentFeeds;
		notifyDataSetChanged();
	}
	
	protected abstract VibingCard getVibingCard();
	
	public static class ViewHolder{
		View dividerView;
		VibingCard vibingCard;
	}

}
