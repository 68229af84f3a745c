/*
 * Draws a fixed table of colour swatches in a grid with columns cells per row, and turns a lifted
 * touch into a swatch index. onDraw and onTouchEvent both derive cell sizes from the view size,
 * columns and rows(), so a tap lands on the swatch drawn under it. The picked index is kept in
 * checkedPosition, framed on the next draw, and sent with its colour to the listener.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A palette of colour swatches in rows; a tap picks one, which gets a frame and is reported with
 * its position.
 */
public class ColorPicker extends View {
	/**
	 * 0 is white and 23 black, the defaults of the text picture's text and background.
	 */
	protected static final int[] COLORS = { 0xffffffff, 0xffc8c8c8, 0xff8c8c8c, 0xffe53935, 0xfffb8c00, 0xfffdd835,
			0xffc0ca33, 0xff43a047, 0xff00897b, 0xff00acc1, 0xff039be5, 0xff1e88e5, 0xff3949ab, 0xff8e24aa,
			0xffd81b60, 0xfff48fb1, 0xff6d4c41, 0xff827717, 0xff1a237e, 0xff7f0000, 0xff1b5e20, 0xff424242,
			0xff212121, 0xff000000 };
	/**
	 * Protected so a subclass can change the row width; rows() and the cell sizes follow it on the
	 * next draw.
	 */
	protected int columns = 8;
	/**
	 * -1 means no swatch is framed.
	 */
	private int checkedPosition = -1;
	private OnColorChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface OnColorChangedListener {
		void onColorChanged(int color, int position);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Frames the swatch at position without reporting it.
	 */
	public void setCheckedPosition(int position) {
		checkedPosition = position;
		invalidate();
	}

	private int rows() {
		// Ceiling division: 24 colours give 3 rows at 8 columns and 2 rows at 12 columns.
		return (COLORS.length + columns - 1) / columns;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = (float) getWidth() / columns;
		float h = (float) getHeight() / rows();
		// Each swatch is inset by an eighth of the smaller cell side, which leaves room for the
		// frame.
		float gap = Math.min(w, h) / 8;
		for (int i = 0; i < COLORS.length; i++) {
			float left = (i % columns) * w;
			float top = (i / columns) * h;
			if (i == checkedPosition) {
				// The frame fills the whole cell beneath the inset swatch; a white swatch gets a
				// grey frame so the frame stays visible.
				paint.setColor(COLORS[i] == Color.WHITE ? Color.GRAY : Color.WHITE);
				canvas.drawRect(left, top, left + w, top + h, paint);
			}
			paint.setColor(COLORS[i]);
			canvas.drawRect(left + gap, top + gap, left + w - gap, top + h - gap, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
			// The touch x is scaled to a column: on a 400 px wide view with 8 columns, x=130 gives
			// column 2.
			int column = (int) (event.getX() * columns / getWidth());
			int row = (int) (event.getY() * rows() / getHeight());
			int position = row * columns + column;
			// Rejects touches outside the view and cells past the last colour.
			if (column >= 0 && column < columns && row >= 0 && position < COLORS.length) {
				setCheckedPosition(position);
				if (null != listener) {
					listener.onColorChanged(COLORS[position], position);
				}
			}
		}
		// Taking every event keeps the gesture on this view, so the UP arrives here.
		return true;
	}
}
