/*
 * Shows the messages of one chat conversation as rows of a ListView, building each row from the
 * message's "chatType" attribute and its direction. The refresh methods post what-codes to an
 * inner Handler. The Handler snapshots every message of the conversation into the messages array
 * and notifies the list. Select-last and seek-to requests are queued behind a refresh, so they
 * always see the new array. getItemViewType and createChatRow must agree on which row class a
 * message gets, because the list reuses a row only for another message of the same view type.
 */
package com.vellanex.sobrr.base.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.event.ChatUnReadLoadEvent;
import com.vellanex.sobrr.base.widget.ChatMessageList;
import com.vellanex.sobrr.base.widget.chatrow.ChatRow;
import com.vellanex.sobrr.base.widget.chatrow.ChatRowAudio;
import com.vellanex.sobrr.base.widget.chatrow.ChatRowGif;
import com.vellanex.sobrr.base.widget.chatrow.ChatRowImage;
import com.vellanex.sobrr.base.widget.chatrow.ChatRowShare;
import com.vellanex.sobrr.base.widget.chatrow.ChatRowSub;
import com.vellanex.sobrr.base.widget.chatrow.ChatRowText;
import com.vellanex.sobrr.base.widget.chatrow.ChatRowVideo;
import com.vellanex.sobrr.base.widget.chatrow.CustomChatRowProvider;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import de.greenrobot.event.EventBus;

public class ChatMessageAdapter extends BaseAdapter{
	private final static String TAG = "ChatMessageAdapter";

	private Context context;
	private ListView listView;
	private EMConversation conversation;
    private String toChatUsername;
	/**
	 * These three display settings are only stored here and exposed through getters for row
	 * classes to read; the adapter itself does not use them.
	 */
	private boolean showAvatar;
	private Drawable myBubbleBg;
	private Drawable otherBuddleBg;
	private CustomChatRowProvider customRowProvider;
	/**
	 * Passed to each row in setUpView on every bind, so set it before the list first draws.
	 */
	private ChatMessageList.MessageListItemClickListener itemClickListener;
    public int itemTypeCount;
	
	public ChatMessageAdapter(Context context, String username, int chatType,
			ListView listView) {
		this.context = context;
		this.listView = listView;

	    this.toChatUsername = username;
        conversation = EMChatManager.getInstance().getConversation(username);
	}
	
	/**
	 * Stays null until the first refresh message is handled, so getCount reports 0 until then.
	 */
	EMMessage[] messages = null;
    /**
     * -1 means no marker. Callers set a position; binding that row posts one unread event and
     * resets this to -1.
     */
    public int firstUnReadPosition = -1;

	/**
	 * Skips the send while a refresh is still queued, so a burst of calls rebuilds the array only
	 * once.
	 */
	public void refresh() {
		if (handler.hasMessages(HANDLER_MESSAGE_REFRESH_LIST)) {
			return;
		}
		Message msg = handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST);
		handler.sendMessage(msg);
	}

	/**
	 * The Handler runs messages in the order they were sent, so the select runs after the rebuild
	 * and uses the new message count.
	 */
	public void refreshSelectLast() {
		handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST));
		handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_SELECT_LAST));
	}

	/**
	 * The target position travels in arg1 and is read back when the seek message is handled.
	 */
	public void refreshSeekTo(int position) {
		handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST));
		Message msg = handler.obtainMessage(HANDLER_MESSAGE_SEEK_TO);
		msg.arg1 = position;
		handler.sendMessage(msg);
	}

	@Override
	public EMMessage getItem(int position) {
		// A position past the end, or any position before the first refresh, yields null instead
		// of throwing.
		if (messages != null && position < messages.length) {
			return messages[position];
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.length;
	}

	@Override
	public int getViewTypeCount() {
		// 不同的消息类型
		return customRowProvider == null || customRowProvider.getCustomChatRowTypeCount() <= 0 ? 18 : customRowProvider
				.getCustomChatRowTypeCount() + 18;
	}

	@Override
	public int getItemViewType(int position) {
		EMMessage message = getItem(position);

		if (message == null) {
			// -1 is the list's ignore type, so views returned for it are never recycled into other
			// positions.
			return -1;
		}
		
		// Shifting by 17 puts custom type 1 at id 18, the first slot after the built-in ids. A
		// custom type of 0 or less falls through to the built-in mapping.
		if (customRowProvider != null && customRowProvider.getCustomChatRowType(message) > 0) {
			return customRowProvider.getCustomChatRowType(message) + 17;
		}
		
		// A message without the attribute is treated as text, and createChatRow applies the same
		// default.
		int chatType = message.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT);

		if (chatType == EMConstant.CHAT_TYPE_TEXT) {
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT;
		}
		if (chatType == EMConstant.CHAT_TYPE_IMAGE) {
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE: MESSAGE_TYPE_SENT_IMAGE;
		}
		if (chatType == EMConstant.CHAT_TYPE_AUDIO) {
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE
					: MESSAGE_TYPE_SENT_VOICE;
		}
		if (chatType == EMConstant.CHAT_TYPE_VIDEO) {
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VIDEO
					: MESSAGE_TYPE_SENT_VIDEO;
		}
		if (chatType == EMConstant.CHAT_TYPE_NOTIFY) {
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_SUB
					: MESSAGE_TYPE_SENT_SUB;
		}
        if (chatType == EMConstant.CHAT_TYPE_SHARE) {
            // Share messages are split by subType into user, vibe and hashtag rows.
            // Any other subType, including a missing one, gives -1.
            int subType = message.getIntAttribute("subType", -1);
            switch (subType){
                case EMConstant.CHAT_TYPE_SHARE_TYPE_USER:
                    return message.direct == EMMessage.Direct.RECEIVE
                            ? MESSAGE_TYPE_RECV_SHARE_USER : MESSAGE_TYPE_SENT_SHARE_USER;
                case EMConstant.CHAT_TYPE_SHARE_TYPE_VIBE:
                    return message.direct == EMMessage.Direct.RECEIVE
                            ? MESSAGE_TYPE_RECV_SHARE_VIBE : MESSAGE_TYPE_SENT_SHARE_VIBE;
                case EMConstant.CHAT_TYPE_SHARE_TYPE_HASHTAG:
                    return message.direct == EMMessage.Direct.RECEIVE
                            ? MESSAGE_TYPE_RECV_SHARE_HASHTAG : MESSAGE_TYPE_SENT_SHARE_HASHTAG;
                default:
                    return -1;
            }
        }
        if(chatType == EMConstant.CHAT_TYPE_GIF){
            return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_GIF : MESSAGE_TYPE_SENT_GIF;
        }
		return -1;// invalid
	}

	private ChatRow createChatRow(Context context, EMMessage message, int position) {
		ChatRow chatRow = null;
		// A non-null custom row wins over every built-in row class.
		if (customRowProvider != null && customRowProvider.getCustomChatRow(message, position, this) != null) {
			return customRowProvider.getCustomChatRow(message, position, this);
		}
		int chatType = message.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT);
		switch (chatType) {
		case EMConstant.CHAT_TYPE_TEXT:
			chatRow = new ChatRowText(context, message, position, this);
			break;
		case EMConstant.CHAT_TYPE_IMAGE:
			chatRow = new ChatRowImage(context, message, position, this);
			break;
            case EMConstant.CHAT_TYPE_AUDIO:
                chatRow = new ChatRowAudio(context, message, position, this);
                break;
            case EMConstant.CHAT_TYPE_VIDEO:
                chatRow = new ChatRowVideo(context, message, position, this);
                break;
            case EMConstant.CHAT_TYPE_GIF:
                chatRow = new ChatRowGif(context, message, position, this);
                break;
            case EMConstant.CHAT_TYPE_NOTIFY:
                chatRow = new ChatRowSub(context, message, position, this);
                break;
            case EMConstant.CHAT_TYPE_SHARE:
                chatRow = new ChatRowShare(context, message, position, this);
                break;
            // An unknown chatType returns null, and getView then shows a blank placeholder for the
            // message.
            default:
                break;
        }
		return chatRow;
	}

	/**
	 * The ids below must stay distinct and within 0 to 17, because getViewTypeCount reserves
	 * exactly 18 built-in slots.
	 */
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_IMAGE = 2;
	private static final int MESSAGE_TYPE_SENT_VOICE = 4;

	private static final int MESSAGE_TYPE_SENT_VIDEO = 6;
	private static final int MESSAGE_TYPE_SENT_SUB = 8;

	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	private static final int MESSAGE_TYPE_RECV_IMAGE = 3;
	private static final int MESSAGE_TYPE_RECV_VOICE = 5;
	private static final int MESSAGE_TYPE_RECV_VIDEO = 7;
	private static final int MESSAGE_TYPE_RECV_SUB = 9;

    private static final int MESSAGE_TYPE_SENT_SHARE_USER = 10;
    private static final int MESSAGE_TYPE_RECV_SHARE_USER = 11;
    private static final int MESSAGE_TYPE_SENT_SHARE_VIBE = 12;
    private static final int MESSAGE_TYPE_RECV_SHARE_VIBE = 13;
    private static final int MESSAGE_TYPE_SENT_SHARE_HASHTAG = 14;
    private static final int MESSAGE_TYPE_RECV_SHARE_HASHTAG = 15;
    private static final int MESSAGE_TYPE_SENT_GIF = 16;
    private static final int MESSAGE_TYPE_RECV_GIF = 17;


	private static final int HANDLER_MESSAGE_REFRESH_LIST = 0;


	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that constructs
	 * the adapter. List updates therefore run on that thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		private void refreshList() {
			// A fresh array replaces the old one, so rows bound later read a stable snapshot even
			// if the conversation changes afterwards.
			messages = conversation.getAllMessages().toArray(new EMMessage[conversation.getAllMessages().size()]);
			for (int i = 0; i < messages.length; i++) {
				// 从SDK将消息加载到内存
				conversation.getMessage(i);
			}
			// Runs only after the array swap, so getCount and getItem already report the new
			// contents when the list redraws.
			notifyDataSetChanged();
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case HANDLER_MESSAGE_REFRESH_LIST:
				refreshList();
				break;

			case HANDLER_MESSAGE_SELECT_LAST:
                // The guard stops setSelection(-1) on an empty conversation.
                if (messages.length > 0) {
                    listView.setSelection(messages.length - 1);
                }
				break;

			case HANDLER_MESSAGE_SEEK_TO:
				int position = message.arg1;
                listView.setSelection(position);
				break;
			default:
				break;
			}
		}
	};

	private static final int HANDLER_MESSAGE_SELECT_LAST = 1;
	private static final int HANDLER_MESSAGE_SEEK_TO = 2;

    public String getToChatUsername() {
        return toChatUsername;
    }

	public boolean isShowAvatar() {
		return showAvatar;
	}

	public void setShowAvatar(boolean showAvatar) {
		this.showAvatar = showAvatar;
	}

	public Drawable getMyBubbleBg() {
		return myBubbleBg;
	}

	public void setMyBubbleBg(Drawable myBubbleBg) {
		this.myBubbleBg = myBubbleBg;
	}

	public Drawable getOtherBuddleBg() {
		return otherBuddleBg;
	}

	public void setOtherBuddleBg(Drawable otherBuddleBg) {
		this.otherBuddleBg = otherBuddleBg;
	}

    public void setItemClickListener(ChatMessageList.MessageListItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setCustomChatRowProvider(CustomChatRowProvider rowProvider){
        this.customRowProvider = rowProvider;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		EMMessage message = getItem(position);
		// A recycled view is kept as it is. Only a missing view triggers building a new row for
		// this message.
		if (convertView == null) {
			convertView = createChatRow(context, message, position);
		}
        // createChatRow returned null, so a blank view stands in and no binding is attempted.
        if (convertView == null) {
            convertView = getEmptyView();
        }else{
            ((ChatRow) convertView).setUpView(message, position, itemClickListener);
            // The event fires once, on the first bind of the marked row, because the marker is
            // reset immediately.
            if(position == firstUnReadPosition){
                EventBus.getDefault().postSticky(new ChatUnReadLoadEvent());
                firstUnReadPosition = -1;
            }
        }
		return convertView;
	}

	/**
	 * The placeholder is neither focusable nor clickable, so it does not take focus or touches
	 * from the list.
	 */
	private View getEmptyView() {
		View emptyPlaceholder = new View(context);
		emptyPlaceholder.setFocusable(false);
		emptyPlaceholder.setClickable(false);
		return emptyPlaceholder;
	}

}
