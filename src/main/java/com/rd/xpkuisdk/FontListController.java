/*
 * Fills a font grid and lets the user pick or download a font. The constructor sets up a thumbnail
 * fetcher with a PNG disk cache, attaches the adapter and click handler, and calls loadFonts. When
 * offline, the list comes from the FontCache defaults; otherwise it is fetched on a worker thread.
 * In both cases it reaches uiHandler, which puts a built-in default entry first and gives the list
 * to the adapter. release clears the fetcher and listener, so it must be the last call.
 */
package com.rd.xpkuisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.rd.cache.GalleryImageFetcher;
import com.rd.cache.ImageCache;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.adapter.FontAdapter;
import com.rd.xpkuisdk.data.EditorStateHolder;
import com.rd.xpkuisdk.managers.FontCache;
import com.rd.xpkuisdk.model.FontItem;
import com.rd.xpkuisdk.Utils.BackgroundTasks;
import com.rd.xpkuisdk.Utils.ErrorToast;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.ui.CircleProgressBarView;

import java.util.ArrayList;

class FontListController {
    private GalleryImageFetcher imageFetcher;
    public FontAdapter adapter;

    private GridView gridView;

    private Context context;

    public FontListController(GridView view, FontPickListener listener) {
        context = view.getContext();
        pickListener = listener;
        gridView = view;
        ImageCache.ImageCacheParams parms = new ImageCache.ImageCacheParams(context, PathUtils.getImageCachePath());
        parms.compressFormat = Bitmap.CompressFormat.PNG;
        parms.setMemCacheSizePercent(0.1f);
        imageFetcher = new GalleryImageFetcher(context, 220, 98);
        imageFetcher.addImageCache(context, parms);
        adapter = new FontAdapter(context, imageFetcher);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
        loadFonts(false);
    }

    void stopDownloads() {
        if (null != adapter) {
            adapter.stopDownloads();
        }
    }

    void selectItem(int index) {
        adapter.selectItem(index);
    }

    void loadFonts(boolean cacheEnabled) {
        // Reverses setExitTasksEarly(true) from pauseLoading so thumbnail work can resume.
        imageFetcher.setExitTasksEarly(false);
        int count = adapter.getCount();
        // A count of 1 matches a list holding only the default entry, so a grid that already shows
        // fonts is not reloaded.
        if (count == 0 || count == 1) {
            int type = CoreUtils.checkNetworkInfo(gridView.getContext().getApplicationContext());
            //判断网络是否可用
            if (type == 0) {
                ErrorToast.show(gridView.getContext(), R.string.please_check_network);
                fontList = FontCache.getInstance().getDefaultFonts();
                uiHandler.sendEmptyMessage(MSG_FONTS_LOADED);
                return;
            }
            BackgroundTasks.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on a worker thread; a fetched list is saved to FontCache, and a null
                    // one falls back to the defaults.
                    fontList = EditorStateHolder.getFontList();
                    if (null != fontList) {
                        FontCache.getInstance().saveFonts(fontList);
                    } else {
                        fontList = FontCache.getInstance().getDefaultFonts();
                    }
                    uiHandler.sendEmptyMessage(MSG_FONTS_LOADED);
                }
            });
        }
    }

    private final int MSG_FONTS_LOADED = 4;
    /**
     * The no-argument Handler uses the Looper of the thread that builds the controller, which is
     * where the adapter and grid calls below run.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FONTS_LOADED:
                    if (fontList == null) {
                        return;
                    }
                    FontItem defaultFont = new FontItem();
                    defaultFont.path = context.getString(R.string.default_ttf);
                    defaultFont.fontId = "fefaultttf";
                    fontList.add(defaultFont);
                    // Shift everything one slot right so the default font comes first
                    int size = fontList.size();
                    // Example: [A, B] plus D is [A, B, D]; i=1 copies B to slot 2, i=0 copies A to
                    // slot 1, and set(0) gives [D, A, B].
                    for (int i = size - 2; i >= 0; i--) {
                        fontList.set(i + 1, fontList.get(i));
                    }
                    fontList.set(0, defaultFont);
                    adapter.setItems(fontList);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.bindGridView(gridView);
                        }
                    }, 300);

                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long arg3) {
            final FontItem item = adapter.getFont(arg2);
            // Index 0 is the default entry, so it is picked even when isDownloaded() is false.
            if (item.isDownloaded() || arg2 == 0) {
                pickListener.onFontPicked(item.path, arg2);
                adapter.selectItem(arg2);
            } else {
                ImageView imageView = (ImageView) arg1.findViewById(R.id.ttf_state);
                CircleProgressBarView progress = (CircleProgressBarView) arg1.findViewById(R.id.ttf_pbar);
                // A cell missing its state icon or progress bar cannot show a download, so an
                // error toast is shown instead.
                if (null == imageView || null == progress) {
                    ErrorToast.show(parent.getContext(), R.string.download_error);
                } else {
                    adapter.downloadFont(arg2, imageView, progress);
                }
            }
        }
    };

    interface FontPickListener {
        void onFontPicked(String path, int index);
    }

    private FontPickListener pickListener;
    /**
     * Written by loadFonts or its worker thread, then changed in place by uiHandler when the
     * default entry is added.
     */
    private ArrayList<FontItem> fontList;

    /**
     * Stops pending image work and flushes the image cache.
     */
    void pauseLoading() {
        if (null != imageFetcher) {
            imageFetcher.setExitTasksEarly(true);
            imageFetcher.flushCache();
        }
        adapter.pauseLoading();
    }

    /**
     * pauseLoading runs first so tasks stop and the cache is flushed before cleanUpCache.
     */
    void release() {
        pauseLoading();
        imageFetcher.cleanUpCache();
        imageFetcher = null;
        pickListener = null;
    }
}
