/*
 * Lets the user pick an existing chat conversation as a share target, or start a new one.
 * loadConversationList loads the conversations from the EaseMob chat manager, deletes stale
 * one-to-one chats and chats of unknown groups, and orders the rest by last message time, newest
 * first. That list feeds SelectConversionAdapter, whose filter follows the search box. Confirming
 * a tapped row posts a sticky SelectConversionEvent with that conversation and finishes, while the
 * create link hands off to SelectMemberActivity.
 */
package com.vellanex.sobrr.base.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.SelectConversionAdapter;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.event.SelectConversionEvent;
import com.vellanex.sobrr.base.util.CustomTypefaceSpan;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class SelectConversionActivity extends SobrrBasicActivity {

	private EditText searchEdit;
	private TextView createConversionText;
	private ListView listView;
	private SelectConversionAdapter listAdapter;
	/**
	 * The sorted conversations handed to the adapter, built once in initContentView.
	 */
	private List<EMConversation> conversions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_conversion);
		setActionBarIcon(R.drawable.exit_icon);
		initContentView();
		initEvent();
	}

	private void initContentView() {
		searchEdit = (EditText) this
				.findViewById(R.id.activity_select_conversion_edit);
		searchEdit.setTypeface(FontUtil.getRegularTypeFace());
		SpannableString editTextHint = new SpannableString(
				SobrrConstants.getSobrrString(R.string.share_to_friend_search));
		editTextHint.setSpan(
				new CustomTypefaceSpan("", FontUtil.getLightTypeFace()), 0,
				editTextHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		searchEdit.setHint(editTextHint);
		createConversionText = (TextView) this
				.findViewById(R.id.activity_select_conversion_textview);
		listView = (ListView) this
				.findViewById(R.id.activity_select_conversion_list);
		// Building the list also deletes stale conversations from the chat SDK, so opening this
		// screen has that side effect.
		conversions = loadConversationList();
		listAdapter = new SelectConversionAdapter(this, conversions);
		listView.setAdapter(listAdapter);
	}

	private void initEvent() {
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit re-runs the adapter's filter with the full current text.
				if (listAdapter != null)
					listAdapter.getFilter().filter(s);
			}

		});

		createConversionText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The extra value 3 is passed on to SelectMemberActivity. This screen finishes, so
				// going back does not return to it.
				intent.putExtra("selectMemberEventType", 3);
				intent.setClass(SelectConversionActivity.this,
						SelectMemberActivity.class);
				startActivity(intent);
				finish();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						SelectConversionActivity.this);
				// The confirmation message is the showNameList entry at the tapped position.
				dialogBuilder.setMessage(listAdapter.showNameList
						.get(position));
				dialogBuilder.setTitle(SobrrConstants.getSobrrString(R.string.share_send_to));
				dialogBuilder.setPositiveButton(
						SobrrConstants.getSobrrString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Posted sticky, so the event remains available to a subscriber
								// that registers after this activity has finished.
								EventBus.getDefault().postSticky(
										new SelectConversionEvent(listAdapter
												.getItem(position)));
								finish();
							}
						});
				dialogBuilder.setNegativeButton(
						SobrrConstants.getSobrrString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				final AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		});
	}

	/**
	 * Reads every conversation, removes those that no longer qualify, and returns the rest sorted
	 * newest first.
	 */
	private List<EMConversation> loadConversationList() {
		// 获取所有conversation
		EMChatManager.getInstance().loadAllConversations();
		Hashtable<String, EMConversation> conversations = EMChatManager
				.getInstance().getAllConversations();

		List<EMConversation> toBeDeleteConversation = new ArrayList<EMConversation>();
		// Collect stale chats with non-friends and chats of unknown groups for deletion
		synchronized (conversations) {
			// The SDK's table is iterated under its own lock. Removals are only collected here and
			// done after the loop, because deleting entries while iterating the Hashtable's values
			// would break the iteration.
			for (EMConversation conversation : conversations.values()) {
				if (conversation.getType() == EMConversation.EMConversationType.Chat) {
					// A one-to-one chat is deleted only when its user name, read as a numeric
					// member id, is neither a friend-related member nor the current user, every
					// message is acked and nothing is unread. A single unacked message keeps the
					// chat.
					if (!MemberController.getInstance()
							.getFriendRelatedMembers()
							.containsKey(Long.valueOf(conversation.getUserName()))
							&& !conversation.getUserName().equals(
									MemberController.getMyMemberIdStr())) {
						boolean delete = true;
						for (EMMessage msg : conversation.getAllMessages()) {
							if (!msg.isAcked) {
								delete = false;
								break;
							}
						}
						if (delete && conversation.getUnreadMsgCount() == 0) {
							toBeDeleteConversation.add(conversation);
						}
					}
				} else if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
					final EMGroup group = EMGroupManager.getInstance().getGroup(
							conversation.getUserName());
					// A group chat whose group is not known locally is deleted.
					if (group == null) {
						toBeDeleteConversation.add(conversation);
					} else {
						// A known group with no local members is refreshed from the server on a
						// background thread. The list built now does not wait for that refresh,
						// and a failure is only printed.
						if (group.getMembers().size() == 0) {
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try {
										EMGroupManager.getInstance()
												.createOrUpdateLocalGroup(
														EMGroupManager
																.getInstance()
																.getGroupFromServer(
																		group.getGroupId()));
									} catch (EaseMobException e) {
										e.printStackTrace();
									}
								}
							}).start();
						}
					}
				}
			}
		}
		// Each stale conversation is first passed to the app's EM helper, then deleted in the SDK
		// by user name and group flag.
		for (EMConversation conversation : toBeDeleteConversation) {
			SobrrActionUtil.getSobrrAppInstance().getEMHelper()
					.deleteConversationFile(conversation);
			EMChatManager.getInstance().deleteConversation(
					conversation.getUserName(), conversation.isGroup(), true);
		}
		// 排序
		List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
				// Conversations with no messages get key 0, so they sort after any conversation
				// with a later last-message time. For example, keys 300, 0 and 500 sort to 500,
				// 300, 0.
				if (conversation.getMsgCount() != 0) {
					sortList.add(new Pair<Long, EMConversation>(conversation
							.getLastMessage().getMsgTime(), conversation));
				} else {
					sortList.add(new Pair<Long, EMConversation>(0L,
							conversation));
				}
			}
		}
		try {
			sortConversationByLastChatTime(sortList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the conversations are returned; their time keys are dropped.
		List<EMConversation> list = new ArrayList<EMConversation>();
		Set<String> conversationIdSet = new HashSet<String>();
		for (Pair<Long, EMConversation> sortItem : sortList) {
			list.add(sortItem.second);
			conversationIdSet.add(sortItem.second.getUserName());
		}
		return list;
	}

	/**
	 * 根据最后一条消息的时间排序
	 */
	private void sortConversationByLastChatTime(
			List<Pair<Long, EMConversation>> conversationList) {
		Collections.sort(conversationList,
				new Comparator<Pair<Long, EMConversation>>() {
					@Override
					public int compare(final Pair<Long, EMConversation> con1,
							final Pair<Long, EMConversation> con2) {

						// Returns 1 when the second pair is later, so later times come first.
						// Equal times give 0, and Collections.sort then keeps their prior order.
						if (con1.first.longValue() == con2.first.longValue()) {
							return 0;
						} else if (con2.first > con1.first) {
							return 1;
						} else {
							return -1;
						}
					}

				});
	}
}
