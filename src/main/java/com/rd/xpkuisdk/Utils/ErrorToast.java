package com.rd.xpkuisdk.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * Error toasts and the small device and file helpers the screens share.
 */
public class ErrorToast {

    private static boolean supported;

    public static void show(Context context, int msgId) {
        show(context, context.getString(msgId));
    }

    public static void show(Context context, String msg) {
        ToastUtils.showMessage(context, null, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Deletes the file; a null path or a missing file is left alone.
     */
    public static void removeFile(String path) {
        if (null != path) {
            new File(path).delete();
        }
    }

    /**
     * Whether the editor can use its full preview: Android 4.3 or later (hardware encoding) on a
     * device that is not low on memory.
     */
    public static boolean isDeviceSupported(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !am.isLowRamDevice());
    }

    /**
     * A new id for a view, unique in the app.
     */
    public static int generateId() {
        return View.generateViewId();
    }

    public static View getDecorView(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Snaps a sensor angle to 0, 90, 180 or 270. Away from an unknown previous value, the angle
     * must pass the 45-degree border by 10 more degrees before the result changes, so a phone
     * held near a border does not flip back and forth.
     */
    public static int smoothRotation(int rotation, int previous) {
        boolean change = previous == OrientationEventListener.ORIENTATION_UNKNOWN;
        if (!change) {
            int dist = Math.abs(rotation - previous);
            dist = Math.min(dist, 360 - dist);
            change = dist >= 45 + 10;
        }
        return change ? ((rotation + 45) / 90 * 90) % 360 : previous;
    }

    /**
     * The screen's rotation in degrees.
     */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Opens the system settings page of the app with the given package name.
     */
    public static void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A camera capability the camera screen keeps from one session to the next.
     */
    public static boolean isSupported() {
        return supported;
    }

    public static void setSupported(boolean value) {
        supported = value;
    }
}
