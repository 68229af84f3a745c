package com.rd.xpkuisdk.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.xpkuisdk.R;

/**
 * One entry of a HorizontalListViewEx row. The constructor builds the entry's view through
 * createView; the row's ItemListAdapter hears its clicks through clickListener and marks the
 * selected entry with select and deselect.
 */
public abstract class EditItem {

    /**
     * Told the entry's position when the entry is tapped.
     */
    public interface ClickListener {
        void onClick(int position);
    }

    /**
     * Told the tapped entry, after the adapter.
     */
    public interface SelectListener {
        void onSelect(int position, EditItem item);
    }

    /**
     * A panel that keeps the entry a filter was picked for.
     */
    public interface Listener {
    }

    protected Context context;
    protected LayoutInflater inflater;
    protected View view;
    protected ImageView thumbnail;
    protected TextView text;
    protected ImageView selected;
    /**
     * The entry's place in its row as reported on a tap: the index, or in the clip row the slot
     * number of a transition slot and -1 for a clip.
     */
    protected int position;
    protected ClickListener clickListener;
    private int id;

    public EditItem(Context context, int position) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.position = position;
        this.id = position;
        createView();
    }

    /**
     * Inflates view and finds its parts: the row entry layout with its thumbnail, text and
     * selected mark. Runs inside the EditItem constructor, before the subclass constructor body.
     */
    @SuppressLint("InflateParams")
    public void createView() {
        view = inflater.inflate(R.layout.xpk_filter_horizontal_item_layout, null);
        thumbnail = (ImageView) view.findViewById(R.id.iv_item_thubmnail);
        text = (TextView) view.findViewById(R.id.tv_item_text);
        selected = (ImageView) view.findViewById(R.id.iv_item_selected);
    }

    /**
     * Shows the selected mark.
     */
    public void select(int position) {
        selected.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the selected mark.
     */
    public void deselect() {
        selected.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the entry's state again after it changed.
     */
    public void notifyChanged() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The entry's view, as shown in the row.
     */
    public View getMedia() {
        return view;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
