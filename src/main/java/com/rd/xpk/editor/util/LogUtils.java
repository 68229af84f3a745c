/*
 * Three wrappers over android.util.Log at debug, warning and error level, each checking
 * EditorUtils.isLogEnabled on every call.
 */
package com.rd.xpk.editor.util;

import android.util.Log;

/**
 * Engine log. Writes only while EditorUtils has logging enabled.
 */
public class LogUtils {

    public static void debug(String tag, String msg) {
        if (EditorUtils.isLogEnabled()) {
            Log.d(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (EditorUtils.isLogEnabled()) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (EditorUtils.isLogEnabled()) {
            Log.e(tag, msg);
        }
    }
}
