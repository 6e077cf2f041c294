/*
 * Draws an upward-pointing triangle filled with the background color, with its base along the
 * bottom edge and its apex at the top center, then strokes its two slanted sides in the theme
 * color. The half-width of the base equals the view height, so each side rises at 45 degrees.
 * onMeasure requests a height of half the constructor width, which makes the base span the full
 * width.
 */
package com.vellanex.sobrr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.vellanex.sobrr.R;

import com.vellanex.sobrr.base.constants.SobrrConstants;

public class TriangleView extends View {
	/**
	 * Reported as the measured width in every case, whatever width spec the parent passes.
	 */
	private final int width;
	private final float density;
	
	public TriangleView(Context context, int width) {
		super(context);
		
		density = context.getResources().getDisplayMetrics().density;
		this.width = width;
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
       super.onDraw(canvas); 
       
       Paint brush = new Paint();
       brush.setAntiAlias(true);
       brush.setColor(getContext().getResources().getColor(R.color.background));
       brush.setStyle(Paint.Style.FILL);
       
       Path path = new Path();
       // With center cx = getWidth()/2 and height h, the vertices are (cx-h, h), (cx+h, h) and
       // (cx, 0); for width 200 and height 100 this gives (0,100), (200,100) and (100,0).
       path.moveTo(getWidth() / 2 - getHeight(),getHeight());
       path.lineTo(getWidth() / 2 + getHeight() ,getHeight());
       path.lineTo(getWidth() / 2 ,0);
       path.close();
       
       
       canvas.drawPath(path, brush);

       // outline the two upper edges of the triangle
       brush.setColor(getContext().getResources().getColor(R.color.theme));
       brush.setStrokeWidth(SobrrConstants.dpToPixels(1f));
       // The two lines reuse the fill path's left and apex points, so the bottom edge stays
       // unstroked.
       canvas.drawLine(getWidth() / 2 - getHeight(), getHeight(), getWidth() / 2, 0, brush);
       canvas.drawLine(getWidth() / 2, 0, getWidth() / 2 + getHeight(), getHeight(), brush);
    } 
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         // Integer division, so a width of 301 gives a desired height of 150.
         int desiredHeight = width/2;
         
         int heightMode = MeasureSpec.getMode(heightMeasureSpec);
         int heightSize = MeasureSpec.getSize(heightMeasureSpec);
         
         int height;

         //Measure Height
         if (heightMode == MeasureSpec.EXACTLY) {
             // Every mode caps the height at width/2, even EXACTLY; with width 200 and an exact
             // height of 80, the height is 80 and the base spans only 160 pixels.
             height = Math.min(desiredHeight, heightSize);
         } else if (heightMode == MeasureSpec.AT_MOST) {
             //Can't be bigger than...
             height = Math.min(desiredHeight, heightSize);
         } else {
             //Be whatever you want
             height = desiredHeight;
         }

         // the width is always the full width given at construction
         setMeasuredDimension(width, height);
    	
	}
}
