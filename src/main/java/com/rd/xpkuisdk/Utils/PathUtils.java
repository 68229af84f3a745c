package com.rd.xpkuisdk.Utils;

import android.content.Context;
import android.os.Environment;

import com.rd.lib.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The SDK's folders and new file names. Its own files live under a root in the app's external
 * files folder (internal files folder when there is no external storage), set by initialize;
 * camera pictures and recordings go to the shared DCIM/Camera folder. Folders are created when
 * asked for.
 */
public class PathUtils {

    private static File root;
    private static final Set<String> issued = new HashSet<String>();

    public static void initialize(Context context) {
        File dir = context.getExternalFilesDir(null);
        root = null != dir ? dir : context.getFilesDir();
    }

    private static File root() {
        if (null == root) {
            throw new IllegalStateException("PathUtils.initialize was not called");
        }
        return root;
    }

    private static String dir(String name) {
        File dir = new File(root(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getMusicDir() {
        return dir("music");
    }

    public static String getStylePath() {
        return dir("style");
    }

    public static String getThemePath() {
        return dir("theme");
    }

    public static String getDoodlePath() {
        return dir("doodle");
    }

    public static String getImageCachePath() {
        return dir("imagecache");
    }

    /**
     * Where the camera saves pictures and recordings.
     */
    public static String getOutputDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Where an asset is copied to: root/dir/name, or root/name for an empty dir.
     */
    public static String getAssetCachePath(String dir, String name) {
        return new File(new File(root(), dir), name).getAbsolutePath();
    }

    /**
     * A new file name in dir: prefix_yyyyMMdd_HHmmss.ext, with _1, _2... added when that file
     * exists or the name was already handed out. The file itself is not created.
     */
    public static synchronized String newFilePath(String dir, String prefix, String ext) {
        ensureDirectory(new File(dir));
        String base = prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, base + "." + ext);
        for (int i = 1; file.exists() || issued.contains(file.getAbsolutePath()); i++) {
            file = new File(dir, base + "_" + i + "." + ext);
        }
        issued.add(file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /**
     * A new file name in the temp folder.
     */
    public static String getTempFilePath(String prefix, String ext) {
        return newFilePath(dir("temp"), prefix, ext);
    }

    /**
     * A new .mp4 name in the temp folder, for exports that have no save folder.
     */
    public static String newTempPath() {
        return getTempFilePath("VIDEO", "mp4");
    }

    /**
     * A new .mp4 name for a camera recording.
     */
    public static String newRecordPath() {
        return newFilePath(getOutputDir(), "VIDEO", "mp4");
    }

    public static void ensureDirectory(File dir) {
        dir.mkdirs();
    }

    public static boolean fileExists(String path) {
        return null != path && new File(path).exists();
    }

    /**
     * Deletes everything inside root/name; the folder stays.
     */
    public static void clearDirectory(String name) {
        File[] children = new File(root(), name).listFiles();
        if (null != children) {
            for (File child : children) {
                FileUtils.deleteAll(child);
            }
        }
    }
}
