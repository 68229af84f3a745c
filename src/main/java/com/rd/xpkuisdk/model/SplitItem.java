/*
 * Describes one split piece: a source range (start, end), a separate timeline range, an optional
 * rectangle and a list of frame slices.
 */
package com.rd.xpkuisdk.model;

import android.graphics.Rect;

import java.util.ArrayList;

public class SplitItem {

    private int timelineStart;

    private int timelineEnd;

    private int start;

    private int end;

    private Rect rect;

    public int getStart() {
        return start;
    }

    public int getTimelineStart() {
        return timelineStart;
    }

    /**
     * @param tlstart to set
     */
    public void setTimelineStart(int tlstart) {
        this.timelineStart = tlstart;
    }

    public int getTimelineEnd() {
        return timelineEnd;
    }

    /**
     * tlend
     *
     * @param tlend
     */
    public void setTimelineEnd(int tlend) {
        this.timelineEnd = tlend;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * @return the rect
     */
    public Rect getRect() {
        return rect;
    }

    public long getDuration() {
        // Uses only start and end, so 2000 to 5000 gives 3000 whatever the timeline range is. The
        // subtraction is done in int before it widens to long.
        return (end - start);
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    @Override
    public String toString() {
        return "SplitItem [tlstart=" + timelineStart + ", tlend=" + timelineEnd + ", start=" + start
                + ", end=" + end + ", mRect=" + rect + ", list=" + frameSlices + "]";
    }

    /**
     * Starts as an empty list, and the getter returns that same list, so changes made through it
     * change this item.
     */
    private ArrayList<FrameSlice> frameSlices = new ArrayList<FrameSlice>();

    /**
     * @return the frame slices
     */
    public ArrayList<FrameSlice> getFrameSlices() {
        return frameSlices;
    }

    /**
     * @param mList the frame slices to set
     */
    public void setFrameSlices(ArrayList<FrameSlice> mList) {
        // Stores the given reference without copying, so the caller's list is shared. Null is
        // accepted and then shows as null in toString.
        this.frameSlices = mList;
    }

}
