package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.rd.lib.utils.CoreUtils;

/**
 * GridView that can be pulled up to 60 dp past its ends and springs back on release.
 */
public class BounceGridView extends GridView {
	private final int maxOverScroll = CoreUtils.dpToPixel(60);

	public BounceGridView(Context context) {
		super(context);
	}

	public BounceGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
				maxOverScroll, isTouchEvent);
	}
}
