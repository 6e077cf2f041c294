package com.vellanex.sobrr.base.emdir;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Image decoding for chat rows.
 */
public class EMImageUtil {

	/**
	 * Decodes the image file at a power-of-two reduction that still covers reqWidth x reqHeight;
	 * null when the file is no image.
	 */
	public static Bitmap decodeScaleImage(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
