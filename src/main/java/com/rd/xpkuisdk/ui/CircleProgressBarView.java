/*
 * Draws a ring-shaped progress indicator. setProgress clamps and stores a percentage, then asks
 * for a redraw. onDraw paints a full grey ring, then an arc clockwise from the top that sweeps
 * that share of 360 degrees.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round download progress of a grid cell (styles, fonts): a grey ring with an arc over the share
 * done.
 */
public class CircleProgressBarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircleProgressBarView(Context context) {
        this(context, null);
    }

    public CircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Percent done, 0 to 100.
     */
    public void setProgress(int progress) {
        // Values outside 0..100 are clamped, so -5 shows an empty ring and 150 a full one.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the smaller side, at least 2 px; a 60 px view gets a 6 px
        // stroke.
        float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 10f);
        paint.setStrokeWidth(stroke);
        // Insetting the oval by the stroke width keeps the stroke, which is centred on the oval,
        // inside the view.
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.GRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0xFF, 0x8C, 0x00));
        // The arc starts at -90 degrees, the top of the circle; 25 percent sweeps 90 degrees.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
    }
}
