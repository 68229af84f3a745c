package com.rd.xpkuisdk.managers;

/**
 * The editor's sound holder, let go when the editor closes. Nothing in this code registers with
 * it, so unregister has nothing to drop.
 */
public class SoundManager {

    private static SoundManager instance = new SoundManager();

    public static SoundManager getInstance() {
        return instance;
    }

    public void unregister() {
    }
}
