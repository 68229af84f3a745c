package com.rd.xpkuisdk;

import android.content.Context;

import com.rd.xpkuisdk.ui.HorizontalListViewMV;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's colour effects as items of the filter strip, one per effect the recorder supports,
 * in the recorder's order. The first one ("none") gets the no-filter icon.
 */
public class FilterAdapter {
    private static final int[] ICONS = {R.drawable.camera_effect_5, R.drawable.camera_effect_6,
            R.drawable.camera_effect_7, R.drawable.camera_effect_8, R.drawable.camera_effect_9};
    private final List<String> effects = new ArrayList<String>();

    public FilterAdapter(Context context) {
    }

    /**
     * Refills the strip with effects. Selecting an item again applies it again, so the effect
     * can be put back on a newly opened camera.
     */
    public void setData(HorizontalListViewMV list, List<String> effects) {
        this.effects.clear();
        if (null != effects) {
            this.effects.addAll(effects);
        }
        list.clearItems();
        list.setReselectable(true);
        for (int i = 0; i < this.effects.size(); i++) {
            list.setItem(i, i == 0 ? R.drawable.none_filter_p : ICONS[(i - 1) % ICONS.length], this.effects.get(i));
        }
    }

    /**
     * The effect at position, or null when there is none.
     */
    public String getEffect(int position) {
        return position >= 0 && position < effects.size() ? effects.get(position) : null;
    }

    public void release() {
        effects.clear();
    }
}
