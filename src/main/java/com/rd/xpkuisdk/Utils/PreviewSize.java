package com.rd.xpkuisdk.Utils;

/**
 * The editor's preview size in pixels, as laid out last.
 */
public class PreviewSize {

    private static int width, height;

    public static void setSize(int width, int height) {
        PreviewSize.width = width;
        PreviewSize.height = height;
    }
}
