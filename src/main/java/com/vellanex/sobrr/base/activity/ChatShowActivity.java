/*
 * Shows one chat message from the "showMsg" intent extra full screen, either as an image or as a
 * video. onCreate reads the message, then initView picks the image or video view and builds the
 * 30-second timer for images, initEvent wires the exit, praise and completion listeners, and
 * initLayout either loads a thumbnail for messages older than 24 hours, loads the local image, or
 * sizes the video box to the clip's aspect ratio. Video playback is set up only once the
 * TextureView's surface exists, and a first-play tip can hold it until tapped. Once content shows,
 * an unread incoming message is marked read and a sticky ChatUpdateEvent is posted; finish
 * releases the player and reports any praise as a heat level.
 */
package com.vellanex.sobrr.base.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.ChatPraiseEvent;
import com.vellanex.sobrr.base.event.ChatUpdateEvent;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FileUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.base.util.UrlUtil;
import com.vellanex.sobrr.base.widget.PraiseView;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the message, player, timer and save target as fields, because the listeners set up in
 * onCreate read them later.
 */
public class ChatShowActivity extends Activity {

    private RelativeLayout videoView;
    private ImageView exitBtn;
    private ImageView saveBtn;
    private ImageView imageView;
    private RelativeLayout praiseLayout;
    private TextureView textureView;
    private TextView countDownText;

    /**
     * Shown only when the message has a non-empty "desc" attribute, and placed in the gap above
     * the video box.
     */
    private TextView descriptionText;//desc textview

    /**
     * Created for every message, images too; finish releases it and sets it to null, so it must
     * not be used after finishing.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private EMMessage currentMessage;
    private PraiseView praiseView;
    private TextView praiseText;
    /**
     * Created only for image messages and null otherwise, which is why the expired-thumbnail
     * callback checks it before starting.
     */
    private CountDownTimer countDownTimer;
    /**
     * Built on the first save click and then reused, so later clicks copy to the same path again.
     */
    private File saveFile;

    /**
     * Read once in onCreate; when true for a received video, playback waits behind the tip overlay
     * instead of starting.
     */
    private boolean isFirstPlayVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chat_show);

        // without a message there is nothing to show
        currentMessage = getIntent().getParcelableExtra("showMsg");
        // Every init step below reads the message, so a missing extra shows an error banner and
        // returns before any of them runs.
        if (currentMessage == null) {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_New_Chat_Error);
            finish();
            return;
        }

        isFirstPlayVideo = SobrrSharedPreferences.getFirstPlayVideo();

        // Order matters: initView assigns the views and the timer that initEvent and initLayout
        // then use.
        initView();
        initEvent();
        initLayout();

        // The save button appears only when the stored preference allows chat videos to be
        // downloaded.
        if (SobrrSharedPreferences.getAllowDownloadChatVideo()) {
            initHideFunc();
        }
    }

	private void initView() {
		praiseView = (PraiseView) findViewById(R.id.praise_view);
                exitBtn = (ImageView) findViewById(R.id.exit_btn);
                countDownText = (TextView) findViewById(R.id.countdown_text);
                countDownText.setTypeface(FontUtil.getLightTypeFace());
                videoView = (RelativeLayout) findViewById(R.id.video_view);
                textureView = (TextureView) findViewById(R.id.texture_view);
                imageView = (ImageView) findViewById(R.id.image_view);
                descriptionText = (TextView) findViewById(R.id.description_text);
                praiseText = (TextView) findViewById(R.id.praise_text);

		// chatType falls back to text, and a text message matches neither branch, so neither view
		// is switched.
		if (currentMessage.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT) == EMConstant.CHAT_TYPE_IMAGE) {// 图片
			// Images cannot be praised; the countdown timer limits how long they stay on screen.
			praiseView.canPraise = false;
			imageView.setVisibility(View.VISIBLE);
			textureView.setVisibility(View.GONE);
			initTimer();
		} else if (currentMessage.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT) == EMConstant.CHAT_TYPE_VIDEO) {// 视频
			// An "isFirst" extra of 1 turns praise off; otherwise only received videos can be
			// praised, not ones the user sent.
			if (getIntent().getExtras().getInt("isFirst") == 1) {
				praiseView.canPraise = false;
			} else {
				praiseView.canPraise = currentMessage.direct == EMMessage.Direct.RECEIVE;
			}
			imageView.setVisibility(View.GONE);
			textureView.setVisibility(View.VISIBLE);
			textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int i, int i1) {
					// 初始化 description
					initDescription();

					// MediaPlayer needs a Surface, which exists only from this callback on; the
					// description is placed here too because the views have been laid out by now.
					initMediaPlayer(new Surface(surface));
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
						int width, int height) {
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					return false;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				}

			});
		}
		// Raised above the image and video views so it stays visible and tappable over them.
		exitBtn.bringToFront();
	}

	private void initEvent() {
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// The description margin depends on the video box's top, known only after layout, so it is
		// recomputed on every layout change of the image.
		imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int oldL,
					int oldT, int oldR, int oldB) {
                                // 初始化 description
				initDescription();
			}
		});
                // Praise and completion handling exist only for video messages.
                if (currentMessage.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT) == EMConstant.CHAT_TYPE_VIDEO) {
                    praiseView.setOnPraiseListener(new PraiseView.onPraiseListener() {
                        @Override
                        public void onPraise(int praiseCount) {
                            // The first praise reveals the counter and bounces it up by half its
                            // height, capped at the video box's top; with top 200 and height 60 it
                            // rises 30 pixels.
                            if (praiseCount == 1) {
                                praiseText.setVisibility(View.VISIBLE);
                                ObjectAnimator oa = ObjectAnimator.ofFloat(praiseText, "translationY",
                                        0 , -Math.min(videoView.getTop(), praiseText.getHeight() / 2));
                                oa.setDuration(1000);
                                oa.setInterpolator(new BounceInterpolator());
                                oa.start();
                            }
                            // One heat level per five praises: counts 1 to 5 give 1, 6 to 10 give
                            // 2, 11 gives 3.
                            int heat = (praiseCount - 1) / 5 + 1;
                            praiseText.setText("+" + heat);
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // When saving is allowed the viewer stays open after the clip ends so
                            // the save button can still be used; otherwise it closes.
                            if (!SobrrSharedPreferences.getAllowDownloadChatVideo()) {
                                finish();
                            }
                        }
                    });
                }
	}

	private void initLayout() {
		// The message time is in milliseconds and is divided by 1000 to seconds for the check;
		// messages past 24 hours get the expired thumbnail built from remoteUrl, with a
		// placeholder while loading.
		if (!SobrrConstants.nowIsWithin24HrsAfterDate(currentMessage.getMsgTime() / 1000)) {
                        // expired chat: show the thumbnail for expired content
                        SobrrActionUtil.getPicassoInstance().load(
                                UrlUtil.convertChatThumbUrlForExpire(
                                    currentMessage.getStringAttribute("remoteUrl", "")
                                ))
                                .placeholder(R.drawable.official_background)
                                .into(imageView, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // Only image messages have a timer, so an expired video
                                        // shows its thumbnail with no countdown.
                                        if (countDownTimer != null) {
                                            countDownTimer.start();
                                        }
                                        // Only received, unacknowledged messages are acknowledged:
                                        // one-to-one chats send a read receipt and set isAcked
                                        // only if it succeeds, while other chat types mark the
                                        // stored copy acked and save it.
                                        if (currentMessage.direct == EMMessage.Direct.RECEIVE && !currentMessage.isAcked) {
                                            if (currentMessage.getChatType() == EMMessage.ChatType.Chat) {
                                                try {
                                                    EMChatManager.getInstance().ackMessageRead(currentMessage.getFrom(), currentMessage.getMsgId());
                                                    currentMessage.isAcked = true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                EMMessage message = EMChatManager.getInstance().getMessage(currentMessage.getMsgId());
                                                message.isAcked = true;
                                                EMChatManager.getInstance().updateMessageBody(message);
                                            }
                                        }
                                        // Sticky, so a subscriber that registers later still gets
                                        // the latest update for this message.
                                        EventBus.getDefault().postSticky(new ChatUpdateEvent(currentMessage));
                                    }

                                    @Override
                                    public void onError() {
                                    }
                                });
                        }
		else if (currentMessage.getIntAttribute("chatType", EMConstant.CHAT_TYPE_TEXT) == EMConstant.CHAT_TYPE_IMAGE) {
			// chat might be from sdcard
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
			// Local images are shown in a square box as wide as the device.
			params.width = SobrrConstants.getDeviceWidth();
			params.height = params.width;
			videoView.setLayoutParams(params);
			SobrrActionUtil.getPicassoInstance()
                                .load(new File(currentMessage.getStringAttribute("localUrl", "")))
                                .into(imageView, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // The countdown starts only after the image has loaded, so
                                        // loading time does not use up the 30 seconds.
                                        countDownTimer.start();
                                        if (currentMessage.direct == EMMessage.Direct.RECEIVE && !currentMessage.isAcked) {
                                            if (currentMessage.getChatType() == EMMessage.ChatType.Chat) {
                                                try {
                                                    EMChatManager.getInstance().ackMessageRead(currentMessage.getFrom(), currentMessage.getMsgId());
                                                    currentMessage.isAcked = true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                EMMessage message = EMChatManager.getInstance().getMessage(currentMessage.getMsgId());
                                                message.isAcked = true;
                                                EMChatManager.getInstance().updateMessageBody(message);
                                            }
                                        }
                                        EventBus.getDefault().postSticky(new ChatUpdateEvent(currentMessage));
                                    }

                                    @Override
                                    public void onError() {
                                        // If the local image fails to load, the viewer shows a
                                        // network error banner and closes.
                                        SobrrMessageBanner.showErrorBanner(SobrrErrorType.Network_Error);
                                        finish();
                                    }
                                });
		} else {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Both ratios are width over height: a clip wider than the screen fills the width,
			// otherwise it fills the height; on a 1080x1920 screen (0.5625) a ratio of 1.0 gives
			// 1080x1080 and 0.5 gives 960x1920.
			float ratio = FileUtil.getVideoRatio(
					currentMessage.getStringAttribute("localUrl", ""));
			float deviceRatio = displaymetrics.widthPixels * 1f / displaymetrics.heightPixels;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
			if (ratio > deviceRatio) {
				params.width = displaymetrics.widthPixels;
				params.height = (int)(displaymetrics.widthPixels / ratio);
			} else {
				params.height = displaymetrics.heightPixels;
				params.width = (int)(displaymetrics.heightPixels * ratio);
			}
			videoView.setLayoutParams(params);
		}
	}

	private void initTimer() {
		// Runs 30 seconds, ticking each second; onTick shows whole seconds left, so 29500 ms shows
		// 29, and the viewer closes when it ends.
		countDownTimer = new CountDownTimer(30000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				countDownText.setText(String.format("%d", millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				finish();
			}
		};
	}

    /**
     * Shows the first-play praise tip, with its image and text pushed down to the video box's top;
     * tapping it hides the overlay, starts playback and calls setFirstPlayVideo, the preference
     * read into isFirstPlayVideo in onCreate.
     */
    private void initPraiseTipView() {
        praiseLayout = (RelativeLayout) findViewById(R.id.first_play_praise_layout);
        ImageView imageView = (ImageView) findViewById(R.id.first_play_praise_image0);
        TextView textView = (TextView) findViewById(R.id.first_play_praise_text0);
        praiseLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        params0.setMargins(0, videoView.getTop(), 0, 0);
        imageView.setLayoutParams(params0);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        params1.setMargins(0, videoView.getTop(), 0, 0);
        textView.setLayoutParams(params1);
        praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatShowActivity.this.praiseLayout.setVisibility(View.INVISIBLE);
                ChatShowActivity.this.mediaPlayer.start();
                SobrrSharedPreferences.setFirstPlayVideo();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations turns off the exit transition.
        overridePendingTransition(0, 0);
        // The player is stopped, reset, released and set to null, so a second call to finish, such
        // as from the timer after the exit button, skips this block.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Any praise is sent with the prefixed message id, the sender and the same five-per-level
        // heat used by the on-screen counter.
        if (praiseView != null && praiseView.getPraiseCount() > 0) {
            NetworkUtil.cheerChatVideo("huanxin" + currentMessage.getMsgId(),
                    currentMessage.getFrom(),
                    (praiseView.getPraiseCount() - 1) / 5 + 1,
                    new SobrrResponseHandler() {
                        @Override
                        public void handle(int statusCode, JSONArray headers, JSONObject response) throws JSONException {
                            if (!SobrrErrorUtil.isErrorFree(statusCode, headers, response)) {
                                SobrrErrorUtil.showNetworkOrBackendError(statusCode, headers, response);
                                return;
                            }
                            // The praise event is posted only after the server response passes the
                            // error check.
                            EventBus.getDefault().postSticky(new ChatPraiseEvent(currentMessage,
                                    (praiseView.getPraiseCount() - 1) / 5 + 1));
                        }
                    });
        }

    }

    /**
     * Hides the text when the description is empty; when the gap above the video box is taller
     * than the text, the bottom margin becomes half the leftover space, so a top of 300 and a
     * height of 100 give a margin of 100.
     */
    private void initDescription() {
        String desc = currentMessage.getStringAttribute("desc", "");
        if (TextUtils.isEmpty(desc)) {
            descriptionText.setVisibility(View.GONE);
        } else {
            descriptionText.setText(desc);
            descriptionText.setVisibility(View.VISIBLE);

            if (videoView.getTop() > descriptionText.getHeight()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionText.getLayoutParams();
                params.setMargins(0, 0, 0, (videoView.getTop() - descriptionText.getHeight()) / 2);
                descriptionText.setLayoutParams(params);
                descriptionText.requestLayout();
            }
        }
    }

    private void initMediaPlayer(Surface surface) {
        try {
            // Reset first so the player goes back to its idle state before a new data source is
            // set.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(currentMessage.getStringAttribute("localUrl", ""));
            mediaPlayer.setSurface(surface);
            // Looping is off so the clip ends and the completion listener set in initEvent can
            // run.
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (currentMessage.direct == EMMessage.Direct.RECEIVE && !currentMessage.isAcked) {
                        if (currentMessage.getChatType() == EMMessage.ChatType.Chat) {
                            try {
                                EMChatManager.getInstance().ackMessageRead(currentMessage.getFrom(), currentMessage.getMsgId());
                                currentMessage.isAcked = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            EMMessage message = EMChatManager.getInstance().getMessage(currentMessage.getMsgId());
                            message.isAcked = true;
                            EMChatManager.getInstance().updateMessageBody(message);
                        }
                    }
                    EventBus.getDefault().postSticky(new ChatUpdateEvent(currentMessage));
                }
            });
            // Playback starts at once unless the first-play flag is set and the message was
            // received; in that case the tip overlay starts it when tapped.
            if (!isFirstPlayVideo || currentMessage.direct != EMMessage.Direct.RECEIVE) {
                mediaPlayer.start();
            } else {
                initPraiseTipView();
            }
        } catch (Exception e) {
            // playback errors are ignored
        }
    }

    private void initHideFunc() {
        saveBtn = (ImageView) findViewById(R.id.save_btn);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.bringToFront();
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy goes to the public DCIM folder, named from the sender's display name, a
                // timestamp from changeDateToTime and the source file's extension.
                File srcFile = new File(currentMessage.getStringAttribute("localUrl", ""));
                if (saveFile == null) {
                    saveFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(),
                            "Sobrr - " + MemberController.getInstance().getFriendRelatedMemberByRemoteId(Long.valueOf(currentMessage.getFrom())).getShowingName() + " - "
                            + changeDateToTime(new Date())
                            + srcFile.getName().substring(srcFile.getName().lastIndexOf(".")));
                }
                // copyFile's result picks the banner; on success the banner adds the saved file's
                // full path on a new line.
                boolean isSaved = FileUtil.copyFile(srcFile, saveFile);
                if (isSaved) {
                    SobrrMessageBanner.showMessageBanner(getString(R.string.save_video_success) + "\r\n" + saveFile.getAbsolutePath());
                } else {
                    SobrrMessageBanner.showMessageBanner(getResources().getString(R.string.save_video_failed));
                }
            }
        });
    }

    /**
     * Formats the date, or the current time when it is null, as 14 digits from year down to
     * seconds, which keeps save names unique to the second.
     */
    public static String changeDateToTime(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        return formatter.format(date != null ? date : new Date());
    }
}
