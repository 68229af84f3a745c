/*
 * Loads the cloud music lists and shows them as one flat, pinned-header list. The view and its
 * MusicListAdapter2 are made in code; the reply is fetched and parsed on a plain thread, then
 * posted to the main thread, where showLists flattens it into header and track nodes. The adapter
 * follows the fragment's lifecycle: refreshed on resume, playback reset on pause, released and
 * nulled when the view goes. That null is what the posted callback checks, so a late reply never
 * reaches a released adapter.
 */
package com.rd.xpkuisdk.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.rd.xpkuisdk.Utils.FileUtils2;
import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.adapter.MusicListAdapter2;
import com.rd.xpkuisdk.hb.views.PinnedSectionListView;
import com.rd.xpkuisdk.model.DownloadMusicInfo;
import com.rd.xpkuisdk.model.MusicInfo;
import com.rd.xpkuisdk.model.MusicList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The music library's list page (page 0 of WebMusicActivity): the cloud music lists, one pinned
 * section each. The lists come as {"code":200,"data":[list, ...]} from the address in the
 * "cloudMusicUrl" extra, else from the host's UIConfiguration.cloudMusicUrl. A tapped track is
 * downloaded if need be, then previewed in its trim range; its add button hands it to the
 * activity.
 */
public class MyMusicFragment extends Fragment {

    private PinnedSectionListView listView;
    private MusicListAdapter2 adapter;
    /**
     * Bound to the main looper so the parsed lists reach the adapter on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new PinnedSectionListView(getActivity());
        adapter = new MusicListAdapter2(getActivity());
        adapter.setListView(listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Type 1 marks a header row, which taps ignore.
                if (adapter.getNode(position).type != 1) {
                    adapter.updatePlayer(view, position, false);
                }
            }
        });
        // The activity's extra wins; the configuration is only the fallback.
        String url = getActivity().getIntent().getStringExtra("cloudMusicUrl");
        if (TextUtils.isEmpty(url)) {
            url = XpkSdk.getXpksdkService().getUiConfiguration().cloudMusicUrl;
        }
        if (!TextUtils.isEmpty(url)) {
            loadLists(url);
        }
        return listView;
    }

    private void loadLists(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both the request and the parsing stay off the UI thread; parseLists turns a null
                // reply into an empty list.
                final ArrayList<MusicList> lists = parseLists(FileUtils2.httpGet(url));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null once onDestroyView has run, so a reply that comes late is dropped.
                        if (null != adapter) {
                            showLists(lists);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Each list becomes a header row followed by its tracks.
     */
    private void showLists(ArrayList<MusicList> lists) {
        ArrayList<MusicListAdapter2.TreeNode> nodes = new ArrayList<MusicListAdapter2.TreeNode>();
        for (int i = 0; i < lists.size(); i++) {
            MusicList list = lists.get(i);
            MusicListAdapter2.TreeNode header = new MusicListAdapter2.TreeNode();
            header.type = 1;
            header.text = list.getName();
            header.sectionPosition = i;
            // listPosition is the flat row index: a first list of three tracks takes rows 0 to 3,
            // with its header at 0, and the next header lands at 4.
            header.listPosition = nodes.size();
            nodes.add(header);
            ArrayList<DownloadMusicInfo> musics = list.getMusics();
            // A list with no tracks still gets its header, with a count of 0.
            adapter.addSection(header, null == musics ? 0 : musics.size());
            if (null == musics) {
                continue;
            }
            for (DownloadMusicInfo music : musics) {
                MusicInfo info = new MusicInfo();
                info.setInfo(music);
                MusicListAdapter2.TreeNode node = new MusicListAdapter2.TreeNode();
                node.children = info;
                node.sectionPosition = i;
                node.listPosition = nodes.size();
                nodes.add(node);
            }
        }
        adapter.setData(nodes, "");
    }

    /**
     * The lists of a reply, none when it is missing, not JSON or not code 200.
     */
    private static ArrayList<MusicList> parseLists(String json) {
        ArrayList<MusicList> lists = new ArrayList<MusicList>();
        if (null == json) {
            return lists;
        }
        try {
            JSONObject obj = new JSONObject(json);
            // Any other code gives no lists; a missing "data" or a bad entry throws, which is
            // caught, keeping the lists parsed before it.
            if (obj.optInt("code") == 200) {
                JSONArray array = obj.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    lists.add(new MusicList(array.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lists;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is set in onCreateView, which runs before onResume.
        adapter.resumeAndRefresh();
    }

    /**
     * The preview stops when the page is left; downloads go on.
     */
    @Override
    public void onPause() {
        adapter.resetPlayback();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        adapter.release();
        adapter = null;
        super.onDestroyView();
    }
}
