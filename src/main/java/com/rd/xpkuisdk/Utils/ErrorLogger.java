package com.rd.xpkuisdk.Utils;

import android.util.Log;

/**
 * Writes failures the user is told about (export, compress, web page, camera) to the log.
 */
public class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    public static void log(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
