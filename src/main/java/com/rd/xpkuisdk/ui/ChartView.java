package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.model.CropKeyFrame;

/**
 * Time chart of the vertical crop: x is the clip time, y where the crop lies (top to bottom).
 * Key frames are kept by time and drawn as a curve with dots, with a line at the play position.
 * In Auto mode the crop follows the key frames; in Hand mode the crop the user steers is recorded
 * while the clip plays. Dragging on the chart seeks, a tap on a dot picks that key frame.
 */
public class ChartView extends View {
	public enum Mode {
		Hand, Auto
	}

	public interface OnChartListener {
		void onKeyFrameClick(int time);

		void onSeekTo(int time);

		void onStartTracking();
	}

	private final SparseArray<CropKeyFrame> keyFrames = new SparseArray<CropKeyFrame>();
	private CropKeyFrame defaultKeyFrame;
	private Mode mode = Mode.Auto;
	private int duration;
	private int progress;
	/** Time of the last recorded key frame in Hand mode. */
	private int lastHandTime;
	private OnChartListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop = CoreUtils.dpToPixel(12);
	private float downX;

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(CoreUtils.dpToPixel(2));
	}

	public void setOnChartListener(OnChartListener listener) {
		this.listener = listener;
	}

	/**
	 * The key frames by time; the default key frame is not among them.
	 */
	public SparseArray<CropKeyFrame> getKeyFrames() {
		return keyFrames;
	}

	/**
	 * The crop at time: the key frame there, else the line between the key frames around it, the
	 * nearest one outside them, or the default key frame when there are none. Null without any.
	 */
	public CropKeyFrame getKeyFrame(int time) {
		int size = keyFrames.size();
		if (size == 0) {
			return null == defaultKeyFrame ? null
					: new CropKeyFrame(time, defaultKeyFrame.getRect(), defaultKeyFrame.getValue());
		}
		CropKeyFrame exact = keyFrames.get(time);
		if (null != exact) {
			return exact;
		}
		CropKeyFrame first = keyFrames.valueAt(0);
		CropKeyFrame last = keyFrames.valueAt(size - 1);
		if (time < first.getTime()) {
			return new CropKeyFrame(time, first.getRect(), first.getValue());
		}
		if (time > last.getTime()) {
			return new CropKeyFrame(time, last.getRect(), last.getValue());
		}
		for (int i = 1; i < size; i++) {
			CropKeyFrame next = keyFrames.valueAt(i);
			if (next.getTime() > time) {
				CropKeyFrame prev = keyFrames.valueAt(i - 1);
				float f = (float) (time - prev.getTime()) / (next.getTime() - prev.getTime());
				RectF a = prev.getRect(), b = next.getRect();
				RectF rect = new RectF(a.left + (b.left - a.left) * f, a.top + (b.top - a.top) * f,
						a.right + (b.right - a.right) * f, a.bottom + (b.bottom - a.bottom) * f);
				return new CropKeyFrame(time, rect, prev.getValue() + (next.getValue() - prev.getValue()) * f);
			}
		}
		return last;
	}

	/**
	 * The user set the crop at time: it becomes a key frame, and the crop is recorded from here on
	 * while the clip plays (Hand mode).
	 */
	public void updateKeyFrame(int time, RectF rect, double value) {
		keyFrames.put(time, new CropKeyFrame(time, rect, value));
		lastHandTime = time;
		mode = Mode.Hand;
		invalidate();
	}

	/**
	 * Records the crop at time while playing in Hand mode; older key frames since the last recorded
	 * one give way.
	 */
	public void addHandKeyFrame(int time, RectF rect, double value) {
		for (int i = keyFrames.size() - 1; i >= 0; i--) {
			int t = keyFrames.keyAt(i);
			if (t > lastHandTime && t < time) {
				keyFrames.removeAt(i);
			}
		}
		keyFrames.put(time, new CropKeyFrame(time, rect, value));
		lastHandTime = time;
		progress = time;
		invalidate();
	}

	/**
	 * The crop used while there are no key frames.
	 */
	public void setDefaultKeyFrame(RectF rect, double value) {
		defaultKeyFrame = new CropKeyFrame(0, rect, value);
		invalidate();
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * false ends recording the user's crop (back to Auto), true starts it (Hand).
	 */
	public void setEditable(boolean editable) {
		mode = editable ? Mode.Hand : Mode.Auto;
	}

	public void setProgress(int time) {
		progress = time;
		invalidate();
	}

	/**
	 * The clip played to its end.
	 */
	public void complete() {
		setProgress(duration);
	}

	public void setDuration(int duration) {
		this.duration = duration;
		invalidate();
	}

	private float xOf(int time) {
		return duration > 0 ? (float) getWidth() * time / duration : 0;
	}

	private float yOf(double value) {
		double v = Double.isNaN(value) ? 0 : Math.max(0, Math.min(1, value));
		return (float) (v * getHeight());
	}

	private int timeOf(float x) {
		return getWidth() > 0 ? (int) (Math.max(0, Math.min(1, x / getWidth())) * duration) : 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.GRAY);
		canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, paint);
		paint.setColor(Color.WHITE);
		int size = keyFrames.size();
		for (int i = 0; i < size; i++) {
			CropKeyFrame frame = keyFrames.valueAt(i);
			float x = xOf(frame.getTime()), y = yOf(frame.getValue());
			if (i > 0) {
				CropKeyFrame prev = keyFrames.valueAt(i - 1);
				canvas.drawLine(xOf(prev.getTime()), yOf(prev.getValue()), x, y, paint);
			}
			canvas.drawCircle(x, y, touchSlop / 3f, paint);
		}
		paint.setColor(mode == Mode.Hand ? Color.RED : Color.YELLOW);
		canvas.drawLine(xOf(progress), 0, xOf(progress), getHeight(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			if (null != listener) {
				listener.onStartTracking();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			setProgress(timeOf(x));
			if (null != listener) {
				listener.onSeekTo(progress);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(x - downX) < touchSlop) {
				for (int i = 0; i < keyFrames.size(); i++) {
					int time = keyFrames.keyAt(i);
					if (Math.abs(xOf(time) - x) < touchSlop) {
						setProgress(time);
						if (null != listener) {
							listener.onKeyFrameClick(time);
						}
						return true;
					}
				}
			}
			setProgress(timeOf(x));
			if (null != listener) {
				listener.onSeekTo(progress);
			}
			break;
		}
		return true;
	}
}
