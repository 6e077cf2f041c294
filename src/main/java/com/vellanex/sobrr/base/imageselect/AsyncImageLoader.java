/*
 * Loads images away from the UI thread and delivers them through a Handler, keeping decoded
 * bitmaps in one memory cache keyed by file path. loadImageBitmap first cancels any earlier task
 * for the same ImageView, then either answers at once from the cache or queues a LoadImageTask on
 * a five-thread pool whose queue hands out the newest request first. Each task decodes and fits
 * the file, caches the result, and posts it through its ImageHandler unless cancelled. The task
 * then removes itself from taskMap. destroy shuts the pool down and clears the singleton, so the
 * next getInstance builds a fresh loader.
 */
package com.vellanex.sobrr.base.imageselect;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncImageLoader
{
    private static final String LOG_TAG = "AsyncImageLoader";
    
    /**
     * Cap on the cache in kilobytes (20480 KB, about 20 MB), in the same units that sizeOf
     * reports.
     */
    private static final int MAX_CACHE_SIZE = 20480;
    private static AsyncImageLoader mAsyncIconLoader;
    
    /**
     * Maps each target view to its pending task, so a view rebound to a new path can cancel the
     * older request; tasks remove themselves from pool threads.
     */
    private Map<Object, LoadImageTask> taskMap = Collections.synchronizedMap(new HashMap<Object, LoadImageTask>());

    /**
     * Five fixed threads with no keep-alive; the deque's offer override makes queued work run
     * newest first.
     */
    private ExecutorService threadPoll = new ThreadPoolExecutor(5, 5, 0L,
            TimeUnit.MILLISECONDS, new FIFOBlockingDeque<Runnable>());

    private LruCache<String, Bitmap> appIconCache;
    
    public static AsyncImageLoader getInstance(){
        if(mAsyncIconLoader == null){
            mAsyncIconLoader = new AsyncImageLoader();
        }
        return mAsyncIconLoader;
    }
    
    private AsyncImageLoader(){
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // One eighth of the heap in KB, capped: a 256 MB heap gives 262144 / 8 = 32768, reduced to
        // 20480, while a 64 MB heap gives 8192.
        int cacheSize = maxMemory/8 > MAX_CACHE_SIZE? MAX_CACHE_SIZE: maxMemory/8;
        appIconCache = new LruCache<String, Bitmap>(cacheSize) {
            
            @Override
            protected int sizeOf(String key, Bitmap value) 
            {
                // Each entry is weighed by its byte count in KB, so the cache bound is memory
                // rather than an entry count.
                return value.getByteCount() / 1024;
            }
        };
    }

    public synchronized void loadImageBitmap(String path, int targetWidth, int targetHeight, final ImageLoadCallback callback, ImageView target)
    {
        Bitmap iconBitmap;
        
        // Cancelling only sets a flag: the old task still decodes and caches its bitmap, but it no
        // longer posts to this view's earlier callback.
        if (taskMap.get(target) != null) {
            taskMap.get(target).cancel(true);
            taskMap.remove(target);
        }
        
        // Built on the calling thread with no looper argument, so its messages, and the callback,
        // run on that thread's looper.
        ImageHandler mHandler = new ImageHandler(callback);

        // A cache hit calls onSuccess at once. With a null callback, even a cached path is queued
        // as a task; that task finds the bitmap in the cache and delivers it to no one.
        if ((iconBitmap = loadBitmapFromCache(path)) != null && callback != null) 
        {
            callback.onSuccess(iconBitmap);
            Log.d(LOG_TAG, "Load bitmap from cache:"+ path);
        }
        else
        {
            taskMap.put(target, new LoadImageTask(path, targetWidth, targetHeight, mHandler));
            threadPoll.execute(taskMap.get(target));
        }
    }

    private synchronized Bitmap loadBitmapFromCache(String path)
    {
        Bitmap bitmap = null;
        synchronized (appIconCache) {
            bitmap = appIconCache.get(path);
        }
        return bitmap;
    }
    
    // Inserts new tasks at the head so the most recently requested images load first
    public class FIFOBlockingDeque<T> extends LinkedBlockingDeque<T>
    {
        @Override
        public boolean offer(T t)
        {
            return super.offerFirst(t);
        }

        @Override
        public T remove()
        {
            return super.removeFirst();
        }
    }
    
    /**
     * onSuccess always receives a non-null bitmap; onFailed is sent when the task ended with no
     * bitmap.
     */
    public interface ImageLoadCallback
    {
        public void onSuccess(Bitmap bitmap);

        public void onFailed();
    };

    public class LoadImageTask implements Runnable
    {

        private ImageHandler mHandler;
        private String path;
        /**
         * Once set, the finished task skips posting its bitmap to the handler.
         */
        private boolean cancel;
        private int targetWidth;
        private int targetHeight;

        public LoadImageTask(String path, int targetWidth, int targetHeight,
                ImageHandler imageHandler)
        {
            mHandler = imageHandler;
            this.path = path;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
        }

        public void cancel(boolean isCancel)
        {
            this.cancel = isCancel;
        }

        @Override
        public void run()
        {
            // Checks the cache again because another task for the same path may have finished
            // while this one waited in the queue.
            Bitmap iconBitmap = loadBitmapFromCache(path);
            Bitmap scaledBitmap = null;
            
            if (iconBitmap == null) 
            {
                try 
                {
                    // Decodes at reduced size, then fits the result to the target box; an
                    // exception leaves iconBitmap null.
                    scaledBitmap = ImageUtils.decodeFile(path, targetWidth, targetHeight);
                    iconBitmap = ImageUtils.createFitBitmap(scaledBitmap, targetWidth, targetHeight);
                   
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
                finally{
                    // Runs after an exception too, so a failed decode still posts a null bitmap,
                    // which ImageHandler turns into onFailed.
                    if(iconBitmap != null)
                    {
                        appIconCache.put(path, iconBitmap);
                    }
                    
                    if (mHandler != null && !cancel) 
                    {
                        Message msg = mHandler.obtainMessage();
                        msg.obj = iconBitmap;
                        mHandler.sendMessage(msg);
                    }
                }
            }
            else
            {
                if(iconBitmap != null)
                {
                    appIconCache.put(path, iconBitmap);
                }
                
                if (mHandler != null && !cancel) 
                {
                    Message msg = mHandler.obtainMessage();
                    msg.obj = iconBitmap;
                    mHandler.sendMessage(msg);
                }
            }   
            // Removes this task by identity from the map's values; if the view has since been
            // given a newer task, that entry stays.
            taskMap.values().remove(this);
        }
    }

    /**
     * Turns a posted bitmap into onSuccess and a null one into onFailed; with no callback the
     * message is dropped.
     */
    public static class ImageHandler extends Handler
    {
        public ImageLoadCallback callback;

        public ImageHandler(ImageLoadCallback callback)
        {
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (callback != null) 
            {
                Bitmap bitmap = (Bitmap) msg.obj;
                if (bitmap != null) 
                {
                    callback.onSuccess(bitmap);
                }
                else
                {
                    callback.onFailed();
                }
            }
        }
    }

    /**
     * After shutdown the pool takes no new work, so clearing mAsyncIconLoader makes the next
     * getInstance create a new loader with a new pool and cache.
     */
    public void destroy()
    {
        try
        {
            if (threadPoll != null)
            {
                threadPoll.shutdown();
            }
            appIconCache.evictAll();
            mAsyncIconLoader = null;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
