package com.rd.xpkuisdk.manager;

import android.text.TextUtils;

import java.io.File;

/**
 * Knows where downloaded fonts live: the font with code C is the file C.ttf in the font folder,
 * a setting ({@link #setFontDir(String)}).
 */
public class FontManager {

    private static String fontDir;

    public static void setFontDir(String dir) {
        fontDir = dir;
    }

    /**
     * The file the font with this code is kept in, whether downloaded or not; null without a font
     * folder or code.
     */
    public static File getFontFile(String fontCode) {
        if (TextUtils.isEmpty(fontDir) || TextUtils.isEmpty(fontCode)) {
            return null;
        }
        return new File(fontDir, fontCode + ".ttf");
    }

    private static FontManager instance = new FontManager();

    public static FontManager getInstance() {
        return instance;
    }

    /**
     * Path of the downloaded font with this code, or null when it is not there.
     */
    public String getFontPath(String fontCode) {
        File file = getFontFile(fontCode);
        return (null != file && file.exists()) ? file.getAbsolutePath() : null;
    }
}
