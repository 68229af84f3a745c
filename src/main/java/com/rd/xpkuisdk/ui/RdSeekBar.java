package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar that marks points of the timeline, such as where one clip ends and the next begins.
 */
public class RdSeekBar extends SeekBar {

    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] range;

    public RdSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setColor(0xffffffff);
        markPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Marks these progress values; null clears the marks.
     */
    public void setRange(int[] range) {
        this.range = range;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = getMax();
        if (null == range || max <= 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float center = getHeight() / 2f;
        float half = getHeight() / 4f;
        for (int value : range) {
            if (value > 0 && value < max) {
                float x = getPaddingLeft() + (float) value / max * width;
                canvas.drawLine(x, center - half, x, center + half, markPaint);
            }
        }
    }
}
