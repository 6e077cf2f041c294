/*
 * Draws a white stroked crop frame over the image, either a rectangle inset by the horizontal
 * padding or a circle, depending on the shape code. The owner sets padding and shape before
 * drawing. For rectangles, onDraw derives the vertical inset from the view size when none was set,
 * so the frame comes out square.
 */
package com.vellanex.sobrr.base.imageselect.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CropBorderView extends View
{

    /**
     * 边框的宽度 单位dp
     */
    private int mBorderLineWidth = 2;

    private int mHorizontalPadding;

    private int mVerticalPadding;

    private Paint mPaint;

    /**
     * 1 draws a circle; 0 and every other value draw the rectangle.
     */
    private int mBorderShape = 0;

    public CropBorderView(Context context)
    {
        this(context, null);
    }

    public CropBorderView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CropBorderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);


        // 边框的宽度 dp 转为对应的px

        mBorderLineWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, mBorderLineWidth,
                getResources().getDisplayMetrics());

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        //画边框
        mPaint.setColor(Color.parseColor("#FFFFFF"));
        mPaint.setStrokeWidth(mBorderLineWidth);

        mPaint.setStyle(Paint.Style.STROKE);

        switch (mBorderShape){
            case 0:
                // 未设置时，取垂直边距使边框为正方形
                if(mVerticalPadding == 0){
                    // Centres a square whose side is the width minus both horizontal insets. For
                    // example, 1080x1920 with a 40 px padding gives a side of 1000 and a vertical
                    // inset of 460. Once computed, the inset stays set, so later draws reuse it
                    // even if the view size changes.
                    mVerticalPadding = (getHeight() - (getWidth() - 2 * mHorizontalPadding)) / 2;
                }

                canvas.drawRect(mHorizontalPadding, mVerticalPadding,
                        getWidth() - mHorizontalPadding, getHeight() - mVerticalPadding,
                        mPaint);
                break;
            case 1:
                // The radius comes from the width alone, so the circle touches the side insets;
                // the height only places the centre.
                canvas.drawCircle(getWidth()/2,getHeight()/2,getWidth()/2 - mHorizontalPadding,mPaint);
                break;
            default:
                if(mVerticalPadding == 0){
                    mVerticalPadding = (getHeight() - (getWidth() - 2 * mHorizontalPadding)) / 2;
                }

                canvas.drawRect(mHorizontalPadding, mVerticalPadding,
                        getWidth() - mHorizontalPadding, getHeight() - mVerticalPadding,
                        mPaint);
                break;
        }

    }

    public void setHorizontalPadding(int horizontalPadding){
        this.mHorizontalPadding = horizontalPadding;
    }

    public void setVerticalPadding(int verticalPadding){
        this.mVerticalPadding = verticalPadding;
    }

    public void setBorderShape(int shape){
        this.mBorderShape = shape;
    }

    public int getBorderShape(){
        return this.mBorderShape;
    }

    public void setBorderLineWidth(int borderLineWidth){
        this.mBorderLineWidth = borderLineWidth;
    }

}
