package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rd.xpkuisdk.R;

import java.util.ArrayList;

/**
 * Rows of the bucket (album) popup. For videos: "all videos", then one row per bucket name. For
 * photos: "all photos", "camera album", then one row per bucket name. The names list is read
 * live, so rows follow its changes after notifyDataSetChanged.
 */
public class BucketListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<String> names;
	private final String[] fixedRows;

	public BucketListAdapter(Context context, ArrayList<String> names, boolean video) {
		this.context = context;
		this.names = names;
		if (video) {
			fixedRows = new String[] { context.getString(R.string.all_video) };
		} else {
			fixedRows = new String[] { context.getString(R.string.allphoto), context.getString(R.string.ablum) };
		}
	}

	@Override
	public int getCount() {
		return fixedRows.length + names.size();
	}

	@Override
	public String getItem(int position) {
		return position < fixedRows.length ? fixedRows[position] : names.get(position - fixedRows.length);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (null == row) {
			row = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		row.setText(getItem(position));
		return row;
	}
}
