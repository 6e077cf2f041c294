/*
 * Shows the trending hashtags handed over by a sticky TrendingHashtagEvent and loads each
 * hashtag's preview feeds lazily as the user scrolls. onEvent stores the list, builds the adapter
 * once and attaches a scroll listener. When the list comes to rest at the row given by
 * TrendingHashtag.getTrendingHashtagListSize, loadMoreFeeds requests feeds for up to five more
 * hashtags and refreshes the adapter as each reply arrives. If the app went to the background, the
 * next onStart posts a sticky UpdateHashTagEvent.
 */
package com.vellanex.sobrr.base.activity;

import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.TrendingHashTagAdapter;
import com.vellanex.sobrr.base.component.TrendingHashtag;
import com.vellanex.sobrr.base.component.TrendingHashtagFeed;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.event.TrendingHashtagEvent;
import com.vellanex.sobrr.base.event.UpdateHashTagEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.easemob.util.EasyUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingHashTagListActivity extends SobrrBasicActivity{

	ListView listView;
	/**
	 * Replaced wholesale by each event's list, and stays empty until an event carries a non-null
	 * list.
	 */
	protected ArrayList<TrendingHashtag> mTrendingHashtags = new ArrayList<TrendingHashtag>();
	
	protected VibingCardShowingType type;

	
	TrendingHashTagAdapter adapter;
	/**
	 * Set by onScroll and consumed by onScrollStateChanged, so a fetch starts only once scrolling
	 * stops at the trigger row, and only once per stop.
	 */
	boolean shouldLoadMoreFeeds = false;
	/**
	 * Set in onStop only when the whole app has left the foreground, not when another of its own
	 * activities covers this one.
	 */
	boolean needUpdate = false;
	String title;
	

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trending_hashtag_list);
        
        title = getResources().getString(R.string.trending_hashtags);
        setActionBarTitle(title);
        initListView(); 
        // registerSticky also delivers a TrendingHashtagEvent posted before this activity existed,
        // so listView must already be bound, because onEvent uses it.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    	// Cleared before posting so that only the first onStart after returning from the
    	// background posts the update.
    	if(needUpdate){
    		needUpdate = false;
    		EventBus.getDefault().postSticky(new UpdateHashTagEvent());
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	if(!EasyUtils.isAppRunningForeground(this)){
    		needUpdate = true;
    	}
    	    	
    }


	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Pairs with registerSticky in onCreate, so no events reach a destroyed activity.
    	EventBus.getDefault().unregister(this);
    }
    

    
    
    @Override
    public void finish() {
    	super.finish();
    }
    
    private void initListView(){
    	listView = (ListView) findViewById(android.R.id.list);
        
    }
    
    
    
    public void onEvent(TrendingHashtagEvent event){

    	// Removing the sticky copy stops it from being delivered again to a later registration.
    	EventBus.getDefault().removeStickyEvent(event);
    	if(event.hashtagList != null){
    		mTrendingHashtags  = event.hashtagList;
    	}  
    	
    	//initialize for first time
    	if(adapter==null){
    		// Built only on the first event; later events hand their list to the same adapter
    		// through setTrendingHashtags.
    		adapter = new TrendingHashTagAdapter(this,mTrendingHashtags);
    		listView.setAdapter(adapter);
    	}
    	
    	adapter.setTrendingHashtags(mTrendingHashtags);
    	
    	// Each event installs a new listener, which replaces the previous one.
    	setScrollListenerOnListView();
    	
    }
    
    private void setScrollListenerOnListView(){
    	listView.setOnScrollListener(new AbsListView.OnScrollListener() {


			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// 0 is AbsListView's SCROLL_STATE_IDLE, so loading waits until the list has
				// stopped moving.
				if(shouldLoadMoreFeeds&&scrollState==0){
					shouldLoadMoreFeeds = false;
					loadMoreFeeds();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int feed_size = TrendingHashtag.getTrendingHashtagListSize(mTrendingHashtags);
				// Example: if getTrendingHashtagListSize returns 10 and 4 rows are visible, the
				// flag is set only while row 6 is the first visible row; any other position clears
				// it.
				if(firstVisibleItem==feed_size -visibleItemCount&&visibleItemCount>0){
					shouldLoadMoreFeeds = true;
				}else {
					shouldLoadMoreFeeds = false;
				}
			}
		});
    }
    
    private void loadMoreFeeds(){
    	// Loading starts at this index and covers at most five entries, cut off at the end of the
    	// list: with startcount 10 and 12 entries, only indices 10 and 11 are tried.
    	int startcount = TrendingHashtag.getTrendingHashtagListSize(mTrendingHashtags);
    	for(int index=0;index<5&&startcount+index<mTrendingHashtags.size();index++){
    		final int hashtag_index = startcount+index;
    		final TrendingHashtag hashtagItem = mTrendingHashtags.get(hashtag_index);
        	String hashtag = hashtagItem.hashtags;
        	
        	// Hashtags whose feeds have already loaded are skipped, so a repeated trigger does not
        	// fetch them again.
        	if(hashtagItem.feed_list != null) continue;
        	// Each request asks for 6 feeds, and the replies may arrive in any order.
        	NetworkUtil.getRelatedFeedWithHashTag(hashtag, null, String.valueOf(6), new SobrrResponseHandler() {
    			@Override
    			public void handle(int responseCode, JSONArray errors,
    					JSONObject response) throws JSONException {
    				if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
    					
    					JSONArray feedDictArr = response
    							.getJSONArray(NetworkConstants.BACKEND_FEEDS);
    					// An empty reply leaves feed_list null, so the same hashtag is requested
    					// again on the next trigger.
    					if(feedDictArr.length()==0) return;
    					String cursor = response.getString(NetworkConstants.BACKEND_CURSOR);
    					ArrayList<TrendingHashtagFeed> feeds = new ArrayList<TrendingHashtagFeed>();
    					for (int i = 0; i < feedDictArr.length(); i++) {
    						TrendingHashtagFeed f = new TrendingHashtagFeed(
    								feedDictArr.getJSONObject(i));
    						// Thumbnails of pictures that UrlUtil does not treat as S3 URLs are
    						// fetched into Picasso's cache ahead of display.
    						if(!UrlUtil.isS3Url(f.getPicture())){
    							SobrrActionUtil.getPicassoInstance().load(f.getThumbnail()).fetch();
    						}
    						feeds.add(f); 
    					}
    					// feed_list and cursor are assigned only after every entry has parsed, so
    					// a JSONException partway through leaves the hashtag unloaded.
    					hashtagItem.feed_list = new ArrayList<TrendingHashtagFeed>();
    					hashtagItem.feed_list.addAll(feeds);
    					hashtagItem.cursor = cursor;
    					adapter.notifyDataSetChanged();
    					
    				} else {
    					SobrrErrorUtil.showNetworkOrBackendError(
    							responseCode, errors, response);
    				}
    			}
    		});
    	}
    }
    



}
