package com.rd.xpkuisdk.model;

import android.graphics.RectF;

/**
 * One key frame of the vertical crop: at time (ms) the crop is rect, which lies at value of its
 * vertical travel (0 top, 1 bottom).
 */
public class CropKeyFrame {
    private final int time;
    private final RectF rect;
    private final double value;

    public CropKeyFrame(int time, RectF rect, double value) {
        this.time = time;
        this.rect = new RectF(rect);
        this.value = value;
    }

    public int getTime() {
        return time;
    }

    public RectF getRect() {
        return rect;
    }

    public double getValue() {
        return value;
    }
}
