/*
 * Draws a pill-shaped track split into equal slots, one per speed label, with a one-slot marker
 * over the chosen slot. While a touch is down, dragX holds the clamped finger x and the marker is
 * drawn there. On lift, the slot under the finger becomes selectedIndex, dragX goes back to -1 and
 * the listener gets byUser true. setSelectedIndex instead clamps the index, redraws and reports
 * with byUser false.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.R;

/**
 * A row of the playback speeds 0.25x, 0.5x, 1x, 2x and 4x (indexes 0-4) with a marker on the
 * chosen one. The marker follows the finger and snaps to the nearest speed when let go.
 */
public class DragItemScrollView extends View {
	public interface OnSpeedSelectedListener {
		/** byUser is false when the index was set through setSelectedIndex. */
		void onSpeedSelected(boolean byUser, int index);
	}

	private static final String[] ITEMS = { "0.25x", "0.5x", "1x", "2x", "4x" };
	/**
	 * Starts on index 2, the 1x item.
	 */
	private int selectedIndex = 2;
	/** The marker's x while dragging, -1 otherwise. */
	private float dragX = -1;
	private OnSpeedSelectedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DragItemScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(CoreUtils.dpToPixel(14));
	}

	public void setOnSpeedSelectedListener(OnSpeedSelectedListener listener) {
		this.listener = listener;
	}

	public void setSelectedIndex(int index) {
		// Out-of-range indexes pick the first or last speed; the listener is called even when the
		// index does not change.
		selectedIndex = Math.max(0, Math.min(ITEMS.length - 1, index));
		invalidate();
		if (null != listener) {
			listener.onSpeedSelected(false, selectedIndex);
		}
	}

	private float centerOf(int index) {
		// Slot centre: on a 500 px view each slot is 100 px wide, so index 2 centres at 250.
		return getWidth() * (index + 0.5f) / ITEMS.length;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cy = getHeight() / 2f;
		paint.setColor(Color.GRAY);
		// A corner radius of half the height rounds both ends fully.
		canvas.drawRoundRect(0, 0, getWidth(), getHeight(), cy, cy, paint);
		float markerX = dragX >= 0 ? dragX : centerOf(selectedIndex);
		// Half a slot on each side of markerX, so the marker is exactly one slot wide.
		float half = getWidth() / (2f * ITEMS.length);
		paint.setColor(getResources().getColor(R.color.main_orange));
		canvas.drawRoundRect(markerX - half, 0, markerX + half, getHeight(), cy, cy, paint);
		paint.setColor(Color.WHITE);
		// Moves the baseline by the midpoint of ascent and descent so the labels sit vertically
		// centred on cy.
		float baseline = cy - (paint.descent() + paint.ascent()) / 2;
		for (int i = 0; i < ITEMS.length; i++) {
			canvas.drawText(ITEMS[i], centerOf(i), baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a laid-out width there are no slots to map a touch to, so the gesture is
		// declined.
		if (getWidth() <= 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Clamped between the first and last slot centres so the marker never leaves the
			// track.
			dragX = Math.max(centerOf(0), Math.min(centerOf(ITEMS.length - 1), event.getX()));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// Snaps by slot: on a 500 px view, lifting at x=320 gives 320*5/500 = 3, the 2x item;
			// touches past either end are clamped.
			int index = Math.max(0, Math.min(ITEMS.length - 1, (int) (event.getX() * ITEMS.length / getWidth())));
			dragX = -1;
			selectedIndex = index;
			invalidate();
			if (null != listener) {
				listener.onSpeedSelected(true, index);
			}
			break;
		// A cancel drops the drag without changing the selection or calling the listener.
		case MotionEvent.ACTION_CANCEL:
			dragX = -1;
			invalidate();
			break;
		}
		return true;
	}
}
