/*
 * Lists blocked or hidden members, chosen by an intent extra, with no search and no item actions.
 * Each onStart requests the matching list from the server, replaces the adapter's contents with
 * the reply and shows the progress bar during the request.
 */
package com.vellanex.sobrr.base.activity;

import android.os.Bundle;
import android.view.View;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.ContactItem;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.SpecialMemberType;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialMemberActivity extends SobrrMemberListActivity{
	
	// 1 = blocked users, 2 = hidden users
	private int specialType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSpecialType();
		
		setActionBarTitle(getSpecialMemberTitle());
		
		// The search box stays hidden, and the progress bar stays invisible until loadContactData
		// runs in onStart.
		searchLayout.setVisibility(View.GONE);
		
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Reloads on every start so the list is fresh when the user returns; onCreate has already
		// set specialType by this point.
		loadContactData();
	}
	
	@Override
	protected void loadContactData() {
		progressBar.setVisibility(View.VISIBLE);
		
		// Tells the adapter which list it shows before the reply arrives.
		adapter.setSpecialType(specialType);
		
		SobrrResponseHandler specialContactResponseHandler = new SobrrResponseHandler() {

			@Override
			public void handle(int resCode, JSONArray errors, JSONObject response)
					throws JSONException {
				// A null response leaves the list as it was; getJSONArray throws JSONException
				// when the members key is missing.
				if (response != null) {
					final JSONArray memberJSONs = response.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS);
					
					List<DBFreeMember> members = MemberController.getInstance().createMembers(memberJSONs);
					
					updateData(members);
					
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		};
		
		// For a type other than hidden or blocked, no request is sent.
		if (specialType == SpecialMemberType.HIDDEN) {
			NetworkUtil.getHiddenUsers(specialContactResponseHandler);
		} else if (specialType == SpecialMemberType.BLOCKED) {
			NetworkUtil.getBlockedUsers(specialContactResponseHandler);
		}
	}
	
	private void updateData(List<DBFreeMember> members) {
		if (members != null) {
			// Clears first because fillContactData only appends; notifyDataSetChanged then redraws
			// the list once.
			adapter.clearList();
			
			fillContactData(adapter, members);
			
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void listViewItemClick(ContactItem contactItem) {
		// do nothing
	}
	
	@Override
	protected void listViewItemLongClick(ContactItem member) {
		// do nothing
	}

	private void getSpecialType() {
		// Defaults to blocked users when the extra is missing.
		specialType = getIntent().getIntExtra("specialMemberType", SpecialMemberType.BLOCKED);
	}
	
	private String getSpecialMemberTitle() {
		// Stays empty for a type that is neither blocked nor hidden, which gives a blank title.
		String specialTitle = "";
		switch (specialType) {
			case SpecialMemberType.BLOCKED:
				specialTitle = SobrrConstants.getSobrrString(R.string.blocked_users);
				break;
			
			case SpecialMemberType.HIDDEN:
				specialTitle = SobrrConstants.getSobrrString(R.string.hidden_users);
				break;

			default:
				break;
		}
		
		return specialTitle;
	}
}
