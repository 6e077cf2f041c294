/*
 * A fragment that shows the user's chat conversations from the EaseMob SDK, newest message first,
 * followed by recent contacts who have no messages yet. Tapping an item posts a SendChatEvent on
 * EventBus, long-pressing offers deletion, and a popup starts single or group chat selection.
 * fetchDataFromBackend pages through unread chats with a cursor and buffers them in chats.
 * loadData then turns each recent one into a locally saved, received EMMessage and announces it
 * with a sticky event. The host activity must be MainActivity, because loading and deleting cast
 * getActivity() to it.
 */
package com.vellanex.sobrr.base.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.MainActivity;
import com.vellanex.sobrr.base.activity.SelectMemberActivity;
import com.vellanex.sobrr.base.activity.SelectMultiMemberActivity;
import com.vellanex.sobrr.base.adapter.ChatListAdapter;
import com.vellanex.sobrr.base.callback.ChatFileDownloadCallback;
import com.vellanex.sobrr.base.component.ConversationExtFieldData;
import com.vellanex.sobrr.base.component.db_free.DBFreeChat;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.ChatController;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.emdir.EMChatUtil;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.enums.GoogleAnalyticsTrackerCategory;
import com.vellanex.sobrr.base.event.SendChatEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.DeviceUtil;
import com.vellanex.sobrr.base.util.FastJsonTool;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListFragment extends Fragment{
	
	private ListView listView;
	private PopupWindow popWindow;
	private LinearLayout chatSingleBtn;
	private RelativeLayout chatGroupBtn;
	
	/**
	 * Conversations as last loaded. It is rebuilt by initContentView and refresh, and it is the
	 * list initMsgDownloadStatusAndPreload walks.
	 */
	private List<EMConversation> conversationList = new ArrayList<EMConversation>();
	private ChatListAdapter adapter;
	/**
	 * Remote ids of backend chats already parsed, so a chat returned again on a later page or
	 * later fetch is skipped; this class never clears it.
	 */
	private Set<Long> chatsIdSet = new HashSet<Long>();
	/**
	 * Paging cursor sent with each getChats call. It starts empty and is replaced by the response
	 * cursor whenever a page contains items.
	 */
	private String cursor = "";
	/**
	 * Buffer of parsed backend chats, filled by fetchDataFromBackend and drained and cleared by
	 * loadData.
	 */
	public final List<DBFreeChat> chats = Collections.synchronizedList(new ArrayList<DBFreeChat>());
	/**
	 * Last message id handed out by convertMessage; it keeps generated ids strictly increasing.
	 */
	private long lastMsgId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps cursor, chatsIdSet and lastMsgId across configuration
		// changes instead of resetting them.
		setRetainInstance(true);

	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_list, null);
		// Clears ChatController's stored data every time the view is created, before the list is
		// built.
		ChatController.getInstance().deleteAll();
		// initContentView must run before initEvent, because initEvent attaches its listeners to
		// the listView it assigns.
		initContentView(view);
		initEvent();
		initPopupWindow();
		return view;
    }
	
	private void initContentView(View view) {
		listView = (ListView) view.findViewById(R.id.fragment_chat_list);
		// get conversation list
		conversationList.clear();
		// loadConversationList may delete conversations as a side effect, so this also prunes
		// stale chats.
		conversationList.addAll(loadConversationList());
		// preload files of received messages
		initMsgDownloadStatusAndPreload();
		adapter = new ChatListAdapter(getActivity());
		listView.setAdapter(adapter);
		// Clearing first keeps the adapter from holding items from an earlier load alongside the
		// new ones.
		adapter.clearData();
		adapter.addItems(conversationList);
		adapter.notifyDataSetChanged();
	}
	
	private void initEvent() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				sendClickTracker(GoogleAnalyticsTrackerCategory.ui_action,GoogleAnalyticsTrackerCategory.Action.button_press, "read currentReadingChat");
				EMConversation conversation = adapter.getItem(position);
				SendChatEvent sendChatEvent = null;
				// For a single chat the conversation user name is the member's numeric id, so it
				// is parsed with Long.valueOf to build the member.
				if (conversation.getType() == EMConversation.EMConversationType.Chat) {
					DBFreeMember member = MemberController.getInstance().createMember(Long.valueOf(conversation.getUserName()));
					sendChatEvent = new SendChatEvent(EMConstant.CHATTYPE_SINGLE, member);
				}else if (conversation.getType() == EMConversation.EMConversationType.GroupChat){
					// Group chats carry no member; the group id travels in userIdStr instead.
					sendChatEvent = new SendChatEvent(EMConstant.CHATTYPE_GROUP, null);
					sendChatEvent.userIdStr = conversation.getUserName();
					// The ext field is parsed into ConversationExtFieldData, or a fresh one is
					// used when parsing yields null. A tagged flag is cleared, and the result is
					// written back, so after a tap the ext field always holds a serialized
					// ConversationExtFieldData.
					ConversationExtFieldData extFieldData = FastJsonTool.getSingle(conversation.getExtField(), ConversationExtFieldData.class);
					if (extFieldData == null) {
						extFieldData = new ConversationExtFieldData();
					}else if (extFieldData.isTagged()) {
						// Important to unTag the chat item
						extFieldData.setTagged(false);
					}
					conversation.setExtField(FastJsonTool.createJsonString(extFieldData));
				}
				// Conversation types other than Chat and GroupChat leave the event null, so the
				// tap posts nothing.
				if (sendChatEvent != null) {
					EventBus.getDefault().post(sendChatEvent);
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				new AlertDialog.Builder(getActivity())
					    .setTitle(SobrrConstants.getSobrrString(R.string.long_click_option))
					    .setItems(R.array.chat_list_long_click_option, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the first option (index 0) acts; any other index just
								// closes the dialog.
								switch (which) {
								case 0:
									EMConversation tobeDeleteCons = adapter.getItem(position);
									// Deletes the conversation's files first, then the
									// conversation with its messages, then the recent-contact
									// entry, and finally asks MainActivity to redraw.
									SobrrActionUtil.getSobrrAppInstance().getEMHelper().deleteConversationFile(tobeDeleteCons);
									EMChatManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(), tobeDeleteCons.isGroup(), true);
									MemberController.getInstance().removeRecentContact(Long.valueOf(tobeDeleteCons.getUserName()));
									((MainActivity)getActivity()).refreshUIWithMessage();
									break;
								default:
									break;
								}
							}
						})
					    .setCancelable(true)
					    .show();
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
	}
	
	private void initPopupWindow(){
		// Focusable and outside-touchable with a background drawable, so touching outside the
		// popup dismisses it.
		popWindow = new PopupWindow(LayoutInflater.from(getActivity()).inflate(R.layout.fragment_chat_pop, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);
        popWindow.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.grey_darker)));
        popWindow.setAnimationStyle(R.style.Anim_PopWin_Right);
        
		chatSingleBtn = (LinearLayout) popWindow.getContentView().findViewById(R.id.fragment_chat_pop_single);
		chatGroupBtn = (RelativeLayout) popWindow.getContentView().findViewById(R.id.fragment_chat_pop_group);
		chatSingleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToSelectMemberActivity();
				popWindow.dismiss();
			}
		});
		
		chatGroupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent activityIntent = new Intent(getActivity(), SelectMultiMemberActivity.class);
				activityIntent.putExtra("titleText", getString(R.string.chat_group));
				ChatListFragment.this.startActivity(activityIntent);
				popWindow.dismiss();
			}
		});
		
		// Restores full window opacity on any dismissal, undoing the dimming that showPop applies.
		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
				params.alpha = 1f;
				getActivity().getWindow().setAttributes(params);
			}
		});
	}
	
	/**
	 * Does nothing until onCreateView has created the adapter. The group-refresh thread calls it
	 * through runOnUiThread.
	 */
	public void refresh(){
		if(adapter != null){
			conversationList.clear();
			conversationList.addAll(loadConversationList());
			adapter.clearData();
			adapter.addItems(conversationList);
			adapter.notifyDataSetChanged();
		}
	}
	
	private List<EMConversation> loadConversationList(){
		List<EMConversation> list = null;
		
		// Until the crew fragment has loaded friends, an empty list is returned and nothing is
		// pruned, since the friend set decides which chats get deleted.
		if (!((MainActivity)getActivity()).getCrewFragment().hasGetFriend) {
			list = new ArrayList<EMConversation>();
		}else {
			// get all conversations
			EMChatManager.getInstance().loadAllConversations();
			Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
			List<EMConversation> toBeDeleteConversation = new ArrayList<EMConversation>();
			// Iterates the Hashtable's values under its lock. Deletions are only collected here
			// and performed after the loop, not during iteration.
			synchronized (conversations) {
				for (EMConversation conversation:conversations.values()) {
					if (conversation.getType() == EMConversation.EMConversationType.Chat){
						// A single chat with someone who is neither a friend-related member nor
						// the user is deleted only when every message is acked and nothing is
						// unread. For example, one unacked message keeps it.
						if(!MemberController.getInstance().getFriendRelatedMembers().containsKey(Long.valueOf(conversation.getUserName()))
								&& !conversation.getUserName().equals(MemberController.getMyMemberIdStr())){//if user is not in friend group, delete it
							//check if all messages are acked
							boolean delete = true;
							for (EMMessage message:conversation.getAllMessages()) {
								if (!message.isAcked){
									delete = false;
									break;
								}
							}
							if (delete && conversation.getUnreadMsgCount() == 0) {
								toBeDeleteConversation.add(conversation);
							}
						}
					}else if (conversation.getType() == EMConversation.EMConversationType.GroupChat){
						// A group unknown locally is deleted. A known group with zero members is
						// fetched from the server on a background thread and stored, and the list
						// is refreshed on the UI thread if the fragment is still attached.
						final EMGroup group = EMGroupManager.getInstance().getGroup(conversation.getUserName());
						if (group == null) {
							toBeDeleteConversation.add(conversation);
						}else {
							if (group.getMembers().size() == 0) {
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										try {
											EMGroupManager.getInstance().createOrUpdateLocalGroup(EMGroupManager.getInstance().getGroupFromServer(group.getGroupId()));
											android.app.Activity activity = getActivity();
											if (activity != null) activity.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													if (getActivity() != null) refresh();
												}
											});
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
			
			for	(EMConversation conversation : toBeDeleteConversation) {
				SobrrActionUtil.getSobrrAppInstance().getEMHelper().deleteConversationFile(conversation);
				EMChatManager.getInstance().deleteConversation(conversation.getUserName(), conversation.isGroup(), true);
			}
			
			// Pairs each remaining conversation with its last message time. Empty conversations
			// get 0, so they sort after all others.
			List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
			synchronized (conversations) {
				for (EMConversation conversation:conversations.values()) {
					if (conversation.getMsgCount() != 0) {
						// using the latest message for sorting
						sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
					}else {
						sortList.add(new Pair<Long, EMConversation>(0l, conversation));
					}
				}
			}
			
			// If sorting throws, the exception is printed and the list keeps the table's iteration
			// order.
			try {
				sortConversationByLastChatTime(sortList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			list = new ArrayList<EMConversation>();
			Set<String> conversationIdSet = new HashSet<String>();
			for(Pair<Long, EMConversation> sortItem : sortList){
				list.add(sortItem.second);
				conversationIdSet.add(sortItem.second.getUserName());
			}
		
			// add recent contacts that have no conversation yet
			for (int i = 0 ; i < MemberController.getInstance().getRecentContacts().size(); i++) {
				String idStr = MemberController.getInstance().getRecentContacts().keyAt(i) + "";
				if (!conversationIdSet.contains(idStr)) {
					list.add(new EMConversation(idStr));
				}
			}
		
			// The recent-contact store is rebuilt from the final list, keeping only ids that map
			// to a friend-related member, and then saved.
			MemberController.getInstance().clearRecentContacts();
			for (EMConversation conversation : list) {
				DBFreeMember member = MemberController.getInstance().getFriendRelatedMemberByRemoteId(Long.valueOf(conversation.getUserName()));
				if (member != null) {
					MemberController.getInstance().addRecentContact(member.getRemote_id(), member);
				}
			}
			MemberController.getInstance().saveRecentContacts();
		}
		return list;
	}
	
	/**
	 * Sorts by time, largest first: when con2 is later it returns 1. For example, times 100, 300
	 * and 0 come out as 300, 100, 0. Collections.sort is stable, so equal times keep their order.
	 */
	private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
		Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
			@Override
			public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {
				if(con1.first.longValue() == con2.first.longValue()){
					return 0;
				}else if(con2.first > con1.first){
					return 1;
				}else{
					return -1;
				}
			}
		});
	}
	
	/**
	 * For each received image, audio or video message whose fileDownloadStatus is not 3, the
	 * status is reset to 0 and persisted. On Wi-Fi a download then starts on its own thread, and a
	 * success sets status 3 with the local path. Sent messages and other chat types are skipped.
	 */
	private void initMsgDownloadStatusAndPreload() {
		
		for (EMConversation conversation : conversationList) {
			for (final EMMessage message:conversation.getAllMessages()) {
				if (message.direct == EMMessage.Direct.SEND) {
					// if current message is send, no need to init its download status
					continue;
				}
				int chatType = message.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT);
				
				if (chatType != EMConstant.CHAT_TYPE_IMAGE
						&& chatType != EMConstant.CHAT_TYPE_AUDIO
						&& chatType != EMConstant.CHAT_TYPE_VIDEO) {
					// only need to init fileDownloadStatus for image, audio and video file
					continue;
				}
				
				int fileDownStatus = message.getIntAttribute("fileDownloadStatus", 0);
				
				if(fileDownStatus != 3){
					// not download success before
					message.setAttribute("fileDownloadStatus", 0);
					EMChatManager.getInstance().updateMessageBody(message);
					
					int chatDownloadType;
					// Maps the chat type to the download type passed to downloadChatFile: image 1,
					// audio 0, video 2.
					if (chatType == EMConstant.CHAT_TYPE_IMAGE) {
						chatDownloadType = 1;
					}else if (chatType == EMConstant.CHAT_TYPE_AUDIO) {
						chatDownloadType = 0;
					}else if (chatType == EMConstant.CHAT_TYPE_VIDEO) {
						chatDownloadType = 2;
					}else {
						continue;
					}
					// Without Wi-Fi the status stays 0 and no download starts; a later call to
					// this method retries.
					if (DeviceUtil.isWifiConnected()) {
						final int downloadType = chatDownloadType;
						new Thread(new Runnable() {
							@Override
							public void run() {
								NetworkUtil.downloadChatFile(EMChatUtil.getChatFileName(message), 
										message.getStringAttribute("remoteUrl", ""),
										downloadType,
										new ChatFileDownloadCallback() {
											
											@Override
											public void success() {
												// Success is recorded only if the file exists under
												// DOWNLOAD_FILE_PATH with the same name. A failure
												// leaves the status at 0.
												File completeFile = new File(EMConstant.DOWNLOAD_FILE_PATH, EMChatUtil.getChatFileName(message));
												if (completeFile.exists() && completeFile.isFile()) {
													int fileDownStatus = 3;
													// file already exist, record the local path
													message.setAttribute("fileDownloadStatus", fileDownStatus);
													message.setAttribute("localUrl", completeFile.getAbsolutePath());
													EMChatManager.getInstance().updateMessageBody(message);
												}
											}
											
											@Override
											public void failed() {
											}
										});
							}
						}).start();
					}
				}
			}
		}
	}
	
	/**
	 * Pins the popup to the top of the list, with x taken as the list's screen left plus its width
	 * minus popWindow.getWidth(). It always returns true.
	 */
	public boolean showPop(){
		int[] pp = new int[2];
		listView.getLocationOnScreen(pp);
		popWindow.showAtLocation(listView, Gravity.NO_GRAVITY, pp[0] + listView.getWidth() - popWindow.getWidth(), pp[1]);
		
        // popWindow背景半透明
		WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        // Dims the whole activity window to 40% opacity; the dismiss listener sets it back to 1.
        params.alpha = 0.4f;
		getActivity().getWindow().setAttributes(params);
		return true;
	}
	
	private void switchToSelectMemberActivity() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), SelectMemberActivity.class);
		intent.putExtra("selectMemberEventType", 0);
		this.startActivity(intent);
	}
	
	/**
	 * Send tracker event action
	 * @param category
	 * @param action
	 * @param label
	 */
	private void sendClickTracker(GoogleAnalyticsTrackerCategory category, GoogleAnalyticsTrackerCategory.Action action, String label){
		SobrrActionUtil.getSobrrAppInstance().sendTracker(category, action, label);
	}
    
    /**
     * Fetch unread chat messages from the backend page by page
     */
    public void fetchDataFromBackend() {
        // Each non-empty page stores its cursor, buffers new chats and calls this method again.
        // The first empty page ends the chain by calling loadData. An error response, a JSON
        // exception or a failure ends the chain without loadData, so buffered chats wait in chats
        // for a later run.
        NetworkUtil.getChats(cursor, new SobrrResponseHandler() {

            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) {
                // A sign-out that happens while a request is in flight stops the chain at the next
                // response.
                if (SobrrActionUtil.signOut) {
                    return;
                }
                if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                    try {
                        JSONArray responseArr = response.getJSONArray(NetworkConstants.BACKEND_CHATS);
                        if (responseArr.length() == 0) {
                            loadData();
                        } else {
                            // The cursor is saved before the items are parsed, so the recursive
                            // call asks for the following page.
                            cursor = response.getString(NetworkConstants.BACKEND_CURSOR);
                            for (int i = 0; i < responseArr.length(); i++) {
                                long remote_id = responseArr.getJSONObject(i).getLong(NetworkConstants.BACKEND_ID);
                                if (!chatsIdSet.contains(remote_id)) {
                                    chatsIdSet.add(remote_id);
                                    JSONObject json = responseArr.getJSONObject(i);
                                    JSONObject senderJson = json.getJSONObject(NetworkConstants.BACKEND_SENDER);

                                    Long member_remote_id = senderJson.getLong(NetworkConstants.BACKEND_ID);
                                    DBFreeMember m;
                                    // Reuses the known friend-related member when the sender is
                                    // one; otherwise a member is built from the sender JSON.
                                    if (MemberController.getInstance().getFriendRelatedMembers().containsKey(member_remote_id)) {
                                        m = MemberController.getInstance().getFriendRelatedMemberByRemoteId(member_remote_id);
                                    } else {
                                        m = MemberController.createMember(senderJson);
                                    }

                                    DBFreeChat chat = new DBFreeChat();
                                    chat.setRemote_id(json.getLong(NetworkConstants.BACKEND_ID));
                                    chat.setMember(m);
                                    chat.setIs_read(false);
                                    chat.setCreated_at(json.getLong(NetworkConstants.BACKEND_CREATEDAT));

                                    // related to convertMessage method
                                    short chatType = 1;

                                    String chatTypeStr = json.getString(NetworkConstants.BACKEND_CHAT_TYPE);
                                    String chatContent = json.getString(NetworkConstants.BACKEND_CHAT_CONTENT);
                                    if (chatTypeStr.equals(NetworkConstants.BACKEND_CHAT_TYPE_TEXT)) {
                                        // text
                                        chat.setText(chatContent);
                                    } else if (chatTypeStr.equals(NetworkConstants.BACKEND_CHAT_TYPE_IMAGE)) {
                                        // image
                                        chatType = 2;
                                        String chatDescription = json.getString(NetworkConstants.BACKEND_CHAT_DESCRIPTION);
                                        chat.setText(chatDescription);

                                        chat.setUrl(chatContent);
                                    } else if (chatTypeStr.equals(NetworkConstants.BACKEND_CHAT_TYPE_AUDIO)) {
                                        // voice
                                        chatType = 0;

                                        chat.setUrl(chatContent);
                                    } else if (chatTypeStr.equals(NetworkConstants.BACKEND_CHAT_TYPE_VIDEO)) {
                                        // video
                                        chatType = 3;
                                        String chatDescription = json.getString(NetworkConstants.BACKEND_CHAT_DESCRIPTION);
                                        chat.setText(chatDescription);

                                        chat.setUrl(chatContent);
                                    } else {
                                        Log.e("ChatController", "Unknown currentReadingChat type");
                                    }

                                    chat.setType(chatType);
                                    // Expired chats are not buffered, but their ids stay in
                                    // chatsIdSet, so they are never reconsidered.
                                    if (!chat.isExpired()) {
                                        // Inserting at index 0 puts later-parsed chats ahead of
                                        // earlier ones.
                                        chats.add(0, chat);
                                    }
                                }
                            }
                            fetchDataFromBackend();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void handleNormalFailure() {
            }
        });
    }
    
    public void loadData() {
        // Returns without touching the buffer when the fragment is detached, so the chats wait for
        // the next call.
        if (chats == null || getActivity() == null) return;

        for (DBFreeChat chat : chats) {
            // Only chats created within the last 24 hours become messages. All buffered chats,
            // older ones included, are then passed to clearChats and dropped.
            if (SobrrConstants.nowIsWithin24HrsAfterDate(chat.getCreated_at())) {
                convertMessage(chat);
            }
        }

        NetworkUtil.clearChats(chats);
        chats.clear();
    }

    private void convertMessage(DBFreeChat chat) {
        EMMessage message = null;

        // Every type is built as a text message. For media types the body is a placeholder, and
        // the chatType attribute carries the real kind. A text chat with empty text yields no
        // message.
        if (chat.getType() == 1) {
            if (!TextUtils.isEmpty(chat.getText())) {
                message = com.easemob.chat.EMMessage.createTxtSendMessage(chat.getText(),
                        "" + chat.getSender_remote_id());
            }

        } else if (chat.getType() == 2) {
            message = com.easemob.chat.EMMessage.createTxtSendMessage("not used", "" + chat.getSender_remote_id());//placeholder text
            message.setAttribute("chatType", EMConstant.CHAT_TYPE_IMAGE);
            message.setAttribute("remoteUrl", chat.getUrl());
            message.setAttribute("desc", chat.getText());

        } else if (chat.getType() == 0) {
            message = com.easemob.chat.EMMessage.createTxtSendMessage("not used", "" + chat.getSender_remote_id());//placeholder text
            message.setAttribute("chatType", EMConstant.CHAT_TYPE_AUDIO);
            message.setAttribute("remoteUrl", chat.getUrl());
            // Backend chats carry no audio length here, so the duration is fixed at 1.
            message.setAttribute("duration", 1);

        } else if (chat.getType() == 3) {
            message = com.easemob.chat.EMMessage.createTxtSendMessage("not used", "" + chat.getSender_remote_id());//placeholder text
            message.setAttribute("chatType", EMConstant.CHAT_TYPE_VIDEO);
            message.setAttribute("remoteUrl", chat.getUrl());
            message.setAttribute("desc", chat.getText());
            // The thumbnail URL is the video URL with the frame suffix from UrlUtil appended.
            message.setAttribute("thumbnailUrl", chat.getUrl() + UrlUtil.getQiniuVideoFrameUrl(null, 0));
        }

        if (message != null) {
            // Marked as received from the sender to the user, successful and unread. isAcked false
            // also keeps loadConversationList from deleting a non-friend's conversation that holds
            // this message.
            message.direct = EMMessage.Direct.RECEIVE;
            message.setFrom("" + chat.getSender_remote_id());
            message.setTo(MemberController.getMyMemberIdStr());
            message.status = EMMessage.Status.SUCCESS;
            // The message id is taken from the current time in milliseconds, moved forward when
            // needed so that each id is unique.
            lastMsgId = Math.max(System.currentTimeMillis(), lastMsgId + 1);
            // Worked example: two conversions in the same millisecond 1000 get ids 1000 and then
            // max(1000, 1001) = 1001.
            message.setMsgId("" + lastMsgId);
            // Backend created_at is in seconds; multiplying by 1000 gives the milliseconds
            // EMMessage expects.
            message.setMsgTime(chat.getCreated_at() * 1000L);//sending time;
            message.setListened(false);
            message.setDelivered(false);
            message.isAcked = false;
            message.setUnread(true);//not read yet

            //save the message locally
            EMChatManager.getInstance().saveMessage(message);

            EMNotifierEvent event = new EMNotifierEvent();
            event.setEvent(EMNotifierEvent.Event.EventNewMessage);
            event.setEventData(message);

            //need to re-check UI
            EventBus.getDefault().postSticky(event);
            initMsgDownloadStatusAndPreload();
        }
    }
}
