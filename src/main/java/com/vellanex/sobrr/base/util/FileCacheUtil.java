/*
 * Caches feed videos as files in the app's internal files directory, each named after its feed's
 * remote id. Downloads run on a background thread, and once a file exists the URL getters return
 * its local path instead of the remote URL. Cached files can be deleted all at once or only when
 * older than one day. The directory path is computed when the class is first loaded, so the
 * application instance must already be set in SobrrActionUtil by then.
 */
package com.vellanex.sobrr.base.util;

import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;

import java.io.File;

public class FileCacheUtil {

    /**
     * Read from the application instance during class initialization. For feed remote id 42 the
     * cached video lives at <filesDir>/video/42.mp4.
     */
    public static String strCacheVideoDirectory = SobrrActionUtil.getSobrrAppInstance().getFilesDir().getPath() + "/video";
    public static String videoSuffix = ".mp4";

    /**
     * Starts a new thread on each call and returns at once, with no result. The thread creates the
     * directory if needed and downloads only when no file exists yet at the feed's path, so later
     * calls for an already cached feed do nothing.
     */
    public static void fetchFeedVideo (final DBFreeFeed feed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dirFile = new File(strCacheVideoDirectory);
                if(!dirFile.exists() || !dirFile.isDirectory()){
                    dirFile.mkdirs();
                }

                String localFilePath = getFeedCacheVideoPath(feed);
                String urlString = feed.getVideo();
                File file = new File(localFilePath);
                // Only checks whether the file exists, so a file already present is never
                // downloaded again or refreshed here.
                if (!file.exists()) {
                    NetworkUtil.downloadFile(localFilePath, urlString);
                }
            }
        }).start();
    }

    /**
     * Both overloads must build the same path, because fetchFeedVideo uses this one while lookups
     * may go through the id-based one.
     */
    private static String getFeedCacheVideoPath(DBFreeFeed feed) {
        return  strCacheVideoDirectory + "/" + feed.getRemote_id() + videoSuffix;
    }

    private static String getFeedCacheVideoPath(long feedRemoteId) {
        return  strCacheVideoDirectory + "/" + feedRemoteId + videoSuffix;
    }

    public static boolean hasCacheFeedVideo(long feedRemoteId) {
        String localFilePath = getFeedCacheVideoPath(feedRemoteId);
        File file = new File(localFilePath);
        return file.exists();
    }

    public static boolean hasCacheFeedVideo(DBFreeFeed feed) {
        String localFilePath = getFeedCacheVideoPath(feed);
        File file = new File(localFilePath);
        return file.exists();
    }

    /**
     * Returns the local file path when a cached copy exists and the feed's remote video URL
     * otherwise, so a caller can hand either one to the player.
     */
    public static String getVideoFeedUrl(DBFreeFeed feed) {
        return hasCacheFeedVideo(feed) ? getFeedCacheVideoPath(feed) : feed.getVideo();
    }

    public static String getVideoFeedUrl(long feedRemoteId, String feedVideoUrl) {
        return  hasCacheFeedVideo(feedRemoteId) ? getFeedCacheVideoPath(feedRemoteId) : feedVideoUrl;
    }

    /**
     * Reads Wi-Fi connectivity at the moment of the call, so the answer can change between calls.
     */
    public static boolean isFeedVideoNeedCache(DBFreeFeed feed) {
        return feed.isVideoFeed() && DeviceUtil.isWifiConnected();
    }

    /**
     * Deletes each entry directly inside the cache directory. File.delete does not remove a
     * directory that still has contents.
     */
    public static void clearAllCacheFeedVideos() {
        File cacheDirectory = new File(strCacheVideoDirectory);
        if (cacheDirectory.exists() && cacheDirectory.isDirectory()) {
            File[] listFiles = cacheDirectory.listFiles();
            for (File listFile : listFiles) {
                listFile.delete();
            }
        }
    }

    /**
     * lastModified is in milliseconds and is divided by 1000 to compare with getNow as seconds.
     * For example, a file modified 90000 seconds ago is expired, since 90000 > 86400.
     */
    private static boolean isCacheFileExpire(File file) {
        final long lastModified = file.lastModified()/1000;
        final long now = SobrrConstants.getNow();
        final long ONE_DAY_SECOND = 60*60*24;
        return now - lastModified > ONE_DAY_SECOND;
    }

    public static void expireCacheFeedVideos() {
        File cacheDirectory = new File(strCacheVideoDirectory);
        if (cacheDirectory.exists() && cacheDirectory.isDirectory()) {
            File[] listFiles = cacheDirectory.listFiles();
            for (File listFile : listFiles) {
                if(isCacheFileExpire(listFile)) {
                    listFile.delete();
                }
            }
        }
    }
}
