/*
 * Shows a grid of videos found by a background scan in VideoHelper, previews the tapped video on a
 * surface sized to its aspect ratio, and returns the chosen video's id to the caller. onCreate
 * builds the views, registers the scan listener, shows the progress bar, then starts the scan on a
 * new thread. When the scan ends, the listener switches to the UI thread, hides the progress bar,
 * and either shows a "no video" dialog or autoplays the first item. selectIndex is shared between
 * grid taps and the confirm button. Playback uses a player instance obtained from SobrrActionUtil
 * rather than one this screen creates.
 */
package com.vellanex.sobrr.base.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.adapter.VideoSelectAdapter;
import com.vellanex.sobrr.base.component.VideoBean;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.VideoHelper;

public class VideoSelectActivity extends SobrrBasicActivity {

    private SurfaceView surfaceView;
    private GridView gridView;
    private ProgressBar progressBar;

    private VideoSelectAdapter adapter;
    private MediaPlayer mediaPlayer;
    /**
     * Starts at 0 to match the first video, which is autoplayed when the scan ends, so confirming
     * without tapping returns that item.
     */
    private int selectIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_select);

        setActionBarTitle(SobrrConstants.getSobrrString(R.string.all_video));

        initView();
        // The listener is registered here, before the scan thread starts below, so the scan-end
        // callback cannot fire before anyone is listening.
        initEvents();

        progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The scan runs off the UI thread, and its results arrive only through the
                // listener set in initEvents. The arguments are passed through unchanged.
                VideoHelper.initVideoList(0, 3145728);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static listener so that a scan ending after this screen is gone no longer
        // calls back into its views.
        VideoHelper.setOnScanVideoListener(null);
    }

    @Override
    public void finish() {
        super.finish();
        // The player is shared, so it is only stopped here, while this screen still owns it.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    // views
    private void initView() {
        surfaceView = (SurfaceView) findViewById(R.id.activity_video_surface);
        gridView = (GridView) findViewById(R.id.activity_video_grid);
        progressBar = (ProgressBar) findViewById(R.id.activity_video_progressbar);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                surfaceView.getLayoutParams();
        // The surface starts as a square whose side is the device width; setSurfaceLocation later
        // fits each video inside that square.
        layoutParams.height = SobrrConstants.getDeviceWidth();
        // The adapter reads VideoHelper.videoList directly, so the notifyDataSetChanged call at
        // scan end is what shows the scanned items.
        adapter = new VideoSelectAdapter(this, VideoHelper.videoList);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        actionBarRightText.setVisibility(View.VISIBLE);
        actionBarRightText.setText(SobrrConstants.getSobrrString(R.string.confirm));
        actionBarRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible progress bar means the scan has not ended, so the tap is ignored.
                // Afterwards, the result carries the "video_id" of the item at selectIndex.
                if (progressBar.getVisibility() != View.VISIBLE) {
                    Intent intent = new Intent();
                    intent.putExtra("video_id", ((VideoBean)
                            adapter.getItem(selectIndex)).getId());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    // events
    private void initEvents() {
        VideoHelper.setOnScanVideoListener(new VideoHelper.ScanVideoListener() {
            @Override
            public void onScanVideo(VideoBean videoBean) {
            }

            @Override
            public void onScanEnd() {
                // Both branches post their work through runOnUiThread because this callback may
                // arrive on the scanning thread, and views must only be touched on the UI thread.
                if (VideoHelper.videoList == null || VideoHelper.videoList.size() == 0) {
                    VideoSelectActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onVideoScanEnd();
                        }
                    });
                } else {
                    VideoSelectActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            adapter.notifyDataSetChanged();
                            // Sizes the surface to the first video and plays it, which keeps the
                            // preview consistent with the initial selectIndex of 0.
                            setSurfaceLocation(((VideoBean) adapter.getItem(0)).getWidth(),
                                    ((VideoBean) adapter.getItem(0)).getHeight());
                            play(((VideoBean) adapter.getItem(0)).getPath());
                        }
                    });
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSurfaceLocation(((VideoBean) adapter.getItem(position)).getWidth(),
                        ((VideoBean) adapter.getItem(position)).getHeight());
                play(((VideoBean) adapter.getItem(position)).getPath());
                // Updated after playback starts, so confirm always returns the video that was
                // tapped last.
                selectIndex = position;
            }
        });
    }

    // set surface location
    private void setSurfaceLocation(int width, int height){
        // Fits the video into a square of side W, the device width, using integer arithmetic.
        // Example: W=1080 and a 1920x1080 video give a height of 1080*1080/1920=607, with top and
        // bottom margins of (1080-607)/2=236. A square video takes this branch with zero margins.
        // A portrait video takes the other branch: full height, scaled width and equal left and
        // right margins.
        if (width >= height) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                    surfaceView.getLayoutParams();
            layoutParams.width = SobrrConstants.getDeviceWidth();
            layoutParams.height = SobrrConstants.getDeviceWidth() * height / width;
            layoutParams.setMargins(0, (layoutParams.width - layoutParams.height) / 2, 0,
                    (layoutParams.width - layoutParams.height) / 2);
            surfaceView.setLayoutParams(layoutParams);
        } else if (width < height) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                    surfaceView.getLayoutParams();
            layoutParams.width = SobrrConstants.getDeviceWidth() * width / height;
            layoutParams.height = SobrrConstants.getDeviceWidth();
            layoutParams.setMargins((layoutParams.height - layoutParams.width) / 2, 0,
                    (layoutParams.height - layoutParams.width) / 2, 0);
            surfaceView.setLayoutParams(layoutParams);
        }
    }

    /**
     * reset returns the player to its idle state so a new source can be set even while another
     * video is playing. prepare runs synchronously on the calling thread. Any exception during
     * setup is caught and ignored, so a file that fails to load simply does not play.
     */
    private void play(String videoPath) {
        try{
            mediaPlayer = SobrrActionUtil.getSobrrOtherMediaPlayerInstance();
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setDisplay(surfaceView.getHolder());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e){
            //ignore
        }
    }

    /**
     * Runs only when the scan produced no videos. The dialog cannot be cancelled, and its single
     * button closes this screen, so the user cannot stay on an empty grid. The title and the
     * message use the same string.
     */
    private void onVideoScanEnd() {
        progressBar.setVisibility(View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(SobrrConstants.getSobrrString(R.string.video_no_found))
                .setMessage(SobrrConstants.getSobrrString(R.string.video_no_found))
                .setCancelable(false)
                .setPositiveButton(SobrrConstants.getSobrrString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                VideoSelectActivity.this.finish();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Fonts are applied in onShow because the dialog's views exist only once it is
                // shown. The title view is looked up by its platform id name and is null-checked,
                // since it may be absent.
                AlertDialog alert = (AlertDialog) dialogInterface;
                int alertTitleId = getResources()
                        .getIdentifier("alertTitle", "id", "android");
                View alertTitle = alert.findViewById(alertTitleId);
                if (alertTitle != null && alertTitle instanceof TextView) {
                    ((TextView) alertTitle).setTypeface(FontUtil.getRegularTypeFace());
                }
                TextView message = (TextView) alert.findViewById(android.R.id.message);
                if (message != null) {
                    message.setTypeface(FontUtil.getRegularTypeFace());
                }
                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTypeface(FontUtil.getRegularTypeFace());
            }
        });
        alertDialog.show();
    }

}
