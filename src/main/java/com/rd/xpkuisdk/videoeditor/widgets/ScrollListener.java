package com.rd.xpkuisdk.videoeditor.widgets;

import android.view.View;

/**
 * Scroll positions of a TimelineHorizontalScrollView. byApp is true for scrolls the app asked
 * for (scrollToPosition, setPlayhead), false for the user's drag and fling.
 */
public interface ScrollListener {

    void onScrollStart(View view, int scrollX, int scrollY, boolean byApp);

    void onScrollChanged(View view, int scrollX, int scrollY, boolean byApp);

    void onScrollEnd(View view, int scrollX, int scrollY, boolean byApp);
}
