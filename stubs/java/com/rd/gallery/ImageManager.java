// Stand-in replacement for the maker's separate library class com.rd.gallery.ImageManager: queries
// the device media store (MediaStore) through a ContentResolver.
package com.rd.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ImageManager {

    /**
     * What makeImageList queries. mBucketId, when set, keeps only that bucket (folder).
     */
    public static class ImageListParam {
        public String mBucketId;
        private final boolean video;
        private final boolean newestFirst;
        private final boolean withBuckets;

        private ImageListParam(boolean video, boolean newestFirst, boolean withBuckets) {
            this.video = video;
            this.newestFirst = newestFirst;
            this.withBuckets = withBuckets;
        }
    }

    /**
     * True when the shared external storage is mounted read-write.
     */
    public static boolean hasStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * All photos, newest or oldest first by date taken, without the bucket map.
     */
    public static ImageListParam allPhotos(boolean newestFirst) {
        return allPhotos(newestFirst, false);
    }

    /**
     * All photos; withBuckets also gathers the bucket map (IImageList.getBucketIds).
     */
    public static ImageListParam allPhotos(boolean newestFirst, boolean withBuckets) {
        return new ImageListParam(false, newestFirst, withBuckets);
    }

    /**
     * All videos; withBuckets also gathers the bucket map (IImageList.getBucketIds).
     */
    public static ImageListParam allVideos(boolean newestFirst, boolean withBuckets) {
        return new ImageListParam(true, newestFirst, withBuckets);
    }

    /**
     * Runs the query now. Without a media store, or without the right to read it, the list is
     * empty.
     */
    public static IImageList makeImageList(ContentResolver resolver, ImageListParam param) {
        Uri uri = param.video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String dateTaken = param.video ? MediaStore.Video.VideoColumns.DATE_TAKEN
                : MediaStore.Images.ImageColumns.DATE_TAKEN;
        String[] projection = {BaseColumns._ID, MediaStore.MediaColumns.DATA, dateTaken,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DURATION};
        if (!param.video) {
            projection = Arrays.copyOf(projection, 6);
        }
        String selection = null;
        String[] args = null;
        if (null != param.mBucketId) {
            selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
            args = new String[]{param.mBucketId};
        }
        String order = dateTaken + (param.newestFirst ? " DESC" : " ASC");
        MediaList list = new MediaList();
        Cursor cursor;
        try {
            cursor = resolver.query(uri, projection, selection, args, order);
        } catch (SecurityException e) {
            return list;
        }
        if (null == cursor) {
            return list;
        }
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath() + File.separator;
        try {
            while (cursor.moveToNext()) {
                Item item = new Item();
                item.id = cursor.getLong(0);
                item.path = cursor.getString(1);
                item.dateTaken = cursor.isNull(2) || cursor.getLong(2) == 0 ? cursor.getLong(3) * 1000 : cursor.getLong(2);
                item.duration = param.video ? cursor.getLong(6) : 0;
                list.items.add(item);
                String bucketId = cursor.getString(4);
                if (param.withBuckets && !list.buckets.containsKey(bucketId)) {
                    list.buckets.put(bucketId, cursor.getString(5));
                    if (null != item.path && item.path.startsWith(dcim)) {
                        list.dcimBuckets.put(bucketId, cursor.getString(5));
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static class Item implements IVideo {
        long id;
        String path;
        long dateTaken;
        long duration;

        public long getId() {
            return id;
        }

        public String getDataPath() {
            return path;
        }

        public long getDateTaken() {
            return dateTaken;
        }

        public boolean isValid() {
            return null != path && new File(path).length() > 0;
        }

        public long getDuration() {
            return duration;
        }
    }

    private static class MediaList implements IImageList {
        final ArrayList<Item> items = new ArrayList<Item>();
        final LinkedHashMap<String, String> buckets = new LinkedHashMap<String, String>();
        final LinkedHashMap<String, String> dcimBuckets = new LinkedHashMap<String, String>();

        public synchronized int getCount() {
            return items.size();
        }

        public synchronized IImage getImageAt(int index) {
            return index >= 0 && index < items.size() ? items.get(index) : null;
        }

        public synchronized HashMap<String, String> getBucketIds() {
            return new LinkedHashMap<String, String>(buckets);
        }

        public synchronized HashMap<String, String> getDCIMBucketIds() {
            return new LinkedHashMap<String, String>(dcimBuckets);
        }

        public synchronized void close() {
            items.clear();
            buckets.clear();
            dcimBuckets.clear();
        }
    }
}
