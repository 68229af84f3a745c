package com.rd.xpkuisdk.managers;

import android.app.Activity;

import com.rd.xpkuisdk.model.ApngTransitionInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The APNG transitions the editor offers besides its built-in ones, kept for the activity that
 * registered.
 */
public class ApngTransitionRegistry {

    private static ApngTransitionRegistry instance = new ApngTransitionRegistry();

    public static ApngTransitionRegistry getInstance() {
        return instance;
    }

    private final ArrayList<ApngTransitionInfo> list = new ArrayList<ApngTransitionInfo>();
    private WeakReference<Activity> activity;

    public void register(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    public ArrayList<ApngTransitionInfo> getList() {
        return list;
    }

    /**
     * Drops the list and the activity.
     */
    public void clear() {
        list.clear();
        activity = null;
    }
}
