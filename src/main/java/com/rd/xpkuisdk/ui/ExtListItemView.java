package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Thumbnail of a clip in the sort list; getBitmap gives what it shows, for the dragged copy.
 */
public class ExtListItemView extends ImageView {

	public ExtListItemView(Context context) {
		super(context);
	}

	public ExtListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The view as drawn now, at its size; null before it is laid out.
	 */
	public Bitmap getBitmap() {
		if (getWidth() <= 0 || getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}
}
