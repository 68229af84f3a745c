/*
 * One shared instance keeps a weak reference to a single activity, so the registry never keeps a
 * closed activity alive.
 */
package com.rd.xpkuisdk.managers;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the editor activity it serves from register until unregister.
 */
public class EventRegistry {

    private static EventRegistry instance = new EventRegistry();

    public static EventRegistry getInstance() {
        return instance;
    }

    private WeakReference<Activity> activity;

    /**
     * A second register replaces the first.
     */
    public void register(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    public void unregister() {
        activity = null;
    }
}
