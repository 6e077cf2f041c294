package com.vellanex.sobrr.base.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview that looks for a code in its frames. startSpot opens the back camera and hands
 * each preview frame to processData until stopCamera; a text found is passed to the
 * ResultHandler, except that the same text is not passed twice in a row. A camera that cannot be
 * opened is reported through handleCameraError.
 */
public abstract class QRCodeView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface ResultHandler {
        void handleResult(String result);

        void handleCameraError();
    }

    private SurfaceView preview;
    private Camera camera;
    private Camera.Size previewSize;
    private boolean surfaceReady = false;
    private boolean spotting = false;
    private String lastResult;
    private ResultHandler resultHandler;
    private Paint boxPaint;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        boxPaint = new Paint();
        boxPaint.setAntiAlias(true);
        boxPaint.setColor(Color.WHITE);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * Decodes one preview frame (NV21, the camera's default preview format) and returns the text
     * found, or null.
     */
    protected abstract String processData(byte[] data, int width, int height);

    public void startSpot() {
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                e.printStackTrace();
                camera = null;
            }
            if (camera == null) {
                if (resultHandler != null) {
                    resultHandler.handleCameraError();
                }
                return;
            }
            previewSize = null;
            // The screens holding this view are portrait, the camera sensor is landscape.
            camera.setDisplayOrientation(90);
            if (surfaceReady) {
                startPreview();
                if (camera == null) {
                    return;
                }
            }
        }
        spotting = true;
        lastResult = null;
        camera.setOneShotPreviewCallback(this);
    }

    public void stopCamera() {
        spotting = false;
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
            stopCamera();
            if (resultHandler != null) {
                resultHandler.handleCameraError();
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (!spotting || camera == null || data == null) {
            return;
        }
        if (previewSize == null) {
            previewSize = camera.getParameters().getPreviewSize();
        }
        String result = null;
        if (previewSize != null && data.length >= previewSize.width * previewSize.height) {
            result = processData(data, previewSize.width, previewSize.height);
        }
        if (result != null && !result.equals(lastResult)) {
            lastResult = result;
            if (resultHandler != null) {
                resultHandler.handleResult(result);
            }
        }
        // The handler may have stopped the camera; otherwise the next frame is asked for.
        if (spotting && camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The aiming box: a centred square two thirds of the shorter side.
        int side = Math.min(getWidth(), getHeight()) * 2 / 3;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        canvas.drawRect(left, top, left + side, top + side, boxPaint);
    }
}
