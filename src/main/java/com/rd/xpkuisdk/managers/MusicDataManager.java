package com.rd.xpkuisdk.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.rd.xpkuisdk.model.DownloadMusicInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The songs downloaded from the web music page. It is kept in the app's preferences: init loads
 * it, addDownloadedMusic saves it. A song whose file is gone counts as not downloaded.
 */
public class MusicDataManager {

    private static final String PREFS_NAME = "music_downloads";
    private static final String KEY_MUSICS = "musics";

    private static MusicDataManager instance = new MusicDataManager();

    public static MusicDataManager getInstance() {
        return instance;
    }

    private final ArrayList<DownloadMusicInfo> musics = new ArrayList<DownloadMusicInfo>();
    private SharedPreferences prefs;

    /**
     * Loads the saved songs unless they are already loaded.
     */
    public synchronized void init(Context context) {
        if (null != prefs) {
            return;
        }
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        musics.clear();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_MUSICS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                DownloadMusicInfo info = new DownloadMusicInfo();
                info.setId(obj.getLong("id"));
                info.setUrl(obj.optString("url"));
                info.setLocalPath(obj.optString("localPath"));
                info.setAuthor(obj.optString("author"));
                info.setName(obj.optString("name"));
                info.setDuration(obj.optLong("duration"));
                musics.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the loaded songs; the saved ones stay and the next init loads them again.
     */
    public synchronized void release() {
        musics.clear();
        prefs = null;
    }

    /**
     * Records a finished download, replacing an older one with the same id, and saves.
     */
    public synchronized void addDownloadedMusic(long id, String url, String localPath, String author,
                                                String title, long duration) {
        for (int i = musics.size() - 1; i >= 0; i--) {
            if (musics.get(i).getId() == id) {
                musics.remove(i);
            }
        }
        DownloadMusicInfo info = new DownloadMusicInfo();
        info.setId(id);
        info.setUrl(url);
        info.setLocalPath(localPath);
        info.setAuthor(author);
        info.setName(title);
        info.setDuration(duration);
        musics.add(info);
        if (null != prefs) {
            JSONArray array = new JSONArray();
            try {
                for (DownloadMusicInfo m : musics) {
                    array.put(new JSONObject().put("id", m.getId()).put("url", m.getUrl())
                            .put("localPath", m.getLocalPath()).put("author", m.getAuthor())
                            .put("name", m.getName()).put("duration", m.getDuration()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            prefs.edit().putString(KEY_MUSICS, array.toString()).apply();
        }
    }

    /**
     * The ids of the songs on disk, comma separated ("" when none), for the page to mark them.
     */
    public synchronized String getMusicIds() {
        StringBuilder ids = new StringBuilder();
        for (DownloadMusicInfo m : musics) {
            m.checkExists();
            if (m.isDownloaded()) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(m.getId());
            }
        }
        return ids.toString();
    }

    /**
     * The downloaded song with this id, or null when there is none or its file is gone.
     */
    public synchronized DownloadMusicInfo getMusicInfo(String id) {
        long mid;
        try {
            mid = Long.parseLong(id);
        } catch (NumberFormatException e) {
            return null;
        }
        for (DownloadMusicInfo m : musics) {
            if (m.getId() == mid) {
                m.checkExists();
                return m.isDownloaded() ? m : null;
            }
        }
        return null;
    }
}
