package com.rd.xpkuisdk.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.model.ClipInfo;
import com.rd.xpkuisdk.model.FontInfo;
import com.rd.xpkuisdk.model.IntRange;
import com.rd.xpkuisdk.model.MediaSize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Keeps the style list and each style's download state in an SQLite table next to the styles
 * (PathUtils.getStylePath()), so downloaded styles are known again after a restart, and reads a
 * downloaded style's folder into its ClipInfo.
 */
public class SpecialManager {
    private static final String TABLE = "styles";
    private static SpecialManager instance;
    private SQLiteDatabase db;

    public static synchronized SpecialManager getInstance() {
        if (null == instance) {
            instance = new SpecialManager();
        }
        return instance;
    }

    private synchronized SQLiteDatabase open() {
        if (null == db || !db.isOpen()) {
            File dir = new File(PathUtils.getStylePath());
            dir.mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "styles.db"), null);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY, name TEXT, caption TEXT,"
                    + " timestamp INTEGER, downloaded INTEGER, localPath TEXT, position INTEGER)");
        }
        return db;
    }

    /**
     * The stored styles in list order; empty when none were saved.
     */
    public synchronized ArrayList<ClipInfo> getAllStyles() {
        ArrayList<ClipInfo> list = new ArrayList<ClipInfo>();
        Cursor c = open().query(TABLE, new String[]{"id", "name", "caption", "timestamp", "downloaded", "localPath", "position"},
                null, null, null, null, "position");
        try {
            while (c.moveToNext()) {
                ClipInfo info = new ClipInfo();
                info.id = c.getInt(0);
                info.name = c.getString(1);
                info.caption = c.getString(2);
                info.timestamp = c.getLong(3);
                info.downloaded = c.getInt(4) == 1;
                info.localPath = c.getString(5);
                info.position = c.getInt(6);
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * True when both describe the same version of one style (same id and timestamp).
     */
    public boolean isSameStyle(ClipInfo online, ClipInfo local) {
        return online.id == local.id && online.timestamp == local.timestamp;
    }

    /**
     * Replaces the stored list with styles.
     */
    public synchronized void saveStyles(ArrayList<ClipInfo> styles) {
        SQLiteDatabase database = open();
        database.beginTransaction();
        try {
            database.delete(TABLE, null, null);
            for (ClipInfo info : styles) {
                ContentValues values = new ContentValues();
                values.put("id", info.id);
                values.put("name", info.name);
                values.put("caption", info.caption);
                values.put("timestamp", info.timestamp);
                values.put("downloaded", info.downloaded ? 1 : 0);
                values.put("localPath", info.localPath);
                values.put("position", info.position);
                database.insert(TABLE, null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Fills info from the style folder dir, whose config.json reads:
     * {"styleName", "mode", "center": [x, y], "frames": [{"time": ms, "pic": file}, ...],
     * "segments": [[start, end], ...] (optional head/loop/tail), "loopLength" (default: last frame
     * time plus one frame), "text": {"id", "text", "color": "#RRGGBB", "font", "topLeft": [x, y],
     * "bottomRight": [x, y]} (text area as fractions of the image), "fontCode", "zoomFactor",
     * "stroke": {"color", "width"}, "templateType" (a name), "singleLine", "ninePatch": {"padding":
     * [l, t, r, b], "slice": [l, t, r, b], "verticalSpace"}}. False when there is no readable
     * config or no frame.
     */
    public boolean loadStyle(File dir, ClipInfo info) {
        try {
            InputStream in = new FileInputStream(new File(dir, "config.json"));
            byte[] data;
            try {
                data = new byte[in.available()];
                int n = 0;
                while (n < data.length) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
            } finally {
                in.close();
            }
            JSONObject config = new JSONObject(new String(data, "UTF-8"));
            info.styleName = config.optString("styleName", info.name);
            info.mode = config.optInt("mode");
            JSONArray center = config.optJSONArray("center");
            if (null != center) {
                info.center = new float[]{(float) center.getDouble(0), (float) center.getDouble(1)};
            }
            info.frames.clear();
            JSONArray frames = config.getJSONArray("frames");
            for (int i = 0; i < frames.length(); i++) {
                JSONObject frame = frames.getJSONObject(i);
                FontInfo fi = new FontInfo();
                fi.time = frame.getInt("time");
                fi.path = new File(dir, frame.getString("pic")).getAbsolutePath();
                info.frames.put(fi.time, fi);
            }
            if (info.frames.size() == 0) {
                return false;
            }
            info.segments.clear();
            JSONArray segments = config.optJSONArray("segments");
            for (int i = 0; null != segments && i < segments.length(); i++) {
                JSONArray seg = segments.getJSONArray(i);
                info.segments.add(new IntRange(seg.getInt(0), seg.getInt(1)));
            }
            int last = info.frames.keyAt(info.frames.size() - 1);
            int step = info.frames.size() > 1 ? info.frames.keyAt(1) - info.frames.keyAt(0) : 100;
            info.loopLength = config.optInt("loopLength", last + step);
            JSONObject text = config.optJSONObject("text");
            if (null != text) {
                info.setMediaSize(new MediaSize(text.optInt("id"), text.optString("text"),
                        Color.parseColor(text.optString("color", "#FFFFFF")), text.optString("font"),
                        fractions(text.optJSONArray("topLeft"), 0f), fractions(text.optJSONArray("bottomRight"), 1f)));
            }
            info.fontCode = config.optString("fontCode", null);
            info.zoomFactor = (float) config.optDouble("zoomFactor", 0);
            JSONObject stroke = config.optJSONObject("stroke");
            if (null != stroke) {
                info.strokeEnabled = 1;
                info.strokeColor = Color.parseColor(stroke.optString("color", "#000000"));
                info.strokeWidth = stroke.optInt("width", 2);
            }
            info.templateType = config.optString("templateType").hashCode();
            info.singleLine = config.optInt("singleLine");
            JSONObject nine = config.optJSONObject("ninePatch");
            if (null != nine) {
                info.ninePatch = 1;
                float[] padding = fractions(nine.optJSONArray("padding"), 0f);
                info.paddingLeft = (int) padding[0];
                info.paddingTop = (int) padding[1];
                info.paddingRight = (int) padding[2];
                info.paddingBottom = (int) padding[3];
                float[] slice = fractions(nine.optJSONArray("slice"), 0f);
                info.sliceLeft = slice[0];
                info.sliceTop = slice[1];
                info.sliceRight = slice[2];
                info.sliceBottom = slice[3];
                info.verticalSpace = nine.optInt("verticalSpace");
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The numbers of array, or four times def when it is missing.
     */
    private static float[] fractions(JSONArray array, float def) {
        float[] values = new float[]{def, def, def, def};
        for (int i = 0; null != array && i < array.length() && i < 4; i++) {
            values[i] = (float) array.optDouble(i, def);
        }
        return values;
    }
}
