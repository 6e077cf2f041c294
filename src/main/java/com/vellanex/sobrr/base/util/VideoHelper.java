/*
 * Scans MediaStore for video files under the primary external storage path and a second path from
 * FileUtil, filters them by duration and size, and keeps the results in the static videoList.
 * initVideoList sets the limits, rebuilds the list from both paths, and then calls the registered
 * listener's onScanEnd. getVideoById searches that same list, so it sees only videos found by the
 * latest scan. The limits are static state read by queryVideo, so a direct queryVideo call uses
 * whatever limits were set last.
 */
package com.vellanex.sobrr.base.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;

import com.vellanex.sobrr.base.component.VideoBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 视频辅助类
 */
public class VideoHelper {
    /**
     * Public, shared list; initVideoList clears and refills the same object, so references held
     * elsewhere see the new contents.
     */
    public static ArrayList<VideoBean> videoList = new ArrayList<>();
    private static ScanVideoListener listener;
    /**
     * Zero or negative means no limit; queryVideo compares each limit with <= against a row's
     * value.
     */
    private static int filterLength = 0;
    private static int filterSize = 0;

    public static void initVideoList(int filterLen, int filterSize) {
        filterLength = filterLen;
        VideoHelper.filterSize = filterSize;
        videoList.clear();
        // Results for the second path are appended after the first path's, and each path's results
        // are ordered by title.
        videoList.addAll(queryVideo(Environment.getExternalStorageDirectory().getAbsolutePath()));
        videoList.addAll(queryVideo(FileUtil.getSecondExterPath()));
        if (listener != null) {
            listener.onScanEnd();
        }
    }

    /**
     * 根据id获取VideoBean
     *
     * @param id 媒体id
     * @return 媒体对象
     */
    public static VideoBean getVideoById(int id) {
        // Linear scan that returns the first bean with the given id, or null when no scanned video
        // has it.
        for (VideoBean bean : videoList) {
            if (bean.getId() == id) {
                return bean;
            }
        }
        return null;
    }

    static public ArrayList<VideoBean> queryVideo(String sdPath) {
        ArrayList<VideoBean> t_videoList = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Selects all columns of rows whose DATA path starts with sdPath through a LIKE prefix
        // pattern, sorted by title.
        Cursor cursor = SobrrActionUtil.getSobrrAppInstance().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + " like ?", new String[]{sdPath + "%"}, MediaStore.Video.Media.TITLE);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                // Duration is read with getInt and widened to long; rows whose duration is zero or
                // negative are skipped below.
                long length = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                int size = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                if (new File(data).exists() && new File(data).isFile() && length > 0) {
                    // For example, with filterLength 15000 and filterSize 0, a row of duration
                    // 20000 is dropped and a row of duration 10000 is kept whatever its size.
                    if (filterLength <= 0 || length <= filterLength) {
                        if (filterSize <= 0 || size <= filterSize) {
                            Bitmap bm;
                            try {
                                retriever.setDataSource(data);
                                bm = retriever.getFrameAtTime();
                            } catch (RuntimeException e) {
                                // A file the retriever cannot open or decode gets no frame, and
                                // rows without a frame are left out of the result.
                                bm = null;
                            }
                            if (bm != null) {
                                // Width and height come from the extracted frame, not from
                                // MediaStore columns.
                                int width = bm.getWidth();
                                int height = bm.getHeight();
                                VideoBean videoBean = new VideoBean();
                                videoBean.setId(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)));
                                videoBean.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
                                videoBean.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
                                videoBean.setSize(size);
                                videoBean.setPath(data);
                                videoBean.setLength(length);
                                videoBean.setBitmap(bm);
                                videoBean.setWidth(width);
                                videoBean.setHeight(height);
                                t_videoList.add(videoBean);
                            }
                        }
                    }
                }
                cursor.moveToNext();
            }
            try {
                // A single retriever serves every row and is released once after the loop.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        return t_videoList;
    }

    static public String convertTime(int time) {
        if (time <= 0) {
            return "0:00";
        } else {
            // Each part is padded by prefixing "00" and keeping the last two characters: 65000
            // gives 1 and 5, so "01:05". Minutes above 99 lose leading digits (6000000 gives
            // "00:00"), and non-positive input returns "0:00".
            String minute = ("00" + (time / 1000 / 60));
            minute = minute.substring(minute.length() - 2);
            String second = ("00" + (time / 1000 % 60));
            second = second.substring(second.length() - 2);
            return minute + ":" + second;
        }
    }

    /**
     * Only one listener is held; each call replaces the previous one, and null disables the
     * onScanEnd callback.
     */
    static public void setOnScanVideoListener(ScanVideoListener l) {
        listener = l;
    }

    public interface ScanVideoListener {
        void onScanVideo(VideoBean bean);

        void onScanEnd();
    }
}
