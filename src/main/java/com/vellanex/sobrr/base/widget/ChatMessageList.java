package com.vellanex.sobrr.base.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.ChatMessageAdapter;
import com.vellanex.sobrr.base.widget.chatrow.CustomChatRowProvider;
import com.easemob.chat.EMMessage;

/**
 * The message list of a chat screen: a ListView of chat rows under a pull-to-load-older
 * SwipeRefreshLayout. Nothing shows until init() names the conversation.
 */
public class ChatMessageList extends RelativeLayout {

	/**
	 * Taps on a row's parts.
	 */
	public interface MessageListItemClickListener {
		void onResendClick(EMMessage message);

		/**
		 * @return true when the tap was handled, so the row does not handle it itself
		 */
		boolean onBubbleClick(EMMessage message);

		void onBubbleLongClick(EMMessage message);

		void onUserAvatarClick(String username);
	}

	/**
	 * Whether rows show the sender's avatar (group chats); read by init().
	 */
	public boolean showAvatar;

	private ListView listView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ChatMessageAdapter messageAdapter;

	public ChatMessageList(Context context) {
		super(context);
		init(context);
	}

	public ChatMessageList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ChatMessageList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.widget_chat_message_list, this);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.chat_message_list_swipe);
		listView = (ListView) findViewById(R.id.chat_message_list_view);
	}

	/**
	 * Shows the conversation with toChatUsername (a member id or a group id), scrolled to its
	 * newest message. chatType is 1 single, 2 group, 3 chat room.
	 */
	public void init(String toChatUsername, int chatType, CustomChatRowProvider customChatRowProvider) {
		messageAdapter = new ChatMessageAdapter(getContext(), toChatUsername, chatType, listView);
		messageAdapter.setShowAvatar(showAvatar);
		messageAdapter.setCustomChatRowProvider(customChatRowProvider);
		listView.setAdapter(messageAdapter);
		refreshSelectLast();
	}

	public void setItemClickListener(MessageListItemClickListener listener) {
		if (messageAdapter != null) {
			messageAdapter.setItemClickListener(listener);
		}
	}

	public void refresh() {
		if (messageAdapter != null) {
			messageAdapter.refresh();
		}
	}

	public void refreshSelectLast() {
		if (messageAdapter != null) {
			messageAdapter.refreshSelectLast();
		}
	}

	public void refreshSeekTo(int position) {
		if (messageAdapter != null) {
			messageAdapter.refreshSeekTo(position);
		}
	}

	/**
	 * The message shown at position, or null.
	 */
	public EMMessage getItem(int position) {
		return messageAdapter == null ? null : messageAdapter.getItem(position);
	}

	public ListView getListView() {
		return listView;
	}

	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return swipeRefreshLayout;
	}
}
