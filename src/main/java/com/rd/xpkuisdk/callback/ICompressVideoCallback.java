package com.rd.xpkuisdk.callback;

/**
 * Reports one VideoCompressor.compress run.
 */
public interface ICompressVideoCallback {

    void onCompressStart();

    void onProgress(int progress, int max);

    /**
     * @param path the compressed video
     */
    void onCompressComplete(String path);

    /**
     * Also reported when the run is cancelled.
     */
    void onCompressError(String message);
}
