/*
 * Shows the user's notifications in tag, comment and follow sections taken from
 * NotificationController, and opens the related content when a row is tapped. onStart subscribes
 * to EventBus and calls refreshList. refreshList creates the adapter the first time, then loadData
 * rebuilds the shared comboNotifications list (a header row plus the combos of each non-empty
 * category, minus combos older than 24 hours) and recomputes the per-category all-read flags that
 * go to the adapter. A tap marks the combo read, then asks the backend either for the sender's
 * recent feeds or for the single feed, and hands the result on through EventBus. Mark-all-read and
 * refresh events rebuild the list while the activity is started.
 */
package com.vellanex.sobrr.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.NotificationAdapter;
import com.vellanex.sobrr.base.component.ComboNotification;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.component.db_free.DBFreeNotification;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.NotificationController;
import com.vellanex.sobrr.base.enums.ComboNotificationCategory;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.event.MarkAllNotificationsAsReadEvent;
import com.vellanex.sobrr.base.event.NotificationClickEvent;
import com.vellanex.sobrr.base.event.NotificationRefreshEvent;
import com.vellanex.sobrr.base.event.VibeListEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FileCacheUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.makeramen.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends SobrrBasicActivity {

	private NotificationAdapter notifAdapter;
	private ListView listView;
	private TextView showReadNotificationText;
	private ProgressBar notificationLoadProgressBar;
	private RoundedImageView feedPic;
	
	/**
	 * Cleared and refilled by loadData on every refresh and never reassigned; refreshList passes
	 * it to the adapter only when the adapter is first created.
	 */
	private List<ComboNotification> comboNotifications = new ArrayList<ComboNotification>();
	/**
	 * These three category lists are fetched from the controller only while at least one of them
	 * is null (see initData), so later refreshes reuse the references obtained on the first load.
	 */
	private List<ComboNotification> tagMeNotifications;
	private List<ComboNotification> commentMeNotifications;
	private List<ComboNotification> followByMeNotifications;
	
	/**
	 * Set by loadData from the full category lists, which still include combos dropped as expired
	 * from comboNotifications, then passed to the adapter's updateAllReadStatus.
	 */
	private boolean allTagMeNotificationsAreRead = false;
	private boolean allCommentMeNotificationsAreRead = false;
	private boolean allFollowByMeNotificationsAreRead = false;
	/**
	 * Reset to false by initData on each load and set to true by checkNotificationsAllReadStatus
	 * as soon as any category holds a read combo; loadData uses it to show the read-notification
	 * toggle.
	 */
	private boolean hasReadNotifications = false;
	/**
	 * State of the toggle text below the list, separate from the per-combo expanded flag that
	 * ExpandType rows keep.
	 */
	private boolean readNotificationExpanded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(SobrrConstants.getSobrrString(R.string.notifications));
		// The layout must be set before initContentView, because that method looks up views by id.
		setContentView(R.layout.notification_view);
		initContentView();
	}
	

	
	@Override
	protected void onStart() {
		super.onStart();
		// Sticky registration also delivers the latest sticky event of each subscribed type at
		// once; with the unregister in onStop, the onEvent handlers only run between start and
		// stop.
		EventBus.getDefault().registerSticky(this);
		// Runs on every start, so the list reflects the controller's data again after the user
		// returns from another screen.
		refreshList();
		NotificationController.getInstance().refreshNotificationSender();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Zero animation resources suppress the exit transition.
		overridePendingTransition(0, 0);
	}
	
	private void initContentView(){
		//get views
		showReadNotificationText = (TextView) this.findViewById(R.id.show_read_notification_text);
		showReadNotificationText.setTypeface(FontUtil.getRegularTypeFace());
		listView = (ListView) findViewById(R.id.notification_list);

		//init listview
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listItemClick(view, position);
			}
		});
		
		showReadNotificationText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//toggle showing read notifications
				if (readNotificationExpanded) {
					showReadNotificationText.setText(SobrrConstants.getSobrrString(R.string.show_read_notif));
					notifAdapter.hideReadNotifications();
				} else {
					showReadNotificationText.setText(SobrrConstants.getSobrrString(R.string.hide_read_notif));
					notifAdapter.showReadNotifications();
				}
				readNotificationExpanded = !readNotificationExpanded;
				notifAdapter.notifyDataSetChanged();
			}
		});
		
		//init action bar icon
		actionBarRightIcon.setVisibility(View.VISIBLE);
		actionBarRightIcon.setImageResource(R.drawable.setting);
		actionBarRightIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//setting
				Intent i = new Intent();
				i.setClass(NotificationActivity.this, NotificationSettingActivity.class);
				startActivity(i);
			}
		});
	}
	
	/**
	 * Header and empty-placeholder rows ignore taps, ExpandType rows show or hide read rows, and
	 * any other combo opens its content.
	 */
	private void listItemClick(View view, int position){
		// position is resolved through the list's adapter, so the footer spacer, which holds no
		// combo, is skipped.
		Object item = listView.getItemAtPosition(position);
		if(item instanceof ComboNotification){
			ComboNotification combo = (ComboNotification) item;
			
			if(combo.getSpecialType() != ComboNotification.ComboSpecialType.HeaderType && 
					combo.getSpecialType() != ComboNotification.ComboSpecialType.NoNotificationsType) {
			
				if(combo.getSpecialType() == ComboNotification.ComboSpecialType.ExpandType){
					//Expand Group.
					if(combo.getExpanded()){
						notifAdapter.hideReadNotifications();
					} else {
						notifAdapter.showReadNotifications();
					}
					
					combo.setExpanded(!combo.getExpanded());
					notifAdapter.notifyDataSetChanged();
					
				} else {
					// The tapped row's progress bar and picture are kept in fields so that
					// startLoading and stopLoading, which the network callbacks also call, can
					// reach them; a later tap replaces them.
					notificationLoadProgressBar = (ProgressBar) view.findViewById(R.id.notification_loading_progressbar);
					feedPic = (RoundedImageView) view.findViewById(R.id.notification_feed_picture);
					startLoading();
					
					final DBFreeNotification n = combo.getLastNotification();
					// Only an unread last notification triggers the read calls: one call for that
					// notification's feed and one that sends the ids of every notification in the
					// combo.
					if(!n.getIs_read()) {
						combo.setIs_read(true);
						NetworkUtil.readFeedFromNotificationId(n.getRemote_id(), new SobrrResponseHandler());
						setComboNotificationRead(combo);
					}
						
					
					// For example, a combo with count 3 loads the sender's recent feeds; a combo
					// with count 1 created within the last 24 hours and holding a feed id loads
					// that feed; any other single combo shows the expired banner.
					if(combo.count > 1){
						//if current combo group's NO. > 1, get the recent vibes from this sender
						showRecentVibings(n.getSender());
					} else if(SobrrConstants.nowIsWithin24HrsAfterDate(n.getCreated_at()) && n.getFeed_remote_id() != null) {
						//if not expired, and current combo group's NO. == 1, get feed
						NetworkUtil.getFeed(n.getFeed_remote_id(), new SobrrResponseHandler() {
							@Override
							public void handle(int responseCode, JSONArray errors, JSONObject response) {
								if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
									try {
										DBFreeFeed feed = new DBFreeFeed(response.getJSONObject(NetworkConstants.BACKEND_FEED));
										boolean showComment = true;
										// Notification types 1 and 2 open the feed without its
										// comment view; every other type shows comments.
										if(n.getType().shortValue() == 1 || n.getType().shortValue() == 2) {
											showComment = false;
										}
										// The click event carries the feed to whichever subscriber
										// handles it, and this screen closes right after.
										EventBus.getDefault().post(new NotificationClickEvent(feed, n.getEvent_id(), showComment));
										finish();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									//Delete this notification.
									NotificationController.getInstance().deleteNotification(n);
									
									short errorCode = SobrrErrorUtil.getErrorCode(responseCode, errors, response);
									
									// org.json's getJSONObject throws JSONException when the feed
									// key is missing or is not an object, so that case falls
									// through to the generic error banner in the catch.
									if(response != null && SobrrErrorUtil.isResourceExpiredOrNotExistsError(errorCode)) {
										try {
											if(response.getJSONObject(NetworkConstants.BACKEND_FEED) == null){
												SobrrErrorUtil.showInvalidFeedErrorBanner(errorCode);
											} else{
												SobrrMessageBanner.showErrorBanner(SobrrErrorType.Comment_Not_Exists_Error);
											}
										} catch (JSONException e) {
											SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
										}
									} else {
										SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
									}
								}
								
								// Reached after both the success and the error path, including a
								// parse failure on success, so the row always leaves its loading
								// state.
								stopLoading();
							}
						});
					} else {
						//if current combo group's NO. == 1 and expired, show expired info
						SobrrMessageBanner.showErrorBanner(SobrrErrorType.Vibing_Expired_Error);
					}
				}
			}
		}
	}
	
	private void getDataFromController() {
		tagMeNotifications = NotificationController.getInstance().getTagMeNotifications();
		commentMeNotifications = NotificationController.getInstance().getCommentMeNotifications();
		followByMeNotifications = NotificationController.getInstance().getFollowedByMeNotifications();
	}
	
	private void initData() {
		// Any null list triggers a fetch of all three, so the three lists are always fetched
		// together.
		if(tagMeNotifications == null || commentMeNotifications == null || followByMeNotifications == null){
			getDataFromController();
		}
		hasReadNotifications = false;
	}
	
	/**
	 * The order matters: clear the shared list, rebuild the sections, remove expired combos,
	 * compute the read flags (which also set hasReadNotifications), then show the toggle and
	 * ensure the footer exists.
	 */
	private void loadData() {
		comboNotifications.clear();
		initData();
		
		if (tagMeNotifications.size() > 0) {
			comboNotifications.add(new ComboNotification(ComboNotification.ComboSpecialType.HeaderType, ComboNotificationCategory.Tag));
			comboNotifications.addAll(tagMeNotifications);
		}
		
		if (commentMeNotifications.size() > 0) {
			comboNotifications.add(new ComboNotification(ComboNotification.ComboSpecialType.HeaderType, ComboNotificationCategory.Comment));
			comboNotifications.addAll(commentMeNotifications);
		}
		
		if (followByMeNotifications.size() > 0) {
			comboNotifications.add(new ComboNotification(ComboNotification.ComboSpecialType.HeaderType, ComboNotificationCategory.Follow));
			comboNotifications.addAll(followByMeNotifications);
		}
		
		//Remove the expired notifications.
		List<ComboNotification> shouldDeleteNotif = new ArrayList<ComboNotification>();
		for(int i = 0; i < comboNotifications.size(); i++){
			// Header rows are exempt because they hold no notification to date; every other combo
			// is judged only by the creation time of its last notification.
			if(comboNotifications.get(i).getSpecialType() != ComboNotification.ComboSpecialType.HeaderType &&
					!SobrrConstants.nowIsWithin24HrsAfterDate(comboNotifications.get(i).getLastNotification().getCreated_at())) {
				shouldDeleteNotif.add(comboNotifications.get(i));
			}
		}
		// Expired combos are collected first and removed afterwards, because removing them during
		// the indexed loop would shift the indices and skip entries.
		comboNotifications.removeAll(shouldDeleteNotif);
		
		//if all Notifications have been read
		allTagMeNotificationsAreRead = checkNotificationsAllReadStatus(tagMeNotifications);
		allCommentMeNotificationsAreRead = checkNotificationsAllReadStatus(commentMeNotifications);
		allFollowByMeNotificationsAreRead = checkNotificationsAllReadStatus(followByMeNotifications);
		
		//show the read notifications toggle
		if(hasReadNotifications) showReadNotificationText.setVisibility(View.VISIBLE);
		
		//add footer view
		boolean hasFooter = listView.getFooterViewsCount() > 0;
		// The footer is added only once; later refreshes see a footer count above zero and skip
		// this block.
		if (!hasFooter) {
			//empty footer to make scroll more natural
			View footer = new View(this);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			params.height = (int) SobrrConstants.dpToPixels(40.0F);
			footer.setBackgroundResource(R.color.transparent);
			footer.setLayoutParams(params);
			// The adapter is detached around addFooterView so the footer can be added after an
			// adapter was already set, which older platform versions reject.
			if (listView.getAdapter() != null) {
				ListAdapter adapter = listView.getAdapter();
				listView.setAdapter(null);
				listView.addFooterView(footer);
				listView.setAdapter(adapter);
			} else {
				listView.addFooterView(footer);
			}
		}
	}
	
	/**
	 * For example, a list of 3 combos with 2 read sets hasReadNotifications and returns false; an
	 * empty list gives 0 read out of size 0 and returns true without touching the flag.
	 */
	private boolean checkNotificationsAllReadStatus(List<ComboNotification> list){
		boolean isAllRead = true;
		int readCount = 0;
		
		for(ComboNotification n : list){
			if(n.getLastNotification().getIs_read()){
				readCount ++;
			}
		}
		
		if(readCount > 0) {
			hasReadNotifications = true ;
		}
		
		if (readCount != list.size()) {
			isAllRead = false;
		}
		return isAllRead;
	}
	
	private void showRecentVibings(final DBFreeMember mMember){
		// An empty string is passed as the second request argument. The response supplies the
		// feeds array and a cursor that is passed on in the VibeListEvent.
		NetworkUtil.getLastFeedFromSender(mMember.getRemote_id().toString(), "", new SobrrResponseHandler() {
			@Override
			public void handle(int responseCode, JSONArray errors, JSONObject response) {
				try {
					if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
						//get last feeds and do parsing
						JSONArray feedDictArr = response.getJSONArray(NetworkConstants.BACKEND_FEEDS);
						// A sender with no recent feeds gets a banner naming that member, and no
						// screen is opened.
						if (feedDictArr.length() == 0) {
							SobrrMessageBanner.showErrorBanner(SobrrErrorType.No_Last_Vibing_Error, mMember);
						} else {
							String cursor = response.getString(NetworkConstants.BACKEND_CURSOR);
							
							ArrayList<DBFreeFeed> feeds = new ArrayList<DBFreeFeed>();
							for (int i = 0; i < feedDictArr.length(); i++) {
								DBFreeFeed f = new DBFreeFeed(feedDictArr.getJSONObject(i));
								
								//prefetch image
								if (!UrlUtil.isS3Url(f.getPicture())) {
									SobrrActionUtil.getPicassoInstance().load(f.getThumbnail()).fetch();
								}
								
								//prefetch video
								if (FileCacheUtil.isFeedVideoNeedCache(f)) {
									FileCacheUtil.fetchFeedVideo(f);
								}
								
								feeds.add(f);
							}
							SobrrActionUtil.getSobrrAppInstance().startVibeListActivity();
							VibeListEvent event = new VibeListEvent(feeds, null, VibingCardShowingType.RECENT_VIBING, cursor);
							event.member = mMember;
							// The event is posted sticky so that the vibe list activity started
							// just above still receives it when it registers, even though
							// registration happens after this post.
							EventBus.getDefault().postSticky(event);
						}
					} else {
						SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
					}
				} catch (JSONException e) {
					// A parse failure is reported the same way as a network or backend error.
					SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
				}
				
				stopLoading();
			}
		});
	}
	
	/**
	 * Marks every combo of one category as read locally and sends the ids of all their
	 * notifications in a single request, including combos already removed from the visible list as
	 * expired.
	 */
	private void markAllNotificationsAsRead(List<ComboNotification> list){
		List<Long> notificationIds = new ArrayList<Long>();
		for(ComboNotification combo : list) {
			combo.setIs_read(true);
			for(DBFreeNotification n: combo.getDBFreeNotifications()){
				notificationIds.add(n.getRemote_id());
			}
		}
		NetworkUtil.setNotificationAsRead(notificationIds);
	}
	
	/**
	 * Sends the ids of every notification grouped in the combo; the caller sets the combo's local
	 * read flag itself.
	 */
	private void setComboNotificationRead(ComboNotification combo) {
		List<Long> notificationIds = new ArrayList<Long>();
		for(DBFreeNotification notif: combo.getDBFreeNotifications()){
			notificationIds.add(notif.getRemote_id());
		}
		NetworkUtil.setNotificationAsRead(notificationIds);
	}
	
	/**
	 * The adapter is created on the first call, which onStart makes; every call then reloads the
	 * data and pushes the recomputed all-read flags before redrawing.
	 */
	private void refreshList() {
		if (notifAdapter == null) {
			notifAdapter = new NotificationAdapter(NotificationActivity.this);
			notifAdapter.addItems(comboNotifications);
			listView.setAdapter(notifAdapter);
		}
		
		loadData();
		
		notifAdapter.updateAllReadStatus(allTagMeNotificationsAreRead, allCommentMeNotificationsAreRead, allFollowByMeNotificationsAreRead);
		
		notifAdapter.notifyDataSetChanged();
	}
	
	/**************** Loading View ****************/
	private void startLoading() {
		// The null checks cover the case where no row has been tapped yet, so both fields are
		// still unset.
		if(feedPic != null){
			feedPic.setVisibility(View.INVISIBLE);
		}
		if(notificationLoadProgressBar != null) {
			notificationLoadProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopLoading() {
		if(feedPic != null){
			feedPic.setVisibility(View.VISIBLE);
		}
		if(notificationLoadProgressBar != null) {
			notificationLoadProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	//Handle Mark all notifications as Read.
	public void onEvent(MarkAllNotificationsAsReadEvent event){
		switch (event.category) {
		case Tag:
			markAllNotificationsAsRead(tagMeNotifications);
			break;
		case Comment:
			markAllNotificationsAsRead(commentMeNotifications);
			break;
		case Follow:
			markAllNotificationsAsRead(followByMeNotifications);
			break;
		default:
			break;
		}
		notifAdapter.hideReadNotifications();
		refreshList();
	}

	/**
	 * Rebuilds the list from the controller's current data, reusing the existing adapter.
	 */
	public void onEvent(NotificationRefreshEvent event){
		refreshList();
	}
}
