/*
 * Turns a SeekBar upright by giving the superclass swapped measure specs and sizes and drawing
 * through a rotated canvas, so the superclass still lays out and paints a horizontal bar. Touch
 * handling is its own instead: trackTouch maps the finger's height to progress. The listener hears
 * start on down, each changed value during the drag, and stop on up or cancel.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright, its maximum at the top. Only the user's drags are reported, to the
 * FactorChangeListener; setProgress reports nothing.
 */
public class VerticalSeekBar extends SeekBar {

    public interface FactorChangeListener {
        void onFactorStart();

        void onFactorChanged(int factor);

        void onFactorStop();
    }

    private FactorChangeListener factorChangeListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFactorChangeListener(FactorChangeListener listener) {
        factorChangeListener = listener;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures a horizontal bar whose length comes from this view's height
        // spec; the measured size is then swapped back. Example: specs of 40 wide and 300 high
        // give a 300x40 bar, reported as 40x300.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass gets the swapped size, so its track runs along this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 and then translating by -height maps the bar's point (x, y) to (y,
        // height - x). Its left end, progress 0, lands at the bottom, and its right end lands at
        // the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The drawing follows the width and height swapped in onSizeChanged.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes nothing and reports nothing, so its touches go to other views.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (null != factorChangeListener) {
                    factorChangeListener.onFactorStart();
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackTouch(event);
                if (null != factorChangeListener) {
                    factorChangeListener.onFactorStop();
                }
                break;
        }
        // Every gesture is consumed while the bar is enabled, and the superclass never sees it, so
        // only trackTouch sets progress from touches.
        return true;
    }

    /**
     * The touch height above the left padding (the bottom once rotated), as a share of the track,
     * gives the progress.
     */
    private void trackTouch(MotionEvent event) {
        // Once rotated, the left and right padding lie along the height. Example: height 300,
        // padding 10 each side, max 100. A touch at y=150 gives a track of 280 and fromBottom 140,
        // so progress is round(100*140/280) = 50.
        int track = getHeight() - getPaddingLeft() - getPaddingRight();
        float fromBottom = getHeight() - getPaddingLeft() - event.getY();
        // A zero or negative track would divide by zero, so progress falls to 0.
        int progress = track > 0 ? Math.round(getMax() * fromBottom / track) : 0;
        progress = Math.max(0, Math.min(getMax(), progress));
        // Moves that keep the same progress are not reported, so the listener hears only real
        // changes.
        if (progress != getProgress()) {
            setProgress(progress);
            if (null != factorChangeListener) {
                factorChangeListener.onFactorChanged(progress);
            }
        }
    }
}
