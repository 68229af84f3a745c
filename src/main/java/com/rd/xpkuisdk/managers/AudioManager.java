package com.rd.xpkuisdk.managers;

/**
 * Holds the editor activity it serves from register until clear.
 */
public class AudioManager extends ActivityHolder {

    private static AudioManager instance = new AudioManager();

    public static AudioManager getInstance() {
        return instance;
    }
}
