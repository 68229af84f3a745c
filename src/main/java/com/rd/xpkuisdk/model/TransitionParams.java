package com.rd.xpkuisdk.model;

/**
 * What a transition type shows in the lists: its icon and its name, given as text or as a string
 * resource (titleRes, 0 when the name is text), plus its timing (duration, direction).
 */
public class TransitionParams {
    private final int duration;
    private final int dir;
    private final int icon;
    private String name;
    private final String description;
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
     * The name the type is matched by, also after the type list is rebuilt.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }
}
