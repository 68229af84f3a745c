package com.rd.xpkuisdk.model;

import android.content.Context;
import android.view.View;

/**
 * A transition slot between two clips in the clip row. Its position is the slot number; it shows
 * the title of the type picked for the slot and keeps that type's name.
 */
public class TransitionSelectItem extends EditItem {
    private String title;
    private String name;

    public TransitionSelectItem(Context context, int iconRes, int slotIndex, int titleRes) {
        super(context, slotIndex);
        thumbnail.setImageResource(iconRes);
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(position);
                }
            }
        });
        setTitleRes(titleRes);
    }

    /**
     * Name of the type picked for the slot, null until one is picked.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
        notifyChanged();
    }

    public void setTitleRes(int titleRes) {
        setTitle(context.getString(titleRes));
    }

    @Override
    public void notifyChanged() {
        text.setText(title);
    }
}
