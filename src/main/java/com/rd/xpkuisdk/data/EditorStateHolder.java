package com.rd.xpkuisdk.data;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.Utils.FileUtils2;
import com.rd.xpkuisdk.manager.FontManager;
import com.rd.xpkuisdk.model.FontItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Editor state shared by the screens: the typefaces loaded from font files, and the font list
 * fetched from the font server, whose address is a setting (UIConfiguration.fontUrl).
 */
public class EditorStateHolder {

    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * The typeface in the font file at path, loaded once; null when the file is missing or is not
     * a font.
     */
    public static Typeface getTypeface(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(path);
            if (null == typeface && new File(path).exists()) {
                try {
                    typeface = Typeface.createFromFile(path);
                    typefaces.put(path, typeface);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            return typeface;
        }
    }

    /**
     * Fetches the font list, {"code":200,"data":[{"name":code,"caption":url},...]}. Each font's
     * path is its file in FontManager's font folder. Null when no address is set, the server
     * cannot be reached or answers with an error.
     */
    public static ArrayList<FontItem> getFontList() {
        String fontListUrl = XpkSdk.getXpksdkService().getUiConfiguration().fontUrl;
        if (TextUtils.isEmpty(fontListUrl)) {
            return null;
        }
        String json = FileUtils2.httpGet(fontListUrl);
        if (null == json) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.getInt("code") != 200) {
                return null;
            }
            JSONArray array = obj.getJSONArray("data");
            ArrayList<FontItem> list = new ArrayList<FontItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                FontItem font = new FontItem();
                font.fontId = item.optString("name");
                font.url = item.optString("caption");
                File file = FontManager.getFontFile(font.fontId);
                font.path = null != file ? file.getAbsolutePath() : null;
                list.add(font);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Drops the loaded typefaces.
     */
    public static void clear() {
        synchronized (typefaces) {
            typefaces.clear();
        }
    }
}
