/*
 * An outgoing chat that adds local media and a receiver list to DBFreeChat. uploadToBackend
 * branches on the chat type: image, audio and video are first uploaded through
 * UploadFileController, and when the upload succeeds the returned url is stored and the chat is
 * sent through NetworkUtil. Text is sent at once. After the switch every receiver is added to the
 * recent contacts.
 */
package com.vellanex.sobrr.base.component;

import android.graphics.Bitmap;

import com.vellanex.sobrr.base.callback.UploadFileListener;
import com.vellanex.sobrr.base.component.db_free.DBFreeChat;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.controller.ChatController;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.controller.UploadFileController;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.UploadType;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

import java.io.File;
import java.util.ArrayList;

public class SendChat extends DBFreeChat {
	/**
	 * Set to true by the default upload listener when an upload fails.
	 */
	private Boolean failed = false;
	private Bitmap image;
	private File audioFile;
	private File videoFile;
	
	/**
	 * addReceiver keeps nulls and duplicates out of this list.
	 */
	private ArrayList<DBFreeMember> chatRecieverList = new ArrayList<DBFreeMember>();

	public Boolean getFailed() {
		return failed;
	}

	public void setFailed(Boolean failed) {
		this.failed = failed;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public File getAudioFile() {
		return audioFile;
	}

	public void setAudioFile(File audioFile) {
		this.audioFile = audioFile;
	}
	
	public File getVideoFile() {
		return videoFile;
	}

	public void setVideoFile(File vf) {
		this.videoFile = vf;
	}

	public ArrayList<DBFreeMember> getChatRecieverList() {
		return chatRecieverList;
	}

	/**
	 * Returns false for null or for a member already in the list (contains uses the member's
	 * equals); otherwise returns the result of add.
	 */
	public boolean addReceiver(DBFreeMember member) {
		if (member == null)
			return false;
		if (chatRecieverList.contains(member))
			return false; //already a receiver
		return chatRecieverList.add(member);	
	}
	
	public boolean removeReceiver(DBFreeMember member) {
		return chatRecieverList.remove(member);
	}
	
	/**
	 * A non-null listener replaces the default one, and only the default listener stores the url
	 * and sends the chat, so a custom listener must do both itself. If the media is missing (null
	 * image, or a null or absent file), or the type is not 0 to 3, nothing is sent and failed
	 * stays false.
	 */
	public void uploadToBackend(final SobrrResponseHandler chatSobrrResponseHandler, UploadFileListener listener) {
		// chat types: 0 audio, 1 text, 2 image, 3 video
		switch (this.getType()) {
		case 2:
			if (this.image != null) {
				UploadFileController fuc = new UploadFileController(
						UploadType.Vibe);
				// On success the url is stored before sendChat is called, so the chat is sent with
				// its media url. On failure the chat is marked failed, handed to ChatController's
				// failed list and an error banner is shown.
				fuc.setUploadFileListener(listener == null ? new UploadFileListener() {
					@Override
					public void onSuccess(String url) {
						SendChat.this.setUrl(url);
						NetworkUtil.sendChat(SendChat.this,
								chatSobrrResponseHandler);
					}

					@Override
					public void onFailed() {
						SendChat.this.setFailed(true);
						ChatController.getInstance().addFailChat(
								SendChat.this);
						SobrrMessageBanner.showErrorBanner(SobrrErrorType.Send_Chat_Fail_Error);
					}
				} : listener);
				fuc.uploadImage(this.image);
			}
			break;
		case 0:
			if (audioFile != null && audioFile.exists()) {
				UploadFileController fuc = new UploadFileController(
						UploadType.Audio);
				fuc.setUploadFileListener(listener == null ? new UploadFileListener() {
					@Override
					public void onSuccess(String url) {
						SendChat.this.setUrl(url);
						NetworkUtil.sendChat(SendChat.this,
								chatSobrrResponseHandler);
					}

					@Override
					public void onFailed() {
						SendChat.this.setFailed(true);
						ChatController.getInstance().addFailChat(
								SendChat.this);
						SobrrMessageBanner.showErrorBanner(SobrrErrorType.Send_Chat_Fail_Error);
					}
				} : listener);
				fuc.uploadFile(this.audioFile);
			}
			break;
		case 3:
			if (videoFile != null && videoFile.exists()) {
				UploadFileController fuc = new UploadFileController(
						UploadType.Video);
				fuc.setUploadFileListener(listener == null ? new UploadFileListener() {
					@Override
					public void onSuccess(String url) {
						SendChat.this.setUrl(url);
						NetworkUtil.sendChat(SendChat.this,
								chatSobrrResponseHandler);
					}

					@Override
					public void onFailed() {
						SendChat.this.setFailed(true);
						ChatController.getInstance().addFailChat(
								SendChat.this);
						SobrrMessageBanner.showErrorBanner(SobrrErrorType.Send_Chat_Fail_Error);
					}
				} : listener);
				fuc.uploadFile(this.videoFile);
			}
			break;
		case 1:
			NetworkUtil.sendChat(SendChat.this, chatSobrrResponseHandler);
			break;
		}

		// Runs after every branch, including when nothing was uploaded or sent.
		updateRecentChatContact();
	}

	private void updateRecentChatContact() {
		// recent contact update;
		for (DBFreeMember m : this.getChatRecieverList()) {
			// Each receiver is registered under its remote id.
			MemberController.getInstance().addRecentContact(m.getRemote_id(), m);
		}
	}
}
