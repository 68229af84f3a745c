// Stand-in replacement for the maker's separate library interface
// com.rd.downfile.utils.IDownFileListener. Every call comes from the download's worker thread.
package com.rd.downfile.utils;

public interface IDownFileListener {

    /** percent (0-100) of the file received so far. */
    void onProgress(long id, int percent);

    /** The whole file is at savePath. */
    void Finished(long id, String savePath);

    /** The download was cancelled or failed; no file is left. */
    void Canceled(long id);
}
