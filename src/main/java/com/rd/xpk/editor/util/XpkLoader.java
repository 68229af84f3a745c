package com.rd.xpk.editor.util;

/**
 * Loads the native engine library once. The editor, the renderer and the media records load it
 * from their static initializers; the playback view refuses to start while it is not loaded.
 */
public class XpkLoader {
    private static final String TAG = "XpkLoader";
    private static final String LIBRARY = "xpk";
    private static boolean loaded;

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        try {
            System.loadLibrary(LIBRARY);
            loaded = true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            LogUtils.error(TAG, "Can't load lib" + LIBRARY + ": " + e.getMessage());
        }
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }
}
