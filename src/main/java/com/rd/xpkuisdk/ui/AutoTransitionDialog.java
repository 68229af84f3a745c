package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A one-off hint next to a view: a rounded label with a text and an arrow pointing at the anchor.
 * Tapping the hint closes it and calls onFinish; so does a touch outside it when cancelable.
 */
public class AutoTransitionDialog {

    public interface AutoTransitionListener {
        void onFinish();
    }

    /**
     * @param anchor     the view the hint points at; nothing is shown while it is not attached
     * @param above      true puts the hint above the anchor, false below it
     * @param cancelable a touch outside the hint closes it too
     * @param distance   gap in dp between the anchor and the hint
     * @param arrow      draws the arrow
     * @param x          where the arrow points: pixels from the anchor's left, or, when negative,
     *                   that many pixels left of the anchor's centre
     * @param textRes    the hint's text
     * @param opacity    opacity of the label's background, 0..1
     */
    public static void show(View anchor, boolean above, boolean cancelable, int distance, boolean arrow,
                            double x, final AutoTransitionListener listener, int textRes, double opacity) {
        if (null == anchor || null == anchor.getWindowToken()) {
            return;
        }
        Context context = anchor.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        HintView hint = new HintView(context, context.getString(textRes), above, arrow, opacity, density);
        final PopupWindow window = new PopupWindow(hint, hint.width, hint.height);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(cancelable);
        window.setFocusable(false);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (null != listener) {
                    listener.onFinish();
                }
            }
        });
        hint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    window.dismiss();
                }
                return true;
            }
        });
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int pointX = (int) (x >= 0 ? x : anchor.getWidth() / 2 + x);
        int left = location[0] + pointX - hint.width / 2;
        int gap = (int) (distance * density);
        int top = above ? location[1] - gap - hint.height : location[1] + anchor.getHeight() + gap;
        window.showAtLocation(anchor, 0, Math.max(0, left), Math.max(0, top));
    }

    private static class HintView extends View {
        private final String text;
        private final boolean above;
        private final boolean arrow;
        private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int arrowSize;
        private final int margin;
        final int width;
        final int height;

        HintView(Context context, String text, boolean above, boolean arrow, double opacity, float density) {
            super(context);
            this.text = text;
            this.above = above;
            this.arrow = arrow;
            background.setColor(((int) (255 * Math.max(0, Math.min(1, opacity))) << 24) | 0x202020);
            textPaint.setColor(0xffffffff);
            textPaint.setTextSize(14 * density);
            arrowSize = (int) (8 * density);
            margin = (int) (10 * density);
            width = (int) textPaint.measureText(text) + 2 * margin;
            height = (int) (textPaint.getTextSize() + 2 * margin) + arrowSize;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float top = above ? 0 : arrowSize;
            float bottom = above ? height - arrowSize : height;
            canvas.drawRoundRect(new RectF(0, top, width, bottom), margin, margin, background);
            if (arrow) {
                Path path = new Path();
                float center = width / 2f;
                float base = above ? bottom : top;
                float tip = above ? height : 0;
                path.moveTo(center - arrowSize, base);
                path.lineTo(center + arrowSize, base);
                path.lineTo(center, tip);
                path.close();
                canvas.drawPath(path, background);
            }
            canvas.drawText(text, margin, top + margin + textPaint.getTextSize() * 0.8f, textPaint);
        }
    }
}
