/*
 * Builds a fixed list entry from an ItemInfo and passes taps on its icon to two listeners: first
 * the click listener with the position, then the select listener with the entry itself. select and
 * deselect set the same three views (icon, selected marker, text background) to opposite states,
 * so the entry shows whichever was called last.
 */
package com.rd.xpkuisdk.model;

import android.content.Context;
import android.view.View;

import com.rd.xpkuisdk.R;

/**
 * Fixed list entry (such as "download" or "none"): an icon, swapped for the selected icon while
 * the entry is selected, and a title.
 */
public class ListItemView extends EditItem {
    private SelectListener selectListener;
    private ItemInfo info;

    public ListItemView(Context context, SelectListener selectListener, ItemInfo info, int position) {
        super(context, position);
        this.selectListener = selectListener;
        this.info = info;
        thumbnail.setImageResource(info.getIconRes());
        text.setText(info.getTitle());
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listeners may be unset; each is checked on its own.
                if (clickListener != null) {
                    clickListener.onClick(ListItemView.this.position);
                }
                if (ListItemView.this.selectListener != null) {
                    ListItemView.this.selectListener.onSelect(ListItemView.this.position, ListItemView.this);
                }
            }
        });
    }

    @Override
    public void select(int position) {
        // The position argument is not used here.
        thumbnail.setImageResource(info.getSelectedIconRes());
        selected.setVisibility(View.VISIBLE);
        text.setBackgroundColor(context.getResources().getColor(R.color.music_text_selected));
    }

    @Override
    public void deselect() {
        thumbnail.setImageResource(info.getIconRes());
        selected.setVisibility(View.INVISIBLE);
        text.setBackgroundColor(context.getResources().getColor(R.color.music_text_background));
    }
}
