/*
 * Draws a horizontal strip of video frame thumbnails and lets callers cut it into segments
 * separated by a fixed pixel gap, select or delete a segment, and mark timestamps with dots.
 * Callers run configure first, which fixes the editor, duration, frame count and frame width and
 * returns the strip size, and then layoutFrames, which asks loadFrame for each frame. loadFrame
 * stores a placeholder in bitmapCache keyed by frame time, takes the snapshot on a four-thread
 * pool and posts the result back through handler, which stores it and invalidates. Until the first
 * split, onDraw paints each cache entry at its own rectangle; afterwards it paints each segment's
 * FrameSlices, which look up their bitmaps in the same cache by time. splitAt and removeSegment
 * rewrite segment rectangles, slice rectangles and point positions together, and release frees the
 * editor, pool and cache.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.Utils.Defaults;
import com.rd.xpkuisdk.model.CachedBitmap;
import com.rd.xpkuisdk.model.FrameSlice;
import com.rd.xpkuisdk.model.PositionInfo;
import com.rd.xpkuisdk.model.SplitItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoThumbNailView extends View {

	/**
	 * Pixel width of the gap between adjacent segments: splitAt moves everything right of a cut
	 * right by it, and removeSegment moves later segments left by the removed width plus it.
	 */
	private final int segmentGap = 40;
	/**
	 * Stroke paint for the outline around each unselected segment; its colour and style are set in
	 * the three-argument constructor.
	 */
	private Paint outlinePaint = new Paint();

	/**
	 * Delegates with defStyle 0, so the paints, the point radius and the cache are all set up in
	 * one place.
	 */
	public VideoThumbNailView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ArrayList<SplitItem> getSegments() {
		return segments;
	}

	public void removeSegment(SplitItem seg) {
		// Removes seg first so the loop below never shifts it, then closes the hole it leaves:
		// later segments slide left and their times move back.
		segments.remove(seg);
		// Distance later content slides left; for a removed segment 300 px wide this is 300 + 40 =
		// 340.
		int shift = seg.getRect().width() + segmentGap;
		for (int i = 0; i < segments.size(); i++) {
			SplitItem tmp = segments.get(i);
			// Later segments are found by time, not by position. Those starting at or after the
			// removed end move left by shift, in their rectangle and in every slice, and their
			// start and end drop by the removed duration.
			if (tmp.getStart() >= seg.getEnd()) {
				tmp.getRect().offset(-shift, 0);
				for (int j = 0; j < tmp.getFrameSlices().size(); j++) {
					tmp.getFrameSlices().get(j).dst.offset(-shift, 0);
				}
				tmp.setStart((int) (tmp.getStart() - seg.getDuration()));
				tmp.setEnd((int) (tmp.getEnd() - seg.getDuration()));
			}
		}

		// Only interior slices give back their bitmap. A start or end slice may share its frame
		// time with a neighbouring segment's slice, because splitAt gives both halves of a cut
		// frame the same time, so recycling it would blank the neighbour.
		for (int i = 0; i < seg.getFrameSlices().size(); i++) {
			FrameSlice fs = seg.getFrameSlices().get(i);
			if (null != fs && !fs.isStart && !fs.isEnd) {
				CachedBitmap cb = bitmapCache.remove(fs.time);
				if (null != cb) {
					cb.recycle();
				}
			}
		}
		// 取消选中
		setSelectedSegment(null);
		// 删除时间轴端点信息
		for (int i = 0; i < points.size(); i++) {
			PositionInfo pos = points.get(i);
			if (seg.getStart() <= pos.getIndex() && pos.getIndex() < seg.getEnd()) {
				// Points inside the removed range [start, end) are dropped; stepping i back
				// re-reads the slot that the next point has just slid into.
				points.remove(i);
				i--;
			}
		}
		// 调节点信息
		int size = points.size();
		// Runs after the removal, so size counts only the remaining points. Points at or past the
		// removed end slide left by shift and their time drops by the removed duration, matching
		// the segments above.
		for (int i = 0; i < size; i++) {
			PositionInfo pos = points.get(i);
			if (pos.getIndex() >= seg.getEnd()) {
				pos.getPoint().offset(-shift, 0);
				pos.setIndex((int) (pos.getIndex() - seg.getDuration()));
			}
		}
	}

	public void setSelectedSegment(SplitItem selectedSegment) {
		// Null clears the selection; the redraw is needed because onDraw leaves out the selected
		// segment's outline, its frames and the points inside it.
		this.selectedSegment = selectedSegment;
		invalidate();
	}

	public SplitItem getSelectedSegment() {
		return selectedSegment;
	}

	/**
	 * Compared by reference in onDraw, so it must be one of the objects in segments to be hidden.
	 */
	private SplitItem selectedSegment;
	/**
	 * Reused for every slice drawn in onDraw instead of allocating a Rect per frame.
	 */
	private Rect drawRect = new Rect();
	private final String TAG = "videothumbNailView";

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Set only for the length of onDraw; the handler skips its invalidate while it is set.
		drawing = true;
		// Turns on anti-aliasing and bitmap filtering for every draw on this canvas, smoothing the
		// scaled frames.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// segments keeps strip order, left to right, and stays empty until the first split. Any
		// segment switches drawing to per-segment slices; with none, the raw cache is drawn as one
		// unbroken strip.
		boolean isSplit = (null != segments) && (segments.size() >= 1);
		if (isSplit) {
			// The outline is inset 1 px on each side, inside the segment rectangle.
			int strokeWidth = 1;
			for (SplitItem seg : segments) {
				if (selectedSegment != seg) {
					Rect itemRect = seg.getRect();
					canvas.drawRect(new Rect(itemRect.left + strokeWidth, itemRect.top + strokeWidth,
							itemRect.right - strokeWidth, itemRect.bottom - strokeWidth), outlinePaint);
				}
			}

			for (SplitItem seg : segments) {

				if (selectedSegment != seg) {
					ArrayList<FrameSlice> pairs = seg.getFrameSlices();
					int size = pairs.size();
					for (int pi = 0; pi < size; pi++) {
						FrameSlice fs = pairs.get(pi);
						Bitmap bitmap = getBitmap(fs.time);
						// Skips slices whose frame is still a null placeholder or already
						// recycled; they appear once the load stores a bitmap and invalidates.
						if (null == bitmap || bitmap.isRecycled()) {
							continue;
						}
						// Every slice loses frameInset at top and bottom, plus on its left if it
						// starts a segment or on its right if it ends one, on both source and
						// screen rectangles. Example: a start slice with dst and src (0,0,100,60)
						// draws src (2,2,100,58) into (2,2,100,58); an interior slice scales the
						// whole bitmap into (0,2,100,58).
						boolean isAll = true;
						int left = fs.dst.left;
						int top = fs.dst.top + frameInset;
						int right = fs.dst.right;
						int bottom = fs.dst.bottom - frameInset;

						int sl = fs.src.left;
						int sr = fs.src.right;

						if (fs.isStart) {
							isAll = false;
							left = fs.dst.left + frameInset;
							sl += frameInset;
						}
						if (fs.isEnd) {
							isAll = false;
							right = fs.dst.right - frameInset;
							sr = sr - frameInset;
						}
						drawRect.set(left, top, right, bottom);

						if (isAll) {
							canvas.drawBitmap(bitmap, null, drawRect, null);
						} else {
							canvas.drawBitmap(bitmap, new Rect(sl, fs.src.top + frameInset, sr,
									fs.src.bottom - frameInset), drawRect, null);
						}
					}
				}
			}
		} else {
			// Unsplit strip: each cache entry is drawn at its stored rectangles. layoutFrames
			// gives every frame its own non-overlapping slot, so HashMap iteration order does not
			// change the picture.
			for (Map.Entry<Integer, CachedBitmap> entry : bitmapCache.entrySet()) {
				CachedBitmap cb = entry.getValue();
				if (cb != null && cb.bitmap != null && !cb.bitmap.isRecycled()) {
					canvas.drawBitmap(cb.bitmap, cb.src, cb.dst, null);
				}
			}
		}
		if (null != points) {
			int size = points.size();
			pointPaint.setTextSize(40);
			for (int i = 0; i < size; i++) {
				PositionInfo val = points.get(i);
				Point pt = points.get(i).getPoint();
				// A point is drawn unless a segment is selected and the point's time lies within
				// that segment's start and end, inclusive.
				if (null == selectedSegment || selectedSegment.getStart() > val.getIndex()
						|| val.getIndex() > selectedSegment.getEnd()) {
					canvas.drawCircle(pt.x, pt.y, pointWidth, pointPaint);
				}
			}
		}
		drawing = false;
	}

	public VideoThumbNailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		outlinePaint.setColor(getResources().getColor(R.color.white));
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);

		pointPaint.setStyle(Paint.Style.FILL);
		pointPaint.setAntiAlias(true);
		pointPaint.setColor(getResources().getColor(R.color.trim_point_color));
		pointWidth = getResources().getDimensionPixelSize(R.dimen.point_width);
		// Must run here, because bitmapCache stays null until it does, and loadFrame, onDraw and
		// release all read it.
		initCache(context);
	}

	private Paint pointPaint = new Paint();
	private int pointWidth;
	/**
	 * Timestamps exactly as last passed to setTimestamps; points holds their pixel positions.
	 */
	private int[] points_at;
	/**
	 * Each entry pairs a media time (its index) with a dot centre on the strip; splitAt and
	 * removeSegment shift these in step with the segments.
	 */
	private ArrayList<PositionInfo> points = new ArrayList<>();
	/**
	 * 文件编辑器
	 */
	private EnhanceVideoEditor editor;
	/**
	 * 当前视频总时长
	 */
	private int duration;

	public void setTimestamps(int[] at) {
		// Rebuilds points from scratch with x = time / duration * strip width and y = half the
		// thumb height; time 5000 of 20000 ms on a 1200 px strip gives x 300. Call it after
		// configure: while duration is 0 the double division gives infinity or NaN, which the int
		// cast turns into Integer.MAX_VALUE or 0. Positions ignore any existing split gaps.
		this.points_at = at;
		points.clear();
		if (null != points_at) {
			int size = points_at.length;
			for (int i = 0; i < size; i++) {
				int centerY = thumbHeight / 2;
				int x = (int) (((points_at[i] + 0.0) / duration) * thumbSize[0]);
				points.add(new PositionInfo(points_at[i], new Point(x, centerY)));
			}
		}
	}

	/**
	 * 当单独视频时长为小数时,截取的帧在文件中的时长位置
	 */
	private int remainderFrames = -1;
	/**
	 * 当前视频
	 */
	private VideoObject bean;
	/**
	 * Strip width and height in pixels; configure returns this same array, so a caller writing
	 * into the result changes the view's own sizes.
	 */
	private int[] thumbSize = new int[2];
	/**
	 * 单帧宽度 frameWidth/thumbHeight=原视频宽度/高度
	 */
	private int frameWidth = Defaults.THUMB_WIDTH;
	/**
	 * Pixels trimmed from the top and bottom of every drawn frame and from the outer edges of each
	 * segment's first and last slice.
	 */
	private final int frameInset = 2;
	private int thumbHeight = Defaults.THUMB_HEIGHT;

	/**
	 * 初始化参数，返回缩略图区域的宽高
	 * 
	 * @param editor
	 *            文件编辑器
	 */
	public int[] configure(EnhanceVideoEditor editor, int areaDuration, VideoObject bean) {
		// Picks the frame count from the editor's duration: 2 under 5 s, 8 under 10 s, one per 2 s
		// under 60 s (5 to 29), otherwise 40. Example: 25700 ms gives 12 frames 2141 ms apart;
		// 25700 % 2141 = 8, so remainderFrames becomes (int)(2141 * 11.9) = 25477 and the strip
		// widens by half a frame. The duration must be at least 2 ms, or mulOfFrame is 0 and the
		// modulo throws ArithmeticException.
		this.bean = bean;
		this.editor = editor;
		int duration = this.editor.getDuration();
		int num;
		if (duration < 5 * 1000) {
			num = 2;
		} else if (duration < 10 * 1000) {
			num = 8;
		} else if (duration < 60 * 1000) {
			num = duration / 2000;
		} else {
			num = 8 * 5;
		}
		this.numOfFrame = num;
		this.duration = this.editor.getDuration();
		this.mulOfFrame = this.duration / this.numOfFrame;
		double ratio = bean.getWidth() / (bean.getHeight() + 0.0);
		// Keeps the video's aspect ratio at thumbHeight; a 1920x1080 video at a 60 px height gives
		// (int)(60 * 1.777...) = 106.
		frameWidth = (int) (thumbHeight * ratio);
		this.thumbSize[0] = frameWidth * this.numOfFrame;
		if (this.duration % this.mulOfFrame != 0) {
			this.remainderFrames = (int) (this.mulOfFrame * (numOfFrame - 0.1));
			this.thumbSize[0] = this.thumbSize[0] + frameWidth / 2;
		}
		this.thumbSize[1] = thumbHeight;
		return thumbSize;
	}

	private final int invalidateMessage = 10;
	private boolean drawing = false;
	/**
	 * Bound to the thread that builds the view, so loadFrame's posted results and invalidate
	 * requests run on that thread, the same one that draws.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case invalidateMessage:
				if (!drawing) {
					invalidate();
				}
				break;
			}
		}
	};

	/**
	 * Keyed by frame time in ms; an entry with a null bitmap is a placeholder that marks a load as
	 * already requested.
	 */
	private HashMap<Integer, CachedBitmap> bitmapCache;

	/**
	 * 初始化缓存
	 */
	private void initCache(Context context) {
		bitmapCache = new HashMap<Integer, CachedBitmap>();
	}

	private ExecutorService executor = null;

	/**
	 * Created lazily with four threads and rebuilt on the next call after release nulls it; the
	 * lock is the ExecutorService class object, which any other code locking that class also
	 * shares.
	 */
	private ExecutorService getExecutor() {
		if (executor == null) {
			synchronized (ExecutorService.class) {
				if (executor == null) {
					executor = Executors.newFixedThreadPool(4);
				}
			}
		}
		return executor;
	}

	// 缓存数据处理

	private synchronized void putCache(Integer position, Rect src, Rect dst, boolean start, boolean end, Bitmap bitmap) {
		// Replaces any entry for the same time, so a loaded bitmap overwrites its placeholder; it
		// is synchronized on the view, the same lock that release and the snapshot call use.
		CachedBitmap cachedBitmap = new CachedBitmap(position, src, dst, start, end);
		cachedBitmap.bitmap = bitmap;
		bitmapCache.put(position, cachedBitmap);
	}

	/**
	 * Returns null both for a time never requested and for a placeholder still loading.
	 */
	public Bitmap getBitmap(Integer key) {
		CachedBitmap cb = bitmapCache.get(key);
		return null != cb ? cb.bitmap : null;
	}

	/**
	 * Defaults that stay in use until configure sets both values from the duration.
	 */
	private int numOfFrame = 40, mulOfFrame = 0;

	/**
	 * 布局帧
	 */
	public void layoutFrames() {
		// Each frame is sampled at the middle of its interval: the first (marked start) at
		// mulOfFrame / 2, then one every mulOfFrame. With 30000 ms and 15 frames the times are
		// 1000, 3000 … 27000, with the end frame at 29000. With a remainder, one more full frame
		// follows, then a half-width end frame at remainderFrames that is flush with the strip's
		// right edge.
		Rect dst = new Rect(0, 0, frameWidth, thumbHeight);
		Rect src = new Rect(0, 0, frameWidth, thumbHeight);
		Rect crt_dst = new Rect(dst);
		int time = mulOfFrame / 2;
		loadFrame(time, src, crt_dst, true, false);
		for (int i = 1; i < this.numOfFrame - 1; i++) {
			dst = new Rect(dst.right, dst.top, dst.right + frameWidth, dst.bottom);
			time += mulOfFrame;
			loadFrame(time, src, dst, false, false);
		}
		if (this.remainderFrames > 0) {
			time += mulOfFrame;
			Rect half_dst = new Rect(dst.right, dst.top, dst.right + frameWidth, dst.bottom);
			loadFrame(time, src, half_dst, false, false);

			src = new Rect(0, 0, frameWidth / 2, thumbHeight);
			half_dst = new Rect(thumbSize[0] - frameWidth / 2, half_dst.top, thumbSize[0], half_dst.bottom);
			loadFrame(this.remainderFrames, src, half_dst, false, true);
		} else {
			crt_dst = new Rect(dst.right, dst.top, dst.right + frameWidth, dst.bottom);
			loadFrame(this.duration - mulOfFrame / 2, src, crt_dst, false, true);
		}
	}

	private void loadFrame(int key, Rect src, Rect dst, boolean start, boolean end) {
		// A cached bitmap only needs a redraw. Otherwise a placeholder goes in first, so repeat
		// calls for the same time start no second load. A failed snapshot leaves that placeholder
		// in place, so that time is not tried again.
		Bitmap bitmap = getBitmap(key);
		if (bitmap != null) {
			handler.sendEmptyMessage(invalidateMessage);
		} else {
			if (bitmapCache.get(key) == null) {
				putCache(key, src, dst, start, end, bitmap);
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						// Runs on a pool thread and fills a fresh frameWidth x thumbHeight bitmap;
						// the snapshot is taken under the view lock, so release cannot free the
						// editor mid-call.
						Bitmap bitmap = Bitmap.createBitmap(frameWidth, thumbHeight, Bitmap.Config.ARGB_8888);
						boolean ok;
						synchronized (VideoThumbNailView.this) {
							ok = null != editor && editor.getSnapshot(key, bitmap);
						}
						if (ok) {
							// The result is stored on the handler's thread; if release has nulled
							// the editor in the meantime, the bitmap is recycled instead of
							// cached.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (null != editor) {
										putCache(key, src, dst, start, end, bitmap);
										handler.sendEmptyMessage(invalidateMessage);
									} else {
										bitmap.recycle();
									}
								}
							});
						} else {
							bitmap.recycle();
						}
					}
				});
			}
		}
	}

	public void release() {
		// The editor is released under the view lock, so no snapshot is in progress. shutdown lets
		// queued tasks still run, and they then find editor null and recycle their bitmaps.
		// Segments are cleared and every cached bitmap recycled; points and the selection are left
		// as they are.
		synchronized (this) {
			if (null != editor) {
				editor.release();
				editor = null;
			}
		}
		if (null != executor) {
			executor.shutdown();
			executor = null;
		}
		segments.clear();
		for (Map.Entry<Integer, CachedBitmap> entry : bitmapCache.entrySet()) {
			CachedBitmap cb = entry.getValue();
			if (null != cb) {
				cb.recycle();
			}
		}
		bitmapCache.clear();
		invalidate();
	}

	public Rect getBounds() {
		// Returns the rectangle of the segment reaching furthest right, the very Rect that segment
		// holds, or an empty one when there are no segments; on a tie the earlier segment wins.
		Rect br = new Rect(0, 0, 0, 0);
		for (int i = 0; i < this.segments.size(); i++) {
			Rect item_br = this.segments.get(i).getRect();
			br = br.right < item_br.right ? item_br : br;
		}
		return br;
	}

	public long getTotalWidth() {
		// Adds end minus start over all segments, giving a total in media time rather than in
		// pixels; the result is 0 with no segments.
		long total_width = 0;
		for (int i = 0; i < segments.size(); i++) {
			SplitItem splitItem = this.segments.get(i);
			total_width += (splitItem.getEnd() - splitItem.getStart());
		}
		return total_width;
	}

	// 分段列表
	private ArrayList<SplitItem> segments = new ArrayList<SplitItem>();

	/**
	 * 根据时间计算片段中的坐标X
	 */
	public int xForTime(int time, SplitItem item) {
		// Maps a time inside item linearly onto its rectangle: with left 400, width 300, start
		// 10000 and duration 6000, time 12000 lands at 400 + 2000 / 6000 * 300 = 500.
		int x_at = (int) (item.getRect().left + ((time - item.getStart() + 0.0) / item.getDuration()) * item.getRect()
				.width());
		return x_at;
	}

	public void splitAt(int position) {
		// A position inside a segment (start < position <= end) splits that segment; otherwise,
		// including when the list is empty, the whole unsplit strip is cut.
		int index = indexOfSegment(position);
		ArrayList<FrameSlice> fs1 = new ArrayList<FrameSlice>();
		ArrayList<FrameSlice> fs2 = new ArrayList<FrameSlice>();
		// 把所在片段拆分为前后两段，其后的片段右移一个间隔
		if (index != -1) {
			SplitItem seg = segments.get(index);
			ArrayList<FrameSlice> fs = seg.getFrameSlices();
			int nx = xForTime(position, seg);
			Log.d(TAG, "nx...." + nx);
			int size = fs.size();
			for (int j = 0; j < size; j++) {
				FrameSlice pair = fs.get(j);
				// Slices wholly left of the cut go to the left half unchanged; a slice spanning nx
				// is cut in two. Example: with dst 300..400, src 0..100 and nx 340, src 0..40 goes
				// into 300..340 (ending its segment) and src 40..100 into 380..440 (starting the
				// next). A cut exactly on a boundary splits both touching slices, leaving
				// zero-wide pieces.
				if (pair.dst.left <= nx) {
					if (nx <= pair.dst.right) {
						Rect src1 = new Rect(pair.src.left, 0, pair.src.left + (nx - pair.dst.left),
								pair.dst.bottom);
						Rect dst1 = new Rect(pair.dst.left, 0, nx, pair.dst.bottom);
						fs1.add(new FrameSlice(pair.time, src1, dst1, pair.isStart, true));

						Rect src2 = new Rect(src1.right, 0, pair.src.right, pair.src.bottom);
						Rect dst2 = new Rect(nx + segmentGap, 0, (pair.dst.right) + segmentGap, pair.dst.bottom);
						fs2.add(new FrameSlice(pair.time, src2, dst2, true, pair.isEnd));
					} else {
						fs1.add(new FrameSlice(pair.time, pair.src, pair.dst, pair.isStart, pair.isEnd));
					}
				} else {
					// Slices wholly right of the cut are shifted in place, so the old segment's
					// slice rectangles move too, and the right half reuses them.
					pair.dst.offset(segmentGap, 0);
					fs2.add(new FrameSlice(pair.time, pair.src, pair.dst, pair.isStart, pair.isEnd));
				}
			}

			// Rebuilds the list in order: the segments before index, the two halves, then the
			// rest.
			ArrayList<SplitItem> tmp = new ArrayList<SplitItem>();
			tmp.addAll(segments);
			segments.clear();
			for (int i = 0; i < index; i++) {
				segments.add(tmp.get(i));
			}
			// 截取前半部份
			SplitItem seg1 = new SplitItem();
			seg1.setStart(seg.getStart());
			seg1.setEnd(position);
			seg1.setTimelineStart(seg.getTimelineStart());
			seg1.setFrameSlices(fs1);
			seg1.setRect(new Rect(seg.getRect().left, seg.getRect().top, nx, seg.getRect().bottom));
			// Timeline length scales with playback speed: start + duration * speed, where an unset
			// speed (0) counts as 1, as in the engine.
			seg1.setTimelineEnd((int) (seg.getTimelineStart() + seg1.getDuration() * speed()));
			segments.add(seg1);
			// 创建后半片段
			SplitItem seg2 = new SplitItem();
			seg2.setFrameSlices(fs2);
			seg2.setStart(position);
			seg2.setEnd((int) seg.getEnd());
			seg2.setTimelineStart(seg1.getTimelineEnd());
			seg2.setTimelineEnd(seg.getTimelineEnd());

			// The right half keeps the old right edge moved by the gap, so each split widens the
			// strip by exactly one gap.
			seg2.setRect(new Rect(nx + segmentGap, seg.getRect().top, seg.getRect().right + segmentGap,
					seg.getRect().bottom));
			segments.add(seg2);
			splitX = nx + segmentGap;

			// 其后的片段
			int tmpSize = tmp.size();
			// A later segment shifts right by the gap only if its timeline starts at or after the
			// right half's timeline end; every later segment is appended in its old order.
			for (int i = index + 1; i < tmpSize; i++) {
				SplitItem segi = tmp.get(i);
				if (segi.getTimelineStart() >= seg2.getTimelineEnd()) {
					for (int j = 0; j < segi.getFrameSlices().size(); j++) {
						FrameSlice pair = segi.getFrameSlices().get(j);
						pair.dst.offset(segmentGap, 0);
					}
					segi.getRect().offset(segmentGap, 0);
				}
				segments.add(segi);
			}
			tmp.clear();
			// 调节点信息
			int size2 = points.size();
			// Points after the cut time move right by the gap; their times stay, since no media
			// time is removed.
			for (int i = 0; i < size2; i++) {
				PositionInfo pos = points.get(i);
				if (pos.getIndex() > position) {
					pos.getPoint().offset(segmentGap, 0);
				}

			}
		} else {
			// 尚未拆分过时，按整个视频计算拆分位置
			int areaWidth = this.getWidth();
			// The cut x scales the position over the view's current width, so the view must
			// already be laid out: with width 1200, duration 30000 and position 12000 the cut is
			// at 480 and the right segment starts at 520.
			areaWidth = (int) (position * ((areaWidth + 0.0) / this.duration));
			// 新建片段
			SplitItem newSegment = new SplitItem();
			newSegment.setStart(0);
			newSegment.setEnd(position);
			newSegment.setTimelineStart(bean.getClipStart());
			newSegment.setTimelineEnd((int) (newSegment.getTimelineStart() + newSegment.getDuration() * speed()));

			// 计算这新片段的宽度
			int newX = areaWidth + segmentGap;
			int newRight = newX;
			// Walks every cache entry, placeholders included, so slices for frames still loading
			// pick up their bitmap by time once it arrives; HashMap order doesn't matter because
			// newRight keeps the maximum.
			for (Map.Entry<Integer, CachedBitmap> entry : bitmapCache.entrySet()) {
				CachedBitmap cb = entry.getValue();
				// 判断区域属于X的左侧还是右侧,如果左侧不影响,如果是右侧,整个要移动偏移量
				if (cb.dst.left <= areaWidth) {

					// 需要把该片划分为两块,或部份属于
					if (areaWidth <= cb.dst.right) {

						int src_width = areaWidth - cb.dst.left;
						src_width = src_width > frameWidth ? frameWidth : src_width;
						Rect src1 = new Rect(0, 0, src_width, cb.src.bottom);
						Rect dst1 = new Rect(cb.dst.left, 0, areaWidth, cb.dst.bottom);
						fs1.add(new FrameSlice(cb.time, src1, dst1, cb.isStart, true));

						Rect src2 = new Rect(src_width, 0, cb.src.right, cb.src.bottom);
						Rect dst2 = new Rect(areaWidth + segmentGap, 0, cb.dst.right + segmentGap, cb.dst.bottom);
						fs2.add(new FrameSlice(cb.time, src2, dst2, true, cb.isEnd));
						if (dst2.right >= newRight) {
							newRight = dst2.right;
						}
					} else {
						fs1.add(new FrameSlice(cb.time, cb.src, cb.dst, cb.isStart, false));
					}

				} else {
					// 位置整体右移
					cb.dst.offset(segmentGap, 0);
					// The entry's own dst was just moved in place, so the cache rectangles now
					// match the right segment's layout.
					fs2.add(new FrameSlice(cb.time, cb.src, cb.dst, false, cb.isEnd));
					if (cb.dst.right >= newRight) {
						newRight = cb.dst.right;
					}
				}
			}
			newSegment.setFrameSlices(fs1);
			newSegment.setRect(new Rect(0, 0, areaWidth, thumbHeight));
			segments.add(newSegment);

			// 创建右侧片段
			SplitItem locRight = new SplitItem();
			locRight.setStart(position);
			locRight.setEnd(this.duration);
			// The right segment's timeline starts where the left one's scaled timeline ends and
			// runs to the clip end.
			locRight.setTimelineStart(newSegment.getTimelineEnd());
			locRight.setTimelineEnd(bean.getClipEnd());
			locRight.setRect(new Rect(newX, 0, newRight, thumbHeight));
			splitX = newX;
			locRight.setFrameSlices(fs2);
			segments.add(locRight);
			// 调节点信息
			int size2 = points.size();
			for (int i = 0; i < size2; i++) {
				PositionInfo pos = points.get(i);
				if (pos.getIndex() > position) {
					pos.getPoint().offset(segmentGap, 0);
				}

			}
		}
		invalidate();
	}

	private float speed() {
		return bean.getSpeed() == 0 ? 1 : bean.getSpeed();
	}

	public int getGap() {
		return this.segmentGap;
	}

	/**
	 * Strip x where the segment right of the last split begins, after the gap.
	 */
	public int getSplitX() {
		return splitX;
	}

	/**
	 * Stays 0 until the first split; each later split overwrites it.
	 */
	private int splitX;

	/**
	 * 获取指定位置处的分段，不包括端点，用该方法可以方便获得当前选中区是右区
	 */
	public SplitItem getSegmentAt(int at) {
		// Start is exclusive and end inclusive, so a split time belongs to the segment on its
		// left: with segments 0..12000 and 12000..30000, 12000 gives the first segment and 0 gives
		// null.
		int segIndex = indexOfSegment(at);
		return segIndex >= 0 && segIndex < segments.size() ? segments.get(segIndex) : null;
	}

	/**
	 * 查找位置所属的片段编号
	 *
	 * @param at
	 *            时间轴位置
	 */
	public int indexOfSegment(int at) {
		// Linear scan that stops at the first match in list order; returns -1 when no segment
		// contains at.
		int segIndex = -1;
		int size = segments.size();
		for (int i = 0; i < size; i++) {
			SplitItem seg = segments.get(i);
			if (seg.getStart() < at && at <= seg.getEnd()) {
				segIndex = i;
				break;
			}
		}
		return segIndex;
	}

	/**
	 * 查找X处属于的片段
	 */
	public SplitItem segmentAtX(int px) {
		// Hit test with a 5 px allowance past each right edge, so a tap in the first 5 px of a 40
		// px gap picks the segment to its left, and one further in gets null.
		SplitItem seg = null;

		int size = segments.size();
		for (int i = 0; i < size; i++) {
			SplitItem item = segments.get(i);
			if (item.getRect().left <= px && px <= item.getRect().right + 5) {
				seg = item;
				break;
			}
		}
		return seg;
	}
}
