/*
 * Fills a font grid from a copied list of FontItem and downloads fonts on demand. A map from item
 * to last known percent marks the downloads in progress; getView reads it to choose between the
 * download sign and the progress ring. Download callbacks post their work to the main thread,
 * change the map, redraw the grid, and on success point the item at the saved file and broadcast
 * it. selectItem and bindGridView share the highlighted index.
 */
package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.cache.GalleryImageFetcher;
import com.rd.downfile.utils.DownLoadUtils;
import com.rd.downfile.utils.IDownFileListener;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.data.EditorStateHolder;
import com.rd.xpkuisdk.manager.FontManager;
import com.rd.xpkuisdk.model.FontItem;
import com.rd.xpkuisdk.ui.CircleProgressBarView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Font grid cells: the font's name, drawn in the font itself once it is downloaded, a download
 * sign (ttf_state) while it is not, and a progress ring (ttf_pbar) while it downloads. The chosen
 * font is highlighted. Fonts have no pictures, so the fetcher the controller shares is not used
 * here.
 */
public class FontAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Bound to the main looper so the download callbacks can change the map and views on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ArrayList<FontItem> items = new ArrayList<FontItem>();
	/**
	 * An item is a key only while its download runs; the value is the last percent shown, starting
	 * at 0.
	 */
	private final HashMap<FontItem, Integer> downloading = new HashMap<FontItem, Integer>();
	private int selectedIndex;

	public FontAdapter(Context context, GalleryImageFetcher imageFetcher) {
		this.context = context;
	}

	public void setItems(ArrayList<FontItem> items) {
		// Copied, so later changes to the caller's list do not reach the grid until setItems is
		// called again.
		this.items = new ArrayList<FontItem>(items);
		notifyDataSetChanged();
	}

	public FontItem getFont(int position) {
		return items.get(position);
	}

	/**
	 * Highlights the font at index.
	 */
	public void selectItem(int index) {
		selectedIndex = index;
		notifyDataSetChanged();
	}

	/**
	 * The grid showing the fonts; it is scrolled to the chosen font.
	 */
	public void bindGridView(GridView gridView) {
		// Avoids selecting past the end, e.g. an index of 5 kept from before while only 3 fonts
		// are loaded.
		if (selectedIndex < getCount()) {
			gridView.setSelection(selectedIndex);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getFont(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout cell = (FrameLayout) convertView;
		// Builds a cell once: the name fills it, and the sign and ring share the same 20 dp
		// bottom-right corner, toggled per item below.
		if (null == cell) {
			cell = new FrameLayout(context);
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CoreUtils.dpToPixel(48)));
			TextView name = new TextView(context);
			name.setGravity(Gravity.CENTER);
			name.setSingleLine();
			name.setTextColor(context.getResources().getColor(R.color.white));
			cell.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			int sign = CoreUtils.dpToPixel(20);
			ImageView state = new ImageView(context);
			state.setId(R.id.ttf_state);
			state.setImageResource(R.drawable.transition_download);
			cell.addView(state, new FrameLayout.LayoutParams(sign, sign, Gravity.RIGHT | Gravity.BOTTOM));
			CircleProgressBarView progress = new CircleProgressBarView(context);
			progress.setId(R.id.ttf_pbar);
			cell.addView(progress, new FrameLayout.LayoutParams(sign, sign, Gravity.RIGHT | Gravity.BOTTOM));
		}
		FontItem item = items.get(position);
		TextView name = (TextView) cell.getChildAt(0);
		// The first cell always counts as usable: it is labelled with its path instead of its
		// fontId and keeps the default typeface.
		boolean usable = position == 0 || item.isDownloaded();
		name.setText(position == 0 ? item.path : item.fontId);
		name.setTypeface(usable && position != 0 ? EditorStateHolder.getTypeface(item.path) : null);
		Integer percent = downloading.get(item);
		// The download sign shows only for a font that is neither downloaded nor downloading.
		cell.findViewById(R.id.ttf_state).setVisibility(usable || null != percent ? View.GONE : View.VISIBLE);
		CircleProgressBarView pbar = (CircleProgressBarView) cell.findViewById(R.id.ttf_pbar);
		if (null != percent) {
			pbar.setProgress(percent);
		}
		pbar.setVisibility(null != percent ? View.VISIBLE : View.GONE);
		cell.setBackgroundColor(context.getResources().getColor(
				position == selectedIndex ? R.color.main_orange : R.color.sub_menu_bgcolor));
		return cell;
	}

	/**
	 * Downloads the font at position into the font folder, showing the progress in the cell's
	 * views; the cell shows the font once it is there, and "action_ttf" (extras "ttf_item", its
	 * path, and "ttf_item_position") hands it to the screen.
	 */
	public void downloadFont(final int position, final ImageView state, final CircleProgressBarView progress) {
		final FontItem item = items.get(position);
		// With no URL there is nothing to fetch, so a toast replaces the download.
		if (TextUtils.isEmpty(item.url)) {
			Toast.makeText(context, R.string.download_error, Toast.LENGTH_SHORT).show();
			return;
		}
		state.setVisibility(View.GONE);
		progress.setProgress(0);
		progress.setVisibility(View.VISIBLE);
		// Entered at 0 before the download starts so a redraw shows the ring at once, and so
		// onProgress has an entry to update.
		downloading.put(item, 0);
		// The URL's hash serves as the download id.
		new DownLoadUtils(item.url.hashCode(), item.url, "ttf").DownFile(new IDownFileListener() {
			@Override
			public void onProgress(long id, final int percent) {
				handler.post(new Runnable() {
					public void run() {
						Integer last = downloading.get(item);
						// A null entry means the download already finished, was cancelled or was
						// stopped, so late progress is dropped; an unchanged percent skips a
						// redraw of the whole grid.
						if (null != last && last != percent) {
							downloading.put(item, percent);
							notifyDataSetChanged();
						}
					}
				});
			}

			@Override
			public void Finished(long id, String savePath) {
				File file = new File(savePath);
				File target = FontManager.getFontFile(item.fontId);
				if (null != target) {
					target.getParentFile().mkdirs();
					// When there is no target or the rename fails, the item keeps the downloaded
					// file at its save path.
					if (file.renameTo(target)) {
						file = target;
					}
				}
				final String path = file.getAbsolutePath();
				handler.post(new Runnable() {
					public void run() {
						// Setting path here lets the next getView find the font downloaded and
						// draw its name in it.
						item.path = path;
						downloading.remove(item);
						notifyDataSetChanged();
						context.sendBroadcast(new Intent("action_ttf").putExtra("ttf_item", path).putExtra("ttf_item_position", position));
					}
				});
			}

			@Override
			public void Canceled(long id) {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, R.string.download_error, Toast.LENGTH_SHORT).show();
						downloading.remove(item);
						notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * Cancels the font downloads still running.
	 */
	public void stopDownloads() {
		DownLoadUtils.forceCancelAll();
		// Emptying the map hides every ring and makes onProgress ignore any progress still
		// arriving.
		downloading.clear();
		notifyDataSetChanged();
	}

	/**
	 * Leaving the screen: the downloads stop.
	 */
	public void pauseLoading() {
		stopDownloads();
	}
}
