package com.rd.xpkuisdk.web;

/**
 * What a singer's page calls on the app, as window.android in its script.
 */
public interface IJSSinger {
    /**
     * Picks a song that was downloaded before.
     */
    void SelectedMusic(String id, String downloadUrl);

    /**
     * Downloads a song.
     */
    void DowningMusic(String url, String id, long n, String songName, String author);

    void DetailsInfo(String remid);

    void FansListJump(String remid);
}
