package com.rd.xpkuisdk.ui;

/**
 * Touches on the segments of a ThumbNailLine. Times are in ms.
 */
public interface ThumbListener {

    default void onDragStart() {
    }

    /**
     * The dragged segment now spans start..end.
     */
    default void onDragMove(int id, int start, int end) {
    }

    default void onDragEnd(boolean moved, int id) {
    }

    default void onSegmentSelected(boolean selected, int id) {
    }
}
