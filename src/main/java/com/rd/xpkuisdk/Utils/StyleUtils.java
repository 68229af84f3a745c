package com.rd.xpkuisdk.Utils;

import android.util.SparseArray;

import com.rd.xpkuisdk.model.ClipInfo;
import com.rd.xpkuisdk.model.FontInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Helpers for the subtitle and special-effect styles.
 */
public class StyleUtils {

    /**
     * The kind of a style.
     */
    public enum Type {
        special
    }

    /**
     * Length in ms of a new word: a tenth of the usable video length, from 1 s to 3 s.
     */
    public static int computeGap(int length) {
        return Math.max(1000, Math.min(3000, length / 10));
    }

    /**
     * The frame showing at offset ms: the one with the latest time not after it, or null when
     * every frame starts later.
     */
    public static FontInfo findFontAt(int offset, SparseArray<FontInfo> frames) {
        FontInfo found = null;
        for (int i = 0; i < frames.size(); i++) {
            FontInfo frame = frames.valueAt(i);
            if (frame.time <= offset && (null == found || frame.time > found.time)) {
                found = frame;
            }
        }
        return found;
    }

    /**
     * Copies the style's icon, <name>.png from the icon pack, into the style's own folder, so it
     * stays when the pack is replaced. Nothing happens when the pack has no icon for it.
     */
    public static void copyIcon(File dir, ClipInfo info) {
        String pack = ExportFlags.getIconPath();
        File icon = new File(null != pack ? new File(pack) : new File(PathUtils.getStylePath(), "icon"), info.name + ".png");
        if (!icon.exists()) {
            return;
        }
        dir.mkdirs();
        try {
            InputStream in = new FileInputStream(icon);
            try {
                OutputStream out = new FileOutputStream(new File(dir, icon.getName()));
                try {
                    FileUtils2.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            ErrorLogger.log("copyIcon " + info.name + ": " + e.getMessage());
        }
    }

    /**
     * Whether both lists hold equal items in the same order.
     */
    public static boolean isSameList(List<?> a, List<?> b) {
        return null == a ? null == b : a.equals(b);
    }
}
