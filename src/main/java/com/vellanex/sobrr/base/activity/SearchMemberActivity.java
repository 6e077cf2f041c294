/*
 * Shows the user's friends and temporary friends as a searchable contact list and lets the user
 * look up other members on the backend. loadContactData fetches both groups from MemberController,
 * swaps in the friend-related record for each member where one exists, and refills the shared
 * adapter. It runs on create and again whenever an UpdateFriendStatusEvent arrives. Tapping a
 * member opens its profile card, and tapping the search cell sends the typed text to the backend
 * and appends the results. Long-pressing a friend or temporary friend offers deletion, which must
 * succeed on the server before the member is cleared locally.
 */
package com.vellanex.sobrr.base.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.ContactItem;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.ChatController;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.event.UpdateFriendStatusEvent;
import com.vellanex.sobrr.base.exceptions.AppManager;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMemberActivity extends SobrrMemberListActivity {
	
	/**
	 * Members with TEMPORARY friendship, sorted with UserComparatorByTime and listed before
	 * permanentMember; refilled on every loadContactData call.
	 */
	protected List<DBFreeMember> temporaryMember;
	/**
	 * Members with IS_FRIEND friendship, sorted with UserComparatorByName and listed after the
	 * temporary ones.
	 */
	protected List<DBFreeMember> permanentMember;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(SobrrConstants.getSobrrString(R.string.search));
		// The search box is shown on this screen, and the progress bar stays hidden until a
		// backend search starts.
		searchLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		loadContactData();		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Once an activity of another class is in front, this screen finishes instead of staying
		// in the back stack; while a SearchMemberActivity is current it is kept.
		if (!(AppManager.getAppManager().getCurrentActivity() instanceof SearchMemberActivity)) {
			finish();
		}
	}

	@Override
	protected void loadContactData() {
		temporaryMember = MemberController.getInstance().fetchMembers(FriendshipType.TEMPORARY);
		permanentMember = MemberController.getInstance().fetchMembers(FriendshipType.IS_FRIEND);
		Collections.sort(temporaryMember, new UserComparatorByTime());
		Collections.sort(permanentMember, new UserComparatorByName());
		
		// updateData clears the adapter, so results from an earlier backend search disappear on
		// every reload.
		updateData();
		// The adapter is put into backend-search mode, and addItemToCrewList runs only after the
		// members have been filled in.
		adapter.setNeedSearchFromBackend(true);
		adapter.addItemToCrewList();
		searchEditText.requestFocus();
	}

	/**
	 * Replaces each fetched member in place, keeping its sorted position, with the record
	 * getFriendRelatedMemberByRemoteId returns for the same remote id. A member is left unchanged
	 * when that lookup gives null. The adapter is then rebuilt with temporary members first and
	 * permanent ones after.
	 */
	private void updateData() {
		for (int i = 0; i < temporaryMember.size(); i++) {
			if (MemberController.getInstance().getFriendRelatedMemberByRemoteId(temporaryMember.get(i).getRemote_id()) != null) {
				temporaryMember.set(i, MemberController.getInstance().getFriendRelatedMemberByRemoteId(temporaryMember.get(i).getRemote_id()));
			}
		}
		for (int i = 0; i < permanentMember.size(); i++) {
			if (MemberController.getInstance().getFriendRelatedMemberByRemoteId(permanentMember.get(i).getRemote_id()) != null) {
				permanentMember.set(i, MemberController.getInstance().getFriendRelatedMemberByRemoteId(permanentMember.get(i).getRemote_id()));
			}
		}
		// Clearing first keeps members from being listed twice when the data is reloaded.
		adapter.clearList();
		fillContactData(adapter, temporaryMember);
		fillContactData(adapter, permanentMember);
		adapter.notifyDataSetChanged();
	}
	@Override
	protected void listViewItemClick(final ContactItem item) {
		// Cells that are neither MEMBER nor SEARCH are ignored on tap.
		if (item.cellType == ContactItem.ContactCellType.MEMBER) {
			sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press, "open profile card");
			Intent i = new Intent(SearchMemberActivity.this, ProfileCardActivity.class);
			startActivity(i);
			// The event is posted sticky, so ProfileCardActivity can still receive it when it
			// subscribes after being created, even though startActivity returned before this post.
			EventBus.getDefault().postSticky(new ProfileCardEvent(item.member));
		}else if (item.cellType == ContactItem.ContactCellType.SEARCH) {
			searchFriendsByName();
		}
	}
	
	/**
	 * Builds a confirmation dialog for deleting the member. The friendship is removed on the
	 * server first, and local data changes only after an error-free response. A failed request
	 * leaves the member listed and shows the error instead.
	 */
	@Override
	protected void listViewItemLongClick(final ContactItem item) {
        //Only friends and temporary friends can be deleted
		if (item.cellType == ContactItem.ContactCellType.MEMBER&&(item.member.getFriendship() == FriendshipType.IS_FRIEND || item.member.getFriendship() == FriendshipType.TEMPORARY)) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(SobrrConstants.getSobrrString(R.string.delete_friend_query));
			dialogBuilder.setMessage(SobrrConstants.getSobrrString(R.string.delete_friend_confirmation));
			dialogBuilder.setPositiveButton(SobrrConstants.getSobrrString(R.string.delete_friend), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action, GoogleAnalyticsTrackerCategory.Action.button_press, "delete friend");
					final DBFreeMember member = item.member;
					// The backend call is keyed by the friendship id, not the member's id.
					NetworkUtil.deleteFriendship(member.getFriendship_id(), new SobrrResponseHandler() {

						@Override
						public void handle(int responseCode, JSONArray errors, JSONObject response) throws JSONException {
							if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
								deleteFriend(member);
							}else {
								SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
							}
						}
					});
				}
			});
			dialogBuilder.setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			final AlertDialog dialog = dialogBuilder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					
					@Override
					public void onShow(DialogInterface dialogInterface) {
						AlertDialog dialog = (AlertDialog)dialogInterface;
						// The platform's dialog title view has no public id constant, so its id is
						// looked up by name in the android package; if no TextView is found, the
						// title keeps its default style.
						final int alertTitle = getResources().getIdentifier("alertTitle", "id", "android");
						final View titleView = dialog.findViewById(alertTitle); //this is the id for the title view in alertdialogs
						if(titleView != null && titleView instanceof TextView) {
							((TextView)titleView).setTypeface(FontUtil.getRegularTypeFace());
							((TextView)titleView).setText(SobrrConstants.getSobrrString(R.string.delete_friend_query));
						}
						TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
						if(messageView != null) {
							messageView.setTypeface(FontUtil.getRegularTypeFace());
						}
						// The buttons are styled in onShow because the dialog's views exist only
						// once it is shown; the delete button is coloured red.
						Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
						positiveButton.setTypeface(FontUtil.getRegularTypeFace());
						positiveButton.setTextColor(getResources().getColor(R.color.red));
						
						Button nagativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
						nagativeButton.setTypeface(FontUtil.getRegularTypeFace());
					}
			});
			dialog.show();
		}
    }

	/**
	 * Empty text only hides the keyboard and sends nothing. Otherwise the progress bar is shown
	 * and is hidden again by the response handler, on success or error.
	 */
	private void searchFriendsByName() {
		String query = searchEditText.getText().toString();
		SobrrConstants.hideKeyBoard(searchEditText);
    	if (!query.equals("")) {
    		progressBar.setVisibility(View.VISIBLE);
    		NetworkUtil.getSearchFriends(query, new SobrrResponseHandler() {

				@Override
				public void handle(int responseCode, JSONArray errors,
						JSONObject response) throws JSONException {
					if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
						// Results are read from the array under BACKEND_SEARCH_MEMBERS and turned
						// into member objects by createMembers.
						JSONArray memberJSONs = response
								.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS);
						List<DBFreeMember> searchStrangers = MemberController
								.getInstance().createMembers(memberJSONs);
						if (searchStrangers.size() > 0) {
							loadSearchStrangers(searchStrangers);
						} else {
							// The typed query is formatted into the no-result message.
							SobrrMessageBanner.showMessageBanner(String.format(
									getString(R.string.crew_search_member_no_name), query));
						}
					} else {
						SobrrErrorUtil.showNetworkOrBackendError(responseCode,
								errors, response);
					}
					progressBar.setVisibility(View.INVISIBLE);
				}
    		});
    	}
	}
	
	/**
	 * Removes the search cell from the adapter data and appends the reordered results after the
	 * members already listed, without clearing them.
	 */
	private void loadSearchStrangers(List<DBFreeMember> searchStrangers) {
		adapter.removeSearchItemFromMdata();
		sortStrangersByFriendType(searchStrangers);
		fillContactData(adapter, searchStrangers);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Reorders the list in place by friendship: NOT_FRIEND, then REQUESTED_BY_ME, REQUESTED_TO_ME,
	 * TEMPORARY and IS_FRIEND, keeping the received order within each group. For example, [A
	 * IS_FRIEND, B NOT_FRIEND, C TEMPORARY] becomes [B, C, A]. A member whose friendship matches
	 * none of these five, null included, is not added back and drops out of the list.
	 */
	private void sortStrangersByFriendType(List<DBFreeMember> members) {
		List<DBFreeMember> crewList = new ArrayList<DBFreeMember>();
		List<DBFreeMember> tempList = new ArrayList<DBFreeMember>();
		List<DBFreeMember> requestToMeList = new ArrayList<DBFreeMember>();
		List<DBFreeMember> requestByMeList = new ArrayList<DBFreeMember>();
		List<DBFreeMember> notFriendList = new ArrayList<DBFreeMember>();
		for (DBFreeMember m : members ) {
			if(m.getFriendship() == FriendshipType.NOT_FRIEND) {
				crewList.add(m);
			} else if(m.getFriendship() == FriendshipType.REQUESTED_BY_ME) {
				tempList.add(m);
			} else if(m.getFriendship() == FriendshipType.REQUESTED_TO_ME) {
				requestToMeList.add(m);
			} else if(m.getFriendship() == FriendshipType.TEMPORARY) {
				requestByMeList.add(m);
			} else if(m.getFriendship() == FriendshipType.IS_FRIEND) {
				notFriendList.add(m);
			}
		}
		members.clear();
		members.addAll(crewList);
		members.addAll(tempList);
		members.addAll(requestToMeList);
		members.addAll(requestByMeList);
		members.addAll(notFriendList);
	}
	
	/**
	 * Runs only after the server confirmed the deletion. It updates MemberController, removes the
	 * chat with this member and takes the member out of the adapter.
	 */
	private void deleteFriend(DBFreeMember member){
		MemberController.getInstance().blockOrReportOrDeleteUser(member);
        ChatController.getInstance().deleteChat(member);
        adapter.deleteMember(member);
	}
	
	/**
	 * EventBus subscriber that reloads both lists and reapplies the current search text as a
	 * filter, so the rebuilt list stays narrowed to what the user typed.
	 */
	public void onEvent(UpdateFriendStatusEvent e){
		loadContactData();
		adapter.getFilter().filter(searchEditText.getText());
	}
}
