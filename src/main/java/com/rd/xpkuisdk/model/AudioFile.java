package com.rd.xpkuisdk.model;

import android.text.TextUtils;

/**
 * Mutable audio file record. isAudioFile and getIndexLetter derive values from the path and
 * titleKey.
 */
public class AudioFile {

    private int id;

    private String title;

    private String titleKey;

    private String path;

    private String artist;

    private boolean downloaded;

    private long duration;

    /**
     * @return the album
     */
    public String getAlbum() {
        return album;
    }

    /**
     * @param albumName the album to set
     */
    public void setAlbum(String albumName) {
        this.album = albumName;
    }

    // Album
    private String album;

    /**
     * Matched as a raw, case-sensitive suffix with no dot. "song.MP3" is rejected, while "xwav" is
     * accepted.
     */
    public static final String[] AUDIO_EXTENSIONS = {"aac", "mp3", "mp2", "amr", "ogg", "ac3",
            "wmv", "wma", "wav"};

    /**
     * Null or empty input returns false.
     */
    public static boolean isAudioFile(String file) {
        boolean result = false;
        if (!TextUtils.isEmpty(file)) {
            for (String ext : AUDIO_EXTENSIONS) {
                if (file.endsWith(ext)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @param downloaded the downloaded flag to set
     */
    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * @return the duration
     */
    public long getDuration() {
        return duration;
    }

    /**
     * @param duration to set
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * @return the artist
     */
    public String getArtist() {
        return artist;
    }

    /**
     * @param artist the artist to set
     */
    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * @return identity
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        // Never returns null. A null or empty title yields "".
        return TextUtils.isEmpty(title) == false ? title : "";
    }

    /**
     * @param title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the titleKey
     */
    public String getTitleKey() {
        return titleKey;
    }

    /**
     * @param titleKey to set
     */
    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    /**
     * @return the path of the audio file
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

    // The asset the file was copied from
    private String assetPath;

    /**
     * @param assetPath the asset path to set
     */
    public void setAssetPath(String assetPath) {
        this.assetPath = assetPath;
    }

    /**
     * return the index letter of the audio file
     */
    public char getIndexLetter() {
        // Null or empty titleKey gives '*'. Digits, symbols before 'A' and characters between 'Z'
        // and 'a' give '*'. Characters above 'z' and non-ASCII letters such as 'é' give '#'.
        // Letters return uppercase, so 'b' gives 'B'.
        if (!TextUtils.isEmpty(titleKey)) {
            char upperC = Character.toUpperCase(getTitleKey().charAt(0));
            char lowerC = Character.toLowerCase(getTitleKey().charAt(0));
            if (upperC < 'A' || (upperC > 'Z' && lowerC < 'a')) {
                return '*';
            } else if (upperC > 'Z') {
                return '#';
            }
            return upperC;
        } else {
            return '*';
        }
    }

    @Override
    public String toString() {
        return String.format("Title:%s,title key:%s,path:%s", title, titleKey, path);
    }
}
