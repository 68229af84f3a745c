package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of the bucket popup. In landscape the popup opens at the anchor, and setOffset moves the
 * rows aside so they do not cover it.
 */
public class BucketListView extends ListView {

	public BucketListView(Context context) {
		super(context);
	}

	public BucketListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Moves the rows x px right and y px down inside the list.
	 */
	public void setOffset(int x, int y) {
		setPadding(x, y, getPaddingRight(), getPaddingBottom());
	}
}
