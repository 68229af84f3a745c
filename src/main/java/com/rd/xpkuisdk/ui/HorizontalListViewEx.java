package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.rd.xpkuisdk.adapter.ItemListAdapter;
import com.rd.xpkuisdk.model.EditItem;

/**
 * Horizontally scrolling row that shows the entries of an ItemListAdapter in its container, the
 * LinearLayout inside it.
 */
public class HorizontalListViewEx extends HorizontalScrollView {
    private LinearLayout container;
    private ItemListAdapter adapter;

    public HorizontalListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContainer(LinearLayout container) {
        this.container = container;
    }

    /**
     * Shows the adapter's entries; the adapter's refresh shows them again later.
     */
    public void setItemAdapter(ItemListAdapter adapter) {
        this.adapter = adapter;
        adapter.setListView(this);
        showItems();
    }

    public void showItems() {
        container.removeAllViews();
        for (EditItem item : adapter) {
            View view = item.getMedia();
            // A view kept from an earlier row leaves that row first.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
    }

    /**
     * Scrolls so that the entry sits in the middle of the row, as far as the row allows.
     */
    public void scrollToItem(EditItem item) {
        View view = item.getMedia();
        smoothScrollTo(view.getLeft() - (getWidth() - view.getWidth()) / 2, 0);
    }
}
