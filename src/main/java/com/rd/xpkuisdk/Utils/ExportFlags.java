package com.rd.xpkuisdk.Utils;

import android.os.Build;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Process-wide state of the editing screens: the preview ratio, the export lock and encoder
 * choice, the one-time hints, and the downloaded style icons.
 */
public class ExportFlags {

    /**
     * Width over height of the preview frame; 1 on devices the editor does not fully support.
     */
    public static float aspectRatio = 16f / 9;

    private static boolean exporting;
    private static boolean encoderFailed;

    private static boolean dragHint = true;
    private static boolean insertHint = true;
    private static boolean splitHint = true;
    private static boolean autoTransitionHint = true;
    private static boolean firstRecording = true;

    private static String iconTimeStamp;
    private static String iconPath;
    private static int iconCount;

    public static void setAspectRatio(float ratio) {
        aspectRatio = ratio;
    }

    /**
     * The lock an export or compression holds while it runs.
     */
    public static boolean isExporting() {
        return exporting;
    }

    public static void setExporting(boolean running) {
        exporting = running;
    }

    /**
     * Set when the hardware encoder failed, so the next export encodes in software.
     */
    public static boolean isEncoderFailed() {
        return encoderFailed;
    }

    public static void setEncoderFailed(boolean failed) {
        encoderFailed = failed;
    }

    /**
     * Hardware encoding needs a surface input to the encoder (Android 4.3).
     */
    public static boolean isHardwareEncoderEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean shouldShowDragHint() {
        return dragHint;
    }

    public static void setDragHintShown() {
        dragHint = false;
    }

    public static boolean shouldShowInsertHint() {
        return insertHint;
    }

    public static void setInsertHintShown() {
        insertHint = false;
    }

    /**
     * The split screen's hint.
     */
    public static boolean shouldShowHint() {
        return splitHint;
    }

    public static void markHintShown() {
        splitHint = false;
    }

    public static void resetHint() {
        splitHint = true;
    }

    /**
     * The transition screen's hint.
     */
    public static boolean isAutoTransition() {
        return autoTransitionHint;
    }

    public static void onAutoTransitionFinished() {
        autoTransitionHint = false;
    }

    /**
     * True until the first dubbing take ends: until then the record tip shows and the microphone
     * permission is checked.
     */
    public static boolean isRecordPermissionRequired() {
        return firstRecording;
    }

    public static void clearFlags() {
        firstRecording = false;
    }

    /**
     * Whether the icons saved last belong to this icon pack time stamp and are all still there.
     */
    public static boolean isIconUpToDate(String timeStamp) {
        if (null == timeStamp || !timeStamp.equals(iconTimeStamp)) {
            return false;
        }
        String[] files = new File(iconPath).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".png");
            }
        });
        return null != files && files.length == iconCount;
    }

    /**
     * Records the icon pack unpacked to path with its count of .png icons.
     */
    public static void saveIconInfo(String timeStamp, String path, int count) {
        iconTimeStamp = timeStamp;
        iconPath = path;
        iconCount = count;
    }

    /**
     * The folder of the icon pack saved last, or null.
     */
    static String getIconPath() {
        return iconPath;
    }
}
