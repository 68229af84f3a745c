// Stand-in replacement for the maker's separate library class com.rd.lib.ui.ExtButton.
package com.rd.lib.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button that turns against the device orientation and can ignore clicks that follow the
 * previous one too closely.
 */
public class ExtButton extends Button implements Rotatable {

    private int repeatClickInterval;
    private long lastClickTime;

    public ExtButton(Context context) {
        super(context);
    }

    public ExtButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int degree) {
        setRotation(-(degree % 360));
    }

    /**
     * A click less than ms milliseconds after the last accepted one is dropped; 0 accepts all.
     */
    public void setRepeatClickIntervalTime(int ms) {
        repeatClickInterval = ms;
    }

    @Override
    public boolean performClick() {
        long now = SystemClock.uptimeMillis();
        if (repeatClickInterval > 0 && lastClickTime != 0 && now - lastClickTime < repeatClickInterval) {
            return false;
        }
        lastClickTime = now;
        return super.performClick();
    }
}
