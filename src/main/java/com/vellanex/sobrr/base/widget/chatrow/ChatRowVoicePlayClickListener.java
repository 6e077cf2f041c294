/*
 * Handles taps on a voice message's icon. The three static fields record the one clip playing
 * across all rows, so a tap on any row first stops the recorded listener, which acts on its own
 * player and icon. playVoice prepares a MediaPlayer on the file named by the message's local-path
 * attribute, records itself in the static fields only once playback has started, and swaps the
 * still icon for an animation. stopPlayVoice undoes all of that and refreshes the list.
 */
package com.vellanex.sobrr.base.widget.chatrow;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.event.ChatVoiceCompletionEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Plays a voice message's file. One clip plays at a time: tapping the playing one stops it,
 * tapping another stops the first. A received clip counts as read once it plays, and a clip that
 * plays to its end posts ChatVoiceCompletionEvent.
 */
public class ChatRowVoicePlayClickListener implements View.OnClickListener {

	private static final String TAG = "VoicePlayClickListener";

	public static boolean isPlaying = false;
	public static ChatRowVoicePlayClickListener currentPlayListener = null;
	public static String playMsgId;

	private final EMMessage message;
	private final ImageView voiceIconView;
	private final BaseAdapter adapter;
	private MediaPlayer mediaPlayer;
	private AnimationDrawable voiceAnimation;

	public ChatRowVoicePlayClickListener(EMMessage message, ImageView voiceIconView, BaseAdapter adapter, Activity activity) {
		this.message = message;
		this.voiceIconView = voiceIconView;
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		if (isPlaying) {
			// The id is compared before stopping because stopPlayVoice clears playMsgId; a tap on
			// the clip that is playing only stops it.
			boolean same = message.getMsgId().equals(playMsgId);
			currentPlayListener.stopPlayVoice();
			if (same) {
				return;
			}
		}
		String path = message.getStringAttribute(EMConstant.CHAT_LOCAL_URL, "");
		// When the stored path does not name an existing file, only an error is logged.
		if (new File(path).isFile()) {
			playVoice(path);
		} else {
			EMLog.e(TAG, "file not exist");
		}
	}

	private void playVoice(String path) {
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			// prepare runs synchronously, so start follows at once; any failure releases the
			// player and leaves the static state untouched.
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Stopping first clears the static state before the event is posted to its
					// subscribers.
					stopPlayVoice();
					EventBus.getDefault().post(new ChatVoiceCompletionEvent(message));
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
			EMLog.e(TAG, "cannot play " + path + ": " + e.getMessage());
			mediaPlayer.release();
			mediaPlayer = null;
			return;
		}
		isPlaying = true;
		currentPlayListener = this;
		playMsgId = message.getMsgId();
		voiceIconView.setImageResource(message.direct == EMMessage.Direct.RECEIVE ? R.anim.voice_from_icon : R.anim.voice_to_icon);
		// getDrawable returns the drawable built from the resource set just above, and this cast
		// expects it to be an AnimationDrawable.
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();

		// The clip is marked listened. As in the text row, it is acknowledged to the sender in a
		// single chat and only marked in a group; a failed acknowledgement leaves isAcked false,
		// so the next play tries again.
		if (message.direct == EMMessage.Direct.RECEIVE && !message.isAcked) {
			message.setListened(true);
			if (message.getChatType() == EMMessage.ChatType.Chat) {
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
			// The unread dot goes.
			adapter.notifyDataSetChanged();
		}
	}

	public void stopPlayVoice() {
		if (voiceAnimation != null) {
			voiceAnimation.stop();
		}
		voiceIconView.setImageResource(message.direct == EMMessage.Direct.RECEIVE
				? R.drawable.chat_receive_voice_playing : R.drawable.chat_send_voice_playing);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isPlaying = false;
		playMsgId = null;
		currentPlayListener = null;
		adapter.notifyDataSetChanged();
	}
}
