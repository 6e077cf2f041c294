/*
 * Builds the row for one text message. onInflateView picks the receive or send layout by the
 * message's direction, and onFindViewById looks up the text view. onSetUpView then fills the text
 * view and either acknowledges a received message or shows a sent message's state.
 */
package com.vellanex.sobrr.base.widget.chatrow;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;

/**
 * Row of a text message. A received text counts as read once it is shown: in a single chat the
 * sender is told, in a group it is only marked here.
 */
public class ChatRowText extends ChatRow {

	private TextView contentView;

	public ChatRowText(Context context, EMMessage message, int position, BaseAdapter adapter) {
		super(context, message, position, adapter);
	}

	@Override
	protected void onInflateView() {
		inflater.inflate(message.direct == EMMessage.Direct.RECEIVE ? R.layout.chat_row_receive_text : R.layout.chat_row_send_text, this);
	}

	@Override
	protected void onFindViewById() {
		contentView = (TextView) findViewById(R.id.chat_row_content);
	}

	@Override
	protected void onSetUpView() {
		contentView.setText(message.getBody() == null ? "" : message.getBody().getMessage());
		if (message.direct == EMMessage.Direct.RECEIVE) {
			if (!message.isAcked) {
				if (message.getChatType() == EMMessage.ChatType.Chat) {
					// isAcked is set only after the call returns, so a failed acknowledgement is
					// tried again the next time the row is set up.
					try {
						EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
						message.isAcked = true;
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
				} else {
					message.isAcked = true;
					EMChatManager.getInstance().updateMessageBody(message);
				}
			}
		} else {
			// A sent message shows the progress view while it is created or in progress, and the
			// status view only after it failed; otherwise both are gone.
			setMessageSendCallback();
			if (progressBar != null) {
				progressBar.setVisibility(message.status == EMMessage.Status.INPROGRESS || message.status == EMMessage.Status.CREATE
						? View.VISIBLE : View.GONE);
			}
			if (statusView != null) {
				statusView.setVisibility(message.status == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	protected void onUpdateView() {
		// Refreshing the whole list redraws every row, this one included, with the message's
		// current status.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onBubbleClick() {
	}
}
