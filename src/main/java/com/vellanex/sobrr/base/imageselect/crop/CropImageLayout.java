/*
 * Stacks a zoomable image view and the crop frame view, both at full size, and keeps their
 * settings in step. The same horizontal padding, converted from dp to px, goes to both, and so
 * does the same shape code, so the frame drawn matches the region that crop() cuts from the image.
 */
package com.vellanex.sobrr.base.imageselect.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class CropImageLayout extends RelativeLayout
{

    private CropImageView mZoomImageView;
    private CropBorderView mClipBorderView;

    private int mHorizontalPadding = 16;

    private int mCropShape = 0;

    /**
     * attrs must not be null, since it is read for the padding value. That value defaults to 16
     * and is treated as dp, then converted to px below.
     */
    public CropImageLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mZoomImageView = new CropImageView(context);
        mClipBorderView = new CropBorderView(context);

        /**
         * 获取padding值
         */
        mHorizontalPadding = attrs.getAttributeIntValue(android.R.attr.padding,
                16);

        ViewGroup.LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(mZoomImageView, lp);
        // Added second, so the frame draws on top of the image.
        this.addView(mClipBorderView, lp);

        // 计算padding的px
        mHorizontalPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, mHorizontalPadding, getResources()
                        .getDisplayMetrics());

        mZoomImageView.setHorizontalPadding(mHorizontalPadding);
        mClipBorderView.setHorizontalPadding(mHorizontalPadding);

    }

    /**
     * 对外公布的剪切方法
     */
    public Bitmap crop()
    {
        return mZoomImageView.crop();
    }

    public void setBitmap(Bitmap bit){
        this.mZoomImageView.setImageBitmap(bit);
    }

    /**
     * The frame draws 1 as a circle and any other code as a rectangle; the image view gets the
     * same code.
     */
    public void setCropShape(int shape){
        this.mCropShape = shape;
        mClipBorderView.setBorderShape(shape);
        mZoomImageView.setCropShape(shape);
    }

}
