/*
 * Shows one received chat message full screen (voice, text, photo or video) and lets the user
 * reply in one of the same four forms. onCreate creates the player, handler, countdowns, views,
 * layout and sender. onEvent then delivers a ChatEvent whose message and user drive loadContent,
 * which shows or plays the content by messageType and reports it as read. A tap on the camera,
 * recorder or keyboard button sets chatMode and calls resetState to tear down the received
 * message. showSendButton then sets sendEnabled, so the next tap on the same button sends through
 * ChatMessageSender. Helper listener, runnable and timer classes reach private state through the
 * static access methods, and a proximity sensor turns the speakerphone on and off during voice
 * playback.
 */
package com.vellanex.sobrr.base.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.widget.KeyboardListenRelativeLayout;
import com.vellanex.sobrr.base.widget.PraiseView;
import com.vellanex.sobrr.base.widget.SobrrVisualizerView;
import com.makeramen.RoundedImageView;

import java.io.File;
import java.io.IOException;

import unnamed.PraiseCountCallback;
import unnamed.KeyboardResizeListener;
import unnamed.ImageTouchListener;
import unnamed.ImageLoadCallback;
import unnamed.PraiseListener;
import unnamed.VideoPreparedListener;
import unnamed.VideoCompletionListener;
import unnamed.VideoErrorListener;
import unnamed.VideoSurfacePreparedListener;
import unnamed.VideoPlayCompletionListener;
import unnamed.ReadReceiptCallback;
import unnamed.TextCountDownTimer;
import unnamed.FirstTipClickListener;
import unnamed.KeyboardLayoutRunnable;
import unnamed.EditTextLayoutRunnable;
import unnamed.CameraLayoutRunnable;
import unnamed.ActionSheetCallback;
import unnamed.ImageShowRunnable;
import unnamed.VideoShowRunnable;
import unnamed.RecordingRunnable;
import unnamed.SendRecordingRunnable;
import unnamed.SendAnimationListener;
import unnamed.RecordCountDownTimer;
import unnamed.ReturnAnimationListener;
import unnamed.UiHandler;
import unnamed.BackClickListener;
import unnamed.CameraClickListener;
import unnamed.RecorderClickListener;
import unnamed.KeyboardClickListener;
import unnamed.CancelClickListener;
import unnamed.ChatSendHelper;
import unnamed.ChatMessageSender;
import unnamed.ChatMessage;
import unnamed.ChatUser;
import unnamed.LayoutDimens;
import unnamed.ScreenUtils;
import unnamed.ContentSize;
import unnamed.ActionSheet;
import unnamed.ReadReceiptManager;
import unnamed.AppContext;
import unnamed.AlertDialogHelper;
import unnamed.UiAction;
import unnamed.ButtonPress;
import unnamed.ErrorCode;
import unnamed.ChatEvent;
import unnamed.ChatFileStore;
import unnamed.ImageUtils;
import unnamed.FontManager;
import unnamed.ImageLoader;
import unnamed.ToastHelper;
import unnamed.FeatureFlags;
import unnamed.UrlUtils;
import unnamed.dtk;

/**
 * Implements the proximity SensorEventListener for voice playback, the SurfaceTextureListener that
 * starts video once its surface exists, and the click listener that toggles video playback.
 */
public class ChatViewActivity extends SobrrBasicActivity implements
        SensorEventListener, TextureView.SurfaceTextureListener, View.OnClickListener {

    private static final String TAG = "ChatViewActivity";

    static final int DEFAULT_STATE = 1;

    /**
     * Built in createAnimators: contentSlideIn moves contentFrame's y to 0, and contentSlideOut
     * moves it to LayoutDimens.contentHiddenY.
     */
    Animator contentSlideIn;

    Animator contentSlideOut;

    /**
     * The message being viewed, or null. resetState always clears it and sets messageType back to
     * -1, so code that runs after resetState cannot read the received message.
     */
    ChatMessage chatMessage;

    protected ChatUser chatUser;

    // Type of the received message: -1 none, 0 voice, 1 text, 2 photo, 3 video
    short messageType;

    // Reply mode: 0 voice, 1 text, 2 photo, 3 video
    public short chatMode;

    /**
     * Started when a text message loads or when a received video is prepared in playVideo.
     * resetState and finish cancel it.
     */
    public CountDownTimer viewCountDown;

    /**
     * Started each time startRecording succeeds. stopRecording cancels it and blanks the countdown
     * text.
     */
    CountDownTimer recordCountDown;

    /**
     * Set by showPhoto and read by sendPhotoToChat when a photo reply is sent. cancelPhotoInput
     * recycles it.
     */
    protected Bitmap imageBitmap;

    ChatMessageSender chatSender;

    /**
     * keyboardButtonTop, cameraButtonTop and cancelButtonTop hold each button's layout top, saved
     * just before the button is moved for the keyboard or camera layout. animateKeyboardBack and
     * animateCameraBack animate the buttons back to these values.
     */
    int keyboardButtonTop;

    int cameraButtonTop;

    int cancelButtonTop;

    /**
     * Created in onCreate before the layout is inflated. It carries the posted layout runnables
     * and the 500 ms delayed image and video show runnables.
     */
    public Handler uiHandler;

    AlertDialogHelper primaryDialog;

    AlertDialogHelper secondaryDialog;

    /**
     * Created on the first camera tap that is not a send, then reused. onActivityResult forwards
     * results to it.
     */
    ActionSheet actionSheet;

    private SensorManager sensorManager;

    private AudioManager audioManager;

    private ChatSendHelper chatSendHelper;

    /**
     * Scale factor for the enlarged recorder button, also used in layoutForKeyboard to place the
     * keyboard button and edit text above the keyboard.
     */
    private static final float SCALE = 1.5F;

    /**
     * Duration in milliseconds of every AnimatorSet built in this class.
     */
    private static final long ANIMATE_DURATION = 300L;

    /**
     * Intent extra that, when non-empty, makes handleIncomingIntent treat the result as a picked
     * video instead of a photo.
     */
    private static final String VIDEO_URL_KEY = "video_url";

    private TextView praiseText;

    /**
     * Created in loadContent only for video messages and null for every other type. finish checks
     * for null before sending praise.
     */
    private PraiseView praiseView;

    /**
     * Shown only for video messages, and only when FeatureFlags.shouldShowFirstTip allows it.
     */
    private RelativeLayout firstTipLayout;

    ImageView backIcon;

    /**
     * Root layout whose resize listener is a KeyboardResizeListener bound to this activity.
     */
    KeyboardListenRelativeLayout aboveLayout;

    FrameLayout backgroundLayout;

    FrameLayout contentFrame;

    TextView textContent;

    ScrollView textContentScroll;

    ImageView imageContent;

    ImageView videoContentImage;

    TextureView videoContent;

    RelativeLayout previewVideoParent;

    TextView imageDescription;

    public TextView textCountdown;

    public EditText imageEditText;

    public EditText chatEditText;

    TextView tapToAddView;

    public ImageView cameraButton;

    public ImageView keyboardButton;

    ImageView recorderButton;

    public ImageView cancelButton;

    public SobrrVisualizerView voiceVisualizer;

    RoundedImageView receiverAvatar;

    FrameLayout avatarLayout;

    /**
     * Released together with the player in releasePlayer, which also sets the voice visualizer
     * level to 0.
     */
    public Visualizer audioVisualizer;

    public MediaPlayer mediaPlayer;

    public MediaRecorder mediaRecorder;

    /**
     * Changed only through setSending. While it is true, cancelTextInput, cancelPhotoInput and
     * cancelVideoInput skip the animation that returns the button to its place.
     */
    private boolean sending = false;

    /**
     * Runs a RecordingRunnable during recording. stopRecording interrupts it.
     */
    Thread recordingThread = null;

    /**
     * Always the same audio.m4a in the app files directory, so each new recording overwrites the
     * previous one.
     */
    protected File audioFile = null;

    /**
     * Set by showVideo. playVideo reads it in video preview mode, and sendVideoToChat attaches it.
     */
    protected File videoFile = null;

    /**
     * Becomes true only after the recorder has prepared and started. stopRecording and
     * cancelRecordingInput act on the recorder only while it is true.
     */
    boolean recording = false;

    /**
     * Set by showSendButton and cleared by the cancel methods and the text send. When it is true,
     * the next tap on the mode's button sends instead of opening that mode.
     */
    boolean sendEnabled = false;

    /**
     * True while the user composes text or previews a picked photo or video. animateKeyboardBack
     * and animateCameraBack do nothing while it is set, so the cancel methods clear it before
     * calling them.
     */
    boolean previewing = false;

    /**
     * Set by onEvent when a message arrives. resetState then deletes the message's cached image or
     * audio file, and loadContent reports an error if the message turns out to be null.
     */
    boolean newChatPending = false;

    /**
     * Set by cancelVideoInput so that the next showVideoHideImage call leaves the video texture
     * hidden once and then clears the flag.
     */
    boolean replayPending = false;

    /**
     * Shared listeners. sendAnimationListener is attached when the recorder button grows into its
     * send position, and returnAnimationListener when a button animates back to its place.
     */
    private Animator.AnimatorListener sendAnimationListener = new SendAnimationListener(this);

    private Animator.AnimatorListener returnAnimationListener = new ReturnAnimationListener(this);

    /**
     * Voice-call stream volume read in routeAudioToSpeaker before that stream is raised to its
     * maximum. restoreAudioRoute writes it back.
     */
    private int savedVolume = 0;

    // Accessors used by the listener, runnable and timer classes.
    public static PraiseView getPraiseView(ChatViewActivity activity) {
        return activity.praiseView;
    }

    public static void accessLayoutForKeyboard(ChatViewActivity activity, int keyboardTop) {
        activity.layoutForKeyboard(keyboardTop);
    }

    public static void accessHandleIncomingIntent(ChatViewActivity activity, Intent data) {
        activity.handleIncomingIntent(data);
    }

    public static void accessAnimateView(ChatViewActivity activity, ImageView view, float left, float top, float scaleX, float scaleY,
            Animator.AnimatorListener animatorListener) {
        activity.animateView(view, left, top, scaleX, scaleY, animatorListener);
    }

    public static void accessStopRecording(ChatViewActivity activity, boolean sendMessage) {
        activity.stopRecording(sendMessage);
    }

    public static void accessSendRecordedAudio(ChatViewActivity activity) {
        activity.sendRecordedAudio();
    }

    public static void accessAnimateCameraButton(ChatViewActivity activity, int keyboardTop) {
        activity.animateCameraButton(keyboardTop);
    }

    /**
     * Returns the value it was given, so a caller can set the flag and use the result in the same
     * expression.
     */
    public static boolean setSending(ChatViewActivity activity, boolean sending) {
        activity.sending = sending;
        return sending;
    }

    public static void accessOnCameraAction(ChatViewActivity activity) {
        activity.onCameraAction();
    }

    public static void accessOnRecorderAction(ChatViewActivity activity) {
        activity.onRecorderAction();
    }

    public static void accessOnTextAction(ChatViewActivity activity) {
        activity.onTextAction();
    }

    public static void accessOnSendAction(ChatViewActivity activity) {
        activity.onSendAction();
    }

    public static void accessShowImageHideVideo(ChatViewActivity activity) {
        activity.showImageHideVideo();
    }

    public static void accessAnimateKeyboardBack(ChatViewActivity activity) {
        activity.animateKeyboardBack();
    }

    public static void accessAnimateCameraBack(ChatViewActivity activity) {
        activity.animateCameraBack();
    }

    public static void accessShowVideoHideImage(ChatViewActivity activity) {
        activity.showVideoHideImage();
    }

    public static void accessClearImageFocus(ChatViewActivity activity) {
        activity.clearImageFocus();
    }

    public static void accessShowTapToAdd(ChatViewActivity activity) {
        activity.showTapToAdd();
    }

    public static void accessShowImageEdit(ChatViewActivity activity) {
        activity.showImageEdit();
    }

    public static void accessFocusImageEdit(ChatViewActivity activity) {
        activity.focusImageEdit();
    }

    public static TextView getPraiseText(ChatViewActivity activity) {
        return activity.praiseText;
    }

    public static void accessReleasePlayer(ChatViewActivity activity) {
        activity.releasePlayer();
    }

    public static RelativeLayout getFirstTipLayout(ChatViewActivity activity) {
        return activity.firstTipLayout;
    }

    public static void accessStartRecording(ChatViewActivity activity) {
        activity.startRecording();
    }

    public static void accessShowVideoPreview(ChatViewActivity activity) {
        activity.showVideoPreview();
    }

    public static void accessRestoreIcons(ChatViewActivity activity) {
        activity.restoreIcons();
    }

    public static void accessShowButtons(ChatViewActivity activity) {
        activity.showButtons();
    }

    private void showTextScroll() {
        textContentScroll.setVisibility(View.VISIBLE);
    }

    /**
     * The hide helpers use INVISIBLE, which keeps each view's layout space so nothing shifts. Only
     * hideVideoContent and hideButtons use GONE.
     */
    private void hideTextScroll() {
        textContentScroll.setVisibility(View.INVISIBLE);
    }

    private void showCountdown() {
        textCountdown.setVisibility(View.VISIBLE);
    }

    private void hideCountdown() {
        textCountdown.setVisibility(View.INVISIBLE);
    }

    private void showEditText() {
        chatEditText.setVisibility(View.VISIBLE);
    }

    private void hideEditText() {
        chatEditText.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears the draft, then requests focus before showing the soft keyboard, because the keyboard
     * opens for the focused edit text.
     */
    private void resetTextInput() {
        chatEditText.setText("");
        chatEditText.requestFocus();
        ScreenUtils.showKeyboard(chatEditText);
    }

    private void dismissTextInput() {
        chatEditText.clearFocus();
        ScreenUtils.hideKeyboard(chatEditText);
    }

    /**
     * showTapToAdd and showImageEdit each show one of the caption edit text and the tap-to-add
     * hint and hide the other. hideImageEdit hides both.
     */
    private void showTapToAdd() {
        imageEditText.setVisibility(View.INVISIBLE);
        tapToAddView.setVisibility(View.VISIBLE);
    }

    private void showImageEdit() {
        imageEditText.setVisibility(View.VISIBLE);
        tapToAddView.setVisibility(View.INVISIBLE);
    }

    private void hideImageEdit() {
        imageEditText.setVisibility(View.INVISIBLE);
        tapToAddView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the receiver avatar and the voice visualizer. Voice viewing and voice recording use
     * this area, and applyViewState shows it when there is no message.
     */
    private void showVideoPreview() {
        receiverAvatar.setVisibility(View.VISIBLE);
        voiceVisualizer.setVisibility(View.VISIBLE);
    }

    private void hideVideoPreview() {
        receiverAvatar.setVisibility(View.INVISIBLE);
        voiceVisualizer.setVisibility(View.INVISIBLE);
    }

    private void showImageContent() {
        imageContent.setVisibility(View.VISIBLE);
    }

    private void showVideoContent() {
        videoContent.setVisibility(View.VISIBLE);
        videoContentImage.setVisibility(View.VISIBLE);
    }

    private void hideImageContent() {
        imageContent.setVisibility(View.INVISIBLE);
    }

    private void hideVideoContent() {
        videoContent.setVisibility(View.GONE);
        videoContentImage.setVisibility(View.GONE);
    }

    private void showImageDescription() {
        imageDescription.setVisibility(View.VISIBLE);
    }

    private void hideImageDescription() {
        imageDescription.setVisibility(View.INVISIBLE);
    }

    private void clearImageFocus() {
        imageEditText.clearFocus();
        ScreenUtils.hideKeyboard(imageEditText);
    }

    private void focusImageEdit() {
        imageEditText.requestFocus();
        ScreenUtils.showKeyboard(imageEditText);
    }

    /**
     * While a photo or video is being previewed, sendEnabled is true and this sends it; otherwise
     * it enters photo mode. The button is made unclickable first so a second tap cannot send
     * twice, and chatMode 3 (a picked video) chooses the video path over the image path. In photo
     * mode the received message is torn down, the action sheet titled with the new_chat string is
     * shown, and handleIncomingIntent later receives what the sheet delivers.
     */
    private void onCameraAction() {
        if (sendEnabled) {
            cameraButton.setClickable(false);
            trackEvent(UiAction.ui_action, ButtonPress.button_press, "currentReadingChat image send");
            if (chatUser != null) {
                if (chatMode == 3){
                    sendVideoMessage();
                }else {
                    sendImageMessage();
                }
            }
            ScreenUtils.hideKeyboard(imageEditText);
            leaveChat();
        } else {
            trackEvent(UiAction.ui_action, ButtonPress.button_press, "currentReadingChat view camera");
            chatMode = 2;
            resetState();
            if (actionSheet == null) {
                actionSheet = new ActionSheet(this, new ActionSheetCallback(this));
            }
            actionSheet.show(ScreenUtils.getString(R.string.new_chat));
            showVideoPreview();
        }
    }

    /**
     * Sends the recording when sendEnabled is set; otherwise it enters voice mode. After
     * resetState it hides the camera and keyboard buttons, turns the recorder into a send button,
     * then animates it to the centre of the screen at 1.5 times its size.
     */
    private void onRecorderAction() {
        if (sendEnabled) {
            recorderButton.setClickable(false);
            trackEvent(UiAction.ui_action, ButtonPress.button_press, "currentReadingChat recorder send");
            sendRecordedAudio();
        } else {
            trackEvent(UiAction.ui_action, ButtonPress.button_press, "currentReadingChat view recorder");
            chatMode = 0;
            resetState();

            hideButtons();

            showSendButton();
            showInputButtons();
            // The x target uses the button height as its width. With a screen width of 1080 and a
            // button of 100, the left edge goes to (1080 - 100) / 2 = 490.
            animateView(recorderButton, (ScreenUtils.getScreenWidth() - recorderButton.getHeight()) / 2, LayoutDimens.buttonAnimationTop, SCALE, SCALE, sendAnimationListener);

            // Centres the cancel button against the recorder's unscaled height. With a recorder of
            // 100 and a cancel button of 40, its top goes to 30 + LayoutDimens.buttonAnimationTop.
            animateView(cancelButton, cancelButton.getLeft(), (recorderButton.getHeight() - cancelButton.getHeight()) / 2 + LayoutDimens.buttonAnimationTop, 1.0F, 1.0F, null);
        }
    }

    /**
     * The second tap sends the typed text as type 1; the first tap opens the text editor in place
     * of the other buttons.
     */
    private void onTextAction() {
        if (sendEnabled) {
            trackEvent(UiAction.ui_action, ButtonPress.button_press, "currentReadingChat text send");
            // An empty draft is rejected with a toast, and sendEnabled stays true so the user can
            // type and tap again.
            if (chatEditText.getText().toString().length() > 0) {
                keyboardButton.setClickable(false);
                if (chatUser != null) {
                    chatSender.setType(Short.valueOf((short) 1));
                    chatSender.setText(chatEditText.getText().toString());
                    chatSender.setReceiver(chatUser);
                    chatSender.setSender(AppContext.getCurrentUser());
                    chatSender.send(chatSendHelper, null);
                }
                // Cleared before leaving so that nothing later treats the text as still ready to
                // send.
                sendEnabled = false;
                leaveChat();
            } else {
                ToastHelper.showError(ErrorCode.Send_Empty_Chat_Error);
            }
        } else {
            trackEvent(UiAction.ui_action, ButtonPress.button_press, "currentReadingChat view text");
            chatMode = 1;

            // Set before resetState and the layout calls so that animateKeyboardBack will not move
            // the keyboard button back while the editor is open.
            previewing = true;
            resetState();
            hideButtons();

            showSendButton();
            // The cancel and keyboard buttons are hidden here. layoutForKeyboard also hides them
            // when it computes their new positions above the keyboard.
            cancelButton.setVisibility(View.INVISIBLE);
            keyboardButton.setVisibility(View.INVISIBLE);

            showInputButtons();
            resetTextInput();
        }
    }

    /**
     * Sends only if showPhoto has stored a bitmap. sendVideoMessage works the same way with
     * videoFile.
     */
    private void sendImageMessage() {
        if (imageBitmap != null)
            sendPhotoToChat();
    }
    private void sendVideoMessage(){
        if(videoFile != null){
            sendVideoToChat();
        }
    }


    /**
     * Created in onCreate so that loadContent can set a voice message's data source on it right
     * away. playVideo creates a new one if releasePlayer has cleared it.
     */
    private void initPlayer() {

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Wraps a single animator in a set so that it gets the shared 300 ms duration.
     */
    private void playAnimatorSet(Animator animator) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(ANIMATE_DURATION);
        animatorSet.play(animator);
        animatorSet.start();
    }

    private void handleIncomingIntent(Intent data) {
        String videoPath = data.getStringExtra(VIDEO_URL_KEY);
        if (!TextUtils.isEmpty(videoPath)) {
            chatMode = 3;
            showVideo(videoPath);
        } else {
            Uri selectedImage = data.getData();
            Bitmap photo = null;
            try {
                // An IOException from decoding is reported with a toast, and no preview is shown.
                photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse("file://" + selectedImage.getPath()));
                showPhoto(photo);
            } catch (IOException e) {
                e.printStackTrace();
                ToastHelper.showError(ErrorCode.Read_Image_File_Error);
            }
        }
    }

    /**
     * Enters photo preview: hides the other buttons and the voice area, turns the camera button
     * into send, and clears the caption. The image itself appears through an ImageShowRunnable
     * posted 500 ms later.
     */
    private void showPhoto(Bitmap bitmap) {
        previewing = true;
        hideButtons();
        hideVideoPreview();
        showSendButton();
        showInputButtons();

        imageContent.setImageBitmap(bitmap);

        imageEditText.setText("");
        uiHandler.postDelayed(new ImageShowRunnable(this), 500L);
        imageBitmap = bitmap;
    }

    /**
     * Plays into the surface of the video TextureView. messageType 3 plays the received message's
     * cached file, with its own prepared and completion listeners, and starts the view countdown.
     * chatMode 3 plays the picked videoFile. The player is reset first so that an earlier data
     * source does not block setDataSource. Exceptions are caught and dropped.
     */
    private void playVideo(Surface videoSurface) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.reset();

            String videoPath = "";
            if (messageType == 3) {
                videoPath = ChatFileStore.directory + "/" + chatMessage.getId().toString() + ChatFileStore.videoSuffix;
                mediaPlayer.setOnPreparedListener(new VideoSurfacePreparedListener(this));
                mediaPlayer.setOnCompletionListener(new VideoPlayCompletionListener(this));

                viewCountDown.start();
            } else if (chatMode == 3) { // preview video mode
                videoPath = videoFile.getPath();
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setSurface(videoSurface);
            mediaPlayer.setLooping(false);
            // prepare blocks until the player is ready. start is not called here: onClick toggles
            // playback, and received videos also get a prepared listener.
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
        } catch (Exception e) {
        }
    }

    /**
     * Moves the view to absolute x and y targets and scales it, with all four animators running
     * together for 300 ms. A listener, when given, is added to the whole set, so it fires once for
     * the group.
     */
    private void animateView(ImageView view, float left, float top, float scaleX, float scaleY, Animator.AnimatorListener animatorListener) {
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(view, "x", new float[]{left});
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(view, "y", new float[]{top});
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", new float[]{scaleX});
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", new float[]{scaleY});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(ANIMATE_DURATION);
        animatorSet.play(yAnimator).with(xAnimator).with(scaleXAnimator).with(scaleYAnimator);
        if (animatorListener != null) {
            animatorSet.addListener(animatorListener);
        }
        animatorSet.start();
    }

    /**
     * Enters video preview for the picked file. It shows the first frame as a still image, sets
     * this activity as the surface listener so playVideo runs once the texture is ready, and sizes
     * the content frame to the video's proportions.
     */
    private void showVideo(final String videoPath) {
        previewing = true;
        hideButtons();
        hideVideoPreview();
        showSendButton();
        showInputButtons();

        imageEditText.setText("");
        videoFile = new File(videoPath);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(videoPath);
        // getFrameAtTime with no arguments returns a representative frame, which is shown as the
        // still image until playback begins.
        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime();
        videoContentImage.setImageBitmap(bitmap);

        uiHandler.postDelayed(new VideoShowRunnable(this), 500L);

        videoContent.setSurfaceTextureListener(ChatViewActivity.this);

        videoContent.setOnClickListener(this);
        float rate = ImageUtils.getVideoHeightRatio(videoPath);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.chat_content_frame);
        ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
        // The height is derived from the width. A width of 1080 with a ratio of 0.5625 gives (int)
        // 607.5 = 607.
        params.height = (int) (rate * params.width);
        frameLayout.setLayoutParams(params);
    }

    /**
     * Stops the recording thread and the countdown in every case. The recorder itself is touched
     * only while recording, and it is always released and set to null.
     */
    private void stopRecording(boolean sendMessage) {
        if (recordingThread != null) {
            recordingThread.interrupt();
        }
        if (recordCountDown != null) {
            recordCountDown.cancel();
            textCountdown.setText("");
        }
        if (recording) {
            if (null != mediaRecorder) {
                recording = false;
                try {
                    // MediaRecorder.stop throws a RuntimeException when no valid audio was
                    // captured, for example when it is called right after start. The partial file
                    // is then deleted.
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    audioFile.delete();
                } finally {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }

                // A deleted file fails exists, so a failed stop never sends anything even when
                // sendMessage is true.
                if (sendMessage && audioFile.exists()) {
                    sendAudioToChat();
                }
            }
        }
    }

    /**
     * Message type 2 is a photo. The caption comes from the shared image edit text.
     * sendVideoToChat sends type 3 with the same caption field.
     */
    private void sendPhotoToChat() {
        chatSender.setType(Short.valueOf((short) 2));
        chatSender.setText(imageEditText.getText().toString());
        chatSender.setImage(imageBitmap);
        chatSender.setReceiver(chatUser);
        chatSender.setSender(AppContext.getCurrentUser());
        chatSender.send(chatSendHelper, null);
    }

    private void sendVideoToChat(){
        chatSender.setType(Short.valueOf((short) 3));
        chatSender.setText(imageEditText.getText().toString());
        chatSender.setVideoFile(videoFile);
        chatSender.setReceiver(chatUser);
        chatSender.setSender(AppContext.getCurrentUser());
        chatSender.send(chatSendHelper,null);
    }

    /**
     * Does nothing if a recording is already running. The recorder setup follows the order
     * MediaRecorder requires: audio source, then output format, then output file and encoder, then
     * prepare and start.
     */
    private void startRecording() {
        if (!recording) {
            audioFile = new File(getFilesDir().getPath(), "audio.m4a");
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioSamplingRate(96000);
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();

                recordingThread = new Thread(new RecordingRunnable(this));
                recordingThread.start();
                recordCountDown.start();
                // Set last, so a failure in prepare or start leaves recording false. The catch
                // then drops the recorder reference.
                recording = true;
            } catch (Exception e) {
                Log.e("CHATVIEWFRAGMENT", "StartRecording Failed");
                mediaRecorder = null;
            }
        }
    }

    /**
     * Message type 0 is voice. The recorded audioFile is sent to chatUser as the current user.
     */
    private void sendAudioToChat() {
        chatSender.setType(Short.valueOf((short) 0));
        chatSender.setAudioFile(audioFile);
        chatSender.setReceiver(chatUser);
        chatSender.setSender(AppContext.getCurrentUser());
        chatSender.send(chatSendHelper, null);
    }

    /**
     * Sending runs on a new thread through SendRecordingRunnable rather than on the UI thread.
     */
    private void sendRecordedAudio() {
        new Thread(new SendRecordingRunnable(this)).start();
    }

    /**
     * Routes by chatMode to the matching cancel method: 1 text, 0 voice, 2 photo, 3 video. Any
     * other value does nothing.
     */
    private void onSendAction() {
        if (chatMode == 1) {
            cancelTextInput();
        } else if (chatMode == 0) {
            cancelRecordingInput();
        } else if (chatMode == 2) {
            cancelPhotoInput();
        } else if (chatMode == 3) {
            cancelVideoInput();
        }
    }

    /**
     * Returns true only if the text editor was open. onBackPressed uses the result to decide
     * whether the back press was consumed or the activity should finish.
     */
    private boolean cancelTextInput() {
        boolean handled = false;
        sendEnabled = false;
        if (previewing) {
            previewing = false;
            dismissTextInput();
            hideInputButtons();
            if (!sending) {
                animateKeyboardBack();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Returns true only while recording. In that case it discards the recording without sending,
     * hides the countdown, and animates the recorder and cancel buttons back to normal size.
     */
    private boolean cancelRecordingInput() {
        boolean handled = false;
        sendEnabled = false;
        if (recording) {
            stopRecording(false);
            hideCountdown();
            // getLeft and getTop are layout positions, not the animated x and y, so this returns
            // the button to where the layout placed it.
            animateView(recorderButton, recorderButton.getLeft(), recorderButton.getTop(), 1.0F, 1.0F, returnAnimationListener);
            animateView(cancelButton, cancelButton.getLeft(), cancelButton.getTop(), 1.0F, 1.0F, null);
            handled = true;
        }
        return handled;
    }

    /**
     * Leaves photo preview, hides the caption and the image, and animates the camera button back
     * unless a send is in progress. Finally it recycles the preview bitmap.
     */
    private void cancelPhotoInput() {
        sendEnabled = false;
        previewing = false;
        clearImageFocus();
        hideImageEdit();
        hideInputButtons();
        if (!sending) {
            animateCameraBack();
        }
        imageBitmap.recycle();
    }

    /**
     * Like cancelPhotoInput but for video: instead of recycling, it sets replayPending so that the
     * next showVideoHideImage keeps the texture hidden.
     */
    private void cancelVideoInput() {
        sendEnabled = false;
        previewing = false;
        clearImageFocus();
        hideImageEdit();
        hideInputButtons();
        if (!sending) {
            animateCameraBack();
        }
        replayPending = true;
    }

    /**
     * stop is called only while playing, because MediaPlayer.stop is not valid in every state.
     * reset and release follow, and the field is set to null so the next play creates a fresh
     * player. The visualizer is disabled before it is released.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioVisualizer != null) {
            audioVisualizer.setEnabled(false);
            voiceVisualizer.setLevel(0);
            audioVisualizer.release();
            audioVisualizer = null;
        }
    }

    /**
     * Registers for proximity events and also fetches the AudioManager. routeAudioToSpeaker and
     * restoreAudioRoute run only from sensor events, which arrive only after this registration, so
     * audioManager is set by then.
     */
    private void initSensors() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (sensorManager != null) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Undoes initSensors: stops proximity events and sets the audio mode back from MODE_IN_CALL to
     * normal.
     */
    private void releaseSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Switches to in-call mode and turns the speakerphone on at the voice-call stream's maximum
     * volume. The current volume is saved first so that restoreAudioRoute can put it back.
     * Failures are only logged.
     */
    private void routeAudioToSpeaker() {
        try {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the speakerphone off only if it is on, and then restores the saved voice-call volume.
     */
    private void restoreAudioRoute() {
        try {
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both timers get the same arguments, 30000 and 1000 milliseconds.
     */
    private void initCountdowns() {
        viewCountDown = new TextCountDownTimer(this, 30000L, 1000L);
        recordCountDown = new RecordCountDownTimer(this, 30000L, 1000L);
    }

    /**
     * Places the keyboard button, edit text and cancel button above the keyboard top. With a
     * button height of 100 and a keyboard top of 1000, the button top is 1000 - (int)(100 × √1.5)
     * = 878 and the edit text top is 1000 - 75 = 925. With a cancel button of 40, the cancel top
     * is 905; with a screen width of 1080, the button left is 490.
     */
    private void layoutForKeyboard(int keyboardTop) {
        keyboardButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);

        int newKeyboardButtonTop = keyboardTop - (int) (keyboardButton.getHeight() * Math.sqrt(SCALE));
        int newEditTextTop = keyboardTop - (int) (keyboardButton.getHeight() * SCALE / 2.0D);
        int newCancelButtonTop = newEditTextTop - cancelButton.getHeight() / 2;

        int buttonLeft = (ScreenUtils.getScreenWidth() - keyboardButton.getHeight()) / 2;

        // The current tops are saved before the posted runnables move the buttons, so
        // animateKeyboardBack can return them later.
        keyboardButtonTop = keyboardButton.getTop();
        cancelButtonTop = cancelButton.getTop();
        // The moves are posted rather than applied at once, so they run on a later pass of the UI
        // thread's message loop.
        uiHandler.post(new KeyboardLayoutRunnable(this, buttonLeft, keyboardTop, newKeyboardButtonTop, newCancelButtonTop));
        chatEditText.post(new EditTextLayoutRunnable(this, newEditTextTop));
    }

    private void initHandler() {
        uiHandler = new UiHandler(this);
    }

    /**
     * Aligns the camera button's bottom with keyboardTop and centres the cancel button on it. With
     * a camera button of 120, a cancel button of 40 and a keyboard top of 1000, they get tops of
     * 880 and 920.
     */
    private void animateCameraButton(int keyboardTop) {
        cameraButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);

        int newCameraButtonTop = keyboardTop - cameraButton.getHeight();
        int newCancelButtonTop = newCameraButtonTop + (cameraButton.getHeight() - cancelButton.getHeight()) / 2;
        cameraButtonTop = cameraButton.getTop();
        cancelButtonTop = cancelButton.getTop();

        uiHandler.post(new CameraLayoutRunnable(this, keyboardTop, newCameraButtonTop, newCancelButtonTop));
    }

    /**
     * One ChatMessageSender is reused for every send. Each send method sets the type, content,
     * receiver and sender on it before calling send with the helper.
     */
    private void initSender() {
        chatSender = new ChatMessageSender();
        chatSendHelper = new ChatSendHelper(chatSender);
    }

    /**
     * Looks up all views from the inflated layout, so it must run after setContentView, and the
     * typeface, layout and touch setup that follow depend on it. It also wires each action button
     * to its listener class.
     */
    private void bindViews() {
        backIcon = (ImageView) findViewById(R.id.back_icon);
        aboveLayout = (KeyboardListenRelativeLayout) findViewById(R.id.chat_above_layout);
        backgroundLayout = (FrameLayout) findViewById(R.id.chat_view_backgroud_layout);
        contentFrame = (FrameLayout) findViewById(R.id.chat_content_frame);
        textContent = (TextView) findViewById(R.id.chat_text_content);
        textContentScroll = (ScrollView) findViewById(R.id.chat_text_content_scroll_view);
        imageContent = (ImageView) findViewById(R.id.chat_image_content);
        previewVideoParent = (RelativeLayout) findViewById(R.id.preview_video_parent);
        videoContent = (TextureView) findViewById(R.id.chat_video_content);
        videoContentImage = (ImageView) findViewById(R.id.chat_video_content_image);
        imageDescription = (TextView) findViewById(R.id.chat_image_description);
        textCountdown = (TextView) findViewById(R.id.chat_text_countdown);
        imageEditText = (EditText) findViewById(R.id.chat_image_edit_text);
        chatEditText = (EditText) findViewById(R.id.chat_edit_text);
        tapToAddView = (TextView) findViewById(R.id.chat_view_tap_to_add_view);
        cameraButton = (ImageView) findViewById(R.id.button_chat_view_camera);
        keyboardButton = (ImageView) findViewById(R.id.button_chat_view_keyboard);
        recorderButton = (ImageView) findViewById(R.id.button_chat_view_recorder);
        cancelButton = (ImageView) findViewById(R.id.button_chat_cancel);
        voiceVisualizer = (SobrrVisualizerView) findViewById(R.id.voice_chat_visual);
        receiverAvatar = (RoundedImageView) findViewById(R.id.receiver_avatar);
        avatarLayout = (FrameLayout) findViewById(R.id.chat_avatar_layout);
        praiseText = (TextView) findViewById(R.id.praise_text);
        firstTipLayout = (RelativeLayout) findViewById(R.id.first_tip_layout);
        backIcon.setOnClickListener(new BackClickListener(this));

        cameraButton.setOnClickListener(new CameraClickListener(this));
        recorderButton.setOnClickListener(new RecorderClickListener(this));
        keyboardButton.setOnClickListener(new KeyboardClickListener(this));
        cancelButton.setOnClickListener(new CancelClickListener(this));
        // Taps on the still image go to onClick. The video texture's click listener is set only
        // when a picked video is shown.
        videoContentImage.setOnClickListener(this);
        aboveLayout.setOnResizeListener(new KeyboardResizeListener(this));
    }

    private void showImageHideVideo() {
        videoContentImage.setVisibility(View.VISIBLE);
        videoContent.setVisibility(View.INVISIBLE);
    }

    /**
     * Called through an access method. When replayPending is set, the texture stays invisible
     * once, so a cancelled video preview does not reappear.
     */
    private void showVideoHideImage() {
        videoContentImage.setVisibility(View.INVISIBLE);
        videoContent.setVisibility(View.VISIBLE);
        if (replayPending) {
            videoContent.setVisibility(View.INVISIBLE);
            replayPending = false;
        }
    }

    private void applyTypefaces() {
        textCountdown.setTypeface(FontManager.getPrimaryTypeface());
        imageDescription.setTypeface(FontManager.getSecondaryTypeface());
        textContent.setTypeface(FontManager.getPrimaryTypeface());
        tapToAddView.setTypeface(FontManager.getTertiaryTypeface());
        chatEditText.setTypeface(FontManager.getPrimaryTypeface());
        imageEditText.setTypeface(FontManager.getPrimaryTypeface());
    }

    /**
     * Only creates the animators. Each one targets contentFrame's y.
     */
    private void createAnimators() {
        contentSlideIn = ObjectAnimator.ofFloat(contentFrame, "y", new float[]{0.0F});
        contentSlideOut = ObjectAnimator.ofFloat(contentFrame, "y", new float[]{LayoutDimens.contentHiddenY});
    }

    /**
     * Each bottom margin is half of the vertical space left after the status bar, navigation bar,
     * 5 dp, countdown height, content frame and button size are subtracted. For example, 1920 - 75
     * - 0 - 15 - 60 - 1080 - 200 = 490 gives a margin of 245. The keyboard and recorder buttons
     * also get the side margin from LayoutDimens.
     */
    private void layoutButtons() {
        int actionBarHeight = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(this) - ScreenUtils.getNavigationBarHeight() - (int) ScreenUtils.dpToPx(5.0F) - ScreenUtils.getDimension(R.dimen.chat_text_countdown_height) - ScreenUtils.getDimension(R.dimen.chat_content_frame_wOh) - ScreenUtils.getDimension(R.dimen.camera_button_wOh);
        FrameLayout.LayoutParams cameraParams = (FrameLayout.LayoutParams) cameraButton.getLayoutParams();
        cameraParams.bottomMargin = (actionBarHeight / 2);
        cameraButton.setLayoutParams(cameraParams);


        int keyboardMargin = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(this) - ScreenUtils.getNavigationBarHeight() - (int) ScreenUtils.dpToPx(5.0F) - ScreenUtils.getDimension(R.dimen.chat_text_countdown_height) - ScreenUtils.getDimension(R.dimen.chat_content_frame_wOh) - ScreenUtils.getDimension(R.dimen.keyboard_button_wOh);
        FrameLayout.LayoutParams keyboardParams = (FrameLayout.LayoutParams) keyboardButton.getLayoutParams();
        keyboardParams.leftMargin = (int) LayoutDimens.buttonSideMargin;
        keyboardParams.bottomMargin = (keyboardMargin / 2);
        keyboardButton.setLayoutParams(keyboardParams);


        int recorderMargin = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(this) - ScreenUtils.getNavigationBarHeight() - (int) ScreenUtils.dpToPx(5.0F) - ScreenUtils.getDimension(R.dimen.chat_text_countdown_height) - ScreenUtils.getDimension(R.dimen.chat_content_frame_wOh) - ScreenUtils.getDimension(R.dimen.audio_button_wOh);
        FrameLayout.LayoutParams recorderParams = (FrameLayout.LayoutParams) recorderButton.getLayoutParams();
        recorderParams.rightMargin = (int) LayoutDimens.buttonSideMargin;
        recorderParams.bottomMargin = (recorderMargin / 2);
        recorderButton.setLayoutParams(recorderParams);
    }

    private void setupImageTouch() {
        imageContent.setOnTouchListener(new ImageTouchListener(this));
    }

    /**
     * Makes the content frame square at ContentSize.width. showVideo and the video branch of
     * loadContent later change only its height to fit the video.
     */
    private void sizeContentFrame() {
        RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) contentFrame.getLayoutParams();
        frameLayoutParams.width = ContentSize.width;
        frameLayoutParams.height = frameLayoutParams.width;
        contentFrame.setLayoutParams(frameLayoutParams);
    }

    /**
     * Loads the receiver's avatar, sets view visibility by messageType, and then starts the
     * type-specific display: voice plays, text shows with a countdown, an image loads from the
     * local cache, and video waits for its surface. It then reports the message read. If there is
     * no message but a new chat was pending, it shows an error and leaves.
     */
    private void loadContent() {
        if (chatUser != null) {
            if (!TextUtils.isEmpty(chatUser.getAvatarUrl())) {
                // A cached avatar bitmap is passed into the loader chain when one exists.
                // Otherwise a gender-based placeholder is used, and a default avatar is used when
                // the user has no avatar URL.
                Bitmap bitmap = ImageLoader.getCache().c(UrlUtils.getCacheKey(chatUser.getAvatarUrl()));
                if (bitmap != null) {
                    ImageLoader.getLoader().a(chatUser.getAvatarUrl()).a(new BitmapDrawable(bitmap)).a(receiverAvatar);
                } else {
                    ImageLoader.getLoader().a(chatUser.getAvatarUrl()).a(ScreenUtils.getAvatarPlaceholder(chatUser.getGender().shortValue()))
                            .a(receiverAvatar);
                }
            } else {
                ImageLoader.getLoader().a(ScreenUtils.getDefaultAvatar(chatUser.getGender().shortValue()))
                        .a(receiverAvatar);
            }
        }
        // Visibility is applied before any content loads, so the views are already in the right
        // state when text, image or video arrives.
        applyViewState();

        if (chatMessage != null) {
            if (messageType == 0) {
                // Voice messages enable the proximity sensor so that the speakerphone follows how
                // close the phone is. The audio is read from the local chat file directory under
                // the message id.
                initSensors();
                try {
                    mediaPlayer.setDataSource(ChatFileStore.directory + "/" + chatMessage.getId().toString() + ChatFileStore.audioSuffix);
                    mediaPlayer.setOnPreparedListener(new VideoPreparedListener(this));
                    mediaPlayer.setOnCompletionListener(new VideoCompletionListener(this));
                    mediaPlayer.setOnErrorListener(new VideoErrorListener(this));
                    // prepareAsync returns at once, and the prepared listener is called when the
                    // player is ready. An IOException from setDataSource releases the player
                    // instead.
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    releasePlayer();
                    e.printStackTrace();
                }
            } else if (messageType == 1) {
                textContent.setText(chatMessage.getContent());
                viewCountDown.start();
            } else if (messageType == 2) {
                // The image is read from the local chat file directory, named by message id plus
                // the image suffix.
                File imageFile = new File(ChatFileStore.directory + "/" + chatMessage.getId().toString() + ChatFileStore.imageSuffix);
                ImageLoader.getLoader()
                        .a(imageFile)
                        .a(R.drawable.official_background)
                        .b()
                        .d()
                        .g().a(imageContent,new ImageLoadCallback(this));

                imageDescription.setText(chatMessage.getContent());
                // An empty caption hides the description view, so no blank line shows under the
                // image.
                if (chatMessage.getContent().toString().equals("")) {
                    hideImageDescription();
                } else {
                    imageDescription.setText(chatMessage.getContent());
                }
            } else if (messageType == 3){
                // Playback starts only once the TextureView's surface is available, through
                // onSurfaceTextureAvailable and playVideo.
                videoContent.setSurfaceTextureListener(this);

                imageDescription.setText(chatMessage.getContent());
                if (chatMessage.getContent().toString().equals("")) {
                    hideImageDescription();
                } else {
                    imageDescription.setText(chatMessage.getContent());
                }
                float rate = ImageUtils.getVideoHeightRatio(ChatFileStore.directory + "/" + chatMessage.getId().toString() + ChatFileStore.videoSuffix);
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.chat_content_frame);
                ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
                params.height = (int) (rate * params.width);
                frameLayout.setLayoutParams(params);

                // A PraiseView is added on top of the whole content view only for video messages.
                // finish reads its count.
                praiseView = new PraiseView(this);
                ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).addView(praiseView);
                praiseView.setOnPraiseListener(new PraiseListener(this));
            }

            markRead();
        } else if (newChatPending) {
            ToastHelper.showError(ErrorCode.Read_New_Chat_Error);
            newChatPending = false;
            leaveChat();
        }
    }


    /**
     * Reports the read receipt through ChatFileStore with a callback and also records the message
     * as read in ReadReceiptManager. Without a message it does nothing.
     */
    private void markRead() {
        if (chatMessage != null) {
            ChatFileStore.reportRead(chatMessage, new ReadReceiptCallback(this));
            ReadReceiptManager.getInstance().markRead(chatMessage);
        }
    }

    /**
     * Types 1 to 3 show their content area; type 1 is text, 2 is a photo and 3 is a video. The
     * countdown shows for text and photo, and video also hides all four action buttons. Type -1
     * (no message) and type 0 (voice) both show the avatar and visualizer instead.
     */
    private void applyViewState() {
        if (messageType != -1 && messageType != 0) {
            if (messageType == 1) {
                showTextScroll();
                showCountdown();
                hideVideoPreview();
                hideImageDescription();
                hideImageContent();
            } else if (messageType == 2) {
                showTextScroll();
                showCountdown();
                hideVideoPreview();
                showImageContent();
                showImageDescription();
            } else if (messageType == 3) {
                showTextScroll();
                hideCountdown();
                hideVideoPreview();
                showVideoContent();
                showImageDescription();
                keyboardButton.setVisibility(View.INVISIBLE);
                cameraButton.setVisibility(View.INVISIBLE);
                recorderButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                if(FeatureFlags.shouldShowFirstTip()){
                    firstTipLayout.setVisibility(View.VISIBLE);
                    firstTipLayout.setOnClickListener(new FirstTipClickListener(this));
                }
            }
        } else {
            hideTextScroll();
            hideCountdown();
            showVideoPreview();
            hideImageDescription();
            hideImageContent();
        }
    }

    /**
     * Tears down the received message before a reply mode starts, or in onStop. It cancels the
     * view countdown, releases the player and sensors or hides content, deletes the cached file of
     * a new chat, and finally clears chatMessage and sets messageType to -1.
     */
    private void resetState() {
        viewCountDown.cancel();
        textCountdown.setText("");
        // No message, voice or video all use the player, so those cases release it and the
        // proximity sensor.
        if ((chatMessage == null) || (messageType == 0)
                || messageType == 3) {
            releasePlayer();
            releaseSensors();
        } else if (messageType == 1) {
            hideTextScroll();
            hideCountdown();
        } else if (messageType == 2) {
            hideCountdown();
            hideImageContent();
            hideImageDescription();
        } else if (messageType == 3) {
            hideCountdown();
            hideVideoContent();
            hideImageDescription();
        }
        // Text mode needs the avatar and visualizer area hidden behind the editor.
        if (chatMode == 1) {
            hideVideoPreview();
        }
        // For a newly received photo or voice message, the cached file is deleted once it has been
        // viewed.
        if (newChatPending) {
            File file = null;
            if (messageType == 2) {
                file = new File(ChatFileStore.directory + "/" + chatMessage.getId().toString() + ChatFileStore.imageSuffix);
            } else if (messageType == 0) {
                file = new File(ChatFileStore.directory + "/" + chatMessage.getId().toString() + ChatFileStore.audioSuffix);
            }
            if (file != null && file.exists()) {
                file.delete();
            }
        }
        chatMessage = null;
        messageType = -1;
    }

    /**
     * Shows the input area for the current mode: the edit text for text, the avatar and visualizer
     * plus countdown for voice, and the image or video view for photo and video.
     */
    private void showInputButtons() {
        if (chatMode == 1) {
            showEditText();
        } else if (chatMode == 0) {
            showVideoPreview();
            showCountdown();
        } else if (chatMode == 2) {
            showImageContent();
        }else if (chatMode == 3){
            showVideoContent();
        }
    }
    /**
     * Voice mode has no branch here. Its views are handled by cancelRecordingInput and the return
     * animation instead.
     */
    private void hideInputButtons() {
        if (chatMode == 1) {
            hideEditText();
        } else if (chatMode == 2) {
            hideImageContent();
        }else if (chatMode == 3){
            hideVideoContent();
        }
    }

    /**
     * Returns the keyboard and cancel buttons to the tops saved in layoutForKeyboard. It is
     * skipped while previewing, so callers clear previewing first.
     */
    private void animateKeyboardBack() {
        if (!previewing) {
            animateView(keyboardButton, keyboardButton.getLeft(), keyboardButtonTop, 1.0F, 1.0F, returnAnimationListener);
            animateView(cancelButton, cancelButton.getLeft(), cancelButtonTop, 1.0F, 1.0F, null);
        }
    }

    /**
     * Same as animateKeyboardBack for the camera button, using the tops saved in
     * animateCameraButton.
     */
    private void animateCameraBack() {
        if (!previewing) {
            animateView(cameraButton, cameraButton.getLeft(), cameraButtonTop, 1.0F, 1.0F, returnAnimationListener);
            animateView(cancelButton, cancelButton.getLeft(), cancelButtonTop, 1.0F, 1.0F, null);
        }
    }

    /**
     * Shows the three action buttons again. The cancel button is not included; restoreIcons hides
     * it.
     */
    private void showButtons() {
        cameraButton.setVisibility(View.VISIBLE);
        keyboardButton.setVisibility(View.VISIBLE);
        recorderButton.setVisibility(View.VISIBLE);
    }

    /**
     * Removes, with GONE, the two buttons that do not belong to the current mode. Text keeps the
     * keyboard button, voice keeps the recorder, and photo and video keep the camera.
     */
    private void hideButtons() {
        if (chatMode == 1) {
            cameraButton.setVisibility(View.GONE);
            recorderButton.setVisibility(View.GONE);
        } else if (chatMode == 0) {
            cameraButton.setVisibility(View.GONE);
            keyboardButton.setVisibility(View.GONE);
        } else if (chatMode == 2) {
            recorderButton.setVisibility(View.GONE);
            keyboardButton.setVisibility(View.GONE);
        }else if (chatMode == 3){
            recorderButton.setVisibility(View.GONE);
            keyboardButton.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the current mode's button into a send button, shows the cancel button, and sets
     * sendEnabled so that the next tap on that button sends.
     */
    private void showSendButton() {
        if (chatMode == 1) {
            keyboardButton.setImageResource(R.drawable.send);
        } else if (chatMode == 0) {
            recorderButton.setImageResource(R.drawable.send);
        } else if (chatMode == 2) {
            cameraButton.setImageResource(R.drawable.send);
        }else if (chatMode == 3){
            cameraButton.setImageResource(R.drawable.send);
        }
        cancelButton.setVisibility(View.VISIBLE);
        sendEnabled = true;
    }

    /**
     * Reverses showSendButton's icon change for the current mode and hides the cancel button.
     * sendEnabled is not reset here.
     */
    private void restoreIcons() {
        if (chatMode == 1) {
            keyboardButton.setImageResource(R.drawable.chat_keyboard);
        } else if (chatMode == 0) {
            recorderButton.setImageResource(R.drawable.chat_recorder);
        } else if (chatMode == 2) {
            cameraButton.setImageResource(R.drawable.chat_camera);
        }else if (chatMode == 3){
            cameraButton.setImageResource(R.drawable.chat_camera);
        }
        cancelButton.setVisibility(View.INVISIBLE);
    }

    /**
     * After finishing, it stops the countdown and player. For a received video from someone else
     * with at least one praise tap, it sends a praise amount grouped in fives: counts 1 to 5 send
     * 1, 6 to 10 send 2, and 11 sends 3.
     */
    @Override
    public void finish() {
        super.finish();
        if (viewCountDown != null) {
            viewCountDown.cancel();
        }
        releasePlayer();
        if(chatMessage != null){
            if(chatMessage.getSenderId() != AppContext.getCurrentUser().getId().longValue()){
                if(praiseView != null){
                    if(praiseView.getPraiseCount() > 0){
                        ChatFileStore.sendPraise(chatMessage.getId().longValue(),(praiseView.getPraiseCount()-1)/5+1,new PraiseCountCallback(this));
                    }
                }
            }
        }
        // Replaces the exit transition with a bottom slide-out animation and no enter animation.
        overridePendingTransition(0, R.anim.activity_bottom_out);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Forwarded only once the action sheet exists, since it is created on the first camera tap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (actionSheet != null)
            actionSheet.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * In voice or text mode, an active recording or open editor is cancelled first and the
     * activity stays open. Every other case, including photo and video modes, finishes.
     */
    @Override
    public void onBackPressed() {
        switch (chatMode) {
            case 0:
                if (cancelRecordingInput())
                    return;
                break;
            case 1:
                if (cancelTextInput()) {
                    return;
                }
        }
        finish();
    }

    /**
     * Both the video texture and its still image toggle between pause and start on the shared
     * player. Tapping the image also hides the keyboard.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chat_video_content) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        }else if(v.getId() == R.id.chat_video_content_image){
            ScreenUtils.hideKeyboard(chatEditText);
            if(mediaPlayer.isPlaying()){
                mediaPlayer.pause();
            }else {
                mediaPlayer.start();
            }
        }
    }

    /**
     * Order matters: the player, handler and countdowns exist before the layout is inflated.
     * bindViews runs right after setContentView, because everything that follows reads the bound
     * view fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        initPlayer();
        initHandler();
        initCountdowns();
        setContentView(R.layout.one_chat_view);
        bindViews();
        applyTypefaces();
        sizeContentFrame();
        createAnimators();
        layoutButtons();
        setupImageTouch();
        dtk.a().b(this);
        initSender();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.transparent_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        AppContext.getInstance().onChatViewDestroyed();
        super.onDestroy();
    }

    /**
     * Takes the message and user from the event. messageType stays -1 unless a message is present,
     * in which case newChatPending is set and the message's own type is used. loadContent then
     * displays it.
     */
    public void onEvent(ChatEvent chatEvent) {
        chatMessage = chatEvent.message;
        chatUser = chatEvent.user;

        messageType = -1;
        if (chatMessage != null) {
            newChatPending = true;
            messageType = chatMessage.getType();
        }
        loadContent();
        dtk.a().h(chatEvent);
    }

    /**
     * Proximity values below the sensor's maximum range mean something is near, so the speaker is
     * turned off. At the maximum range the speaker is turned back on at full volume.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
            Log.d(TAG, "onSensorChanged:" + event.values[0]);
            Log.d(TAG, "getMaximumRange:" + event.sensor.getMaximumRange());
            if (event.values[0] < event.sensor.getMaximumRange()) {
                restoreAudioRoute();
            } else {
                routeAudioToSpeaker();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Leaving the screen tears down the received message and cancels any open text editor or
     * running recording, so a recording does not continue in the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        resetState();
        if (chatMode == 1) {
            cancelTextInput();
        } else if (chatMode == 0) {
            cancelRecordingInput();
        }
        ScreenUtils.hideKeyboard(chatEditText);
        dtk.a().d(this);
    }

    /**
     * Creates a Surface from the new texture and hands it to playVideo, which chooses the received
     * or the previewed video.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        playVideo(new Surface(surfaceTexture));
    }

    /**
     * Returning false tells TextureView that it must not release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
