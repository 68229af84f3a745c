package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.cache.GalleryImageFetcher;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.model.ImageItem;

import java.util.ArrayList;

/**
 * Grid of media store pictures or videos for the pick fragments: one thumbnail per item, loaded
 * through the fetcher, with a coloured frame over the selected items. With a text card cell, cell 0
 * opens the text picture screen and the items follow it.
 */
public class PhotoGridAdapter extends BaseAdapter {
	private final Context context;
	private final GalleryImageFetcher imageFetcher;
	private final int itemHeight;
	private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
	private final int firstItem;

	public PhotoGridAdapter(Context context, GalleryImageFetcher imageFetcher, boolean textCardCell) {
		this.context = context;
		this.imageFetcher = imageFetcher;
		firstItem = textCardCell ? 1 : 0;
		itemHeight = context.getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_height);
	}

	/**
	 * Shows a copy of items, so the caller may go on filling its own list in the background.
	 */
	public void setItems(ArrayList<ImageItem> items) {
		this.items = new ArrayList<ImageItem>(items);
		notifyDataSetChanged();
	}

	/**
	 * The item at position, or null out of range and for the text card cell.
	 */
	public ImageItem getImageItem(int position) {
		position -= firstItem;
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public int getCount() {
		return items.size() + firstItem;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position < firstItem ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return getImageItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < firstItem) {
			TextView textCard = (TextView) convertView;
			if (null == textCard) {
				textCard = new TextView(context);
				textCard.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
				textCard.setGravity(Gravity.CENTER);
				textCard.setText(R.string.blackboard_text);
				textCard.setTextColor(context.getResources().getColor(R.color.white));
				textCard.setBackgroundColor(context.getResources().getColor(R.color.sub_menu_bgcolor));
			}
			return textCard;
		}
		FrameLayout cell = (FrameLayout) convertView;
		if (null == cell) {
			cell = new FrameLayout(context);
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
			ImageView thumb = new ImageView(context);
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.addView(thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			View mark = new View(context);
			GradientDrawable frame = new GradientDrawable();
			frame.setColor(context.getResources().getColor(R.color.transparent_white));
			frame.setStroke(CoreUtils.dpToPixel(3), context.getResources().getColor(R.color.main_orange));
			mark.setBackgroundDrawable(frame);
			cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		ImageItem item = getImageItem(position);
		imageFetcher.loadImage(item.image, (ImageView) cell.getChildAt(0));
		refreshItemView(cell, item);
		return cell;
	}

	/**
	 * Shows the selection state of item in its cell view.
	 */
	public void refreshItemView(View view, ImageItem item) {
		if (view instanceof FrameLayout && ((FrameLayout) view).getChildCount() > 1) {
			((FrameLayout) view).getChildAt(1).setVisibility(item.selected ? View.VISIBLE : View.GONE);
		}
	}
}
