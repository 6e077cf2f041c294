/*
 * Records voice clips from the microphone as AAC in an MPEG-4 file under the chat download
 * directory and plays the last clip back. startRecording sets up a fresh MediaRecorder and starts
 * a thread that every 100 ms reports a decibel level and elapsed time to the listener and stops at
 * maxLength. stopRecording reports through onComplete either the file path with its length in
 * milliseconds or an error code. discardRecording stops and deletes the file. The recorder, file,
 * start time and isRecording flag are shared between the caller and that polling thread.
 */
package com.vellanex.sobrr.base.util;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;

import com.vellanex.sobrr.base.emdir.EMConstant;
import com.easemob.chat.EMChatManager;

import java.io.File;
import java.io.IOException;

public class AudioRecorderHelper {
	private MediaRecorder recorder;
	private MediaPlayer mediaPlayer;
	private boolean isRecording = false;
	private long startTime;
	private String voiceFilePath = null;
	private String voiceFileName = null;
	private File file;
	private long voiceLength;
	// 最长录音时长（毫秒）
	public long maxLength = 30000L;

	/**
	 * Passed as the length argument of onComplete instead of a duration; a duration is only
	 * reported there when above 999 ms, so these negative codes cannot be confused with one.
	 */
	public static final int INVALID_FILE = -1; // 无效文件

	public static final int LENGTH_TOO_SHORT = -2; // 长度太短

	static final String PREFIX = "ChatSendAudio";
	static final String EXTENSION = ".m4a";

	public String startRecording() {
		// Returns null without recording when external storage is not mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		file = null;
		try {
			// 释放之前录音工具
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setAudioChannels(1);
			recorder.setAudioSamplingRate(8000);
			recorder.setAudioEncodingBitRate(64);
			voiceFileName = getVoiceFileName(EMChatManager.getInstance().getCurrentUser());
			voiceFilePath = EMConstant.DOWNLOAD_FILE_PATH + "/" + voiceFileName;
			file = new File(voiceFilePath);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if(!file.exists()){
				file.createNewFile();
			}
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			// isRecording becomes true only after prepare succeeds, so when setup throws, the
			// polling loop below does not run.
			isRecording = true;
			recorder.start();
		} catch (IOException e) {
			recorder = null;
		}

		// Taken after start; both the progress reports and the final length are measured from
		// here.
		startTime = System.currentTimeMillis();
		
		new Thread(new Runnable() {
			public void run() {
				try {
					while (isRecording) {
						// Without a listener the loop skips the maxLength check, so recording then
						// stops only on an explicit call.
						if(listener != null){
							long duration = System.currentTimeMillis() - startTime;
							// getMaxAmplitude gives the peak since the previous call; e.g. 1000
							// becomes 20 × log10(1000) = 60 dB, and a value of 1 or less reports
							// 0.
							double ratio = (double)recorder.getMaxAmplitude() / 1;
							double db = 0;// 分贝
							if (ratio > 1){
								db = 20 * Math.log10(ratio);
							}
							listener.onDb((int)db);
							listener.onProgress(duration);
							// stopRecording clears isRecording, so the loop ends after its next
							// sleep.
							if(duration >= maxLength){
								stopRecording();
							}
						}
						SystemClock.sleep(100);
					}
				} catch (Exception e) {
					if(listener != null){
						listener.onDb(0);
						listener.onProgress(0);
					}
				}
			}
		}).start();

		// file stays null only when setup threw before the File was created.
		if (file == null) {
			return null;
		} else {
			return file.getAbsolutePath();
		}
	}

	// 取消录音
	public void discardRecording() {
		// Playback of a previous clip is stopped before the recording is dropped.
		stopPlayVoice();
		if (recorder != null) {
			// stop throws when nothing has been recorded yet; that is ignored and the recorder is
			// released anyway.
			try {
				recorder.stop();
			} catch (IllegalStateException e) {
			} catch (RuntimeException e) {
			}
			recorder.release();
			recorder = null;
			if (file != null && file.exists() && !file.isDirectory()) {
				file.delete();
			}
			isRecording = false;
		}
		voiceLength = 0;
	}

	// 录音停止
	public void stopRecording() {
		// A second call, e.g. one from the caller and one from the polling thread, returns here
		// once isRecording is cleared.
		if (!isRecording){
			return;
		}
		if (recorder != null) {
			isRecording = false;
			try {
				recorder.stop();
			} catch (RuntimeException e) {
			}
			recorder.release();
			recorder = null;

			if (file == null || !file.exists() || !file.isFile()) {
				if(listener != null){
					listener.onComplete("", INVALID_FILE);
				}
				voiceLength = 0;
				return;
			}
			
			// An empty file is deleted and reported as INVALID_FILE.
			if (file.length() == 0) {
				file.delete();
				if(listener != null){
					listener.onComplete("", INVALID_FILE);
				}
				voiceLength = 0;
			} else {
				// This is milliseconds despite the name: 2500 ms is reported as 2500, while 800 ms
				// is reported as LENGTH_TOO_SHORT although voiceLength still keeps 800.
				long seconds = System.currentTimeMillis() - startTime;
				if(listener != null){
					listener.onComplete(voiceFilePath, seconds > 999 ? seconds : LENGTH_TOO_SHORT);
				}	
				voiceLength = seconds;
			}
		}else{
			// Recording was flagged but no recorder exists: an empty path with length 0 is
			// reported.
			if(listener != null){
				listener.onComplete("", 0);
			}
			voiceLength = 0;
		}
	}
	public void playVoice(){
		if(file == null 
				|| !file.exists() 
				|| !file.isFile()
				|| file.length() == 0){
			return;
		}
		if(mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
		}
		// The player is reused, so reset clears the previous data source before a new one is set.
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			stopPlayVoice();
			return;
		} 
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {		
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Starts only if this player is still current, since stopPlayVoice may release and
				// null it before asynchronous preparation finishes.
				if(mp == mediaPlayer){
					mediaPlayer.start();
				}
			}
		});
		mediaPlayer.prepareAsync();
	}
	
	public void stopPlayVoice(){
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (recorder != null) {
			recorder.release();
		}
	}

	/**
	 * The name depends only on the current millisecond time between PREFIX and EXTENSION; uid is
	 * not used.
	 */
	private String getVoiceFileName(String uid) {
		return PREFIX + System.currentTimeMillis() + EXTENSION;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public long getVoiceLength() {
		return voiceLength;
	}

	public String getVoiceFilePath() {
		return voiceFilePath;
	}
	
	public String getVoiceFileName() {
		return voiceFileName;
	}

	public String convertTime(long time) {
		// 将毫秒格式化为 分:秒
		String timeString = "";
		if (time <= 0) {
			timeString = "00:00";
		} else {
			// Example: 75500 ms gives minute 1 and second 15, shown as "01:15"; padding prepends
			// "00" and keeps the last two characters, so only the last two digits of the minutes
			// appear.
			int minute = (int) (time / 1000 / 60);
			int second = (int) (time / 1000 % 60);
			timeString = ("00" + minute).substring((("00" + minute).length() - 2)) + ":"
					+ ("00" + second).substring((("00" + second).length() - 2));
		}
		return timeString;
	}
	
	public interface RecorderListener {
		/**
		 * 当前最大声音分贝
		 *
		 * @param db
		 */
		public void onDb(int db);

		/**
		 * 已录制的时长（毫秒）
		 */
		public void onProgress(long progress);
		
		/**
		 * path is empty on failure, with length INVALID_FILE or 0; otherwise length is
		 * milliseconds or LENGTH_TOO_SHORT.
		 */
		public void onComplete(String path,long length);
	}
	
	/**
	 * Read by the polling thread as well as by stopRecording; when null, no callbacks are made.
	 */
	private RecorderListener listener;
	public void setRecorderListener(RecorderListener listener){
		this.listener = listener;
	}
}
