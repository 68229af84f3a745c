/*
 * Lets the user pick photos from the device gallery in a grid, loading them on background threads
 * and sorting them newest first. onStart either shows the list it already loaded or starts a load;
 * loadImages walks every bucket, or DCIM buckets only, through loadBucket, which appends valid
 * images to mDatas, re-marks ones already in selectedImages and posts the list to the adapter. The
 * isLoading and cancelRequested flags, guarded by the fragment's monitor, keep one load running at
 * a time and let cancelLoading stop it between images. A popup lists buckets so the user can
 * switch the grid to all photos, DCIM or one bucket, and grid taps toggle selection, asking the
 * host activity through SelectListener whether each pick is allowed.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.cache.GalleryImageFetcher;
import com.rd.cache.ImageCache;
import com.rd.gallery.IImage;
import com.rd.gallery.IImageList;
import com.rd.gallery.ImageManager;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.ExtPhotoActivity;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.SelectMediaActivity;
import com.rd.xpkuisdk.Utils.BackgroundTasks;
import com.rd.xpkuisdk.Utils.MediaConfig;
import com.rd.xpkuisdk.adapter.BucketListAdapter;
import com.rd.xpkuisdk.adapter.PhotoGridAdapter;
import com.rd.xpkuisdk.model.ImageItem;
import com.rd.xpkuisdk.ui.BounceGridView;
import com.rd.xpkuisdk.ui.BucketListView;
import com.rd.xpkuisdk.ui.RenderFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class PhotoSelectFragment extends BaseV4Fragment {
	private BounceGridView gridView;
	private BucketListAdapter bucketAdapter;
	private GalleryImageFetcher imageFetcher;

	private IImageList imageList;
	private TextView bucketNameText;
	private ImageView dropdownArrow;
	/**
	 * Set from the attached activity in onAttach; every selection check and drawer change goes
	 * through it.
	 */
	private SelectListener selectListener;
	private RelativeLayout noVideosView;

	/**
	 * Photos shown in the grid; cleared at the start of each load under the fragment's monitor,
	 * appended by loadBucket and resorted after each bucket.
	 */
	private ArrayList<ImageItem> mDatas = new ArrayList<ImageItem>();
	/**
	 * Filled on the UI thread from the popup's background read; a popup row at position p maps to
	 * index p - 2 here and in albumBucketIds.
	 */
	private ArrayList<String> albumBucketNames = new ArrayList<String>();
	private ArrayList<String> albumBucketIds = new ArrayList<String>();
	private View anchorView;
	private PopupWindow popupWindow;
	/**
	 * isLoading marks a load in progress so a second loadImages returns at once; cancelRequested
	 * asks the running load to stop at its next check. Both are read and written only while
	 * holding the fragment's monitor.
	 */
	private boolean isLoading, cancelRequested;

	private PhotoGridAdapter photoAdapter;
	/**
	 * Selected photos keyed by ImageItem.hash; kept across reloads so loadBucket can re-mark
	 * reloaded items, and cleared whenever the view is recreated.
	 */
	private SparseArray<IImage> selectedImages = new SparseArray<IImage>();
	/**
	 * Read once in onCreate; in landscape the bucket header views are never bound, so every use of
	 * bucketNameText and dropdownArrow is guarded by !isLandscape.
	 */
	private boolean isLandscape;

	@Override
	public void onAttach(Activity activity) {// onAttach 在 onCreateView 前调用
		super.onAttach(activity);
		// Throws ClassCastException when the host activity does not implement SelectListener.
		selectListener = (SelectListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
		} else {
			isLandscape = false;
		}

		title = getString(R.string.select_media_title_photo);

		initFetcher();
		// The third argument is the same photo-only-without-pick condition that onPhotoClicked
		// uses to route position 0 to ExtPhotoActivity.
		photoAdapter = new PhotoGridAdapter(getActivity(), imageFetcher,
				SelectMediaActivity.isPhotoOnly && !RenderFlags.isPhotoPickEnabled());
	}

	public void refreshGrid() {
		if (photoAdapter != null) {
			photoAdapter.notifyDataSetChanged();
		}
	}

	private void initFetcher() {
		// Thumbnails share a cache named "video_thumbnails"; the decode size comes from the grid
		// item dimensions.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "video_thumbnails");
		cacheParams.setMemCacheSizePercent(0.05f); // Set memory cache to 5% of app memory

		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		imageFetcher = new GalleryImageFetcher(getActivity(),
				getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_width),
				getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_height));
		imageFetcher.setLoadingImage(null);
		imageFetcher.addImageCache(getActivity(), cacheParams);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.photo_select_layout, null);
		if (!isLandscape) {
			bucketNameText = (TextView) findViewById(R.id.tvPhotoBuckname);
			bucketNameText.setText(R.string.ablum);
			dropdownArrow = (ImageView) rootView.findViewById(R.id.ivSelectBucket);
			LinearLayout bucketlayout = (LinearLayout) rootView.findViewById(R.id.llPhotoBucket);
			bucketlayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PhotoSelectFragment.this.showBucketPopup(view);
				}
			});
		}

		// Each new view starts with no selection, so loadBucket re-marks nothing from a previous
		// view.
		selectedImages.clear();
		gridView = (BounceGridView) findViewById(R.id.gridVideosSelector);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Pausing the fetcher while flinging avoids decoding thumbnails that scroll past;
				// any other scroll state resumes it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					imageFetcher.setPauseWork(true);
				} else {
					imageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		gridView.setAdapter(photoAdapter);

		noVideosView = (RelativeLayout) findViewById(R.id.rlNoVideos);

		bucketAdapter = new BucketListAdapter(getActivity(), albumBucketNames, false);

		return rootView;
	}


	@Override
	public void onStart() {
		super.onStart();
        // A list left from an earlier load is shown again without querying; otherwise DCIM buckets
        // are loaded in the background.
        if(mDatas.size()>0){
            photoAdapter.setItems(mDatas);
        }else {
            loadAllImages();
        }
	}

    private void loadAllImages() {
        loadImagesAsync(true);
    }



    /**
     * Runs loadImages on BackgroundTasks; dcimOnly true limits the load to DCIM buckets, false
     * takes every bucket.
     */
    protected void loadImagesAsync(final boolean dcimOnly) {
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                loadImages(dcimOnly);
            }
        });
    }

    /**
     * Only sets the flag; the running load sees it after its current image in loadBucket or after
     * its current bucket in loadImages, and the next load clears it again when it starts.
     */
    protected void cancelLoading() {
        synchronized (this) {
            cancelRequested = true;
        }
    }

    /**
     * Returns at once, dropping the request, when another load holds isLoading; it does not wait
     * or queue.
     */
    protected void loadImages(boolean dcimOnly) {
        synchronized (this) {
            if (isLoading) {
                return;
            }
            isLoading = true;
            cancelRequested = false;
            // Clearing inside the lock orders the clear with the isLoading claim, before any
            // bucket appends.
            mDatas.clear();
        }

        if (getActivity() == null) {
            return;
        }

        ImageManager.ImageListParam param = ImageManager.allPhotos(MediaConfig.getConfig(false), true);


        imageList = ImageManager.makeImageList(getActivity().getContentResolver(), param);

        HashMap<String, String> map;

        if (dcimOnly) {
            map = imageList.getDCIMBucketIds();
        } else {
            map = imageList.getBucketIds();
        }

        // The list is only needed for its bucket map, so it is closed before the buckets are
        // loaded one by one with their own lists.
        imageList.close();

        Iterator<Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            // Entries with a null bucket id are skipped.
            if (key == null) {
                continue;
            }

            loadBucket(key);

            // Checked after each whole bucket, on top of the per-image check inside loadBucket.
            synchronized (this) {
                if (cancelRequested) {
                    break;
                }
            }
        }

        synchronized (this) {
            isLoading = false;
            // Wakes a single-bucket load from the popup that is waiting for isLoading to drop.
            notifyAll();
        }

        // Goes through the main-thread handler because noVideosView is changed on the UI thread.
        if (null == mDatas || mDatas.size() == 0) {
            handler.sendEmptyMessage(MSG_SHOW_EMPTY);
        } else {
            handler.sendEmptyMessage(MSG_HIDE_EMPTY);
        }
    }

    /**
     * Message codes handled by handler below.
     */
    private final int MSG_SHOW_EMPTY = 5;
    private final int MSG_HIDE_EMPTY = 6;
    private final int MSG_SHOW_POPUP = 11;

    /**
     * Bound to the main looper, so every message runs on the UI thread whichever thread sent it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_EMPTY:
                    noVideosView.setVisibility(View.VISIBLE);
                    if (getActivity() != null) {
                        // Pushes the now-empty mDatas into the adapter so the grid drops photos
                        // from the previous bucket.
                        getActivity().runOnUiThread(updateListRunnable);
                    }
                    break;
                case MSG_HIDE_EMPTY:
                    noVideosView.setVisibility(View.GONE);
                    break;
                case MSG_SHOW_POPUP:
                    // The screen may have closed while the bucket names were read.
                    if (getActivity() == null) {
                        break;
                    }
                    if (isLandscape) {
                        int[] location = new int[2];
                        // In landscape the popup opens at the anchor's screen x less 30 px, 70 dp
                        // up from the bottom edge; an anchor at x 200 puts it at 170.
                        anchorView.getLocationOnScreen(location);

                        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.START, location[0] - 30
                                , CoreUtils.dpToPixel(70.0f));// 展示提拉层定位
                        // The drawer is reported open here and closed again in the popup's dismiss
                        // listener.
                        selectListener.setDrawerOpen(true, true);
                    } else {
                        // 显示 PopupWindow
                        popupWindow.showAsDropDown(anchorView);
                        // The arrow flips back to its dropdown image in the dismiss listener.
                        dropdownArrow.setImageResource(R.drawable.select_bucket_dropup);
                    }
                    break;
            }
        }
    };

    /**
     * Takes the fragment's monitor only for each image's cancel check, so cancelLoading takes
     * effect at the next image. Callers run one load at a time through isLoading.
     */
    protected void loadBucket(String bucket) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Queries one bucket by setting mBucketId on a fresh parameter set.
        ImageManager.ImageListParam param = ImageManager.allPhotos(MediaConfig.getConfig(false));


        param.mBucketId = bucket;

        IImageList list = ImageManager.makeImageList(activity.getContentResolver(), param);
        try {
            for (int i = 0, count = list.getCount(); i < count; i++) {
                IImage image = list.getImageAt(i);
                ImageItem item = new ImageItem(image);
                // Invalid images are skipped but still count in the loop; only valid ones enter
                // mDatas.
                if (image.isValid()) {
                    mDatas.add(item);
                    // An image already in selectedImages comes back selected and is reported to
                    // the listener again; append under the same hash replaces the stored image.
                    item.selected = selectedImages.get(item.hash) != null;
                    if (item.selected) {
                        selectListener.onItemSelected(item);
                        selectedImages.append(item.hash, item.image);
                    }
                }
                // Stops mid-bucket on cancel or detach; the sort and grid update are skipped, and
                // finally still closes the list.
                synchronized (this) {
                    if (cancelRequested || getActivity() == null)
                        return;
                }
            }

            // Resorting all of mDatas after each bucket keeps the grid newest first while later
            // buckets are still loading.
            Collections.sort(mDatas, DATE_TAKEN_DESC);
            if (getActivity() != null) {
                getActivity().runOnUiThread(updateListRunnable);
            }

        } finally {
            list.close();
        }
    }

    private Runnable updateListRunnable = new Runnable() {
        @Override
        public void run() {
            photoAdapter.setItems(mDatas);
        }
    };

    /**
     * Orders by date taken, newest first: items taken at 2000 and 1000 compare as -1, so the 2000
     * item comes first; equal dates give 0.
     */
    private static Comparator<ImageItem> DATE_TAKEN_DESC = new Comparator<ImageItem>() {
        public int compareItems(ImageItem a, ImageItem b) {
            if (a.image.getDateTaken() == b.image.getDateTaken()) {
                return 0;
            }
            return a.image.getDateTaken() > b.image.getDateTaken() ? -1 : 1;
        }

        public int compare(ImageItem a, ImageItem b) {
            return compareItems(a, b);
        }
    };

    /**
     * Resets the header to the album label and reloads DCIM buckets only.
     */
    public void showAllAlbums() {
        if (!isLandscape) {
            bucketNameText.setText(R.string.ablum);
        }
        loadImagesAsync(true);
    }

    public void stopLoading() {
        cancelLoading();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            PhotoSelectFragment.this.onPhotoClicked(view, i);
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the fetching that onPause stopped.
        imageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any running load, lets queued thumbnail tasks end early, then writes the cache
        // out.
        cancelLoading();
        imageFetcher.setPauseWork(false);
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    /**
     * Returns the field itself, so callers see and make later changes to the same map.
     */
    public SparseArray<IImage> getSelectedImages() {
        return selectedImages;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter before the fetcher it uses is closed and cleared.
        gridView.setAdapter(null);
        imageFetcher.closeCache();
        imageFetcher = null;
        super.onDestroy();
    }

    protected void onPhotoClicked(View view, int position) {
        // Position 0 opens ExtPhotoActivity with request code 105 when photos are the only media
        // and photo pick is disabled; the result goes to the activity, not to this fragment.
        if (position == 0 && SelectMediaActivity.isPhotoOnly && !RenderFlags.isPhotoPickEnabled()) {
            getActivity().startActivityForResult(new Intent(getActivity(), ExtPhotoActivity.class), 105);
        } else {
            if (photoAdapter.getCount() > 0) {
                ImageItem item = photoAdapter.getImageItem(position);
                if (item != null) {

                    // The toggle is drawn at once and reverted below when the listener refuses it.
                    item.selected = !item.selected;

                    photoAdapter.refreshItemView(view, item);
                    if (item.selected) {
                        // An item already recorded is left as is, so no listener call repeats.
                        if (selectedImages.get(item.hash) == null) {
                            // Result 0 records the item and redraws the grid, 2 undoes the toggle,
                            // 1 records it and calls onSelectionStart; any other value records
                            // nothing. onSelectionEnd follows in every case.
                            int result = selectListener.checkSelection(item);
                            if (result == 0) {
                                selectedImages.append(item.hash, item.image);
                                photoAdapter.notifyDataSetChanged();
                            } else if (result == 2) {
                                item.selected = !item.selected;
                                photoAdapter.refreshItemView(view, item);
                            } else if (result == 1) {
                                selectedImages.append(item.hash, item.image);
                                selectListener.onSelectionStart();
                            }
                            selectListener.onSelectionEnd();
                        }
                    } else {

                        // Deselection acts only on items present in selectedImages, then notifies
                        // the listener in a fixed order: item deselected, deselection finished,
                        // selection end.
                        if (selectedImages.get(item.hash) != null) {
                            selectedImages.remove(item.hash);
                            selectListener.onItemDeselected(item);
                            selectListener.onDeselectFinished();
                            photoAdapter.notifyDataSetChanged();
                            selectListener.onSelectionEnd();
                        }
                    }
                }
            }
        }
    }

	private long lastPopupTime;
	private void showBucketPopup(View anchor) {
        // Returns early when less than 1000 ms of uptime have passed since lastPopupTime.
        if (SystemClock.uptimeMillis() - lastPopupTime < 1000)
            return;

        anchorView = anchor;

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_window, null);

        // Bucket names are read off the UI thread into lists of the thread's own; the adapter's
        // lists change on the UI thread. The show message cannot be handled until this method
        // returns on the UI thread, so popupWindow is assigned by then.
        final ContentResolver resolver = getActivity().getContentResolver();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends without showing the popup if the fragment has left its activity.
                if (getActivity() == null) {
                    return;
                }

                ImageManager.ImageListParam param = ImageManager.allPhotos(MediaConfig.getConfig(false), true);

                // Uses the resolver captured on the UI thread, since getActivity may be null by
                // now.
                IImageList list = ImageManager.makeImageList(resolver, param);

                // Takes every bucket, not only DCIM, for the rows after the two fixed ones.
                HashMap<String, String> map = list.getBucketIds();
                list.close();

                Iterator<Entry<String, String>> iter = map.entrySet().iterator();
                final ArrayList<String> names = new ArrayList<String>(), ids = new ArrayList<String>();
                while (iter.hasNext()) {
                    Entry<String, String> entry = iter.next();
                    String key = entry.getKey();
                    if (key == null) {
                        continue;
                    }
                    ids.add(key);
                    names.add(map.get(key));
                }

                // The list update is posted before the show message on the same handler, so the
                // rows are in place when the popup opens.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        albumBucketNames.clear();
                        albumBucketIds.clear();
                        albumBucketNames.addAll(names);
                        albumBucketIds.addAll(ids);
                        bucketAdapter.notifyDataSetChanged();
                    }
                });
                handler.sendEmptyMessage(MSG_SHOW_POPUP);
            }
        }).start();

        BucketListView listView = (BucketListView) view.findViewById(R.id.lvBucket);
        listView.setAdapter(bucketAdapter);
        if (isLandscape) {
            // Shifts the list right by 2.2 anchor widths in landscape; an anchor 100 px wide gives
            // 220 px.
            listView.setOffset((int) (anchorView.getWidth() * 2.2f), 0);// 横屏时偏移列表位置
        }

        // Created focusable and sized to its content.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is every bucket and row 1 is DCIM only, both loaded asynchronously. Other
                // rows cancel the running load and, once it has stopped, load one bucket
                // asynchronously after clearing mDatas, since loadBucket appends.
                if (position == 0) {
                    if (!isLandscape) {
                        bucketNameText.setText(R.string.allphoto);
                    }
                    loadImagesAsync(false);

                } else if (position == 1) {
                    if (!isLandscape) {
                        bucketNameText.setText(R.string.ablum);
                    }
                    loadImagesAsync(true);

                } else {
                    if (!isLandscape) {
                        bucketNameText.setText(albumBucketNames.get(position - 2));
                    }
                    cancelLoading();
                    final String bucket = albumBucketIds.get(position - 2);
                    BackgroundTasks.execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (PhotoSelectFragment.this) {
                                // Waits until the running load, already told to cancel, releases
                                // isLoading; notifyAll in loadImages or in another bucket load
                                // wakes it. An interrupt abandons the switch.
                                while (isLoading) {
                                    try {
                                        PhotoSelectFragment.this.wait();
                                    } catch (InterruptedException e) {
                                        return;
                                    }
                                }
                                // Claims the load itself so a loadImages started meanwhile returns
                                // at once.
                                isLoading = true;
                                mDatas.clear();
                                cancelRequested = false;
                            }

                            loadBucket(bucket);
                            synchronized (PhotoSelectFragment.this) {
                                isLoading = false;
                                PhotoSelectFragment.this.notifyAll();
                            }
                            handler.sendEmptyMessage(mDatas.size() == 0 ? MSG_SHOW_EMPTY : MSG_HIDE_EMPTY);
                        }
                    });
                }
                // These run right after the async load is queued, so they reflect mDatas before it
                // changes; the load sends its own empty or hide message when it ends.
                photoAdapter.notifyDataSetChanged();

                if (null == mDatas || mDatas.size() == 0) {
                    handler.sendEmptyMessage(MSG_SHOW_EMPTY);
                } else {
                    handler.sendEmptyMessage(MSG_HIDE_EMPTY);
                }

                popupWindow.dismiss();
            }

        });

        popupWindow.setTouchable(true);
        // A white drawable at alpha 0 gives the popup a background that draws nothing.
        ColorDrawable bgDrawable = new ColorDrawable(getResources().getColor(R.color.white));
        bgDrawable.setAlpha(0);
        popupWindow.setBackgroundDrawable(bgDrawable);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            // Undoes the open state set when the popup was shown: closes the drawer in landscape,
            // restores the dropdown arrow otherwise.
            public void onDismiss() {
                if (isLandscape) {
                    selectListener.setDrawerOpen(false, true);
                } else {
                    dropdownArrow.setImageResource(R.drawable.select_bucket_dropdown);
                }
            }
        });

    }

    /**
     * Public entry that opens the same bucket popup as the header click.
     */
    public void onBucketClick(View view) {
        showBucketPopup(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


	/**
	 * Callbacks the host activity must implement; checkSelection's result drives onPhotoClicked,
	 * and setDrawerOpen follows the landscape popup.
	 */
	public static interface SelectListener {
		/** 选择前校验 */
		abstract int checkSelection(ImageItem item);

		abstract void onSelectionStart();

		abstract void onSelectionEnd();

		/**
		 * 取消选中一项后
		 * 
		 * @param item
		 */
		abstract void onItemDeselected(ImageItem item);

		/** 取消选中已完成 */
		abstract void onDeselectFinished();

		/**
		 * 选中一项后
		 * 
		 * @param item
		 */
		abstract void onItemSelected(ImageItem item);

		/**
		 * 横屏时相册菜单展开或关闭
		 * 
		 * @param open
		 * @param showContent
		 */
		abstract void setDrawerOpen(boolean open, boolean showContent);



	}

}
