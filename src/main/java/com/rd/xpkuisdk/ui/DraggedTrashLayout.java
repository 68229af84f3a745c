package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The trash area shown while a clip is dragged in the sort list; a clip let go over it is
 * deleted.
 */
public class DraggedTrashLayout extends LinearLayout {

	public DraggedTrashLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * True when the trash shows and the screen point x, y lies on it.
	 */
	public boolean isOver(int x, int y) {
		if (getVisibility() != VISIBLE || !isShown()) {
			return false;
		}
		int[] location = new int[2];
		getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight()).contains(x, y);
	}
}
