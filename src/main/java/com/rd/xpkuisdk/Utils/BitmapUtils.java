package com.rd.xpkuisdk.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap making, scaling and saving.
 */
public class BitmapUtils {

    /**
     * The bitmap at the given size, or null when there is none or the size is empty.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (null == bitmap || width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Draws the drawable over a transparent bitmap of the given size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the bitmap to path as PNG (png true, keeps transparency) or as JPEG.
     */
    public static void saveBitmap(Bitmap bitmap, String path, boolean png) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            ErrorLogger.log("saveBitmap " + path + ": " + e.getMessage());
        }
    }
}
