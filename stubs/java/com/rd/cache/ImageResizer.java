// Stand-in replacement for the maker's separate library class com.rd.cache.ImageResizer: loads
// pictures into ImageViews off the main thread, scaled down to the requested size, through an
// optional ImageCache.
package com.rd.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageResizer {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageResizer");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected final Context context;
    protected final int imageWidth;
    protected final int imageHeight;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The key each ImageView waits for; a view reused for other data drops the older result. */
    private final Map<ImageView, String> pending = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Object pauseLock = new Object();
    private volatile ImageCache imageCache;
    private Bitmap loadingBitmap;
    private boolean pauseWork;
    private volatile boolean exitTasksEarly;

    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * Shown while a picture loads; null leaves the view empty.
     */
    public void setLoadingImage(Bitmap bitmap) {
        loadingBitmap = bitmap;
    }

    public void addImageCache(Context context, ImageCache.ImageCacheParams params) {
        imageCache = new ImageCache(params);
    }

    /**
     * Shows data (a file path here; subclasses take more) in imageView: at once from the memory
     * cache, else once it has been read from the disk cache or decoded in the background.
     */
    public void loadImage(Object data, ImageView imageView) {
        if (null == data) {
            pending.remove(imageView);
            imageView.setImageBitmap(loadingBitmap);
            return;
        }
        final String key = getKey(data) + "@" + imageWidth + "x" + imageHeight;
        ImageCache cache = imageCache;
        Bitmap bitmap = null != cache ? cache.getFromMemory(key) : null;
        if (null != bitmap) {
            pending.remove(imageView);
            imageView.setImageBitmap(bitmap);
            return;
        }
        pending.put(imageView, key);
        imageView.setImageBitmap(loadingBitmap);
        EXECUTOR.execute(() -> {
            if (!waitWhilePaused() || !key.equals(pending.get(imageView))) {
                return;
            }
            ImageCache diskCache = imageCache;
            Bitmap result = null != diskCache ? diskCache.getFromDisk(key) : null;
            if (null == result && !exitTasksEarly) {
                result = processBitmap(data);
                diskCache = imageCache;
                if (null != result && null != diskCache) {
                    diskCache.put(key, result);
                }
            }
            final Bitmap loaded = result;
            mainHandler.post(() -> {
                if (null != loaded && !exitTasksEarly && key.equals(pending.get(imageView))) {
                    pending.remove(imageView);
                    imageView.setImageBitmap(loaded);
                }
            });
        });
    }

    /**
     * While paused (e.g. during a fling) no new picture is decoded.
     */
    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * When true, queued loads end without decoding and no result is shown.
     */
    public void setExitTasksEarly(boolean exit) {
        synchronized (pauseLock) {
            exitTasksEarly = exit;
            pauseLock.notifyAll();
        }
    }

    /**
     * Trims the disk cache to its size.
     */
    public void flushCache() {
        ImageCache cache = imageCache;
        if (null != cache) {
            cache.flush();
        }
    }

    /**
     * Flushes and lets the cache go; later loads are not cached.
     */
    public void closeCache() {
        ImageCache cache = imageCache;
        imageCache = null;
        if (null != cache) {
            cache.close();
        }
    }

    /**
     * Deletes everything cached and lets the cache go.
     */
    public void cleanUpCache() {
        ImageCache cache = imageCache;
        imageCache = null;
        if (null != cache) {
            cache.clear();
        }
    }

    /**
     * The cache key of data.
     */
    protected String getKey(Object data) {
        return String.valueOf(data);
    }

    /**
     * Decodes data in the background; null when it cannot be read.
     */
    protected Bitmap processBitmap(Object data) {
        return decodeSampledBitmap(String.valueOf(data), imageWidth, imageHeight);
    }

    /**
     * Decodes the picture file at path, halved as often as it stays at least width x height.
     */
    protected static Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decodeFile(path, options);
    }

    /**
     * BitmapFactory.decodeFile through a stream of our own; null when the file cannot be read.
     */
    static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Blocks while work is paused; false when tasks are to exit early.
     */
    private boolean waitWhilePaused() {
        synchronized (pauseLock) {
            while (pauseWork && !exitTasksEarly) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return !exitTasksEarly;
        }
    }
}
