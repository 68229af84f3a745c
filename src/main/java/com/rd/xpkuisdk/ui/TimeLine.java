package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

/**
 * Horizontal scale picker: its child scrolls under a fixed centre mark, and the value text is
 * drawn above the mark. The child gets getPaddingValue() pixels of margin on each side, so its
 * start and end can reach the mark; the scroll x is then the child x under the mark.
 */
public class TimeLine extends TimelineHorizontalScrollView {

    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String valueText;

    public TimeLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        markPaint.setColor(0xffff9800);
        markPaint.setStrokeWidth(2 * density);
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Scrolls so that x of the child sits under the mark; byApp is handed to the ScrollListener.
     */
    public void setSizeValue(int x, boolean byApp) {
        scrollToPosition(x, byApp);
    }

    public void setValueText(String text) {
        valueText = text;
        invalidate();
    }

    /**
     * Half the width this view fills, its parent's (known before this view is first laid out):
     * the margin the child needs on each side.
     */
    public int getPaddingValue() {
        return ((View) getParent()).getWidth() / 2;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float center = getScrollX() + getWidth() / 2f;
        canvas.drawLine(center, 0, center, getHeight(), markPaint);
        if (null != valueText) {
            canvas.drawText(valueText, center, textPaint.getTextSize(), textPaint);
        }
    }
}
