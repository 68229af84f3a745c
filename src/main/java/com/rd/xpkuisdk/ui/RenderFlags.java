/*
 * Keeps process-wide on/off switches as private static booleans that all start false, read and
 * written through static is/set methods, with no instance state. One value is therefore shared by
 * every caller in the process. Each setter writes only its own field and each getter reads only
 * its own, so no flag depends on another. Most display and editing flags have both a getter and a
 * setter. The picker and editor flags declared further down have only getters here.
 */
package com.rd.xpkuisdk.ui;

/**
 * 全局布尔标志
 */
public class RenderFlags {
    /**
     * These are static and start false, so any getter called before its setter reports false. A
     * value persists for as long as the class stays loaded, not for the life of one screen, so a
     * setting made by one caller is still in force when another caller reads it later.
     */
    private static boolean   showHandles         = false;
    private static boolean   showTimeline        = false;
    private static boolean   showGrid            = false;
    private static boolean   showLabels          = false;
    private static boolean   showTrim            = false;
    private static boolean   showFrames          = false;
    private static boolean   loopPlaybackFlag    = false;
    /**
     * autoSnap and snapToGrid are stored separately: setAutoSnap and setSnapToGrid each change
     * only their own field, so a caller that wants both must set both.
     */
    private static boolean   autoSnap            = false;
    private static boolean   fastSeek            = false;
    private static boolean   showWaveform        = false;
    private static boolean   showSelection       = false;
    private static boolean   showLegend          = false;
    private static boolean   showMarkers         = false;
    private static boolean   autoScroll          = false;
    private static boolean   snapToGrid          = false;
    private static boolean   enableRuler         = false;
    private static boolean   showHeader          = false;
    /**
     * This static drawing flag is private to this class and separate from the instance field of
     * the same name in VideoThumbNailView, whose onDraw and handler read and write only their own.
     */
    private static boolean   drawing             = false;
    private static boolean   showTooltip         = false;
    private static boolean   cacheEnabled        = false;
    private static boolean   scrubbing           = false;
    private static boolean   showPoints          = false;
    private static boolean   showAxis            = false;

    public static boolean isShowPoints() {
        return showPoints;
    }

    public static void setShowAxis(boolean showAxis) {
        RenderFlags.showAxis = showAxis;
    }

    public static boolean isEnableRuler() {
        return enableRuler;
    }

    public static void setEnableRuler(boolean enableRuler) {
        RenderFlags.enableRuler = enableRuler;
    }

    public static boolean isSnapToGrid() {
        return snapToGrid;
    }

    public static void setSnapToGrid(boolean snapToGrid) {
        RenderFlags.snapToGrid = snapToGrid;
    }

    public static boolean isAutoScroll() {
        return autoScroll;
    }

    public static void setAutoScroll(boolean autoScroll) {
        RenderFlags.autoScroll = autoScroll;
    }

    public static boolean isShowMarkers() {
        return showMarkers;
    }

    public static void setShowMarkers(boolean showMarkers) {
        RenderFlags.showMarkers = showMarkers;
    }

    public static boolean isShowLegend() {
        return showLegend;
    }

    public static void setShowLegend(boolean showLegend) {
        RenderFlags.showLegend = showLegend;
    }

    public static boolean isShowSelection() {
        return showSelection;
    }

    public static void setShowSelection(boolean showSelection) {
        RenderFlags.showSelection = showSelection;
    }

    public static boolean isShowHandles() {
        return showHandles;
    }

    public static void setShowHandles(boolean showHandles) {
        RenderFlags.showHandles = showHandles;
    }

    public static boolean isShowTimeline() {
        return showTimeline;
    }

    public static void setShowTimeline(boolean showTimeline) {
        RenderFlags.showTimeline = showTimeline;
    }

    public static boolean isShowWaveform() {
        return showWaveform;
    }

    public static void setShowWaveform(boolean showWaveform) {
        RenderFlags.showWaveform = showWaveform;
    }

    public static boolean isShowGrid() {
        return showGrid;
    }

    public static void setShowGrid(boolean showGrid) {
        RenderFlags.showGrid = showGrid;
    }

    public static boolean isShowLabels() {
        return showLabels;
    }

    public static void setShowLabels(boolean showLabels) {
        RenderFlags.showLabels = showLabels;
    }

    public static boolean isShowTrim() {
        return showTrim;
    }

    public static void setShowTrim(boolean showTrim) {
        RenderFlags.showTrim = showTrim;
    }

    public static boolean isShowFrames() {
        return showFrames;
    }

    public static void setShowFrames(boolean showFrames) {
        RenderFlags.showFrames = showFrames;
    }

    public static boolean isLoopPlaybackFlag() {
        return loopPlaybackFlag;
    }

    public static void setLoopPlaybackFlag(boolean loopPlaybackFlag) {
        RenderFlags.loopPlaybackFlag = loopPlaybackFlag;
    }

    public static boolean isAutoSnap() {
        return autoSnap;
    }

    public static void setAutoSnap(boolean autoSnap) {
        RenderFlags.autoSnap = autoSnap;
    }

    public static boolean isFastSeek() {
        return fastSeek;
    }

    public static void setFastSeek(boolean fastSeek) {
        RenderFlags.fastSeek = fastSeek;
    }

    /**
     * Both picker flags stay false here, which by the Javadoc on their getters means the first
     * grid cell opens the text picture screen in either picking mode.
     */
    private static boolean   photoPickEnabled    = false;
    private static boolean   cameraEnabled       = false;

    /**
     * Photo-only picking: while false, the first grid cell opens the text picture screen.
     */
    public static boolean isPhotoPickEnabled() {
        return photoPickEnabled;
    }

    /**
     * Video picking with the camera cell: while false, the first grid cell opens the text picture
     * screen.
     */
    public static boolean isCameraEnabled() {
        return cameraEnabled;
    }

    /**
     * These four stay false here, so by their getters' Javadoc the music, dubbing, part edit and
     * subtitle entries all show and videos keep their sound; for these flags true means hidden or
     * muted.
     */
    private static boolean   musicEnabled        = false;
    private static boolean   voiceEnabled        = false;
    private static boolean   partEditEnabled     = false;
    private static boolean   subtitleEnabled     = false;

    /**
     * Editor: while true, the music entries are hidden and every video is muted.
     */
    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    /**
     * Editor: while true, the dubbing entries are hidden.
     */
    public static boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    /**
     * Editor: while true, the part edit entries are hidden.
     */
    public static boolean isPartEditEnabled() {
        return partEditEnabled;
    }

    /**
     * Editor: while true, the subtitle entries are hidden.
     */
    public static boolean isSubtitleEnabled() {
        return subtitleEnabled;
    }
}
