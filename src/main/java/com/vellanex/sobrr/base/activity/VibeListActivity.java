/*
 * Abstract screen that shows a scrolling list of feed cards. The list is filled from a sticky
 * VibeListEvent, which is delivered once the screen registers on the EventBus in onResume. The
 * event's type picks the mode: a hashtag list with a share button, or one member's recent feeds
 * with a profile header and an add-friend button. When a scroll stops at the last row, the backend
 * is called with the stored cursor and the new page is appended. Each idle scroll also plays the
 * video card nearest the list's vertical middle. Share choices return as SelectMemberEvent or
 * SelectConversionEvent, which become sticky chat events before the screen closes; subclasses
 * supply the adapter and the city-name lookup.
 */
package com.vellanex.sobrr.base.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.RecentFeedsAdapter;
import com.vellanex.sobrr.base.component.ConversationExtFieldData;
import com.vellanex.sobrr.base.component.chat.ChatShareTag;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.event.ChatShareEvent;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.event.SelectConversionEvent;
import com.vellanex.sobrr.base.event.SelectMemberEvent;
import com.vellanex.sobrr.base.event.SendChatEvent;
import com.vellanex.sobrr.base.event.VibeListEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.DeviceUtil;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UIUtil;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.vellanex.sobrr.base.widget.VibingCard;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMConversation;
import com.makeramen.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VibeListActivity extends SobrrBasicActivity {
	RecentFeedsAdapter adapter;
	ListView listView;
	ProgressBar loadingProgressBar;
	/**
	 * Replaced by the event's list in onEvent(VibeListEvent) and grown by loadMoreFeeds; the first
	 * three pictures go into chat shares and the first one is the share image.
	 */
	protected ArrayList<DBFreeFeed> feedList = new ArrayList<DBFreeFeed>();
	protected VibingCardShowingType type = VibingCardShowingType.NORMAL;
	String memberId;
	String memberName;
	String hashTag;
	String clickedText;
	String title;
	/**
	 * Paging token taken from the event and replaced by each non-empty page response, so every
	 * request continues after the last page loaded.
	 */
	String cursor;
	/**
	 * Set by onScroll while the last row is visible and consumed by onScrollStateChanged on idle,
	 * so at most one page request starts per stop.
	 */
	boolean shouldLoadMoreFeeds;
	
	/**
	 * Only set in hashtag mode; it becomes the count in the chat share tag.
	 */
	private int feedsCount = 0;

	// recent person
	private RelativeLayout userInfoLyt;
	private RoundedImageView avatarImageView;
	private ImageView genderImageView;
	private TextView nameText;
	private TextView cheerText;
	private TextView subText;
	private ImageView addImageView;
	private ProgressBar addProgressBar;

	/**
	 * Header member in RECENT_VIBING mode; it may later be replaced by a cached or freshly fetched
	 * copy that has more fields.
	 */
	private DBFreeMember member;
	
	/**
	 * Sorts by created_at in descending order, so the newest feed comes first, because feed2 is
	 * compared against feed1.
	 */
	private Comparator<DBFreeFeed> feedListComparator = new Comparator<DBFreeFeed>() {
		@Override
		public int compare(DBFreeFeed feed1, DBFreeFeed feed2) {
			return feed2.getCreated_at().compareTo(feed1.getCreated_at());
		}

	};
	
	/**
	 * Both indices are adapter positions (first visible position plus child offset), so they count
	 * any header row.
	 */
	int lastFocusVibeCardIndex = 0;
	int focusVibeCardIndex = 0;
	/**
	 * Stays true until a video actually starts, so onScroll keeps trying to autoplay after the
	 * first layout.
	 */
	boolean isFirstLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recent_feeds);
		setActionBarIcon(R.drawable.exit_icon);
		initContentView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Refreshes rows on return in case feed data changed while the screen was stopped.
		if (adapter != null){
			adapter.notifyDataSetChanged();
		}
	}

	abstract protected RecentFeedsAdapter getAdapter();

	@Override
	protected void onResume() {
		super.onResume();

		// Sticky registration delivers a VibeListEvent posted before this screen started.
		// Unregistering in onPause means events posted while paused reach this screen only if they
		// are sticky.
		EventBus.getDefault().registerSticky(this);

		// Re-syncs the button because the friendship may have changed elsewhere; the member check
		// keeps this to the mode where the header views were bound.
		if (type == VibingCardShowingType.RECENT_VIBING && member != null) {
			initAddFriendBtn();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		EventBus.getDefault().unregister(this);
	}

	@Override
	public void finish() {
		super.finish();

		overridePendingTransition(0, R.anim.activity_bottom_out);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Adds a transparent spacer with the user info layout's measured height to the top of the
		// list. It is done here because the height is only known after layout, and the header
		// count check makes it happen once.
		if (type == VibingCardShowingType.RECENT_VIBING
				&& listView.getHeaderViewsCount() == 0) {
			View v = new View(this);
			v.setBackgroundColor(Color.TRANSPARENT);
			v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, userInfoLyt.getMeasuredHeight()));

			// On older Android versions a ListView only accepts header views before an adapter is
			// set, so the adapter is detached, the header is added, and the adapter is reattached.
			if (listView.getAdapter() != null) {
				ListAdapter adapter = listView.getAdapter();
				listView.setAdapter(null);
				listView.addHeaderView(v);
				listView.setAdapter(adapter);
			} else {
				listView.addHeaderView(v);
			}
		}
	}

	/************************************************** init view **********************************************************/
	private void initContentView() {
		loadingProgressBar = (ProgressBar)findViewById(R.id.loading_progressbar);
		listView = (ListView)findViewById(android.R.id.list);
	}

	/**
	 * Only called in RECENT_VIBING mode; until then these fields stay null.
	 */
	private void initUserInfoView() {
		userInfoLyt = (RelativeLayout)findViewById(R.id.recent_user_info_lyt);
		avatarImageView = (RoundedImageView)findViewById(R.id.recent_user_info_avatar);
		genderImageView = (ImageView)findViewById(R.id.recent_user_info_gender_image);
		nameText = (TextView)findViewById(R.id.recent_user_info_name);
		cheerText = (TextView)findViewById(R.id.recent_user_info_cheer_text);
		subText = (TextView)findViewById(R.id.recent_user_info_subtext);
		addImageView = (ImageView)findViewById(R.id.recent_user_info_add_image);
		addProgressBar = (ProgressBar)findViewById(R.id.recent_user_info_add_progressbar);

		userInfoLyt.setVisibility(View.VISIBLE);

		avatarImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VibeListActivity.this, ProfileCardActivity.class);
				startActivity(intent);

				// Posted as sticky after startActivity so the profile screen still gets the member
				// when it registers later.
				EventBus.getDefault().postSticky(new ProfileCardEvent(member));
			}
		});
		
		addImageView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Swaps the button for a spinner while the request is pending; every response path
				// below hides the spinner again.
				addImageView.setVisibility(View.GONE);
				addProgressBar.setVisibility(View.VISIBLE);
				
				NetworkUtil.sendFriendRequest(member.getRemote_id(), null, new SobrrResponseHandler(){
					@Override
					public void handle(int responseCode, JSONArray errors, JSONObject response) 
					{
						if(SobrrErrorUtil.isErrorFree(responseCode, errors, response))
						{
							// The new state is stored through MemberController so initAddFriendBtn
							// shows "request sent" on later resumes; the button stays hidden.
							member.setFriendship(FriendshipType.REQUESTED_BY_ME);
							
							MemberController.getInstance().update(member);
							subText.setText(SobrrConstants.getSobrrString(R.string.request_sent).toLowerCase());
						} 
						else if (SobrrErrorUtil.isBackendErrorOfType(errors, (short) 1)) 
						{
							SobrrMessageBanner.showErrorBanner(SobrrErrorType.Friendship_Already_Exists_Error);
						} 
						else 
						{
							SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
							
							addImageView.setVisibility(View.VISIBLE);
						}
						addProgressBar.setVisibility(View.GONE);
					}
				});	
			}
		});
	}

	private void setUserInfo() {
		UIUtil.setMemberAvatarImageView(avatarImageView, member);

		// Gender 0 gets the male icon and any other value the female one.
		if (member.getGender() == 0) {
			genderImageView.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.feed_gender_male));
		} else {
			genderImageView.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.feed_gender_female));
		}
		nameText.setText(member.getUsername());
		nameText.setTypeface(FontUtil.getLightTypeFace());
		// Builds text such as "1 cheer" or "5 cheers", with the noun form chosen from the count.
		cheerText.setText(member.getCheersCount() + " " + 
				SobrrConstants.changeToPluralFormIfNecessary(member.getCheersCount(), 
						SobrrConstants.getSobrrString(R.string.cheer).toLowerCase()));

		initAddFriendBtn();
	}
	
	private void initAddFriendBtn() {
		// NOT_FRIEND shows the button. REQUESTED_BY_ME hides it but keeps its space (INVISIBLE)
		// and shows "request sent". Every other state hides it with empty text.
		switch (member.getFriendship()) {
		case NOT_FRIEND:
			addImageView.setVisibility(View.VISIBLE);
			addProgressBar.setVisibility(View.GONE);
			subText.setText("");
			break;
		case REQUESTED_BY_ME:
			addImageView.setVisibility(View.INVISIBLE);
			addProgressBar.setVisibility(View.GONE);
			subText.setText(SobrrConstants.getSobrrString(R.string.request_sent).toLowerCase());
			break;
		default:
			addImageView.setVisibility(View.INVISIBLE);
			addProgressBar.setVisibility(View.GONE);
			subText.setText("");
			break;

		}
	}

	/************************************************** EventBus Event Handling **********************************************************/
	public void onEvent(VibeListEvent event) {
		// Removed at once so the same list is not delivered again when the screen re-registers on
		// the next resume.
		EventBus.getDefault().removeStickyEvent(event);
		
		// A null feed list keeps the current list, and the city lookup runs only when a new list
		// arrives.
		if (event.feeds != null) {
			feedList = event.feeds;
			
			getCityNameIfNeeded();
		}
		type = event.type;

		switch (type) {
		case HASHTAG_VIBING:
			// Parameter 0 is the clicked text, for example "#beach", which gives hashTag "beach"
			// for the API and the share link, while the title uses the full text.
			clickedText = event.parameter.get(0);
			// drop the leading '#'
			hashTag = clickedText.trim().substring(1);
			title = String.format(getResources().getString(R.string.vibing_with_hashtag), clickedText);
			
			actionBarRightIcon.setVisibility(View.VISIBLE);
			actionBarRightIcon.setImageResource(R.drawable.share);
			actionBarRightIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showShare();
				}
			});

			feedsCount = event.feedsCount; 
			break;
		case RECENT_VIBING:
			member = event.member;
			// With no member there is nothing to show in this mode, so the screen closes before
			// any view setup.
			if (member == null) {
				finish();
				return;
			}
			memberId = member.getRemoteIdString();
			memberName = member.getUsername();
			title = String.format(getResources().getString(R.string.user_vibing), memberName);
			
			initUserInfoView();
			setUserInfo();
			
			// Only the member's recent list is re-sorted newest first; hashtag lists keep the
			// order they came in.
			Collections.sort(feedList, feedListComparator);

			// An empty background URL is taken as an incomplete member. A cached friend-related
			// copy is used if there is one; otherwise the member is fetched and redrawn when the
			// response arrives. The break still runs the steps after the switch.
			if (TextUtils.isEmpty(member.getBackground_url_qiniu())){
				if (MemberController.getInstance().getFriendRelatedMembers().containsKey(member.getRemote_id())){
					member = MemberController.getInstance().getFriendRelatedMemberByRemoteId(member.getRemote_id());
					setUserInfo();
					break;
				}
				
				NetworkUtil.getMember(member.getRemoteIdString(), new SobrrResponseHandler() {
					@Override
					public void handle(int responseCode, JSONArray errors, JSONObject response) {
						if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)){
							try {
								// Only the first entry of the members array is used, and the
								// header is redrawn only when it parses to a member.
								DBFreeMember tempMember = MemberController.createMember(response.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS).getJSONObject(0));
								if (tempMember != null){
									member = tempMember;
									setUserInfo();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
			break;

		default:
			break;
		}
		cursor = event.cursor;

		// The adapter is created once; later events only hand it a new list.
		if (adapter == null) {
			adapter = getAdapter();
			listView.setAdapter(adapter);
		}
		adapter.setRecentFeeds(feedList);
		
		
        // An optional second parameter is a list position to jump to, used only in hashtag mode;
        // for example, "4" selects row 4.
        if(type == VibingCardShowingType.HASHTAG_VIBING && event.parameter.size()>1)
        {
            String strPos = event.parameter.get(1);
            int pos = Integer.parseInt(strPos);
            listView.setSelection(pos);
        }

		setActionBarTitle(title);
		
		// A new listener is installed for each event and replaces the previous one.
		setScrollListenerOnListView();
	}
	
	private void setScrollListenerOnListView(){
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The flag is cleared before loading so that a second idle state cannot start a
				// duplicate request.
				if (shouldLoadMoreFeeds && scrollState == SCROLL_STATE_IDLE) {
					shouldLoadMoreFeeds = false;
					loadMoreFeeds();
				}
				
				if (scrollState == SCROLL_STATE_IDLE){
					getListViewFocusAndplayVideoVibe(view);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Before the user scrolls there may be no idle state, so the first layouts try
				// autoplay here until one video starts.
				if (visibleItemCount > 0 && isFirstLoad) {
					if (getListViewFocusAndplayVideoVibe(view)){	//if play video ok when onScroll, it will continue playing, or when onScrollStateChanged it will play
						isFirstLoad = false;
					}
				}
				
				// True when the last row is on screen; for example, with 10 rows and 3 visible,
				// firstVisibleItem 7 meets 10 − 3.
				if ((firstVisibleItem == totalItemCount - visibleItemCount) && visibleItemCount > 0) {
					shouldLoadMoreFeeds = true;
				} else {
					shouldLoadMoreFeeds = false;
				}
			}
		});
	}
	
	//stop the previously focused video card and play the one at the vertical center of the list
	private boolean getListViewFocusAndplayVideoVibe(AbsListView view) {
		// centerY is half of the list's bottom edge. The loop takes the first child whose bottom
		// is below it; for example, with centerY 500 and child bottoms 300 and 700, child 1 is
		// chosen. If no child qualifies, child 0 is used and focusVibeCardIndex keeps its old
		// value.
		boolean playok = false;
		
		int centerY = view.getBottom()/2;
		int firstVisibleItem = view.getFirstVisiblePosition();
		int lastVisibleItem = view.getLastVisiblePosition();
		
		int visibleItemCount = lastVisibleItem-firstVisibleItem+1;
		int focusVisibleItem = 0;
		for (int i=0; i<visibleItemCount; ++i){
			if (view.getChildAt(i).getBottom()>centerY){
				focusVisibleItem = i;
				focusVibeCardIndex = i + firstVisibleItem;
				break;
			}
		}
		
		// Work is only done when focus moved, or on first load when nothing has played yet.
		if (focusVibeCardIndex != lastFocusVibeCardIndex || isFirstLoad){
			
			if (focusVibeCardIndex != lastFocusVibeCardIndex){
				// The previous card is stopped only if its row is still on screen; its child index
				// is its adapter position minus the first visible position.
				if ((lastFocusVibeCardIndex >= firstVisibleItem) && (lastFocusVibeCardIndex <= lastVisibleItem)){
					VibingCard lastVibingCard = null;
					try {
						// Each row is expected to be a LinearLayout with the card as child 1; any
						// other row, such as the spacer header, fails the cast and is skipped.
						lastVibingCard = (VibingCard) ((LinearLayout)view.getChildAt(lastFocusVibeCardIndex - firstVisibleItem)).getChildAt(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (lastVibingCard != null && lastVibingCard.isVideoVibingCard()){
						lastVibingCard.stopVibingCardListFeedVideo();
					}
				}
			}

            VibingCard vibingCard = null;
            try {
            	vibingCard = (VibingCard) ((LinearLayout)view.getChildAt(focusVisibleItem)).getChildAt(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (vibingCard != null && vibingCard.isVideoVibingCard()){
				// Videos only autoplay on Wi-Fi, and playok is true only when play was called.
				if (DeviceUtil.isWifiConnected()){
					vibingCard.playVibingCardListFeedVideo();
					playok = true;
				}
			}
			// Stored even when nothing played, so the same focus is not handled again until it
			// moves.
			lastFocusVibeCardIndex = focusVibeCardIndex;
		}
		return playok;
	}

	/**
	 * Built lazily on the first load and reused for every later page in both modes.
	 */
	private SobrrResponseHandler loadMoreFeedsHandler;

	private void loadMoreFeeds() {
		showLoadingProgress();

		if (loadMoreFeedsHandler == null) {
			loadMoreFeedsHandler = new SobrrResponseHandler() {
				@Override
				public void handle(int responseCode, JSONArray errors, JSONObject response) {
					try {

						if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
							JSONArray feedDictArr = response.getJSONArray(NetworkConstants.BACKEND_FEEDS);

							// An empty page leaves the cursor and list unchanged, so the next
							// scroll to the end asks again with the same cursor.
							if (feedDictArr.length() == 0) {
								hideLoadingProgress();
								return;
							}

							cursor = response.getString(NetworkConstants.BACKEND_CURSOR);

							ArrayList<DBFreeFeed> feeds = new ArrayList<DBFreeFeed>();

							for (int i = 0; i < feedDictArr.length(); i++) {
								DBFreeFeed feed = new DBFreeFeed(feedDictArr.getJSONObject(i));
								// Thumbnails are prefetched into Picasso's cache only for feeds
								// whose picture is not an S3 URL.
								if (!UrlUtil.isS3Url(feed.getPicture())) {
									SobrrActionUtil.getPicassoInstance().load(feed.getThumbnail()).fetch();
								}
								feeds.add(feed);
							}

							feedList.addAll(feeds);
							adapter.notifyDataSetChanged();
						} else {
							SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
						}

					} catch (JSONException e) {
						// Missing keys or bad JSON are reported through the same network/backend
						// error display as a failed response.
						SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
					}

					hideLoadingProgress();
				}
			};
		}

		// Only the hashtag and recent modes can page; any other mode just hides the spinner again.
		switch (type) {
		case HASHTAG_VIBING:
			loadMoreFeedsWithHashTag();
			break;
		case RECENT_VIBING:
			loadMoreFeedsWithRecentVibe();
			break;
		default:
			hideLoadingProgress();
			break;
		}
	}

	private void loadMoreFeedsWithHashTag() {
		NetworkUtil.getRelatedFeedWithHashTag(hashTag, cursor, null, loadMoreFeedsHandler);
	}

	private void loadMoreFeedsWithRecentVibe() {
		NetworkUtil.getLastFeedFromSender(memberId, cursor, loadMoreFeedsHandler);
	}

	public void showLoadingProgress() {
		if (loadingProgressBar.getVisibility() != View.VISIBLE) {
			loadingProgressBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideLoadingProgress() {
		if (loadingProgressBar.getVisibility() != View.GONE) {
			loadingProgressBar.setVisibility(View.GONE);
		}
	}

	/************************************************** Share Logic **********************************************************/
	public void onEvent(SelectMemberEvent event) {

		// Only event type 3 is handled; other types are ignored and left in place.
		if (event.eventType == 3) {
			EventBus.getDefault().removeStickyEvent(event);

			DBFreeMember member = event.member;
			// Without a logged-in chat session nothing is shared and the screen stays open.
			if (member == null || !EMChat.getInstance().isLoggedIn()) {
				return;
			} else {
				ChatShareEvent chatShareEvent = new ChatShareEvent();
				chatShareEvent.shareType = EMConstant.CHAT_TYPE_SHARE_TYPE_HASHTAG;
				ChatShareTag chatShareTag = new ChatShareTag();
				chatShareTag.setCount(feedsCount);
				chatShareTag.setName(clickedText);
				
				List<String> urls = new ArrayList<String>();
				// Up to three pictures are attached; 5 feeds give the first 3, and 2 feeds give
				// both.
				for (int i=0; i<Math.min(feedList.size(), 3); ++i){
					urls.add(feedList.get(i).getPicture());
				}
				chatShareTag.setUrls(urls);
				chatShareEvent.shareAttachment = FastJsonTool.createJsonString(chatShareTag);

				// The share payload is posted before the chat event, both as sticky events, and
				// then this screen closes.
				EventBus.getDefault().postSticky(chatShareEvent);

				EventBus.getDefault().postSticky(new SendChatEvent(EMConstant.CHATTYPE_SINGLE, event.member));

				finish();
			}
		}
	}
	
	public void onEvent(SelectConversionEvent event) {
	    // Unlike SelectMemberEvent, this event is always removed, even when nothing is shared.
	    EventBus.getDefault().removeStickyEvent(event);
	    
	    EMConversation conversation = event.conversation;
	    
	    if (conversation == null || !EMChat.getInstance().isLoggedIn()){
	        return;
	    }else{
	        ChatShareEvent chatShareEvent = new ChatShareEvent();
	        chatShareEvent.shareType = EMConstant.CHAT_TYPE_SHARE_TYPE_HASHTAG;
	        ChatShareTag chatShareTag = new ChatShareTag();
	        chatShareTag.setCount(feedsCount);
	        chatShareTag.setName(clickedText);
	        
	        List<String> urls = new ArrayList<String>();
	        for (int i=0; i<Math.min(feedList.size(), 3); ++i){
	            urls.add(feedList.get(i).getPicture());
	        }
	        chatShareTag.setUrls(urls);
	        chatShareEvent.shareAttachment = FastJsonTool.createJsonString(chatShareTag);
	        
	        SendChatEvent sendChatEvent = null;
	        
	        if (conversation.getType() == EMConversation.EMConversationType.Chat)
	        {
	        	// For a single chat, the conversation user name is parsed as the numeric member
	        	// id.
	        	DBFreeMember member = MemberController.getInstance().createMember(Long.valueOf(conversation.getUserName()).longValue());
		        sendChatEvent = new SendChatEvent(EMConstant.CHATTYPE_SINGLE, member);
	        }
	        else if (conversation.getType() == EMConversation.EMConversationType.GroupChat)
	        {
	            sendChatEvent = new SendChatEvent(EMConstant.CHATTYPE_GROUP, null);
	            // For a group, the group id string is passed on, and any tagged flag in the
	            // conversation's ext field is cleared and written back.
	            sendChatEvent.userIdStr = conversation.getUserName();
	            
	            ConversationExtFieldData data = FastJsonTool.getSingle(conversation.getExtField(), ConversationExtFieldData.class);
                if (data == null){
                    data = new ConversationExtFieldData();
                }else
                {
                	if (data.isTagged())
                		data.setTagged(false);
                }
                
                conversation.setExtField(FastJsonTool.createJsonString(data));
	        }
	        
	        // Conversation types other than Chat and GroupChat post nothing and keep the screen
	        // open.
	        if (sendChatEvent != null){
	            EventBus.getDefault().postSticky(chatShareEvent);
	            
	            EventBus.getDefault().postSticky(sendChatEvent);
	            
	            finish();
	        }
	        
	    }
	}

	private void showShare() {
		String encodedHashTag;
		try {
			// The hashtag is URL-encoded because it becomes the fragment of the share page link on
			// the app's domain; if encoding fails, no share sheet opens.
			encodedHashTag = URLEncoder.encode(hashTag, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		final String strUrl = encodedHashTag;

		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize();
		// title标题
		oks.setTitle(SobrrConstants.getSobrrString(R.string.share_main_title));
		// titleUrl是标题的网络链接
		oks.setTitleUrl(NetworkConstants.DOMAIN_NAME + "/vibes/hashtag.html#" + strUrl);
		// text是分享文本
		oks.setText(clickedText);
		// imageUrl是图片的网络路径
		if (!feedList.isEmpty()) {
			// The first feed's picture, converted to its origin URL, is the share image; an empty
			// list shares without an image.
			oks.setImageUrl(UrlUtil.transformToOriginUrl(feedList.get(0).getPicture()));
		}
		oks.setUrl(NetworkConstants.DOMAIN_NAME + "/vibes/hashtag.html#" + strUrl);
		oks.setComment("");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(NetworkConstants.DOMAIN_NAME + "/vibes/hashtag.html#" + strUrl);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {  
            @Override  
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {  
                // For these three platforms the page link is also appended to the share text.
                if ("SinaWeibo".equals(platform.getName()) || "Facebook".equals(platform.getName()) || "Twitter".equals(platform.getName())) {
                    paramsToShare.setText(paramsToShare.getText() + " " + 
                    						NetworkConstants.DOMAIN_NAME + "/vibes/hashtag.html#" + strUrl);  
                } 
            }  
		 });
		addCustomShare(oks);
		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * Adds a custom share-sheet entry that uses the same bitmap for both logo slots and opens
	 * SelectConversionActivity to pick a chat.
	 */
	private void addCustomShare(OnekeyShare oks) {
		// 自定义分享项的文字、图标及事件
		Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.share_to_chat);
		// 添加自定义按钮
		String label = getResources().getString(R.string.share_to_chat);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(VibeListActivity.this, SelectConversionActivity.class));
			}
		};
		oks.setCustomerLogo(logo, logo, label, listener);
	}

	/************************************************** Location Vibing **********************************************************/
	abstract protected void getCityNameIfNeeded();
}
