/*
 * Drives one chat screen that either shows a received chat (voice, text or image, chosen by
 * chatType) or lets the user compose a reply in one of the same three modes, tracked by
 * composeMode. onCreate builds the media player, timers and handler; onCreateView injects the
 * views and binds any chat passed earlier through setChat. Each of the three input buttons works
 * in two phases. The first press clears the shown chat, sets composeMode and switches the UI into
 * that mode with sendReady true; the second press sends. Listener and task classes in another
 * package reach the private steps through the public static call* bridges.
 */
package com.vellanex.sobrr.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.SobrrApp;
import com.vellanex.sobrr.util.CustomTypefaceSpan;
import com.vellanex.sobrr.util.SobrrCamera;
import com.makeramen.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.AnimDimens;
import unnamed.ImagePaths;
import unnamed.LayoutSizes;
import unnamed.ChatManager;
import unnamed.ContactStore;
import unnamed.EventCategory;
import unnamed.ActionType;
import unnamed.ErrorCode;
import unnamed.ApiClient;
import unnamed.BitmapUtils;
import unnamed.Chat;
import unnamed.ChatThread;
import unnamed.DeviceInfo;
import unnamed.FontManager;
import unnamed.AppState;
import unnamed.CameraListener;
import unnamed.ResourceUtils;
import unnamed.BackKeyListener;
import unnamed.PlayerCompletionListener;
import unnamed.PlayerErrorListener;
import unnamed.ChatLoadCallback;
import unnamed.ImageSaveTask;
import unnamed.VoiceSendTask;
import unnamed.RecordingTask;
import unnamed.AudioSaveTask;
import unnamed.TextChatAnimListener;
import unnamed.VoiceChatAnimListener;
import unnamed.CancelAnimListener;
import unnamed.TextCountDownTimer;
import unnamed.VoiceCountDownTimer;
import unnamed.ChatHandler;
import unnamed.BackgroundTouchListener;
import unnamed.ImageTouchListener;
import unnamed.ImageFocusListener;
import unnamed.ImageLoadCallback;
import unnamed.PlayerPreparedListener;
import unnamed.ComposeListener;
import unnamed.ToastUtils;
import unnamed.ak;
import unnamed.ay;

/**
 * Registered as the listener of the SobrrCamera it opens; onBitmapReady and onComposeCancelled are
 * the callbacks it implements.
 */
public class ChatViewFragment extends Fragment implements CameraListener, ComposeListener {
	/**
	 * Received chat being shown; null when nothing was passed in or after resetChatState, and then
	 * every branch on chatType falls into the voice case.
	 */
	Chat chat;
	// 0: voice chat, 1: text chat, 2: image chat
	public Short chatType;
	/**
	 * Conversation a reply goes to; set from the chat by setChat or directly by setReceiver, and a
	 * text send is skipped while it is null.
	 */
	public ChatThread receiver;
	/**
	 * Last bitmap delivered by onBitmapReady; sendImage does nothing while it is null.
	 */
	public Bitmap image;
	@InjectView(R.id.chat_view_backgroud_layout) FrameLayout backgroudLayout;
	@InjectView(R.id.chat_content_frame) FrameLayout chatContentFrame;
	@InjectView(R.id.chat_text_content) TextView textContentView;
	@InjectView(R.id.chat_image_content) RoundedImageView imageContentView;
	@InjectView(R.id.chat_image_description) TextView imageChatDescription;
	@InjectView(R.id.chat_text_countdown) public TextView chatCountDownView;
	@InjectView(R.id.chat_image_edit_text) public EditText imageChatEditText;
	@InjectView(R.id.chat_edit_text) EditText chatEditText;
	@InjectView(R.id.chat_view_tap_to_add_view) ImageView tapToAddView;
	@InjectView(R.id.button_chat_view_camera) public ImageView cameraButton;
	@InjectView(R.id.button_chat_view_keyboard) ImageView keyboardButton;
	@InjectView(R.id.button_chat_view_recorder) ImageView recorderButton;
	@InjectView(R.id.button_chat_cancel) public ImageView cancelButton;
	@InjectView(R.id.voice_chat_visual) public SobrrVisualizerView chatVisualView;
	@InjectView(R.id.receiver_avatar) RoundedImageView receiverAvatar;
	@InjectView(R.id.chat_avatar_layout) FrameLayout avatarLayout;
	/**
	 * These move chatContentFrame to y 0 or to the hidden offset; createAnimators builds them and
	 * they run through callPlayAnimator.
	 */
	public Animator showAnimator, hideAnimator;
	/**
	 * Both timers count down 30 seconds in 1-second ticks; textTimer runs while a received text
	 * chat is shown, voiceTimer while recording.
	 */
	public CountDownTimer textTimer;
	CountDownTimer voiceTimer;
	/**
	 * Background RecordingTask thread; stopRecording interrupts it.
	 */
	Thread recordingThread = null;
    public ak fragmentManager;
	public Handler handler;
	public MediaPlayer mediaPlayer;
	public Visualizer visualizer;
	boolean locked = false;
	/**
	 * Every recording goes to the same audio.m4a in the app files directory, so a new recording
	 * overwrites the previous one.
	 */
	public File audioFile = null;
	public MediaRecorder mediaRecorder;
	/**
	 * Set only after prepare, start, the thread and the timer have all succeeded in
	 * startRecording; stopRecording touches the recorder only while it is true.
	 */
	public boolean recording = false;
	// 0: voice, 1: text, 2: image
	public short composeMode;
    /**
     * Decides what a press of the current mode's button does: false enters compose mode, true
     * sends. showSendIcons sets it; cancelling and a text send clear it.
     */
    boolean sendReady = false;
    public boolean textComposing = false;
    /**
     * Set by setChat; if bindChatContent later finds no chat while this is still set, it shows an
     * error and leaves the screen.
     */
    boolean newChatPending = false;
    /**
     * True while the external camera intent is in use, so showImageResult skips the
     * fragmentManager call used on the camera-fragment path.
     */
    boolean cameraCapturing = false;
    /**
     * File URI of the temporary image path, set before request 3 and handed to the editor as both
     * input and output.
     */
    Uri imageUri;

	/**
	 * Passed to animateButtons: the text and voice listeners when a compose mode opens,
	 * cancelListener when the buttons move back.
	 */
	private Animator.AnimatorListener textChatListener = new TextChatAnimListener(this);
	private Animator.AnimatorListener voiceChatListener = new VoiceChatAnimListener(this);
	private Animator.AnimatorListener cancelListener = new CancelAnimListener(this);

    private void hideImageInput() {
        imageChatEditText.setVisibility(View.INVISIBLE);
        tapToAddView.setVisibility(View.INVISIBLE);
    }

	private void showVoiceViews() {
		receiverAvatar.setVisibility(View.VISIBLE);
		chatVisualView.setVisibility(View.VISIBLE);
	}

    private void hideVoiceViews() {
        receiverAvatar.setVisibility(View.INVISIBLE);
        chatVisualView.setVisibility(View.INVISIBLE);
    }

    private void showImageContent() {
        imageContentView.setVisibility(View.VISIBLE);
    }

    private void hideImageContent() {
        imageContentView.setVisibility(View.INVISIBLE);
    }

    private void showImageDescription() {
        imageChatDescription.setVisibility(View.VISIBLE);
    }

    private void hideImageDescription() {
        imageChatDescription.setVisibility(View.INVISIBLE);
    }

    /**
     * Chooses which views match the shown chat. No chat or type 0 shows the avatar and visualizer;
     * type 1 shows the text and countdown; type 2 also shows the image and its description. chat
     * is tested first, so chatType is never read when there is no chat, and any other type changes
     * nothing.
     */
    private void updateChatViews() {
        if(chat == null || chatType.shortValue() == 0) {
            hideTextContent();
            hideCountDown();
            showVoiceViews();
            hideImageDescription();
            hideImageContent();
        } else if(chatType.shortValue() == 1) {
            showTextContent();
            showCountDown();
            hideVoiceViews();
            hideImageDescription();
            hideImageContent();
        } else if(chatType.shortValue() == 2) {
            showTextContent();
            showCountDown();
            hideVoiceViews();
            showImageContent();
            showImageDescription();
        }
    }

    /**
     * Static bridges like this let the listener and task classes in another package run the
     * fragment's private methods.
     */
    public static void callHideImageKeyboard(ChatViewFragment c) {
        c.hideImageKeyboard();
    }

    public static void callShowTapToAdd(ChatViewFragment c) {
        c.showTapToAdd();
    }

    public static void callShowImageEdit(ChatViewFragment c) {
        c.showImageEdit();
    }

    /**
     * Clears any received chat from the screen before a compose mode starts or the fragment stops.
     * textTimer must already exist, which createTimers in onCreate ensures. A voice chat releases
     * the player and visualizer; text and image chats hide their views. chat is nulled last,
     * because the branches above read chatType only while chat is set.
     */
    private void resetChatState() {
        textTimer.cancel();
        chatCountDownView.setText("");
        if(chat == null || chatType.shortValue() == 0) {
            releaseMedia();
        } else if(chatType.shortValue() == 1) {
            hideTextContent();
            hideCountDown();
        } else if(chatType.shortValue() == 2) {
            hideCountDown();
            hideImageContent();
            hideImageDescription();
        }
        hideVoiceViews();
        chat = null;
    }

	/**
	 * Shows the input area for composeMode: the text box for 1, the avatar, visualizer and
	 * countdown for 0, and the image view for 2.
	 */
	private void showInputForMode() {
		if (composeMode == 1) {
            showEditText();
        } else if (composeMode == 0) {
            showVoiceViews();
            showCountDown();
		} else if (composeMode == 2) {
			showImageContent();
		}
	}

    /**
     * Only text and image modes have an area to hide here; voice mode is undone by
     * cancelVoiceChat.
     */
    private void hideInputForMode() {
        if (composeMode == 1) {
            hideEditText();
        } else if(composeMode == 2) {
            hideImageContent();
        }
    }

    private void hideImageKeyboard() {
        imageChatEditText.clearFocus();
        ResourceUtils.hideKeyboard(imageChatEditText);
    }

    private void showImageKeyboard() {
        imageChatEditText.requestFocus();
        ResourceUtils.showKeyboard(imageChatEditText);
    }

    /**
     * Hands a fresh unique name ending in .jpeg to ImageSaveTask on a background worker; without a
     * bitmap nothing happens.
     */
    private void sendImage() {
        String filename;
        if(image != null) {
            filename = ResourceUtils.createUniqueName() + ".jpeg";
            ApiClient.runInBackground(new ImageSaveTask(this, filename));
        }
    }

    public static void callPopChatFragment(ChatViewFragment c) {
        c.popChatFragment();
    }

	public static void callReleaseMedia(ChatViewFragment c) {
		c.releaseMedia();
	}

	/**
	 * Each part is guarded by a null check and nulls its field afterwards, so a second call does
	 * nothing. stop is called only while playing, and reset comes before release. The visualizer
	 * view is animated down to level 0 before the visualizer is released.
	 */
	private void releaseMedia() {
		if (mediaPlayer != null) {
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (visualizer != null) {
			visualizer.setEnabled(false);
			chatVisualView.animateToLevel(0);
			visualizer.release();
			visualizer = null;
		}
	}

    /**
     * A new thread runs VoiceSendTask on each call, off the UI thread.
     */
    private void startVoiceSend() {
        Thread thread = new Thread(new VoiceSendTask(this));
        thread.start();
    }

    /**
     * Does nothing while a recording is running. MediaRecorder needs this order: audio source,
     * then output format, then output file and encoder, then prepare and start. recording is set
     * only after every step has succeeded, so on a failure it stays false and stopRecording skips
     * the recorder.
     */
    private void startRecording() {
        if (!recording) {
            audioFile = new File(getActivity().getFilesDir().getPath(),
                    "audio.m4a");
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                recordingThread = new Thread(new RecordingTask(this));
                recordingThread.start();
                voiceTimer.start();
                recording = true;
            } catch (Exception e) {
                Log.e("CHATVIEWFRAGMENT", "StartRecording Failed");
                mediaRecorder = null;
            }
        }
    }

    /**
     * Works on the fragment tagged chatView through fragmentManager and does nothing if
     * fragmentManager is null. The last call on the transaction runs only while the activity
     * exists and is not finishing.
     */
    private void popChatFragment() {
        if (fragmentManager != null) {
            ay transaction = fragmentManager.a();
            Fragment fragment = fragmentManager.a("chatView");
            transaction.a((ChatViewFragment) fragment);
            if (getActivity() != null && !getActivity().isFinishing()) {
                transaction.b();
            }
        }
    }


    /**
     * Starts the system image-capture activity with request code 3; onActivityResult reads the
     * photo from the returned data. cameraCapturing and imageUri are set first because
     * showImageResult and saveAndEditImage depend on them.
     */
    private void launchCameraIntent() {
        cameraCapturing = true;
        Intent intent = new Intent();
        intent.setAction("android.media.action.IMAGE_CAPTURE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        File imageFile = new File(ImagePaths.tempImagePath);
        imageUri = Uri.fromFile(imageFile);
        startActivityForResult(intent, 3);
    }

    /**
     * In-app camera path: it gives SobrrCamera, content_frame and the tag SOBRR_CAMERA to the
     * transaction, with this fragment as listener, so the bitmap comes back through onBitmapReady
     * rather than onActivityResult.
     */
    private void showCameraFragment() {
        cameraCapturing = false;
        SobrrCamera camera = new SobrrCamera();
        camera.setTitle2(ResourceUtils.getString(R.string.new_chat));
        camera.setListener(this);
        camera.setShowRecommended(false);
        ay transaction = fragmentManager.a();
        transaction.b(R.id.content_frame, camera,
                "SOBRR_CAMERA");
        transaction.a((String) null);
        transaction.a();
    }

	/**
	 * Leaves text mode. It empties and unfocuses the box, hides the keyboard and the box, and
	 * moves the keyboard button back with cancelListener attached.
	 */
	private void cancelTextChat() {
        textComposing = false;
        sendReady = false;
        clearChatInput();
        hideInputForMode();
        animateButtons(keyboardButton, cancelButton, false, cancelListener);
	}

	/**
	 * stopRecording(false) discards the clip instead of queuing it for saving.
	 */
	private void cancelVoiceChat() {
        sendReady = false;
        stopRecording(false);
        hideCountDown();
        animateButtons(recorderButton, cancelButton, false, cancelListener);
	}

	private void trackChatPage() {
		final String chatViewPage = ResourceUtils
				.getString(R.string.chat_view_page);
		SobrrApp.getInstance().trackPage(chatViewPage);
	}

	/**
	 * 30000 ms with a 1000 ms interval gives about 30 ticks; what each tick shows is decided in
	 * the timer classes.
	 */
	private void createTimers() {
		textTimer = new TextCountDownTimer(this,
				30000L, 1000L);
		voiceTimer = new VoiceCountDownTimer(this,
				30000L, 1000L);
	}

	private void trackEvent(EventCategory category, ActionType action,
			String label) {
		SobrrApp.getInstance().trackEvent(category, action, label);
	}

	/**
	 * Wraps a single animator in a 300 ms set so it matches the button animations.
	 */
	private void playAnimator(Animator animator) {
		AnimatorSet animation = new AnimatorSet();
		animation.setDuration(300L);
		animation.play(animator);
		animation.start();
	}

	public static void callPlayAnimator(ChatViewFragment c, Animator a) {
		c.playAnimator(a);
	}

	private void showTextContent() {
		textContentView.setVisibility(View.VISIBLE);
	}

	private void hideTextContent() {
		textContentView.setVisibility(View.INVISIBLE);
	}

	private void showCountDown() {
		chatCountDownView.setVisibility(View.VISIBLE);
	}

	private void hideCountDown() {
		chatCountDownView.setVisibility(View.INVISIBLE);
	}

	private void showEditText() {
		chatEditText.setVisibility(View.VISIBLE);
	}

	private void hideEditText() {
		chatEditText.setVisibility(View.INVISIBLE);
	}

    private void showChatKeyboard() {
        chatEditText.requestFocus();
        ResourceUtils.showKeyboard(chatEditText);
    }

    public static void callShowChatKeyboard(ChatViewFragment c) {
        c.showChatKeyboard();
    }

    public static void callShowImageKeyboard(ChatViewFragment c) {
        c.showImageKeyboard();
    }

    private void clearChatInput() {
        chatEditText.setText("");
        chatEditText.clearFocus();
        ResourceUtils.hideKeyboard(chatEditText);
    }

    private void showTapToAdd() {
        imageChatEditText.setVisibility(View.INVISIBLE);
        tapToAddView.setVisibility(View.VISIBLE);
    }

    private void showImageEdit() {
        imageChatEditText.setVisibility(View.VISIBLE);
        tapToAddView.setVisibility(View.INVISIBLE);
    }

	public static void callShowVoiceViews(ChatViewFragment c) {
		c.showVoiceViews();
	}

    /**
     * Removes the two buttons that don't belong to composeMode and keeps the one that becomes the
     * send button: keyboard for 1, recorder for 0, camera for 2. GONE, unlike INVISIBLE, also
     * frees their layout space.
     */
    private void hideInputButtons() {
        if (composeMode == 1) {
            cameraButton.setVisibility(View.GONE);
            recorderButton.setVisibility(View.GONE);
        } else if (composeMode == 0) {
            cameraButton.setVisibility(View.GONE);
            keyboardButton.setVisibility(View.GONE);
        } else if (composeMode == 2) {
            recorderButton.setVisibility(View.GONE);
            keyboardButton.setVisibility(View.GONE);
        }
    }

	/**
	 * Runs showChatIcons, which restores the idle keyboard, recorder or camera icon and hides
	 * cancel.
	 */
	public static void callHideSendIcons(ChatViewFragment c) {
		c.showChatIcons();
	}

	/**
	 * Turns the current mode's button into a send button, shows cancel and sets sendReady, so the
	 * next press of that button takes the send branch.
	 */
	private void showSendIcons() {
		if (composeMode == 1) {
			keyboardButton.setImageResource(R.drawable.send);
		} else if (composeMode == 0) {
			recorderButton.setImageResource(R.drawable.send);
		} else if (composeMode == 2) {
            cameraButton.setImageResource(R.drawable.send);
		}
		cancelButton.setVisibility(View.VISIBLE);
        sendReady = true;
	}

	/**
	 * Reverses showSendIcons for the icon and the cancel button only; sendReady is left unchanged.
	 */
	private void showChatIcons() {
		if (composeMode == 1) {
			keyboardButton.setImageResource(R.drawable.chat_keyboard);
		} else if (composeMode == 0) {
			recorderButton.setImageResource(R.drawable.chat_recorder);
		} else if (composeMode == 2) {
            cameraButton.setImageResource(R.drawable.chat_camera);
		}
		cancelButton.setVisibility(View.INVISIBLE);
	}

	public static void callShowInputButtons(ChatViewFragment c) {
		c.showInputButtons();
	}

	/**
	 * Shows all three buttons again after hideInputButtons.
	 */
	private void showInputButtons() {
        cameraButton.setVisibility(View.VISIBLE);
        recorderButton.setVisibility(View.VISIBLE);
        keyboardButton.setVisibility(View.VISIBLE);
    }

	/**
	 * Moving up, first goes to the shared buttonX and a per-mode y from AnimDimens and, except in
	 * image mode, grows to 1.5 times; second, the cancel button, goes to the matching cancel y.
	 * Moving back, both animate to getLeft and getTop, their layout positions, and first returns
	 * to scale 1. The listener is attached only to first's set; second's 300 ms set is started
	 * separately.
	 */
	private void animateButtons(ImageView first, ImageView second,
			final boolean moveUp, Animator.AnimatorListener listener) {
		double scale = 1.5;
		ObjectAnimator scaleX, scaleY, firstX, firstY, secondY;
		scaleX = scaleY = firstY = secondY = null;
		firstX = ObjectAnimator.ofFloat(first, "x", AnimDimens.buttonX);
		AnimatorSet buttonAnimation;
		if (moveUp) {
			if (composeMode == 1) {
				firstY = ObjectAnimator.ofFloat(first, "y", AnimDimens.keyboardY);
				if(second != null)
                    secondY = ObjectAnimator.ofFloat(second, "y",
                            AnimDimens.cancelKeyboardY);
			} else if (composeMode == 0) {
				firstY = ObjectAnimator.ofFloat(first, "y", AnimDimens.recorderY);
				if(second != null)
                    secondY = ObjectAnimator.ofFloat(second, "y",
                            AnimDimens.cancelRecorderY);
			} else if (composeMode == 2) {
                firstY = ObjectAnimator.ofFloat(first, "y", AnimDimens.cameraY);
                if(second != null)
                    secondY = ObjectAnimator.ofFloat(second, "y",
                            AnimDimens.cancelCameraY);
            }
			if(composeMode != 2) {
				scaleX = ObjectAnimator.ofFloat(first, "scaleX", (float) scale);
				scaleY = ObjectAnimator.ofFloat(first, "scaleY", (float) scale);
			}
		} else {
			firstX = ObjectAnimator.ofFloat(first, "x", first.getLeft());
			firstY = ObjectAnimator.ofFloat(first, "y", first.getTop());
			if(second != null)
                secondY = ObjectAnimator.ofFloat(second, "y", second.getTop());
			scaleX = ObjectAnimator.ofFloat(first, "scaleX", (float) 1);
			scaleY = ObjectAnimator.ofFloat(first, "scaleY", (float) 1);
		}
		buttonAnimation = new AnimatorSet();
		buttonAnimation.setDuration(300L);
		// Image mode moving up creates no scale animators, so only position is played.
		if (scaleX != null && scaleY != null) {
			buttonAnimation.play(firstY).with(firstX).with(scaleX).with(scaleY);
		} else {
			buttonAnimation.play(firstY).with(firstX);
		}
		if (listener != null)
			buttonAnimation.addListener(listener);
		if (secondY != null) {
			AnimatorSet cancelAnimation = new AnimatorSet();
			cancelAnimation.setDuration(300L);
			cancelAnimation.play(secondY);
			cancelAnimation.start();
		}
		buttonAnimation.start();
	}

	public static void callAnimateButtons(ChatViewFragment c, ImageView first,
			ImageView second, boolean moveUp, Animator.AnimatorListener listener) {
		c.animateButtons(first, second, moveUp, listener);
	}

	public static void callCancelTextChat(ChatViewFragment c) {
		c.cancelTextChat();
	}

	public static void callCancelVoiceChat(ChatViewFragment c) {
		c.cancelVoiceChat();
	}

	public static void callStartRecording(ChatViewFragment c) {
		c.startRecording();
	}

	/**
	 * The thread is interrupted and the countdown stopped whenever they exist; the recorder part
	 * runs only while recording. MediaRecorder.stop throws a RuntimeException when nothing usable
	 * was captured, for example right after start, so the file is deleted in that case. release in
	 * finally frees the recorder either way. With save true, an AudioSaveTask with a fresh .m4a
	 * name is queued.
	 */
	private void stopRecording(boolean save) {
		if (recordingThread != null) {
			recordingThread.interrupt();
		}
		if (voiceTimer != null) {
			voiceTimer.cancel();
			chatCountDownView.setText("");
		}
		if (recording && mediaRecorder != null) {
			recording = false;
			try {
				mediaRecorder.stop();
			} catch (RuntimeException re) {
				audioFile.delete();
			} finally {
				mediaRecorder.release();
				mediaRecorder = null;
			}
			if (save) {
				String filename = ResourceUtils.createUniqueName()
						+ ".m4a";
				ApiClient.runInBackground(new AudioSaveTask(this, filename));
			}
		}
	}

	public static void callStopRecording(ChatViewFragment c, boolean save) {
		c.stopRecording(save);
	}

	private void setupBackgroundTouch() {
		backgroudLayout.setOnTouchListener(new BackgroundTouchListener(this));
	}

	private void createHandler() {
		handler = new ChatHandler(this);
	}

    private void setupImageFocus() {
        imageChatEditText.setOnFocusChangeListener(new ImageFocusListener(this));
    }

    private void setupImageTouch() {
        imageContentView.setOnTouchListener(new ImageTouchListener(this));
    }

    private void createAnimators() {
		showAnimator = ObjectAnimator.ofFloat(chatContentFrame, "y", 0);
		hideAnimator = ObjectAnimator.ofFloat(chatContentFrame, "y",
				AnimDimens.contentHiddenY);
	}

    public static void callSendVoice(ChatViewFragment c) {
        c.startVoiceSend();
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to the temporary path and opens the editor activity
     * on it with request code 2, but only if the write succeeded. The editor uses imageUri, which
     * launchCameraIntent set before request 3, the only result that leads here. A failure on close
     * is printed and does not stop the editing.
     */
    private void saveAndEditImage(Bitmap imageBitmap) {
        File out = new File(ImagePaths.tempImagePath);
        boolean success = false;
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            success = true;
        } catch (FileNotFoundException e) {
            ToastUtils.showError(ErrorCode.Read_Image_File_Error);
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (success) {
            Intent imageEditIntent = new Intent(SobrrApp.getInstance(),
                    FeatherActivity.class);
            imageEditIntent.setData(imageUri);
            imageEditIntent.putExtra("extra-api-key-secret",
                    ResourceUtils.getString(R.string.aviary_secret_key));
            imageEditIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            imageEditIntent.putExtra("tools-list", new String[]{
                    "EFFECTS", "DRAW", "ENHANCE", "FOCUS",
                    "LIGHTING", "ORIENTATION"});
            imageEditIntent.putExtra("tools-vibration-disabled",
                    "disable");
            startActivityForResult(imageEditIntent, 2);
            AppState.editorOpen = true;
        }
    }

    /**
     * Applies the shared margin to the keyboard button's left and the recorder button's right; the
     * float is truncated to int.
     */
    private void adjustButtonMargins() {
        FrameLayout.LayoutParams keyboardParams = (FrameLayout.LayoutParams)keyboardButton.getLayoutParams();
        keyboardParams.leftMargin = (int)AnimDimens.buttonMargin;
        keyboardButton.setLayoutParams(keyboardParams);
        FrameLayout.LayoutParams recorderParams = (FrameLayout.LayoutParams)recorderButton.getLayoutParams();
        recorderParams.rightMargin = (int)AnimDimens.buttonMargin;
        recorderButton.setLayoutParams(recorderParams);
    }

    /**
     * Makes the content frame square at LayoutSizes.contentSize; the cast expects its parent to be
     * a RelativeLayout.
     */
    private void sizeChatContent() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)chatContentFrame.getLayoutParams();
        params.width = LayoutSizes.contentSize;
        params.height = params.width;
        chatContentFrame.setLayoutParams(params);
    }

    /**
     * Loads the chat through ApiClient with ChatLoadCallback and marks it read, only when a chat
     * is set.
     */
    private void loadChatResources() {
        if(chat != null) {
            ApiClient.loadChat(chat, new ChatLoadCallback(this));
            ChatManager.markRead(chat);
        }
    }

	/**
	 * Fills the screen for the chat passed to setChat, or for none. Voice: the player from
	 * onCreate gets the file at ApiClient.baseDir plus audioPath and its listeners; an IOException
	 * releases it. Text: sets the text and starts the 30-second textTimer. Image: loads the stored
	 * file into the view with a background drawable and sets the description. If setChat ran but
	 * resetChatState has since cleared chat, an error is shown and the screen closes.
	 */
	private void bindChatContent() {
        if (receiver != null) {
            ContactStore.bindAvatar(getActivity(), receiverAvatar, receiver);
        }
        updateChatViews();
        if (chat != null) {
            if(chatType.shortValue() == 0) {
                try {
                    mediaPlayer.setDataSource(ApiClient.baseDir
                            + ApiClient.audioPath);
                    mediaPlayer
                            .setOnPreparedListener(new PlayerPreparedListener(this));
                    mediaPlayer
                            .setOnCompletionListener(new PlayerCompletionListener(this));
                    mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
                    // prepareAsync returns at once; the prepared, completion and error listeners
                    // handle what comes next.
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    releaseMedia();
                    e.printStackTrace();
                }
            } else if(chatType.shortValue() == 1) {
                textContentView.setText(chat.getText());
                textTimer.start();
            } else if(chatType.shortValue() == 2) {
                File file = new File(ApiClient.baseDir + ApiClient.imagePath);
                AppState.getImageLoader()
                        .a(file)
                        .a(R.drawable.official_background)
                        .a()
                        .c()
                        .d()
                        .a(imageContentView, new ImageLoadCallback(this));
                imageChatDescription.setText(chat.getText());
            }
			loadChatResources();
        } else if(newChatPending) {
            ToastUtils.showError(ErrorCode.Read_New_Chat_Error);
            newChatPending = false;
            popChatFragment();
        }
	}

	/**
	 * The chat must not be null, since it is dereferenced at once. Call this before the view is
	 * created so bindChatContent sees the chat.
	 */
	public void setChat(Chat chat) {
		this.chat = chat;
		this.receiver = this.chat.getReceiver();
		chatType = this.chat.getType();
        newChatPending = true;
	}

	public void setReceiver(ChatThread ct) {
		this.receiver = ct;
	}

    /**
     * Shows the bitmap first, then keeps it in image for sendImage.
     */
    @Override
    public void onBitmapReady(Bitmap bmp) {
        showImageResult(bmp);
        image = bmp;
    }

    /**
     * Puts the screen in image-send state: only the camera button stays, voice views hide, the
     * camera turns into send, and the tap-to-add hint and the image view with bmp appear.
     */
    private void showImageResult(Bitmap bmp) {
        if(fragmentManager != null && !cameraCapturing) {
            fragmentManager.d();
        }
        hideInputButtons();
        hideVoiceViews();
        showSendIcons();
        showTapToAdd();
        showInputForMode();
        imageContentView.setImageBitmap(bmp);
    }

	/**
	 * Runs the cancel for the current composeMode. In image mode it also hides the keyboard and
	 * image input, moves the camera button back and recycles the stored bitmap, which can't be
	 * drawn after that.
	 */
	@OnClick(R.id.button_chat_cancel)
	public void cancelChat() {
		if (composeMode == 1) {
			cancelTextChat();
		} else if (composeMode == 0) {
			cancelVoiceChat();
		} else if (composeMode == 2) {
            sendReady = false;
            hideImageKeyboard();
            animateButtons(cameraButton, cancelButton, false, cancelListener);
            hideImageInput();
            hideInputForMode();
            image.recycle();
		}
	}

    /**
     * Brings the three buttons back when the compose listener reports a cancellation.
     */
    @Override
    public void onComposeCancelled() {
        showInputButtons();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

	private void applyTypefaces() {
		chatCountDownView.setTypeface(FontManager.getRegularFont());
        imageChatDescription.setTypeface(FontManager.getRegularFont());
		textContentView.setTypeface(FontManager.getLightFont());
	}

	/**
	 * Makes the root view focusable in touch mode and focused, so that BackKeyListener receives
	 * key presses such as back.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getView() != null) {
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener(new BackKeyListener(this));
		}
	}

	/**
	 * Request 3 is the camera capture: the photo is turned upright, scaled to 1080 by 1080 and
	 * passed to the editor. Request 2 is the editor result: the file behind the returned URI is
	 * scaled to 640 by 640 and shown through onBitmapReady. Both scalings ignore aspect ratio. Any
	 * failure is only printed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri imageUri = null;
		super.onActivityResult(requestCode, resultCode, data);
		AppState.editorOpen = true;
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 3) {
				try {
					Bitmap b = MediaStore.Images.Media.getBitmap(
							getActivity().getContentResolver(), data.getData());
                    b = BitmapUtils.correctOrientation(b, true);
					Bitmap r = Bitmap.createScaledBitmap(b, 1080, 1080, true);
					// createScaledBitmap can return the same object when the size already matches,
					// so the source is recycled only when a new bitmap was made.
					if (r != b) b.recycle();
                    saveAndEditImage(r);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 2) {
                imageUri = data.getData();
                try {
                    Bitmap b = MediaStore.Images.Media.getBitmap(SobrrApp.getInstance().getContentResolver(), Uri.parse("file://" + imageUri.getPath()));
                    Bitmap r = Bitmap.createScaledBitmap(b, 640, 640, true);
                    if(r != b) b.recycle();
                    onBitmapReady(r);
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		}
	}

	/**
	 * Creates what later steps need: the player used by bindChatContent, the timers read by
	 * resetChatState and stopRecording, and the ChatHandler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		fragmentManager = AppState.getFragmentHost();
		createTimers();
		createHandler();
		setHasOptionsMenu(true);
	}

	/**
	 * ButterKnife.inject must come first, since every later step uses the injected views.
	 * bindChatContent runs during view creation, so a chat has to be set before the fragment is
	 * shown.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.one_chat_view, null);
		ButterKnife.inject(this, v);
		setupBackgroundTouch();
		applyTypefaces();
        sizeChatContent();
		bindChatContent();
		createAnimators();
        adjustButtonMargins();
        setupImageFocus();
        setupImageTouch();
		return v;
	}

	/**
	 * Only the home item is handled, by leaving the chat; other items return false so that other
	 * handlers can take them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean handled = false;
		if (id == android.R.id.home) {
			popChatFragment();
			handled = true;
		}
		return handled;
	}

	/**
	 * Sets the action bar title to the new-chat string in the regular font. If the spanned title
	 * throws IllegalArgumentException, it falls back to the plain string. A missing activity or
	 * action bar is caught as a NullPointerException and logged. It then clears the menu and locks
	 * the drawer.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		SpannableString s = new SpannableString(
				ResourceUtils.getString(R.string.new_chat));
		int start = 0;
		int flags = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
		s.setSpan(new CustomTypefaceSpan("", FontManager.getRegularFont()),
				start, s.length(), flags);

		try {
            try {
                getActivity().getActionBar().setTitle(s);
            } catch(IllegalArgumentException iae) {
                getActivity().getActionBar()
                        .setTitle(ResourceUtils.getString(R.string.new_chat));
            }
		} catch (NullPointerException npe) {
			if (getActivity() == null) {
				Log.e("action bar set title",
						"chat view fragment getActivity() is null");
			} else if (getActivity().getActionBar() == null) {
				Log.e("action bar set title",
						"chat view fragment getActionBar() is null");
			}
		}
		menu.clear();
		((MainActivity) AppState.activity).lockDrawer();
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Locks the drawer on every resume; onStop unlocks it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).lockDrawer();
	}

	@Override
	public void onStart() {
		super.onStart();
		trackChatPage();
	}

	/**
	 * Clears any shown chat, then leaves text or voice mode; image mode is not cancelled here. It
	 * also unlocks the drawer, hides the keyboard and clears the tracked page.
	 */
	@Override
	public void onStop() {
		resetChatState();
		if (composeMode == 1) {
			cancelTextChat();
		} else if (composeMode == 0) {
			cancelVoiceChat();
		}
		((MainActivity) getActivity()).unlockDrawer();
        ResourceUtils.hideKeyboard(chatEditText);
		SobrrApp.getInstance().trackPage((String) null);
		super.onStop();
	}

    /**
     * Second press (sendReady) disables the button against double sends, sends the stored image
     * and leaves the screen. First press clears the shown chat and sets image mode. It then gets a
     * photo from the external camera intent on devices whose model string matches the check, or
     * from the in-app camera fragment otherwise.
     */
    @OnClick({R.id.button_chat_view_camera})
	public void startComposeImageChat() {
        if(sendReady) {
            cameraButton.setClickable(false);
            trackEvent(EventCategory.ui_action, ActionType.button_press, "currentReadingChat image send");
            sendImage();
            ResourceUtils.hideKeyboard(imageChatEditText);
            popChatFragment();
        } else {
            trackEvent(EventCategory.ui_action, ActionType.button_press,
                    "currentReadingChat view camera");
            composeMode = 2;
            resetChatState();
            if (DeviceInfo.getModel().contains("HTC One")) {
                launchCameraIntent();
            } else {
                showCameraFragment();
            }
            showVoiceViews();
        }
	}

	@OnClick({R.id.button_chat_view_keyboard})
	public void startComposeTextChat() {
        if(sendReady) {
            trackEvent(EventCategory.ui_action, ActionType.button_press, "currentReadingChat text send");
            if(chatEditText.getText().toString().length() > 0) {
                keyboardButton.setClickable(false);
                if (receiver != null) {
                    ApiClient.sendMessage(chatEditText.getText().toString(), null, (short) 1,
                            receiver.getId());
                }
                sendReady = false;
                ResourceUtils.hideKeyboard(chatEditText);
                popChatFragment();
            } else {
                ToastUtils.showError(ErrorCode.Send_Empty_Chat_Error);
            }
        } else {
            trackEvent(EventCategory.ui_action, ActionType.button_press,
                    "currentReadingChat view text");
            composeMode = 1;
            textComposing = true;
            resetChatState();
            hideInputButtons();
            showSendIcons();
            showInputForMode();
            animateButtons(keyboardButton, cancelButton, true, textChatListener);
        }
	}

	@OnClick({R.id.button_chat_view_recorder})
	public void startComposeVoiceChat() {
        if(sendReady) {
            recorderButton.setClickable(false);
            trackEvent(EventCategory.ui_action, ActionType.button_press, "currentReadingChat recorder send");
            startVoiceSend();
        } else {
            trackEvent(EventCategory.ui_action, ActionType.button_press,
                    "currentReadingChat view recorder");
            composeMode = 0;
            resetChatState();
            hideInputButtons();
            showSendIcons();
            showInputForMode();
            animateButtons(recorderButton, cancelButton, true, voiceChatListener);
        }
	}
}
