package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The trim bar of a music list row, in ms: two handles choose the range, and the playing position
 * of the file is shown inside it.
 */
public class ExpRangeSeekBarBaidu extends RangeSeekBarBaidu<Long> {

    public ExpRangeSeekBarBaidu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The XML constructor sets up nothing; the real range comes once the track is known.
        init(0L, 10000L, context);
        enableRangeMode();
    }

    /**
     * @param positionMs the playing position in the file, in ms
     */
    public void setProgress(int positionMs) {
        setSlideProgress(positionMs - getSelectedMinValue().intValue());
    }
}
