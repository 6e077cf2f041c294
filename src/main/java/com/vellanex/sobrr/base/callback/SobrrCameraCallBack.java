/*
 * Runs the camera behind a CameraActivity's preview surface using the deprecated
 * android.hardware.Camera API. The surface callbacks drive the lifecycle: surfaceCreated opens the
 * current camera (back by default) and binds it to the holder. surfaceChanged applies focus, flash
 * and size settings, starts the preview and enables photo capture, and surfaceDestroyed releases
 * the camera. mParameters is shared state that the zoom and flash setters edit and push to the
 * camera. Those setters therefore need surfaceChanged, switchCamera or getMaxZoom to have filled
 * mParameters first.
 */
package com.vellanex.sobrr.base.callback;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.vellanex.sobrr.base.activity.CameraActivity;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class SobrrCameraCallBack implements SurfaceHolder.Callback {

    /**
     * Used directly as the camera id passed to Camera.open.
     */
    private static final int CAMERA_FACING_BACK = 0;
    private static final int CAMERA_FACING_FRONT = 1;

    /******Flash Option*******/
    public static final int FLASH_AUTO = 0;
    /**
     * Flash choices accepted by switchFlashMode; any other value leaves the flash mode unchanged.
     */
    public static final int FLASH_ON = 1;
    public static final int FLASH_OFF = 2;

    private Camera mCamera;
    private int mCurrentCamera;
    /**
     * Last parameter set read from the camera; it stays null until surfaceChanged, switchCamera or
     * getMaxZoom fills it.
     */
    private Camera.Parameters mParameters;
    Camera.AutoFocusCallback autoFocusCallBack;
    private CameraActivity cameraActivity;
    private SurfaceHolder mHolder;
    private CameraSizeComparator cameraSizeComparator;

    public SobrrCameraCallBack(CameraActivity context) {
        super();
        cameraActivity = context;
        mCurrentCamera = CAMERA_FACING_BACK;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // If opening the camera failed, nothing is configured and enableTakePhoto is not called.
        if (mCamera != null) {
            mParameters = mCamera.getParameters();
            mParameters.setPictureFormat(PixelFormat.JPEG);
            updateParameter(mParameters);
            mCamera.setParameters(mParameters);
            mCamera.startPreview();
            cameraActivity.enableTakePhoto();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        // Releases any camera still open, so a recreated surface never holds two; mCamera is
        // therefore always null on the next check.
        clearCamera();
        try {
            if (mCamera == null) {
                mCamera = getCameraInstance();
            }
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            // If binding the preview throws an IOException, the camera is released and mCamera is
            // left null.
            clearCamera();
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        clearCamera();
    }

    /**
     * Returns null when opening fails. It sets display orientation 0 in landscape and otherwise
     * rotates the preview 90 degrees.
     */
    private Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(mCurrentCamera);
            if (cameraActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                c.setDisplayOrientation(0);
            } else {
                c.setDisplayOrientation(90);
            }
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            e.printStackTrace();
        }
        return c;
    }

    public void clearCamera() {
        if (mCamera != null) {
            // The preview is stopped before release, and the field is nulled so later calls see no
            // camera.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }


    private void setAutoFocusMode(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /**
     * Flash is turned off at setup only when auto, on and off are all supported.
     */
    private void setFlashMode(Camera.Parameters parameters) {
        if (isSupportedFlashMode()) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    /**
     * Picks the largest picture size that has a preview size with exactly the same aspect ratio,
     * using the largest such preview size; both lists are sorted by area, largest first. For
     * example, picture 4000x3000 has ratio 1.333. Preview 1920x1080 (1.777) is skipped, then
     * 1440x1080 (1.333) matches, so both sizes are set and 1.333 is reported.
     */
    private void setPictureAndPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> picSize = parameters.getSupportedPictureSizes();
        List<Camera.Size> previewSize = parameters.getSupportedPreviewSizes();
        // 4:3 is the ratio reported when no picture and preview pair matches, in which case both
        // sizes are left as they were.
        float currentRatio = (float) 4 / 3;
        if (cameraSizeComparator == null) {
            cameraSizeComparator = new CameraSizeComparator();
        }
        Collections.sort(picSize, cameraSizeComparator);
        Collections.sort(previewSize, cameraSizeComparator);
        boolean alreadyUpdate = false;
        for (int i = 0; i < picSize.size(); i++) {
            Camera.Size size = picSize.get(i);
            float picRatio = (float) size.width / size.height;
            alreadyUpdate = false;
            if (previewSize != null) {
                for (int j = 0; j < previewSize.size(); j++) {
                    Camera.Size previewSizeTmp = previewSize.get(j);
                    float pvRatio = (float) previewSizeTmp.width / previewSizeTmp.height;
                    // Exact float equality, so the two ratios must compute to the very same float
                    // value.
                    if (pvRatio == picRatio) {
                        parameters.setPreviewSize(previewSizeTmp.width, previewSizeTmp.height);
                        currentRatio = pvRatio;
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
        // Tells the activity the ratio to which it should fit its preview view.
        cameraActivity.adjustPreViewSize(currentRatio);

    }

    public Camera getCamera() {
        return mCamera;
    }

    public boolean currentCameraIsFrontCamera() {
        return mCurrentCamera == CAMERA_FACING_FRONT;
    }

    /**
     * The focus result is ignored; the empty callback is created once and then reused.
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
     * Flips between the back and front ids, reopens the camera, reapplies the parameters and
     * restarts the preview on the holder saved by surfaceCreated. If reopening fails, mCamera
     * stays null and capture is not re-enabled.
     */
    public void switchCamera() {
        clearCamera();
        int currentState = mCurrentCamera;
        switch (currentState) {
            case CAMERA_FACING_BACK:
                mCurrentCamera = CAMERA_FACING_FRONT;
                break;

            case CAMERA_FACING_FRONT:
                mCurrentCamera = CAMERA_FACING_BACK;
                break;
        }
        mCamera = getCameraInstance();
        if (mCamera != null) {
            mParameters = mCamera.getParameters();
            updateParameter(mParameters);
            mCamera.setParameters(mParameters);
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
                cameraActivity.enableTakePhoto();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sets focus, then flash, then sizes; the size step also calls adjustPreViewSize on the
     * activity.
     */
    private void updateParameter(Camera.Parameters parameters) {
        setAutoFocusMode(parameters);
        setFlashMode(parameters);
        setPictureAndPreviewSize(parameters);
    }

    /**
     * Reads a fresh copy of the parameters and leaves mParameters untouched; returns false when no
     * camera is open.
     */
    public boolean isSupportedZoom() {
        boolean supportedZoom = false;
        if (mCamera != null) {
            Camera.Parameters mParameters = mCamera.getParameters();
            supportedZoom = mParameters.isZoomSupported();
        }
        return supportedZoom;
    }

    /**
     * Opens a camera if none is open and refreshes mParameters as a side effect; returns 0 when no
     * camera can be opened.
     */
    public int getMaxZoom() {
        if(mCamera == null)
            mCamera = getCameraInstance();
        int maxZoom = 0;
        if (mCamera != null) {
            mParameters = mCamera.getParameters();
            maxZoom =  mParameters.getMaxZoom() ;
        }
        return maxZoom;
    }

    /**
     * mParameters must already be filled; with no open camera the value is only stored, and the
     * next surfaceChanged re-reads the parameters and drops it.
     */
    public void setZoom(int value) {
        mParameters.setZoom(value);
        if (mCamera != null) {
            mCamera.setParameters(mParameters);
            mCamera.startPreview();
        }
    }

    /**
     * Reports the zoom held in mParameters, not a fresh read from the camera.
     */
    public int getZoom() {
        return mParameters.getZoom();
    }

    /**
     * True only when auto, on and off are all listed; may open a camera as a side effect.
     */
    public boolean isSupportedFlashMode() {
        boolean supported = false;
        if (mCamera == null)
            mCamera = getCameraInstance();
        if (mCamera != null) {
            Camera.Parameters mParameters = mCamera.getParameters();
            List<String> flashString = mParameters.getSupportedFlashModes();
            if (flashString != null && flashString.size() != 0
                    && flashString.contains(Camera.Parameters.FLASH_MODE_AUTO)
                    && flashString.contains(Camera.Parameters.FLASH_MODE_ON)
                    && flashString.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                supported = true;
            }
        }
        return supported;
    }

    /**
     * An unknown flashMode changes nothing, but mParameters is still reapplied and the preview
     * restarted.
     */
    public void switchFlashMode(int flashMode) {
        switch (flashMode) {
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
     * Sorts sizes by pixel area, largest first, and returns 0 for equal areas; for example,
     * 1920x1080 (2073600) comes before 1280x720 (921600).
     */
    class CameraSizeComparator implements Comparator {
        public int compare(final Object a, final Object b) {
            final Camera.Size sa = (Camera.Size) a;
            final Camera.Size sb = (Camera.Size) b;
            return sa.width * sa.height > sb.width * sb.height ? -1
                    : sa.width * sa.height == sb.width * sb.height ? 0 : 1;
        }
    }

}
