package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.Utils.TimeFormatter;
import com.rd.xpkuisdk.model.TrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The music panel's tracks, one row each with the name and the trimmed length; the selected row
 * is shown selected. The static refresh and clearSelection act on the adapter made last.
 */
public class MusicListAdapter extends BaseAdapter {

    /**
     * Implemented by the panel that owns the list.
     */
    public interface MusicListAdapterListener {
    }

    private static MusicListAdapter current;

    public static void refresh() {
        if (null != current) {
            current.notifyDataSetChanged();
        }
    }

    public static void clearSelection() {
        if (null != current) {
            current.setSelectedIndex(-1);
        }
    }

    private Context context;
    private List<TrackInfo> items = new ArrayList<TrackInfo>();
    private int selectedIndex = -1;
    private MusicListAdapterListener listener;

    public MusicListAdapter(Context context, List<TrackInfo> items) {
        this.context = context;
        setData(items);
        current = this;
    }

    public void setListener(MusicListAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a copy of the list as it is now.
     */
    public void setData(List<TrackInfo> items) {
        this.items = new ArrayList<TrackInfo>(items);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.music_history_child, parent, false);
        }
        TrackInfo track = items.get(position);
        ((TextView) view.findViewById(R.id.tvHistoryMusicName)).setText(track.getName());
        ((TextView) view.findViewById(R.id.tvHistoryMusicDuration))
                .setText(TimeFormatter.format((int) (track.getTrimEnd() - track.getTrimStart())));
        view.setSelected(position == selectedIndex);
        return view;
    }
}
