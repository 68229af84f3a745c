package com.rd.xpkuisdk.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A thumbnail frame of a strip: the frame's time in ms (its cache key), the part of the bitmap
 * drawn and where it goes, whether it is the first or last frame, and the bitmap, which stays
 * null while it is being loaded.
 */
public class CachedBitmap {

    public int time;

    public Rect src;

    public Rect dst;

    public boolean isStart;

    public boolean isEnd;

    public Bitmap bitmap;

    public CachedBitmap(Integer time, Rect src, Rect dst, boolean isStart, boolean isEnd) {
        this.time = time;
        this.src = src;
        this.dst = dst;
        this.isStart = isStart;
        this.isEnd = isEnd;
    }

    public void recycle() {
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
