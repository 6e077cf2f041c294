package com.vellanex.sobrr.base.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Plain file helpers.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";
    private static final String LOG_FILE_NAME = "log.txt";

    /**
     * Copies src over dst, making dst's folder when needed. False when the copy fails.
     */
    public static boolean copyFile(File src, File dst) {
        if (src == null || dst == null || !src.isFile()) {
            return false;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Width over height of a video as it is shown, that is after its rotation: a portrait video
     * recorded as 1920x1080 turned by 90 degrees gives 0.5625. 1 when the file cannot be read.
     */
    public static float getVideoRatio(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            float width = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            float height = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (rotation != null && (rotation.equals("90") || rotation.equals("270"))) {
                float swap = width;
                width = height;
                height = swap;
            }
            if (width <= 0 || height <= 0) {
                return 1f;
            }
            return width / height;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return 1f;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the text (UTF-8) over the file at path, making its folder when needed.
     */
    public static void writeFile(String path, String content) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(content == null ? "" : content);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(writer);
        }
    }

    /**
     * The whole file as UTF-8 text, or null when it is missing or cannot be read.
     */
    public static String readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(reader);
        }
    }

    /**
     * Adds a time-stamped line to the app's log file (in its files folder) and to logcat.
     */
    public static void writeLog(String message) {
        Log.d(TAG, message);
        Context context = SobrrActionUtil.getSobrrAppInstance();
        if (context == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE_NAME), true);
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(writer);
        }
    }

    /**
     * The root of a second storage volume (a removable SD card), or null when the device has
     * none.
     */
    public static String getSecondExterPath() {
        Context context = SobrrActionUtil.getSobrrAppInstance();
        File[] dirs = context.getExternalFilesDirs(null);
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            // An app folder is <volume root>/Android/data/<package>/files.
            int appFolder = path.indexOf("/Android/");
            String root = appFolder > 0 ? path.substring(0, appFolder) : path;
            if (!root.equals(primary)) {
                return root;
            }
        }
        return null;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
