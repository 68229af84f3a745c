package com.rd.xpkuisdk.model;

import android.graphics.Rect;

/**
 * One thumbnail frame of a split segment: the frame at time, the part src of its bitmap drawn at
 * dst. isStart and isEnd mark the segment's first and last slice.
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
