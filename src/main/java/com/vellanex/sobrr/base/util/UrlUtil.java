package com.vellanex.sobrr.base.util;

import android.net.Uri;

import java.util.List;

/**
 * Builds the URLs of processed pictures and video frames. Pictures and videos live in Qiniu-style
 * storage, which processes a file through the query of its URL: "?imageView2/..." and
 * "?imageMogr2/..." for pictures, "?vframe/..." for a frame of a video. Old files on S3 take no
 * such query and are used as they are.
 */
public class UrlUtil {

    private static final String IMAGE_VIEW = "imageView2";
    private static final String IMAGE_MOGR = "imageMogr2";
    private static final String VIDEO_FRAME = "vframe";

    private static final int SMALL_SIZE = 200;

    private static final String SMALL_PIC_QUERY = "?" + IMAGE_VIEW + "/1/w/" + SMALL_SIZE + "/h/" + SMALL_SIZE;
    private static final String HIGH_QUALITY_QUERY = "?" + IMAGE_VIEW + "/0/q/100";
    private static final String THUMB_BLUR_QUERY = "?" + IMAGE_MOGR + "/thumbnail/" + SMALL_SIZE + "x" + SMALL_SIZE + "/blur/20x10";
    private static final String SMALL_VIDEO_FRAME_QUERY = "/w/" + SMALL_SIZE + "/h/" + SMALL_SIZE;

    private static final String CHAT_UPLOAD_HOST = "voice-bucket.example";
    private static final String CHAT_DOWNLOAD_HOST = "audio.example";

    public static boolean isS3Url(String url) {
        return url != null && (url.contains("://s3-us") || url.contains("amazonaws.com"));
    }

    /**
     * The small square picture of a picture URL (any earlier picture query is replaced), or the
     * small frame of a video frame URL. S3 and null URLs come back unchanged.
     */
    public static String transformToSmallPicUrl(String url) {
        if (url == null || isS3Url(url)) {
            return url;
        }
        if (url.contains(VIDEO_FRAME)) {
            return transformToSmallQiniuVideoFrameUrl(url);
        }
        return transformToOriginUrl(url) + SMALL_PIC_QUERY;
    }

    /**
     * Drops a picture query, giving the URL of the stored picture itself. Other URLs come back
     * unchanged.
     */
    public static String transformToOriginUrl(String url) {
        if (url == null) {
            return null;
        }
        int queryStart = url.indexOf('?');
        if (queryStart >= 0) {
            String query = url.substring(queryStart + 1);
            if (query.startsWith(IMAGE_VIEW) || query.startsWith(IMAGE_MOGR)) {
                return url.substring(0, queryStart);
            }
        }
        return url;
    }

    /**
     * A small blurred thumbnail of a picture.
     */
    public static String transformToQiniuImageThumbBlurUrl(String url) {
        if (url == null || isS3Url(url)) {
            return url;
        }
        return transformToOriginUrl(url) + THUMB_BLUR_QUERY;
    }

    /**
     * The query to append to a background picture URL for the full-quality picture.
     */
    public static String getQiniuHighQualityUrl() {
        return HIGH_QUALITY_QUERY;
    }

    /**
     * The query to append to a video URL for its first frame as a JPEG, turned clockwise by the
     * given degrees (0, 90 or 270: videos are stored as the camera recorded them). The first frame
     * needs nothing from the local file, so it may be null.
     */
    public static String getQiniuVideoFrameUrl(String localFile, int rotation) {
        String query = "?" + VIDEO_FRAME + "/jpg/offset/0";
        if (rotation != 0) {
            query += "/rotate/" + rotation;
        }
        return query;
    }

    /**
     * Sizes a video frame (a whole URL or just the query from getQiniuVideoFrameUrl) down to the
     * small square.
     */
    public static String transformToSmallQiniuVideoFrameUrl(String url) {
        if (url == null || !url.contains(VIDEO_FRAME) || url.contains(SMALL_VIDEO_FRAME_QUERY)) {
            return url;
        }
        return url + SMALL_VIDEO_FRAME_QUERY;
    }

    /**
     * The picture a chat bubble shows once the chat has expired: the small blurred thumbnail of a
     * picture, or the small first frame of a video.
     */
    public static String convertChatThumbUrlForExpire(String url) {
        if (url == null || url.length() == 0 || isS3Url(url)) {
            return url;
        }
        String origin = transformToOriginUrl(url);
        if (origin.contains(VIDEO_FRAME)) {
            return transformToSmallQiniuVideoFrameUrl(origin);
        }
        if (origin.toLowerCase().endsWith(".mp4")) {
            return transformToSmallQiniuVideoFrameUrl(origin + getQiniuVideoFrameUrl(null, 0));
        }
        return origin + THUMB_BLUR_QUERY;
    }

    /**
     * The URL a chat partner downloads an uploaded chat file from: the upload host is swapped for
     * the download host.
     */
    public static String convertUrlForChat(String url) {
        if (url == null) {
            return null;
        }
        return url.replace(CHAT_UPLOAD_HOST, CHAT_DOWNLOAD_HOST);
    }

    /**
     * The bucket of an uploaded file URL "scheme://host/.../bucket/key": the path segment before
     * the key, or, for "scheme://bucket.domain/key", the first label of the host.
     */
    public static String getUploadFileBucketName(String url) {
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2) {
            return segments.get(segments.size() - 2);
        }
        String host = uri.getHost();
        if (host == null) {
            return "";
        }
        int dot = host.indexOf('.');
        return dot > 0 ? host.substring(0, dot) : host;
    }

    /**
     * The key of an uploaded file URL: its last path segment, without a query.
     */
    public static String getUploadFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }
}
