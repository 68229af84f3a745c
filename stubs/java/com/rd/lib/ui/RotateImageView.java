// Stand-in replacement for the maker's separate library class com.rd.lib.ui.RotateImageView.
package com.rd.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that turns against the device orientation, so its picture stays upright.
 */
public class RotateImageView extends ImageView implements Rotatable {

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int degree) {
        setRotation(-(degree % 360));
    }
}
