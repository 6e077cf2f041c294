/*
 * Press-to-talk overlay for chat voice messages. Touch events from a record button start, cancel
 * or finish an AudioRecorderHelper recording, while the overlay shows a slide-up tip or a cancel
 * alert, a microphone level image and a countdown near the time limit. A screen-dim wake lock is
 * acquired when recording starts and released on release, discard or failure. Recorder callbacks
 * are posted to the UI thread. A finished recording with a positive length and a non-empty path is
 * passed to the VoiceRecorderCallback.
 */
package com.vellanex.sobrr.base.widget.chatinputmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.util.AudioRecorderHelper;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.widget.chatrow.ChatRowVoicePlayClickListener;

public class VoiceRecorderView extends RelativeLayout {

	private ImageView micImage;
	private LinearLayout recordAlertLyt;
	private RelativeLayout recordTipLyt;
	private TextView recordingHint;

	private AudioRecorderHelper recorder = new AudioRecorderHelper();

	private Drawable[] recordAnimateImages;
	private PowerManager.WakeLock wakeLock;
	private Context context;
	private VoiceRecorderCallback recorderCallback;

	public VoiceRecorderView(Context context) {
		super(context);
		init(context);
	}

	public VoiceRecorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VoiceRecorderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The context must be an Activity, because the recorder callbacks cast it to post work to the
	 * UI thread.
	 */
	private void init(final Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.widget_voice_recorder, this);

		recordAlertLyt = (LinearLayout) findViewById(R.id.widget_voice_recorder_alert);
		recordTipLyt = (RelativeLayout) findViewById(R.id.widget_voice_recorder_tip);
		micImage = (ImageView) findViewById(R.id.widget_voice_recorder_image_right);
		recordingHint = (TextView) findViewById(R.id.recording_hint);
		
		recordAnimateImages = new Drawable[] {
				this.getResources().getDrawable(R.drawable.record_animate_0),
				this.getResources().getDrawable(R.drawable.record_animate_1),
				this.getResources().getDrawable(R.drawable.record_animate_2),
				this.getResources().getDrawable(R.drawable.record_animate_3),
				this.getResources().getDrawable(R.drawable.record_animate_4),
				this.getResources().getDrawable(R.drawable.record_animate_5),
				this.getResources().getDrawable(R.drawable.record_animate_6),
				this.getResources().getDrawable(R.drawable.record_animate_7),
				this.getResources().getDrawable(R.drawable.record_animate_8)};
		
		// The screen-dim wake lock keeps the screen on while recording. It is acquired in
		// startRecording.
		wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Sobrr");

		recorder.setRecorderListener(new AudioRecorderHelper.RecorderListener() {

			@Override
			public void onProgress(final long currnetLength) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						// Computes the seconds left, with each length truncated to whole seconds.
						// A 60000 ms limit at 56500 ms gives 60 - 56 = 4, so the hint shows 4.
						// Above 5 seconds the hint keeps its previous text.
						int ts = (int) (recorder.maxLength / 1000) - (int) (currnetLength / 1000);
						if (ts <= 5) {
							recordingHint.setText(String.format(
									getResources().getString(R.string.chat_record_time_tip), 
									ts + ""));	
						}
					}
				});

			}

			@Override
			public void onDb(final int db) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Activity activity = (Activity) getContext();
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								int level;
								// Volumes below 30 show frame 0. Above that, each 7 units advance
								// one frame; for example, db 51 gives (51-30)/7 = 3.
								if (db < 30) {
									level = 0;
								} else {
									level = (db - 30) / 7;
								}
								
								micImage.setImageDrawable(recordAnimateImages[level]);
							}
						});
					}
				});
			}

			@Override
			public void onComplete(final String voiceFilePath, final long voiceTimeLength) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Negative lengths act as status codes: -1 shows the no-permission banner
						// and -2 the too-short banner. Any other result without both a positive
						// length and a path is dropped without a message.
						if (voiceTimeLength > 0 && !TextUtils.isEmpty(voiceFilePath)) {
							if (recorderCallback != null) {
								recorderCallback.onVoiceRecordComplete(voiceFilePath, voiceTimeLength);
							}
						} else if (voiceTimeLength == -1){
							SobrrMessageBanner.showErrorBanner(getResources().getString(R.string.Recording_without_permission));
						} else if (voiceTimeLength == -2){
							SobrrMessageBanner.showErrorBanner(getResources().getString(R.string.The_recording_time_is_too_short));
						} 
					}
				});
			}

		});
	}

	public boolean onPressToSpeakBtnTouch(View v, MotionEvent event) {

		boolean result = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			try {
				// Stops any chat voice message that is playing before recording starts. An
				// exception here or from the lines below only unpresses the button, since
				// startRecording handles its own failures.
				if (ChatRowVoicePlayClickListener.isPlaying)
					ChatRowVoicePlayClickListener.currentPlayListener.stopPlayVoice();
				v.setPressed(true);
				startRecording();
			} catch (Exception e) {
				v.setPressed(false);
			}
			break;
		case MotionEvent.ACTION_UP:
			v.setPressed(false);
			// A negative y means the finger was released above the top of the button view, which
			// cancels the recording.
			if (event.getY() < 0) {
				discardRecording();
			} else {
				this.setVisibility(View.INVISIBLE);
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				// The recorder is stopped 500 ms after release, once the overlay has been hidden
				// and the wake lock released.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() { 
						recorder.stopRecording();
					}
				},500		
				);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getY() < 0) {	
				recordTipLyt.setVisibility(View.INVISIBLE);
				recordAlertLyt.setVisibility(View.VISIBLE);
			} else {
				recordTipLyt.setVisibility(View.VISIBLE);
				recordAlertLyt.setVisibility(View.INVISIBLE);
			}
			break;
		// Any other action, such as a cancel, returns false and discards the recording.
		default:
			result = false;
			discardRecording();
		}

		return result;
	}

	public void setVoiceRecorderCallback(VoiceRecorderCallback recorderCallback) {
		this.recorderCallback = recorderCallback;
	}
	
	/**
	 * If anything fails while starting, the wake lock is released, any partial recording is
	 * discarded, the overlay is hidden and a failure banner is shown.
	 */
	public void startRecording() {
		try {
			wakeLock.acquire();
			this.setVisibility(View.VISIBLE);
			this.recordTipLyt.setVisibility(VISIBLE);
			this.recordAlertLyt.setVisibility(INVISIBLE);
			this.recordingHint.setText(context.getString(R.string.slide_up_to_cancel));
			recorder.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			if (recorder != null) {
				recorder.discardRecording();
			}
			this.setVisibility(View.INVISIBLE);
			SobrrMessageBanner.showMessageBanner(getResources().getString(R.string.recoding_fail));
		}
	}

	public void discardRecording() {
		// The wake lock is released even when nothing is recording. The overlay is hidden only if
		// a recording was in progress, and exceptions from the recorder are ignored.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		try {
			if (recorder.isRecording()) {
				recorder.discardRecording();
				this.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
		}
	}

	public interface VoiceRecorderCallback {
		void onVoiceRecordComplete(String voiceFilePath, long voiceTimeLength);
	}
}
