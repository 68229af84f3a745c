package com.rd.xpkuisdk.adapter;

import com.rd.xpkuisdk.model.EditItem;
import com.rd.xpkuisdk.model.TransitionSelectItem;
import com.rd.xpkuisdk.ui.HorizontalListViewEx;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The entries of one HorizontalListViewEx row and which of them is selected. Selection goes by
 * an entry's position (see EditItem.getPosition), and starts at position 1: the entry after the
 * download entry in the theme and type rows, the first transition slot in the clip row.
 */
public class ItemListAdapter implements Iterable<EditItem> {

    /**
     * Told the position of every tapped entry, also of one that cannot be selected (-1).
     */
    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    private final ArrayList<EditItem> items = new ArrayList<EditItem>();
    private int selectedPosition = 1;
    private ItemSelectListener listener;
    private HorizontalListViewEx listView;

    public void add(EditItem item) {
        items.add(item);
        item.setClickListener(new EditItem.ClickListener() {
            @Override
            public void onClick(int position) {
                // Only entries with a position of 0 or more can be selected.
                if (position >= 0) {
                    setSelection(position);
                }
                if (null != listener) {
                    listener.onItemSelected(position);
                }
            }
        });
        if (item.getPosition() == selectedPosition) {
            item.select(selectedPosition);
        } else {
            item.deselect();
        }
    }

    public void clear() {
        items.clear();
    }

    /**
     * The entry at this index of the row.
     */
    public EditItem get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public ArrayList<EditItem> getItems() {
        return items;
    }

    @Override
    public Iterator<EditItem> iterator() {
        return items.iterator();
    }

    /**
     * Shows the entries again in the row this adapter was set on.
     */
    public void refresh() {
        if (null != listView) {
            listView.showItems();
        }
    }

    public void setListView(HorizontalListViewEx listView) {
        this.listView = listView;
    }

    public void setOnItemSelectListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the entry at this position; the listener is not told.
     */
    public void setSelection(int position) {
        selectedPosition = position;
        for (EditItem item : items) {
            if (item.getPosition() == position) {
                item.select(position);
            } else {
                item.deselect();
            }
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The entry at the selected position, or null.
     */
    public EditItem getSelectedItem() {
        return find(selectedPosition);
    }

    public void setSelectedItem(EditItem item) {
        setSelection(item.getPosition());
    }

    /**
     * Scrolls the row to the entry at this position.
     */
    public void scrollTo(int position) {
        EditItem item = find(position);
        if (null != item && null != listView) {
            listView.scrollToItem(item);
        }
    }

    /**
     * Shows the title for the transition slot at this position.
     */
    public void setItemTitle(int position, int titleRes) {
        EditItem item = find(position);
        if (item instanceof TransitionSelectItem) {
            ((TransitionSelectItem) item).setTitleRes(titleRes);
        }
    }

    private EditItem find(int position) {
        for (EditItem item : items) {
            if (item.getPosition() == position) {
                return item;
            }
        }
        return null;
    }
}
