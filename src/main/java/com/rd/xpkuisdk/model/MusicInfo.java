/*
 * Serializable wrapper around one downloadable music entry and a download count kept as text.
 */
package com.rd.xpkuisdk.model;

import java.io.Serializable;

public class MusicInfo implements Serializable {

    private int type = 0;

    private DownloadMusicInfo mInfo;

    private String downloadCount;

    public DownloadMusicInfo getInfo() {
        return mInfo;
    }

    public void setInfo(DownloadMusicInfo info) {
        this.mInfo = info;
    }

    public void setDownloadCount(String count) {
        this.downloadCount = count;
    }

    @Override
    public String toString() {
        // Calls toString on the info, so setInfo must first have been given a non-null value.
        return "MyMusicInfo [type=" + type + ", mInfo=" + mInfo.toString() + ", downtimes=" + downloadCount + "]";
    }

}
