/*
 * Previews either an image or a video, handed over by intent extras, before it is sent in chat,
 * with a caption field that counts down from 140. onCreate decodes an image up front;
 * initContentView then binds views, initEvent wires the listeners and showPreview picks which view
 * to show. For a video, the player is prepared only once the TextureView's surface becomes
 * available, and later taps on the video toggle playback. Sending copies the file into the
 * download directory under a time-stamped name, posts a ChatImageEvent or ChatVideoEvent on the
 * default EventBus and closes.
 */
package com.vellanex.sobrr.base.activity;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.ChatImageEvent;
import com.vellanex.sobrr.base.event.ChatVideoEvent;
import com.vellanex.sobrr.base.util.FileUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

public class ChatPreviewActivity extends SobrrBasicActivity {

    private final static String TAG = ChatPreviewActivity.class.getSimpleName();

    private ImageView cancelButton;
    private TextView sendButton;
    private ImageView imageContentView;
    private TextureView videoContentView;
    private EditText editText;
    private TextView editTextCount;

    private MediaPlayer mediaPlayer;

    private Bitmap imageBitmap;

    private String imagePath;
    private String videoPath;
    /**
     * Passed unchanged to the posted ChatVideoEvent; this class does not otherwise read it.
     */
    private String video_camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When both extras are present the image wins: it is previewed and sent, and the video
        // path is ignored.
        imagePath = getIntent().getStringExtra("imagePath");
        videoPath = getIntent().getStringExtra("videoPath");
        video_camera = getIntent().getStringExtra("video_camera");

        if (imagePath == null && videoPath == null) {
            finish();
        } else {
            if (imagePath != null) {
                try {
                    // Only images are decoded here. A read failure shows an error banner and
                    // closes the activity, returning before any layout is set.
                    imageBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse("file://" + imagePath));
                } catch (IOException e) {
                    e.printStackTrace();
                    SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
                    finish();
                    return;
                }
            }

            // The action bar is hidden because this layout supplies its own cancel and send
            // controls.
            getActionBar().hide();
            setContentView(R.layout.activity_chat_preview);

            initContentView();
            initEvent();

            showPreview();
        }
    }

    @Override
    public void finish() {
        // Every close goes through here: send, cancel and the early exits in onCreate. In those
        // early exits initContentView has not run yet, so sendButton is still null.
        super.finish();

        SobrrConstants.hideKeyBoard(sendButton);

        // mediaPlayer is null for image previews and after a failed prepare, hence the check.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    private void initContentView() {
        sendButton = (TextView) findViewById(R.id.activity_chat_preview_send);
        cancelButton = (ImageView) findViewById(R.id.activity_chat_preview_cancel);
        imageContentView = (ImageView) findViewById(R.id.activity_chat_preview_image);
        videoContentView = (TextureView) findViewById(R.id.activity_chat_preview_video);
        editText = (EditText) findViewById(R.id.activity_chat_preview_image_edit);
        editTextCount = (TextView) findViewById(R.id.activity_chat_preview_image_edit_count);

        editText.setTypeface(FontUtil.getLightTypeFace());

    }

    private void initEvent() {
        videoContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SobrrConstants.hideKeyBoard(v);
                // mediaPlayer is assigned only in prepare, after the texture surface becomes
                // available, and is left null when the video could not be prepared.
                if (mediaPlayer == null) {
                    return;
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null imagePath means image mode. Otherwise videoPath must be set, since
                // onCreate closes the activity when both are null.
                if (imagePath != null) {
                    File file = new File(imagePath);
                    File saveFile = new File(EMConstant.DOWNLOAD_FILE_PATH, "ChatSendImage" + System.currentTimeMillis() + file.getName().substring(file.getName().lastIndexOf(".")));

                    boolean isSaved = FileUtil.copyFile(file, saveFile);
                    if (isSaved) {
                        // For images the typed caption is not used and the event gets an empty
                        // second argument, whereas the video event carries editText's text.
                        EventBus.getDefault().post(new ChatImageEvent(saveFile.getAbsolutePath(), ""));
                    }else {
                        SobrrMessageBanner.showMessageBanner("Send fail");
                        if(saveFile.exists())
                            saveFile.delete();
                    }
                } else {
                    File file = new File(videoPath);
                    file.getName().substring(file.getName().lastIndexOf("."));
                    // Example: clip.mp4 is copied as ChatSendVideo followed by the current
                    // milliseconds and then .mp4.
                    File saveFile = new File(EMConstant.DOWNLOAD_FILE_PATH, "ChatSendVideo" + System.currentTimeMillis() + file.getName().substring(file.getName().lastIndexOf(".")));

                    boolean isSaved = FileUtil.copyFile(file, saveFile);
                    if (isSaved) {
                        ChatVideoEvent chatVideoEvent = new ChatVideoEvent(saveFile.getAbsolutePath(), editText.getText().toString());
                        chatVideoEvent.video_camera = video_camera;
                        EventBus.getDefault().post(chatVideoEvent);
                    }else {
                        // A failed copy shows a banner and removes any partial file; the activity
                        // still closes below.
                        SobrrMessageBanner.showMessageBanner("Send fail");
                        if(saveFile.exists())
                            saveFile.delete();
                    }
                }

                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // remaining characters out of 140
                editTextCount.setText(String.valueOf(140 - s.length()));
            }
        });
    }

    private void showPreview() {
        if (imagePath != null) {
            imageContentView.setVisibility(View.VISIBLE);
            videoContentView.setVisibility(View.GONE);
            imageContentView.setImageBitmap(imageBitmap);

        } else {
            imageContentView.setVisibility(View.GONE);
            videoContentView.setVisibility(View.VISIBLE);

            // The video fills the screen width and its height follows getVideoRatio. On a
            // 1080-pixel-wide screen, a ratio of 1.5 gives a height of (int)(1080 / 1.5) = 720, so
            // the ratio works as width divided by height.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            float videoRatio = FileUtil.getVideoRatio(videoPath);
            FrameLayout.LayoutParams videoContentViewLayoutParams = (FrameLayout.LayoutParams) videoContentView.getLayoutParams();
            videoContentViewLayoutParams.width = dm.widthPixels;
            videoContentViewLayoutParams.height = (int) (dm.widthPixels / videoRatio);
            videoContentView.setLayoutParams(videoContentViewLayoutParams);

            videoContentView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // Player setup waits for this callback because the player needs a Surface to
                    // render into.
                    prepare(new Surface(surface));
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning false leaves releasing the SurfaceTexture to the caller rather
                    // than to the TextureView.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
        }
    }

    private void prepare(final Surface surface) {

        try {
            // The player is a shared instance from SobrrActionUtil, so reset clears any earlier
            // state before the new data source is set.
            mediaPlayer = SobrrActionUtil.getSobrrOtherMediaPlayerInstance();
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(false);

            // prepare blocks the calling thread until the video is ready. seekTo(0) positions it
            // at the start, and playback begins only on a tap.
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure leaves mediaPlayer null, so the tap handler and finish skip it.
            mediaPlayer = null;
            SobrrMessageBanner.showMessageBanner("Play fail");
        }
    }

}
