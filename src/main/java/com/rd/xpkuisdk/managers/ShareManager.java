package com.rd.xpkuisdk.managers;

/**
 * Holds the editor activity it serves from register until clear.
 */
public class ShareManager extends ActivityHolder {

    private static ShareManager instance = new ShareManager();

    public static ShareManager getInstance() {
        return instance;
    }
}
