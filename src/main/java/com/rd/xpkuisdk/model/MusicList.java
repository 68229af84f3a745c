/*
 * Builds a named music list from JSON, creating one download entry per item and starting each
 * download during construction.
 */
package com.rd.xpkuisdk.model;

import com.rd.http.MD5;
import com.rd.xpkuisdk.Utils.PathUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicList implements Serializable {

    private String name;

    private ArrayList<DownloadMusicInfo> musics;

    public MusicList(JSONObject jo) throws JSONException {
        // Throws JSONException when name or musiclist is absent. The list stays null when the
        // array is empty.
        name = jo.getString("name");
        JSONArray ja = jo.getJSONArray("musiclist");
        if (null != ja) {
            int len = ja.length();
            if (len > 0) {
                musics = new ArrayList<DownloadMusicInfo>();
                StringBuffer sfd = new StringBuffer();
                for (int i = 0; i < len; i++) {
                    JSONObject jm = ja.getJSONObject(i);
                    DownloadMusicInfo downloadMusicInfo = new DownloadMusicInfo();
                    downloadMusicInfo.setUrl(jm.optString("url"));
                    downloadMusicInfo.setName(jm.optString("name"));
                    // times is read in seconds and stored in milliseconds, so 180 becomes 180000.
                    // A missing value gives 0.
                    int times = jm.optInt("times");
                    downloadMusicInfo.setDuration(times * 1000);
                    // The buffer is reused across items, so it is reset before each path is built:
                    // music directory, slash, MD5 of the url, then .mp3.
                    sfd.setLength(0);
                    sfd.append(PathUtils.getMusicDir());
                    sfd.append("/");
                    sfd.append(MD5.getMD5(downloadMusicInfo.getUrl()));
                    sfd.append(".mp3");
                    downloadMusicInfo.setLocalPath(sfd.toString());
                    // Runs for each item as soon as that item is parsed, before the rest of the
                    // list is read.
                    downloadMusicInfo.startDownload();
                    musics.add(downloadMusicInfo);
                }
            }
        }
    }


    public String getName() {
        return name;
    }

    public ArrayList<DownloadMusicInfo> getMusics() {
        return musics;
    }

}
