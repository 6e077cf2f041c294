package com.vellanex.sobrr.base.imageselect.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The image under the crop frame: it can be moved with one finger and zoomed with two, but never
 * so far that the frame shows anything but the image. The frame is the square of the view's width
 * less the horizontal padding on each side, centred vertically, as CropBorderView draws it.
 */
public class CropImageView extends ImageView
{

    /**
     * How far past the smallest covering scale the image may be zoomed.
     */
    private static final float MAX_ZOOM = 4f;

    private int mHorizontalPadding;

    private int mCropShape = 0;

    private Bitmap mBitmap;

    private final Matrix mMatrix = new Matrix();

    private float mMinScale;

    private boolean mMatrixReady = false;

    private ScaleGestureDetector mScaleDetector;

    private float mLastX;

    private float mLastY;

    private int mLastPointerCount;

    public CropImageView(Context context)
    {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener()
                {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector)
                    {
                        zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
    }

    public void setHorizontalPadding(int horizontalPadding)
    {
        this.mHorizontalPadding = horizontalPadding;
    }

    public void setCropShape(int shape)
    {
        this.mCropShape = shape;
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        mBitmap = bm;
        mMatrixReady = false;
        if (getWidth() > 0 && getHeight() > 0)
        {
            resetMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mBitmap != null)
        {
            resetMatrix();
        }
    }

    /**
     * The crop frame in view coordinates.
     */
    private RectF getFrame()
    {
        float side = getWidth() - 2 * mHorizontalPadding;
        float top = (getHeight() - side) / 2;
        return new RectF(mHorizontalPadding, top, mHorizontalPadding + side, top + side);
    }

    /**
     * Scales the image so it just covers the frame and centres it on the frame.
     */
    private void resetMatrix()
    {
        RectF frame = getFrame();
        if (mBitmap == null || frame.width() <= 0)
        {
            return;
        }
        mMinScale = Math.max(frame.width() / mBitmap.getWidth(), frame.height() / mBitmap.getHeight());
        mMatrix.reset();
        mMatrix.postScale(mMinScale, mMinScale);
        mMatrix.postTranslate(frame.centerX() - mBitmap.getWidth() * mMinScale / 2,
                frame.centerY() - mBitmap.getHeight() * mMinScale / 2);
        setImageMatrix(mMatrix);
        mMatrixReady = true;
    }

    private float getScale()
    {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoom(float factor, float focusX, float focusY)
    {
        if (!mMatrixReady)
        {
            return;
        }
        float scale = getScale();
        float target = Math.max(mMinScale, Math.min(mMinScale * MAX_ZOOM, scale * factor));
        mMatrix.postScale(target / scale, target / scale, focusX, focusY);
        keepFrameCovered();
    }

    private void move(float dx, float dy)
    {
        if (!mMatrixReady)
        {
            return;
        }
        mMatrix.postTranslate(dx, dy);
        keepFrameCovered();
    }

    /**
     * Pulls the image back so none of its edges lies inside the frame.
     */
    private void keepFrameCovered()
    {
        RectF frame = getFrame();
        RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(image);
        float dx = 0;
        float dy = 0;
        if (image.left > frame.left)
        {
            dx = frame.left - image.left;
        }
        else if (image.right < frame.right)
        {
            dx = frame.right - image.right;
        }
        if (image.top > frame.top)
        {
            dy = frame.top - image.top;
        }
        else if (image.bottom < frame.bottom)
        {
            dy = frame.bottom - image.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        mScaleDetector.onTouchEvent(event);

        // The focus of all fingers moves the image, so lifting or adding a finger does not jump.
        float x = 0;
        float y = 0;
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++)
        {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= pointerCount;
        y /= pointerCount;

        if (pointerCount != mLastPointerCount)
        {
            mLastX = x;
            mLastY = y;
            mLastPointerCount = pointerCount;
        }

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_MOVE:
                move(x - mLastX, y - mLastY);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastPointerCount = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Cuts the part of the image under the frame out of the full-size bitmap. A round crop shape
     * (1) leaves the corners outside the circle transparent. Before the view is laid out, the
     * centred square of the image is taken. Returns null without an image.
     */
    public Bitmap crop()
    {
        if (mBitmap == null)
        {
            return null;
        }
        Rect region;
        if (!mMatrixReady)
        {
            resetMatrix();
        }
        if (mMatrixReady)
        {
            RectF frame = getFrame();
            Matrix inverse = new Matrix();
            mMatrix.invert(inverse);
            inverse.mapRect(frame);
            region = new Rect(Math.max(0, Math.round(frame.left)), Math.max(0, Math.round(frame.top)),
                    Math.min(mBitmap.getWidth(), Math.round(frame.right)),
                    Math.min(mBitmap.getHeight(), Math.round(frame.bottom)));
        }
        else
        {
            int side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
            int left = (mBitmap.getWidth() - side) / 2;
            int top = (mBitmap.getHeight() - side) / 2;
            region = new Rect(left, top, left + side, top + side);
        }

        Bitmap cropped = Bitmap.createBitmap(mBitmap, region.left, region.top, region.width(), region.height());
        if (mCropShape != 1)
        {
            return cropped;
        }

        Bitmap round = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(round);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(round.getWidth() / 2f, round.getHeight() / 2f,
                Math.min(round.getWidth(), round.getHeight()) / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(cropped, 0, 0, paint);
        if (cropped != mBitmap)
        {
            cropped.recycle();
        }
        return round;
    }
}
