/*
 * One shared instance keeps a weak reference to a single activity, so holding it does not stop
 * that activity from being garbage collected.
 */
package com.rd.xpkuisdk.managers;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the music activity it serves from init until release.
 */
public class ActivityTracker {

    private static ActivityTracker instance = new ActivityTracker();

    public static ActivityTracker getInstance() {
        return instance;
    }

    private WeakReference<Activity> activity;

    /**
     * Replaces any activity set before.
     */
    public void init(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    public void release() {
        activity = null;
    }
}
