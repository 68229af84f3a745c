package com.rd.xpkuisdk.Utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK screens left open behind the editor, to be closed once the editor has taken over.
 */
public class ActivityStack {

    public static List<Activity> activities = new ArrayList<Activity>();

    /**
     * Finishes the listed screens that are still open and empties the list.
     */
    public static void clearPending() {
        if (null == activities) {
            return;
        }
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
