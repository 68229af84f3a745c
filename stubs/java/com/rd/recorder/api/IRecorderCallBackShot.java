// Stand-in for the maker's camera recorder library (com.rd.recorder): the recorder's callback interface.
// RecorderManager delivers every call on the main thread, after the recorder call that caused it has returned.
package com.rd.recorder.api;

public interface IRecorderCallBackShot {
    void onPermissionFailed(int error, String msg);

    /** ret 1: a JPEG is at dstPath. */
    void onScreenShot(int ret, String dstPath);

    /** No onRecordEnd follows a failure. */
    void onRecordFailed(int error, String msg);

    /** ret 1: the clip is written at the path given to startLive. */
    void onRecordEnd(int ret, String path);

    void onRecordBegin(int ret, String msg);

    /** result -2: the camera could not be opened. */
    void onCamera(int result, String msg);

    /** result 1: the camera preview is ready. */
    void onPrepared(int result, String msg);

    /** Ticks while a clip records; durationMs is the length of the clip so far. */
    void onGetRecordStatus(int durationMs, int volume, int progress);
}
