package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The background music trim bar of the editor's music panel.
 */
public class ExpRangeSeekBarMusic extends ExpRangeSeekBarBaidu {

    public ExpRangeSeekBarMusic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
