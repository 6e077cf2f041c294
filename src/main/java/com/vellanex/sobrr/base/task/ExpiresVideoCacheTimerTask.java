/*
 * Runs feed-video cache expiry at most once per interval. A lazily created singleton compares the
 * current time with the last expiry time kept in shared preferences. Only when more than the
 * interval has passed does it expire the cached feed videos and store the current time as the new
 * last run.
 */
package com.vellanex.sobrr.base.task;

import android.util.Log;

import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.FileCacheUtil;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

public class ExpiresVideoCacheTimerTask {
	
	private long interval;
	
	private static ExpiresVideoCacheTimerTask instance;
	
	private ExpiresVideoCacheTimerTask(long interval){
		this.interval = interval;
	}
	
	public static ExpiresVideoCacheTimerTask getExpiresVideoCacheTimerTaskInstance(){
		if(instance == null){
			// one day in seconds
			instance = new ExpiresVideoCacheTimerTask(86400L);
		}
		return instance; 
	}
	
	public void excute(){
		long now = SobrrConstants.getNow();
		long latestExpiresTime = getLatestExpireTime();
		
		// Strictly greater than the interval: with interval 86400 and a stored time of 1000, a now
		// of 87400 gives exactly 86400 and nothing runs, while 87401 triggers expiry.
		if(now - latestExpiresTime > interval){
			FileCacheUtil.expireCacheFeedVideos();
			setLatestExpireTime(now);
		}
	}
	
	private long getLatestExpireTime(){
		return SobrrSharedPreferences.getLatestVideoExpireTime();
	}
	
	private void setLatestExpireTime(long time){
		Log.d("VideoCacheTimerTask", "set expire time:" + time);
		SobrrSharedPreferences.setLatestVideoExpireTime(time);
	}
}
