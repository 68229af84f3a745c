/*
 * Shows the MV list and turns a tap into the MV layers the host plays. The list is fetched once
 * from mvUrl, drawn into a horizontal list, and kept across view rebuilds. A tap either clears the
 * MV, reuses one already unpacked, or downloads the entry's zip, unpacks it and loads it as a
 * theme. Each change of selectedMv is followed by host.refresh(), after which the host reads
 * getMediaObjects and getAudioObjects. The none entry at position 0 shifts every list position by
 * one against the index into mvs.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rd.cache.HttpImageFetcher;
import com.rd.downfile.utils.DownLoadUtils;
import com.rd.downfile.utils.IDownFileListener;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.EditorPlayer;
import com.rd.xpkuisdk.MoreListActivity;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.Utils.FileUtils2;
import com.rd.xpkuisdk.theme.ThemeInfo2;
import com.rd.xpkuisdk.theme.TitleManager;
import com.rd.xpkuisdk.ui.HorizontalListViewMV;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * MV panel. The MVs are listed from the address the host sets (UIConfiguration.mvUrl), in the
 * form MoreListActivity reads. A picked MV is downloaded once and unpacked; its folder holds a
 * config.json in the theme format (TitleManager.loadTheme). Its layers go over the clips and its
 * music under them, through getMediaObjects and getAudioObjects, which the host reads on each
 * rebuild.
 */
public class MvFragment extends BaseFragment {
    /**
     * Address of the MV list; when empty, loadList returns at once and only the none entry, if
     * any, is shown.
     */
    private final String mvUrl;
    /**
     * Whether position 0 of the list is the "no MV" entry.
     */
    private final boolean noneItem;
    /**
     * Set in onAttach by casting the activity, so this panel must sit in an EditorPlayer;
     * onMvSelected calls its refresh after every selection change.
     */
    private EditorPlayer host;
    private HorizontalListViewMV listView;
    private HttpImageFetcher imageFetcher;
    /**
     * Fetched entries in list order, kept while the fragment lives, so a rebuilt view redraws them
     * without fetching again.
     */
    private final ArrayList<JSONObject> mvs = new ArrayList<JSONObject>();
    /**
     * The MVs unpacked so far, by list position.
     */
    private final SparseArray<ThemeInfo2> loaded = new SparseArray<ThemeInfo2>();
    /**
     * Null means no MV; the two getters below read it.
     */
    private ThemeInfo2 selectedMv;

    public MvFragment(String mvUrl, boolean noneItem) {
        this.mvUrl = mvUrl;
        this.noneItem = noneItem;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (EditorPlayer) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.mv);
        // Thumbnails are fetched at a 60 dp square.
        int size = CoreUtils.dpToPixel(60.0F);
        imageFetcher = new HttpImageFetcher(getActivity(), size, size);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mv, null);
        listView = (HorizontalListViewMV) findView(R.id.hlv_mv_list);
        // After the none entry the list keeps the last MV checked; a tap on it must apply it again.
        listView.setReselectable(true);
        if (noneItem) {
            listView.enableNoneItem();
            listView.setItem(0, R.drawable.none_filter_p, getString(R.string.none));
        }
        listView.setOnItemSelectedListener(new HorizontalListViewMV.OnItemSelectedListener() {
            @Override
            public boolean beforeItemSelected(View view, int position) {
                return false;
            }

            @Override
            public void onItemSelected(View view, int position, boolean isManual) {
                onMvSelected(position);
            }
        });
        // Filled only when a view was built before, so the list is redrawn instead of fetched
        // again.
        if (mvs.isEmpty()) {
            loadList();
        } else {
            showList();
        }
        return rootView;
    }

    private void loadList() {
        if (TextUtils.isEmpty(mvUrl)) {
            return;
        }
        MoreListActivity.fetchList(mvUrl, new MoreListActivity.ListCallback() {
            @Override
            public void onList(final List<JSONObject> list) {
                // A null list yields nothing new, and a detached fragment has no activity to post
                // to; mvs and the views are changed on the UI thread.
                if (null != list && null != getActivity()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mvs.clear();
                            mvs.addAll(list);
                            // The view may be gone by now; mvs is still kept, so the next
                            // onCreateView draws it.
                            if (null != listView) {
                                showList();
                            }
                        }
                    });
                }
            }
        });
    }

    private void showList() {
        // With the none entry, mvs[0] goes to row 1, mvs[1] to row 2, and so on.
        int first = noneItem ? 1 : 0;
        for (int i = 0; i < mvs.size(); i++) {
            JSONObject mv = mvs.get(i);
            listView.setItemImage(first + i, mv.optString("icon", null), mv.optString("name"), imageFetcher);
        }
    }

    private void onMvSelected(final int position) {
        // With noneItem, position 0 gives index -1 and clears the MV, and position 3 gives index
        // 2; a position past the entries also clears it.
        int index = position - (noneItem ? 1 : 0);
        if (index < 0 || index >= mvs.size()) {
            selectedMv = null;
            host.refresh();
            return;
        }
        // The cache is keyed by list position, not by index into mvs.
        ThemeInfo2 mv = loaded.get(position);
        if (null != mv) {
            selectedMv = mv;
            host.refresh();
            return;
        }
        final JSONObject entry = mvs.get(index);
        final File dir = new File(getActivity().getFilesDir(), "mv");
        String url = entry.optString("caption");
        // The download is keyed by the hash of the entry's "caption" URL, the address of the MV
        // zip.
        new DownLoadUtils(url.hashCode(), url, "zip").DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long id, int percent) {
            }

            @Override
            public void Finished(long id, String savePath) {
                final ThemeInfo2 info = new ThemeInfo2();
                try {
                    // The zip unpacks into the app's "mv" folder; when the theme fails to load or
                    // unpacking throws, nothing is selected and no refresh is made.
                    String folder = FileUtils2.unzip(savePath, dir.getAbsolutePath());
                    info.setDir(folder);
                    if (!TitleManager.getInstance().loadTheme(info, folder)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                } finally {
                    // Runs on every path, including the early returns, so the zip is removed
                    // whether or not the MV loaded.
                    new File(savePath).delete();
                }
                // If the fragment is detached by the time the download ends, the result is dropped
                // uncached and a later tap downloads it again.
                Activity activity = getActivity();
                if (null != activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cached so a later tap on this position skips the download.
                            loaded.put(position, info);
                            selectedMv = info;
                            host.refresh();
                        }
                    });
                }
            }

            @Override
            public void Canceled(long id) {
            }
        });
    }

    /**
     * The picked MV's layers and music; null with no MV.
     */
    public List<MediaObject> getMediaObjects() {
        if (null != selectedMv) {
            // A new layer list is built on each call from the stored theme.
            return selectedMv.toMediaObjects(false, false);
        }
        return null;
    }

    /**
     * The picked MV's music, for the host's audio-only reload; null with no MV or no music.
     */
    public List<MediaObject> getAudioObjects() {
        if (null != selectedMv) {
            return selectedMv.getMusicObjects();
        }
        return null;
    }
}
