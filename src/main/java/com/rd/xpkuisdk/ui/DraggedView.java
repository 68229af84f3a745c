package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image that follows the finger. When the finger is lifted with the image's centre above
 * the drag offset, the image is dropped (onDragDrop), otherwise the drag is cancelled
 * (onDragCancel); either way the image goes away. It can take over a drag that began on another
 * view: the PriviewLayout around it hands it the touches.
 */
public class DraggedView extends View {

    public interface DragCallback {
        void onDragCancel();

        void onDragDrop();
    }

    /**
     * Told, while the image follows the finger, how far the finger now is from where it began.
     */
    public interface PositionListener {
        void onDragMove(int xoff, int yoff);
    }

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private Bitmap bitmap;
    private int dragOffset;
    private DragCallback callback;
    private PositionListener positionListener;
    private boolean tracking;
    private float lastX;
    private float lastY;
    private float startX;
    private float startY;

    public DraggedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAlpha(0xcc);
    }

    public void setDragCallback(DragCallback callback) {
        this.callback = callback;
    }

    public void setPositionListener(PositionListener listener) {
        positionListener = listener;
    }

    /**
     * A drop happens when the image's centre is released above this y.
     */
    public void setDragOffset(int y) {
        dragOffset = y;
    }

    public void showAt(Bitmap bitmap, int left, int top, int right, int bottom) {
        this.bitmap = bitmap;
        rect.set(left, top, right, bottom);
        tracking = false;
        setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * Takes the image away without telling the callback.
     */
    public void reset() {
        bitmap = null;
        tracking = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null == bitmap) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    rect.offset(event.getX() - lastX, event.getY() - lastY);
                    invalidate();
                } else {
                    startX = event.getX();
                    startY = event.getY();
                }
                tracking = true;
                lastX = event.getX();
                lastY = event.getY();
                if (null != positionListener) {
                    positionListener.onDragMove((int) (lastX - startX), (int) (lastY - startY));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean drop = event.getActionMasked() == MotionEvent.ACTION_UP && rect.centerY() < dragOffset;
                bitmap = null;
                tracking = false;
                invalidate();
                if (null != callback) {
                    if (drop) {
                        callback.onDragDrop();
                    } else {
                        callback.onDragCancel();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (null != bitmap && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, rect, paint);
        }
    }
}
