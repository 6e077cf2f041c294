package com.vellanex.sobrr.util;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * A SurfaceView that renders the preview of a Camera, measured to the aspect ratio of the
 * closest supported preview size.
 */
public class SobrrPreview extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private List<Size> supportedPreviewSizes;
	private Size previewSize;

	/**
	 * Sizes are read here so that the first onMeasure has them. Registering the callback is what
	 * makes surfaceChanged configure and start the preview.
	 */
	public SobrrPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		if (this.camera.getParameters() != null)
			supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
	}

	/**
	 * Picks the supported size whose height/width ratio is within 0.1 of h/w and whose height is
	 * closest to h. If no size is within that tolerance, it takes the closest height at any ratio.
	 * Returns null for a null or empty list. Example: for w=640, h=480 the target is 0.75. A
	 * 640x480 size (0.75) qualifies, but 1280x720 (0.5625, off by 0.1875) is skipped.
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) h / w;
		if (sizes == null)
			return null;
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = h;
		for (Size size : sizes) {
			double ratio = (double) size.height / size.width;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		// No size matches the aspect ratio: fall back to the closest height
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

		if (supportedPreviewSizes != null) {
			previewSize = getOptimalPreviewSize(supportedPreviewSizes, width, height);
		}

		// The ratio is always long side over short side, so it is at least 1. The measured height
		// is the width times that ratio. Example: a 1280x720 preview in a 1080-wide view gives
		// 1080 * 1.777 = 1920 (the cast truncates).
		float ratio;
		if (previewSize.height >= previewSize.width)
			ratio = (float) previewSize.height / previewSize.width;
		else
			ratio = (float) previewSize.width / previewSize.height;
		// The height ignores heightMeasureSpec and always follows the preview ratio.
		setMeasuredDimension(width, (int) (width * ratio));
	}

	public void setCamera(Camera camera) {
		// Passing the same camera again does not restart the preview.
		if (this.camera == camera) {
			return;
		}

		this.camera = camera;

		if (this.camera != null) {
			// New sizes plus requestLayout make onMeasure pick a previewSize for this camera.
			List<Size> localSizes = this.camera.getParameters().getSupportedPreviewSizes();
			supportedPreviewSizes = localSizes;
			requestLayout();

			// surfaceChanged may not fire for the new camera, so once the view has a size the
			// camera's preview size is applied here.
			previewSize = getWidth() > 0 && getHeight() > 0 ? getOptimalPreviewSize(localSizes, getWidth(), getHeight()) : null;
			if (previewSize != null) {
				Camera.Parameters parameters = this.camera.getParameters();
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				this.camera.setParameters(parameters);
			}

			// Important: Call startPreview() to start updating the preview
			// surface. Preview must be started before you can take a picture.
			try {
				// The display must be set before startPreview. If this throws, the error is only
				// printed and startPreview still runs.
				this.camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.camera.startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.
		if (this.surfaceHolder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		try {
			// The preview is stopped before its parameters change. Failure here is ignored.
			camera.stopPreview();
		} catch (Exception e) {
			// ignore: tried to stop a non-existent preview
		}

		// make any resize, rotate or reformatting changes here set preview size here
		try {
			Camera.Parameters parameters = camera.getParameters();
			// Uses the size chosen by the last onMeasure.
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			
			// Prefers continuous-picture, then auto. Otherwise the camera's current focus mode
			// stays.
			if (parameters.getSupportedFocusModes().contains("continuous-picture")) 
				parameters.setFocusMode("continuous-picture");
			else if (parameters.getSupportedFocusModes().contains("auto")) 
				parameters.setFocusMode("auto");
			camera.setParameters(parameters);
			camera.setPreviewDisplay(this.surfaceHolder);
			camera.startPreview();

		} catch (Exception e) {

			Log.d("ONNN", "Error starting camera preview: " + e.getMessage());
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

}
