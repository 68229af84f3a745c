package com.rd.xpkuisdk.model;

import android.text.TextUtils;

import java.io.File;

/**
 * One font of the font list: its code, the address it downloads from and the local file it lives
 * in once downloaded.
 */
public class FontItem {
    public String fontId;
    public String url;
    public String path;

    /**
     * True once the font file exists at path.
     */
    public boolean isDownloaded() {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}
