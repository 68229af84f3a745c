package com.rd.xpkuisdk.Utils;

import android.content.res.Resources;

/**
 * Default sizes in pixels.
 */
public class Defaults {

    /**
     * Side of the square filter and theme icons, and ImageCache2's default decode size.
     */
    public static final int WIDTH = 166;

    /**
     * One frame of the video thumbnail strip: 50 dp high, 16:9 until the video's own ratio is
     * known.
     */
    public static final int THUMB_HEIGHT = Math.round(50 * Resources.getSystem().getDisplayMetrics().density);
    public static final int THUMB_WIDTH = THUMB_HEIGHT * 16 / 9;
}
