package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The colour picker of the text picture screen: 8 swatches a row in portrait, 12 in the wider
 * landscape strip.
 */
public class ExtColorPicker extends ColorPicker {

	public ExtColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLandscape(boolean landscape) {
		columns = landscape ? 12 : 8;
		invalidate();
	}
}
