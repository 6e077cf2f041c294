/*
 * Lets the user pick several members from a searchable list, with the picks shown as a horizontal
 * strip of avatars above it. The same selectMembers list is handed to both the strip and list
 * adapters, and notifyDataSetChanged refreshes both after any change. Confirm does one of four
 * things: it closes with nothing picked, posts a single-chat event, creates a group chat on a
 * worker thread, or returns the picks as the activity result. onCreate reads the intent extras
 * before building views and loading data, because loadListData needs totalFriendList and
 * hasSelectFriendList.
 */
package com.vellanex.sobrr.base.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.SelectMultiListAdapter;
import com.vellanex.sobrr.base.adapter.SelectMultiRecycleViewAdapter;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.event.SendChatEvent;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.CustomTypefaceSpan;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.FontUtil;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectMultiMemberActivity extends SobrrBasicActivity {
	/**
	 * Key for the picked members in the result intent.
	 */
	public static final String SELECT_MEMBERS = "select_members";
	/**
	 * Key for members chosen before this screen opened; they go to the list adapter and are added
	 * to any group created here.
	 */
	public static final String HAS_SELECT_MEMBERS = "has_select_members";
	/**
	 * Key for the members to list; without it, loadListData builds the list from stored members.
	 */
	public static final String SHOW_MEMBERS = "show_members";
	private RecyclerView recyclerView;
	private ImageView deleteBtn;
	private EditText searchEdit;
	private ListView listView;
	private SelectMultiListAdapter listAdapter;
	private SelectMultiRecycleViewAdapter recycleViewAdapter;
	/**
	 * Current picks in the order they were made; backspace in the search box removes the last one.
	 */
	private ArrayList<DBFreeMember> selectMembers = new ArrayList<DBFreeMember>();
	private ArrayList<DBFreeMember> totalFriendList;
	private ArrayList<DBFreeMember> hasSelectFriendList;
	private ProgressDialog		progressDialog;
	/**
	 * Read from the "issingle" extra; when true, group creation returns the group id as the result
	 * instead of opening the chat.
	 */
	private boolean				isSingle = false;//标明是否创建群,ture创建单发群.false 创建群聊

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_multi);
		actionBarRightText.setVisibility(View.VISIBLE);
		actionBarRightText.setText(SobrrConstants.getSobrrString(R.string.confirm));
		actionBarRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectMembers.size() == 0) {
					finish();
				} else if(getIntent().getStringExtra("titleText")
						.equals(getString(R.string.chat_group))){
					// One pick with no earlier members opens a one-to-one chat, e.g. picking B
					// alone posts SendChatEvent for B; picking B and C creates a group.
					if((hasSelectFriendList == null || hasSelectFriendList.size() == 0) && selectMembers.size() == 1){
						EventBus.getDefault().post(new SendChatEvent(EMConstant.CHATTYPE_SINGLE,selectMembers.get(0)));
						finish();
					}else {
						createChatGroup();
					}
				} else {
					// Every caller other than chat mode gets the picks back as RESULT_OK under
					// SELECT_MEMBERS.
					Intent intent = new Intent();
					intent.putExtra(SELECT_MEMBERS, selectMembers);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		setActionBarIcon(R.drawable.exit_icon);
		setActionBarTitle(getIntent().getStringExtra("titleText"));
		isSingle = getIntent().getExtras().getBoolean("issingle");
		// Confirm starts disabled and dimmed; notifyDataSetChanged enables it once something is
		// picked.
		actionBarRightText.setClickable(false);
		actionBarRightText.setTextColor(getResources().getColor(
				R.color.transparent_80_theme));
		totalFriendList = (ArrayList<DBFreeMember>) getIntent()
				.getSerializableExtra(SHOW_MEMBERS);
		hasSelectFriendList = (ArrayList<DBFreeMember>) getIntent()
				.getSerializableExtra(HAS_SELECT_MEMBERS);
		// Views come first, then listeners, then list data; the text watcher skips filtering until
		// loadListData has set listAdapter.
		initContentView();
		initEvent();
		loadListData();
	}

	private void initContentView() {
		deleteBtn = (ImageView) findViewById(R.id.activity_select_multi_delete);
		searchEdit = (EditText) findViewById(R.id.activity_select_multi_edit);
		searchEdit.setTypeface(FontUtil.getRegularTypeFace());
		SpannableString editTextHint = new SpannableString(SobrrConstants.getSobrrString(R.string.share_to_friend_search));
		// Shows the hint in the light typeface across its full length.
		editTextHint.setSpan(new CustomTypefaceSpan("", FontUtil.getLightTypeFace()), 0, editTextHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		searchEdit.setHint(editTextHint);
		recyclerView = (RecyclerView) findViewById(R.id.activity_select_multi_recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this,
				LinearLayoutManager.HORIZONTAL, false));
		recycleViewAdapter = new SelectMultiRecycleViewAdapter(this,
				selectMembers);
		recyclerView.setAdapter(recycleViewAdapter);
		listView = (ListView) findViewById(R.id.activity_select_multi_list);
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(false);
		// The dialog can't be cancelled, so it stays up until createChatGroup dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(R.style.SobrrProgressDialogStyle);
	}

	private void initEvent() {
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});
		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Backspace on an empty search box removes the last pick, like deleting a token;
				// returning false still lets the EditText handle the key.
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (TextUtils.isEmpty(searchEdit.getText().toString())
								&& selectMembers.size() > 0) {
							selectMembers.remove(selectMembers.size() - 1);
							notifyDataSetChanged();
						}
					}
				}
				return false;
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					deleteBtn.setVisibility(View.VISIBLE);
				} else {
					deleteBtn.setVisibility(View.INVISIBLE);
				}
				if (listAdapter != null) {
					// Filters the list by the typed text; empty text resets the filter.
					listAdapter.getFilter().filter(s);
				}
			}
		});
	}

	private void loadListData() {
		ArrayList<DBFreeMember> friendList;
		// A list from the caller is used as is; otherwise temporary members sorted by state-change
		// time come first, followed by friends sorted by showing name.
		if (totalFriendList != null) {
			friendList = totalFriendList;
		} else {
			friendList = new ArrayList<DBFreeMember>();
			List<DBFreeMember> list1 = MemberController.getInstance()
					.fetchMembers(FriendshipType.TEMPORARY);
			List<DBFreeMember> list2 = MemberController.getInstance()
					.fetchMembers(FriendshipType.IS_FRIEND);
			Collections.sort(list1, new UserComparatorByTime());
			Collections.sort(list2, new UserComparatorByName());
			friendList.addAll(list1);
			friendList.addAll(list2);
		}
		listAdapter = new SelectMultiListAdapter(this, friendList,
				selectMembers, hasSelectFriendList);
		listView.setAdapter(listAdapter);
	}

	/**
	 * Refreshes both adapters, resizes the strip and clears the search, then enables confirm only
	 * when at least one member is picked.
	 */
	public void notifyDataSetChanged() {
		recycleViewAdapter.notifyDataSetChanged();
		listAdapter.notifyDataSetChanged();
		adjustRecycleWidth();
		// Clearing the text fires afterTextChanged, which hides the clear button and resets the
		// list filter.
		searchEdit.setText(null);
		if (selectMembers.size() != 0) {
			actionBarRightText.setClickable(true);
			actionBarRightText.setTextColor(getResources().getColor(
					R.color.theme));
		} else {
			actionBarRightText.setClickable(false);
			actionBarRightText.setTextColor(getResources().getColor(
					R.color.transparent_80_theme));
		}
	}
	
	/**
	 * Shows the progress dialog, then on a worker thread builds the member list and creates a
	 * private group. On success it saves a local notice message, registers the group with the
	 * server on the UI thread, and then either returns the group id or opens the group chat.
	 */
	private void createChatGroup(){
		progressDialog.show();
		progressDialog.setContentView(R.layout.sobrr_progress_dialog_layout);
		// The worker fills its own copy, so the lists on screen never change under their adapters.
		final ArrayList<DBFreeMember> groupMembers = new ArrayList<DBFreeMember>(selectMembers);
		new Thread(new Runnable(){
			@Override
			public void run(){
				// Puts the current user first unless already present; contains depends on
				// DBFreeMember equality.
				if (!groupMembers.contains(MemberController.getMe())) {
					groupMembers.add(0, MemberController.getMe());
				}
				// Appends earlier members not already present, e.g. me A, picks [B,C], earlier
				// [C,D] gives [A,B,C,D].
				if (null != hasSelectFriendList){
					for (DBFreeMember member:hasSelectFriendList){
						if (!groupMembers.contains(member)){
							groupMembers.add(member);
						}
					}
				}
				// Ids keep the same order as groupMembers, with the current user at index 0.
				final String[] memberIds = new String[groupMembers.size()];
				for (int i = 0;i<groupMembers.size();i++){
					memberIds[i] = groupMembers.get(i).getRemoteIdString();
				}
					EMGroup group;
					try {
						group = EMGroupManager.getInstance().createPrivateGroup("",
								"", memberIds, true, 200);
						if (group != null){
							addGroupToConversation(group, groupMembers);
							
							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									// Registers the new group with the server using its owner, id
									// and member ids; the handler only runs the base handling.
									NetworkUtil.createChatGroup(group.getOwner(),group.getGroupId(),
											memberIds, new SobrrResponseHandler(){

												@Override
												public void handle(int statusCode,
														JSONArray error,
														JSONObject result)
														throws JSONException {
													super.handle(statusCode, error, result);
												}
										
									});
								}
							});
						// For a single-send group the id goes back as the result; otherwise
						// ChatActivity opens in group mode with the group id passed as "userId".
						if (isSingle){
							Intent intent = new Intent();
							intent.putExtra("groupId", group.getGroupId());
							setResult(RESULT_OK, intent);
						}else {
							Intent intentGroup = new Intent();
							intentGroup
									.putExtra(
											"chatType",
											EMConstant.CHATTYPE_GROUP);
							intentGroup.putExtra("userId",
									group.getGroupId());
							intentGroup
									.setClass(
											SelectMultiMemberActivity.this,
											ChatActivity.class);
							startActivity(intentGroup);
							overridePendingTransition(
									R.anim.activity_right_in,
									R.anim.activity_left_out);
						}
						// Reached only when createPrivateGroup returns a group. Otherwise the
						// activity stays open with the members the user picked.
						finish();
						}
					} catch (EaseMobException e) {
						e.printStackTrace();
					}finally {
						// Runs whether creation succeeded, returned null or threw, so the dialog
						// is always dismissed on the UI thread.
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								if(progressDialog.isShowing()){
									progressDialog.dismiss();
								}
							}
						});
					}


			}
		}).start();
	}
	
	/**
	 * Stores a group-creation notice in the local chat history so the conversation shows up at
	 * once. It is marked as sent, delivered and read, carries the member list as JSON under
	 * "desc", and is posted as a sticky new-message event so later subscribers still receive it.
	 */
	private void addGroupToConversation(EMGroup group,List<DBFreeMember> selectlist){
		EMMessage message = EMMessage.createTxtSendMessage("not used", group.getUsername());
		message.setChatType(EMMessage.ChatType.GroupChat);
		message.setAttribute("chatType", EMConstant.CHAT_TYPE_NOTIFY);
		message.setAttribute("subType", EMConstant.CHAT_TYPE_SUB_TYPE_CHAT_GROUP_CREATE);
		message.setAttribute("desc", FastJsonTool.createJsonString(selectlist));
		message.setAttribute("em_ignore_notification", true);
		message.direct = EMMessage.Direct.SEND;
		message.setFrom(MemberController.getMyMemberIdStr());
		message.setTo(group.getUsername());
		message.status = EMMessage.Status.SUCCESS;
		// The message id is the current time in milliseconds as a string.
		message.setMsgId("" + System.currentTimeMillis());
		message.setMsgTime(System.currentTimeMillis());
		message.setListened(true);
		message.setDelivered(true);
		message.isAcked = false;
		message.setUnread(false);
		EMChatManager.getInstance().saveMessage(message);
		EMNotifierEvent event = new EMNotifierEvent();
		event.setEvent(EMNotifierEvent.Event.EventNewMessage);
		event.setEventData(message);
		EventBus.getDefault().postSticky(event);
	}

	/**
	 * Sorts by showing name in String natural order, which is case-sensitive.
	 */
	public class UserComparatorByName implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			DBFreeMember a = (DBFreeMember) lhs;
			DBFreeMember b = (DBFreeMember) rhs;
			return a.getShowingName().compareTo(b.getShowingName());
		}
	}

	/**
	 * Sorts in ascending order of getState_changed_at.
	 */
	public class UserComparatorByTime implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			DBFreeMember a = (DBFreeMember) lhs;
			DBFreeMember b = (DBFreeMember) rhs;
			return a.getState_changed_at().compareTo(b.getState_changed_at());
		}
	}

	/**
	 * Sets the strip width to 64dp per item, capped at 70% of the device width. For example, at 2
	 * pixels per dp on a 1080px screen, 3 items give 384px, while 10 items give 1280px, which is
	 * capped to 756px.
	 */
	public void adjustRecycleWidth() {
		if (recycleViewAdapter != null) {
			int totalWidth = (int) (recycleViewAdapter.getItemCount() * SobrrConstants
					.dpToPixels(64.0F));
			ViewGroup.LayoutParams layoutParams = recyclerView
					.getLayoutParams();
			layoutParams.width = (int) Math.min(totalWidth,
					SobrrConstants.getDeviceWidth() * 0.7);
			recyclerView.setLayoutParams(layoutParams);
		}
	}
}
