package com.rd.xpk.editor.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * MIME types of the media file extensions the editor takes in.
 */
public class MimeTypes {
    private static final HashMap<String, String> TYPES = new HashMap<String, String>();

    static {
        add("video/mp4", "mp4", "m4v");
        add("video/3gpp", "3gp", "3gpp");
        add("video/quicktime", "mov");
        add("video/x-matroska", "mkv");
        add("video/webm", "webm");
        add("video/mp2ts", "ts");
        add("audio/mpeg", "mp3");
        add("audio/mp4", "m4a");
        add("audio/aac", "aac");
        add("audio/x-wav", "wav");
        add("audio/ogg", "ogg");
        add("audio/flac", "flac");
        add("audio/amr", "amr");
        add("image/jpeg", "jpg", "jpeg");
        add("image/png", "png");
        add("image/webp", "webp");
        add("image/gif", "gif");
        add("image/bmp", "bmp");
    }

    private static void add(String type, String... extensions) {
        for (String extension : extensions) {
            TYPES.put(extension, type);
        }
    }

    /**
     * @return the type of the extension (without dot), "file/*" when it is empty, null when unknown
     */
    public static String getMimeType(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return "file/*";
        }
        return TYPES.get(extension.toLowerCase(Locale.US));
    }
}
