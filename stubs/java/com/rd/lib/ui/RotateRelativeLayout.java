// Stand-in replacement for the maker's separate library class com.rd.lib.ui.RotateRelativeLayout.
package com.rd.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that turns, with its children, against the device orientation.
 */
public class RotateRelativeLayout extends RelativeLayout implements Rotatable {

    public RotateRelativeLayout(Context context) {
        super(context);
    }

    public RotateRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int degree) {
        setRotation(-(degree % 360));
    }
}
