package com.rd.xpkuisdk.hb.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header row of the section at the top pinned while the section's rows
 * scroll under it; the next header pushes it up. The adapter tells which rows are headers through
 * {@link PinnedSectionListAdapter}.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Implemented by the adapter.
     */
    public interface PinnedSectionListAdapter {
        /**
         * @return true when rows of this view type are section headers, to be pinned
         */
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View header = updatePinnedView();
        if (null == header) {
            return;
        }
        int top = 0;
        int first = getFirstVisiblePosition();
        // A header further down that reaches the pinned one pushes it up.
        for (int i = 1; i < getChildCount(); i++) {
            if (isHeader(first + i)) {
                int childTop = getChildAt(i).getTop();
                if (childTop < header.getHeight()) {
                    top = childTop - header.getHeight();
                }
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        drawChild(canvas, header, getDrawingTime());
        canvas.restore();
    }

    private boolean isHeader(int position) {
        ListAdapter adapter = getAdapter();
        return adapter instanceof PinnedSectionListAdapter && position < adapter.getCount()
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    /**
     * The header of the section the first visible row is in, made and laid out by the adapter;
     * null when there is none or when it is shown in full as a row.
     */
    private View updatePinnedView() {
        int first = getFirstVisiblePosition();
        if (getChildCount() == 0 || (isHeader(first) && getChildAt(0).getTop() >= 0)) {
            return null;
        }
        int position = first;
        while (position >= 0 && !isHeader(position)) {
            position--;
        }
        if (position < 0) {
            return null;
        }
        if (position != pinnedPosition || null == pinnedView) {
            pinnedView = getAdapter().getView(position, pinnedView, this);
            pinnedPosition = position;
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        }
        return pinnedView;
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        pinnedPosition = -1;
    }
}
