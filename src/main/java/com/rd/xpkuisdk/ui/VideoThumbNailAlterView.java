/*
 * Draws a horizontal strip of video thumbnails taken from an EnhanceVideoEditor. configure() must
 * run first: it sizes the frames from the view's width and the video duration and returns the
 * strip's pixel size. load() then places one frame per time slot and passes each to loadFrame.
 * loadFrame records a placeholder in bitmapCache, grabs the snapshot on a pool of four threads and
 * posts a refresh to the handler. onDraw draws every cached bitmap that is loaded into its
 * destination rectangle.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.model.CachedBitmap;
import com.rd.xpkuisdk.model.SplitItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoThumbNailAlterView extends View {
    public VideoThumbNailAlterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoThumbNailAlterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(getResources().getColor(R.color.white));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        initCache(context);
    }

    private Paint paint = new Paint();
    /**
     * The TAG field is not read anywhere in this class.
     */
    private final String TAG = "VideoThumbNailAlterView";
    private EnhanceVideoEditor editor;
    private int duration;
    private VideoObject videoObject;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 抗据齿算法
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        for (Map.Entry<Integer, CachedBitmap> entry : bitmapCache.entrySet()) {
            CachedBitmap cb = entry.getValue();
            // Placeholders for frames still loading have a null bitmap and are skipped.
            if (null != cb && null != cb.bitmap && !cb.bitmap.isRecycled()) {
                canvas.drawBitmap(cb.bitmap, cb.src, cb.dst, null);
            }
        }
    }

    /**
     * 最后一帧offset
     */
    private int lastFrameOffset = -1;

    private int[] size = new int[2];
    private int frameWidth = 90;
    private int frameHeight = 160;

    public int[] configure(boolean isTrim, EnhanceVideoEditor editor, int bitmapCount, VideoObject vo) {
        this.videoObject = vo;
        this.editor = editor;
        if (isTrim) {
            frameHeight = getResources().getDimensionPixelSize(R.dimen.preview_rangseekbarplus_trim_height);
        } else {
            frameHeight = getResources().getDimensionPixelSize(R.dimen.preview_rangseekbarplus_height);
        }
        int duration = this.editor.getDuration();
        if (duration < 5000) {// 5秒
            frameCount = 2;
        } else if (duration < 10000) {// 10秒
            frameCount = 8;
        } else if (duration < 60000) {// 1分
            frameCount = duration / 2000;// 2秒 取图片
        } else {
            frameCount = 40;
        }
        this.duration = duration;
        // For example, with frameHeight 160, frameWidth is 90.
        frameWidth = frameHeight * 9 / 16;
        // One more frame than fits the width, so the strip covers the whole view; for example, a
        // width of 720 gives 8 + 1 = 9 frames and size[0] = 810.
        frameCount = (this.getWidth() / frameWidth) + 1;
        size[0] = frameWidth * frameCount;
        // With a duration of 20000 and 9 frames the interval is 2222; 20000 % 2222 = 2, so
        // lastFrameOffset = (int)(2222 * 8.9) = 19775 and the strip grows by a half frame to 855.
        frameInterval = this.duration / frameCount;
        if (this.duration % frameInterval != 0) {
            lastFrameOffset = (int) (frameInterval * (frameCount - 0.1));
            size[0] = size[0] + frameWidth / 2;
        }
        size[1] = frameHeight;
        return size;
    }

    private final int REFRESH_WHAT = 10;
    private boolean paused = false;
    /**
     * UI线程消息队列
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_WHAT: {
                    if (!paused) {
                        VideoThumbNailAlterView.this.invalidate();
                    }
                }
                break;
            }
        }
    };

    private void initCache(Context context) {
        bitmapCache = new HashMap<Integer, CachedBitmap>();
    }

    private HashMap<Integer, CachedBitmap> bitmapCache;
    private ExecutorService executor = null;

    private ExecutorService getExecutor() {
        if (executor == null) {
            // Double-checked creation under a class-level lock, so concurrent callers get one pool
            // of 4 threads.
            synchronized (ExecutorService.class) {
                if (executor == null)
                    executor = Executors.newFixedThreadPool(4);
            }
        }
        return executor;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        synchronized (ExecutorService.class) {
            if (executor != null) {
                // The pool is shut down when the view leaves the window, and a later load()
                // creates a new one through getExecutor().
                executor.shutdown();
                executor = null;
            }
        }
    }

    private void putBitmap(Integer key, Rect frame, Rect dst, boolean isFirst, boolean isLast, Bitmap bitmap) {
        CachedBitmap cb = new CachedBitmap(key, frame, dst, isFirst, isLast);
        cb.bitmap = bitmap;
        bitmapCache.put(key, cb);
    }

    public Bitmap getBitmap(Integer pts) {
        CachedBitmap cb = bitmapCache.get(pts);
        return null != cb ? cb.bitmap : null;
    }

    private int frameCount = 40;// 图片数量
    private int frameInterval = 1;

    private ArrayList<SplitItem> segments = new ArrayList<>();

    public void load() {
        Rect dst = new Rect(0, 0, frameWidth, frameHeight);
        Rect frame = new Rect(0, 0, frameWidth, frameHeight);
        // Each frame is sampled at the middle of its slot; in the 9-frame example the first is at
        // 1111 and the middle ones at 3333 to 16665, drawn from x=0 to x=720.
        int loop = frameInterval / 2;
        loadFrame(loop, frame, new Rect(dst), true, false);
        for (int i = 1; i < frameCount - 1; i++) {
            dst = new Rect(dst.right, dst.top, dst.right + frameWidth, dst.bottom);
            loop = loop + frameInterval;
            loadFrame(loop, frame, dst, false, false);
        }
        if (lastFrameOffset > 0) {
            loop = loop + frameInterval;
            dst = new Rect(dst.right, dst.top, dst.right + frameWidth, dst.bottom);
            // In the example this full frame at 18887 fills x 720–810, then the left half of the
            // snapshot at 19775 fills the extra 45 pixels from 810 to 855.
            loadFrame(loop, frame, dst, false, false);
            int w = frameWidth / 2;
            Rect leftFrame = new Rect(0, 0, w, frameHeight);
            Rect hidden = new Rect(size[0] - w, dst.top, size[0], dst.bottom);
            loadFrame(lastFrameOffset, leftFrame, hidden, false, true);
        } else {
            dst = new Rect(dst.right, dst.top, dst.right + frameWidth, dst.bottom);
            // With no remainder, the last frame is taken half an interval before the end of the
            // video.
            loadFrame(duration - (frameInterval / 2), frame, dst, false, true);
        }
    }

    private void loadFrame(final int loop, final Rect frame, final Rect dst, final boolean isFirst, final boolean isEnd) {
        // Keys are time offsets, so a frame already loaded only triggers a redraw.
        Bitmap video = getBitmap(loop);
        if (null != video) {
            handler.sendEmptyMessage(REFRESH_WHAT);
        } else {
            // An entry with a null bitmap marks a snapshot still in progress, which stops the same
            // offset from being submitted twice.
            boolean loading = bitmapCache.get(loop) != null;
            if (!loading) {
                putBitmap(loop, frame, dst, isFirst, isEnd, video);
                getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap video = Bitmap.createBitmap(frameWidth, frameHeight,
                                Bitmap.Config.ARGB_8888);
                        // On success the placeholder is replaced and a redraw posted; on failure
                        // the bitmap is recycled and the placeholder stays, so later load() calls
                        // skip that offset.
                        if (null != editor && editor.getSnapshot(loop, video)) {
                            putBitmap(loop, frame, dst, isFirst, isEnd, video);
                            handler.sendEmptyMessage(REFRESH_WHAT);
                        } else {
                            video.recycle();
                        }
                    }
                });
            }
        }
    }

}
