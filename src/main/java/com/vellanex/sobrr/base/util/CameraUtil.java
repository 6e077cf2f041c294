/*
 * Helpers that read a Camera's Parameters, change one setting and write them back: focus mode,
 * flash mode, zoom, and picture and preview sizes. Size selection sorts the supported sizes by
 * area, largest first, and walks down the list. With no ratio it takes the size just before the
 * first one whose shorter side is below 1080; with a ratio it takes the first size within 0.03 of
 * that width/height ratio. The boolean methods return whether the setting could be applied.
 */
package com.vellanex.sobrr.base.util;

import android.hardware.Camera;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtil {
	
	
	/**
	 * Modes accepted by switchFlashMode; any other value leaves the flash mode unchanged.
	 */
	public static final int FLASH_AUTO = 0;
	public static final int FLASH_ON = 1;
	public static final int FLASH_OFF = 2;
	
	private static CameraSizeComparator cameraSizeComparator = new CameraSizeComparator();
	
	public static boolean setAutoFocusMode(Camera camera){	
		Camera.Parameters parameters = camera.getParameters();
		boolean result = false;
		// When auto focus is unsupported the parameters are left untouched and false is returned.
		if(parameters.getSupportedFocusModes().contains(
				android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)){
			parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
			camera.setParameters(parameters);
			result = true;
		}
		return result;
	}
	
	public static boolean isSupportedFlashMode(Camera camera){
		boolean result = false;
		if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();

            // Check if camera flash exists
            if (modes == null || modes.size() == 0) {
            }else{
            	 // Check for auto, on and off flash modes
                boolean auto = modes.contains(Camera.Parameters.FLASH_MODE_AUTO);
                boolean on = modes.contains(Camera.Parameters.FLASH_MODE_ON);
                boolean off = modes.contains(Camera.Parameters.FLASH_MODE_OFF);
                if(auto && on && off){
                	result = true;
                }
            }
		}
		return result;
	}
	
	public static void switchFlashMode(Camera camera, int flash_mode){
		 Camera.Parameters parameters = camera.getParameters();
		 switch (flash_mode) {
		case FLASH_AUTO:
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			break;
		case FLASH_ON:
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			break;
		case FLASH_OFF:
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			break;
		default:
			break;
		}
         // Written back even for an unknown mode, in which case the parameters are unchanged.
         camera.setParameters(parameters);
	}
	
	public static boolean setFlashMode(Camera camera){	
		/*
		 * FLASH_MODE_AUTO:闪光灯在必有需要时自动启动。
		 * FLASH_MODE_OFF:不使用闪光灯。
		 * FLASH_MODE_ON:总是打开闪光灯。
		 * FLASH_MODE_RED_EYE:使用红眼。
		 * FLASH_MODE_TORCH:持续使用闪光灯。
		 */
		Camera.Parameters parameters = camera.getParameters();
		boolean result = false;
		// Whenever auto, on and off are all supported, the flash is switched off.
		if(isSupportedFlashMode(camera)){
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
			result = true;
		}
		return result;
	}
	
	private static Camera.Size getMaxPreviewSizeByRatio(Camera camera, float ratio){
		Camera.Size readySize = null;
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
		Collections.sort(previewSizeList, cameraSizeComparator);
		// Example with ratio 0 and sorted sizes 1920x1080, 1280x720: at 1280x720 the shorter side
		// 720 is below 1080, so 1920x1080 is returned. With a ratio and no match, the last and
		// smallest size is returned; an empty list returns null.
		for(int i=0; i<previewSizeList.size(); i++){
			readySize = previewSizeList.get(i);
			if(ratio == 0){
				// A largest size already under 1080 with nonzero sides is kept as is; when every
				// size reaches 1080 the loop ends on the smallest.
				if(Math.min(readySize.width, readySize.height) < 1080){
					readySize = (i > 0 || Math.min(readySize.width, readySize.height) == 0) ? previewSizeList.get(i-1) : readySize;
					break;
				}
			}else{
				if(equalRate(readySize, ratio)){
					break;
				}
			}
		}	
		return readySize;
	}
	
	private static Camera.Size getMaxPictureSizeByRatio(Camera camera){
		Camera.Size readySize = null;
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> previewSizeList = parameters.getSupportedPictureSizes();
		Collections.sort(previewSizeList, cameraSizeComparator);
		// Same 1080 rule as preview selection, applied to picture sizes.
		for(int i=0; i<previewSizeList.size(); i++){
			readySize = previewSizeList.get(i);
			if(Math.min(readySize.width, readySize.height) < 1080){
				readySize = (i > 0 || Math.min(readySize.width, readySize.height) == 0) ? previewSizeList.get(i-1) : readySize;
				break;
			}
		}	
		return readySize;
	}
	
	//return true : if the difference between given rate and the ratio of given size is less than 0.03.
	public static boolean equalRate(Camera.Size s, float rate){  
		// Example: 1280/720 ≈ 1.778 matches a rate of 16/9, while 4:3 sizes (1.333) do not.
		float r = (float) (s.width) / s.height;  
		if (Math.abs(r - rate) <= 0.03){  
			return true;  
		}  
		else{   
			return false;  
		}  
	}
	
	public static boolean setPictureAndPreviewSizeByRatio(Camera camera){
		// Picture and preview sizes are chosen independently, so their aspect ratios can differ.
		Camera.Size pictureSize = getMaxPictureSizeByRatio(camera);
		Camera.Size previewSize = getMaxPreviewSizeByRatio(camera, 0);
		boolean result = false;
		if(pictureSize != null && previewSize != null){
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPictureSize(pictureSize.width, pictureSize.height);
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			camera.setParameters(parameters);
			result  = true;
		}		
		return result;
	}
	
	public static boolean setPreviewSizeByRatio(Camera camera, float ratio){
		Camera.Size previewSize = getMaxPreviewSizeByRatio(camera, ratio);
		boolean result = false;
		if(previewSize != null){
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			camera.setParameters(parameters);
			result  = true;
		}		
		return result;
	}
	
	public static void setZoom(Camera camera, int zoom) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setZoom(zoom);
			camera.setParameters(parameters);
			// Preview is restarted after the new zoom is applied.
			camera.startPreview();
		}
	}
	
	// Sorts sizes by area, largest first
	static class CameraSizeComparator implements Comparator{

		@Override
		public int compare(Object lhs, Object rhs) {
			Camera.Size lsize = (Camera.Size) lhs;
			Camera.Size rsize = (Camera.Size) rhs;
			if(lsize.width*lsize.height > rsize.width*rsize.height){
				return -1;
			}else if(lsize.width*lsize.height == rsize.width*rsize.height){
				return 0;
			}else{
				return 1;
			}
		}
	}
	

}
