/*
 * Loads thumbnails into ImageViews through one shared in-memory LRU cache of bitmaps. loadImage
 * looks up a key first: on a hit it sets the bitmap at once; on a miss it starts an AsyncTask that
 * decodes off the main thread. That task's onPostExecute stores the result under the same key and
 * sets it on the view if the view still exists. Resources are keyed by their id as text, and files
 * by path followed by frame time, all in the same cache. Static default width and height size
 * every decode unless the request gives its own.
 */
package com.rd.xpkuisdk.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpkuisdk.Utils.Defaults;

import java.lang.ref.WeakReference;

public class ImageCache2 {

    private static ImageCache2 instance = null;

    /**
     * Null after clear(), and every accessor checks for that, so lookups then miss and nothing is
     * stored.
     */
    private LruCache<String, Bitmap> memoryCache;

    private Context context;

    public static class ImageParams {
        private String path;
        private boolean isFile;
        private long frameTime;
        private int width, height;

        public ImageParams(boolean isFile, long frameTime) {
            this.isFile = isFile;
            this.frameTime = frameTime;
        }

        public ImageParams(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public ImageParams() {
        }

    }

    /**
     * Static, so setDefaultSize on any instance changes the size used by every later decode.
     */
    private static int defaultWidth = Defaults.WIDTH;
    private static int defaultHeight = Defaults.WIDTH;

    private ImageCache2(Context ctx) {
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        Log.d("ImageCacheUtils", "" + maxMemory);
        // The budget is a quarter of the maximum heap, counted in bytes because sizeOf returns
        // each bitmap's byte count. With a 256 MB heap the cache holds about 64 MB before it
        // evicts the least recently used entries.
        int cacheSize = maxMemory / 4;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        context = ctx;
        setDefaultSize(Defaults.WIDTH, Defaults.WIDTH);
    }

    public static ImageCache2 getInstance(Context ctx) {
        if (instance == null) {
            instance = new ImageCache2(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Evicts all bitmaps and drops the singleton, so the next getInstance builds a fresh cache and
     * resets the default size.
     */
    public void clear() {
        if (null != memoryCache) {
            memoryCache.evictAll();
            memoryCache = null;
        }
        instance = null;
    }

    public void setDefaultSize(int width, int height) {
        defaultWidth = width;
        defaultHeight = height;
    }

    @SuppressLint("NewApi")
    private void putBitmap(String key, Bitmap bitmap) {
        // An entry already under the key is kept and the new bitmap is not stored.
        if (null != memoryCache && getBitmap(key) == null) {

            memoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmap(String key) {
        return null == memoryCache ? null : memoryCache.get(key);
    }

    /**
     * Calculates the sample size for the requested width and height.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 2000x1000 image requested at 200x200 has halves of 1000 and 500. The loop
        // doubles to 2 (1000>200, 500>200), then to 4 (500>200, 250>200), and stops because 125 is
        // not above 200. The result is 4, giving a 500x250 decode.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfWidth / inSampleSize) > reqWidth
                    && (halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    class ResourceLoadTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewRef;

        private int resId = 0;

        public ResourceLoadTask(ImageView imageView) {
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            resId = params[0];
            return decodeThumbnail(context.getResources(), resId, defaultWidth,
                    defaultHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewRef != null && bitmap != null) {
                // Only a non-null result is cached and shown. The view is held weakly, so a view
                // that is gone by now is skipped.
                putBitmap(String.valueOf(resId), bitmap);
                final ImageView imageView = (ImageView) imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        /**
         * Thumbnail decoding and resolution adjustment
         */
        private Bitmap decodeThumbnail(Resources res, int resId, int reqWidth, int reqHeight) {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the sample size is chosen without
            // allocating the full bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);

            // Calculates the sample size according to the requested width and height
            options.inSampleSize = calculateInSampleSize(options, reqWidth,
                    reqHeight);
            // Decodes the bitmap using the adjusted sample size value
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeResource(res, resId,
                    options);
            // Scales and centre-crops to exactly the requested size, and recycles the sampled
            // bitmap it was given.
            return ThumbnailUtils.extractThumbnail(bitmap, reqWidth, reqHeight,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }

    }

    public void loadImage(int resId, ImageView imageView) {
        Log.d("ImageCacheUtils", "" + resId);

        Bitmap bitmap = getBitmap(String.valueOf(resId));
        if (bitmap == null) {
            // Each miss starts its own task, so two quick requests for the same id both decode,
            // and putBitmap keeps whichever stores first.
            new ResourceLoadTask(imageView).execute(resId);
        } else {
            imageView.setImageBitmap(bitmap);
        }

    }

    public void loadImage(String path, ImageParams imageParams, ImageView imageView) {
        if (null == imageParams) {
            imageParams = new ImageParams();
        }
        // Writes the path into the caller's ImageParams object, which is then handed to the task.
        imageParams.path = path;

        // The key is the path plus the frame time as text, so /a.mp4 at 2000 gives /a.mp42000. A
        // null imageParams means a frame time of 0.
        Bitmap bitmap = getBitmap(path + String.valueOf(imageParams.frameTime));
        if (bitmap == null) {
            new FileLoadTask(imageView).execute(imageParams);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    class FileLoadTask extends AsyncTask<ImageParams, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewRef;

        private String path = null;

        private boolean isFile;

        private long frameTime;

        public FileLoadTask(ImageView imageView) {
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(ImageParams... params) {
            ImageParams ip = params[0];
            path = ip.path;
            isFile = ip.isFile;
            frameTime = ip.frameTime;
            int width = defaultWidth;
            int height = defaultHeight;

            if (ip.width > 0)
                width = ip.width;
            if (ip.height > 0)
                height = ip.height;
            // When isFile is true, a frame is taken from the video. Otherwise the path is decoded
            // as a full image and then cut to size, with no sampling.
            if (isFile) {
                return decodeVideoFrame(path, frameTime, width, height);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                return ThumbnailUtils.extractThumbnail(bitmap, width, height);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewRef != null && bitmap != null) {
                // The key uses the raw frameTime, matching loadImage, even though the snapshot
                // itself used a time of at least 1000.
                putBitmap(path + String.valueOf(frameTime), bitmap);
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        private Bitmap decodeVideoFrame(String path, long frameTime, int reqWidth, int reqHeight) {
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(path)) {
                // The target bitmap is allocated at the requested size and filled by the snapshot
                // call. It is recycled and null is returned when that call fails; an empty path
                // also returns null.
                bitmap = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
                if (!EnhanceVideoEditor.getSnapshot(path, bitmap, (int) Math.max(frameTime, 1000L), false)) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            return bitmap;
        }
    }

}
