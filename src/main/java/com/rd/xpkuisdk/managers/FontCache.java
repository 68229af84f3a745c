/*
 * Keeps the font list in memory and mirrors it to a JSON file. The first read loads the file, and
 * saveFonts replaces both the memory copy and the file. All public methods are synchronized on the
 * shared instance, so a load and a save never interleave.
 */
package com.rd.xpkuisdk.managers;

import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.model.FontItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The font list last fetched from the font server, kept in a file under the SDK's folder so it
 * survives a restart.
 */
public class FontCache {

    private static FontCache instance = new FontCache();

    public static FontCache getInstance() {
        return instance;
    }

    /**
     * Null until the file is loaded or saveFonts runs; once it is set, the file is not read again.
     */
    private ArrayList<FontItem> fonts;

    private static File file() {
        return new File(PathUtils.getAssetCachePath("fonts", "list.json"));
    }

    /**
     * The saved list; empty when none was ever saved.
     */
    public synchronized ArrayList<FontItem> getCachedFonts() {
        if (null == fonts && file().exists()) {
            try {
                // Reads the whole file in one go into a buffer sized by the file's length.
                byte[] data = new byte[(int) file().length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file()));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                // UTF-8 matches what saveFonts writes.
                JSONArray array = new JSONArray(new String(data, "UTF-8"));
                fonts = new ArrayList<FontItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    FontItem item = new FontItem();
                    // optString turns a missing key into an empty string instead of failing the
                    // entry.
                    item.fontId = obj.optString("fontId");
                    item.url = obj.optString("url");
                    item.path = obj.optString("path");
                    fonts.add(item);
                }
            } catch (IOException | JSONException e) {
                // If the array itself fails to parse, fonts stays null and the next call reads the
                // file again.
                e.printStackTrace();
            }
        }
        // Returns a copy, so callers can change the list without touching the cache.
        return null == fonts ? new ArrayList<FontItem>() : new ArrayList<FontItem>(fonts);
    }

    /**
     * The fonts usable offline: those of the saved list whose file is downloaded.
     */
    public synchronized ArrayList<FontItem> getDefaultFonts() {
        ArrayList<FontItem> list = new ArrayList<FontItem>();
        ArrayList<FontItem> cached = getCachedFonts();
        if (null != cached) {
            for (FontItem item : cached) {
                // Checks the disk on each call, so a deleted font file drops the font from the
                // result.
                if (item.isDownloaded()) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    public synchronized void saveFonts(ArrayList<FontItem> list) {
        // Memory is set before the write, so this process sees the new list even when writing the
        // file fails.
        fonts = new ArrayList<FontItem>(list);
        JSONArray array = new JSONArray();
        try {
            for (FontItem item : list) {
                array.put(new JSONObject().put("fontId", item.fontId).put("url", item.url).put("path", item.path));
            }
            File file = file();
            // Creates the cache folder on the first save.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(array.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
