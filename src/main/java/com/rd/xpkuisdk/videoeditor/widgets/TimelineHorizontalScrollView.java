package com.rd.xpkuisdk.videoeditor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view over a timeline strip. Time 0 sits at the inset from the left edge, so
 * the scroll x is the strip x under the playhead, and contentWidth pixels stand for duration ms.
 * The user's gesture is reported through the ScrollCallback, every scroll change through the
 * ScrollListener, and a long press through the DragEndListener.
 */
public class TimelineHorizontalScrollView extends HorizontalScrollView {

    public interface DragEndListener {
        /**
         * A long press at (x, y), in this view's coordinates.
         */
        void onDragEnd(int x, int y);
    }

    private static final int SETTLE_CHECK_MS = 50;

    private boolean scrollable = true;
    private int inset;
    private int contentWidth;
    private int duration;
    private ScrollListener scrollListener;
    private ScrollCallback scrollCallback;
    private DragEndListener dragEndListener;
    private boolean byApp;
    /**
     * True from the user's touch until the content comes to rest.
     */
    private boolean userScrolling;
    private boolean touching;
    private int lastSettleX;
    private float downX;
    private float downY;
    private final int touchSlop;

    public TimelineHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public void setScrollCallback(ScrollCallback callback) {
        scrollCallback = callback;
    }

    public void setDragEndListener(DragEndListener listener) {
        dragEndListener = listener;
    }

    public void setInset(int inset) {
        this.inset = inset;
    }

    public int getInset() {
        return inset;
    }

    public void setContentWidth(int width) {
        contentWidth = width;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The time in ms under the playhead, 0..duration.
     */
    public int getPosition() {
        if (contentWidth <= 0) {
            return 0;
        }
        int x = Math.max(0, Math.min(getScrollX(), contentWidth));
        return (int) ((long) x * duration / contentWidth);
    }

    /**
     * Scrolls to x at once; byApp is handed to the ScrollListener.
     */
    public void scrollToPosition(int x, boolean byApp) {
        this.byApp = byApp;
        scrollTo(x, getScrollY());
        this.byApp = false;
    }

    /**
     * Scrolls so that the time in ms sits under the playhead.
     */
    public void setPlayhead(int time) {
        if (duration > 0) {
            scrollToPosition((int) ((long) time * contentWidth / duration), true);
        }
    }

    /**
     * Ends a fling where it is.
     */
    public void stopScroll() {
        fling(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (scrollable) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    downX = ev.getX();
                    downY = ev.getY();
                    userScrolling = true;
                    if (null != scrollCallback) {
                        scrollCallback.onScrollStart();
                    }
                    if (null != scrollListener) {
                        scrollListener.onScrollStart(this, getScrollX(), getScrollY(), false);
                    }
                    if (null != dragEndListener) {
                        postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                        removeCallbacks(longPress);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touching = false;
                    removeCallbacks(longPress);
                    lastSettleX = getScrollX();
                    postDelayed(settleCheck, SETTLE_CHECK_MS);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            if (touching && null != dragEndListener) {
                dragEndListener.onDragEnd((int) downX, (int) downY);
            }
        }
    };

    /**
     * After the finger is lifted, the scroll is at rest once two checks see the same x.
     */
    private final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            if (touching || !userScrolling) {
                return;
            }
            int x = getScrollX();
            if (x != lastSettleX) {
                lastSettleX = x;
                postDelayed(this, SETTLE_CHECK_MS);
                return;
            }
            userScrolling = false;
            if (null != scrollCallback) {
                scrollCallback.onScrollEnd();
            }
            if (null != scrollListener) {
                scrollListener.onScrollEnd(TimelineHorizontalScrollView.this, x, getScrollY(), false);
            }
        }
    };

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (null != scrollListener) {
            scrollListener.onScrollChanged(this, l, t, byApp);
        }
        if (userScrolling && !byApp && null != scrollCallback) {
            scrollCallback.onScrollChanged();
        }
    }
}
