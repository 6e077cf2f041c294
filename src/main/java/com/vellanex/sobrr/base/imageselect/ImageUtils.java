package com.vellanex.sobrr.base.imageselect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

public class ImageUtils
{

    /**
     * Decodes the image file at no less than the requested size where the image allows it, sampling
     * down by powers of two so large photos do not fill the memory. Returns null when the file
     * cannot be decoded.
     */
    public static Bitmap decodeFile(String path, int targetWidth, int targetHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        if (targetWidth > 0 && targetHeight > 0)
        {
            // Example: a 4000x3000 photo for 360x360 gives 4 (1000x750), since 8 would give 500x375
            // and then 16 would fall below the target.
            while (options.outWidth / (sampleSize * 2) >= targetWidth
                    && options.outHeight / (sampleSize * 2) >= targetHeight)
            {
                sampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales the bitmap to cover the target size and cuts the centre out, so the result is exactly
     * targetWidth x targetHeight. The source is recycled when a new bitmap is made.
     */
    public static Bitmap createFitBitmap(Bitmap source, int targetWidth, int targetHeight)
    {
        if (source == null)
        {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        if (width == targetWidth && height == targetHeight)
        {
            return source;
        }

        float scale = Math.max((float) targetWidth / width, (float) targetHeight / height);
        // The part of the source that ends up in the result, centred.
        int cropWidth = Math.min(width, Math.round(targetWidth / scale));
        int cropHeight = Math.min(height, Math.round(targetHeight / scale));
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;

        Bitmap cropped = Bitmap.createBitmap(source, left, top, cropWidth, cropHeight);
        Bitmap result = Bitmap.createScaledBitmap(cropped, targetWidth, targetHeight, true);
        if (cropped != result && cropped != source)
        {
            cropped.recycle();
        }
        if (result != source)
        {
            source.recycle();
        }
        return result;
    }

    /**
     * Adds the brightness offset (-255..255) to every colour channel of the image shown; 0 shows it
     * unchanged again.
     */
    public static void changeBrightness(ImageView imageView, int brightness)
    {
        if (brightness == 0)
        {
            imageView.clearColorFilter();
            return;
        }
        ColorMatrix matrix = new ColorMatrix(new float[]
        {
                1, 0, 0, 0, brightness,
                0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness,
                0, 0, 0, 1, 0
        });
        imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
    }
}
