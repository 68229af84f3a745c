package com.rd.xpkuisdk.crop2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rd.lib.utils.CoreUtils;

/**
 * Crop frame over a video or picture preview. The content (its bounds, in media pixels) is fitted
 * into the view; the crop is a rectangle inside it, in the same media pixels. Dragging inside the
 * crop moves it; once enableCrop is called, dragging a corner resizes it, kept to a ratio in square
 * or fixed-ratio mode. A tap reports onPlayToggle. Changes made by the user are reported, changes
 * made through the setters are not. While locked the crop does not follow the finger.
 */
public class CropView extends View {
	public interface CropListener {
		void onPlayToggle();

		/** The user moved or resized the crop. */
		void onCropChanged();

		/** A finger went down on the crop. */
		default void onCropTouch() {
		}

		/** The finger that moved the crop was lifted. */
		default void onCropRelease() {
		}
	}

	private static final int DRAG_NONE = 0, DRAG_MOVE = 1, DRAG_LEFT_TOP = 2, DRAG_RIGHT_TOP = 3,
			DRAG_LEFT_BOTTOM = 4, DRAG_RIGHT_BOTTOM = 5;

	private final RectF bounds = new RectF();
	private final RectF crop = new RectF();
	/** Width / height kept while resizing; 0 is free. */
	private float ratio;
	private int margin;
	private float scale = 1, offsetX, offsetY;
	private boolean resizable, locked;
	private Bitmap overlay;
	private String hint;
	private CropListener listener;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop = CoreUtils.dpToPixel(16);
	private int drag = DRAG_NONE;
	private boolean moved;
	private float downX, downY, lastX, lastY;

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCropListener(CropListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the content bounds and the crop (an empty or missing crop is the whole content); margin
	 * is the space in px kept free around the content.
	 */
	public void setCropBounds(RectF crop, RectF bounds, int margin) {
		this.bounds.set(bounds);
		this.margin = margin;
		updateLayout();
		setCropRect(null == crop || crop.isEmpty() ? bounds : crop);
	}

	/**
	 * Fits the content into the view again, after the view or the content changed size.
	 */
	public void updateLayout() {
		float w = getWidth() - 2 * margin, h = getHeight() - 2 * margin;
		if (bounds.isEmpty() || w <= 0 || h <= 0) {
			scale = 1;
			offsetX = offsetY = 0;
		} else {
			scale = Math.min(w / bounds.width(), h / bounds.height());
			offsetX = margin + (w - bounds.width() * scale) / 2 - bounds.left * scale;
			offsetY = margin + (h - bounds.height() * scale) / 2 - bounds.top * scale;
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateLayout();
	}

	public RectF getCropRect() {
		return new RectF(crop);
	}

	public RectF getContentRect() {
		return new RectF(bounds);
	}

	/**
	 * Sets the crop, moved and cut to lie within the content.
	 */
	public void setCropRect(RectF rect) {
		crop.set(rect);
		crop.intersect(bounds);
		invalidate();
	}

	/**
	 * Centers the largest crop of the mode's ratio (1:1 in free mode) in the content.
	 */
	public void centerCrop() {
		float r = ratio > 0 ? ratio : 1;
		float w = bounds.width(), h = w / r;
		if (h > bounds.height()) {
			h = bounds.height();
			w = h * r;
		}
		crop.set(bounds.centerX() - w / 2, bounds.centerY() - h / 2, bounds.centerX() + w / 2,
				bounds.centerY() + h / 2);
		invalidate();
	}

	/**
	 * Drawn in the middle of the view, e.g. a play or pause sign; null removes it.
	 */
	public void setOverlayBitmap(Bitmap bitmap) {
		overlay = bitmap;
		invalidate();
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * Lets the corners resize the crop.
	 */
	public void enableCrop() {
		resizable = true;
		invalidate();
	}

	/**
	 * Text shown in the crop.
	 */
	public void setHint(String hint) {
		this.hint = hint;
		invalidate();
	}

	public void setSquareMode() {
		setFixedRatio(1, 1);
	}

	/**
	 * Keeps the crop at width : height, taking the largest such rectangle inside the current crop.
	 */
	public void setFixedRatio(int width, int height) {
		ratio = (float) width / height;
		float w = crop.width(), h = w / ratio;
		if (h > crop.height()) {
			h = crop.height();
			w = h * ratio;
		}
		float cx = crop.centerX(), cy = crop.centerY();
		crop.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
		invalidate();
	}

	public void setFreeMode() {
		ratio = 0;
	}

	private float toViewX(float x) {
		return x * scale + offsetX;
	}

	private float toViewY(float y) {
		return y * scale + offsetY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float l = toViewX(crop.left), t = toViewY(crop.top), r = toViewX(crop.right), b = toViewY(crop.bottom);
		if (!bounds.isEmpty() && !crop.isEmpty()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x99000000);
			float bl = toViewX(bounds.left), bt = toViewY(bounds.top), br = toViewX(bounds.right), bb = toViewY(bounds.bottom);
			canvas.drawRect(bl, bt, br, t, paint);
			canvas.drawRect(bl, b, br, bb, paint);
			canvas.drawRect(bl, t, l, b, paint);
			canvas.drawRect(r, t, br, b, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(CoreUtils.dpToPixel(2));
			paint.setColor(Color.WHITE);
			canvas.drawRect(l, t, r, b, paint);
			if (resizable) {
				paint.setStyle(Paint.Style.FILL);
				float s = touchSlop / 3f;
				canvas.drawRect(l - s, t - s, l + s, t + s, paint);
				canvas.drawRect(r - s, t - s, r + s, t + s, paint);
				canvas.drawRect(l - s, b - s, l + s, b + s, paint);
				canvas.drawRect(r - s, b - s, r + s, b + s, paint);
			}
		}
		if (null != overlay) {
			canvas.drawBitmap(overlay, (getWidth() - overlay.getWidth()) / 2f, (getHeight() - overlay.getHeight()) / 2f, null);
		} else if (!TextUtils.isEmpty(hint) && !crop.isEmpty()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setTextSize(CoreUtils.dpToPixel(14));
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(hint, (l + r) / 2, (t + b) / 2, paint);
		}
	}

	private int dragAt(float x, float y) {
		float l = toViewX(crop.left), t = toViewY(crop.top), r = toViewX(crop.right), b = toViewY(crop.bottom);
		if (resizable) {
			boolean nearL = Math.abs(x - l) < touchSlop, nearR = Math.abs(x - r) < touchSlop;
			boolean nearT = Math.abs(y - t) < touchSlop, nearB = Math.abs(y - b) < touchSlop;
			if (nearL && nearT)
				return DRAG_LEFT_TOP;
			if (nearR && nearT)
				return DRAG_RIGHT_TOP;
			if (nearL && nearB)
				return DRAG_LEFT_BOTTOM;
			if (nearR && nearB)
				return DRAG_RIGHT_BOTTOM;
		}
		return x > l && x < r && y > t && y < b ? DRAG_MOVE : DRAG_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			moved = false;
			drag = dragAt(x, y);
			if (drag != DRAG_NONE && null != listener) {
				listener.onCropTouch();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!moved && Math.abs(x - downX) < touchSlop && Math.abs(y - downY) < touchSlop) {
				break;
			}
			moved = true;
			if (drag != DRAG_NONE && !locked && scale > 0) {
				dragBy((x - lastX) / scale, (y - lastY) / scale);
				if (null != listener) {
					listener.onCropChanged();
				}
			}
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				if (null != listener) {
					listener.onPlayToggle();
				}
			} else if (drag != DRAG_NONE && null != listener) {
				listener.onCropRelease();
			}
			drag = DRAG_NONE;
			break;
		case MotionEvent.ACTION_CANCEL:
			drag = DRAG_NONE;
			break;
		}
		return true;
	}

	/**
	 * Moves the crop, or its dragged corner, by dx, dy media pixels within the content.
	 */
	private void dragBy(float dx, float dy) {
		if (drag == DRAG_MOVE) {
			dx = Math.max(bounds.left - crop.left, Math.min(bounds.right - crop.right, dx));
			dy = Math.max(bounds.top - crop.top, Math.min(bounds.bottom - crop.bottom, dy));
			crop.offset(dx, dy);
			invalidate();
			return;
		}
		float min = touchSlop * 2 / scale;
		boolean left = drag == DRAG_LEFT_TOP || drag == DRAG_LEFT_BOTTOM;
		boolean top = drag == DRAG_LEFT_TOP || drag == DRAG_RIGHT_TOP;
		// The corner opposite the dragged one stays.
		float fixedX = left ? crop.right : crop.left, fixedY = top ? crop.bottom : crop.top;
		float w = Math.max(min, crop.width() + (left ? -dx : dx));
		float h = Math.max(min, crop.height() + (top ? -dy : dy));
		w = Math.min(w, left ? fixedX - bounds.left : bounds.right - fixedX);
		h = Math.min(h, top ? fixedY - bounds.top : bounds.bottom - fixedY);
		if (ratio > 0) {
			if (w / h > ratio) {
				w = h * ratio;
			} else {
				h = w / ratio;
			}
		}
		crop.set(left ? fixedX - w : fixedX, top ? fixedY - h : fixedY, left ? fixedX : fixedX + w,
				top ? fixedY : fixedY + h);
		invalidate();
	}
}
