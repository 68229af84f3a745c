/*
 * A touch overlay for scrubbing a timeline. Horizontal drags move value across 0..maxValue in
 * proportion to the view width, report a separate offset, and draw the value as a time label near
 * the finger. A GestureDetector drives it: the first scroll only starts tracking, and later
 * scrolls call dragBy. A fling, finger-up or cancel ends tracking through stopTracking. A single
 * tap goes to the rectangle listener when it falls inside the hint box, otherwise to onSingleTap.
 * Listeners are held weakly, and setTrackEnabled both enables dragging and shows or hides the
 * view.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.Utils.TimeFormatter;

import java.lang.ref.WeakReference;

public class ProgressView extends View {

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The label defaults to the centre until a drag moves it.
        touchX = getWidth() / 2;
        touchY = getHeight() / 2;
    }

    private static final String TAG = ProgressView.class.getSimpleName();
    private int touchX = 0;
    private int touchY = 0;
    private int value;
    private int offsetValue;
    private Paint textPaint;
    private boolean enabled;
    private int maxValue;
    private GestureDetector gestureDetector;
    private WeakReference<OnProgressListener> listener;
    private WeakReference<OnRectClickListener> rectClickListener;
    private boolean tracking;
    private boolean showHint;
    private Drawable hintDrawable;
    private Rect hintBounds = new Rect();
    private TextPaint hintPaint;
    private int hintTextWidth;

    public ProgressView(Context context) {
        this(context, null, 0);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        value = 0;
        offsetValue = 0;
        tracking = false;
        enabled = false;
        showText = true;
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_19));
        textPaint.setColor(getResources().getColor(R.color.kxblue));

        gestureDetector = new GestureDetector(context, new ProgressGestureListener());

        hintDrawable = getResources().getDrawable(R.drawable.theme_title_preview_back);
        hintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        hintPaint.setColor(Color.WHITE);
        hintPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_10));
        hintTextWidth = Math.round(hintPaint.measureText("点击虚线框编辑"));
    }

    /**
     * 拖动时处理
     *
     * @param delta
     */
    private void dragBy(int delta) {
        // Example: width 1000, maxValue 60000, delta 25 gives +1500. Integer division means small
        // drags on wide views can round to no change.
        int newValue = value + delta * maxValue / getWidth();
        if (newValue != value) {
            if (newValue < 0) {
                newValue = 0;
            } else if (newValue > maxValue) {
                newValue = maxValue;
            }
            value = newValue;
            if (listener != null && listener.get() != null)
                listener.get().onValueChanged(value);
        }

        // The offset is scaled to ±10000 per full width, so delta 25 on width 1000 adds 250.
        // Unlike value, it is reported whenever it is non-zero, changed or not.
        int newOffsetValue = offsetValue + delta * 10000 / getWidth();
        if (newOffsetValue != 0) {
            if (newOffsetValue > 10000) {
                newOffsetValue = 10000;
            } else if (newOffsetValue < -10000) {
                newOffsetValue = -10000;
            }

            offsetValue = newOffsetValue;

            if (listener != null && listener.get() != null)
                listener.get().onOffsetChanged(offsetValue);
        }
        tracking = true;

        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public void setTrackEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled)
            this.setVisibility(View.VISIBLE);
        else
            this.setVisibility(View.GONE);
    }

    private boolean showText;

    /**
     * 设置显示文字
     *
     * @param showText
     */
    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bounds stay empty until setHintRect runs after layout, so nothing is drawn before then.
        if (showHint && !hintBounds.isEmpty()) {
            hintDrawable.setBounds(hintBounds);
            hintDrawable.draw(canvas);
            // Centres the hint text horizontally, with its descent touching the bottom edge.
            canvas.drawText("点击虚线框编辑", (getWidth() - hintTextWidth) / 2, getHeight() - hintPaint.descent(), hintPaint);
        }
        if (showText) {
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));
            if (tracking) {
                String valueText = TimeFormatter.format(value, true, true);
                int fontWidth = (int) textPaint.measureText(valueText);
                // The label sits 100 px above the finger, clamped to the edges. The clamped touchX
                // is written back into the field.
                int y = touchY - 100;
                if (y < 100)
                    y = 100;
                else if (touchY > getHeight())
                    y = getHeight() - 100;
                if (touchX < 100)
                    touchX = 100;
                else if (touchX > getWidth())
                    touchX = getWidth() - 100;
                canvas.drawText(valueText, touchX - fontWidth / 2, y, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always consumes the event so the whole gesture arrives here. ACTION_UP or ACTION_CANCEL
        // ends tracking and resets the offset even when the detector reported nothing.
        gestureDetector.onTouchEvent(event);
        // Always consumes the event so that the whole gesture arrives here. UP and CANCEL end
        // tracking and reset the offset even if the detector reported nothing.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (tracking)
                stopTracking();
            offsetValue = 0;
        }
        return true;
    }

    private void stopTracking() {
        if (listener != null && listener.get() != null) {
            listener.get().onStopTrack();
        }
        tracking = false;
        invalidate();
    }

    private class ProgressGestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // While disabled, scrolls are consumed but change nothing.
            if (enabled) {
                if (!tracking) {
                    if (listener != null && listener.get() != null) {
                        listener.get().onStartTrack();
                    }
                    tracking = true;
                } else {
                    touchX = (int) e2.getX();
                    touchY = (int) e2.getY();
                    // distanceX is the previous x minus the current x, so negating it makes a
                    // rightward drag positive.
                    int dis = (int) -distanceX;
                    dragBy(dis);
                }

                invalidate();
                return true;
            } else {
                return true;
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Runs during ACTION_UP before onTouchEvent's own check, so onStopTrack fires only
            // once. It fires even when no drag had started.
            stopTracking();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (showHint && hintBounds.contains(Math.round(e.getX()), Math.round(e.getY()))
                    && rectClickListener != null && rectClickListener.get() != null) {
                // Passes a copy so the listener cannot change hintBounds.
                Rect bounds = Rect.unflattenFromString(hintBounds.flattenToString());
                rectClickListener.get().onRectClick(ProgressView.this, bounds);
            } else {
                if (listener != null && listener.get() != null) {
                    listener.get().onSingleTap();
                }
            }
            return false;
        }
    }

    public void setHintRect(boolean show, RectF rectF) {
        showHint = show;
        if (rectF != null) {
            // rectF holds fractions of the current size. Example: 0.1 to 0.9 on width 1000 gives
            // 100 to 900. Before layout the size is 0, so the bounds come out empty.
            hintBounds.set(Math.round(rectF.left * getWidth()),
                    Math.round(rectF.top * getHeight()),
                    Math.round(rectF.right * getWidth()),
                    Math.round(rectF.bottom * getHeight()));
        }
        // postInvalidate, so this can be called from a non-UI thread.
        postInvalidate();
    }

    public void setOnProgressListener(OnProgressListener listenerl) {
        // Held weakly, so the caller must keep its own reference or callbacks stop.
        this.listener = new WeakReference<>(listenerl);
    }

    public void setOnRectClickListener(OnRectClickListener listener) {
        this.rectClickListener = new WeakReference<>(listener);
    }

    public interface OnProgressListener {
        void onSingleTap();

        void onStartTrack();

        void onValueChanged(int progress);

        void onStopTrack();

        void onOffsetChanged(int offset);
    }

    public interface OnRectClickListener {
        void onRectClick(View view, Rect rect);
    }

}
