/*
 * Keeps the sort grid's clips in one list that the add, insert, remove and move calls change, each
 * of them calling notifyDataSetChanged so the grid binds its cells again. getView builds a cell in
 * code (thumbnail on the left, label on the right) once and reuses it after that, loading the
 * thumbnail through the fetcher and colouring the background from selectedIndex. A null at the end
 * of the list is the add cell, and getCount counts it only while showAddItem is on. Deleting goes
 * through requestDelete to the ResultCallback.
 */
package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.cache.GalleryImageFetcher;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.ui.DraggableGridView;
import com.rd.xpkuisdk.ui.ExtListItemView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Clips of the sort list, each a thumbnail with its number and length; the selected one is
 * highlighted. A null entry is the "add" cell (shown while setShowAddItem is on).
 */
public class MediaSortAdapter extends BaseAdapter {
	public interface ResultCallback {
		/** The clip at position was dropped on the trash. */
		void onDelete(int position);

		boolean isDeletable(int position);
	}

	private final Context context;
	private final GalleryImageFetcher imageFetcher;
	private final ArrayList<MediaObject> mediaList = new ArrayList<MediaObject>();
	private ResultCallback resultCallback;
	/**
	 * -1 matches no cell, so nothing is highlighted.
	 */
	private int selectedIndex = -1;
	private boolean showAddItem;

	public MediaSortAdapter(Context context, LayoutInflater inflater) {
		this.context = context;
		// Thumbnails are decoded square at the item height, the same dimension getView falls back
		// to for the cell height.
		int size = context.getResources().getDimensionPixelSize(R.dimen.priview_item_height_plus);
		imageFetcher = new GalleryImageFetcher(context, size, size);
	}

	public void addMedia(MediaObject media) {
		mediaList.add(media);
		notifyDataSetChanged();
	}

	public void insertMedia(int index, MediaObject media) {
		mediaList.add(index, media);
		notifyDataSetChanged();
	}

	public void removeMedia(MediaObject media) {
		mediaList.remove(media);
		notifyDataSetChanged();
	}

	/**
	 * Moves the clip at from to to; the others close up.
	 */
	public void moveMedia(int from, int to) {
		// The target index applies to the list after the removal: [A,B,C] with moveMedia(0,2)
		// becomes [B,C] and then [B,C,A].
		mediaList.add(to, mediaList.remove(from));
		if (selectedIndex == from) {
			selectedIndex = to;
		}
		notifyDataSetChanged();
	}

	/**
	 * A copy of the entries in their order, the add cell's null included.
	 */
	public ArrayList<MediaObject> getMediaList() {
		// A new list, so a caller reordering it leaves the adapter unchanged.
		return new ArrayList<MediaObject>(mediaList);
	}

	public MediaObject getMedia(int position) {
		// Returns null both out of range and for the add cell, so callers treat both as no clip.
		return position >= 0 && position < mediaList.size() ? mediaList.get(position) : null;
	}

	public void setResultCallback(ResultCallback callback) {
		resultCallback = callback;
	}

	/**
	 * Hands the deletion of the clip at position to the callback.
	 */
	public void requestDelete(int position) {
		// Needs a real clip here, so the add cell and out-of-range positions never reach onDelete.
		if (null != resultCallback && null != getMedia(position)) {
			resultCallback.onDelete(position);
		}
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
		notifyDataSetChanged();
	}

	/**
	 * The highlighted clip; a dragged clip is highlighted and keeps it where it is dropped.
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setShowAddItem(boolean show) {
		showAddItem = show;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = mediaList.size();
		// Only a null in the last place is hidden: [A,B,null] counts 2 with the add cell off and 3
		// with it on.
		if (!showAddItem && count > 0 && null == mediaList.get(count - 1)) {
			count--;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return getMedia(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout cell = (LinearLayout) convertView;
		if (null == cell) {
			// Uses the grid's own item height when it gives a positive one, otherwise the
			// dimension.
			int height = parent instanceof DraggableGridView ? ((DraggableGridView) parent).getItemHeight() : 0;
			if (height <= 0) {
				height = context.getResources().getDimensionPixelSize(R.dimen.priview_item_height_plus);
			}
			cell = new LinearLayout(context);
			cell.setGravity(Gravity.CENTER_VERTICAL);
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			int padding = CoreUtils.dpToPixel(4);
			cell.setPadding(padding, padding, padding, padding);
			ExtListItemView thumb = new ExtListItemView(context);
			thumb.setId(R.id.ivItemExt);
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Thumbnail width is 4:3 of the height, so a 120 px cell gets a 160 px wide image.
			cell.addView(thumb, new LinearLayout.LayoutParams(height * 4 / 3, ViewGroup.LayoutParams.MATCH_PARENT));
			TextView label = new TextView(context);
			label.setTextColor(context.getResources().getColor(R.color.white));
			label.setPadding(padding * 4, 0, 0, 0);
			cell.addView(label);
		}
		// Children are found by index, so this depends on the thumbnail being added before the
		// label.
		ExtListItemView thumb = (ExtListItemView) cell.getChildAt(0);
		TextView label = (TextView) cell.getChildAt(1);
		MediaObject media = getMedia(position);
		if (null == media) {
			thumb.setImageDrawable(null);
			label.setText("+");
		} else {
			imageFetcher.loadImage(media.getPath(), thumb);
			// Shows the 1-based number and the length in seconds, so position 2 with 4530 ms gives
			// "3   4.5s"; Locale.US keeps the decimal point a dot.
			label.setText(String.format(Locale.US, "%d   %.1fs", position + 1, media.getDuration() / 1000f));
		}
		// The add cell is never highlighted, even when selectedIndex points at it.
		cell.setBackgroundColor(context.getResources().getColor(
				position == selectedIndex && null != media ? R.color.main_orange : R.color.sort_title_bar_back_color));
		return cell;
	}
}
