/*
 * Runs a camera screen that either takes a square photo or records a short video, then hands the
 * result on. The SurfaceHolder callbacks own the Camera. surfaceCreated opens it and creates the
 * MediaRecorder, surfaceChanged applies parameters for the current mode and starts the preview,
 * and surfaceDestroyed releases both. A photo is decoded, rotated by the accelerometer-derived
 * orientation, cut to a 1080-pixel square, written as a PNG and opened in the Aviary editor; a
 * gallery photo goes through a crop screen first. Video records while the shutter is held, and the
 * radio group switches modes by rebuilding camera parameters and layout.
 */
package com.vellanex.sobrr.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aviary.android.feather.headless.filters.NativeFilterProxy;
import com.aviary.android.feather.sdk.FeatherActivity;
import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.IntentUsedConstants;
import com.vellanex.sobrr.base.constants.SobrrCameraUsedConstants;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.HashTagType;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.SignOutEvent;
import com.vellanex.sobrr.base.imageselect.CropImageActivity;
import com.vellanex.sobrr.base.imageselect.ImageSelectActivity;
import com.vellanex.sobrr.base.imageselect.ImageUtils;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.BitmapUtil;
import com.vellanex.sobrr.base.util.CameraUtil;
import com.vellanex.sobrr.base.util.DeviceUtil;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.base.util.VideoHelper;
import com.vellanex.sobrr.base.widget.ProgressView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends Activity implements SensorEventListener, SurfaceHolder.Callback {
	
	/**
	 * Values stored in mCameraMode; the radio group's listener sets them, and the tap-to-focus
	 * handler and resetCameraParameters branch on them.
	 */
	public static int CAMERA_MODE_IMAGE = 0;
	public static int CAMERA_MODE_VIDEO = 1;

	/**
	 * Preferred preview height-to-width ratio of 4:3 portrait; resetCameraParameters tries it
	 * first and records the ratio actually applied in mPreviewRatio.
	 */
	private static float defaultPreviewRatio = 4f / 3f;

	RelativeLayout titleLayout;
	TextView titleView;
	LinearLayout buttonLayout;
	RelativeLayout captureImageLayout;
	RelativeLayout seekBarLayout;
	RelativeLayout flashLayout;
	LinearLayout radioGroupLine;
	ImageView photoShutter;
	ImageView photoSelector;
	ImageView cameraSwitchButton;
	ImageView flashSwitchButton;
	ImageView videoCameraSwitchButton;
	ImageView videoSelector;
	ImageView videoShutter;
	ProgressView progressView;

	FrameLayout exitButton;
	
	ProgressBar loadProgressBar;
	SeekBar zoomSeekBar;
	RadioGroup radioGroup;
	RadioButton takePhotoRadioButton;
	RadioButton takeVideoRadioButton;

	/**
	 * The open camera, or null before surfaceCreated, after releaseCamera, or when opening failed.
	 * getCameraInstance reuses it while it is non-null, so it must be released before a different
	 * camera id can be opened.
	 */
	Camera mCamera;

	/**
	 * Screen density; below 1.5 the shutter and gallery button get smaller top margins in
	 * initContentView.
	 */
	float density = SobrrConstants.getDevicePixelDensity();

	SensorManager sensorManager;

	/**
	 * Written by onSensorChanged from the accelerometer and read by the picture thread to pick the
	 * rotation; both false means the device is held in the other landscape direction.
	 */
	boolean isPortrait = false;
	boolean isRightLandscape = false;
	/**
	 * Title extra from the starting intent. It is compared with the avatar string, which hides the
	 * mode selector, and with the new_chat string, which returns results to the caller instead of
	 * opening the compose screen.
	 */
	String strActivityForUse;

	SurfaceView mSurfaceView;

	/**
	 * Fixed output path in the app's files directory; startRecord deletes any earlier file there,
	 * so each recording overwrites the last one.
	 */
	public String strRecordVideoPath = SobrrActionUtil.getSobrrAppInstance().getFilesDir().getPath() + "/record_video.mp4"; // record file
	/**
	 * Progress bar length in ms; when the bar fills, its listener stops the recording.
	 */
	public int totalVideoRecordTime = 10 * 1000;
	/**
	 * Set when the delayed message 3 starts recording and cleared by stopRecord or resetRecord;
	 * ACTION_UP only stops a recording while this is true.
	 */
	public boolean isRecordingStarted = false;

	private MediaRecorder mediaRecorder;

	private static final int MAX_VIDEO_DURATION_MS = 10 * 1000;

	/**
	 * Current flash mode, cycled by flashSwitchButtonClicked.
	 */
	int mFlashMode = CameraUtil.FLASH_AUTO;
	/**
	 * Side length in pixels for decoded, cropped and scaled photos, and the output size requested
	 * from the crop screen.
	 */
	int rawBitmapHeightOrWidth = 1080;
	/**
	 * Camera id passed to Camera.open; switchCamera toggles it between back and front. It also
	 * selects the photo rotation, the video orientation hint and the camcorder profile.
	 */
	private int mCurrentCamera;

	/**
	 * Gates the photo shutter. enableTakePhoto sets it once the preview runs, and disableTakePhoto
	 * clears it while a picture is pending or the camera is switching.
	 */
	private boolean startCameraSuccessfully = false;
	private boolean shouldGetHashTags = false;
	int mCameraMode = CAMERA_MODE_IMAGE; // Camera mode for take photo or take video
	/**
	 * Height-to-width ratio of the active preview. resetCameraParameters sets it, and it sizes the
	 * surface and, in video mode, the capture overlay.
	 */
	float mPreviewRatio;
	/**
	 * Finger spacing from the previous pinch step; handleZoom compares the new spacing with it to
	 * pick the zoom direction.
	 */
	double initialDist;
	/**
	 * File uri of the cropped-image path. The crop screen writes there, and the editor opens it
	 * when switchToAviaryActivity receives a null bitmap.
	 */
	private Uri cropUri;

	/**
	 * Builds the views, then the mode selector. initContentView must run first because the initial
	 * check in initRadioGroup calls adjustViewForImage, which reads the surface view's layout
	 * params. The camera is not opened here but in surfaceCreated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sobrr_camera);

		initContentView();

		initRadioGroup();

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		cropUri = createCropUri();

		if (getIntent() != null) {
			strActivityForUse = getIntent().getStringExtra("startCameraTitle");

			// The avatar flow allows only photos, so the mode selector and its underline row are
			// hidden.
			if (SobrrConstants.getSobrrString(R.string.avatar).equals(strActivityForUse)) {
				radioGroup.setVisibility(View.GONE);
				radioGroupLine.setVisibility(View.GONE);
			}

			shouldGetHashTags = getIntent().getBooleanExtra("get_hash_tag", false);
			if (shouldGetHashTags) {
				getTrendingHashTags();
			}
		}

		// Set before the surface exists, so surfaceCreated opens the back camera first.
		mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_BACK; // Default is back camera
		initHandler();

		// A failure to initialise the editor library is logged, and the screen keeps working.
		try {
			NativeFilterProxy.init(this); // Tell Aviary to initialize.
		} catch (Exception e) {
			e.printStackTrace();
			SobrrActionUtil.getSobrrAppInstance().crashlyticsLog(0, "CameraActivity", e.toString());

		}
	}

	/**
	 * Sticky registration delivers a SignOutEvent that was posted before this screen started;
	 * onEvent then removes it so later instances are not finished by the same event.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		EventBus.getDefault().registerSticky(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EventBus.getDefault().unregister(this);
	}

	/**
	 * Paired with the registration in onResume, so orientation updates run only while the screen
	 * is in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}

	/**
	 * Re-registers the accelerometer and clears any finished-recording state, so after returning
	 * from the compose screen the video shutter works again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); // rotate picture once after
																								// changing direction.
		sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL); // rotate picture once after
																									// changing direction.
		resetRecord();
	}

	@Override
	public void finish() {
		super.finish();
		// Zero animations make the screen close without a transition.
		overridePendingTransition(0, 0);
	}

	/**
	 * Binds views and click handlers, then adds the preview surface and sizes the capture overlay;
	 * the camera is opened later by the surface callbacks registered in initCameraPreView.
	 */
	private void initContentView() {
		titleLayout = (RelativeLayout) findViewById(R.id.camera_title_layout);
		buttonLayout = (LinearLayout) findViewById(R.id.camera_button_layout);
		captureImageLayout = (RelativeLayout) findViewById(R.id.camera_capture_image_layout);

		exitButton = (FrameLayout) findViewById(R.id.camera_exit);
		titleView = (TextView) findViewById(R.id.camera_title);
		photoShutter = (ImageView) findViewById(R.id.photo_shutter);
		photoSelector = (ImageView) findViewById(R.id.photo_selector);
		videoSelector = (ImageView) findViewById(R.id.video_selector);
		videoShutter = (ImageView) findViewById(R.id.video_shutter);
		progressView = (ProgressView) findViewById(R.id.recorder_progress);

		videoCameraSwitchButton = (ImageView) findViewById(R.id.video_camera_switch_button);
		cameraSwitchButton = (ImageView) findViewById(R.id.camera_switch_button);
		zoomSeekBar = (SeekBar) findViewById(R.id.camera_zoom_seekbar);
		flashSwitchButton = (ImageView) findViewById(R.id.camera_flash_button);

		titleView.setTypeface(FontUtil.getRegularTypeFace());

		loadProgressBar = (ProgressBar) findViewById(R.id.loading_progressbar);

		radioGroup = (RadioGroup) findViewById(R.id.camera_radio_group);
		radioGroupLine = (LinearLayout) findViewById(R.id.camera_radio_group_line);
		takePhotoRadioButton = (RadioButton) findViewById(R.id.take_photo_radio_button);
		takeVideoRadioButton = (RadioButton) findViewById(R.id.take_video_radio_button);

		photoShutter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performPhotoShutterClick();
			}
		});

		// The long press is consumed with no action, so a long press on the photo shutter does not
		// also count as a click.
		photoShutter.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// The video shutter is hold-to-record; every touch goes to handleVideoShutterTouch, which
		// consumes it.
		videoShutter.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return handleVideoShutterTouch(event);
			}

		});

		videoCameraSwitchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cameraSwitchButtonClicked();
			}
		});

		cameraSwitchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cameraSwitchButtonClicked();
			}
		});

		flashSwitchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flashSwitchButtonClicked();
			}
		});

		photoSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startPhotoSelector();
			}
		});

		videoSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startVideoSelector();
			}
		});

		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		seekBarLayout = (RelativeLayout) findViewById(R.id.camera_seekbar_layout);
		flashLayout = (RelativeLayout) findViewById(R.id.flash_layout);

		initCameraPreView();
		initCaptureImageLayout();

		if (density < 1.5f) {
			adjustCameraButtonAndPhotoSelectorButton();
		}

	}

	/**
	 * Called from surfaceCreated once mCamera is open. The seek bar's range is the camera's zoom
	 * index range, for example 0..30, and each progress change, from the user or from handleZoom,
	 * is passed to CameraUtil.setZoom. Without zoom support the bar is hidden and its listener
	 * removed.
	 */
	private void initZoomSeekBar() {
		zoomSeekBar.setProgress(0);
		if (mCamera.getParameters().isZoomSupported()) {
			seekBarLayout.setVisibility(View.VISIBLE);
			zoomSeekBar.setMax(mCamera.getParameters().getMaxZoom());
			zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					CameraUtil.setZoom(mCamera, progress);
				}
			});
		} else {
			seekBarLayout.setVisibility(View.INVISIBLE);
			zoomSeekBar.setOnSeekBarChangeListener(null);
		}
	}

	/**
	 * The surface is inserted at index 0 of the preview frame, so views added to the frame before
	 * it stay above it. Its top margin leaves room for the action bar in photo mode, and
	 * adjustViewForVideo later sets that margin to 0.
	 */
	private void initCameraPreView() {
		// init SurfaceView
			mSurfaceView = new SurfaceView(this);

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,  
	                FrameLayout.LayoutParams.MATCH_PARENT);  
	        layoutParams.gravity = Gravity.TOP;  
	        int topMargin = (int) SobrrConstants.getSobrrDimen(R.dimen.default_actionbar_height);
	        layoutParams.topMargin = topMargin;

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.camera_preview_frame);
			frameLayout.addView(mSurfaceView,0, layoutParams);

		// set callback
		mSurfaceView.getHolder().addCallback(this);

	}

	/**
	 * The capture overlay is a square of device width placed just below the action bar. Its touch
	 * listener handles pinch zoom with two or more fingers and tap-to-focus with one.
	 */
	private void initCaptureImageLayout() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) captureImageLayout.getLayoutParams();
		params.topMargin = (int) SobrrConstants.getSobrrDimen(R.dimen.default_actionbar_height);
		params.height = SobrrConstants.getDeviceWidth();
		captureImageLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// With more than one pointer the touch is a pinch. Autofocus is cancelled before
				// each zoom step so a pending focus does not run alongside it.
				if (event.getPointerCount() > 1) {
					if (action == MotionEvent.ACTION_POINTER_DOWN) {
						initialDist = getFingerSpacing(event);
					} else if (action == MotionEvent.ACTION_MOVE && mCamera.getParameters().isZoomSupported()) {
						mCamera.cancelAutoFocus();
						handleZoom(event);
					}
				} else {
					if (action == MotionEvent.ACTION_UP) { // Touch finger waken up to auto Focus ,Order
															// only when the camera mode is image
						if (mCameraMode == CAMERA_MODE_IMAGE) {
							// Autofocus is requested only when the camera lists FOCUS_MODE_AUTO,
							// and the callback ignores the result.
							if (mCamera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
								mCamera.autoFocus(new Camera.AutoFocusCallback() {

									@Override
									public void onAutoFocus(boolean success, Camera camera) {
									}
								});
							}
						}
					}
				}
				return true;
			}
		});
	}

	/**
	 * Straight-line distance between pointers 0 and 1; for example, (100, 200) and (400, 600) are
	 * 500 pixels apart. The caller must make sure at least two pointers exist.
	 */
	private double getFingerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Moves the zoom by exactly one step per move event, whatever the size of the change, and
	 * stays within 0..maxZoom. At zoom 5 of 30 a widening pinch gives 6, and at 0 a narrowing
	 * pinch stays at 0.
	 */
	private void handleZoom(MotionEvent event) {
		double newDist = getFingerSpacing(event);
		int maxZoom = mCamera.getParameters().getMaxZoom();
		int zoom = mCamera.getParameters().getZoom();
		if (newDist > initialDist) {
			// zoom in
			if (zoom < maxZoom) {
				zoom++;
			}
		} else if (newDist < initialDist) {
			// zoom out
			if (zoom > 0) {
				zoom--;
			}
		}

		// Storing the new spacing makes the next move event compare against this one rather than
		// the first touch.
		initialDist = newDist;
		mCamera.getParameters().setZoom(zoom);
		// The seek bar's change listener from initZoomSeekBar passes the new value to
		// CameraUtil.setZoom.
		zoomSeekBar.setProgress(zoom);
	}

	/**
	 * Takes a JPEG and processes it on a worker thread. It decodes near 1080 pixels, scales to
	 * height 1080, rotates for the camera facing and device orientation, and cuts a 1080 square
	 * from the top-left. switchToAviaryActivity then writes the square and opens it. Each
	 * intermediate bitmap is recycled once a new one replaces it.
	 */
	private void performPhotoShutterClick() {

		Camera.PictureCallback pictureCallbackJpeg = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(final byte[] data, Camera camera) {

				if (data != null) {

					loadProgressBar.setVisibility(View.VISIBLE);

					new Thread(new Runnable() {

						@Override
						public void run() {

							// BitmapUtil decodes the JPEG bytes with 1080 as both the requested
							// width and height.
							Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromResource(data, rawBitmapHeightOrWidth, rawBitmapHeightOrWidth); 

							float width = bitmap.getWidth();
							float height = bitmap.getHeight();
							float ratio = width / height; // resize Bitmap size to avoid OOM Error,

							// Height is fixed at 1080 and width keeps the aspect ratio: a
							// 1440x1080 decode gives ratio 1.333 and scaledWidth 1440, while a
							// 1080x1440 decode gives 810.
							int scaledWidth = (int) (rawBitmapHeightOrWidth * ratio);

							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, rawBitmapHeightOrWidth,
									true);

							// createScaledBitmap can return the same object when no scaling is
							// needed, so the source is recycled only when a new bitmap came back.
							if (scaledBitmap != bitmap) { // make sure that scaledBitmap is a copy
								bitmap.recycle();
							}

							// Front camera: rotates -90 in portrait and 180 in right landscape,
							// then mirrors, vertically for the device brand string M040 and
							// horizontally otherwise. Back camera: rotates +90 in portrait, -90 on
							// the two brands matched by name, and 180 in right landscape. In the
							// other landscape the back camera picture is not rotated.
							Matrix matrix = new Matrix();
							if (mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
								if (isPortrait) {
									matrix.postRotate(-90);
								}
								if (isRightLandscape) {
									if (DeviceUtil.getDeviceBrand().toUpperCase().contains("NEXUS 6P")
											|| DeviceUtil.getDeviceBrand().toUpperCase().contains("NEXUS 5X")) {
										// For Nexus 6P and Nexus 5X, camera front and back has different orientation
										if (mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
											matrix.postRotate(180);
										}
									} else {
										matrix.postRotate(180);
									}
								}
								if (DeviceUtil.getDeviceBrand().equals("M040")) {
									matrix.postScale(1, -1);
								} else {
									matrix.postScale(-1, 1);
								}
							} else {
								if (isPortrait) {
									if (DeviceUtil.getDeviceBrand().toUpperCase()
											.contains("NEXUS 6P")||DeviceUtil.getDeviceBrand().toUpperCase()
											.contains("NEXUS 5X")) {
										// For Nexus 6P and Nexus 5X, camera front and back has different orientation
										matrix.postRotate(-90);
									} else {
										matrix.postRotate(90);
									}
								}
								if (isRightLandscape) {
									matrix.postRotate(180);
								}
							}

							// After a 90-degree turn, 1440x1080 becomes 1080x1440, and the crop
							// below takes its top 1080 rows.
							Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
									scaledBitmap.getHeight(), matrix, true);
							if (rotatedBitmap != scaledBitmap) {
								scaledBitmap.recycle();
							}

							int rotateBitmapWidth = rotatedBitmap.getWidth();
							int rotateBitmapHeight = rotatedBitmap.getHeight();

							Bitmap croppedBitmap;
							// Both branches cut the 1080x1080 square at the top-left corner, so a
							// landscape result keeps its left part and a portrait result its top
							// part.
							if (rotateBitmapWidth > rotateBitmapHeight) {

								croppedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rawBitmapHeightOrWidth,
										rawBitmapHeightOrWidth);

							} else {

								croppedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rawBitmapHeightOrWidth,
										rawBitmapHeightOrWidth);

							}

							if (croppedBitmap != rotatedBitmap) { // make sure that croppedBitmap is a copy
								rotatedBitmap.recycle();
							}

							switchToAviaryActivity(croppedBitmap);

						}

					}).start();

				}
			}
		};

		// The shutter is disabled before takePicture, so a second tap cannot start another capture
		// while this one is pending. It stays disabled until enableTakePhoto runs again, as in
		// surfaceChanged or after a camera switch. Taps are ignored if the preview never started.
		if (startCameraSuccessfully) {
			disableTakePhoto();
			mCamera.takePicture(null, null, pictureCallbackJpeg);
		}

	}

	/**
	 * Switches between back and front only when the device has more than one camera. The shutter
	 * stays disabled until the new camera has the current mode's parameters, the same surface and
	 * a running preview. A null camera or a preview error ends the screen with the permission
	 * banner.
	 */
	public void cameraSwitchButtonClicked() {
		if (Camera.getNumberOfCameras() > 1) {

			disableTakePhoto();
			mCamera = switchCamera();

			if (mCamera == null) {

				SobrrMessageBanner.showErrorBanner(SobrrConstants.getSobrrString(R.string.No_Camera_Permission_Error));
				finish();
			} else {
				try {
					resetCameraParameters();

					mCamera.setPreviewDisplay(mSurfaceView.getHolder());

					mCamera.startPreview();

					enableTakePhoto();

				} catch (IOException e) {
					e.printStackTrace();
					SobrrMessageBanner.showErrorBanner(SobrrConstants.getSobrrString(R.string.No_Camera_Permission_Error));
					finish();
				}

			}
		} else {
			SobrrMessageBanner.showErrorBanner(SobrrErrorType.No_More_Cameras_Error);
		}
	}

	/**
	 * Cycles auto, on and off through (mFlashMode + 1) % 3, so off (2) wraps to auto (0). The icon
	 * follows the new mode, and the preview is restarted after CameraUtil applies it.
	 */
	private void flashSwitchButtonClicked() {
		// 0 : auto, 1 : on , 2 : off ; default is 0

		if (CameraUtil.isSupportedFlashMode(mCamera)) {
			mFlashMode = (mFlashMode + 1) % 3;
			switch (mFlashMode) {
			case CameraUtil.FLASH_AUTO:
				flashSwitchButton.setImageResource(R.drawable.camera_flash_auto);
				break;
			case CameraUtil.FLASH_ON:
				flashSwitchButton.setImageResource(R.drawable.camera_flash_on);
				break;
			case CameraUtil.FLASH_OFF:
				flashSwitchButton.setImageResource(R.drawable.camera_flash_off);
				break;

			default:
				break;
			}
			CameraUtil.switchFlashMode(mCamera, mFlashMode);
			mCamera.startPreview();
		} else {
			SobrrMessageBanner.showErrorBanner(SobrrErrorType.Not_Support_Camera_Flash_Error);
		}

	}

	/**
	 * The picked image path comes back in onActivityResult under PHOTO_SELECTOR_REQUEST_CODE and
	 * is sent on to the crop screen.
	 */
	public void startPhotoSelector() {
		Intent intent = new Intent();
		intent.setClass(CameraActivity.this, ImageSelectActivity.class);
		startActivityForResult(intent, SobrrCameraUsedConstants.PHOTO_SELECTOR_REQUEST_CODE);
	}

	/**
	 * The result carries a video id, which onActivityResult looks up under
	 * VIDEO_SELECTOR_REQUEST_CODE.
	 */
	public void startVideoSelector() {
		Intent intent = new Intent();
		intent.setClass(CameraActivity.this, VideoSelectActivity.class);
		startActivityForResult(intent, SobrrCameraUsedConstants.VIDEO_SELECTOR_REQUEST_CODE);
	}

	/**
	 * Every crop uses the same fixed file, so each crop overwrites the last; onActivityResult
	 * reads the cropped image back from this path.
	 */
	private Uri createCropUri() {
		File cropFile = new File(SobrrCameraUsedConstants.PHOTO_CROPPED_IMAGE_FILE_ABSOLUTE_NAME);
		return Uri.fromFile(cropFile);
	}

	/**
	 * Used only on screens with density below 1.5, where both buttons get a 10-pixel top margin in
	 * place of the layout's value.
	 */
	private void adjustCameraButtonAndPhotoSelectorButton() {
		RelativeLayout.LayoutParams photoShutterParams = (RelativeLayout.LayoutParams) photoShutter.getLayoutParams();
		photoShutterParams.topMargin = 10;
		photoShutter.setLayoutParams(photoShutterParams);

		RelativeLayout.LayoutParams photoSelectorParams = (RelativeLayout.LayoutParams) photoSelector.getLayoutParams();
		photoSelectorParams.topMargin = 10;
		photoSelector.setLayoutParams(photoSelectorParams);
	}

	/**
	 * Requests recommended hashtags and stores them as one comma-separated string. Tags "a" and
	 * "b" build "a,b,", and dropping the last character stores "a,b". On an error a banner is
	 * shown and nothing is stored, so any earlier saved list stays.
	 */
	private void getTrendingHashTags() {

		final StringBuilder hashTagStringBuilder = new StringBuilder();
		NetworkUtil.getHashTags(HashTagType.Recommended, new SobrrResponseHandler() {

			@Override
			public void handle(final int responseCode, final JSONArray errors, final JSONObject response)
					throws JSONException {

				if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
					JSONArray tagInfoArray = response.getJSONArray(NetworkConstants.BACKEND_HASHTAG);

					for (int i = 0; i < tagInfoArray.length(); i++) {
						JSONObject object = tagInfoArray.getJSONObject(i);
						String tag = (String) object.get(NetworkConstants.BACKEND_HASHTAG_TEXT);

						hashTagStringBuilder.append(tag).append(",");
					}
				} else {
					SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
				}

				if (hashTagStringBuilder.length() > 0) { // not empty
					SobrrSharedPreferences.setHashTagListString(hashTagStringBuilder.substring(0,
							hashTagStringBuilder.length() - 1));
				}

			}
		});
	}

	/**
	 * Surface height is device width times the height-to-width ratio, so a 1080-pixel-wide screen
	 * at 4:3 gets a 1440-pixel preview. The ratio is also kept for the video layout.
	 */
	public void adjustPreViewSize(float ratio) {
		mPreviewRatio = ratio;
		ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();

		params.height = (int) (SobrrConstants.getDeviceWidth() * ratio);
		mSurfaceView.setLayoutParams(params);

	}

	/**
	 * Returns the open camera if there is one, otherwise opens mCurrentCamera. Outside landscape
	 * the display turns 90 degrees, except that on the two brands matched by name the back camera
	 * turns 270; in landscape it stays at 0. If Camera.open throws, mCamera stays null and callers
	 * end the screen with the permission banner.
	 */
	private Camera getCameraInstance() {
		Camera c = null;
		if (mCamera != null) {
			c = mCamera;
		} else {
			try {
				mCamera = Camera.open(mCurrentCamera); // attempt to get a Camera instance
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) { // Set the default display orientation of the camera
					if(DeviceUtil.getDeviceBrand().toUpperCase().contains("NEXUS 6P")||DeviceUtil.getDeviceBrand().toUpperCase().contains("NEXUS 5X"))
					{	
						//For Nexus 6P and Nexus 5X, camera front and back has different orientation
						if(mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT)
						{
							mCamera.setDisplayOrientation(90);
						}else
						{
							mCamera.setDisplayOrientation(270);
						}
					}else
					{
						mCamera.setDisplayOrientation(90);
					}
				} else {
					mCamera.setDisplayOrientation(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			c = mCamera;
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * The flag and the button change together; performPhotoShutterClick takes a picture only while
	 * the flag is true.
	 */
	public void enableTakePhoto() {
		startCameraSuccessfully = true;
		photoShutter.setEnabled(true);
	}

	public void disableTakePhoto() {
		startCameraSuccessfully = false;
		photoShutter.setEnabled(false);
	}

	/**
	 * Writes the bitmap as a PNG to the raw image file and opens the editor on it, with the
	 * editor's output going back to the same file; a write failure shows a banner and opens
	 * nothing. With a null bitmap the editor opens the cropped-image uri directly. The shutter
	 * path calls this from a worker thread, so the progress bar is hidden through runOnUiThread.
	 * The editor's result returns under PHOTO_AVIARY_REQUEST_CODE.
	 */
	private void switchToAviaryActivity(final Bitmap bitmap) {

		if (bitmap != null) {

			boolean writeToFileSuccessfully = false;

			File rawPicfile = new File(SobrrCameraUsedConstants.RAW_IMAGE_FILE_ABSOLUTE_NAME);	
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(rawPicfile);
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				writeToFileSuccessfully = true;
			} catch (FileNotFoundException e) {
				SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
			}

			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadProgressBar.setVisibility(View.INVISIBLE);
				}
			});

			if (writeToFileSuccessfully) {

				Intent newIntent = new Intent(CameraActivity.this, FeatherActivity.class);
				newIntent.setData(Uri.parse(rawPicfile.getAbsolutePath()));
				newIntent.putExtra("extra-api-key-secret", SobrrConstants.getSobrrString(R.string.aviary_secret_key));
				newIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(rawPicfile.getAbsolutePath()));
				newIntent.putExtra("tools-list", IntentUsedConstants.AVIARY_TOOL_LIST);
				newIntent.putExtra("tools-vibration-disabled", "disable");

				// Inside a new chat, the editor's top-right button is labelled with the send
				// string.
				if (SobrrConstants.getSobrrString(R.string.new_chat).equals(strActivityForUse)) {
					newIntent.putExtra("RIGHT_TOP_TEXT", getResources().getString(R.string.send));
				}

				startActivityForResult(newIntent, SobrrCameraUsedConstants.PHOTO_AVIARY_REQUEST_CODE);
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadProgressBar.setVisibility(View.INVISIBLE);

				}
			});
			Intent newIntent = new Intent(CameraActivity.this, FeatherActivity.class);
			newIntent.setData(cropUri);
			newIntent.putExtra("extra-api-key-secret", SobrrConstants.getSobrrString(R.string.aviary_secret_key));
			newIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
			newIntent.putExtra("tools-list", IntentUsedConstants.AVIARY_TOOL_LIST);
			newIntent.putExtra("tools-vibration-disabled", "disable");

			startActivityForResult(newIntent, SobrrCameraUsedConstants.PHOTO_AVIARY_REQUEST_CODE);
		}
	}

	/**
	 * Asks CropImageActivity for a 1:1 crop scaled to 1080x1080 and written to cropUri rather than
	 * returned as data; the result arrives under CROP_PICTURE.
	 */
	private void sendIntentToCropPic(String selectedPhotoPath) { // For crop pictures

		Intent intent = new Intent(this, CropImageActivity.class);
		intent.putExtra("image_path", selectedPhotoPath);
		intent.putExtra("outputX", rawBitmapHeightOrWidth);
		intent.putExtra("outputY", rawBitmapHeightOrWidth);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);

		startActivityForResult(intent, SobrrCameraUsedConstants.CROP_PICTURE);
	}

	/**
	 * Decodes the photo with the screen width and height as the requested size, crops it to a
	 * square, scales it to 1080x1080 and passes it to the editor. Any exception, such as an
	 * unreadable file, shows the read-error banner.
	 */
	private void processSelectedPhoto(String selectedPhotoPath) {

		try {

			Bitmap bitmap = ImageUtils.decodeFile(selectedPhotoPath, SobrrConstants.getDeviceWidth(),
					SobrrConstants.getDeviceHeight());
			Bitmap croppedBitmap = BitmapUtil.cropBitMapToSquare(bitmap, false); // crop photo to square
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, rawBitmapHeightOrWidth, rawBitmapHeightOrWidth,
					true);

			if (scaledBitmap != croppedBitmap) {
				croppedBitmap.recycle(); // make sure that scaledBitmap is a copy
			}

			switchToAviaryActivity(scaledBitmap);

		} catch (Exception e) {
			e.printStackTrace();
			SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
		}
	}

	/**
	 * Sign-out closes this screen; removing the sticky event keeps it from finishing the next
	 * camera screen that registers.
	 */
	public void onEvent(SignOutEvent event) {
		EventBus.getDefault().removeStickyEvent(event);

		finish();
	}

	/**
	 * Routes results by request code. A gallery photo goes to the crop screen, and a crop result
	 * to processSelectedPhoto. An editor result goes back to the caller and the screen finishes,
	 * and a compose result just finishes it. A picked video is either returned to a new chat or
	 * passed to the compose screen. Results other than RESULT_OK are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case SobrrCameraUsedConstants.PHOTO_SELECTOR_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				String selectedPhotoPath = data.getStringExtra("image_path");
				// If the crop screen cannot be started, the uncropped photo is processed directly
				// and cut square there instead.
				try {
					sendIntentToCropPic(selectedPhotoPath);
				} catch (Exception e) {
					e.printStackTrace();
					processSelectedPhoto(selectedPhotoPath);
				}

			}
			break;
		case SobrrCameraUsedConstants.PHOTO_AVIARY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);

				// The editor reports whether it is usable; the shared flag becomes true when the
				// extra is absent.
				SobrrConstants.AVIARY_AVAILABLE = data.getBooleanExtra("aviary_available", true);

				finish();
			}
			break;

		case SobrrCameraUsedConstants.CROP_PICTURE:
			if (resultCode == RESULT_OK) {

				String selectedPhotoPath = SobrrCameraUsedConstants.PHOTO_CROPPED_IMAGE_FILE_ABSOLUTE_NAME;

				processSelectedPhoto(selectedPhotoPath);

			}
			break;

		case SobrrCameraUsedConstants.COMPOSE_VIBING_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;

		case SobrrCameraUsedConstants.VIDEO_SELECTOR_REQUEST_CODE:

			if (resultCode == RESULT_OK) {
				// -1 is the default when no id came back, and such results are ignored.
				int videoId = data.getIntExtra("video_id", -1);
				if (videoId != -1) {
					if (SobrrConstants.getSobrrString(R.string.new_chat).equals(strActivityForUse)) { // from new_chat
						Intent intent = new Intent(); // return a intent
						intent.putExtra("type", "video");
						intent.putExtra("video_url", VideoHelper.getVideoById(videoId).getPath());
						setResult(RESULT_OK, intent);
						finish();
					} else {
						Intent intent = new Intent();
						intent.setClass(CameraActivity.this, ComposeFeedActivity.class);
						intent.putExtra("type", "video");
						intent.putExtra("video_url", VideoHelper.getVideoById(videoId).getPath());
						startActivityForResult(intent, SobrrCameraUsedConstants.COMPOSE_VIBING_REQUEST_CODE);
					}
				}
			}

			break;
		}

	}

	/**
	 * Only the accelerometer's x axis is used. Within plus or minus 4 m/s² the device counts as
	 * portrait, below -4 as right landscape, and above 4 as the other landscape with both flags
	 * false. For example, x = -9.8 sets isRightLandscape.
	 */
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		float x = sensorEvent.values[0];
		float y = sensorEvent.values[1];
		float z = sensorEvent.values[2];

		if (x >= -4 && x <= 4) {
			isPortrait = true;
			isRightLandscape = false;
		} else if (x < -4) {
			isRightLandscape = true;
			isPortrait = false;
		} else {
			isRightLandscape = false;
			isPortrait = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {

	}

	private Handler mHandler;

	/**
	 * Message 3 starts recording. It is sent 300 ms after the video shutter goes down and removed
	 * on release, so a tap shorter than that never starts the recorder. The isRecordingStarted
	 * check keeps a repeated message from starting a second recording.
	 */
	private void initHandler() {
		mHandler = new Handler() {
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 3:
					if (!isRecordingStarted) { // Guard twice
						isRecordingStarted = true;
						startRecord();
					}
					progressView.setCurrentState(ProgressView.State.START);
					SobrrActionUtil.getSobrrAppInstance().crashlyticsLog(0, "CameraActivity",
							"progressView start");
					break;
				default:
					break;
				}
			};
		};
	}

	/**
	 * Adjust view for video
	 */
	private void adjustViewForVideo() {
		titleView.setText(SobrrConstants.getSobrrString(R.string.video).toUpperCase());// Transformuppercase
		seekBarLayout.setVisibility(View.INVISIBLE);
		flashLayout.setVisibility(View.GONE);
		flashSwitchButton.setVisibility(View.INVISIBLE); // not visible.

		// capture_image_layout.height, top margin, camera_view's top
		float ratio = mPreviewRatio;
		// The overlay grows to the full preview height of device width times mPreviewRatio (1080 ×
		// 1.333 = 1440). Both the overlay and the surface lose the action-bar margin, so the
		// preview starts under the title bar, whose background is set next.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) captureImageLayout.getLayoutParams();
		params.height = (int) (SobrrConstants.getDeviceWidth() * ratio);
		params.topMargin = 0;
		captureImageLayout.setLayoutParams(params);

		titleLayout.setBackgroundColor(SobrrConstants.getSobrrColor(R.color.transparent_50_light_gray));

		FrameLayout.LayoutParams cameraViewLayoutParams = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
		cameraViewLayoutParams.topMargin = 0;
		mSurfaceView.setLayoutParams(cameraViewLayoutParams);

		// buttons action
		RelativeLayout take_photo_layout = (RelativeLayout) findViewById(R.id.take_photo_layout);
		take_photo_layout.setVisibility(View.GONE);
		RelativeLayout take_video_layout = (RelativeLayout) findViewById(R.id.take_video_layout);
		take_video_layout.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.VISIBLE);
		progressView.setTotalTime(totalVideoRecordTime);
		// When the progress bar reaches totalVideoRecordTime, the recording stops and the buttons
		// are re-enabled as if the shutter had been released.
		progressView.setOnFullListenr(new ProgressView.OnFullListener() {

			@Override
			public void onFull() {
				enableRelatedButtonsWhenVideoShutterUp();
				stopRecord();
			}
		});
	}

	/**
	 * Returns the video controls to their idle state. It is also called from onResume, where
	 * clearing recordFinish lets the shutter accept touches again after a finished recording.
	 */
	private void resetRecord() {
		isRecordingStarted = false;
		recordFinish = false;
		if (progressView != null) {
			progressView.reset();
		}
		loadProgressBar.setVisibility(View.INVISIBLE);
		videoShutter.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.video_shutter));

	}

	/**
	 * Stops the recorder and checks the length shown by the progress bar. Below 3000 ms the clip
	 * is not used: a banner appears and the controls reset. Otherwise recordFinish blocks the
	 * shutter, and the file path and camera facing go back to a new chat or on to the compose
	 * screen.
	 */
	private void stopRecord() {
		progressView.setCurrentState(ProgressView.State.PAUSE);
		try {
			// stop throws a RuntimeException when no valid data was recorded, as after a very
			// short press; the exception is only logged, and the length check below decides what
			// happens.
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (progressView.getProgressValue() < 3000) { // 3 sec minimum
			SobrrMessageBanner.showMessageBanner(SobrrConstants.getSobrrString(R.string.video_min_time));
			resetRecord();
		} else {
			recordFinish = true;
			isRecordingStarted = false;
			loadProgressBar.setVisibility(View.VISIBLE);
			if (SobrrConstants.getSobrrString(R.string.new_chat).equals(strActivityForUse)) { // from new_chat
				Intent intent = new Intent(); // return a intent
				intent.putExtra("type", "video");
				intent.putExtra("video_url", strRecordVideoPath);
				if (mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					intent.putExtra("video_camera", "front");
				} else {
					intent.putExtra("video_camera", "back");
				}
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Intent intent = new Intent();
				intent.setClass(CameraActivity.this, ComposeFeedActivity.class);
				intent.putExtra("type", "video");
				intent.putExtra("video_url", strRecordVideoPath);
				if (mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					intent.putExtra("video_camera", "front");
				} else {
					intent.putExtra("video_camera", "back");
				}
				startActivityForResult(intent, SobrrCameraUsedConstants.COMPOSE_VIBING_REQUEST_CODE);
			}
		}
	}

	/**
	 * Adjust view for image
	 */
	private void adjustViewForImage() {
		titleView.setText(SobrrConstants.getSobrrString(R.string.photo).toUpperCase());
		seekBarLayout.setVisibility(View.VISIBLE);
		flashLayout.setVisibility(View.VISIBLE);
		flashSwitchButton.setVisibility(View.VISIBLE); // visible

		// Restores the square overlay of device width and the action-bar margins on the overlay
		// and the surface that adjustViewForVideo removed.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) captureImageLayout.getLayoutParams();
		params.height = SobrrConstants.getDeviceWidth();
		params.topMargin = (int) SobrrConstants.getSobrrDimen(R.dimen.default_actionbar_height);
		captureImageLayout.setLayoutParams(params);
		titleLayout.setAlpha(1f);

		FrameLayout.LayoutParams cameraViewLayoutParams = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
		cameraViewLayoutParams.topMargin = (int) SobrrConstants.getSobrrDimen(R.dimen.default_actionbar_height);
		mSurfaceView.setLayoutParams(cameraViewLayoutParams);

		// buttons action
		RelativeLayout take_photo_layout = (RelativeLayout) findViewById(R.id.take_photo_layout);
		take_photo_layout.setVisibility(View.VISIBLE);
		RelativeLayout take_video_layout = (RelativeLayout) findViewById(R.id.take_video_layout);
		take_video_layout.setVisibility(View.GONE);
		progressView.reset();
		progressView.setVisibility(View.GONE);
	}

	/**
	 * Set after a clip is accepted; while it is true, handleVideoShutterTouch ignores every touch
	 * until resetRecord clears it.
	 */
	boolean recordFinish = false;

	/**
	 * Press and hold records. Down schedules message 3 for 300 ms later and locks the other
	 * controls. Up cancels a pending start, stops a running recording and unlocks the controls.
	 * Every touch is consumed, even an ignored one.
	 */
	private boolean handleVideoShutterTouch(final MotionEvent event) {

		if (!recordFinish) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: { // 手指按下录制

				mHandler.removeMessages(3);
				mHandler.sendEmptyMessageDelayed(3, 300); // Start record shortly. Removemessage when stop record case.

				// DisableRelatedButtonsWhenVideoShutterDown
				videoShutter.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.video_shutter_pressed));
				disableRelatedButtonsWhenVideoShutterDown();

				break;
			}
			case MotionEvent.ACTION_UP: {
				mHandler.removeMessages(3);
				if (isRecordingStarted) {
					stopRecord();
				}

				videoShutter.setImageDrawable(SobrrConstants.getSobrrDrawerable(R.drawable.video_shutter));
				// EnableRelatedButtonsWhenVideoShutterUp
				enableRelatedButtonsWhenVideoShutterUp();

				break;
			}
			}
		}

		return true;
	}

	/**
	 * Disable related button when video shutter down
	 */
	public void disableRelatedButtonsWhenVideoShutterDown() {
		// Exit, gallery, camera switch and the mode selector are locked so the camera and recorder
		// are not changed during a recording.
		exitButton.setEnabled(false);
		videoSelector.setEnabled(false);
		videoCameraSwitchButton.setEnabled(false);
		radioGroup.setEnabled(false);
		takePhotoRadioButton.setEnabled(false);
		takeVideoRadioButton.setEnabled(false);
	}

	/**
	 * Enable related button when video shutter up
	 */
	public void enableRelatedButtonsWhenVideoShutterUp() {
		exitButton.setEnabled(true);
		videoSelector.setEnabled(true);
		videoCameraSwitchButton.setEnabled(true);
		radioGroup.setEnabled(true);
		takePhotoRadioButton.setEnabled(true);
		takeVideoRadioButton.setEnabled(true);
	}

	/**
	 * Init radio group
	 */
	private void initRadioGroup() {
		// The listener is registered before the initial check at the end, so checking photo at
		// once styles the tabs and lays out photo mode. mCamera is still null at that point, so no
		// camera parameters are touched.
		final RadioButton photoRadioButton = (RadioButton) findViewById(R.id.take_photo_radio_button);
		final RadioButton videoRadioButton = (RadioButton) findViewById(R.id.take_video_radio_button);
		final View photoBottomLine = findViewById(R.id.take_photo_bottom_line_view);
		final View videoBottomLine = findViewById(R.id.take_video_bottom_line_view);

		photoRadioButton.setText(SobrrConstants.getSobrrString(R.string.photo).toUpperCase()); // Transformuppercase
		videoRadioButton.setText(SobrrConstants.getSobrrString(R.string.video).toUpperCase());
		photoRadioButton.setTypeface(FontUtil.getRegularTypeFace());
		videoRadioButton.setTypeface(FontUtil.getRegularTypeFace());

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

				// The chosen tab gets the theme colour and a 3 dp underline; the other gets gray
				// text and a transparent 2 dp line.
				if (checkedId == R.id.take_photo_radio_button) {
					photoRadioButton.setTextColor(getResources().getColor(R.color.theme));
					photoBottomLine.setBackgroundColor(getResources().getColor(R.color.theme));
					photoBottomLine.getLayoutParams().height = (int) SobrrConstants.dpToPixels(3f); // make current choose
																									// option thick
					videoRadioButton.setTextColor(getResources().getColor(R.color.gray_gold));
					videoBottomLine.setBackgroundColor(getResources().getColor(R.color.transparent));
					videoBottomLine.getLayoutParams().height = (int) SobrrConstants.dpToPixels(2f);
					mCameraMode = CAMERA_MODE_IMAGE;
				} else {
					videoRadioButton.setTextColor(getResources().getColor(R.color.theme));
					videoBottomLine.setBackgroundColor(getResources().getColor(R.color.theme));
					videoBottomLine.getLayoutParams().height = (int) SobrrConstants.dpToPixels(3f);
					photoRadioButton.setTextColor(getResources().getColor(R.color.gray_gold));
					photoBottomLine.setBackgroundColor(getResources().getColor(R.color.transparent));
					photoBottomLine.getLayoutParams().height = (int) SobrrConstants.dpToPixels(2f);
					mCameraMode = CAMERA_MODE_VIDEO;
				}

				// apply the new mode's parameters and restart the preview
				if (mCamera != null) {
					resetCameraParameters();
					mCamera.stopPreview();
					mCamera.startPreview();
				}

				if (checkedId == R.id.take_photo_radio_button) {
					adjustViewForImage();
				} else {
					adjustViewForVideo();
				}

			}
		});

		radioGroup.check(R.id.take_photo_radio_button);
	}

	public int getCameraMode() {
		return mCameraMode;
	}

	/**
	 * Opens the camera and binds it to this surface, then creates the MediaRecorder used by
	 * startRecord and sets up zoom. A null camera or a preview error ends the screen; the preview
	 * itself starts in surfaceChanged.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = getCameraInstance();
		if (mCamera == null) {
			SobrrMessageBanner.showErrorBanner(SobrrConstants.getSobrrString(R.string.No_Camera_Permission_Error));
			finish();
		} else {
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
				releaseCamera();
				this.finish();
				return;
			}

			mediaRecorder = new MediaRecorder();
			initZoomSeekBar();
		}
	}

	/**
	 * Runs after surfaceCreated and again on size changes. It applies parameters for the current
	 * mode and starts the preview, and only then enables the photo shutter.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			resetCameraParameters();
			mCamera.startPreview();
			enableTakePhoto();
		}
	}

	/**
	 * The camera and recorder are released whenever the surface goes away, for example when
	 * another activity covers this one; surfaceCreated opens them again when the surface returns.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
		releaseMediaRecorder();
	}

	/**
	 * Sets focus and flash, then sizes the preview. Video mode tries the 4:3 ratio first and then
	 * the screen ratio; a 1920x1080 screen gives 1920 / 1080 = 1.778. Photo mode lets CameraUtil
	 * pick picture and preview sizes, records 4:3, and finishes the screen when no size fits. The
	 * surface height is then set from mPreviewRatio.
	 */
	private void resetCameraParameters() {

		CameraUtil.setAutoFocusMode(mCamera);
		CameraUtil.setFlashMode(mCamera);

		float ratio = defaultPreviewRatio;
		float ratioScreen = ((float) SobrrConstants.getDeviceHeight()) / SobrrConstants.getDeviceWidth();
		boolean setOk;

		if (mCameraMode == CAMERA_MODE_VIDEO) {
			setOk = CameraUtil.setPreviewSizeByRatio(mCamera, ratio);
			if (setOk) {
				mPreviewRatio = ratio;
			} else {
				// The screen ratio is tried only when it differs from 4:3; otherwise mPreviewRatio
				// keeps its earlier value.
				if (ratioScreen != ratio) {
					CameraUtil.setPreviewSizeByRatio(mCamera, ratioScreen);
					mPreviewRatio = ratioScreen;
				}
			}
			resetCameraFocusMode();
		} else {
			setOk = CameraUtil.setPictureAndPreviewSizeByRatio(mCamera);
			if (setOk) {
				mPreviewRatio = ratio;
			} else {
				SobrrMessageBanner.showMessageBanner("Can't find the proper resolution");
				finish();
			}
		}

		adjustPreViewSize(mPreviewRatio);
	}

	/**
	 * Chooses continuous-picture focus on three model names matched by prefix or suffix when they
	 * support it, and continuous-video focus elsewhere; with neither available, the current focus
	 * mode stays. The parameters are read, changed and written back in one setParameters call.
	 */
	private void resetCameraFocusMode() {
		Camera.Parameters parameters = mCamera.getParameters();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (null != focusModes) {
				if ((Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959") || Build.MODEL.endsWith("MEIZU MX3"))
						&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
			}
		}

		mCamera.setParameters(parameters);

	}

	/**
	 * Runs from message 3 on the main thread. The old file is deleted, the recorder is reset so it
	 * can be reused after earlier recordings, and the camera is handed to the recorder. The
	 * orientation hint is 90 for the back camera and 270 for the front, which players use to turn
	 * the portrait clip upright.
	 */
	public void startRecord() {

		SobrrActionUtil.getSobrrAppInstance().crashlyticsLog(0, "CameraActivity", "startRecord");

		File recordVideoFile = new File(strRecordVideoPath);
		if (recordVideoFile.exists()) {
			recordVideoFile.delete();
		}
		try {
			mediaRecorder.reset();
			// The camera is unlocked before setCamera so the recorder can drive it from prepare on.
			mCamera.unlock();
			mediaRecorder.setCamera(mCamera);
			setMediaRecorderParams(mediaRecorder);
			if (mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_BACK) {
				mediaRecorder.setOrientationHint(90);
			} else {
				mediaRecorder.setOrientationHint(270);
			}
			mediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
			mediaRecorder.setOutputFile(strRecordVideoPath);
			mediaRecorder.prepare();
			// A failure at any step finishes the activity.
			mediaRecorder.start();
			SobrrActionUtil.getSobrrAppInstance().crashlyticsLog(0, "CameraActivity", "mediaRecorder start");

		} catch (Exception e) {
			e.printStackTrace();
			SobrrActionUtil.getSobrrAppInstance().crashlyticsLog(0, "CameraActivity", e.getMessage());
			SobrrMessageBanner.showErrorBanner("start record fail");
			this.finish();
		}
	}

	/**
	 * Picks the first profile the camera supports in the order 480p, QVGA, 720p, and falls back to
	 * QUALITY_HIGH.
	 */
	public static CamcorderProfile getProperCamcorderProfile(int cameraId) {
		CamcorderProfile profile;
		if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
			profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
		} else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
			profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA);
		} else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
			profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);
		} else {
			profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
		}
		return profile;
	}

	/**
	 * The calls follow MediaRecorder's required order: sources, then output format, then size,
	 * rate and encoders. Frame rate is capped at 30, so a 60 fps profile records at 30, and the
	 * video bit rate is fixed at 3.7 Mbit/s. Profiles in the time-lapse quality range get no audio
	 * encoder settings.
	 */
	private void setMediaRecorderParams(MediaRecorder mediaRecorder) {
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		CamcorderProfile profile = getProperCamcorderProfile(mCurrentCamera);
		mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
		mediaRecorder.setVideoFrameRate(Math.min(profile.videoFrameRate, 30));// FrameRate must be <= 30
		mediaRecorder.setVideoEncodingBitRate(3700000);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		if (profile.quality < CamcorderProfile.QUALITY_TIME_LAPSE_LOW
				|| profile.quality > CamcorderProfile.QUALITY_TIME_LAPSE_QVGA) { // Time lapse Mode not
																					// supportAudio params
			mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
			mediaRecorder.setAudioChannels(profile.audioChannels);
			mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
			mediaRecorder.setAudioEncoder(profile.audioCodec);
		}
		// MAX_VIDEO_DURATION_MS is 10 000 ms, the same as totalVideoRecordTime, so the recorder's
		// limit matches the progress bar.
		mediaRecorder.setMaxDuration(MAX_VIDEO_DURATION_MS);
	}

	/**
	 * Toggles mCurrentCamera between back and front and reopens the camera. The old camera must be
	 * released first, because getCameraInstance returns any camera that is still held.
	 */
	public Camera switchCamera() {
		int number = 0;
		switch (mCurrentCamera) {
		case Camera.CameraInfo.CAMERA_FACING_BACK:
			number = Camera.CameraInfo.CAMERA_FACING_FRONT;
			break;
		case Camera.CameraInfo.CAMERA_FACING_FRONT:
			number = Camera.CameraInfo.CAMERA_FACING_BACK;
			break;
		}
		mCurrentCamera = number;
		releaseCamera();
		mCamera = getCameraInstance();
		return mCamera;
	}

	/**
	 * Stops the preview before release and clears the field, so getCameraInstance opens a new
	 * camera next time.
	 */
	public void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * The field is cleared to null, and surfaceCreated builds a new recorder.
	 */
	public void releaseMediaRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

}
