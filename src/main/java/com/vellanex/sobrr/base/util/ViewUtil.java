/*
 * Hit-tests a screen coordinate against a view's on-screen bounds, treating hidden or
 * non-clickable views as never hit.
 */
package com.vellanex.sobrr.base.util;

import android.view.View;

public class ViewUtil {

    /**
     * 坐标位置是否在给定的控件范围内
     *
     * @param src 控件
     * @param x 屏幕横坐标
     * @param y 屏幕纵坐标
     * @return 是否在控件范围内
     */
    public static boolean inRangeOfView(View src, int x, int y) {
        //如果是隐藏的则无视
        if(src.isClickable() && src.isShown()){
            int[] location = new int[2];
            src.getLocationOnScreen(location);
            int width = src.getWidth();
            int height = src.getHeight();
            int min_y = location[1];
            int max_y = min_y + height;
            int min_x = location[0];
            int max_x = min_x + width;
            // Bounds are inclusive on every edge: for a view at x 100 with width 50, both x 100
            // and x 150 count as inside.
            if (x < min_x || x > max_x || y < min_y || y > max_y) {
                return false;
            }else{
                return true;
            }
        }else{
            return false;
        }
    }
}
