package com.vellanex.sobrr.base.widget.chatrow;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

/**
 * Base of the rows whose message carries a file (voice, image, video, share): the send state
 * shows in the progress icon, the resend icon and the upload percentage.
 */
public abstract class ChatRowFile extends ChatRow {

	public ChatRowFile(Context context, EMMessage message, int position, BaseAdapter adapter) {
		super(context, message, position, adapter);
	}

	/**
	 * The whole list is redrawn, so the row shows the message's new state.
	 */
	@Override
	protected void onUpdateView() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Follows a sent message's status: in progress shows the progress icon, failed the resend
	 * icon.
	 */
	protected void handleSendMessage() {
		setMessageSendCallback();
		boolean inProgress = message.status == EMMessage.Status.INPROGRESS || message.status == EMMessage.Status.CREATE;
		if (progressBar != null) {
			progressBar.setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
		}
		if (percentageView != null) {
			percentageView.setVisibility(message.status == EMMessage.Status.INPROGRESS ? View.VISIBLE : View.INVISIBLE);
		}
		if (statusView != null) {
			statusView.setVisibility(message.status == EMMessage.Status.FAIL ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
