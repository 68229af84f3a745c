package com.rd.xpkuisdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.model.FrameSlice;
import com.rd.xpkuisdk.model.SplitItem;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.util.BackgroundTasks;
import com.rd.xpkuisdk.util.Defaults;
import com.rd.xpkuisdk.util.ErrorToast;
import com.rd.xpkuisdk.util.ExportFlags;
import com.rd.xpkuisdk.util.TimeFormatter;
import com.rd.xpkuisdk.util.ToastUtils;
import com.rd.xpkuisdk.ui.AutoTransitionDialog;
import com.rd.xpkuisdk.ui.DraggedView;
import com.rd.xpkuisdk.ui.PriviewLayout;
import com.rd.xpkuisdk.ui.PriviewLinearLayout;
import com.rd.xpkuisdk.ui.VideoThumbNailView;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollCallback;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollListener;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import java.util.ArrayList;

/**
 * Drives split editing of one VideoObject. A thumbnail strip sits in a horizontal scroll view
 * whose position maps to a time. The split button cuts the segment under the playhead, and
 * dragging a segment to the trash view deletes it. Results reach the host through SplitListener.
 */
public class VideoSplitPanel {
    private final int MSG_LAYOUT = 6;
    private VideoThumbNailView thumbnailView;
    private Context context;
    private LinearLayout mediaLayout;
    private View rootView;
    private TimelineHorizontalScrollView scrollView;
    private DraggedView trashView;
    private FrameLayout draggedLayout;
    private PriviewLayout previewLayout;
    private PriviewLinearLayout previewContent;
    private boolean isLandscape;
    private View splitLayout;
    private TextView endText;
    private TextView progressText;

    /**
     * Host callbacks. onSeek also receives -1, sent at the start of every split click, so
     * implementations must accept it.
     */
    interface SplitListener {

        void onConfirm(ArrayList<VideoObject> segments);

        void onClose();

        void onPlayToggle();

        void onPreviewTime(int time);

        void onScrub(int time);

        void onSeek(int time);

        void onSplitApplied(ArrayList<VideoObject> segments, int splitTime);

        void onReset();
    }

    ;

    private SplitListener listener;
    private DisplayMetrics screenMetrics = CoreUtils.getMetrics();




    /**
     * Orientation is read once here, and isLandscape is not updated afterwards. Nothing is laid
     * out until enterSplitMode posts MSG_LAYOUT.
     */
    public VideoSplitPanel(Context context, View root, final SplitListener splitListener) {
        isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        splitMode = false;
        rootView = root;
        this.context = context;
        listener = splitListener;
        mediaLayout = (LinearLayout) rootView.findViewById(R.id.timeline_media);
        scrollView = (TimelineHorizontalScrollView) rootView.findViewById(R.id.priview_edit_split);
        scrollView.setScrollable(true);
        scrollView.setFadingEdgeLength(0);
        scrollView.setHorizontalFadingEdgeEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);

        thumbnailView = (VideoThumbNailView) rootView.findViewById(R.id.split_videoview);
        draggedLayout = (FrameLayout) rootView.findViewById(R.id.thelinearDraggedLayout);
        trashView = (DraggedView) rootView.findViewById(R.id.dragged_info_trash_View);
        previewContent = (PriviewLinearLayout) rootView.findViewById(R.id.the_priview_layout_content);
        previewLayout = (PriviewLayout) rootView.findViewById(R.id.mroot_priview_layout);
        splitLayout = rootView.findViewById(R.id.split_layout);
        endText = (TextView) rootView.findViewById(R.id.tvEnd);
        progressText = (TextView) rootView.findViewById(R.id.split_item_progress);
        rootView.findViewById(R.id.prepare_split).setOnClickListener(splitClickListener);
        rootView.findViewById(R.id.public_menu_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<VideoObject> results = buildVideoObjects();
                // An empty result is reported as a close rather than a confirm. Split mode is left
                // in both cases, after the host is notified.
                if (null == results || results.size() < 1) {
                    splitListener.onClose();
                } else {
                    splitListener.onConfirm(results);
                }
                exitSplitMode();
            }
        });
        rootView.findViewById(R.id.public_menu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                splitListener.onClose();
                exitSplitMode();
            }
        });

        scrollView.setScrollListener(scrollListener);
        scrollView.setScrollCallback(new ScrollCallback() {
            @Override
            public void onScrollStart() {
                // Only the start callback is gated by callbacksEnabled. onScrollChanged always
                // reports a preview time.
                if (callbacksEnabled) {
                    splitListener.onReset();
                    updateTime(scrollView.getScrollX());
                }
            }

            @Override
            public void onScrollChanged() {
                int scrollX = scrollView.getScrollX();
                updateTime(scrollX);
                int time = timeAtScroll(scrollX);
                splitListener.onPreviewTime(time);
            }

            @Override
            public void onScrollEnd() {
                updateTime(scrollView.getScrollX());
                scrollView.stopScroll();
            }
        });

        // Picks the segment under the touch point and shows it as a draggable preview
        scrollView.setDragEndListener(new TimelineHorizontalScrollView.DragEndListener() {
            @Override
            public void onDragEnd(int x, int y) {
                if (!hasSegments()) {
                    return;
                }
                trashView.setDragCallback(dragListener);
                int num = thumbnailView.getSegments().size();
                // The last remaining segment cannot be dragged away. A single segment only
                // produces the toast.
                if (num <= 1) {
                    ErrorToast.show(scrollView.getContext(), R.string.last_split_cannt_del);
                } else {
                    listener.onSeek(scrollView.getPosition());
                    previewContent.setContentVisible(false);
                    previewLayout.setPreviewVisible(true);

                    SplitItem selectedSegment = null;
                    // A segment is hit when the touch x, taken relative to the inset, lies
                    // strictly inside its on-screen span. A touch exactly on a boundary selects
                    // nothing.
                    int insetLeft = x - scrollView.getInset();
                    int insetRight = x - scrollView.getInset();
                    for (int i = 0; i < num; i++) {
                        SplitItem segment = thumbnailView.getSegments().get(i);
                        Rect thumbRect = segment.getRect();

                        int startX = thumbRect.left - scrollView.getScrollX();
                        int endX = thumbRect.right - scrollView.getScrollX();

                        if (startX < insetLeft && insetRight < endX) {
                            selectedSegment = segment;
                            break;
                        }
                    }
                    if (null != selectedSegment) {
                        draggedLayout.setVisibility(View.VISIBLE);
                        int scrollOffset = -scrollView.getInset() + scrollView.getScrollX();
                        Rect selectedRect = selectedSegment.getRect();
                        // This is the visible window in content coordinates, widened by 2 px
                        // sideways and 5 px vertically. A segment flush with the screen edge
                        // therefore still counts as fully visible below.
                        Rect visibleRect = new Rect(scrollOffset - 2, selectedRect.top - 5, CoreUtils.getMetrics().widthPixels + scrollOffset + 2, selectedRect.bottom + 5);

                        int frameX = thumbnailView.xForTime(selectedSegment.getStart(), selectedSegment);
                        // The preview is capped at two thirds of the screen width, dividing first.
                        // For example, 1080 px gives 360 * 2 = 720, and 1000 px gives 333 * 2 =
                        // 666.
                        final int maxThumbBitmapWidth = screenMetrics.widthPixels / 3 * 2;
                        // For a segment wider than the cap, this picks which cap-wide window is
                        // rendered. A touch in the right half ends the window at the touch point,
                        // clamped to the segment's right edge. A touch in the left half centres
                        // the window on the touch, kept inside the segment. Example: width 1080, x
                        // = 800, scrollX = 1000 gives startPoint 1800, so frameX = 1800 - 720 =
                        // 1080.
                        if (selectedSegment.getRect().width() > maxThumbBitmapWidth) {
                            final int halfWidth = screenMetrics.widthPixels / 2;
                            int startPoint = scrollView.getScrollX() + x;
                            if (x > halfWidth) {
                                startPoint = Math.min(startPoint, selectedSegment.getRect().right);
                                frameX = startPoint - maxThumbBitmapWidth;
                            } else {
                                startPoint -= (maxThumbBitmapWidth / 2);
                                startPoint = Math.max(selectedSegment.getRect().left, startPoint);
                                startPoint = Math.min(startPoint, selectedSegment.getRect().right - maxThumbBitmapWidth);
                                frameX = startPoint;
                            }
                        }
                        int screenX;
                        Bitmap preview;
                        // A fully visible segment's preview is placed at the segment's on-screen
                        // left. Otherwise it is placed at touch x minus frameX, never below 0.
                        if (visibleRect.left < selectedRect.left && selectedRect.right < visibleRect.right) {
                            screenX = selectedRect.left - scrollView.getScrollX() + scrollView.getInset();
                            preview = buildFrameBitmap(frameX, selectedSegment);
                        } else {
                            screenX = x - frameX;
                            if (screenX < 0) {
                                screenX = 0;
                            }
                            preview = buildFrameBitmap(frameX, selectedSegment);
                        }
                        // This local array shadows the scrollView field, so the field is reached
                        // through VideoSplitPanel.this below.
                        final int[] scrollView = new int[2];
                        VideoSplitPanel.this.scrollView.getLocationOnScreen(scrollView);

                        final int[] rlPreviewLoc = new int[2];
                        final View rlPreview = rootView.findViewById(R.id.rlPreview);
                        rlPreview.getLocationOnScreen(rlPreviewLoc);

                        // This is the top of the drag image, relative to rlPreview, taken from the
                        // scroll view's screen position.
                        final int startY = scrollView[1] - rlPreviewLoc[1];

                        final int left = screenX;
                        // The segment is marked selected before the drag image appears, so
                        // onDragDrop can find it through getSelectedSegment.
                        thumbnailView.setSelectedSegment(selectedSegment);
                        final Bitmap preview_ = preview;
                        final int halfHeight = rlPreview.getHeight() / 2;
                        // The drag image is shown 200 ms later. The values it uses are copied into
                        // finals for the Runnable.
                        trashView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                trashView.setDragOffset(halfHeight);
                                trashView.showAt(preview_, left, startY, left + preview_.getWidth(), startY + preview_.getHeight());
                            }
                        }, 200);
                    }
                }
            }
        });
    }

    /**
     * This re-sizes the strip after segments change. Unlike MSG_LAYOUT, the right margin here is
     * always half the screen width (MSG_LAYOUT uses padding, which differs in landscape) and the
     * top margin is 3 instead of 10.
     */
    private void updateLayout() {
        Rect modelRect = thumbnailView.getBounds();
        scrollView.setContentWidth(modelRect.right);
        scrollView.setDuration((int) thumbnailView.getTotalWidth());
        DisplayMetrics dm = CoreUtils.getMetrics();
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(modelRect.right, Defaults.thumbHeight);
        layoutParams.setMargins(scrollView.getInset(), 0, dm.widthPixels / 2, 0);
        thumbnailView.setLayoutParams(layoutParams);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(layoutParams.width + layoutParams.leftMargin + layoutParams.rightMargin, layoutParams.height);
        lp.setMargins(0, 3, 0, 0);
        mediaLayout.setLayoutParams(lp);
    }


    /**
     * Renders the segment's frames, shifted left by clickX, into a bitmap Defaults.thumbHeight
     * tall. Its width is the summed source widths, capped at two thirds of the screen. Frames
     * whose cached bitmap is missing or recycled stay transparent. Frames starting at or past the
     * right edge are skipped. The segment needs at least one frame of non-zero width, because
     * Bitmap.createBitmap rejects a width of 0.
     */
    private Bitmap buildFrameBitmap(int clickX, SplitItem selectedSegment) {
        int measuredWidth = 0;
        final int measuredHeight = Defaults.thumbHeight;

        final ArrayList<FrameSlice> slices = selectedSegment.getFrameSlices();
        int num = slices.size();
        for (int i = 0; i < num; i++) {
            FrameSlice slice = slices.get(i);
            measuredWidth += slice.src.width();
        }
        final int maxThumbBitmapWidth = screenMetrics.widthPixels / 3 * 2;
        measuredWidth = Math.min(maxThumbBitmapWidth, measuredWidth);

        Bitmap result = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Bitmap mBMP = null;
        int bitmapId;
        Rect rect = new Rect();
        num = slices.size();
        for (int i = 0; i < num; i++) {
            FrameSlice slice = slices.get(i);
            bitmapId = slice.time;
            mBMP = thumbnailView.getBitmap(bitmapId);
            if (null != mBMP && !mBMP.isRecycled()) {
                rect.set(slice.dst.left - clickX, slice.dst.top, slice.dst.right - clickX, slice.dst.bottom);
                if (rect.left < measuredWidth) {
                    // Clip frames that run past the right edge of the preview
                    if (rect.right > measuredWidth) {
                        // Example: measuredWidth 720 and a frame spanning 650..800 gives right =
                        // 80. The destination becomes 650..720, and the source's right edge is
                        // trimmed by the same 80.
                        int right = rect.right - measuredWidth;
                        rect.set(rect.left, rect.top, rect.right - right, rect.bottom);
                        canvas.drawBitmap(mBMP, new Rect(slice.src.left, slice.src.top, slice.src.right - right, slice.src.bottom), rect, null);
                    } else {
                        canvas.drawBitmap(mBMP, slice.src, rect, null);
                    }
                }
            }
        }
        canvas.save();

        return result;
    }

    /**
     * Cancel restores the strip and clears the selection. Drop deletes the selected segment,
     * refreshes the end time and layout, then reports the new segments 200 ms later.
     */
    private DraggedView.DragCallback dragListener = new DraggedView.DragCallback() {

        @Override
        public void onDragCancel() {
            if (draggedLayout.getVisibility() == View.VISIBLE) {
                draggedLayout.setVisibility(View.GONE);
            }
            thumbnailView.setSelectedSegment(null);
            previewLayout.setPreviewVisible(false);
            previewContent.setContentVisible(true);
        }

        @Override
        public void onDragDrop() {
            SplitItem selectedSegment = thumbnailView.getSelectedSegment();
            if (null != selectedSegment) {
                thumbnailView.removeSegment(selectedSegment);
            }
            endText.setText(TimeFormatter.format(thumbnailView.getTotalWidth(), true, true));

            if (draggedLayout.getVisibility() == View.VISIBLE) {
                draggedLayout.setVisibility(View.GONE);
            }
            previewLayout.setPreviewVisible(false);
            previewContent.setContentVisible(true);
            if (thumbnailView.getSegments().size() < 0) {
                VideoSplitPanel.this.handleBack();
            } else {
                updateLayout();
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int time = timeAtScroll(scrollView.getScrollX());
                        listener.onSplitApplied(buildVideoObjects(), time);
                        updateTime(scrollView.getScrollX());
                    }
                }, 200);
            }
        }

    };

    /**
     * Only the user's scrolls are handled, and only in split mode. The start reports
     * onPreviewTime, each change reports onScrub, and the end reports onSeek. The label always updates,
     * while the listener calls depend on callbacksEnabled.
     */
    private ScrollListener scrollListener = new ScrollListener() {

        @Override
        public void onScrollStart(View v, int x, int y, boolean byApp) {
            if (!byApp && splitMode) {
                int time = timeAtScroll(x);
                updateTime(x);
                if (callbacksEnabled) {
                    listener.onPreviewTime(time);
                }
            }
        }

        @Override
        public void onScrollChanged(View v, int x, int y, boolean byApp) {
            if (!byApp && splitMode) {
                int time = timeAtScroll(x);
                updateTime(x);
                if (callbacksEnabled) {
                    listener.onScrub(time);
                }
            }
        }

        @Override
        public void onScrollEnd(View v, int x, int y, boolean byApp) {
            if (!byApp && splitMode) {
                int time = timeAtScroll(x);
                updateTime(x);
                if (callbacksEnabled) {
                    listener.onSeek(time);
                }
            }
        }
    };


    /**
     * The label shows the time within the segment under scrollX, not absolute time. It shows 0
     * when no segment is under scrollX, and scrollView.getPosition() when there are no segments.
     */
    private void updateTime(int scrollX) {

        int time = 0;
        if (hasSegments()) {
            SplitItem segment = thumbnailView.segmentAtX(scrollX);
            if (null != segment) {
                time = offsetInSegment(segment, scrollX);
            }
        } else {
            time = scrollView.getPosition();
        }

        showDuration(time);
    }

    private void showDuration(int t) {
        progressText.setText("+" + TimeFormatter.formatDuration(t));
    }

    /**
     * Returns segment start plus the offset within that segment. It returns 0 when scrollX falls
     * in no segment.
     */
    private int timeAtScroll(int scrollX) {
        if (hasSegments()) {
            SplitItem segment = thumbnailView.segmentAtX(scrollX);
            if (null != segment) {
                return absoluteTime(segment, scrollX);
            }
            return 0;
        } else {
            return scrollView.getPosition();
        }
    }

    private int absoluteTime(SplitItem segment, int scrollX) {
        int offset = offsetInSegment(segment, scrollX);
        int time = segment.getStart() + offset;
        return (int) Math.max(time, Math.min(time, segment.getEnd()));
    }

    // Maps a scroll position inside the segment's rect to a time offset within the segment
    private int offsetInSegment(SplitItem segment, int scrollX) {
        // Example: duration 4000, rect left 100, width 400, scrollX 300 gives 4000 * 0.5 = 2000.
        // The + 0.0 forces floating division; without it 200 / 400 would be 0.
        int offset = (int) (segment.getDuration() * ((scrollX - segment.getRect().left + 0.0) / segment.getRect().width()));
        return (int) Math.max(offset, Math.min(offset, segment.getDuration()));
    }

    /**
     * This gates listener reports from scroll events. enterSplitMode sets it true, and nothing in
     * this class sets it back to false.
     */
    private boolean callbacksEnabled = false;

    public void setCallbacksEnabled(boolean val) {
        callbacksEnabled = val;
    }

    /**
     * Returns false when it only cancelled a drag in progress, and true after leaving split mode.
     */
    public boolean handleBack() {
        previewContent.setContentVisible(true);
        if (draggedLayout.getVisibility() == View.VISIBLE) {
            dragListener.onDragCancel();
            return false;
        } else {
            exitSplitMode();
        }
        return true;
    }

    private void exitSplitMode() {
        thumbnailView.setSelectedSegment(null);
        splitLayout.setVisibility(View.GONE);
        previewContent.setContentVisible(true);
        scrollView.scrollToPosition(0, true);
        splitMode = false;
    }

    /**
     * Produces one copy of the current videoObject per segment, each trimmed to that item's timeline
     * start and end in the source. The local variable shadows the field, so the field is read through
     * this. enterSplitMode must have run first. With no segments the list is empty.
     */
    public ArrayList<VideoObject> buildVideoObjects() {
        ArrayList<VideoObject> segments = new ArrayList<VideoObject>();
        SplitItem item = null;
        VideoObject videoObject = null;
        int num = thumbnailView.getSegments().size();
        for (int i = 0; i < num; i++) {
            item = thumbnailView.getSegments().get(i);
            videoObject = new VideoObject(this.videoObject);
            videoObject.setClipRange(item.getTimelineStart(), item.getTimelineEnd());
            segments.add(videoObject);
        }
        return segments;
    }

    private View.OnClickListener splitClickListener = new View.OnClickListener() {
        // In the segmented branch both resulting pieces must be strictly longer than 200. Example:
        // a 0..1000 segment rejects a local time of 150 and splits at 500. The unsegmented branch
        // accepts exactly 200.
        final int MIN_SPLIT_DURATION = 200;

        @Override
        public void onClick(View v) {
            listener.onSeek(-1);
            if (hasSegments()) {
                int scrollX = scrollView.getScrollX();
                SplitItem segment = thumbnailView.segmentAtX(scrollX);
                if (null != segment) {
                    int localTime = timeAtScroll(scrollX) - segment.getStart();
                    if (localTime < 0) {
                        localTime = 0;
                    }
                    if (localTime > MIN_SPLIT_DURATION) {
                        if ((segment.getEnd() - segment.getStart() - localTime) > MIN_SPLIT_DURATION) {
                            // The split time is recomputed from the pixel fraction. Example: start
                            // 2000, left 100, width 400, duration 4000, scrollX 300 gives 4000.
                            int mltime = (int) (segment.getStart()
                                    + (double) (scrollX - segment.getRect().left + 0.0) / (double) segment.getRect().width() * segment.getDuration());
                            thumbnailView.splitAt(mltime);
                            scrollView.scrollToPosition(thumbnailView.getSplitX(), true);
                            listener.onSplitApplied(buildVideoObjects(), mltime);
                            showDuration(0);
                            updateLayout();
                        } else {
                            ErrorToast.show(context, R.string.split_duration_too_low);
                        }
                    } else {
                        ErrorToast.show(context, R.string.split_duration_too_low);
                    }
                } else {
                    ErrorToast.show(context, R.string.split_check_video_length);
                }

            } else {
                // Despite its name, this holds a time from the scroll view. totalDuration is set
                // only in MSG_LAYOUT. Until then it is 0, so every split here is rejected.
                long scrollX = scrollView.getPosition();
                if (scrollX < MIN_SPLIT_DURATION || ((totalDuration - scrollX) < MIN_SPLIT_DURATION)) {
                    ErrorToast.show(context, R.string.split_duration_too_low);
                    return;
                }
                int mltime = (int) scrollX;
                thumbnailView.splitAt(mltime);
                scrollView.scrollToPosition(thumbnailView.getSplitX(), true);
                listener.onSplitApplied(buildVideoObjects(), mltime);
                showDuration(0);
                updateLayout();
            }
        }
    };

    private boolean hasSegments() {
        return thumbnailView.getSegments().size() >= 1;
    }

    private boolean splitMode = false;

    public boolean isSplitMode() {
        return splitMode;
    }

    private VideoObject videoObject;
    private int totalDuration;

    /**
     * The panel becomes visible at once. The editor is built on a background thread, and the strip
     * is laid out on the UI thread through MSG_LAYOUT. videoOb.mediaObject must be a VideoObject.
     * frameWidths is whatever int[] the editor delivered with event 201 from that thread. If none
     * has arrived by MSG_LAYOUT, null is passed to setTimestamps.
     */
    public void enterSplitMode(VideoOb videoOb) {
        splitLayout.setVisibility(View.VISIBLE);
        videoObject = (VideoObject) videoOb.mediaObject;
        endText.setText(TimeFormatter.format(videoObject.getDuration(), true, true));
        setCallbacksEnabled(true);
        splitMode = true;
        scrollView.setScrollable(true);
        showDuration(0);
        BackgroundTasks.runInBackground(new Runnable() {
            @Override
            public void run() {
                final EnhanceVideoEditor editor = new EnhanceVideoEditor(splitLayout.getContext());
                editor.setEventListener(new EnhanceVideoEditor.EventListener() {
                    @Override
                    public boolean onEvent(EnhanceVideoEditor videoEditor, int i, int i1, Object o) {
                        if (i == 201) {
                            if (o != null) {
                                frameWidths = (int[]) o;
                            }
                        }
                        return false;
                    }
                });
                editor.addDataSource(videoObject);
                editor.prepare(true);
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_LAYOUT, editor));
            }
        });
    }

    private int[] frameWidths;

    /**
     * A Handler built without a Looper binds to the constructing thread, so this panel must be
     * created on the UI thread.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LAYOUT:
                    // In portrait the padding is half the screen width. In landscape it is half
                    // the gap between split_PlayerState and tvEnd, minus 10 dp. Example: a 600 px
                    // gap at density 3 gives 300 - 30 = 270. The play toggle is wired only in
                    // landscape.
                    int padding = CoreUtils.getMetrics().widthPixels / 2;
                    if (isLandscape) {
                        final View textState = rootView.findViewById(R.id.split_PlayerState);
                        textState.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                listener.onPlayToggle();
                            }
                        });
                        padding = (rootView.findViewById(R.id.tvEnd).getLeft() - textState.getRight()) / 2 - CoreUtils.dpToPixel(10);
                    }

                    scrollView.setInset(padding);
                    final EnhanceVideoEditor editor = (EnhanceVideoEditor) msg.obj;
                    totalDuration = editor.getDuration();
                    // data[0] and data[1] are the strip's width and height.
                    int[] data = thumbnailView.configure(editor, scrollView.getInset(), videoObject);
                    scrollView.setContentWidth(data[0]);
                    scrollView.setDuration(editor.getDuration());
                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(data[0], data[1]);
                    layoutParams.setMargins(scrollView.getInset(), 0, padding, 0);
                    thumbnailView.setLayoutParams(layoutParams);
                    final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(layoutParams.width + layoutParams.leftMargin + layoutParams.rightMargin, layoutParams.height);
                    lp.setMargins(0, 10, 0, 0);
                    mediaLayout.setLayoutParams(lp);
                    thumbnailView.layoutFrames();
                    thumbnailView.setTimestamps(frameWidths);
                    // On click the hint is marked shown, and it is reset when the transition
                    // dialog finishes.
                    if (ExportFlags.shouldShowHint()) {
                        ToastUtils.show(context, false, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ExportFlags.markHintShown();
                                AutoTransitionDialog.show(thumbnailView, false, true, Gravity.BOTTOM, true, -80,
                                        new AutoTransitionDialog.AutoTransitionListener() {
                                            @Override
                                            public void onFinish() {
                                                ExportFlags.resetHint();
                                            }
                                        }, R.string.drag_for_split, 0.5);
                            }
                        });

                    }
                    break;
            }
        }
    };

    /**
     * Maps a time to a scroll x inside its segment. Example: start 2000, duration 4000, rect left
     * 100, width 400, time 3000 gives 0.25 * 400 = 100, so scrollX is 200. The label shows time
     * relative to the segment start, floored at 0.
     */
    public void setPlayPosition(int timeMs) {
        if (thumbnailView.getSegments().size() > 0) {
            SplitItem segment = thumbnailView.getSegmentAt(timeMs);
            if (null != segment) {
                showDuration(Math.max(timeMs - segment.getStart(), 0));
                double percent = (timeMs - segment.getStart() + 0.0) / segment.getDuration();
                int progressPixel = (int) (segment.getRect().width() * percent);
                int scrollX = segment.getRect().left + progressPixel;
                scrollView.scrollToPosition(scrollX, true);
            }
        } else {
            scrollView.setPlayhead(timeMs);
            showDuration(timeMs);
        }
    }

    public void reset() {
        scrollView.scrollToPosition(0, true);
        showDuration(0);
    }
}
