/*
 * Runs one chat screen, one-to-one or group, on top of the chat SDK's EMChatManager and
 * EMConversation. onCreate reads the chat type and peer or group id from the intent and fetches
 * the conversation. It then builds the views, wires the listeners, and calls initChat, which loads
 * stored history and sets up the message list. Text goes straight to sendMessage. Images, voice
 * and video are first added to the conversation as in-progress messages and uploaded by one of
 * three UploadFileControllers; on success they get a remoteUrl attribute and go through
 * sendMessage. Other screens hand their results back as EventBus events, which the onEvent
 * overloads turn into messages. chatType, toChatUserIdString and conversation are shared by every
 * path, and onActivityResult can switch all three to a newly created group.
 */
package com.vellanex.sobrr.base.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.callback.StartCameraResultListener;
import com.vellanex.sobrr.base.callback.UploadFileListener;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.CameraController;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.controller.UploadFileController;
import com.vellanex.sobrr.base.emdir.EMChatUtil;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.emdir.GroupListener;
import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.SpecialMemberType;
import com.vellanex.sobrr.base.enums.UploadType;
import com.vellanex.sobrr.base.event.ChatFinishEvent;
import com.vellanex.sobrr.base.event.ChatGifEvent;
import com.vellanex.sobrr.base.event.ChatImageEvent;
import com.vellanex.sobrr.base.event.ChatPraiseEvent;
import com.vellanex.sobrr.base.event.ChatShareEvent;
import com.vellanex.sobrr.base.event.ChatUnReadLoadEvent;
import com.vellanex.sobrr.base.event.ChatUpdateEvent;
import com.vellanex.sobrr.base.event.ChatVideoEvent;
import com.vellanex.sobrr.base.event.ChatVoiceCompletionEvent;
import com.vellanex.sobrr.base.event.ProfileCardEvent;
import com.vellanex.sobrr.base.event.SelectMemberEvent;
import com.vellanex.sobrr.base.imageselect.ImageSelectActivity;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.FileUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.vellanex.sobrr.base.widget.ChatMessageList;
import com.vellanex.sobrr.base.widget.chatinputmenu.ChatExtendMenu;
import com.vellanex.sobrr.base.widget.chatinputmenu.ChatInputMenu;
import com.vellanex.sobrr.base.widget.chatinputmenu.Emojicon;
import com.vellanex.sobrr.base.widget.chatinputmenu.VoiceRecorderView;
import com.vellanex.sobrr.base.widget.chatrow.ChatRowAudio;
import com.vellanex.sobrr.base.widget.chatrow.ChatRowVoicePlayClickListener;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.EMLog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EMEventListener so that SDK notifications (new messages, acks) reach
 * onEvent(EMNotifierEvent). The other onEvent overloads are EventBus subscribers, registered in
 * onCreate and unregistered in onDestroy.
 */
public class ChatActivity extends SobrrBasicActivity implements EMEventListener {

	/**
	 * Request code for the member picker opened from a one-to-one chat. onActivityResult matches
	 * it to switch this screen over to the group that was just created.
	 */
	private static final int REQUEST_CODE_CREATE_GROUP_CHAT = 123;

	private ChatMessageList messageList;
	private VoiceRecorderView recorderView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private TextView unReadText;
	private ChatInputMenu chatInputMenu;

	/**
	 * Created and registered only for group chats in initChat. onDestroy removes it only when it
	 * is non-null, so one-to-one chats need no cleanup.
	 */
	private MyGroupListener groupListener;

	private EMConversation conversation;
	/**
	 * Id of the peer user or group. It is the conversation key, the recipient of every message
	 * created here, and what incoming messages are matched against in onEvent(EMNotifierEvent).
	 */
	private String toChatUserIdString;
	/**
	 * Set only for one-to-one chats, in initChat.
	 */
	private DBFreeMember toChatUser;
	/**
	 * Guard checked by pull-to-refresh together with haveMoreData before loading an older page.
	 */
	private boolean isLoading = false;
	/**
	 * Turns false once a history page comes back shorter than pageSize or empty. After that,
	 * pull-to-refresh only stops the spinner.
	 */
	private boolean haveMoreData = true;

	/**
	 * When true, a photo from the camera opens ChatPreviewActivity instead of being copied and
	 * sent at once.
	 */
	private boolean needToCommentImage = false;
	/**
	 * When true, a video from the camera opens ChatPreviewActivity instead of being copied and
	 * sent at once.
	 */
	private boolean needToCommentVideo = false;

	/**
	 * Id of the last tapped message bubble, set in onBubbleClick.
	 */
	public String lastClickMsgId;

	/**
	 * 0,1,2,3
	 */
	private int chatType;

	/**
	 * Page size for loading history from the database, used both in onConversationInit and in
	 * pull-to-refresh. A page shorter than this marks the end of stored history.
	 */
	private int pageSize = 20;

	/**
	 * Created on the first take-photo tap and then reused. onActivityResult forwards every result
	 * to it once it exists.
	 */
	private CameraController cameraController;

	/**
	 * Uploads chat images. uploadImage sets a new listener on it before each upload, bound to the
	 * message being sent.
	 */
	private UploadFileController imageUploadController = new UploadFileController(UploadType.Vibe);

	/**
	 * Uploads recorded voice files. uploadVoice sets a new listener on it before each upload.
	 */
	private UploadFileController audioUploadController = new UploadFileController(UploadType.Audio);

	/**
	 * Uploads chat videos. uploadVideo sets a new listener on it before each upload.
	 */
	private UploadFileController videoUploadController = new UploadFileController(UploadType.Video);

	/**
	 * Unread count captured when the conversation is initialised. getScroll shows the unread
	 * button only while this is positive and the list is not scrolled to the bottom.
	 */
	private int unReadMsgCount = 0;

	/**
	 * Set false while the TextWatcher rewrites the input itself, so that programmatic edit skips
	 * the '@' handling.
	 */
	private boolean isListener = true;

	/**
	 * Members picked through '@' since the last send. onSendMessage turns those still named in the
	 * text into a memberIds attribute, then clears the list.
	 */
	private List<DBFreeMember> taggedMembers = new ArrayList<DBFreeMember>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_chat);
		// A missing extra leaves CHATTYPE_UNKNOWN, and initChat then finishes the activity.
		chatType = getIntent().getIntExtra("chatType", EMConstant.CHATTYPE_UNKNOWN);
		toChatUserIdString = getIntent().getStringExtra("userId");
		// Fetched before initChat, which reads it when loading history in onConversationInit.
		conversation = EMChatManager.getInstance().getConversation(toChatUserIdString);
		// Order matters: initView finds the widgets that initEvent attaches listeners to and that
		// initChat configures.
		initView();
		initEvent();
		initChat();
		// Sticky registration delivers events posted before this screen opened. Each handler
		// removes its sticky copy so the event is not delivered again on a later registration.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		//初始化群聊名称
		if (chatType == EMConstant.CHATTYPE_GROUP) {
			// The title is rebuilt on every resume, so a renamed group or a changed affiliation
			// count shows up after returning from other screens.
			EMGroup group = EMGroupManager.getInstance().getGroup(toChatUserIdString);
			if (group != null) {
				if (TextUtils.isEmpty(group.getGroupName())) {
					// Member ids are parsed as longs, so a non-numeric id throws
					// NumberFormatException here.
					List<String> memberIds = group.getMembers();
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < memberIds.size(); i++) {
						DBFreeMember member = MemberController.getInstance().createMember(Long.parseLong(memberIds.get(i)));
						if (TextUtils.isEmpty(member.getUsername())) {
							// A member with no cached username contributes its raw id. It is also
							// fetched from the server, and the reply caches it in tempMembers so
							// later lookups find the name.
							sb.append(memberIds.get(i) + ", ");
							NetworkUtil.getMember(memberIds.get(i), new SobrrResponseHandler() {
								@Override
								public void handle(int responseCode, JSONArray errors, JSONObject response) {
									if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
										try {
											JSONObject jsonObject = response.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS).getJSONObject(0);
											DBFreeMember member = MemberController.createMember(jsonObject);
											if (member != null) {
												MemberController.getInstance().tempMembers.put(member.getRemote_id(), member);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
						} else {
							// Known names are inserted at the front, so named members come before
							// raw ids. For example, members 7 (named ann) and 9 (unknown) give
							// "ann, 9, ".
							sb.insert(0, member.getUsername() + ", ");
						}
					}
					if (sb.length() > 0) {
						// Cuts everything from the last comma, so "ann, 9, " becomes "ann, 9".
						sb.delete(sb.lastIndexOf(","), sb.length());
					}
					if (group.getAffiliationsCount() > 0) {
						sb.append("(" + group.getAffiliationsCount() + ")");
					}
					// An unnamed group is titled with the group_chat string followed by the
					// affiliation count in parentheses.
					setActionBarTitle(SobrrConstants.getSobrrString(R.string.group_chat) + "(" + group.getAffiliationsCount() + ")");
				} else {
					// A named group shows its name, with the count in parentheses only when the
					// count is positive.
					if (group.getAffiliationsCount() > 0) {
						setActionBarTitle(group.getGroupName() + "(" + group.getAffiliationsCount() + ")");
					} else {
						setActionBarTitle(group.getGroupName());
					}
				}
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish call goes through here, including those from ChatFinishEvent and the group
		// listener, so each exit plays the slide-out animation.
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops a voice clip that is still playing through the shared static play listener once
		// the screen is no longer visible.
		if (ChatRowVoicePlayClickListener.isPlaying) {
			ChatRowVoicePlayClickListener.currentPlayListener.stopPlayVoice();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerSticky in onCreate, so a destroyed screen no longer receives chat
		// events.
		EventBus.getDefault().unregister(this);
		if (groupListener != null) {
			EMGroupManager.getInstance().removeGroupChangeListener(groupListener);
		}
	}

	@Override
	public void onBackPressed() {
		// The input menu gets first say on Back. The activity closes only when the menu's
		// onBackPressed returns true.
		if (chatInputMenu.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarded before the switch, so camera results reach processCameraResult whatever the
		// request code is.
		if (cameraController != null) {
			cameraController.onActivityResult(requestCode, resultCode, data);
		}

		switch (requestCode) {
			case REQUEST_CODE_CREATE_GROUP_CHAT:
				if (resultCode == RESULT_OK) {
					chatType = EMConstant.CHATTYPE_GROUP;
					// The picker returns the new group's id in the groupId extra.
					toChatUserIdString = data.getStringExtra("groupId");
					if (!TextUtils.isEmpty(toChatUserIdString)) {
						conversation = EMChatManager.getInstance().getConversation(toChatUserIdString);
						// initChat runs again for the group: it registers the listener, changes
						// the icon and loads history. onResume is then called directly to
						// recompute the group title.
						initChat();
						onResume();
					}
				}
				break;
			default:
				break;
		}
	}


	private void initChat() {
		// A chat with no known type cannot be shown, so the screen ends at once.
		if (chatType == EMConstant.CHATTYPE_UNKNOWN) {
			finish();
		} else {
			if (chatType == EMConstant.CHATTYPE_SINGLE) {
				// The peer id must parse as a long. The member lookup supplies the name shown in
				// the title.
				toChatUser = MemberController.getInstance().createMember(Long.valueOf(toChatUserIdString));
				setActionBarTitle(toChatUser.getShowingName());
				actionBarRightIcon.setVisibility(View.VISIBLE);
				actionBarRightIcon.setImageResource(R.drawable.crew_invite_friends);
				// Avatars are hidden in one-to-one chats and shown in group chats.
				messageList.showAvatar = false;
			} else if (chatType == EMConstant.CHATTYPE_GROUP) {
				// Lets the screen close itself when the user is removed from this group or the
				// group is destroyed.
				groupListener = new MyGroupListener();
				EMGroupManager.getInstance().addGroupChangeListener(groupListener);
				actionBarRightIcon.setVisibility(View.VISIBLE);
				actionBarRightIcon.setImageResource(R.drawable.chat_group_icon);
				messageList.showAvatar = true;
			}
			// Chat rooms load no stored history and get no message list setup here.
			if (chatType != EMConstant.CHATTYPE_CHATROOM) {
				// History must be in the conversation before onMessageListInit calls
				// messageList.init.
				onConversationInit();
				onMessageListInit();
			}
		}
	}

	private void initView() {
		messageList = (ChatMessageList) findViewById(R.id.activity_chat_list);
		recorderView = (VoiceRecorderView) findViewById(R.id.activity_chat_voice_record_view);
		// When a recording finishes, the recorder is hidden and the file and its length go to
		// sendVoiceMessage.
		recorderView.setVoiceRecorderCallback(new VoiceRecorderView.VoiceRecorderCallback() {
			@Override
			public void onVoiceRecordComplete(String voiceFilePath, long voiceTimeLength) {
				recorderView.setVisibility(View.INVISIBLE);
				sendVoiceMessage(voiceFilePath, voiceTimeLength);
			}
		});

		// The refresh layout belongs to the message list widget. Its refresh listener is attached
		// in initEvent.
		swipeRefreshLayout = messageList.getSwipeRefreshLayout();
		swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.theme));
		swipeRefreshLayout.setProgressBackgroundColorSchemeColor(SobrrConstants.getSobrrColor(R.color.lighter_gray));
		unReadText = (TextView) findViewById(R.id.activity_chat_unread_button);
		chatInputMenu = (ChatInputMenu) findViewById(R.id.activity_chat_input_menu);
		initChatExtendMenu();
	}

	private void initEvent() {
		actionBarRightIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In a one-to-one chat the right icon starts a group chat. The picker opens with
				// the current peer preselected, and its result returns under
				// REQUEST_CODE_CREATE_GROUP_CHAT.
				if (chatType == EMConstant.CHATTYPE_SINGLE) {
					ArrayList<DBFreeMember> list = new ArrayList<DBFreeMember>();
					list.add(MemberController.getInstance().createMember(Long.valueOf(toChatUserIdString)));
					Intent intent = new Intent(ChatActivity.this, SelectMultiMemberActivity.class);
					intent.putExtra("titleText", getString(R.string.chat_group));
					intent.putExtra("has_select_members", list);
					intent.putExtra("issingle", true);
					startActivityForResult(intent, REQUEST_CODE_CREATE_GROUP_CHAT);
				} else if (chatType == EMConstant.CHATTYPE_GROUP) {
					// In a group chat the right icon opens the group's detail screen.
					Intent intent = new Intent(ChatActivity.this, ChatGroupDetailActivity.class);
					intent.putExtra("chatGroupId", toChatUserIdString);
					startActivity(intent);
				}
			}
		});

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The Handler is created on the main thread, so the load runs there 600 ms after
				// the pull.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Loads only when the list is scrolled to its top and older history is
						// still expected.
						if (messageList.getListView().getFirstVisiblePosition() == 0 && !isLoading && haveMoreData) {
							List<EMMessage> messages;
							try {
								if (chatType == EMConstant.CHATTYPE_SINGLE) {
									// The oldest message shown is the anchor, and up to pageSize
									// older messages are loaded into the conversation before it.
									messages = conversation.loadMoreMsgFromDB(messageList.getItem(0).getMsgId(), pageSize);
								} else {
									messages = conversation.loadMoreGroupMsgFromDB(messageList.getItem(0).getMsgId(), pageSize);
								}
							} catch (Exception e1) {
								// If loading throws, the spinner stops and nothing else changes.
								swipeRefreshLayout.setRefreshing(false);
								return;
							}
							if (messages.size() > 0) {
								// Keeps the view at the last of the newly loaded messages. A full
								// page of 20 seeks to index 19; a page of 12 seeks to index 11 and
								// also ends paging.
								messageList.refreshSeekTo(messages.size() - 1);
								if (messages.size() != pageSize) {
									haveMoreData = false;
								}
							} else {
								haveMoreData = false;
							}
							isLoading = false;
						}
						// The spinner is stopped in every case, including when the guard skipped
						// the load.
						swipeRefreshLayout.setRefreshing(false);
					}
				}, 600);
			}
		});

		chatInputMenu.setChatInputMenuListener(new ChatInputMenu.ChatInputMenuListener() {
			@Override
			public void onSendMessage(String content) {
				// Created as a plain text message. sendMessage later sets the group or room chat
				// type.
				EMMessage message = EMMessage.createTxtSendMessage(content, toChatUserIdString);
				// Mentions apply only to group chats.
				if (chatType == EMConstant.CHATTYPE_GROUP && taggedMembers.size() > 0) {
					StringBuilder sb = new StringBuilder();
					for (DBFreeMember member : taggedMembers) {
						// A member counts only while their username is still in the text, so
						// mentions deleted before sending are dropped.
						if (content.contains(member.getUsername())) {
							sb.append(member.getRemote_id() + ",");
						}
					}
					// The list is cleared whether or not any member matched, so each send starts
					// with no tags.
					taggedMembers.clear();
					if (sb.length() > 0) {
						// Drops the trailing comma; tagged ids 11 and 42 give "11,42".
						message.setAttribute("memberIds", sb.substring(0, sb.length() - 1));
					}
				}
				sendMessage(message);
			}

			@Override
			public void onBigExpressionClicked(Emojicon emojicon) {
			}

			@Override
			public boolean onPressToSpeakBtnTouch(View v, MotionEvent event) {
				// The recorder view decides when recording starts and stops from these touch
				// events.
				return recorderView.onPressToSpeakBtnTouch(v, event);
			}
		});

		chatInputMenu.inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 输入@弹出群成员选择列表
				if (chatType == EMConstant.CHATTYPE_GROUP && count == 1 && s.charAt(start) == '@' && isListener) {
					// The keyboard is hidden before the picker opens. onEvent(SelectMemberEvent)
					// shows it again.
					SobrrConstants.hideKeyBoard(chatInputMenu.inputEditText);
					EMGroup group = EMGroupManager.getInstance().getGroup(toChatUserIdString);
					if (group != null) {
						ArrayList<DBFreeMember> members = new ArrayList<DBFreeMember>();
						for (int i = 0; i < group.getMembers().size(); i++) {
							// Only members with a known username are offered, since the picked
							// name is inserted into the text.
							DBFreeMember member = MemberController.getInstance().createMember(Long.parseLong(group.getMembers().get(i)));
							if (!TextUtils.isEmpty(member.getUsername())) {
								members.add(member);
							}
						}
						if (members.size() > 0) {
							Intent intent = new Intent();
							// Type 4 is the value onEvent(SelectMemberEvent) checks, routing the
							// pick back into this input.
							intent.putExtra("selectMemberEventType", 4);
							intent.putExtra("show_members", members);
							intent.setClass(ChatActivity.this, SelectMemberActivity.class);
							intent.putExtra("specialMemberType", SpecialMemberType.CHAT_GROUP);
							startActivity(intent);
						}
					}
					// An '@' typed in the middle of the text is moved to the end, where the picked
					// name will be appended. Typing '@' at index 2 gives "hi@ there", which
					// becomes "hi there@".
					if (start != s.length()) {
						CharSequence content = s.toString().substring(0, start) + s.toString().substring(start + 1) + "@";
						// isListener is false around setText so this edit does not start another
						// member pick.
						isListener = false;
						chatInputMenu.inputEditText.setText(content.toString());
						chatInputMenu.inputEditText.setSelection(content.length());
						isListener = true;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		unReadText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The unread button jumps to the newest message and then hides itself.
				messageList.refreshSelectLast();
				unReadText.setVisibility(View.GONE);
			}
		});
	}

	private void initChatExtendMenu() {
		// The three arrays are parallel, and each item's id equals its index. The switch below
		// maps 0 to the gallery, 1 to the camera and 2 to GIF search.
		int[] strings = {R.string.photo, R.string.take_photo, R.string.gif};
		int[] drawables = {R.drawable.chat_extend_photo, R.drawable.chat_extend_camera, R.drawable.chat_extend_gif};
		for (int i = 0; i < strings.length; i++) {
			chatInputMenu.registerExtendMenuItem(strings[i], drawables[i], i, new ChatExtendMenu.ChatExtendMenuItemClickListener() {
				@Override
				public void onClick(int itemId, View view) {
					switch (itemId) {
						case 0:
							Intent intent = new Intent();
							intent.setClass(ChatActivity.this, ImageSelectActivity.class);
							intent.putExtra("isPreview", true);
							startActivity(intent);
							break;
						case 1:
							if (cameraController == null) {
								// The camera result listener sends the captured data to
								// processCameraResult.
								cameraController = new CameraController(ChatActivity.this, new StartCameraResultListener() {
									@Override
									public void onResultOk(Intent data) {
										processCameraResult(data);
									}

									@Override
									public void onResultCancel() {
									}
								});
							}
							// The new_chat string is passed to the camera controller as it starts.
							cameraController.startCamera(SobrrConstants.getSobrrString(R.string.new_chat));
							break;
						case 2:
							startActivity(new Intent(ChatActivity.this, SearchGifActivity.class));
							break;
						default:
							break;
					}
				}
			});
		}
	}

	private void onConversationInit() {
		// 获取发过文字、图片等消息
		List<EMMessage> messages = conversation.getAllMessages();
		int msgCount = messages != null ? messages.size() : 0;
		while (msgCount < conversation.getAllMsgCount()) {
			String msgId = null;
			if (messages != null && messages.size() > 0) {
				// The oldest loaded message anchors the next page. The anchor is null when nothing
				// is loaded yet.
				msgId = messages.get(0).getMsgId();
			}
			if (chatType == EMConstant.CHATTYPE_SINGLE) {
				conversation.loadMoreMsgFromDB(msgId, pageSize);
			} else {
				conversation.loadMoreGroupMsgFromDB(msgId, pageSize);
			}
			// Stops when a load adds no messages, so a mismatch between the counts cannot loop
			// forever. With 45 stored and 20 loaded, the loop reaches 40, then 45, then ends.
			if (conversation.getAllMessages() == null || msgCount >= conversation.getAllMessages().size()) {
				break;
			}
			messages = conversation.getAllMessages();
			msgCount = messages != null ? messages.size() : 0;
		}

		// Captured here for the unread button logic in getScroll.
		unReadMsgCount = conversation.getUnreadMsgCount();
		EMChatUtil.burnAfterReading(conversation);
	}

	private void onMessageListInit() {
		messageList.init(toChatUserIdString, chatType, null);

		// Touching the list hides the keyboard. Returning false lets the list still scroll and
		// handle taps.
		messageList.getListView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ChatActivity.this.chatInputMenu.hideKeyboard();
				return false;
			}
		});

		messageList.setItemClickListener(new ChatMessageList.MessageListItemClickListener() {
			@Override
			public void onUserAvatarClick(String username) {
				// The avatar's username is the numeric member id.
				DBFreeMember member = MemberController.getInstance().createMember(Long.valueOf(username));
				// A cached member opens the profile card at once. The sticky event carries the
				// member to ProfileCardActivity.
				if (!TextUtils.isEmpty(member.getUsername())) {
					Intent intent = new Intent(ChatActivity.this, ProfileCardActivity.class);
					startActivity(intent);
					EventBus.getDefault().postSticky(new ProfileCardEvent(member));
				} else {
					// An unknown member is fetched from the server first and cached in tempMembers
					// before the card opens. Failures are shown in an error banner.
					NetworkUtil.getMember(username, new SobrrResponseHandler() {
						@Override
						public void handle(int responseCode, JSONArray errors, JSONObject response) {
							if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
								try {
									JSONObject memberJsonObject = response.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS).getJSONObject(0);
									if (memberJsonObject != null && memberJsonObject.length() > 0) {
										DBFreeMember newMember = MemberController.createMember(memberJsonObject);
										if (newMember != null) {
											MemberController.getInstance().tempMembers.put(newMember.getRemote_id(), newMember);
											Intent intent = new Intent(ChatActivity.this, ProfileCardActivity.class);
											startActivity(intent);
											EventBus.getDefault().postSticky(new ProfileCardEvent(newMember));
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
							}
						}
					});
				}
			}

			@Override
			public void onResendClick(EMMessage message) {
				// Only failed outgoing messages can be resent.
				if (message.status == EMMessage.Status.FAIL && message.direct == EMMessage.Direct.SEND) {
					resendMsg(message);
				}
			}

			@Override
			public void onBubbleLongClick(final EMMessage message) {
				// Menu items are built per message: Resend only for failed outgoing messages, Save
				// only when not yet saved, Copy only for text. Delete and Cancel are always
				// present.
				final List<String> itemList = new ArrayList<String>();
				if (message.status == EMMessage.Status.FAIL && message.direct == EMMessage.Direct.SEND) {
					itemList.add(getString(R.string.chat_resend));
				}
				if (!message.getBooleanAttribute("chat_save", false)) {
					itemList.add(getString(R.string.chat_save));
				}
				if (message.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT) == EMConstant.CHAT_TYPE_TEXT) {
					itemList.add(getString(R.string.chat_copy));
				}
				itemList.add(getString(R.string.delete_chat));
				itemList.add(getString(R.string.cancel));
				String[] itemArray = itemList.toArray(new String[itemList.size()]);
				new AlertDialog.Builder(ChatActivity.this).setTitle(SobrrConstants.getSobrrString(R.string.long_click_option))
						.setItems(itemArray, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The choice is matched by its label, not its index, because the
								// list changes per message. Cancel matches nothing and just closes
								// the dialog.
								if (itemList.get(which).equals(getString(R.string.chat_resend))) {
									resendMsg(message);
								} else if (itemList.get(which).equals(getString(R.string.chat_save))) {
									saveMsg(message);
								} else if (itemList.get(which).equals(getString(R.string.delete_chat))) {
									deleteMsg(message);
								} else if (itemList.get(which).equals(getString(R.string.chat_copy))) {
									copyMsg(message);
								}
							}
						}).setCancelable(true).show();
			}

			@Override
			public boolean onBubbleClick(EMMessage message) {
				lastClickMsgId = message.getMsgId();
				// Tapping an image or video stops any voice playing.
				int messageKind = message.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT);
				if (messageKind == EMConstant.CHAT_TYPE_IMAGE || messageKind == EMConstant.CHAT_TYPE_VIDEO) {
					if (ChatRowVoicePlayClickListener.isPlaying) {
						ChatRowVoicePlayClickListener.currentPlayListener.stopPlayVoice();
					}
				}
				// Returns false in every case.
				return false;
			}
		});
	}

	private void getScroll() {
		messageList.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Hides the unread button when the last item is visible or there is nothing
				// unread, and shows it otherwise. The list is refreshed either way.
				if ((firstVisibleItem + visibleItemCount == totalItemCount) || unReadMsgCount <= 0) {
					unReadText.setVisibility(View.GONE);
					messageList.refresh();
				} else {
					unReadText.setVisibility(View.VISIBLE);
					messageList.refresh();
				}
			}
		});
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		// Removes any sticky copy so the notification is handled only once.
		EventBus.getDefault().removeStickyEvent(event);
		switch (event.getEvent()) {
			// 收到新消息
			case EventNewMessage:
				EMMessage message = (EMMessage) event.getData();

				// 获取消息的讨论组
				String username = null;
				// For group and room messages the conversation key is the recipient, which is the
				// group id. For one-to-one messages it is the sender.
				if (message.getChatType() == EMMessage.ChatType.GroupChat || message.getChatType() == EMMessage.ChatType.ChatRoom) {
					username = message.getTo();
				} else {
					username = message.getFrom();
				}
				// 判断消息属于当前讨论组
				if (username.equals(toChatUserIdString)) {
					// Messages for the open chat only refresh the list. Messages for other chats
					// go to the app's notifier instead.
					messageList.refresh();
				} else {
					SobrrActionUtil.getSobrrAppInstance().getEMHelper().getNotifier().onNewMsg(message);
				}
				break;
			// 收到消息送达回执
			case EventDeliveryAck:
			// Delivery and read acks refresh the list so the message states update.
			case EventReadAck:
				messageList.refresh();
				break;
			case EventOfflineMessage:
				messageList.refresh();
				break;
			default:
				break;
		}
	}

	private void saveMsg(EMMessage message) {
		// After this flag is set, the long-press menu stops offering Save for the message.
		message.setAttribute("chat_save", true);
		// Persists the changed attributes. A false return shows a failure banner.
		if (!EMChatManager.getInstance().updateMessageBody(message)) {
			SobrrMessageBanner.showMessageBanner(getString(R.string.chat_save_failed));
		}
	}

	private void copyMsg(EMMessage message) {
		// Copy is offered only when the message's chatType attribute is text.
		TextMessageBody txtBody = (TextMessageBody) message.getBody();
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setPrimaryClip(ClipData.newPlainText("", txtBody.getMessage().toString().trim()));
	}

	private void deleteMsg(EMMessage message) {
		// The message's local file is deleted first, then its conversation entry is removed, and
		// the list redraws.
		SobrrActionUtil.getSobrrAppInstance().getEMHelper().deleteMessageFile(message);
		conversation.removeMessage(message.getMsgId());
		messageList.refresh();
	}

	private void resendMsg(EMMessage message) {
		// A media message whose remoteUrl is set already uploaded, so it is only sent again. One
		// without remoteUrl is uploaded again, and the upload's success sends it.
		if (message.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT) == EMConstant.CHAT_TYPE_TEXT) {
			message.status = EMMessage.Status.CREATE;
			// Resends go straight to the SDK and skip the group attributes, push text and
			// friendship checks of sendMessage.
			EMChatManager.getInstance().sendMessage(message, null);
		} else if (message.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT) == EMConstant.CHAT_TYPE_IMAGE) {
			if (!TextUtils.isEmpty(message.getStringAttribute("remoteUrl", ""))) {
				message.status = EMMessage.Status.CREATE;
				EMChatManager.getInstance().sendMessage(message, null);
			} else {
				message.status = EMMessage.Status.INPROGRESS;
				uploadImage(message);
			}
		} else if (message.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT) == EMConstant.CHAT_TYPE_AUDIO) {
			if (!TextUtils.isEmpty(message.getStringAttribute("remoteUrl", ""))) {
				message.status = EMMessage.Status.CREATE;
				EMChatManager.getInstance().sendMessage(message, null);
			} else {
				message.status = EMMessage.Status.INPROGRESS;
				uploadVoice(message);
			}
		} else if (message.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT) == EMConstant.CHAT_TYPE_VIDEO) {
			if (!TextUtils.isEmpty(message.getStringAttribute("remoteUrl", ""))) {
				message.status = EMMessage.Status.CREATE;
				EMChatManager.getInstance().sendMessage(message, null);
			} else {
				message.status = EMMessage.Status.INPROGRESS;
				uploadVideo(message);
			}
		}
		messageList.refresh();
	}

	private void sendMessage(EMMessage message) {
		if (chatType == EMConstant.CHATTYPE_GROUP) {
			// Group messages carry the sender's name and avatar URL as attributes.
			message.setChatType(EMMessage.ChatType.GroupChat);

			message.isAcked = true;
			message.setAttribute("senderName", MemberController.getMe().getUsername());
			message.setAttribute("senderAvatarUrl", MemberController.getMe().getAvatar_url());

		} else if (chatType == EMConstant.CHATTYPE_CHATROOM) {
			message.setChatType(EMMessage.ChatType.ChatRoom);
		}
		// 设置推送文字
		try {
			// Builds the em_apns_ext push payload. The push title comes from the notifier's text
			// for this message.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("s", 1);
			jsonObject.put("em_push_title", SobrrActionUtil.getSobrrAppInstance().getEMHelper().notifier.getNotifyText(message));
			message.setAttribute("em_apns_ext", jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Praise messages are marked so that they raise no notification.
		if (message.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT) == EMConstant.CHAT_TYPE_NOTIFY) {
			message.setAttribute("em_ignore_notification", true);
		}
		// In a one-to-one chat, sending to oneself skips the checks. Any other peer must be among
		// the friend-related members with friendship IS_FRIEND or TEMPORARY; otherwise the message
		// is dropped and a banner shows, except for notify messages.
		if (chatType == EMConstant.CHATTYPE_SINGLE) {
			long id = Long.valueOf(message.getTo());
			if (!MemberController.getMyMemberIdStr().equals("" + id)) {
				if (!MemberController.getInstance().getFriendRelatedMembers().containsKey(id)) {
					if (message.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT) != EMConstant.CHAT_TYPE_NOTIFY) {
						SobrrMessageBanner.showMessageBanner(getString(R.string.chat_not_friend));
					}
					return;
				}
				FriendshipType friendshipType = MemberController.getInstance().getFriendRelatedMemberByRemoteId(id).getFriendship();
				if (friendshipType != FriendshipType.IS_FRIEND && friendshipType != FriendshipType.TEMPORARY) {
					if (message.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT) != EMConstant.CHAT_TYPE_NOTIFY) {
						SobrrMessageBanner.showMessageBanner(getString(R.string.chat_not_friend));
					}
					return;
				}
			}
		}
		// Send errors are only logged here.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(int code, String error) {
				EMLog.d("", "code : " + code + "," + "error : " + error);
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		// Scrolls to the newest message after each send.
		messageList.refreshSelectLast();
	}

	private void processCameraResult(Intent data) {
		// A video_url extra marks a video; without it, the intent's data URI is the photo.
		String video_path = data.getStringExtra("video_url");
		if (!TextUtils.isEmpty(video_path)) {
			// 需要编辑视频，则跳转到ChatPreviewActivity再进行编辑
			if (needToCommentVideo) {
				Intent intent = new Intent(ChatActivity.this, ChatPreviewActivity.class);
				intent.putExtra("videoPath", video_path);
				intent.putExtra("video_camera", data.getStringExtra("video_camera"));
				startActivity(intent);
			} else {
				// 无需编辑视频，直接发送给EventBus
				File srcFile = new File(video_path);
				// Copies the video into the download folder under a timestamped name that keeps
				// the original extension. For example, clip.mp4 becomes ChatSendVideo followed by
				// the milliseconds and .mp4.
				File saveFile = new File(EMConstant.DOWNLOAD_FILE_PATH, "ChatSendVideo" + System.currentTimeMillis() + srcFile.getName().substring(srcFile.getName().lastIndexOf(".")));
				boolean isSaved = FileUtil.copyFile(srcFile, saveFile);
				if (isSaved) {
					ChatVideoEvent chatVideoEvent = new ChatVideoEvent(saveFile.getAbsolutePath(), "");
					chatVideoEvent.video_camera = data.getStringExtra("video_camera");
					// The posted event reaches this activity's onEvent(ChatVideoEvent), the same
					// path used for videos from other screens.
					EventBus.getDefault().post(chatVideoEvent);
				} else {
					SobrrMessageBanner.showMessageBanner("Send fail");
					// Removes a partial copy after a failed save.
					if (saveFile.exists()) {
						saveFile.delete();
					}
				}
			}
		} else { //如果是图片
			Uri selectedImageUri = data.getData();
			if (needToCommentImage) {
				Intent intent = new Intent(ChatActivity.this, ChatPreviewActivity.class);
				intent.putExtra("imagePath", selectedImageUri.getPath());
				startActivity(intent);
			} else {
				File srcFile = new File(selectedImageUri.getPath());
				// Photos are copied the same way as videos, under a ChatSendImage prefix.
				File saveFile = new File(EMConstant.DOWNLOAD_FILE_PATH, "ChatSendImage" + System.currentTimeMillis() + srcFile.getName().substring(srcFile.getName().lastIndexOf(".")));
				boolean isSaved = FileUtil.copyFile(srcFile, saveFile);
				if (isSaved) {
					// Handled by this activity's onEvent(ChatImageEvent).
					EventBus.getDefault().post(new ChatImageEvent(saveFile.getAbsolutePath(), ""));
				} else {
					SobrrMessageBanner.showMessageBanner("Send fail");
					if (saveFile.exists()) {
						saveFile.delete();
					}
				}
			}
		}
	}

	public void sendVoiceMessage(String filePath, long length) {
		// Recordings shorter than one second count as one second.
		if (length < 1000) {
			length = 1000;
		}
		// Every custom kind is sent as a text message with a placeholder body. The chatType
		// attribute gives the real kind.
		EMMessage message = EMMessage.createTxtSendMessage("not used", toChatUserIdString);
		message.setAttribute("chatType", EMConstant.CHAT_TYPE_AUDIO);
		// 设置扩展属性
		message.setAttribute("localUrl", filePath);
		// length / 1000 is integer division before rounding, so 2900 ms gives a duration of 2.
		message.setAttribute("duration", Math.round(length / 1000));
		// The message is added and shown as in progress before uploading. The upload's success
		// sends it.
		message.status = EMMessage.Status.INPROGRESS;
		conversation.addMessage(message);
		messageList.refresh();
		uploadVoice(message);
	}

	// 获取通过@界面返回的用户
	public void onEvent(SelectMemberEvent event) {
		// Only type 4, set by the '@' picker, is handled. Other types are ignored and keep their
		// sticky copy.
		if (event.eventType == 4) {
			EventBus.getDefault().removeStickyEvent(event);
			DBFreeMember member = event.member;
			if (member != null) {
				String text = chatInputMenu.inputEditText.getText().toString();
				// The name follows the '@' that the TextWatcher left at the end, plus a trailing
				// space.
				text += member.getUsername() + " ";
				chatInputMenu.inputEditText.setText(text);
				chatInputMenu.inputEditText.setSelection(text.length());
				// Keeps each tagged member once, however many times they are picked.
				if (!taggedMembers.contains(member)) {
					taggedMembers.add(member);
				}
			}
			SobrrConstants.showKeyBoard(chatInputMenu.inputEditText);
		}
	}

	public void onEvent(ChatFinishEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		// Closes this chat when another screen posts a ChatFinishEvent.
		finish();
	}

	public void onEvent(ChatUnReadLoadEvent event) {
		// Only consumes the sticky copy.
		EventBus.getDefault().removeStickyEvent(event);
	}

	// 处理发送gif
	public void onEvent(ChatGifEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		chatInputMenu.hideKeyboard();
		EMMessage message = EMMessage.createTxtSendMessage("not used", toChatUserIdString);
		message.setAttribute("chatType", EMConstant.CHAT_TYPE_GIF);
		// The GIF bean is serialised to JSON and carried in the attachment attribute.
		message.setAttribute("attachment", FastJsonTool.createJsonString(event.gifBean));
		sendMessage(message);
	}

	// 接收语音播放完成事件，自动播放下一条收到的语音
	public void onEvent(ChatVoiceCompletionEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		EMMessage message = event.message;
		// Only received voice clips trigger auto-play of the next one.
		if (message.direct != EMMessage.Direct.SEND) {
			List<EMMessage> messages = conversation.getAllMessages();
			boolean hasFindVoiceMsg = false;
			// Scans the conversation in order. After the finished message is found, the first
			// received audio message is played by building its row and clicking its bubble.
			for (int i = 0; i < messages.size(); i++) {
				if (!hasFindVoiceMsg) {
					if (messages.get(i).getMsgId().equals(message.getMsgId())) {
						hasFindVoiceMsg = true;
					}
				} else {
					if (messages.get(i).getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT) == EMConstant.CHAT_TYPE_AUDIO && messages.get(i).direct == EMMessage.Direct.RECEIVE) {
						// Uses the conversation index as the adapter position, so the list's order
						// must match the conversation's.
						View view = messageList.getListView().getAdapter().getView(i, null, null);
						((ChatRowAudio) view).bubbleLayout.performClick();
						break;
					}
				}
			}
		}
	}

	// 处理发送赞
	public void onEvent(ChatPraiseEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		// A praise is a notify message. It carries the praise count and refers to the praised
		// message by id and to that message's sender.
		EMMessage message = EMMessage.createTxtSendMessage("not used", toChatUserIdString);
		message.setAttribute("chatType", EMConstant.CHAT_TYPE_NOTIFY);
		message.setAttribute("subType", EMConstant.CHAT_TYPE_NOTIFY_SUB_TYPE_PRAISE);
		message.setAttribute("desc", "" + event.praiseCount);
		message.setAttribute("messageId", event.message.getMsgId());
		message.setAttribute("receiverId", event.message.getFrom());
		sendMessage(message);
	}

	// 处理发送分享
	public void onEvent(ChatShareEvent event) {
		try {
			EventBus.getDefault().removeStickyEvent(event);
			EMMessage message = EMMessage.createTxtSendMessage("not used", toChatUserIdString);
			// A share message carries its kind as subType and its payload as attachment. Any
			// exception while building or sending it is only printed.
			message.setAttribute("chatType", EMConstant.CHAT_TYPE_SHARE);
			message.setAttribute("subType", event.shareType);
			message.setAttribute("attachment", event.shareAttachment);
			sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onEvent(ChatUpdateEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		// Refreshes the list only once it exists.
		if(messageList!=null){
			messageList.refresh();
		}
	}

	public void onEvent(ChatImageEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		chatInputMenu.hideKeyboard();
		EMMessage message = EMMessage.createTxtSendMessage("not used", toChatUserIdString);
		// An image message is shown as in progress right away. uploadImage sends it after the
		// upload succeeds.
		message.setAttribute("chatType", EMConstant.CHAT_TYPE_IMAGE);
		// 设置扩展属性
		message.setAttribute("localUrl", event.imagePath);
		// desc carries the caption text from the event.
		message.setAttribute("desc", event.string);
		message.status = EMMessage.Status.INPROGRESS;
		conversation.addMessage(message);
		messageList.refresh();
		uploadImage(message);
	}

	public void onEvent(ChatVideoEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		chatInputMenu.hideKeyboard();
		EMMessage message = EMMessage.createTxtSendMessage("not used", toChatUserIdString);
		message.setAttribute("chatType", EMConstant.CHAT_TYPE_VIDEO);
		// 设置扩展属性
		message.setAttribute("localUrl", event.videoPath);
		message.setAttribute("desc", event.string);
		// Stored as an empty string when no camera side was given, so uploadVideo's checks fall
		// through to the default frame rotation.
		message.setAttribute("video_camera", event.video_camera == null ? "" : event.video_camera);
		message.status = EMMessage.Status.INPROGRESS;
		conversation.addMessage(message);
		messageList.refresh();
		uploadVideo(message);
	}

	private void uploadVideo(final EMMessage message) {
		// The file to upload is taken from the message's localUrl attribute.
		File videoFile = new File(message.getStringAttribute("localUrl", ""));
		UploadFileListener uploadFileListener = new UploadFileListener() {
			@Override
			public void onSuccess(String url) {
				// 做视频缩略图
				NetworkUtil.performThumb(UrlUtil.getUploadFileBucketName(url), UrlUtil.getUploadFileName(url), new SobrrResponseHandler());
				UrlUtil.convertUrlForChat(url);
				String replaceUrl = url;
				// If the returned URL contains the first host string, it is replaced with the
				// second before it is stored.
				if (url.contains("voice-bucket.example")) {
					replaceUrl = url.replace("voice-bucket.example", "audio.example");
				}
				message.setAttribute("remoteUrl", replaceUrl);
				// thumbnailUrl is the remote URL plus a frame suffix. The frame is rotated 270 for
				// the front camera, 90 for the back camera and 0 otherwise.
				if (message.getStringAttribute("video_camera", "").equals("front")) {
					message.setAttribute("thumbnailUrl", replaceUrl + UrlUtil.transformToSmallQiniuVideoFrameUrl(UrlUtil.getQiniuVideoFrameUrl(message.getStringAttribute("localUrl", ""), 270)));
				} else if (message.getStringAttribute("video_camera", "").equals("back")) {
					message.setAttribute("thumbnailUrl", replaceUrl + UrlUtil.transformToSmallQiniuVideoFrameUrl(UrlUtil.getQiniuVideoFrameUrl(message.getStringAttribute("localUrl", ""), 90)));
				} else {
					message.setAttribute("thumbnailUrl", replaceUrl + UrlUtil.transformToSmallQiniuVideoFrameUrl(UrlUtil.getQiniuVideoFrameUrl(message.getStringAttribute("localUrl", ""), 0)));
				}
				sendMessage(message);
			}

			@Override
			public void onFailed() {
				// Marks the message failed and redraws, so its resend control shows. resendMsg
				// then uploads again, since remoteUrl is still unset.
				message.status = EMMessage.Status.FAIL;
				SobrrMessageBanner.showErrorBanner(SobrrErrorType.Send_Chat_Fail_Error);
				messageList.refresh();
			}
		};
		videoUploadController.setUploadFileListener(uploadFileListener);
		videoUploadController.uploadFile(videoFile);
	}

	private void uploadVoice(final EMMessage message) {
		File audioFile = new File(message.getStringAttribute("localUrl", ""));
		UploadFileListener uploadFileListener = new UploadFileListener() {
			@Override
			public void onSuccess(String url) {
				UrlUtil.convertUrlForChat(url);
				// Once remoteUrl is set, a later resend skips the upload.
				message.setAttribute("remoteUrl", url);
				sendMessage(message);
			}

			@Override
			public void onFailed() {
				// On failure the message is marked failed and redrawn, so it can be resent.
				message.status = EMMessage.Status.FAIL;
				SobrrMessageBanner.showErrorBanner(SobrrErrorType.Send_Chat_Fail_Error);
				messageList.refresh();
			}
		};
		audioUploadController.setUploadFileListener(uploadFileListener);
		audioUploadController.uploadFile(audioFile);
	}

	private void uploadImage(final EMMessage message) {
		Bitmap bitmap;
		try {
			// Decodes the local file into a bitmap through the content resolver. A read failure
			// shows a banner and returns before any upload.
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse("file://" + message.getStringAttribute("localUrl", "")));
		} catch (IOException e) {
			e.printStackTrace();
			SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
			return;
		}
		UploadFileListener uploadFileListener = new UploadFileListener() {
			@Override
			public void onSuccess(String url) {
				// 做图片缩略图
				NetworkUtil.performThumb(UrlUtil.getUploadFileBucketName(url), UrlUtil.getUploadFileName(url), new SobrrResponseHandler());
				UrlUtil.convertUrlForChat(url);
				// Stores the uploaded URL, so a later resend skips the upload.
				message.setAttribute("remoteUrl", url);
				sendMessage(message);
			}

			@Override
			public void onFailed() {
				message.status = EMMessage.Status.FAIL;
				SobrrMessageBanner.showErrorBanner(SobrrErrorType.Send_Chat_Fail_Error);
				messageList.refresh();
			}
		};
		imageUploadController.setUploadFileListener(uploadFileListener);
		// Unlike voice and video, images are uploaded as a decoded bitmap, not as the raw file.
		imageUploadController.uploadImage(bitmap);
	}

	/**
	 * Each callback moves to the UI thread and finishes the screen only when the event concerns
	 * the open group.
	 */
	class MyGroupListener extends GroupListener {
		@Override
		public void onUserRemoved(final String groupId, String groupName) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (toChatUserIdString.equals(groupId)) {
						finish();
					}
				}
			});
		}

		@Override
		public void onGroupDestroy(final String groupId, String groupName) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (toChatUserIdString.equals(groupId)) {
						finish();
					}
				}
			});
		}
	}
}
