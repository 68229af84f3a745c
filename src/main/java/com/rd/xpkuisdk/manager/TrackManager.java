package com.rd.xpkuisdk.manager;

import android.text.TextUtils;

import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.Utils.FileUtils2;
import com.rd.xpkuisdk.model.ClipInfo;

import java.util.ArrayList;

/**
 * Keeps the subtitle/special style list and fetches the style list JSON from the style server.
 * The server address is a setting: UIConfiguration.styleUrl.
 */
public class TrackManager {

    private static TrackManager instance = new TrackManager();

    public static TrackManager getInstance() {
        return instance;
    }

    private final ArrayList<ClipInfo> styles = new ArrayList<ClipInfo>();
    private String cachedJson;
    private long lastFetchTime;

    /**
     * The style list JSON, fetched once and then served from the cache until clearCache. Null when
     * no address is set, the server answers other than 200 or cannot be reached.
     */
    public synchronized String fetchStyleJson() {
        String styleUrl = XpkSdk.getXpksdkService().getUiConfiguration().styleUrl;
        if (null == cachedJson && !TextUtils.isEmpty(styleUrl)) {
            cachedJson = FileUtils2.httpGet(styleUrl);
            if (null != cachedJson) {
                lastFetchTime = System.currentTimeMillis();
            }
        }
        return cachedJson;
    }

    /**
     * Time in ms of the last successful fetch, 0 when none.
     */
    public synchronized long getLastFetchTime() {
        return lastFetchTime;
    }

    /**
     * Drops the cached JSON, so the next fetchStyleJson asks the server again.
     */
    public synchronized void clearCache() {
        cachedJson = null;
    }

    /**
     * Replaces the styles with list.
     */
    public synchronized void setStyles(ArrayList<ClipInfo> list) {
        styles.clear();
        styles.addAll(list);
    }

    public synchronized ArrayList<ClipInfo> getStyles() {
        return new ArrayList<ClipInfo>(styles);
    }

    /**
     * The style with this id, or null.
     */
    public synchronized ClipInfo findStyle(int id) {
        for (ClipInfo info : styles) {
            if (info.id == id) {
                return info;
            }
        }
        return null;
    }

    /**
     * Drops the styles, the cached JSON and the fetch time.
     */
    public synchronized void clearAll() {
        styles.clear();
        cachedJson = null;
        lastFetchTime = 0;
    }
}
