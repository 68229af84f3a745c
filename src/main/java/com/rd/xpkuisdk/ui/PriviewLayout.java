package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Container of a drag preview. While the preview is shown it takes every touch, also one that
 * began on a child, and hands it to the DraggedView inside it.
 */
public class PriviewLayout extends FrameLayout {

    private boolean previewVisible;

    public PriviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreviewVisible(boolean visible) {
        previewVisible = visible;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return previewVisible || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!previewVisible) {
            return super.onTouchEvent(event);
        }
        DraggedView dragged = findDraggedView(this);
        if (null != dragged) {
            int[] own = new int[2];
            int[] target = new int[2];
            getLocationOnScreen(own);
            dragged.getLocationOnScreen(target);
            MotionEvent copy = MotionEvent.obtain(event);
            copy.offsetLocation(own[0] - target[0], own[1] - target[1]);
            dragged.onTouchEvent(copy);
            copy.recycle();
        }
        return true;
    }

    private static DraggedView findDraggedView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof DraggedView) {
                return (DraggedView) child;
            }
            if (child instanceof ViewGroup) {
                DraggedView found = findDraggedView((ViewGroup) child);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }
}
