package com.rd.xpkuisdk.model;

/**
 * An APNG transition that ApngTransitionRegistry lists: its id, title and animation file.
 */
public class ApngTransitionInfo {
    private String id;
    private String title;
    private String apngPath;

    public ApngTransitionInfo(String id, String title, String apngPath) {
        this.id = id;
        this.title = title;
        this.apngPath = apngPath;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getApngPath() {
        return apngPath;
    }
}
