package com.vellanex.sobrr.base.component;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.squareup.picasso.Cache;

import java.util.Map;

/**
 * Picasso's memory cache, sized to a seventh of the app's memory class, that can also be read by
 * image URL. Picasso keys a request by its URL, a newline, then any resize or transformation, so
 * one URL may sit under several keys.
 */
public class SobrrLruCache implements Cache {

    private static final char KEY_SEPARATOR = '\n';
    private static final int MIN_SIZE = 4 * 1024 * 1024;

    private final LruCache<String, Bitmap> cache;

    public SobrrLruCache(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager == null ? 0 : activityManager.getMemoryClass();
        int maxSize = Math.max(MIN_SIZE, memoryClass * 1024 * 1024 / 7);
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * The bitmap Picasso holds for the URL: the plain load first, else any resized one. Null when
     * none is held.
     */
    public Bitmap getValueByUri(String uri) {
        if (uri == null) {
            return null;
        }
        Bitmap bitmap = cache.get(uri + KEY_SEPARATOR);
        if (bitmap != null) {
            return bitmap;
        }
        for (Map.Entry<String, Bitmap> entry : cache.snapshot().entrySet()) {
            if (isKeyOfUri(entry.getKey(), uri)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public Bitmap get(String key) {
        return cache.get(key);
    }

    @Override
    public void set(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            throw new NullPointerException("key == null || bitmap == null");
        }
        cache.put(key, bitmap);
    }

    @Override
    public int size() {
        return cache.size();
    }

    @Override
    public int maxSize() {
        return cache.maxSize();
    }

    @Override
    public void clear() {
        cache.evictAll();
    }

    /**
     * Drops every bitmap of the URL, whatever its size or transformation.
     */
    @Override
    public void clearKeyUri(String uri) {
        for (String key : cache.snapshot().keySet()) {
            if (isKeyOfUri(key, uri)) {
                cache.remove(key);
            }
        }
    }

    private static boolean isKeyOfUri(String key, String uri) {
        return key.startsWith(uri) && key.length() > uri.length() && key.charAt(uri.length()) == KEY_SEPARATOR;
    }
}
