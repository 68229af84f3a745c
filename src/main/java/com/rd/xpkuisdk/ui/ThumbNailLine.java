/*
 * The view lays the editor's duration out as a strip contentWidth pixels wide, at thumbHeight
 * pixels per FRAME_MS of video. It draws square frame snapshots and coloured segment bars over
 * that strip, both shifted right by padding. layoutThumbs must run first: until it sets
 * contentWidth and duration, onDraw draws nothing and onTouchEvent ignores touches. onDraw calls
 * requestFrame for each missing frame in the visible window; a single worker thread takes the
 * snapshots and hands them back through a main-looper handler. On touch, segmentAt finds the
 * segment hit, dragTo rewrites its start and end from the finger's distance, and the ThumbListener
 * hears each step.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.rd.xpk.editor.EnhanceVideoEditor;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Timeline strip of video frames with timed segments (words, recordings, doodles) drawn over it.
 * The frames fill contentWidth pixels for the editor's duration, with getPadding() pixels free on
 * each side for the segment handles. Frames are snapshots taken on a worker thread, only for the
 * part near the playhead. Touching a segment reports it through the ThumbListener; when editable,
 * dragging its middle moves it and dragging an edge moves that edge.
 */
public class ThumbNailLine extends View {

    /**
     * One frame stands for this many ms of video.
     */
    private static final int FRAME_MS = 1000;
    /**
     * Shortest length an edge drag may leave, in ms; a move keeps the segment's own length.
     */
    private static final int MIN_SEGMENT_MS = 100;
    /**
     * What a drag of the touched segment changes, chosen at ACTION_DOWN from where the finger
     * lands.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_MOVE = 1;
    private static final int DRAG_START = 2;
    private static final int DRAG_END = 3;

    /**
     * Strip height and frame width in px, 50 dp squares, so one second of video takes thumbHeight
     * pixels.
     */
    private final int thumbHeight;
    private final int padding;
    private final int handleWidth;
    private final int touchSlop;
    private EnhanceVideoEditor editor;
    private int duration;
    /**
     * Width in px of the whole duration: e.g. 10000 ms at a thumbHeight of 100 px gives 1000 px.
     */
    private int contentWidth;
    private int leftOffset;
    private int rightBound;
    /**
     * The strip x under the playhead; together with leftOffset and rightBound it picks which
     * frames are kept.
     */
    private int scrollOffset;
    /**
     * Starts true, so frames load as soon as an editor is laid out.
     */
    private boolean updating = true;
    private boolean selectMode;
    private boolean editable;
    private boolean dragging;
    private ThumbListener listener;
    private final ArrayList<AudioSegment> segments = new ArrayList<AudioSegment>();
    /**
     * -1 is no selection; the selected segment is drawn darker, with white handles.
     */
    private int selectedId = -1;
    /**
     * Frame index to bitmap; a null value is a frame being loaded.
     */
    private final SparseArray<Bitmap> frames = new SparseArray<Bitmap>();
    /**
     * Made on the first frame request and shut down by release; with one thread, snapshots are
     * taken one at a time.
     */
    private ExecutorService loader;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frameSource = new Rect();
    private final Rect frameRect = new Rect();
    private final RectF segmentRect = new RectF();

    /**
     * Drag state from ACTION_DOWN. dragTo measures each move from downX, downStart and downEnd
     * rather than from the last event, so rounding errors do not add up.
     */
    private AudioSegment touched;
    private int dragMode = DRAG_NONE;
    private boolean moved;
    private float downX;
    private int downStart;
    private int downEnd;

    public ThumbNailLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbHeight = (int) (50 * density);
        padding = (int) (10 * density);
        handleWidth = (int) (12 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(12 * density);
        handlePaint.setColor(0xffffffff);
    }

    public void setThumbListener(ThumbListener listener) {
        this.listener = listener;
    }

    /**
     * Lays the frames out for the editor's duration. leftOffset is how far the playhead sits from
     * the scroll view's left edge.
     *
     * @return {content width, height} in pixels
     */
    public int[] layoutThumbs(EnhanceVideoEditor editor, int leftOffset) {
        // Bitmaps from the previous editor or layout are recycled before the new layout is set.
        clearFrames();
        this.editor = editor;
        this.leftOffset = leftOffset;
        duration = editor.getDuration();
        // The long cast keeps duration * thumbHeight from overflowing int; Math.max gives a short
        // video one frame's width: 300 ms at a thumbHeight of 100 yields 30, raised to 100.
        contentWidth = Math.max(thumbHeight, (int) ((long) duration * thumbHeight / FRAME_MS));
        invalidate();
        return new int[]{contentWidth, thumbHeight};
    }

    /**
     * Free pixels on each side of the frames.
     */
    public int getPadding() {
        return padding;
    }

    /**
     * The width in pixels that the whole duration takes, which is pixels per ms times the
     * duration.
     */
    public double getPixelsPerMs() {
        return contentWidth;
    }

    /**
     * The scroll view's x, which is the strip x under the playhead.
     */
    public void setScrollOffset(int scrollX) {
        scrollOffset = scrollX;
        invalidate();
    }

    /**
     * How far right of the playhead the strip is on screen; frames are loaded only between
     * leftOffset left and rightBound right of it. 0 loads them all.
     */
    public void setRightBound(int rightBound) {
        this.rightBound = rightBound;
        invalidate();
    }

    /**
     * While false no frames are loaded.
     */
    public void setUpdating(boolean updating) {
        this.updating = updating;
        invalidate();
    }

    /**
     * Tapping a segment reports onSegmentSelected.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Segments can be dragged.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * True while a segment is being recorded; touches are ignored meanwhile.
     */
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
        // Dropping the touched segment means a later ACTION_MOVE in the same gesture finds nothing
        // to drag.
        if (dragging) {
            clearDragState();
        }
    }

    public void setWords(ArrayList<AudioSegment> list) {
        segments.clear();
        // The list's AudioSegment objects are shared, not copied, so drags change the caller's
        // objects too.
        segments.addAll(list);
        invalidate();
    }

    public void addSegment(int start, int end, String text, int id) {
        // No duplicate check: find, and so every method that takes an id, acts on the first
        // segment with that id.
        AudioSegment segment = new AudioSegment(start, end, id);
        segment.text = text;
        segments.add(segment);
        invalidate();
    }

    public void updateSegment(int id, int start, int end) {
        AudioSegment segment = find(id);
        if (null != segment) {
            segment.start = start;
            segment.end = end;
            invalidate();
        }
    }

    public void updateText(int id, String text) {
        AudioSegment segment = find(id);
        if (null != segment) {
            segment.text = text;
            invalidate();
        }
    }

    public void removeWord(int id) {
        AudioSegment segment = find(id);
        if (null != segment) {
            segments.remove(segment);
            invalidate();
            // The drag is cleared only when the removed segment is the one under the finger; the
            // selection is cleared even when no segment had that id.
            if (touched == segment) {
                clearDragState();
            }
        }
        removeSelection(id);
    }

    /**
     * Removes every segment.
     */
    public void clearThumbs() {
        // Frames and the editor stay; clearSelection also redraws.
        segments.clear();
        clearDragState();
        clearSelection();
    }

    public void setSelectedId(int id) {
        selectedId = id;
        invalidate();
    }

    /**
     * @return the selected segment's id, or -1
     */
    public int getSelected() {
        return selectedId;
    }

    public void clearSelection() {
        setSelectedId(-1);
    }

    /**
     * Clears the selection if it is the segment id.
     */
    public void removeSelection(int id) {
        if (selectedId == id) {
            clearSelection();
        }
    }

    /**
     * @return the segment's end in ms, or -1 when there is no such segment
     */
    public int getWordEnd(int id) {
        AudioSegment segment = find(id);
        return null != segment ? segment.end : -1;
    }

    /**
     * @return {start, end} of the segment in ms, or null
     */
    public int[] getThumbRange(int id) {
        AudioSegment segment = find(id);
        return null != segment ? new int[]{segment.start, segment.end} : null;
    }

    /**
     * @return {left, right} of the segment in this view's pixels, or null
     */
    public int[] getThumbBounds(int id) {
        AudioSegment segment = find(id);
        // Includes padding, as onDraw does: a segment at 2500..3000 ms in a 10000 ms, 1000 px
        // strip with 20 px padding gives {270, 320}.
        return null != segment ? new int[]{padding + timeToX(segment.start), padding + timeToX(segment.end)} : null;
    }

    public void clearDragState() {
        touched = null;
        dragMode = DRAG_NONE;
        moved = false;
    }

    public void refresh() {
        invalidate();
    }

    /**
     * Drops the frames and the editor; segments stay.
     */
    public void release() {
        clearFrames();
        editor = null;
        if (null != loader) {
            // shutdownNow drops queued snapshot tasks; a snapshot that still finishes is recycled
            // on the main thread, because editor is then null and no longer equals its source.
            loader.shutdownNow();
            loader = null;
        }
        clearDragState();
    }

    private void clearFrames() {
        for (int i = 0; i < frames.size(); i++) {
            // Null values are loads in flight and have no bitmap to recycle.
            Bitmap bitmap = frames.valueAt(i);
            if (null != bitmap) {
                bitmap.recycle();
            }
        }
        frames.clear();
    }

    private AudioSegment find(int id) {
        for (AudioSegment segment : segments) {
            if (segment.id == id) {
                return segment;
            }
        }
        return null;
    }

    private int timeToX(int time) {
        // Strip x without padding, in long math; 0 before layout, so every time maps to the left
        // edge.
        return duration > 0 ? (int) ((long) time * contentWidth / duration) : 0;
    }

    private int xToTime(float x) {
        // Also turns drag distances into ms: 50 px in a 1000 px strip of 10000 ms gives 500 ms,
        // truncated toward zero.
        return contentWidth > 0 ? (int) (x * duration / contentWidth) : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (contentWidth <= 0) {
            return;
        }
        int height = getHeight();
        // Ceiling division: 1050 px at 100 px per frame gives 11 frames, the last one 50 px wide.
        int count = (contentWidth + thumbHeight - 1) / thumbHeight;
        int from = 0;
        int to = count - 1;
        if (rightBound > 0) {
            // The window runs from leftOffset px left of the playhead to rightBound px right of
            // it: scrollOffset 500, leftOffset 200, rightBound 300 and thumbHeight 100 give frames
            // 3 to 8.
            from = Math.max(0, (scrollOffset - leftOffset) / thumbHeight);
            to = Math.min(count - 1, (scrollOffset + rightBound) / thumbHeight);
            // Walks backwards so removeAt does not shift entries not yet visited; null
            // placeholders stay, so a frame that arrives after scrolling away is dropped on a
            // later draw.
            for (int i = frames.size() - 1; i >= 0; i--) {
                int key = frames.keyAt(i);
                Bitmap old = frames.valueAt(i);
                if ((key < from || key > to) && null != old) {
                    old.recycle();
                    frames.removeAt(i);
                }
            }
        }
        for (int i = from; i <= to; i++) {
            Bitmap bitmap = frames.get(i);
            if (null == bitmap) {
                // requestFrame skips indexes already in frames, so asking on every draw starts
                // each load once.
                requestFrame(i);
                continue;
            }
            int left = padding + i * thumbHeight;
            int right = Math.min(left + thumbHeight, padding + contentWidth);
            // The last frame may be cut short: its left part is drawn.
            frameSource.set(0, 0, right - left, thumbHeight);
            // The destination takes the view's height, so the frame is stretched when the view is
            // not thumbHeight tall.
            frameRect.set(left, 0, right, height);
            canvas.drawBitmap(bitmap, frameSource, frameRect, framePaint);
        }
        // Drawn in list order, so later segments cover earlier ones; segmentAt searches from the
        // end to match.
        for (AudioSegment segment : segments) {
            boolean selected = segment.id == selectedId;
            segmentRect.set(padding + timeToX(segment.start), 0, padding + timeToX(segment.end), height);
            segmentPaint.setColor(selected ? 0xc0ff5722 : 0x80ff9800);
            canvas.drawRect(segmentRect, segmentPaint);
            if (selected) {
                // Handles sit outside the bar, half a handleWidth wide, while touches accept a
                // full handleWidth either side.
                canvas.drawRect(segmentRect.left - handleWidth / 2, 0, segmentRect.left, height, handlePaint);
                canvas.drawRect(segmentRect.right, 0, segmentRect.right + handleWidth / 2, height, handlePaint);
            }
            if (null != segment.text && segment.text.length() > 0) {
                // Baseline at mid-height plus half the text size, which roughly centres the text.
                canvas.drawText(segment.text, segmentRect.left + 4, height / 2 + textPaint.getTextSize() / 2,
                        textPaint);
            }
        }
    }

    private void requestFrame(final int index) {
        // indexOfKey finds both loaded frames and null placeholders.
        if (!updating || null == editor || frames.indexOfKey(index) >= 0) {
            return;
        }
        frames.put(index, null);
        // Captured so the result can be checked against whatever editor is current when it
        // returns.
        final EnhanceVideoEditor source = editor;
        // Snapshot from the middle of the frame's span, clamped to the last ms: index 3 gives 3500
        // ms, or 3199 ms in a 3200 ms video.
        final int time = Math.min(index * FRAME_MS + FRAME_MS / 2, Math.max(0, duration - 1));
        if (null == loader) {
            loader = Executors.newSingleThreadExecutor();
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = Bitmap.createBitmap(thumbHeight, thumbHeight, Bitmap.Config.ARGB_8888);
                // On failure the null placeholder stays, so that frame is not asked for again
                // until the frames are cleared.
                if (!source.getSnapshot(time, bitmap)) {
                    bitmap.recycle();
                    return;
                }
                // The bitmap goes to the main thread, so frames, a SparseArray without locking, is
                // changed there and not on the worker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (source == editor) {
                            frames.put(index, bitmap);
                            invalidate();
                        } else {
                            bitmap.recycle();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Ignored while recording, before layout, or when neither selecting nor editing is on;
        // returning false leaves the gesture to the parent.
        if (dragging || duration <= 0 || (!selectMode && !editable)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = segmentAt(ev.getX());
                if (null == touched) {
                    // A touch off every segment returns false, so the scroll view takes the
                    // gesture.
                    return false;
                }
                moved = false;
                downX = ev.getX();
                downStart = touched.start;
                downEnd = touched.end;
                dragMode = DRAG_NONE;
                if (editable) {
                    float left = padding + timeToX(touched.start);
                    float right = padding + timeToX(touched.end);
                    // The start edge is tested first, so on a bar narrower than two handle widths
                    // a touch near both edges moves the start.
                    if (Math.abs(downX - left) <= handleWidth) {
                        dragMode = DRAG_START;
                    } else if (Math.abs(downX - right) <= handleWidth) {
                        dragMode = DRAG_END;
                    } else {
                        dragMode = DRAG_MOVE;
                    }
                    ViewParent parent = getParent();
                    if (null != parent) {
                        // Keeps the parent scroll view from taking the gesture over mid-drag.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    if (null != listener) {
                        listener.onDragStart();
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (null == touched || dragMode == DRAG_NONE) {
                    // In select-only mode the gesture is kept so ACTION_UP can select, but nothing
                    // moves.
                    return null != touched;
                }
                // Below touch slop the touch still counts as a tap; once past it, moved stays true
                // for the rest of the gesture.
                if (!moved && Math.abs(ev.getX() - downX) < touchSlop) {
                    return true;
                }
                moved = true;
                dragTo(xToTime(ev.getX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Copied before clearDragState resets them.
                AudioSegment segment = touched;
                int mode = dragMode;
                boolean wasMoved = moved;
                clearDragState();
                if (null != segment) {
                    // Only an unmoved ACTION_UP selects, never a cancel; this view does not set
                    // selectedId itself.
                    if (!wasMoved && selectMode && ev.getActionMasked() == MotionEvent.ACTION_UP
                            && null != listener) {
                        listener.onSegmentSelected(true, segment.id);
                    }
                    // Follows every editable touch, even one that never moved, with wasMoved
                    // telling which.
                    if (mode != DRAG_NONE && null != listener) {
                        listener.onDragEnd(wasMoved, segment.id);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Applies a drag of delta ms to the touched segment, kept inside 0..duration and at least
     * MIN_SEGMENT_MS long.
     */
    private void dragTo(int delta) {
        int start = downStart;
        int end = downEnd;
        if (dragMode == DRAG_MOVE) {
            int length = downEnd - downStart;
            // The length is kept and the start clamped to 0..duration-length: 2000..3000 in 10000
            // ms dragged +9500 ms gives 9000..10000.
            start = Math.max(0, Math.min(downStart + delta, duration - length));
            end = start + length;
        } else if (dragMode == DRAG_START) {
            // The start stays at or above 0 and at least MIN_SEGMENT_MS before the end: 2000..3000
            // dragged +2000 ms gives 2900..3000.
            start = Math.max(0, Math.min(downStart + delta, downEnd - MIN_SEGMENT_MS));
        } else {
            // The end stays at or below duration and at least MIN_SEGMENT_MS after the start:
            // 2000..3000 dragged -2000 ms gives 2000..2100.
            end = Math.min(duration, Math.max(downEnd + delta, downStart + MIN_SEGMENT_MS));
        }
        touched.start = start;
        touched.end = end;
        invalidate();
        if (null != listener) {
            listener.onDragMove(touched.id, start, end);
        }
    }

    private AudioSegment segmentAt(float x) {
        // Searches from the end so the topmost drawn segment wins; each side is widened by
        // handleWidth so handles outside the bar can be grabbed.
        for (int i = segments.size() - 1; i >= 0; i--) {
            AudioSegment segment = segments.get(i);
            float left = padding + timeToX(segment.start);
            float right = padding + timeToX(segment.end);
            if (x >= left - handleWidth && x <= right + handleWidth) {
                return segment;
            }
        }
        return null;
    }
}
