/*
 * A rotatable RelativeLayout that never intercepts its children's touches. Of the touches that
 * reach it, it consumes only those below the screen height minus its first child's visible height.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rd.lib.ui.RotateRelativeLayout;
import com.rd.lib.utils.CoreUtils;

public class InterceptRelative extends RotateRelativeLayout {
    private int screenHeight;
    public InterceptRelative(Context context, AttributeSet attrs) {

        super(context, attrs);
        screenHeight= CoreUtils.getMetrics().heightPixels;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        return false;
    }

    private View childView ;
    private Rect visibleRect=new Rect();
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        childView=this.getChildAt(0);
        if(null!=childView)
        childView.getLocalVisibleRect(visibleRect);

        // Example: screen height 1920 and a child visible height of 400 give y > 1520. The y value
        // is local to this view.
        if(event.getY()>(screenHeight-visibleRect.height())){
            return true;
        }
        return false;
    }
}
