package com.rd.xpkuisdk.manager;

import android.graphics.RectF;

/**
 * Settings of VideoCompressor.
 */
public class CompressConfiguration {
    /** Output size; 0 on either side keeps the size worked out from the source. */
    public int videoWidth;
    public int videoHeight;
    public boolean enableHWCode;
    /** Folder for the output; empty writes to a temp path. */
    public String savePath;
    /** Lays the asset watermark.png over the video. */
    public boolean enableWatermark;
    /** As ExportConfiguration.watermarkShowRectF. */
    public RectF compressWatermarkRectF;
    /** 0 bottom left, 1 top left, 2 bottom right, 3 top right. */
    public int watermarkPosition;
}
