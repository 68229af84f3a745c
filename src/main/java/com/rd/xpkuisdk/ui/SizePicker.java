package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rd.lib.utils.CoreUtils;

/**
 * Ruler of sticker sizes that the size TimeLine scrolls: a position is the scroll offset in px
 * from the ruler's start, each tick one size step further.
 */
public class SizePicker extends View {
    private static final float MIN_SIZE = 0.5f;
    private static final float MAX_SIZE = 3.0f;
    private static final float STEP = 0.05f;
    private final int tickSpace = CoreUtils.dpToPixel(8);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SizePicker(Context context) {
        this(context, null);
    }

    public SizePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
    }

    private int steps() {
        return Math.round((MAX_SIZE - MIN_SIZE) / STEP);
    }

    /**
     * Width of the ruler in px.
     */
    public int getPickerWidth() {
        return steps() * tickSpace;
    }

    /**
     * Position of the tick nearest to size; sizes outside the ruler go to its ends.
     */
    public int indexOfSize(float size) {
        int step = Math.round((size - MIN_SIZE) / STEP);
        return Math.max(0, Math.min(steps(), step)) * tickSpace;
    }

    /**
     * The size at a position, snapped to its tick: [0] the size to apply, [1] the value to show.
     */
    public double[] getSizeValues(int position) {
        int step = Math.max(0, Math.min(steps(), Math.round(position / (float) tickSpace)));
        double size = MIN_SIZE + step * (double) STEP;
        return new double[]{size, size};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        for (int i = 0; i <= steps(); i++) {
            int x = i * tickSpace;
            // every tenth tick (each 0.5 of size) is drawn full height
            int top = i % 10 == 0 ? 0 : h / 2;
            canvas.drawLine(x, top, x, h, paint);
        }
    }
}
