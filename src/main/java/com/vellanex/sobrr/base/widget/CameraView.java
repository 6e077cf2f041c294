/*
 * Hosts the preview for one hardware camera through the legacy Camera API and records video from
 * it in segments. The surface callbacks drive the camera's lifetime: surfaceCreated opens the
 * camera selected by mCurrentCamera, surfaceChanged applies focus, flash and size settings and
 * starts the preview, and surfaceDestroyed releases it. Each startRecord writes a new numbered
 * segment file, pauseRecord ends the current one, and stopRecord appends every segment that
 * exists, in order, onto strVideoPath. mCamera and the cached mParameters are shared by the
 * preview, zoom, flash and recording methods. The owning CameraActivity supplies the image or
 * video mode and receives the chosen preview ratio.
 */
package com.vellanex.sobrr.base.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.vellanex.sobrr.base.activity.CameraActivity;
import com.vellanex.sobrr.base.util.FileUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.github.lassana.recorder.Mp4ParserWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Only the two-argument constructor registers this view as the holder callback and stores the
 * activity, so a view built from XML attributes gets no surface callbacks.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

    private static final String LOG_TAG = "CameraView";

    /**
     * These values are passed straight to Camera.open as camera ids, so the front camera is taken
     * to be id 1.
     */
    private static final int CAMERA_FACING_BACK = 0;
    private static final int CAMERA_FACING_FRONT = 1;

    /**
     * Values accepted by switchFlashMode.
     */
    public static final int FLASH_AUTO = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_OFF = 2;

    private Camera mCamera;
    /**
     * Cached parameters that setZoom, getZoom and switchFlashMode read or change; it stays null
     * until a camera has been opened.
     */
    private Camera.Parameters mParameters;
    private SurfaceHolder mHolder;
    private CameraView.CameraSizeComparator cameraSizeComparator;
    private CameraActivity mCameraActivity;
    private int mCurrentCamera;
    Camera.AutoFocusCallback autoFocusCallBack;

    /**
     * Merged output in the app's internal files directory; initRecord deletes it and stopRecord
     * appends segments to it.
     */
    public String strVideoPath = SobrrActionUtil.getSobrrAppInstance().getFilesDir().getPath() + "/rec_video.mp4";
    private String videoName = "rec_video";
    /**
     * Segment paths in recording order; its size also gives the number in the next segment's file
     * name.
     */
    private List<String> videoPathList = new ArrayList<String>();
    public File fileVideoPath = null;
    public int totalTime = 10000;
    /**
     * isRecordingStarted is set only by initRecordingState and cleared by stopRecord; isRecording
     * is true only while a segment's recorder is running.
     */
    public boolean isRecordingStarted = false;
    public boolean isRecording = false;
    private MediaRecorder recorder = null;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, CameraActivity cameraActivity) {

        super(context);
        mCameraActivity = cameraActivity;
        mCurrentCamera = CAMERA_FACING_BACK;
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        try {
            // getCameraInstance hands back a camera that is still open, so a second surfaceCreated
            // does not open it twice.
            mCamera = getCameraInstance();
            if (mCamera == null) {
                SobrrMessageBanner.showMessageBanner("Can not open camera,check camera permission!");
                mCameraActivity.finish();
            } else {
                mParameters = mCamera.getParameters();
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            // If the preview display cannot be set, the camera is released, and surfaceChanged
            // then returns early because mCamera is null.
            clearCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        if (mCamera == null) {
            return;
        }
        // Parameters are read fresh and rebuilt on every surface change, and updateParameter picks
        // sizes according to the activity's current mode.
        mParameters = mCamera.getParameters();
        updateParameter(mParameters);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            List<String> focusModes = mParameters.getSupportedFocusModes();
            if (focusModes != null) {
                // these devices use continuous-picture focus, all others continuous-video
                if ((Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959") || Build.MODEL.endsWith("MEIZU MX3"))
                        && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
            }
        }
        // The photo button is enabled only after the new parameters are applied and the preview is
        // running.
        mCamera.setParameters(mParameters);
        mCamera.startPreview();
        mCameraActivity.enableTakePhoto();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        clearCamera();
    }

    private Camera getCameraInstance() {

        // switchCamera clears mCamera first, so this guard lets it open the other camera id.
        if (mCamera != null) { return mCamera; }

        try {
            // If the open fails, the exception is only logged and mCamera stays null, which is the
            // signal callers check.
            mCamera = Camera.open(mCurrentCamera);
            // In any orientation other than landscape, the preview is rotated 90 degrees for
            // portrait display.
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                mCamera.setDisplayOrientation(90);
            } else {
                mCamera.setDisplayOrientation(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCamera;
    }

    public void initRecord() {
        // Removes the merged file left by an earlier recording before the first new segment
        // starts.
        fileVideoPath = new File(strVideoPath);
        if (fileVideoPath.exists()) {
            fileVideoPath.delete();
        }
        startRecord();
    }

    /**
     * Picks the widest supported video size whose aspect ratio exactly equals the preview's. For a
     * 1280x720 preview with 1920x1080 and 640x360 supported, it picks 1920x1080. With no match it
     * takes the middle list entry, and if the device reports no video sizes it uses the 480p
     * profile frame. The video bitrate is half of the profile's, and segments stop at 15 s.
     */
    private void setRecordParams(MediaRecorder recorder) {
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        CamcorderProfile mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        Camera.Size bestSize = null;
        Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
        List<Camera.Size> allSupportedSize = mCamera.getParameters().getSupportedVideoSizes();
        if (allSupportedSize != null) {
            for (Camera.Size size : allSupportedSize) {
                // The ratios are compared as exact floats, so sizes that are only close in ratio
                // do not match.
                if (size.width / (float) size.height == previewSize.width / (float) previewSize.height) {
                    if (bestSize == null || size.width > bestSize.width) {
                        bestSize = size;
                    }
                }
            }
            if (bestSize == null) {
                bestSize = allSupportedSize.get(allSupportedSize.size() / 2);
            }
        }
        if (bestSize != null) {
            recorder.setVideoSize(bestSize.width, bestSize.height);
        } else {
            recorder.setVideoSize(mProfile.videoFrameWidth, mProfile.videoFrameHeight);
        }
        recorder.setVideoEncodingBitRate(mProfile.videoBitRate / 2);
        recorder.setVideoFrameRate(30);
        recorder.setAudioChannels(mProfile.audioChannels);
        recorder.setAudioEncodingBitRate(mProfile.audioBitRate);
        recorder.setAudioSamplingRate(mProfile.audioSampleRate);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setMaxDuration(15000);
    }

    /**
     * Prefers 480p, then 720p, and otherwise asks for QUALITY_HIGH without checking hasProfile.
     */
    public static CamcorderProfile getProperCamcorderProfile(int camera) {
        CamcorderProfile profile;
        if (CamcorderProfile.hasProfile(camera, CamcorderProfile.QUALITY_480P)) {
            profile = CamcorderProfile.get(camera, CamcorderProfile.QUALITY_480P);
        } else if (CamcorderProfile.hasProfile(camera, CamcorderProfile.QUALITY_720P)) {
            profile = CamcorderProfile.get(camera, CamcorderProfile.QUALITY_720P);
        } else {
            profile = CamcorderProfile.get(camera, CamcorderProfile.QUALITY_HIGH);
        }
        return profile;
    }

    /**
     * Used by startRecord. Sources come before the output format, and the format before sizes and
     * encoders, as MediaRecorder's state order requires.
     */
    private void setRecorderParams(MediaRecorder mediaRecorder) {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        CamcorderProfile profile = getProperCamcorderProfile(mCurrentCamera);

        mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        // The profile's frame rate is capped, so a 60 fps profile records at 30.
        mediaRecorder.setVideoFrameRate(Math.min(profile.videoFrameRate, 30));
        // The video bitrate is fixed at 3.7 Mbps whatever the profile says.
        mediaRecorder.setVideoEncodingBitRate(3_700_000);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        // time lapse profiles carry no audio settings
        if (profile.quality < CamcorderProfile.QUALITY_TIME_LAPSE_LOW
                || profile.quality > CamcorderProfile.QUALITY_TIME_LAPSE_QVGA) {
            mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
            mediaRecorder.setAudioChannels(profile.audioChannels);
            mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
            mediaRecorder.setAudioEncoder(profile.audioCodec);
        }
        // The recorder itself ends each segment after 10 s. onInfo only logs this and leaves
        // isRecording true.
        mediaRecorder.setMaxDuration(10000);
    }

    /**
     * The index is the list size before the add, so the first segment is rec_video0.mp4 and the
     * next rec_video1.mp4. Numbering restarts once stopRecord clears the list.
     */
    private String genTempVideoPath() {

        String path = Environment.getExternalStorageDirectory() + "/" + videoName + videoPathList.size() + ".mp4";
        videoPathList.add(path);
        return path;
    }

    public void startRecord() {

        try {
            // Prevents a second recorder from starting while a segment is running.
            if (!isRecording) {

                // The path is listed before the recorder starts, so a failed start still leaves it
                // in the list. stopRecord skips it unless the file exists.
                String segmentPath = genTempVideoPath();
                recorder = new MediaRecorder();
                recorder.setOnErrorListener(this);
                recorder.setOnInfoListener(this);
                mCamera.unlock();
                recorder.setCamera(mCamera);
                setRecorderParams(recorder);
                // Camera id 0 gets a 90 degree hint and any other id 270. The hint is stored in
                // the file for players to rotate by.
                if (mCurrentCamera == 0) {
                    recorder.setOrientationHint(90);
                } else {
                    recorder.setOrientationHint(270);
                }
                recorder.setPreviewDisplay(mHolder.getSurface());
                recorder.setOutputFile(segmentPath);
                // The camera was unlocked before setCamera, so the recorder can drive it during
                // prepare.
                recorder.prepare();
                recorder.start();
                isRecording = true;
            }

        } catch (Exception e) {
            // Any failure during setup, prepare or start releases both the recorder and the
            // camera, then closes the activity.
            e.printStackTrace();
            releaseRecorder();
            releaseCamera();
            SobrrMessageBanner.showErrorBanner("start record fail");
            mCameraActivity.finish();
        }
    }

    /**
     * Ends only the current segment. Its file stays listed, and the next startRecord builds a new
     * recorder writing a new segment.
     */
    public void pauseRecord() {
        if (isRecording) {
            recorder.stop();
            recorder.release();
            isRecording = false;
        }
    }

    /**
     * Only merges files and does not touch the recorder. Each existing segment is appended in list
     * order and then deleted even if its append failed, since the failure is only logged.
     */
    public void stopRecord() {

        isRecordingStarted = false;
        isRecording = false;
        for (String videoPath : videoPathList) {

            File file = new File(videoPath);
            if (file.exists()) {
                FileUtil.writeLog(videoPath);
                try {
                    Mp4ParserWrapper.append(strVideoPath, videoPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                file.delete();
            }
        }
        videoPathList.clear();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            try {
                // reconnect takes back the camera lock after MediaRecorder has used it. A failure
                // is logged and the release still runs.
                mCamera.reconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.release();
            mCamera = null;
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    public void clearCamera() {
        if (mCamera != null) {
            // The preview is stopped before release, and nulling the field lets getCameraInstance
            // open a camera again.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public int getNumberOfCameras() {

        return Camera.getNumberOfCameras();
    }

    /**
     * Applied first in updateParameter. On newer API levels surfaceChanged then replaces it with a
     * continuous mode when one is supported.
     */
    private void setAutoFocusMode(Camera.Parameters parameters) {
        List<String> focusModes = parameters.getSupportedFocusModes();

        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    private void setFlashMode(Camera.Parameters parameters) {

        // This runs on each surface change and camera switch, so any flash choice made earlier is
        // reset to off, but only on cameras that support auto, on and off.
        if (isSupportedFlashMode()) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    /**
     * Both lists are sorted largest area first. The code takes the first picture size no wider
     * than 4:3 that has a preview size of exactly the same ratio, and the largest such preview.
     * For example, 4000x2250 (1.78) is skipped and 3264x2448 pairs with 1440x1080. If nothing
     * pairs, neither size changes and 4:3 is reported.
     */
    private void setPictureAndPreviewSize(Camera.Parameters parameters) {

        List<Camera.Size> pictrueSizeList = parameters.getSupportedPictureSizes();
        List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();

        if (cameraSizeComparator == null) {
            cameraSizeComparator = new CameraView.CameraSizeComparator();
        }

        Collections.sort(pictrueSizeList, cameraSizeComparator);
        Collections.sort(previewSizeList, cameraSizeComparator);

        float previewRatio = 1.3333334F;

        for (int i = 0; i < pictrueSizeList.size(); i++) {
            Camera.Size size = pictrueSizeList.get(i);
            float pictrueRatio = ((float) size.width) / size.height;
            // 1.3333334F is 4/3 as a float; wider pictures are skipped.
            if (pictrueRatio > 1.3333334F) {
                continue;
            }
            boolean alreadyUpdate = false;
            if (previewSizeList != null) {
                for (int j = 0; j < previewSizeList.size(); j++) {
                    Camera.Size previewsize = previewSizeList.get(j);
                    float ratio = ((float) previewsize.width) / previewsize.height;
                    if (ratio == pictrueRatio) {
                        parameters.setPreviewSize(previewsize.width, previewsize.height);
                        previewRatio = ratio;
                        alreadyUpdate = true;
                        break;
                    }
                }
            }
            if (alreadyUpdate) {
                parameters.setPictureSize(size.width, size.height);
                break;
            }
        }
        // The activity receives the ratio so it can size the preview view.
        mCameraActivity.adjustPreViewSize(previewRatio);
    }

    /**
     * Chooses the largest exactly 4:3 preview size. Without one, it takes the middle of the
     * area-sorted list (index 3 of 7) and reports that size's own ratio.
     */
    private void setVideoPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();

        if (cameraSizeComparator == null) {
            cameraSizeComparator = new CameraView.CameraSizeComparator();
        }

        Collections.sort(previewSizeList, cameraSizeComparator);

        float previewRatio = 1.3333334F;
        boolean alreadyUpdate = false;
        if (previewSizeList != null) {
            for (int j = 0; j < previewSizeList.size(); j++) {
                Camera.Size previewsize = previewSizeList.get(j);
                float ratio = ((float) previewsize.width) / previewsize.height;
                if (ratio == previewRatio) {
                    parameters.setPreviewSize(previewsize.width, previewsize.height);
                    alreadyUpdate = true;
                    break;
                }
            }
        }

        if (!alreadyUpdate) {
            Camera.Size previewsize = previewSizeList.get(previewSizeList.size() / 2);
            parameters.setPreviewSize(previewsize.width, previewsize.height);
            previewRatio = ((float) previewsize.width) / previewsize.height;
        }
        mCameraActivity.adjustPreViewSize(previewRatio);
    }

    public Camera getCamera() {

        return mCamera;
    }

    public boolean currentCameraIsFrontCamera(){

        return mCurrentCamera == CAMERA_FACING_FRONT;
    }

    /**
     * The callback is created once and ignores the focus result.
     */
    public void autoFocusOnTouch() {
        if (autoFocusCallBack == null) {
            autoFocusCallBack = new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            };
        }
        if (mCamera != null) {
            mCamera.autoFocus(autoFocusCallBack);
        }
    }

    public void clearAutoFocus() {

        if (mCamera != null) {
            mCamera.cancelAutoFocus();
        }
    }

    public void takePicture(Camera.PictureCallback pictureCallBack) {

        if (mCamera != null) {

            mCamera.takePicture(null, null, pictureCallBack);
        }
    }

    /**
     * Toggles between ids 0 and 1, and any other current value moves to 0. The camera is reopened,
     * parameters are reapplied and the same holder is reused. A display error is only logged, and
     * the preview is then not started.
     */
    public void switchCamera() {

        clearCamera();

        int cameraToUse = 0;
        switch (mCurrentCamera) {
            case CAMERA_FACING_BACK:
                cameraToUse = CAMERA_FACING_FRONT;
                break;
            case CAMERA_FACING_FRONT:
                cameraToUse = CAMERA_FACING_BACK;
                break;
        }
        mCurrentCamera = cameraToUse;

        mCamera = getCameraInstance();
        if (mCamera == null) {
            SobrrMessageBanner.showMessageBanner("Can not open camera,check camera permission!");
            mCameraActivity.finish();
        } else {
            mParameters = mCamera.getParameters();
            updateParameter(mParameters);
            mCamera.setParameters(mParameters);
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
                mCameraActivity.enableTakePhoto();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateParameter(Camera.Parameters parameters) {

        setAutoFocusMode(parameters);
        setFlashMode(parameters);
        // The sizing rule depends on the activity's mode: picture-plus-preview sizing for images,
        // preview-only sizing otherwise.
        if (mCameraActivity.getCameraMode() == CameraActivity.CAMERA_MODE_IMAGE) {
            setPictureAndPreviewSize(parameters);
        } else {
            setVideoPreviewSize(parameters);
        }
    }

    public boolean isSupportedZoom() {

        boolean supported = false;
        if (mCamera != null) {
            // Reads fresh parameters from the camera rather than the cache; without a camera it
            // returns false.
            Camera.Parameters parameters = mCamera.getParameters();
            supported = parameters.isZoomSupported();
        }

        return supported;
    }

    public int getMaxZoom() {

        int maxZoom = 0;
        if (mCamera != null) {
            // This also replaces the cached mParameters with the camera's current ones.
            mParameters = mCamera.getParameters();
            maxZoom = mParameters.getMaxZoom();
        }

        return maxZoom;
    }

    /**
     * The value is written to the cache even without a camera. It should lie between 0 and
     * getMaxZoom.
     */
    public void setZoom(int value) {

        mParameters.setZoom(value);
        if (mCamera != null) {
            mCamera.setParameters(mParameters);
            mCamera.startPreview();
        }
    }

    public int getZoom() {

        return mParameters.getZoom();
    }

    /**
     * True only when auto, on and off are all listed. A null or empty list, or no camera, gives
     * false.
     */
    public boolean isSupportedFlashMode() {

        boolean isSupported = false;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes == null || flashModes.size() == 0) {
                return isSupported;
            }
            boolean AUTO = flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO);
            boolean ON = flashModes.contains(Camera.Parameters.FLASH_MODE_ON);
            boolean OFF = flashModes.contains(Camera.Parameters.FLASH_MODE_OFF);
            if (AUTO && ON && OFF) {
                isSupported = true;
            }
        }
        return isSupported;
    }

    /**
     * An unknown value leaves the flash mode unchanged, but the parameters are still pushed and
     * the preview restarted.
     */
    public void switchFlashMode(int which) {

        switch (which) {
            case FLASH_AUTO:
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                break;
            case FLASH_ON:
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                break;
            case FLASH_OFF:
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                break;
        }

        if (mCamera != null) {
            mCamera.setParameters(mParameters);
            mCamera.startPreview();
        }
    }

    /**
     * Orders sizes by descending area, so 1920x1080 (2,073,600 pixels) comes before 1280x720.
     * Equal areas compare as 0 and keep their order under Collections.sort.
     */
    class CameraSizeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            Camera.Size r1 = (Camera.Size) lhs;
            Camera.Size r2 = (Camera.Size) rhs;

            if ((r1.width * r1.height) > (r2.width * r2.height)) {
                return -1;
            } else if ((r1.width * r1.height) == (r2.width * r2.height)) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Only sets the flag; no recorder is started here.
     */
    public void initRecordingState() {

        isRecordingStarted = true;
    }

    /**
     * Errors are only logged; no state is changed or released.
     */
    public void onError(MediaRecorder mediaRecorder, int i, int i1) {
        Log.e("mediaRecorder", "error type:" + i + ",extra:" + i1);
    }

    public void onInfo(MediaRecorder mediaRecorder, int i, int i1) {
        Log.e("mediaRecorder", "info type:" + i + ",extra:" + i1);
    }
}
