package com.rd.xpkuisdk.callback;

import android.content.Context;

/**
 * The host app's callback. CallbackDispatcher calls it on the main thread.
 */
public interface ISdkCallBack {

    /**
     * A video the SDK made or picked; type tells which sender reported it (1 to 5).
     */
    void getVideoPath(Context context, int type, String path);

    /**
     * The in and out points of a trim, in ms.
     */
    void getVideoTrimTime(Context context, int type, int in, int out);

    void getVideoTrim(Context context, int type);

    /**
     * Asks the host for a photo from its own album.
     */
    void getPhoto(Context context);

    /**
     * Asks the host for a video from its own album.
     */
    void getVideo(Context context);
}
