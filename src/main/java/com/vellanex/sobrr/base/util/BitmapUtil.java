package com.vellanex.sobrr.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Bitmap helpers. Where a method takes a recycle flag, true recycles the source bitmap once the
 * result is made (never when the result is the source itself).
 */
public class BitmapUtil {

    /**
     * Share of the picture's width the watermark takes.
     */
    private static final float WATER_MARK_WIDTH_SHARE = 0.25f;

    /**
     * The centred square of the bitmap, as large as its shorter side.
     */
    public static Bitmap cropBitMapToSquare(Bitmap source, boolean recycleSource) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int size = Math.min(width, height);
        Bitmap square = Bitmap.createBitmap(source, (width - size) / 2, (height - size) / 2, size, size);
        if (recycleSource && square != source) {
            source.recycle();
        }
        return square;
    }

    /**
     * A copy of src with the mark drawn in its bottom-right corner, scaled to a quarter of src's
     * width with a margin of a third of the mark's height.
     */
    public static Bitmap addBitmapWaterMark(Bitmap src, Bitmap mark, boolean recycleSource) {
        if (src == null) {
            return null;
        }
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        if (mark != null && mark.getWidth() > 0) {
            int markWidth = (int) (src.getWidth() * WATER_MARK_WIDTH_SHARE);
            int markHeight = markWidth * mark.getHeight() / mark.getWidth();
            int margin = markHeight / 3;
            Rect target = new Rect(src.getWidth() - margin - markWidth, src.getHeight() - margin - markHeight,
                    src.getWidth() - margin, src.getHeight() - margin);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(mark, null, target, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
        if (recycleSource) {
            src.recycle();
        }
        return result;
    }

    /**
     * A blurred copy of the bitmap: three box blurs of the given radius across and down, which
     * come close to a Gaussian blur. The context is not needed for this software blur.
     */
    public static Bitmap fastBlur(Context context, Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One box blur pass from src into dst, along rows (horizontal) or columns. Each channel is the
     * mean over the window of 2 * radius + 1 pixels, edges repeating the border pixel.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[index(line, clamp(i, length), width, horizontal)];
                a += (p >>> 24);
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[index(line, i, width, horizontal)] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                int out = src[index(line, clamp(i - radius, length), width, horizontal)];
                int in = src[index(line, clamp(i + radius + 1, length), width, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }

    /**
     * Decodes the JPEG bytes at the largest power-of-two reduction that still leaves the picture
     * at least reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromResource(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Draws the view into a new bitmap of its size. A view not laid out yet is measured and laid
     * out at its wanted size first.
     */
    public static Bitmap convertViewToBitmap(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
