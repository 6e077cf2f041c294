/*
 * Renders one video message in a chat list and handles taps on it. The layout depends on whether
 * the message was sent or received. The preview is a frame grabbed from the local file when it
 * exists and the message is under 24 hours old; otherwise a thumbnail URL is loaded through
 * Picasso. Taps either open ChatShowActivity or, for a received video not yet on disk, start a
 * background download. The download callback then records progress and the outcome in the
 * message's "fileDownloadStatus" and "localUrl" attributes and refreshes the adapter, so the next
 * onSetUpView call shows the new state.
 */
package com.vellanex.sobrr.base.widget.chatrow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.ChatActivity;
import com.vellanex.sobrr.base.activity.ChatShowActivity;
import com.vellanex.sobrr.base.callback.ChatFileDownloadCallback;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.emdir.EMChatUtil;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;

import java.io.File;

/**
 * Video row built on ChatRowFile. The percentage, progress and status views, inflater, adapter and
 * activity it uses come from the superclass.
 */
public class ChatRowVideo extends ChatRowFile {
	
	/**
	 * Views looked up in onFindViewById. shieldImage is null-checked only on the send path.
	 */
	private ImageView imageView;
	private TextView descText;
	private ImageView playButton;
	private ImageView shieldImage;
	
	public ChatRowVideo(Context context, EMMessage message, int position, BaseAdapter adapter) {
		super(context, message, position, adapter);
	}

	@Override
	protected void onInflateView() {
		// Received and sent videos use different layouts. onFindViewById expects the matching ids
		// in whichever layout was inflated.
		inflater.inflate(message.direct == EMMessage.Direct.RECEIVE ? R.layout.chat_row_receive_video : R.layout.chat_row_send_video, this);
	}

	@Override
    protected void onFindViewById() {
        percentageView = (TextView) findViewById(R.id.chat_row_percentage);
        imageView = (ImageView) findViewById(R.id.chat_row_video);
        descText = (TextView) findViewById(R.id.chat_row_video_desc);
        playButton = (ImageView) findViewById(R.id.chat_row_video_play);
        shieldImage = (ImageView) findViewById(R.id.chat_row_shield);
    }
	
	@Override
	protected void onSetUpView() {
		// An empty or missing "desc" attribute hides the caption instead of showing blank text.
		String desc = message.getStringAttribute("desc", "");
		if (TextUtils.isEmpty(desc)) {
			descText.setVisibility(View.GONE);
		} else {
			descText.setVisibility(View.VISIBLE);
			descText.setText(desc);
		}
		if (message.direct == EMMessage.Direct.RECEIVE) {

            if (message.isAcked){
                shieldImage.setVisibility(View.VISIBLE);
            }else{
                shieldImage.setVisibility(View.GONE);
            }

            // unread messages older than 24 hours are marked as read
            if (message.isAcked == false) {
                // getMsgTime is divided by 1000 before the 24-hour check, e.g. 1,700,000,000,000
                // becomes 1,700,000,000. A one-to-one chat sends a read ack to the server; if that
                // throws, isAcked stays false, so the ack is tried again on the next bind. Other
                // chat types only set the flag and persist it locally.
                if (!SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() / 1000)) {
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
                }
            }

			// While the video is still arriving, the play button is hidden and a receive callback
			// is attached so progress can be shown.
			if (message.status == EMMessage.Status.INPROGRESS) {
				playButton.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				setMessageReceiveCallback();
			} else {
				progressBar.setVisibility(View.GONE);
				percentageView.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
					// A status of 3 means a completed download, as set by the callback's success
					// method. Even then, the local frame is used only while the message is within
					// 24 hours.
					int status = this.message.getIntAttribute("fileDownloadStatus", 0);
				if (status == 3) { //file already downloaded
					File file = new File(message.getStringAttribute("localUrl", ""));
					if (file.exists() && file.isFile() && SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() /1000)) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
						try {
						if (!TextUtils.isEmpty(message.getStringAttribute("localUrl", ""))) {
                            mmr.setDataSource(message.getStringAttribute("localUrl", ""));
                            Bitmap thumbBitmap = mmr.getFrameAtTime();
                            if (thumbBitmap != null) {
                                imageView.setImageBitmap(thumbBitmap);
                                // Returning here skips the remote thumbnail load. The finally
                                // block still releases the retriever. If getFrameAtTime returns
                                // null, the code falls through to the URL path.
                                return;
                            }
                        }
						} finally {
							releaseRetriever(mmr);
						}
					}
				}

                // Within 24 hours an explicit "thumbnailUrl" is preferred. Failing that, the
                // frame-URL suffix from UrlUtil is appended to "remoteUrl". Older messages load
                // the URL that convertChatThumbUrlForExpire builds from "remoteUrl".
                if(SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() / 1000)){
                    String thumbnailUrl = "";
                    if (!TextUtils.isEmpty(message.getStringAttribute("thumbnailUrl", ""))) {
                        thumbnailUrl = message.getStringAttribute("thumbnailUrl", "");
                    } else {
                        thumbnailUrl = message.getStringAttribute("remoteUrl", "") + UrlUtil.getQiniuVideoFrameUrl(null, 0);
                    }
                    SobrrActionUtil.getPicassoInstance().load(thumbnailUrl).placeholder(R.drawable.chat_image_holder).into(imageView);
                } else {
                    SobrrActionUtil.getPicassoInstance().load(UrlUtil.convertChatThumbUrlForExpire(message.getStringAttribute("remoteUrl", ""))).placeholder(R.drawable.chat_image_holder).into(imageView);
                }
			}
		} else if (message.direct == EMMessage.Direct.SEND) { //sent messages
			if(shieldImage != null){
				// "chat_read" is set to true by onBubbleClick when the sender taps their own
				// video, so the shield shows from then on.
				if(!message.getBooleanAttribute("chat_read", false)){
					shieldImage.setVisibility(View.GONE);
				}else{
					shieldImage.setVisibility(View.VISIBLE);
				}
			}
			playButton.setVisibility(View.VISIBLE);
			File file = new File(message.getStringAttribute("localUrl", ""));
			// Same rule as on the receive side: use a local frame only when the file exists and
			// the message is under 24 hours old, otherwise use the converted remote thumbnail.
			if (file.exists() && file.isFile() && SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() /1000)) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                mmr.setDataSource(file.getAbsolutePath());
                imageView.setImageBitmap(mmr.getFrameAtTime());
                } finally {
                    releaseRetriever(mmr);
                }
            } else {
				SobrrActionUtil.getPicassoInstance().load(UrlUtil.convertChatThumbUrlForExpire(message.getStringAttribute("remoteUrl", ""))).placeholder(R.drawable.chat_image_holder).into(imageView);
            }
			// Send-state views are set last, after the preview, so the progress bar and play
			// button reflect the current send status.
			handleSendMessage();
		}
		
	}

	@Override
	protected void handleSendMessage() {
		// The send callback is attached before the views are set. Any status other than SUCCESS or
		// FAIL is treated like INPROGRESS.
		setMessageSendCallback();
		switch (message.status) {
		case SUCCESS:
            progressBar.setVisibility(View.INVISIBLE);
			playButton.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.INVISIBLE);
			break;
		case FAIL:
            progressBar.setVisibility(View.INVISIBLE);
			playButton.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.VISIBLE);
			break;
		case INPROGRESS:
			progressBar.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.INVISIBLE);
			statusView.setVisibility(View.INVISIBLE);
			break;
		default:
			progressBar.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.INVISIBLE);
			statusView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Exceptions from release are caught and printed so they cannot escape the finally blocks in
	 * onSetUpView.
	 */
	private static void releaseRetriever(MediaMetadataRetriever mmr) {
		try {
			mmr.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onUpdateView() {
		// Adds nothing beyond the superclass update.
		super.onUpdateView();
	}
	
	@Override
	protected void onBubbleClick() {
		// An already acked received video opens the viewer only within 24 hours; after that, a tap
		// does nothing.
		if (message.direct == EMMessage.Direct.RECEIVE) {

            if (message.isAcked == true) {

                if(SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() / 1000)) {
                    Intent intent = new Intent(context, ChatShowActivity.class);
                    intent.putExtra("showMsg", message);
                    intent.putExtra("isFirst", 1);
                    context.startActivity(intent);
                }
            } else {

                String st = getResources().getString(R.string.file_downloading);

                // This branch steps through the download states: 3 opens the viewer, 2 shows the
                // "downloading" banner, 1 only moves to 2, and 0 or 4 start a download.
                int status = message.getIntAttribute("fileDownloadStatus", 0);
                if (status == 3) { //file already downloaded
                    File file = new File(message.getStringAttribute("localUrl", ""));

                    if (file.exists() && file.isFile() && SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() / 1000)) {
                        Intent intent = new Intent(context, ChatShowActivity.class);
                        intent.putExtra("showMsg", message);
                        intent.putExtra("isFirst", 2);
                        context.startActivity(intent);
                    } else if (!SobrrConstants.nowIsWithin24HrsAfterDate(message.getMsgTime() / 1000)) {
                        Intent intent = new Intent(context, ChatShowActivity.class);
                        intent.putExtra("showMsg", message);
                        intent.putExtra("isFirst", 2);
                        context.startActivity(intent);
                    } else {
                        EMLog.e(TAG, "file not exist");
                    }
                } else if (status == 2) {

                    SobrrMessageBanner.showMessageBanner(st);

                } else if (status == 1) {
                    message.setAttribute("fileDownloadStatus", 2);

                } else if (status == 4 || status == 0) {
                    // The status is set to 2 before the thread starts, so a second tap while the
                    // download runs only shows the banner. The download runs on a new thread and
                    // reports back through callback.
                    message.setAttribute("fileDownloadStatus", 2);
                    new Thread(new Runnable() {

                        public void run() {
                            NetworkUtil.downloadChatFile(EMChatUtil.getChatFileName(message), message.getStringAttribute("remoteUrl", ""), 2, callback);
                        }
                    }).start();
                }


            }
		}
		else{
            // The sender's tap is persisted as "chat_read" before the file check, so it is
            // recorded even when the local file is gone.
            message.setAttribute("chat_read", true);
            EMChatManager.getInstance().updateMessageBody(message);
            File file = new File(message.getStringAttribute("localUrl",""));
            if (file.exists() && file.isFile()) {
                Intent intent = new Intent(context, ChatShowActivity.class);
                intent.putExtra("showMsg", message);
                intent.putExtra("isFirst", 2);
                context.startActivity(intent);
            } else {
                EMLog.e(TAG, "file not exist");


            }
            }
	}
	
    /**
     * Every method posts its view changes through runOnUiThread. This requires getContext() to
     * return an Activity; otherwise the cast throws ClassCastException.
     */
    private ChatFileDownloadCallback callback = new ChatFileDownloadCallback(){

        @Override
        public void success() {
            
            // set file location in attributes
            File file = new File(EMConstant.DOWNLOAD_FILE_PATH, EMChatUtil.getChatFileName(message));
            // Success is trusted only if the file really exists under DOWNLOAD_FILE_PATH.
            // Otherwise the status becomes 4, so the next tap retries the download.
            if (file.exists() && file.isFile()) {
                message.setAttribute("fileDownloadStatus", 3);
                message.setAttribute("localUrl", file.getAbsolutePath());
                EMChatManager.getInstance().updateMessageBody(message);
            } else {
                message.setAttribute("fileDownloadStatus", 4);
            }
                    
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                public void run() {

                    if (percentageView != null) {
                        percentageView.setVisibility(View.GONE);
                    }
                // Refreshing the adapter rebinds the rows, so onSetUpView sees status 3 and draws
                // the local frame.
                adapter.notifyDataSetChanged();
                }
            });

            if(activity!=null){
                // The viewer opens automatically only if this message is the one last clicked in
                // ChatActivity, so downloads finishing in the background do not pop up screens.
                if(((ChatActivity)activity).lastClickMsgId.equals(message.getMsgId())){
                    Intent intent = new Intent(context, ChatShowActivity.class);
                    intent.putExtra("showMsg", message);
                    if(context != null){
                        context.startActivity(intent);
                    }

                }
            }
        }

        @Override
        public void failed() {
                    // Status 4 lets a later tap start the download again through the 0-or-4
                    // branch.
                    message.setAttribute("fileDownloadStatus", 4);
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    public void run() {

                        if (percentageView != null) {
                            percentageView.setVisibility(View.GONE);
                        }
                    adapter.notifyDataSetChanged();
                    }
                });
            }

        @Override
        public void onProgress(final int degree) {

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    public void run() {

                        if (percentageView != null) {
                            percentageView.setVisibility(View.VISIBLE);
                            percentageView.setText(degree + "%");
                        }
                    }
                });
            }
        
    };
}
