/*
 * Shows a searchable member list and turns a tap on a member into an event for the screen that
 * opened it. The list is either the members passed in the SHOW_MEMBERS extra, sorted by name, or,
 * when that extra is absent, temporary members sorted by time followed by friends sorted by name.
 * The selectMemberEventType extra chooses what a tap does, and every path that posts a selection
 * also finishes the activity.
 */
package com.vellanex.sobrr.base.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.ContactItem;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.enums.SpecialMemberType;
import com.vellanex.sobrr.base.event.SelectMemberEvent;
import com.vellanex.sobrr.base.event.SendChatEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;

public class SelectMemberActivity extends SobrrMemberListActivity {
	
	public static final String SHOW_MEMBERS = "show_members";
	
	/**
	 * Read from the selectMemberEventType extra; -1 when missing, which falls to the default
	 * branch, so member taps then do nothing.
	 */
	private int selectMemberEventType;
	/**
	 * Only SpecialMemberType.NORMAL gets a title; any other value leaves the title empty. The
	 * value is also passed to the adapter.
	 */
	private int specialType;
	private Handler handler = new Handler();
	
	private ArrayList<DBFreeMember> totalFriendList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		specialType = getIntent().getIntExtra("specialMemberType", SpecialMemberType.NORMAL);
		setActionBarTitle(getSpecialMemberTitle());
		setActionBarIcon(R.drawable.exit_icon);

		progressBar.setVisibility(View.INVISIBLE);
		searchLayout.setVisibility(View.VISIBLE);

		selectMemberEventType = getIntent().getIntExtra("selectMemberEventType", -1);
		// The extra must hold an ArrayList of DBFreeMember or be absent; when absent, members are
		// fetched from MemberController instead.
		totalFriendList = (ArrayList<DBFreeMember>) getIntent().getSerializableExtra(SHOW_MEMBERS);

		loadContactData();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void loadContactData() {
		// The list is cleared first, so each call rebuilds every row rather than adding to old
		// ones.
		adapter.clearList();
		adapter.setSpecialType(specialType);

		if (totalFriendList != null) {
			Collections.sort(totalFriendList, new UserComparatorByName());
			fillContactData(adapter, totalFriendList);
			// An empty list gets a single NO_CREW row, and the search bar is hidden because there
			// is nothing to search.
			if (totalFriendList.size() == 0) {
				adapter.addItem(new ContactItem("", ContactItem.ContactCellType.NO_CREW));
				searchLayout.setVisibility(View.GONE);
			}
		} else {
			temporary = MemberController.getInstance().fetchMembers(FriendshipType.TEMPORARY);
			permanent = MemberController.getInstance().fetchMembers(FriendshipType.IS_FRIEND);

			Collections.sort(temporary, new UserComparatorByTime());
			Collections.sort(permanent, new UserComparatorByName());

			fillContactData(adapter, temporary);
			fillContactData(adapter, permanent);

			if (temporary.size() == 0 && permanent.size() == 0) {
				adapter.addItem(new ContactItem("", ContactItem.ContactCellType.NO_CREW));
				searchLayout.setVisibility(View.GONE);
			}
		}

		// Runs after every row has been added and before the adapter is told its data changed.
		adapter.addItemToCrewList();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void listViewItemClick(final ContactItem item) {
		// Rows of any other cell type, such as NO_CREW, ignore taps.
		boolean finishAfterSelect = false;
		if(item.cellType == ContactItem.ContactCellType.MEMBER) {
			// 0 opens a single chat through a non-sticky SendChatEvent; 1, 2 and 4 post a sticky
			// SelectMemberEvent carrying the type; 3 asks for confirmation first.
			switch (selectMemberEventType) {
				case 0:
					EventBus.getDefault().post(new SendChatEvent(EMConstant.CHATTYPE_SINGLE, item.member));
					finishAfterSelect = true;
					break;
				case 1:
				case 2:
				case 4:
					EventBus.getDefault().postSticky(new SelectMemberEvent(item.member, selectMemberEventType));
					finishAfterSelect = true;
					break;
				case 3:
					shareToFriend(item.member);
					break;
				default:
					break;
			}
			if(finishAfterSelect) {
				// finish runs 300 ms later on the handler created with the activity, so the page
				// stays up briefly after the event is posted.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 300);
			}
		}
	}

	@Override
	protected void listViewItemLongClick(final ContactItem item) {
	}

	private void shareToFriend(final DBFreeMember member) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(member.getUsername());
		dialogBuilder.setTitle(SobrrConstants.getSobrrString(R.string.share_send_to));
		dialogBuilder.setPositiveButton(SobrrConstants.getSobrrString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Posting and finishing happen only on confirm; cancel keeps the page open for
				// another choice.
				EventBus.getDefault().postSticky(new SelectMemberEvent(member, selectMemberEventType));
				finish();
			}
		});
		dialogBuilder.setNegativeButton(SobrrConstants.getSobrrString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	private String getSpecialMemberTitle() {
		String title;
		switch (specialType) {
			case SpecialMemberType.NORMAL:
				title = SobrrConstants.getSobrrString(R.string.select_crew);
				break;
			default:
				title = "";
		}
		return title;
	}
}
