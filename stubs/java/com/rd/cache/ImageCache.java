// Stand-in replacement for the maker's separate library class com.rd.cache.ImageCache: a memory
// (LruCache) and disk cache of decoded thumbnails, used by ImageResizer and its fetchers.
package com.rd.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.rd.http.MD5;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class ImageCache {

    /**
     * Where and how much to cache. The disk folder is dir itself when absolute, else dir inside the
     * app's cache folder.
     */
    public static class ImageCacheParams {
        /** How bitmaps are stored on disk; PNG keeps transparency. */
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        final File diskCacheDir;
        int memCacheSizeKb = 4 * 1024;
        long diskCacheSize = 10 * 1024 * 1024;

        public ImageCacheParams(Context context, String dir) {
            File folder = new File(dir);
            diskCacheDir = folder.isAbsolute() ? folder : new File(context.getCacheDir(), dir);
        }

        /**
         * The memory cache gets this share (0.05 = 5 %) of the memory the app may use.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private final ImageCacheParams params;
    private final LruCache<String, Bitmap> memoryCache;

    ImageCache(ImageCacheParams params) {
        this.params = params;
        params.diskCacheDir.mkdirs();
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, params.memCacheSizeKb)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    Bitmap getFromMemory(String key) {
        return memoryCache.get(key);
    }

    /**
     * The bitmap stored on disk under key, or null; a hit also goes into the memory cache.
     */
    Bitmap getFromDisk(String key) {
        File file = diskFile(key);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = ImageResizer.decodeFile(file.getAbsolutePath(), new BitmapFactory.Options());
        if (null != bitmap) {
            file.setLastModified(System.currentTimeMillis());
            memoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Keeps bitmap in memory and writes it to disk.
     */
    void put(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
        File file = diskFile(key);
        File tmp = new File(file.getPath() + ".tmp" + Thread.currentThread().getId());
        try {
            params.diskCacheDir.mkdirs();
            OutputStream out = new FileOutputStream(tmp);
            try {
                bitmap.compress(params.compressFormat, 80, out);
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (IOException e) {
            tmp.delete();
        }
    }

    /**
     * Trims the disk cache to its size, dropping the least recently used files first.
     */
    void flush() {
        File[] files = cacheFiles();
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > params.diskCacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    /**
     * Flushes the disk cache and empties the memory cache.
     */
    void close() {
        flush();
        memoryCache.evictAll();
    }

    /**
     * Empties both caches.
     */
    void clear() {
        memoryCache.evictAll();
        for (File file : cacheFiles()) {
            file.delete();
        }
    }

    /**
     * The files this cache wrote; the folder may be shared with other files, which stay.
     */
    private File[] cacheFiles() {
        File[] files = params.diskCacheDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().matches("[0-9a-f]{32}");
            }
        });
        return null != files ? files : new File[0];
    }

    private File diskFile(String key) {
        return new File(params.diskCacheDir, MD5.getMD5(key));
    }
}
