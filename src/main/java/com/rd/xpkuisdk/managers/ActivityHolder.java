package com.rd.xpkuisdk.managers;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the editor activity it serves from register until clear.
 */
public class ActivityHolder {

    private WeakReference<Activity> activity;

    public void register(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    public void clear() {
        activity = null;
    }
}
