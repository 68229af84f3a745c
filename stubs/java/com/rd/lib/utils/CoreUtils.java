// Stand-in replacement for the maker's separate library class com.rd.lib.utils.CoreUtils: screen
// metrics, unit conversion, API level checks, network state and asset copying.
package com.rd.lib.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CoreUtils {

    /**
     * The display metrics of the screen. No context is needed: the system resources carry them.
     */
    public static DisplayMetrics getMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    /**
     * dp converted to whole pixels with the screen density, rounded.
     */
    public static int dpToPixel(float dp) {
        return Math.round(dp * getMetrics().density);
    }

    /**
     * dp converted to whole pixels with the density of context.
     */
    public static int dip2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJELLY_BEAN_MR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * 0 without a connected network, 1 on Wi-Fi, 2 on any other network.
     */
    @SuppressWarnings("deprecation")
    public static int checkNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null != cm ? cm.getActiveNetworkInfo() : null;
        if (null == info || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /**
     * The byte length of asset, counted by reading it through.
     */
    public static long getAssetResourceLen(AssetManager assets, String asset) throws IOException {
        long len = 0;
        InputStream in = assets.open(asset);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                len += n;
            }
        } finally {
            in.close();
        }
        return len;
    }

    /**
     * Copies asset to the file at outPath, creating its folder. A failed copy leaves no file.
     */
    public static void assetRes2File(AssetManager assets, String asset, String outPath) throws IOException {
        File out = new File(outPath);
        File dir = out.getParentFile();
        if (null != dir) {
            dir.mkdirs();
        }
        InputStream in = assets.open(asset);
        try {
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    os.write(buffer, 0, n);
                }
            } finally {
                os.close();
            }
        } catch (IOException e) {
            out.delete();
            throw e;
        } finally {
            in.close();
        }
    }
}
