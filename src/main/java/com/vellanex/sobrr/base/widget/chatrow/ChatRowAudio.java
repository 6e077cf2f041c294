/*
 * Shows a voice message row. It chooses a send or receive layout, prints the duration and widens
 * the row to match it, animates the icon while this message is the one playing, and shows a red
 * dot on unacked received clips. Received clips are downloaded when the user taps them. The
 * "fileDownloadStatus" attribute tracks the state: 0 or 4 start a download, 2 means one is
 * running, 3 means done with "localUrl" set. Playback in both directions goes through
 * ChatRowVoicePlayClickListener, and its static playMsgId and isPlaying decide whether the row
 * animates. Sent clips finish in the parent's handleSendMessage.
 */
package com.vellanex.sobrr.base.widget.chatrow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.callback.ChatFileDownloadCallback;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.emdir.EMChatUtil;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.util.EMLog;

import java.io.File;

public class ChatRowAudio extends ChatRowFile{
    /**
     * 未读标记红点
     */
    private ImageView unreadRedDot;
    /**
     * 语音播放状态图标
     */
    private ImageView audioImageView;
    /**
     * 显示音频文件可供播放时长
     */
    private TextView audioLengthView;

    /**
     * The parent constructor has already called onInflateView and onFindViewById, so the view
     * fields are set by the time this body runs.
     */
    public ChatRowAudio(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        super(cxt, message, position, adapter);
    }
	
	@Override
    protected void onInflateView() {
        // message.direct is usable here because the parent assigns message before it inflates.
        inflater.inflate((message.direct == EMMessage.Direct.RECEIVE ? R.layout.chat_row_receive_audio : R.layout.chat_row_send_audio), this);
    }
	
	@Override
    protected void onFindViewById() {
        // percentageView is a parent field. Filling it here lets both the parent's status
        // callbacks and this class's download callback write progress into it.
        percentageView = (TextView) findViewById(R.id.chat_row_percentage);
        audioImageView = (ImageView) findViewById(R.id.chat_row_audio);
        audioLengthView = (TextView) findViewById(R.id.chat_row_audio_length);
        unreadRedDot = (ImageView) findViewById(R.id.chat_row_unread);
	}

    @Override
    protected void onSetUpView() {
        // The icon's margin grows by 4 dp per unit of duration. For example, a duration of 5 shows
        // 5" and adds dpToPixels(20), on the right for received clips and on the left for sent
        // ones.
        int length = message.getIntAttribute("duration",0);
        if(length > 0){
            audioLengthView.setText(length + "\"");
            audioLengthView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) audioImageView.getLayoutParams();
            if (message.direct == EMMessage.Direct.RECEIVE) {
                params.setMargins(0 , 0, (int)SobrrConstants.dpToPixels(length * 4), 0);
            } else {
                params.setMargins((int)SobrrConstants.dpToPixels(length * 4), 0, 0, 0);
            }
        }else{
            // Margins are reset because a reused row may still hold the spacing of a longer clip.
            audioLengthView.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) audioImageView.getLayoutParams();
            params.setMargins(0 , 0, 0, 0);
        }

        // 当前语音正在播放时显示播放动画
		if (ChatRowVoicePlayClickListener.playMsgId != null
                && ChatRowVoicePlayClickListener.playMsgId.equals(message.getMsgId())
                && ChatRowVoicePlayClickListener.isPlaying) {

            // Reached only when this message is the one marked as playing, so a row that is
            // rebound mid-playback keeps animating. The red dot is hidden because the clip is
            // being heard.
            if (message.direct == EMMessage.Direct.RECEIVE) {
				audioImageView.setImageResource(R.anim.voice_from_icon);
				unreadRedDot.setVisibility(View.GONE);
			} else {
				audioImageView.setImageResource(R.anim.voice_to_icon);
			}
			// The cast depends on the anim resources being frame-animation drawables.
			AnimationDrawable voiceAnimation = (AnimationDrawable)audioImageView.getDrawable();
			voiceAnimation.start();

        } else {

            if (message.direct == EMMessage.Direct.RECEIVE) {

                // When idle, the red dot follows isAcked.
                audioImageView.setImageResource(R.drawable.chat_receive_voice_playing);
                if (message.isAcked) {
                    unreadRedDot.setVisibility(View.GONE);
                } else {
                    unreadRedDot.setVisibility(View.VISIBLE);
                }

            } else {
                audioImageView.setImageResource(R.drawable.chat_send_voice_playing);
            }
        }
		
		if(message.direct == EMMessage.Direct.RECEIVE){
			// A receive still in progress shows the bar and attaches the receive callback so
			// progress and completion refresh the row.
			if(message.status == EMMessage.Status.INPROGRESS){
				progressBar.setVisibility(View.VISIBLE);
				setMessageReceiveCallback();
			} else {
				if (message.status == EMMessage.Status.SUCCESS) {
				    // Status 2 means this row's own download is still running, so the bar stays
				    // visible even though the message itself succeeded.
				    if (message.getIntAttribute("fileDownloadStatus", 0) == 2) {
	                    progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
				} else {
					progressBar.setVisibility(View.INVISIBLE);
				}
				
			}
			// Returning here means handleSendMessage runs only for sent clips.
			return;
		}
		
		handleSendMessage();
    }
	
	@Override
    protected void onUpdateView() {
        // Nothing is added; the parent's update handles the refresh.
        super.onUpdateView();
    }
	
	@Override
    protected void onBubbleClick() {
        if (message.direct == EMMessage.Direct.RECEIVE) {
            String str = getResources().getString(R.string.file_downloading);
            // Dispatches on the download state described above.
            int fileDownStatus = message.getIntAttribute("fileDownloadStatus", 0);
            if (fileDownStatus == 3) {     // 文件已成功下载
                // Plays only when the stored path is an existing regular file; otherwise it only
                // logs. The red dot is cleared in both cases.
                File file = new File(message.getStringAttribute("localUrl", ""));
                if (file.exists() && file.isFile()) {
                    new ChatRowVoicePlayClickListener(message, audioImageView, adapter, activity).onClick(bubbleLayout);
                } else {
                    EMLog.e(TAG, "file not exist");
                }
                unreadRedDot.setVisibility(View.GONE);
            } else if (fileDownStatus == 2) {
                // A download is already running, so this only shows a banner instead of starting
                // another one.
                SobrrMessageBanner.showMessageBanner(str);
            } else if (fileDownStatus == 1) {
                // Moves to the in-progress state without starting a download from here.
                message.setAttribute("fileDownloadStatus", 2);
            } else if (fileDownStatus == 4 || fileDownStatus == 0) {
                // The status is set to 2 before the thread starts, so taps during the download
                // show the banner instead of starting a second download. The result arrives in
                // callback.
                message.setAttribute("fileDownloadStatus", 2);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkUtil.downloadChatFile(EMChatUtil.getChatFileName(message), message.getStringAttribute("remoteUrl", ""), 0, callback);
                    }
                }).start();
            }
        } else {
            // Sent clips are played directly, with no download check.
            new ChatRowVoicePlayClickListener(message, audioImageView, adapter, activity).onClick(bubbleLayout);
        }
    }

    /**
     * Its methods may run on the download thread, so every view change is posted to the UI thread.
     */
    private ChatFileDownloadCallback callback = new ChatFileDownloadCallback() {
        @Override
        public void success() {
            // The file is checked under the same name in the download directory. If present,
            // status 3 and its path are stored and saved through updateMessageBody. If missing,
            // status 4 lets the next tap retry.
            File completeFile = new File(EMConstant.DOWNLOAD_FILE_PATH, EMChatUtil.getChatFileName(message));
            if(completeFile.exists() && completeFile.isFile()){
                message.setAttribute("fileDownloadStatus",3);
                message.setAttribute("localUrl", completeFile.getAbsolutePath());
                EMChatManager.getInstance().updateMessageBody(message);
            } else {
                message.setAttribute("fileDownloadStatus",4);
            }
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (percentageView != null) {
                        percentageView.setVisibility(View.GONE);
                    }
                    // Rebinds the visible rows so the new status shows up.
                    adapter.notifyDataSetChanged();
                }
            });
        }
        @Override
        public void failed() {
            // Status 4 lets the next tap start a fresh download.
            message.setAttribute("fileDownloadStatus",4);
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    if (percentageView != null) {
                        percentageView.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onProgress(final int degree) {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (percentageView != null) {
                        percentageView.setVisibility(View.VISIBLE);
                        // A progress of 37 shows as "37%".
                        percentageView.setText(degree+"%");
                    }
                }
            });
        }
    };
}
