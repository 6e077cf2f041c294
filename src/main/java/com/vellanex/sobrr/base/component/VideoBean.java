/*
 * Mutable holder for one scanned video, filled through its setters. The video grid reads its id,
 * its frame bitmap and its length from here.
 */
package com.vellanex.sobrr.base.component;

import android.graphics.Bitmap;

/**
 * One video found in the media store: its id, file, duration (ms), size (bytes), a frame of it and
 * that frame's size.
 */
public class VideoBean {

    private int id;
    private String title;
    private String displayName;
    /**
     * Size in bytes, held as an int.
     */
    private int size;
    private String path;
    /**
     * Duration in milliseconds.
     */
    private long length;
    /**
     * A decoded frame of the video, shown as the grid thumbnail.
     */
    private Bitmap bitmap;
    /**
     * Width of that frame; height below is the frame's as well.
     */
    private int width;
    private int height;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
