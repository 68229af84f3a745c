package com.rd.xpkuisdk.model;

import android.graphics.Rect;

/**
 * Part of one cached thumbnail frame drawn inside a split segment: the frame's time (its cache
 * key), the part of the frame bitmap and where it goes on the strip, and whether it is the
 * segment's first or last slice.
 */
public class FrameSlice {

    public int time;

    public Rect src;

    public Rect dst;

    public boolean isStart;

    public boolean isEnd;

    public FrameSlice(int time, Rect src, Rect dst, boolean isStart, boolean isEnd) {
        this.time = time;
        this.src = src;
        this.dst = dst;
        this.isStart = isStart;
        this.isEnd = isEnd;
    }
}
