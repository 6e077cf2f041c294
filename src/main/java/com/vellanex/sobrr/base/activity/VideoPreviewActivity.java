/*
 * Sets the VideoView's listeners before handing it the path, then ties playback to the lifecycle:
 * start on resume, pause on pause, stop on destroy. Looping is enabled once the player is
 * prepared. A playback error and a missing "path" extra both show the same banner and close the
 * screen.
 */
package com.vellanex.sobrr.base.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

/**
 * Plays the video file in the "path" extra over and over until the screen is closed; a tap on
 * the video closes it too.
 */
public class VideoPreviewActivity extends SobrrBasicActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        setActionBarTitle(SobrrConstants.getSobrrString(R.string.video));

        videoView = (VideoView) findViewById(R.id.video_preview_view);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set here because the MediaPlayer is only handed over once preparation
                // has finished.
                mp.setLooping(true);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Handled here, so the platform's own error dialog does not show.
                SobrrMessageBanner.showErrorBanner(SobrrConstants.getSobrrString(R.string.video_no_found));
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                finish();
                return true;
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is consumed, but only lifting the finger closes the screen, so a
                // press or drag alone does nothing.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    finish();
                }
                return true;
            }
        });

        String path = getIntent().getStringExtra("path");
        // videoView is already assigned, so onDestroy can still call stopPlayback after this early
        // finish.
        if (path == null) {
            SobrrMessageBanner.showErrorBanner(SobrrConstants.getSobrrString(R.string.video_no_found));
            finish();
            return;
        }
        // Preparation starts from the path, and the start in onResume begins playback once the
        // player is ready.
        videoView.setVideoPath(path);
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing keeps the position, so the next onResume continues from there.
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped before the superclass tears down the activity.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
