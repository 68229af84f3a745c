package com.rd.xpkuisdk.model;

/**
 * What a BaseTransition shows and builds with: timing, icon, and its title, either a string
 * resource (titleRes) or, when titleRes is 0, the name.
 */
public class TransitionParams {
    private int duration;
    private int dir;
    private int icon;
    private String name;
    private String description;
    private int titleRes;

    public TransitionParams(int duration, int dir, int icon, String name, String description) {
        this.duration = duration;
        this.dir = dir;
        this.icon = icon;
        this.name = name;
        this.description = description;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * The name the transition is matched by, also after the type list is rebuilt.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 0 when the title is the name.
     */
    public int getTitleRes() {
        return titleRes;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }
}
