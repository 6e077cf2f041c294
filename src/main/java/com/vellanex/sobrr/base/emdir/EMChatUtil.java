package com.vellanex.sobrr.base.emdir;

import android.net.Uri;
import android.text.TextUtils;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for chat messages: the name of a message's downloaded file, time stamps, the one-line
 * digest of a message, and burning read messages.
 */
public class EMChatUtil {

	/**
	 * The name a received file gets in EMConstant.DOWNLOAD_FILE_PATH, from the message id and the
	 * remote file's extension, e.g. "chat_1441234567890123456.jpg".
	 */
	public static String getChatFileName(EMMessage message) {
		String extension = "";
		String path = Uri.parse(message.getStringAttribute(EMConstant.CHAT_REMOTE_URL, "")).getLastPathSegment();
		if (path != null && path.lastIndexOf('.') > 0) {
			extension = path.substring(path.lastIndexOf('.'));
		} else {
			int chatType = message.getIntAttribute(EMConstant.CHAT_TYPE, EMConstant.CHAT_TYPE_TEXT);
			if (chatType == EMConstant.CHAT_TYPE_IMAGE) {
				extension = ".jpg";
			} else if (chatType == EMConstant.CHAT_TYPE_AUDIO) {
				extension = ".m4a";
			} else if (chatType == EMConstant.CHAT_TYPE_VIDEO) {
				extension = ".mp4";
			}
		}
		return "chat_" + message.getMsgId() + extension;
	}

	/**
	 * "14:05" today, "03-21 14:05" this year, else "2014-03-21 14:05".
	 */
	public static String getTimestampString(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		String pattern;
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd HH:mm";
		} else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MM-dd HH:mm";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * Chats last 24 hours: a message older than that, once read (a sent one once the receiver
	 * read it) and not saved by the user, is deleted with its files.
	 */
	public static void burnAfterReading(EMConversation conversation) {
		List<EMMessage> burnt = new ArrayList<EMMessage>();
		for (EMMessage message : conversation.getAllMessages()) {
			if (message.isAcked
					&& !message.getBooleanAttribute(EMConstant.CHAT_SAVE, false)
					&& !SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() / 1000)) {
				burnt.add(message);
			}
		}
		for (EMMessage message : burnt) {
			SobrrActionUtil.getSobrrAppInstance().getEMHelper().deleteMessageFile(message);
			conversation.removeMessage(message.getMsgId());
		}
	}

	/**
	 * One line saying what the message holds: its text, or the kind of thing it carries.
	 */
	public static String getMessageDigest(EMMessage message) {
		int subType = message.getIntAttribute(EMConstant.CHAT_TYPE_SUB_TYPE, EMConstant.CHAT_TYPE_NULL);
		switch (message.getIntAttribute(EMConstant.CHAT_TYPE, EMConstant.CHAT_TYPE_TEXT)) {
			case EMConstant.CHAT_TYPE_TEXT:
				return message.getBody() == null ? "" : message.getBody().getMessage();
			case EMConstant.CHAT_TYPE_IMAGE:
				return SobrrConstants.getSobrrString(R.string.photo);
			case EMConstant.CHAT_TYPE_AUDIO:
				return SobrrConstants.getSobrrString(R.string.chat_voice);
			case EMConstant.CHAT_TYPE_VIDEO:
				return SobrrConstants.getSobrrString(R.string.video);
			case EMConstant.CHAT_TYPE_GIF:
				return SobrrConstants.getSobrrString(R.string.gif);
			case EMConstant.CHAT_TYPE_SHARE:
				if (subType == EMConstant.CHAT_TYPE_SHARE_TYPE_USER) {
					return SobrrConstants.getSobrrString(R.string.chat_share_profile);
				} else if (subType == EMConstant.CHAT_TYPE_SHARE_TYPE_VIBE) {
					return SobrrConstants.getSobrrString(R.string.chat_share_vibe);
				}
				return SobrrConstants.getSobrrString(R.string.hashtag);
			case EMConstant.CHAT_TYPE_NOTIFY:
				if (subType == EMConstant.CHAT_TYPE_NOTIFY_SUB_TYPE_PRAISE) {
					return SobrrConstants.getSobrrString(R.string.cheer);
				}
				return SobrrConstants.getSobrrString(R.string.group_chat);
			default:
				return "";
		}
	}
}
