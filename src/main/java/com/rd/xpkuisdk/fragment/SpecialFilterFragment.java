package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rd.xpkuisdk.EditorPlayer;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.ui.ExtCircleImageView;

/**
 * Offers ten filter choices. A tap highlights one icon and its label, then passes that choice's
 * filter value to the hosting EditorPlayer.
 */
public class SpecialFilterFragment extends BaseFragment {
    private EditorPlayer editorPlayer;
    private View selectedView;
    private ExtCircleImageView filterIcon1, filterIcon2, filterIcon3, filterIcon4, filterIcon5, filterIcon6, filterIcon7, filterIcon8, filterIcon9, filterIcon10;
    private TextView filterLabel1, filterLabel2, filterLabel3, filterLabel4, filterLabel5, filterLabel6, filterLabel7, filterLabel8, filterLabel9, filterLabel10;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement EditorPlayer; any other activity makes this cast throw
        // ClassCastException.
        editorPlayer = (EditorPlayer) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and listeners are wired only once per inflation. onDestroyView clears rootView, so
        // the next call inflates and wires a new hierarchy.
        if (null == rootView) {
            // Inflated with no parent, so layout params from the container are not applied to the
            // root.
            rootView = inflater.inflate(R.layout.sp_filter_container, null);
            initViews();
            findViewById(R.id.sp_rl_filter1).setOnClickListener(clickListener);
            findViewById(R.id.sp_rl_filter2).setOnClickListener(clickListener);
            findViewById(R.id.sp_rl_filter3).setOnClickListener(clickListener);
            findViewById(R.id.sp_rl_filter4).setOnClickListener(clickListener);
            findViewById(R.id.sp_rl_filter5).setOnClickListener(clickListener);
            findViewById(R.id.sp_rl_filter6).setOnClickListener(clickListener);
            findViewById(R.id.sp_rl_filter7).setOnClickListener(clickListener);
            findViewById(R.id.sp_rl_filter8).setOnClickListener(clickListener);
            findViewById(R.id.sp_rl_filter9).setOnClickListener(clickListener);
            findViewById(R.id.sp_rl_filter10).setOnClickListener(clickListener);

        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After the view is rebuilt, replays the last tap so the new views and the player match
        // it. Nothing is replayed before the first tap, or when the first choice was the last one
        // tapped.
        if (null != selectedView) {
            if (selectedView.getId() != R.id.sp_rl_filter1)
                reselect();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Forces the next onCreateView to inflate and wire fresh views instead of reusing detached
        // ones.
        rootView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both colors stay 0, which is fully transparent, if resources were never read.
     */
    private int normalTextColor = 0;
    private int highlightColor = 0;
    private void initViews() {
        filterIcon1 = (ExtCircleImageView) findViewById(R.id.sp_iv_filter1);
        filterIcon2 = (ExtCircleImageView) findViewById(R.id.sp_iv_filter2);
        filterIcon3 = (ExtCircleImageView) findViewById(R.id.sp_iv_filter3);
        filterIcon4 = (ExtCircleImageView) findViewById(R.id.sp_iv_filter4);
        filterIcon5 = (ExtCircleImageView) findViewById(R.id.sp_iv_filter5);
        filterIcon6 = (ExtCircleImageView) findViewById(R.id.sp_iv_filter6);
        filterIcon7 = (ExtCircleImageView) findViewById(R.id.sp_iv_filter7);
        filterIcon8 = (ExtCircleImageView) findViewById(R.id.sp_iv_filter8);
        filterIcon9 = (ExtCircleImageView) findViewById(R.id.sp_iv_filter9);
        filterIcon10 = (ExtCircleImageView) findViewById(R.id.sp_iv_filter10);

        filterLabel1 = (TextView) findViewById(R.id.sp_tv_filter1);
        filterLabel2 = (TextView) findViewById(R.id.sp_tv_filter2);
        filterLabel3 = (TextView) findViewById(R.id.sp_tv_filter3);
        filterLabel4 = (TextView) findViewById(R.id.sp_tv_filter4);
        filterLabel5 = (TextView) findViewById(R.id.sp_tv_filter5);
        filterLabel6 = (TextView) findViewById(R.id.sp_tv_filter6);
        filterLabel7 = (TextView) findViewById(R.id.sp_tv_filter7);
        filterLabel8 = (TextView) findViewById(R.id.sp_tv_filter8);
        filterLabel9 = (TextView) findViewById(R.id.sp_tv_filter9);
        filterLabel10 = (TextView) findViewById(R.id.sp_tv_filter10);


        // Colors are read on every inflation. When resources is null, the fields keep their
        // previous values.
        final Resources resources = getResources();
        if (null != resources) {
            normalTextColor = resources.getColor(R.color.transparent80_white);
            highlightColor = resources.getColor(R.color.main_orange);
        }
    }

    /**
     * Shared by all ten containers. It clears every icon and label first and then marks only the
     * tapped one, so at most one choice is highlighted. An id outside the ten leaves all of them
     * cleared and sends -1.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int vId = v.getId();
            int filterIndex = -1;

            // Kept so reselect can replay this tap once the views are rebuilt.
            selectedView = v;
            filterIcon1.setChecked(false);
            filterIcon2.setChecked(false);
            filterIcon3.setChecked(false);
            filterIcon4.setChecked(false);
            filterIcon5.setChecked(false);
            filterIcon6.setChecked(false);
            filterIcon7.setChecked(false);
            filterIcon8.setChecked(false);
            filterIcon9.setChecked(false);
            filterIcon10.setChecked(false);

            filterLabel1.setTextColor(normalTextColor);
            filterLabel2.setTextColor(normalTextColor);
            filterLabel3.setTextColor(normalTextColor);
            filterLabel4.setTextColor(normalTextColor);
            filterLabel5.setTextColor(normalTextColor);
            filterLabel6.setTextColor(normalTextColor);
            filterLabel7.setTextColor(normalTextColor);
            filterLabel8.setTextColor(normalTextColor);
            filterLabel9.setTextColor(normalTextColor);
            filterLabel10.setTextColor(normalTextColor);

            // Each container maps to a fixed value for the player. The values are not in display
            // order: the third choice sends 1.
            if (vId == R.id.sp_rl_filter1) {
                filterIndex = 40;
                filterIcon1.setChecked(true);
                filterLabel1.setTextColor(highlightColor);
            } else if (vId == R.id.sp_rl_filter2) {
                filterIndex = 41;
                filterIcon2.setChecked(true);
                filterLabel2.setTextColor(highlightColor);
            } else if (vId == R.id.sp_rl_filter3) {
                filterIndex = 1;
                filterIcon3.setChecked(true);
                filterLabel3.setTextColor(highlightColor);
            } else if (vId == R.id.sp_rl_filter4) {
                filterIndex = 43;
                filterIcon4.setChecked(true);
                filterLabel4.setTextColor(highlightColor);
            } else if (vId == R.id.sp_rl_filter5) {
                filterIndex = 44;
                filterIcon5.setChecked(true);
                filterLabel5.setTextColor(highlightColor);
            } else if (vId == R.id.sp_rl_filter6) {
                filterIndex = 45;
                filterIcon6.setChecked(true);
                filterLabel6.setTextColor(highlightColor);
            } else if (vId == R.id.sp_rl_filter7) {
                filterIndex = 46;
                filterIcon7.setChecked(true);
                filterLabel7.setTextColor(highlightColor);
            } else if (vId == R.id.sp_rl_filter8) {
                filterIndex = 47;
                filterIcon8.setChecked(true);
                filterLabel8.setTextColor(highlightColor);
            } else if (vId == R.id.sp_rl_filter9) {
                filterIndex = 48;
                filterIcon9.setChecked(true);
                filterLabel9.setTextColor(highlightColor);
            } else if (vId == R.id.sp_rl_filter10) {
                filterIndex = 49;
                filterIcon10.setChecked(true);
                filterLabel10.setTextColor(highlightColor);
            }

            onFilterChanged(filterIndex);
        }
    };

    /**
     * Static, so the last choice is shared across instances and outlives this fragment. It starts
     * at 40, the first choice's value.
     */
    public static int selectedFilter = 40;

    /**
     * Stores the value first and then applies it to the player; -1 is forwarded unchanged.
     */
    public void onFilterChanged(int filter) {
        selectedFilter = filter;
        editorPlayer.onStyleSelected(selectedFilter);
    }

    /**
     * Replays the stored tap. selectedView must be non-null here, which onActivityCreated checks
     * before calling.
     */
    public void reselect() {
        clickListener.onClick(selectedView);
    }

}
