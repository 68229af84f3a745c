package com.rd.xpkuisdk.managers;

/**
 * Holds the editor activity it serves from register until clear.
 */
public class ResourceManager extends ActivityHolder {

    private static ResourceManager instance = new ResourceManager();

    public static ResourceManager getInstance() {
        return instance;
    }
}
