package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.rd.recorder.ICameraZoomHandler;

/**
 * Touch layer over the camera preview: a horizontal fling is a swipe, a single tap asks for focus
 * at that point, and a pinch goes to the zoom handler.
 */
public class GlTouchView extends View {

    public interface TouchListener {
        void onSwipeLeft();

        void onSwipeRight();

        void onFocusTap(MotionEvent event);
    }

    private TouchListener touchListener;
    private ICameraZoomHandler zoomHandler;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public GlTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (null != touchListener) {
                    touchListener.onFocusTap(e);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a mostly horizontal one-finger fling counts as a swipe.
                if (null == touchListener || null == e1 || scaleDetector.isInProgress()
                        || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                if (e2.getX() < e1.getX()) {
                    touchListener.onSwipeLeft();
                } else {
                    touchListener.onSwipeRight();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // A step the handler does not use is carried on to the next one.
                return null != zoomHandler && zoomHandler.onScale(detector.getScaleFactor());
            }
        });
    }

    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    public void setZoomHandler(ICameraZoomHandler handler) {
        zoomHandler = handler;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
