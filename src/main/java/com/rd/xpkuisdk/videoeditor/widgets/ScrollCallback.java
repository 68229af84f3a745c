package com.rd.xpkuisdk.videoeditor.widgets;

/**
 * The user's scroll gesture on a TimelineHorizontalScrollView: the finger goes down, the content
 * moves (drag or fling), the content comes to rest.
 */
public interface ScrollCallback {

    void onScrollStart();

    void onScrollChanged();

    void onScrollEnd();
}
