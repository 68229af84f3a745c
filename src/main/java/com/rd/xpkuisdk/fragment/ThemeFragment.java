/*
 * Lists downloadable and installed themes in a horizontal strip and applies the chosen one to the
 * editor's timeline and layers. onCreate registers the fragment with the host as a theme layer,
 * and onCreateView fills the list through ThemeLoadTask, which returns the row to select for a
 * theme name. Row 0 opens MoreThemeActivity, row 1 clears the theme, and rows from 2 map to
 * TitleManager theme index minus 2. selectedIndex and selectedTheme hold that choice for the
 * host's media, overlay, audio and title queries. Touches are hit-tested against the theme's
 * titles and reported through the activity's RectChangeListener.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.EditorPlayer;
import com.rd.xpkuisdk.EditorTimeline;
import com.rd.xpkuisdk.MoreThemeActivity;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.adapter.ItemListAdapter;
import com.rd.xpkuisdk.model.ImageCache2;
import com.rd.xpkuisdk.model.ItemInfo;
import com.rd.xpkuisdk.model.ListItemView;
import com.rd.xpkuisdk.theme.ThemeFilterItemView;
import com.rd.xpkuisdk.theme.ThemeInfo2;
import com.rd.xpkuisdk.theme.ThemeTitles.TitleInfo;
import com.rd.xpkuisdk.theme.TitleManager;
import com.rd.xpkuisdk.Utils.Defaults;
import com.rd.xpkuisdk.ui.HorizontalListViewEx;

import java.util.ArrayList;
import java.util.List;

public class ThemeFragment extends BaseFragment implements EditorPlayer.ThemeLayer {
    private static final String TAG = ThemeFragment.class.getSimpleName();

    /**
     * List row of the current choice: 1 is the none row, and values from 2 index themes at
     * selectedIndex - 2.
     */
    protected int selectedIndex = 1;

    protected ThemeInfo2 selectedTheme;
    /**
     * Passed to findTitle on every touch and then to the listener, so one object carries each hit
     * rectangle.
     */
    private RectF highlightRect = new RectF(0.2f, 0.3f, 0.5f, 0.6f);
    private HorizontalListViewEx listView;
    private LinearLayout container;
    private ItemListAdapter adapter;
    /**
     * Name that means no theme; it is set from R.string.none in onAttach and passed to
     * ThemeLoadTask when nothing is chosen.
     */
    public String noneTheme = "";
    private Context context;


    private EditorPlayer.RectChangeListener listener;
    private EditorPlayer host;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        noneTheme=getString(R.string.none);

        this.host = (EditorPlayer) activity;
        // The activity must implement both EditorPlayer and RectChangeListener, or these casts
        // throw.
        this.listener = (EditorPlayer.RectChangeListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.theme);
        host.register(this);
        // With the default index of 1, no theme is looked up.
        if (selectedIndex >= 2) {
            selectedTheme = TitleManager.getInstance().getThemes().get(selectedIndex - 2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // The root view is kept when the view is recreated, but the adapter is rebuilt and
        // refilled each time.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_theme, null);
        }
        ImageCache2.getInstance(getActivity()).setDefaultSize(Defaults.WIDTH, Defaults.WIDTH);
        listView = (HorizontalListViewEx) rootView.findViewById(R.id.hlv_show_styel_listview);
        container = (LinearLayout) rootView.findViewById(R.id.ll_container_layout_id);
        listView.setContainer(container);
        adapter = new ItemListAdapter();
        adapter.setOnItemSelectListener(new ItemListAdapter.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                onThemeSelected(position);
            }
        });

        new ThemeLoadTask().execute(selectedTheme != null ? selectedTheme.getName() : noneTheme);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters while host is still set, because it is nulled right after.
        host.unregister(this);
        host = null;
        listener = null;
        super.onDestroy();
    }

    private class ThemeLoadTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {

            // Rows run 0 for download, 1 for none, then one per theme; index mirrors that order.
            int index=0;
            // 下载主题
            adapter.add(new ListItemView(context, null,
                    new ItemInfo(R.drawable.down_more, getString(R.string.download_theme),
                            R.drawable.down_more), index++));

            adapter.add(new ListItemView(context, null,
                    new ItemInfo(R.drawable.theme_none, getString(R.string.theme_none), R.drawable.theme_none), index++));

            // Defaults to the none row. For themes A, B, C and the name B, i = 1 gives newPos = 3;
            // with duplicate names, the last match wins.
            int newPos=1;

            // 增加主题中标识的图片
            ArrayList<ThemeInfo2> themes = TitleManager.getInstance().getThemes();
            final int len = themes.size();
            for (int i = 0; i < len; i++) {
                ThemeInfo2 info = themes.get(i);
                String themeName = info.getName();
                adapter.add(new ThemeFilterItemView(context, null, info, index++));
                if (themeName.equals(params[0])) {
                    newPos=i+2;
                }
            }
            return newPos;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread: refresh, attach to the list, then select the returned row.
            adapter.refresh();
            listView.setItemAdapter(adapter);
            adapter.setSelection(result);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code used to open MoreThemeActivity. Clears both the rows and
        // TitleManager's themes before reloading, then selects the name returned as checkTransDes,
        // or none when the result is not RESULT_OK.
        if (156 == requestCode) {// 返回
            adapter.clear();
            TitleManager.getInstance().clearThemes();// 重新初始化一遍主题
            String sletedTheme = noneTheme;
            if (resultCode == Activity.RESULT_OK) {
                sletedTheme = data.getStringExtra("checkTransDes");
            }
            new ThemeLoadTask().execute(sletedTheme);
        }
    }


    private void onThemeSelected(int index) {
        if (index == 0) {// 下载主题
            startActivityForResult(new Intent(context, MoreThemeActivity.class), 156);
        } else {// 选择了主题
            selectedIndex = index;
            if (selectedIndex >= 2) {// 选择了当前主题
                selectedTheme = TitleManager.getInstance().getThemes().get(selectedIndex - 2);
                if (null != selectedTheme) {
                    // The theme's begin offset shifts the timeline, and its offset becomes the
                    // trim start.
                    EditorTimeline.getInstance().shift(selectedTheme.getBeginOffset());
                    EditorTimeline.getInstance().setTrimStart(selectedTheme.getOffset());
                }
            } else {
                // The none entry moves the timeline back and resets the trim start to 0.
                EditorTimeline.getInstance().shift(0);
                EditorTimeline.getInstance().setTrimStart(0);
                selectedTheme = null;
            }
            // Both branches then disable editing and refresh the host.
            host.setEditingEnabled(false);
            host.refresh();
        }
    }

    public void onReset() {

    }


    /**
     * Main-track objects use both flags false; getOverlayObjects asks the same theme with both
     * flags true. Both return null without a theme.
     */
    @Override
    public List<MediaObject> getMediaObjects() {
        if (selectedTheme != null)
            return selectedTheme.toMediaObjects(false, false);
        return null;
    }

    /**
     * The selected theme's music, for the host's audio-only reload. Null without a theme or music.
     */
    public List<MediaObject> getAudioObjects() {
        if (selectedTheme != null)
            return selectedTheme.getMusicObjects();
        return null;
    }

    @Override
    public List<MediaObject> getOverlayObjects() {
        if (selectedTheme != null)
            return selectedTheme.toMediaObjects(true, true);
        return null;
    }


    @Override
    public void onTouchAt(int x, int y) {
        // When the host is locked or no theme is set, only the clearing call runs. A miss with a
        // theme reports (false, highlightRect) and then (false, null).
        if (!host.isLocked() && selectedTheme != null) {
            boolean hit = selectedTheme.findTitle(x, y, highlightRect) != null;
            listener.onRectChanged(hit, highlightRect);
            if (hit) return;
        }
        listener.onRectChanged(false, null);
    }

    @Override
    public void clearHighlight() {
        listener.onRectChanged(false, null);
    }

    @Override
    public TitleInfo getTitleInfo(int currentPosition) {
        // Passes the playback position and duration with no rectangle; returns null without a
        // theme.
        if (selectedTheme != null)
            // End titles are timed back from the total length.
            return selectedTheme.findTitle(currentPosition, host.getPlaybackDuration(), null);
        return null;
    }
}
