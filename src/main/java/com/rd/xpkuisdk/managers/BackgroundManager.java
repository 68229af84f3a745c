package com.rd.xpkuisdk.managers;

/**
 * Holds the editor activity it serves from register until clear.
 */
public class BackgroundManager extends ActivityHolder {

    private static BackgroundManager instance = new BackgroundManager();

    public static BackgroundManager getInstance() {
        return instance;
    }
}
