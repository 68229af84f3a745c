package com.rd.xpkuisdk.manager;

import android.graphics.RectF;

/**
 * Export settings of the editor.
 */
public class ExportConfiguration {
    /** Folder for exported videos; empty writes to the temp video path. */
    public String savePath;
    /** Longest export in ms; 0 is no limit. */
    public int exportVideoDuration;
    /** Image shown at the end of the video, for trailerDuration ms with a fade-in of trailerFadeDuration ms. */
    public String trailerPath;
    public int trailerDuration;
    public int trailerFadeDuration;
    /** Lays the asset watermark.png over the video. */
    public boolean enableWatermark;
    /**
     * Watermark place as fractions: right and bottom scale the image, left and top place it in the
     * free space. Null uses watermarkPosition.
     */
    public RectF watermarkShowRectF;
    /** 0 bottom left, 1 top left, 2 bottom right, 3 top right. */
    public int watermarkPosition;
}
