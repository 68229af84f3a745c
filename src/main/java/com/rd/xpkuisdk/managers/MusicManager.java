package com.rd.xpkuisdk.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.rd.xpkuisdk.model.HistoryItem;
import com.rd.xpkuisdk.model.MusicHistory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The history of music used in the editor, newest first, one entry per path. It is kept in the
 * app's preferences: init loads it, addHistory saves it.
 */
public class MusicManager {

    private static final String PREFS_NAME = "music_history";
    private static final String KEY_HISTORY = "history";

    private static MusicManager instance = new MusicManager();

    public static MusicManager getInstance() {
        return instance;
    }

    private final ArrayList<HistoryItem> history = new ArrayList<HistoryItem>();
    private SharedPreferences prefs;

    /**
     * Loads the saved history unless it is already loaded.
     */
    public synchronized void init(Context context) {
        if (null != prefs) {
            return;
        }
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        history.clear();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_HISTORY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                MusicHistory item = new MusicHistory();
                item.setPath(obj.getString("path"));
                item.setName(obj.optString("name"));
                item.setDuration(obj.optInt("duration"));
                history.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the track first in the history, dropping an older entry with the same path, and saves.
     */
    public synchronized void addHistory(String path, String name, long duration) {
        for (int i = history.size() - 1; i >= 0; i--) {
            if (history.get(i).getPath().equals(path)) {
                history.remove(i);
            }
        }
        MusicHistory item = new MusicHistory();
        item.setPath(path);
        item.setName(name);
        item.setDuration((int) duration);
        history.add(0, item);
        if (null != prefs) {
            JSONArray array = new JSONArray();
            try {
                for (HistoryItem h : history) {
                    array.put(new JSONObject().put("path", h.getPath()).put("name", h.getName())
                            .put("duration", h.getDuration()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            prefs.edit().putString(KEY_HISTORY, array.toString()).apply();
        }
    }

    public synchronized ArrayList<HistoryItem> getHistory() {
        return history;
    }

    /**
     * Drops the loaded history; the saved one stays and the next init loads it again.
     */
    public synchronized void clear() {
        history.clear();
        prefs = null;
    }
}
