package com.rd.xpkuisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.rd.ianalysis.AnalysisBridge;
import com.rd.ianalysis.IAnalysis;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.util.EditorUtils;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.callback.ISdkCallBack;
import com.rd.xpkuisdk.manager.FontManager;
import com.rd.xpkuisdk.manager.XpkOSD;
import com.rd.xpkuisdk.manager.XpkSdkService;

import java.util.ArrayList;

/**
 * The host's entry to the SDK: init once, then set the configurations and open the screens.
 */
public class XpkSdk {
    private static final XpkSdkService service = new XpkSdkService();
    private static int mode = 0;
    private static double videoBitrate = -1;
    private static float timeScale = -1;
    private static int editType = 0;

    /**
     * Starts the engine with the host's names and work folder (the engine reads the app key
     * through EditorUtils.getAppKey), applies the log setting and registers the host's callback
     * and analytics. Either of the last two may be null.
     */
    public static void init(Context context, String customName, String developer, String appName,
                            String workDir, boolean logEnabled, ISdkCallBack callBack, IAnalysis analysis) {
        EditorUtils.init(context, logEnabled, null);
        PathUtils.initialize(context);
        FontManager.setFontDir(PathUtils.getAssetCachePath("fonts", ""));
        EnhanceVideoEditor.init(context, customName, developer, appName, workDir);
        CallbackDispatcher.getInstance().setCallback(callBack);
        AnalysisBridge.setAnalysis(analysis);
    }

    public static XpkSdkService getXpksdkService() {
        return service;
    }

    /**
     * 1 is the sp mode: fewer editor tabs and a fixed 848x480 export.
     */
    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        XpkSdk.mode = mode;
    }

    /**
     * Export bitrate in Mbit/s; -1 keeps the engine's.
     */
    public static double getVideoBitrate() {
        return videoBitrate;
    }

    public static void setVideoBitrate(double videoBitrate) {
        XpkSdk.videoBitrate = videoBitrate;
    }

    /**
     * Capture interval of VideoCompressor in seconds; -1 leaves it unset.
     */
    public static float getTimeScale() {
        return timeScale;
    }

    public static void setTimeScale(float timeScale) {
        XpkSdk.timeScale = timeScale;
    }

    /**
     * 1 titles the crop screen by its crop mode.
     */
    public static int getEditType() {
        return editType;
    }

    public static void setEditType(int editType) {
        XpkSdk.editType = editType;
    }

    /**
     * A trailer image laid over the end of the export.
     */
    public static class VideoTrailer {
        public String trailerPath;
        public int trailerDuration;
        public int fadeDuration;
        public int blurDuration;

        public VideoTrailer(String trailerPath, int trailerDuration, int fadeDuration) {
            this.trailerPath = trailerPath;
            this.trailerDuration = trailerDuration;
            this.fadeDuration = fadeDuration;
        }
    }

    /**
     * Opens the editor with the media. The extras of from (the intent of the screen handing over)
     * go along, so flags such as the record screen's reach the editor; the editor's result goes
     * back to whoever started that screen.
     */
    public static void openEditor(Activity activity, ArrayList<MediaObject> mediaList, Intent from) {
        Intent intent = new Intent(activity, VideoEditActivity.class);
        if (null != from && null != from.getExtras()) {
            intent.putExtras(from.getExtras());
        }
        intent.putExtra("extra_media_list", mediaList);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        activity.startActivity(intent);
    }

    /**
     * A new watermark for one camera clip; square is the camera's 1:1 mode.
     */
    public static XpkOSD createOsd(Activity activity, boolean square) {
        return new XpkOSD();
    }
}
