package com.rd.xpkuisdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.EditorPlayer;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.VideoEditActivity;
import com.rd.xpkuisdk.model.EditItem;
import com.rd.xpkuisdk.model.ImageCache2;
import com.rd.xpkuisdk.Utils.Defaults;
import com.rd.xpkuisdk.ui.ExtCircleImageView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Filter picker: a radio group of categories above a one-row grid of filter icons. Every category
 * list starts with the none entry, id 0.
 */
public class FilterFragment extends BaseFragment implements EditItem.Listener {
    /**
     * Static, so the value is shared by every instance and outlives the fragment.
     */
    public static int selectedFilter = 0;

    private EditorPlayer host;
    private RadioGroup filterGroup;
    private int checkedId = 0;
    private Context context;

    private FilterAdapter filterAdapter;
    private GridView gridView;

    private ArrayList<ArrayList<FilterItem>> filterLists = new ArrayList<ArrayList<FilterItem>>();

    private boolean existingGrid;

    private boolean showAll;

    private boolean standalone = false;

    private boolean compact;

    private ArrayList<FilterItem> allFilters;

    /**
     * Standalone instance. With showAll it also builds allFilters, a flat list holding each filter
     * once.
     */
    public FilterFragment(boolean showAll) {
        this.showAll = showAll;
        this.standalone = true;
    }

    /**
     * Leaves standalone false. onCreate then skips initFilters and onCreateView skips setupViews,
     * so filterLists stays empty.
     */
    public FilterFragment() {
    }

    /**
     * With existingGrid true, setupViews keeps the given grid instead of looking one up in the
     * layout.
     */
    public FilterFragment(GridView gridView, boolean existingGrid) {
        this.existingGrid = existingGrid;
        this.gridView = gridView;
        this.standalone = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        host = (EditorPlayer) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (standalone) {
            initFilters();
            title = getString(R.string.filter);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_edit_filter, null);
        if (this.standalone) {
            setupViews(rootView);
        }
        return rootView;
    }

    private void setupViews(View view) {
        ImageCache2.getInstance(getActivity()).setSize(Defaults.WIDTH, Defaults.WIDTH);
        if (!existingGrid) {
            gridView = (GridView) view.findViewById(R.id.gvFliter);
            if (!showAll)
                view.findViewById(R.id.hsvFilterItem).setPadding(0, CoreUtils.dpToPixel(15.0f), 0, 0);
        }
        filterGroup = (RadioGroup) view.findViewById(R.id.rgFliter);
        // Compact mode has a single list, so category switching is hidden and disabled.
        if (compact) {
            filterGroup.setVisibility(View.INVISIBLE);
            filterGroup.setEnabled(false);
            View viewMidLine = view.findViewById(R.id.viewMidLine);
            if (null != viewMidLine) {
                viewMidLine.setVisibility(View.INVISIBLE);
            }
        } else {
            filterGroup.setOnCheckedChangeListener(checkedChangeListener);
            filterGroup.setVisibility(View.VISIBLE);
        }
        filterAdapter = new FilterAdapter();
        // Shows the first category at start. Needs initFilters to have run, or get(0) throws.
        filterAdapter.setItems(filterLists.get(0));
        updateGridColumns(filterLists.get(0).size());
        gridView.setAdapter(filterAdapter);
        // 更新选中
        updateSelection(VideoEditActivity.selectedFilter);
    }

    /**
     * Sizes the grid to exactly size columns in one row. The icon size and the 10 margin are in
     * dp, scaled by density, but the gap is raw pixels. Example: 7 items at density 2.0 give
     * 7*65*2 + 7*5 + 10*2 = 965 px wide, with 130 px per column.
     */
    private void updateGridColumns(final int size) {
        final int iconSize = 65, gap = 5;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final float scaledDensity = metrics.density;
        final int width = ((int) (size * iconSize * scaledDensity + size * gap + 10 * scaledDensity));
        final int itemWidth = (int) (iconSize * scaledDensity);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params);
        gridView.setColumnWidth(itemWidth);
        gridView.setHorizontalSpacing(gap);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(size);
    }

    private class FilterAdapter extends BaseAdapter {

        private int normalColor;
        private int selectedColor;

        /**
         * Reads colors from resources, so it must be created while the fragment is attached.
         */
        public FilterAdapter() {
            Resources resource = getResources();
            normalColor = resource.getColor(R.color.transparent_white);
            selectedColor = resource.getColor(R.color.main_orange);
        }

        ArrayList<FilterItem> items;

        public void setItems(ArrayList<FilterItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Selection does not use getItem or getItemId. Clicks use the FilterItem captured in
         * getView.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.xpk_horizontal_fliter_item, null);
            }
            final FilterItem item = items.get(position);
            ExtCircleImageView imageView = (ExtCircleImageView) convertView
                    .findViewById(R.id.ivFliter);

            // Order: mark the selection in all lists, apply the filter, then redraw so the checked
            // state shows.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSelection(item.filterId);
                    onFilterSelected(item.filterId);
                    notifyDataSetChanged();
                }
            });
            TextView textView = (TextView) convertView.findViewById(R.id.tvFliter);
            imageView.setChecked(item.selected);

            if (item.selected) {
                textView.setTextColor(selectedColor);
            } else {
                textView.setTextColor(normalColor);
            }

            imageView.setImageResource(item.iconRes);
            textView.setText(item.label);
            return convertView;
        }
    }

    /**
     * Flags every item whose filterId matches and clears the rest, across all categories. Id 0 is
     * in every list, so choosing none checks it in each category. An unknown id leaves nothing
     * checked.
     */
    public void updateSelection(int selectedFilterId) {
        Iterator<ArrayList<FilterItem>> it = filterLists.iterator();
        while (it.hasNext()) {
            ArrayList<FilterItem> list = it.next();
            for (FilterItem item : list) {
                if (item.filterId == selectedFilterId) {
                    item.selected = true;
                } else {
                    item.selected = false;
                }
            }

        }
    }

    private class FilterItem {
        FilterItem(int iconRes, String label, int filterId) {
            this.iconRes = iconRes;
            this.label = label;
            this.filterId = filterId;
        }

        int iconRes;
        String label;
        boolean selected = false;
        int filterId;
    }


    /**
     * Ids run on from 5 across categories: 5–10, 11–14, 15–21, 22–26, 27–32, 33–37 and 38–39,
     * following the drawable numbers. Each list repeats the none entry with id 0. Ids must stay
     * unique because updateSelection matches on them.
     */
    private void initFilters() {
        int id = 5;
        if (!compact) {
            ArrayList<FilterItem> list = new ArrayList<FilterItem>();
            list.add(new FilterItem(R.drawable.camera_effect_0, getString(R.string.filter_1_0), 0));
            list.add(new FilterItem(R.drawable.camera_effect_5, getString(R.string.filter_1_5), id++));
            list.add(new FilterItem(R.drawable.camera_effect_6, getString(R.string.filter_1_6), id++));
            list.add(new FilterItem(R.drawable.camera_effect_7, getString(R.string.filter_1_7), id++));
            list.add(new FilterItem(R.drawable.camera_effect_8, getString(R.string.filter_1_8), id++));
            list.add(new FilterItem(R.drawable.camera_effect_9, getString(R.string.filter_1_9), id++));
            list.add(new FilterItem(R.drawable.camera_effect_10, getString(R.string.filter_1_10), id++));
            filterLists.add(list);
            list = new ArrayList<FilterItem>();
            list.add(new FilterItem(R.drawable.camera_effect_0, getString(R.string.filter_1_0), 0));
            list.add(new FilterItem(R.drawable.camera_effect_11, getString(R.string.filter_1_11), id++));
            list.add(new FilterItem(R.drawable.camera_effect_12, getString(R.string.filter_1_12), id++));
            list.add(new FilterItem(R.drawable.camera_effect_13, getString(R.string.filter_1_13), id++));
            list.add(new FilterItem(R.drawable.camera_effect_14, getString(R.string.filter_1_14), id++));
            filterLists.add(list);
            list = new ArrayList<FilterItem>();
            list.add(new FilterItem(R.drawable.camera_effect_0, getString(R.string.filter_1_0), 0));
            list.add(new FilterItem(R.drawable.camera_effect_15, getString(R.string.filter_1_15), id++));
            list.add(new FilterItem(R.drawable.camera_effect_16, getString(R.string.filter_1_16), id++));
            list.add(new FilterItem(R.drawable.camera_effect_17, getString(R.string.filter_1_17), id++));
            list.add(new FilterItem(R.drawable.camera_effect_18, getString(R.string.filter_1_18), id++));
            list.add(new FilterItem(R.drawable.camera_effect_19, getString(R.string.filter_1_19), id++));
            list.add(new FilterItem(R.drawable.camera_effect_20, getString(R.string.filter_1_20), id++));
            list.add(new FilterItem(R.drawable.camera_effect_21, getString(R.string.filter_1_21), id++));
            filterLists.add(list);
            list = new ArrayList<FilterItem>();
            list.add(new FilterItem(R.drawable.camera_effect_0, getString(R.string.filter_1_0), 0));
            list.add(new FilterItem(R.drawable.camera_effect_22, getString(R.string.filter_1_22), id++));
            list.add(new FilterItem(R.drawable.camera_effect_23, getString(R.string.filter_1_23), id++));
            list.add(new FilterItem(R.drawable.camera_effect_24, getString(R.string.filter_1_24), id++));
            list.add(new FilterItem(R.drawable.camera_effect_25, getString(R.string.filter_1_25), id++));
            list.add(new FilterItem(R.drawable.camera_effect_26, getString(R.string.filter_1_26), id++));
            filterLists.add(list);
            list = new ArrayList<FilterItem>();
            list.add(new FilterItem(R.drawable.camera_effect_0, getString(R.string.filter_1_0), 0));
            list.add(new FilterItem(R.drawable.camera_effect_27, getString(R.string.filter_1_27), id++));
            list.add(new FilterItem(R.drawable.camera_effect_28, getString(R.string.filter_1_28), id++));
            list.add(new FilterItem(R.drawable.camera_effect_29, getString(R.string.filter_1_29), id++));
            list.add(new FilterItem(R.drawable.camera_effect_30, getString(R.string.filter_1_30), id++));
            list.add(new FilterItem(R.drawable.camera_effect_31, getString(R.string.filter_1_31), id++));
            list.add(new FilterItem(R.drawable.camera_effect_32, getString(R.string.filter_1_32), id++));
            filterLists.add(list);
            list = new ArrayList<FilterItem>();
            list.add(new FilterItem(R.drawable.camera_effect_0, getString(R.string.filter_1_0), 0));
            list.add(new FilterItem(R.drawable.camera_effect_33, getString(R.string.filter_1_33), id++));
            list.add(new FilterItem(R.drawable.camera_effect_34, getString(R.string.filter_1_34), id++));
            list.add(new FilterItem(R.drawable.camera_effect_35, getString(R.string.filter_1_35), id++));
            list.add(new FilterItem(R.drawable.camera_effect_36, getString(R.string.filter_1_36), id++));
            list.add(new FilterItem(R.drawable.camera_effect_37, getString(R.string.filter_1_37), id++));
            filterLists.add(list);
            list = new ArrayList<FilterItem>();
            list.add(new FilterItem(R.drawable.camera_effect_0, getString(R.string.filter_1_0), 0));
            list.add(new FilterItem(R.drawable.camera_effect_38, getString(R.string.filter_1_38), id++));
            list.add(new FilterItem(R.drawable.camera_effect_39, getString(R.string.filter_1_39), id++));
            filterLists.add(list);
        } else {
            // Compact ids start at 40, above the last regular id 39, so the two sets do not
            // overlap.
            int spId = 40;
            ArrayList<FilterItem> list = new ArrayList<FilterItem>();
            list.add(new FilterItem(R.drawable.sp_filter_01, getString(R.string.sp_filter_1), 0));
            list.add(new FilterItem(R.drawable.sp_filter_02, getString(R.string.sp_filter_2), spId++));
            list.add(new FilterItem(R.drawable.sp_filter_03, getString(R.string.sp_filter_3), spId++));
            list.add(new FilterItem(R.drawable.sp_filter_04, getString(R.string.sp_filter_4), spId++));
            list.add(new FilterItem(R.drawable.sp_filter_05, getString(R.string.sp_filter_5), spId++));
            list.add(new FilterItem(R.drawable.sp_filter_06, getString(R.string.sp_filter_6), spId++));
            list.add(new FilterItem(R.drawable.sp_filter_07, getString(R.string.sp_filter_7), spId++));
            list.add(new FilterItem(R.drawable.sp_filter_08, getString(R.string.sp_filter_8), spId++));
            list.add(new FilterItem(R.drawable.sp_filter_09, getString(R.string.sp_filter_9), spId++));
            filterLists.add(list);
        }

        // Skips index 0 of each list so that none appears once. The entries are the same objects
        // as in filterLists, so their selection flags are shared.
        if (showAll) {
            allFilters = new ArrayList<>();
            allFilters.add(new FilterItem(R.drawable.camera_effect_0, getString(R.string.filter_1_0), 0));
            for (ArrayList<FilterItem> iterList : filterLists) {
                for (int i = 1; i < iterList.size(); i++) {
                    allFilters.add(iterList.get(i));
                }
            }
        }
    }

    /**
     * Maps a radio button to a category index. The order must follow the order in which
     * initFilters adds the lists. An unrecognized id falls back to category 0.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int id) {
            int index = 0;
            if (id == R.id.rbFliterWuCha) {
                index = 0;
            } else if (id == R.id.rbFliterGeTe) {
                index = 1;
            } else if (id == R.id.rbFliterLemo) {
                index = 2;
            } else if (id == R.id.rbFliterLengdiao) {
                index = 3;
            } else if (id == R.id.rbFliterBomo) {
                index = 4;
            } else if (id == R.id.rbFliterYese) {
                index = 5;
            } else if (id == R.id.rbFliterHuaijiu) {
                index = 6;
            }
            checkedId = id;
            // index must be below filterLists.size(). In compact mode there is one list and this
            // listener is not attached.
            filterAdapter.setItems(filterLists.get(index));
            updateGridColumns(filterLists.get(index).size());
        }
    };
    private EditItem editItem;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Of the compact ids, only 40 and 41 are remapped, to 1 and 2. Every other id reaches
     * host.onStyleSelected unchanged.
     */
    private void onFilterSelected(int id) {
        if (id == 40) {
            id = 1;
        } else if (id == 41) {
            id = 2;
        }
        selectedFilter = id;
        host.onStyleSelected(selectedFilter);
        if (null != this.editItem)
            editItem.notifyChanged();
    }

    /**
     * Uses the same remap as onFilterSelected. The stored item is notified before it is replaced,
     * so the notification goes to the previously set item, not to item.
     */
    public void setFilter(int id, EditItem item) {
        if (id == 40) {
            id = 1;
        } else if (id == 41) {
            id = 2;
        }
        selectedFilter = id;
        host.onStyleSelected(selectedFilter);
        if (null != this.editItem)
            editItem.notifyChanged();
        this.editItem = item;
    }
}
