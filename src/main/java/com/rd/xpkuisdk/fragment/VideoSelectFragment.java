/*
 * Shows the device's videos in a grid and lets the user pick some, either from all videos or from
 * one bucket chosen in a popup list. onStart fills the grid once through queryVideos, which
 * rebuilds imageList, records bucket ids and names on the first load, and hands off to
 * fillVideoList; that method drops unusable clips and re-marks items already held in
 * selectedImages. Taps go through toggleItem, which asks the hosting activity (cast to
 * PhotoSelectFragment.SelectListener in onAttach) whether each selection is accepted and reports
 * deselections. showBucketPopup counts usable videos per bucket on a worker thread, then the
 * main-looper handler swaps in the bucket lists and shows the popup.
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
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.cache.GalleryImageFetcher;
import com.rd.cache.ImageCache;
import com.rd.gallery.IImage;
import com.rd.gallery.IImageList;
import com.rd.gallery.IVideo;
import com.rd.gallery.ImageManager;
import com.rd.gallery.ImageManager.ImageListParam;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.ExtPhotoActivity;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.SelectMediaActivity;
import com.rd.xpkuisdk.Utils.ToastUtils;
import com.rd.xpkuisdk.adapter.BucketListAdapter;
import com.rd.xpkuisdk.adapter.PhotoGridAdapter;
import com.rd.xpkuisdk.model.ImageItem;
import com.rd.xpkuisdk.ui.BounceGridView;
import com.rd.xpkuisdk.ui.BucketListView;
import com.rd.xpkuisdk.ui.LoadingDialog;
import com.rd.xpkuisdk.ui.RenderFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class VideoSelectFragment extends BaseV4Fragment {
    private final String TAG = "videoselectFragment";

    private RelativeLayout noVideosView;

    private BounceGridView gridView;

    private PhotoGridAdapter videoAdapter;
    private PopupWindow bucketPopup;
    private LoadingDialog loadingDialog;

    /**
     * Chosen videos keyed by ImageItem.hash; it outlives bucket switches because fillVideoList
     * re-marks rebuilt items from it, and it is emptied in onCreateView and onDestroyView.
     */
    private SparseArray<IImage> selectedImages = new SparseArray<>();

    private GalleryImageFetcher imageFetcher;
    private IImageList imageList;
    private ArrayList<ImageItem> videoItems = new ArrayList<>();
    private ArrayList<String> bucketNames = new ArrayList<>();
    private ArrayList<String> bucketIds = new ArrayList<>();
    private BucketListAdapter bucketAdapter;

    private TextView bucketTitleView;
    private ImageView bucketArrow;

    private PhotoSelectFragment.SelectListener listener;
    private View anchorView;
    private long lastClickTime;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement PhotoSelectFragment.SelectListener, otherwise this
        // cast throws ClassCastException during attach.
        listener = (PhotoSelectFragment.SelectListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getString(R.string.select_media_title_video);

        // Orientation is read once here; in landscape onCreateView never looks up bucketTitleView
        // or bucketArrow, so every later use of them is guarded by isLandscape.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }

        initImageFetcher();
    }

    public void notifyAdapter() {
        if (videoAdapter != null)
            videoAdapter.notifyDataSetChanged();
    }

    private void initImageFetcher() {
        String CACHE_DIR = "video_thumbnails";
        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(getActivity(), CACHE_DIR);

        cacheParams.setMemCacheSizePercent(0.05f);

        // Thumbnails are decoded at the grid item's width and height from resources.
        imageFetcher = new GalleryImageFetcher(getActivity(),
                getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_width),
                getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_height));
        imageFetcher.setLoadingImage(null);
        imageFetcher.addImageCache(getActivity(), cacheParams);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.video_select_layout, null);

        // Only the portrait layout has the bucket header; in landscape the popup is opened through
        // onBucketClick instead.
        if (!isLandscape) {
            bucketTitleView = (TextView) findViewById(R.id.tvVideoBuckname);
            bucketTitleView.setText(R.string.all_video);
            bucketArrow = (ImageView) findViewById(R.id.ivVideoBucket);
            LinearLayout relativelayout = (LinearLayout) findViewById(R.id.llVideoBucket);
            relativelayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showBucketPopup(v);
                }
            });
        }

        // The adapter shows a camera tile when showCamera is on and the camera is not enabled;
        // toggleItem treats position 0 as that tile under the same condition.
        videoAdapter = new PhotoGridAdapter(getActivity(), imageFetcher,
                SelectMediaActivity.showCamera && !RenderFlags.isCameraEnabled());
        bucketAdapter = new BucketListAdapter(getActivity(), bucketNames, true);
        selectedImages.clear();
        gridView = (BounceGridView) findViewById(R.id.gridVideosSelector);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Thumbnail loading pauses during a fling and resumes once the list is idle or
                // dragged.
                if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    imageFetcher.setPauseWork(true);
                } else {
                    imageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        gridView.setAdapter(videoAdapter);
        noVideosView = (RelativeLayout) findViewById(R.id.rlNoVideos);
        return rootView;
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            toggleItem(view, position);
        }
    };


    /**
     * Position 0 launches ExtPhotoActivity with request code 105 only when the camera tile is
     * shown; if the camera is enabled, position 0 falls through and is toggled like any video.
     * Otherwise the item's flag is flipped and redrawn before the listener decides: checkSelection
     * 0 stores it and refreshes the grid, 1 stores it and calls onSelectionStart, 2 flips it back.
     * Any other result leaves the flag set without storing the item.
     */
    protected void toggleItem(View v, int position) {
        if (position == 0 && SelectMediaActivity.showCamera) {
            if (!RenderFlags.isCameraEnabled()) {
                getActivity().startActivityForResult(new Intent(getActivity(),
                        ExtPhotoActivity.class), 105);
                return;
            }

        }
        if (videoAdapter.getCount() > 0) {
            ImageItem item = videoAdapter.getImageItem(position);
            item.selected = !item.selected;
            videoAdapter.refreshItemView(v, item);
            if (item.selected) {
                // An item already stored is not checked again, so a duplicate tap on the same hash
                // changes nothing in selectedImages.
                if (selectedImages.get(item.hash) == null) {
                    int result = listener.checkSelection(item);
                    if (result == 0) {
                        selectedImages.append(item.hash, item.image);
                        videoAdapter.notifyDataSetChanged();
                    } else if (result == 2) {
                        // Selection refused: revert the item
                        item.selected = !item.selected;
                        videoAdapter.refreshItemView(v, item);
                    } else if (result == 1) {
                        selectedImages.append(item.hash, item.image);
                        listener.onSelectionStart();
                    }
                    // onSelectionEnd follows every checkSelection call, whatever its result.
                    listener.onSelectionEnd();
                }
            } else {
                // Deselection is reported only for items actually stored, so reverted or
                // never-accepted items send no callbacks.
                if (selectedImages.get(item.hash) != null) {
                    selectedImages.remove(item.hash);
                    listener.onItemDeselected(item);
                    listener.onDeselectFinished();
                    videoAdapter.notifyDataSetChanged();
                    listener.onSelectionEnd();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A restart reuses the cached items; only an empty list triggers a query, so a device with
        // no usable videos is queried again on every start.
        if (this.videoItems.size() > 0) {
            videoAdapter.setItems(videoItems);
        } else {
            loadVideos();
        }
    }

    private void loadVideos() {
        queryVideos(false, false, true);
    }

    /**
     * Closes any previous list and loading dialog first, so only one of each is open. The wait
     * dialog appears only when buildCache is true. Bucket ids and names are appended only when
     * isFirst is true, which only loadVideos passes; bucket switches and showAllVideos leave them
     * to showBucketPopup.
     */
    private void queryVideos(boolean queryBucketId, boolean buildCache, boolean isFirst) {
        if (imageList != null) {
            imageList.close();
            imageList = null;
        }
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
        if (buildCache) {
            loadingDialog = ToastUtils.showLoadingDialog(getActivity(), getResources()
                    .getString(R.string.wait), true, true, null);
        }
        // The first flag passed is true only when neither queryBucketId nor buildCache is set;
        // every caller here passes both false.
        ImageListParam listParam = ImageManager.allVideos(!queryBucketId && !buildCache, true);
        imageList = ImageManager.makeImageList(getActivity().getContentResolver(), listParam);
        HashMap<String, String> buckets = imageList.getBucketIds();
        Set<Entry<String, String>> buckets2 = buckets.entrySet();
        Iterator<Entry<String, String>> it = buckets2.iterator();
        while (it.hasNext()) {
            Entry<String, String> entry = it.next();
            String bucketId = entry.getKey();
            if (bucketId != null && isFirst) {
                bucketIds.add(bucketId);
                bucketNames.add(buckets.get(bucketId));
            }
        }

        fillVideoList(true);
        // Safe to close here because fillVideoList has already copied each entry into an
        // ImageItem; the field still points at the closed list until the next query or onDestroy.
        imageList.close();
    }

    private final int MSG_EMPTY_STATE = 6;
    private final int MSG_SHOW_BUCKETS = 11;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_EMPTY_STATE:
                    // Runs after the adapter has its items, so the empty view shows exactly when
                    // the filtered list has no rows.
                    noVideosView.setVisibility(videoAdapter.getCount() > 0 ? View.GONE
                            : View.VISIBLE);
                    break;
                case MSG_SHOW_BUCKETS:
                    // The screen may have closed while the buckets were scanned
                    if (getActivity() == null)
                        break;
                    // Landscape shows the popup 70 dp from the bottom-start corner and tells the
                    // listener the drawer is open; portrait drops it under the anchor and flips
                    // the arrow up. The dismiss listener undoes both.
                    if (isLandscape) {
                        int[] location = new int[2];
                        anchorView.getLocationOnScreen(location);
                        bucketPopup.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.START,
                                CoreUtils.dpToPixel(70), CoreUtils.dpToPixel(70));
                        listener.setDrawerOpen(true, false);
                    } else {
                        bucketPopup.showAsDropDown(anchorView);
                        bucketArrow.setImageResource(R.drawable.select_bucket_dropup);
                    }
                    break;
            }
        }
    };

    /**
     * Exit-early is set while the list is rebuilt and reset to false on both exits, so thumbnail
     * tasks are cut short only during the rebuild.
     */
    private void fillVideoList(boolean showProgress) {
        if (showProgress)
            ToastUtils.showLoading(getActivity(), R.string.isloading);

        videoItems.clear();
        imageFetcher.setExitTasksEarly(true);
        if (imageList == null) {
            imageFetcher.setExitTasksEarly(false);
            return;
        }

        for (int i = 0; i < imageList.getCount(); i++) {
            IVideo image = (IVideo) imageList.getImageAt(i);
            // Skip invalid entries, clips shorter than 1.5 s and files missing on disk
            if (image == null || TextUtils.isEmpty(image.getDataPath()) || image.getId() <= 0
                    || image.getDuration() < 1500 || !new File(image.getDataPath()).exists()) {
                continue;
            }
            ImageItem item = new ImageItem(image);
            videoItems.add(item);
            // Items picked earlier are re-marked and reported again via onItemSelected, so a
            // bucket switch or reload keeps the selection visible to the activity.
            item.selected = selectedImages.get(item.hash) != null;
            if (item.selected) {
                listener.onItemSelected(item);
                selectedImages.append(item.hash, item.image);
            }
        }

        videoAdapter.setItems(videoItems);
        imageFetcher.setExitTasksEarly(false);

        if (showProgress)
            ToastUtils.dismissLoading();

        // Posted through the handler so the empty-state check runs on the main thread after this
        // rebuild.
        handler.sendEmptyMessage(MSG_EMPTY_STATE);
    }


    private void showBucketPopup(final View v) {
        // Debounce: e.g. an accepted click at uptime 5000 ms makes a click at 5600 ms return here,
        // while one at 6100 ms proceeds.
        long duration = SystemClock.uptimeMillis() - lastClickTime;
        if (duration < 1000) {
            return;
        }
        lastClickTime = SystemClock.uptimeMillis();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_window, null);
        anchorView = v;
        // The bucket map is read on the calling thread; only the per-bucket counting runs on the
        // worker. The worker reuses this one param, changing mBucketId for each bucket in turn.
        final ImageListParam allVideos = ImageManager.allVideos(true, true);
        final ContentResolver resolver = getActivity().getContentResolver();
        IImageList allList = ImageManager.makeImageList(resolver, allVideos);
        final HashMap<String, String> buckets = allList.getBucketIds();
        allList.close();
        final Set<Entry<String, String>> buckets2 = buckets.entrySet();
        // Collect only the buckets that contain at least one usable video, in lists of this thread's
        // own; the adapter's lists change on the main thread
        new Thread(new Runnable() {

            @Override
            public void run() {
                final ArrayList<String> ids = new ArrayList<>(), names = new ArrayList<>();
                Iterator<Entry<String, String>> it = buckets2.iterator();
                while (it.hasNext()) {
                    Entry<String, String> entry = it.next();
                    String bucketId = entry.getKey();
                    if (bucketId == null)
                        continue;
                    allVideos.mBucketId = bucketId;
                    IImageList list = ImageManager.makeImageList(resolver, allVideos);
                    int count = 0;
                    for (int i = 0; i < list.getCount(); i++) {
                        IVideo image = (IVideo) list.getImageAt(i);
                        if (image == null || TextUtils.isEmpty(image.getDataPath())
                                || image.getId() <= 0 || image.getDuration() < 1500
                                || !new File(image.getDataPath()).exists()) {
                            continue;
                        }
                        count++;
                    }
                    list.close();

                    // Buckets with no video that passes the same filter as fillVideoList are left
                    // out of the popup.
                    if (count < 1)
                        continue;
                    ids.add(bucketId);
                    names.add(buckets.get(bucketId));
                }
                // Both posts go to the same main-looper handler in order, so the adapter holds the
                // new lists before MSG_SHOW_BUCKETS shows the popup. Because this method runs on
                // the main thread, bucketPopup below is assigned before either message is handled.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bucketIds.clear();
                        bucketNames.clear();
                        bucketIds.addAll(ids);
                        bucketNames.addAll(names);
                        bucketAdapter.notifyDataSetChanged();
                    }
                });
                handler.sendEmptyMessage(MSG_SHOW_BUCKETS);
            }
        }).start();

        BucketListView lvBucket = (BucketListView) view.findViewById(R.id.lvBucket);
        lvBucket.setAdapter(bucketAdapter);
        if (isLandscape) {
            // Example: an anchor 100 px wide gives a horizontal offset of 220 px.
            lvBucket.setOffset((int) (anchorView.getWidth() * 2.2F), 0);
        }
        bucketPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        lvBucket.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 means all videos and reloads them without touching the bucket lists; row n
                // maps to bucketIds[n - 1], so row 3 loads the third bucket.
                if (position == 0) {
                    if (!isLandscape) {
                        bucketTitleView.setText(R.string.allvideo);
                    }
                    queryVideos(false, false, false);
                } else {
                    if (!isLandscape) {
                        bucketTitleView.setText(bucketNames.get(position - 1));
                    }
                    // The bucket's list replaces imageList, is copied into items by fillVideoList,
                    // then closed like in queryVideos.
                    ImageListParam param = ImageManager.allVideos(true, false);
                    param.mBucketId = bucketIds.get(position - 1);
                    imageList = ImageManager.makeImageList(getActivity().getContentResolver(),
                            param);
                    fillVideoList(true);
                    imageList.close();
                }
                bucketPopup.dismiss();
            }
        });
        bucketPopup.setTouchable(true);
        ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.white));
        bucketPopup.setBackgroundDrawable(dw);
        bucketPopup.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                if (isLandscape) {
                    listener.setDrawerOpen(false, false);
                } else {
                    bucketArrow.setImageResource(R.drawable.select_bucket_dropdown);
                }
            }
        });
    }

    public void onBucketClick(View v) {
        showBucketPopup(v);
    }

    /**
     * Returns the live map, so callers see and affect later toggles.
     */
    public SparseArray<IImage> getSelectedImages() {
        return selectedImages;
    }

    @Override
    public void onDestroyView() {
        selectedImages.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (null != imageList) {
            imageList.close();
            imageList = null;
        }
        // Detaches the adapter before the fetcher's cache is closed and the fetcher dropped;
        // nothing may load thumbnails after this.
        gridView.setAdapter(null);
        imageFetcher.closeCache();
        imageFetcher = null;
        super.onDestroy();
    }

    private boolean isLandscape;

    /**
     * Resets the portrait title and reloads all videos; the selection survives through
     * fillVideoList.
     */
    public void showAllVideos() {
        if (!isLandscape) {
            bucketTitleView.setText(R.string.all_video);
        }
        queryVideos(false, false, false);
    }
}
