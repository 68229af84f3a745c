package com.rd.xpkuisdk.model;

/**
 * Mutable track settings. No setter validates or clamps its value.
 */
public class TrackInfo {

    /**
     * @param name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param path to set
     */
    public void setPath(String path) {
        this.path = path;
    }


    private String name;
    private String path;

    private long startTime;

    /**
     * Defaults to 50, and setVolume stores any int unchanged.
     */
    private int volume = 50;

    /**
     * Trim bounds and startTime start at 0. Nothing enforces trimStart ≤ trimEnd.
     */
    private long trimStart = 0;

    private long trimEnd = 0;

    private boolean selected = false;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the selected flag
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @param selected the selected flag to set
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * @return the startTime
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @param startTime to set
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the volume
     */
    public int getVolume() {
        return volume;
    }

    /**
     * @param volume the volume to set
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * @return the trimStart
     */
    public long getTrimStart() {
        return trimStart;
    }

    /**
     * @param trimStart to set
     */
    public void setTrimStart(long trimStart) {
        this.trimStart = trimStart;
    }

    /**
     * @return the trimEnd
     */
    public long getTrimEnd() {
        return trimEnd;
    }

    /**
     * @param trimEnd the trimEnd to set
     */
    public void setTrimEnd(long trimEnd) {
        this.trimEnd = trimEnd;
    }

}
