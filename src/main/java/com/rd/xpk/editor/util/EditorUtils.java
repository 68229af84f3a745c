/*
 * Static helpers shared by the editor. init records the app context, whether the app is debuggable
 * and a log path provider. isLowEndDevice, isLogEnabled and getLogPath read those fields and
 * return defaults until init has run. The other methods stand alone: the app key from manifest
 * meta-data, SDK level checks, a file's MIME type, a bitmap sample size and the APK file size.
 */
package com.rd.xpk.editor.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

public class EditorUtils {

    private static LogPathProvider logPathProvider;

    private static boolean logEnabled;

    private static boolean appDebuggable;

    private static Context appContext;

    /**
     * Name of the host app's manifest meta-data that holds its key for the engine.
     */
    public static final String APP_KEY = "com.rd.xpk.APP_KEY";

    public static void init(Context context, boolean logEnabled,
                            LogPathProvider logPathProvider) {
        EditorUtils.logPathProvider = logPathProvider;
        // Keeps the application context and not the caller's, so a short-lived activity is not
        // held by this static field.
        appContext = context.getApplicationContext();
        appDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        // Logging turns on only when it is requested and the app is debuggable.
        if (logEnabled) {
            EditorUtils.logEnabled = appDebuggable;
        } else {
            EditorUtils.logEnabled = false;
        }
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public static boolean isAppDebuggable() {
        return appDebuggable;
    }

    /**
     * @return the key the host app declares in its manifest meta-data, or null
     */
    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Null when the manifest has no meta-data or the package lookup fails.
            return info.metaData == null ? null : info.metaData.getString(APP_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Low-RAM devices, as the system reports them once init has run.
     */
    public static boolean isLowEndDevice() {
        if (appContext == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // False below KitKat, the level where isLowRamDevice became available.
        return am != null && isAtLeastKitKat() && am.isLowRamDevice();
    }

    public static String getLogPath() {
        if (logPathProvider != null) {
            return logPathProvider.getFileLogPath();
        }
        return null;
    }

    public static boolean isAtLeastJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


    private static String getExtension(File file) {
        if (file == null || !file.exists() || file.isDirectory()) {
            return null;
        }
        String name = file.getName();
        // A name that is empty or ends in a dot has no extension; lowercasing with Locale.US
        // avoids locale-specific case rules.
        if ("".equals(name) || name.endsWith(".")) {
            return null;
        }
        int dotIndex = name.lastIndexOf(".");
        if (dotIndex == -1) {
            return null;
        }
        return name.substring(dotIndex + 1).toLowerCase(Locale.US);
    }

    public static String getMimeType(String path) {
        File file = new File(path);
        String extension = getExtension(file);
        if (extension == null) {
            return "file/*";
        }

        String type = MimeTypes.getMimeType(extension);
        if (!TextUtils.isEmpty(type)) {
            return type;
        }
        return "file/*";
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Starts from the smaller of the rounded side ratios, then raises the factor while the
        // sampled image still has more than twice the requested pixels; e.g. 4000x3000 for
        // 1000x750 gives 4, since 12M/16 = 750K stays under the 1.5M cap. Images no larger than
        // requested get 1.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Supplies the file path for logs; getLogPath returns null when no provider is set.
     */
    public static interface LogPathProvider {
        public String getFileLogPath();
    }


    /**
     * Size in bytes of the installed APK as a decimal string, or "0" if any step throws.
     */
    public static String getApkSize(Context c) {
        try {
            PackageManager manager = c.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(c.getPackageName(), 0);
            String apkpath = info.publicSourceDir;
            File file = new File(apkpath);
            return file.length() + "";
        } catch (Exception e) {
            return "0";
        }

    }


}
