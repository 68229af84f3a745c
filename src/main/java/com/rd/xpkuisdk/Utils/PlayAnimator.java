/*
 * Plays a one-off pop on a view: it grows from 60% to full size around its centre while fading in
 * from 30% to full opacity, over the platform's short animation time.
 */
package com.rd.xpkuisdk.Utils;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

/**
 * The short pop of the play/pause icon when playback starts.
 */
public class PlayAnimator {

    public static void start(Context context, View view) {
        AnimationSet set = new AnimationSet(true);
        // Both pivots are RELATIVE_TO_SELF 0.5, so the view grows about its own centre rather than
        // its top-left corner.
        set.addAnimation(new ScaleAnimation(0.6f, 1f, 0.6f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(0.3f, 1f));
        set.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        view.startAnimation(set);
    }
}
