/*
 * Runs the doodle (mosaic painting) step of a video editor inside a host activity that must
 * implement EditorPlayer. A scrollable thumbnail strip follows playback, and dragging it seeks the
 * player. Adding a doodle opens a painting bar over a DrawingView supplied by the host. Saving
 * captures that view to a PNG, records it on a DoodleEntity and turns it into a
 * SubtitleEffectsObject. The entities map is the shared state: the effects list, deletion and the
 * hit test are all driven from it, and each change to the effects reloads the player. The host
 * must call setDrawingView before the user adds or saves a doodle.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.EditorPlayer;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.Utils.FileUtils2;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.Utils.TimeFormatter;
import com.rd.xpkuisdk.model.DoodleEntity;
import com.rd.xpkuisdk.ui.DrawingView;
import com.rd.xpkuisdk.ui.ThumbListener;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollCallback;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollListener;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DoodleFragment extends BaseFragment {
    private ArrayList<MediaObject> items = new ArrayList<>();
    private EditorPlayer player;
    /**
     * Kept so that onDestroy can remove the same instance that initListener registered.
     */
    private EditorPlayer.ExportListener hostListener;
    private LinearLayout subtitleLayout;

    /**
     * Start value of 10000 ms, replaced in initListener by player.getPlaybackDuration(). Both
     * time/pixel conversions divide by this, so it must not be 0.
     */
    private int duration = 10 * 10 * 100; //总时长
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView cancelButton;
    private ImageView doneButton;
    private TextView deleteText;
    private LinearLayout layoutNormal;
    private LinearLayout layoutSetting;

    private SeekBar paintSizeSeekBar;
    private TextView addText;
    private ImageView playButton;
    /**
     * One SubtitleEffectsObject per saved doodle; this same list object is returned by getEffects,
     * so the host sees every append and rebuild.
     */
    private List<SubtitleEffectsObject> effects = new ArrayList<>();
    /**
     * Doodles keyed by their DoodleEntity id; rebuilds, deletion and the playhead hit test all
     * read from this map.
     */
    private Map<Integer, DoodleEntity> entities = new HashMap<>();
    /**
     * Id of the doodle opened by the latest addDoodle; saveBitmap, saveEdit, cancelEdit and
     * addEffectToTimeline all act on this entry.
     */
    private int newEntityId = 0;
    /**
     * Written only by hasDoodleAt and read by deleteDoodle; stays -1 until the first hit.
     */
    private int selectedEntityId = -1;
    private ThumbNailLine thumbNailLine;
    /**
     * Returned by layoutThumbs: [0] is the strip content width in pixels used by both time
     * conversions, [1] is the strip height; null until initTimeline runs.
     */
    private int[] videoSize = null;
    private RadioGroup mosaicGroup;
    private ImageView paintImage;
    private RadioGroup paintEraserGroup;
    private RadioButton paintRadio;
    private RadioButton eraserRadio;
    private int paintSize;
    private RelativeLayout.LayoutParams paintLayoutParams;
    /**
     * True from addDoodle until showNormalLayout; exposed through isActive.
     */
    private boolean drawing = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        player = (EditorPlayer) activity;
    }


    private void initListener() {
        // onProgress treats its first argument as the current position in ms, scrolls the strip to
        // it and prints it; onEnd only restores the play icon.
        hostListener = new EditorPlayer.ExportListener() {
            public void onStart() {
            }

            public void onProgress(int max, int progress) {
                updateProgress(max);
                currentTimeText.setText(TimeFormatter.format(max, true, true));

            }

            public void onEnd() {
                playButton.setImageResource(R.drawable.btn_play);
            }
        };
        player.addExportListener(hostListener);
        // Read once when the fragment is created; both time/pixel conversions and new doodle end
        // times use this value.
        duration = player.getPlaybackDuration();
    }


    /**
     * Keeps the strip in step with playback: a position in ms becomes a scroll offset in pixels.
     */
    private void updateProgress(int durationMS) {
        int currMovieX = timeToPixel(durationMS);
        scrollTimelineTo(currMovieX);
    }


    private void scrollTimelineTo(int x) {
        timelineScroll.scrollToPosition(x, true);

    }

    /**
     * Linear scale from ms to strip pixels, computed in long; with duration 10000 and videoSize[0]
     * 2000, time 5000 gives 5000*2000/10000 = 1000 px. It needs videoSize from initTimeline.
     */
    private int timeToPixel(long time) {
        long px = time * videoSize[0] / this.duration;
        return (int) px;
    }

    private TextView currentTimeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration only needs player, which onAttach has already set, so it can run before any
        // view exists.
        initListener();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent ignores layout params declared on the layout's root
        // element.
        rootView = inflater.inflate(R.layout.fragment_doodle_layout, null);
        initViews(rootView);
        return rootView;
    }

    private DrawingView drawingView;

    /**
     * The host supplies the canvas. addDoodle, saveBitmap and the mosaic listener use it without a
     * null check, so it must be set before those run, while the other helpers skip a null view.
     */
    public void setDrawingView(DrawingView drawingView) {
        this.drawingView = drawingView;
    }


    /**
     * The icon shows the action the next tap will perform, so it switches to pause while playing.
     */
    private void startPlayback() {
        player.play();
        playButton.setImageResource(R.drawable.btn_pause);

    }

    private void pausePlayback() {
        // startPlayback resumes with play().
        player.pause();
        playButton.setImageResource(R.drawable.btn_play);
    }

    private void initViews(View view) {
        currentTimeText = (TextView) view.findViewById(R.id.tv_video_current_time);
        currentTimeText.setText("00:00.0");
        playButton = (ImageView) view.findViewById(R.id.ivPlayerState);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    if (player.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });
        addText = (TextView) view.findViewById(R.id.tv_dooele_add_doodle_text_view);
        addText.setOnClickListener(clickListener);
        deleteText = (TextView) view.findViewById(R.id.tv_doodle_delete_text_view);
        deleteText.setOnClickListener(clickListener);

        layoutNormal = (LinearLayout) view.findViewById(R.id.ll_doodle_normal_layout);
        layoutSetting = (LinearLayout) view.findViewById(R.id.ll_doodle_setting_layout);

        paintSizeSeekBar = (SeekBar) view.findViewById(R.id.sb_doodle_paint_size_seekbar);
        // Seek range 0..40; updatePaintSize maps it to a 20..60 px preview square.
        paintSizeSeekBar.setMax(40);
        paintSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (drawingView != null) {
                    drawingView.setPaintSize(progress);
                }
                updatePaintSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Each time the view is built, the preview is rewound to the start before the strip is
        // laid out.
        if (player != null) {
            player.seekTo(0);
        }

        timelineScroll = (TimelineHorizontalScrollView) view.findViewById(R.id.audio_horizontal_scrollview);
        timelineScroll.setScrollable(true);

        timelineScroll.setScrollListener(scrollListener);
        subtitleLayout = (LinearLayout) view.findViewById(R.id.audio_subtitleline_media);
        thumbNailLine = (ThumbNailLine) view.findViewById(R.id.audio_subline_view);
        thumbNailLine.setThumbListener(thumbListener);

        thumbNailLine.setEditable(false);
        // Delayed because initTimeline reads playButton.getWidth(), which stays 0 until the view
        // has been laid out.
        timelineScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                initTimeline(player.getEditor());
            }
        }, 200);


        previousButton = (ImageView) view.findViewById(R.id.iv_mosaic_privious);
        previousButton.setOnClickListener(clickListener);
        nextButton = (ImageView) view.findViewById(R.id.iv_mosaic_next);
        nextButton.setOnClickListener(clickListener);

        cancelButton = (ImageView) view.findViewById(R.id.iv_doodle_mosaic_cancel);
        cancelButton.setOnClickListener(clickListener);

        doneButton = (ImageView) view.findViewById(R.id.iv_doodle_mosaic_done);
        doneButton.setOnClickListener(clickListener);
        mosaicGroup = (RadioGroup) view.findViewById(R.id.rg_mosaic_menu_group);
        // Any style choice forces paint mode back on and shows the same drawable on the canvas and
        // in the preview swatch; an id that matches no style only re-checks paint.
        mosaicGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checking paintRadio fires the paint/eraser listener below, which calls
                // setPaintMode if eraser was checked.
                paintRadio.setChecked(true);
                if (checkedId == R.id.rb_mosaic_style_01) {
                    drawingView.setMosaicStyle(R.drawable.doodle_mosaic_sytle_01);
                    paintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_01);
                } else if (checkedId == R.id.rb_mosaic_style_02) {
                    drawingView.setMosaicStyle(R.drawable.doodle_mosaic_sytle_02);
                    paintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_02);
                } else if (checkedId == R.id.rb_mosaic_style_03) {
                    drawingView.setMosaicStyle(R.drawable.doodle_mosaic_sytle_03);
                    paintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_03);
                } else if (checkedId == R.id.rb_mosaic_style_04) {
                    drawingView.setMosaicStyle(R.drawable.doodle_mosaic_sytle_04);
                    paintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_04);
                } else if (checkedId == R.id.rb_mosaic_style_05) {
                    drawingView.setMosaicStyle(R.drawable.doodle_mosaic_sytle_05);
                    paintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_05);
                } else if (checkedId == R.id.rb_mosaic_style_06) {
                    drawingView.setMosaicStyle(R.drawable.doodle_mosaic_sytle_06);
                    paintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_06);
                } else if (checkedId == R.id.rb_mosaic_style_07) {
                    drawingView.setMosaicStyle(R.drawable.doodle_mosaic_sytle_07);
                    paintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_07);
                } else if (checkedId == R.id.rb_mosaic_style_08) {
                    drawingView.setMosaicStyle(R.drawable.doodle_mosaic_sytle_08);
                    paintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_08);
                } else if (checkedId == R.id.rb_mosaic_style_09) {
                    drawingView.setMosaicStyle(R.drawable.doodle_mosaic_sytle_09);
                    paintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_09);
                } else if (checkedId == R.id.rb_mosaic_style_10) {
                    drawingView.setMosaicStyle(R.drawable.doodle_mosaic_sytle_10);
                    paintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_10);
                } else if (checkedId == R.id.rb_mosaic_style_11) {
                    drawingView.setMosaicStyle(R.drawable.doodle_mosaic_sytle_11);
                    paintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_11);
                } else if (checkedId == R.id.rb_mosaic_style_12) {
                    drawingView.setMosaicStyle(R.drawable.doodle_mosaic_sytle_12);
                    paintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_12);
                }


            }
        });

        paintEraserGroup = (RadioGroup) view.findViewById(R.id.rg_doodle_paint_eraser);
        paintRadio = (RadioButton) view.findViewById(R.id.rb_doodle_paint);
        eraserRadio = (RadioButton) view.findViewById(R.id.rb_doodle_eraser);
        // Switches the canvas between paint and eraser and highlights the chosen label, leaving
        // the other one white.
        paintEraserGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_doodle_paint) {
                    setPaintMode();
                    paintRadio.setTextColor(getResources().getColor(R.color.doodle_text_color));
                    eraserRadio.setTextColor(getResources().getColor(R.color.white));
                } else if (checkedId == R.id.rb_doodle_eraser) {
                    setEraserMode();
                    paintRadio.setTextColor(getResources().getColor(R.color.white));
                    eraserRadio.setTextColor(getResources().getColor(R.color.doodle_text_color));
                }
            }
        });


        // Assigned after the listeners that use it; they only touch it when fired, which happens
        // after initViews has finished.
        paintImage = (ImageView) view.findViewById(R.id.iv_mosaic_paint_image);


    }

    /**
     * The preview size is the brush size: progress 15 gives a 35 x 35 px square. The image's
     * parent must be a RelativeLayout for the cast to work.
     */
    private void updatePaintSize(int progress) {
        paintSize = 20 + progress;
        paintLayoutParams = (RelativeLayout.LayoutParams) paintImage.getLayoutParams();
        paintLayoutParams.width = paintSize;
        paintLayoutParams.height = paintSize;
        paintImage.setLayoutParams(paintLayoutParams);

    }


    private TimelineHorizontalScrollView timelineScroll;

    /**
     * mVideoEditor is the object returned by player.getEditor(). The strip stays
     * non-editable until the layout below is set.
     */
    private void initTimeline(EnhanceVideoEditor mVideoEditor) {
        int screenWidth = CoreUtils.getMetrics().widthPixels;
        // With a 1080 px wide screen, headGap is 540; with a 60 px play button the inset is 480,
        // so scroll offset 0 places time 0 under the screen centre.
        int headGap = screenWidth / 2;
        timelineScroll.setInset(headGap - playButton.getWidth());
        // Thumbnails are laid out after the inset is set, because layoutThumbs takes the inset and
        // returns the content size.
        videoSize = thumbNailLine.layoutThumbs(mVideoEditor, timelineScroll.getInset());
        timelineScroll.setContentWidth(videoSize[0]);
        // The scroll view gets the editor's duration, while pixelToTime and timeToPixel use the
        // field read from getPlaybackDuration.
        timelineScroll.setDuration(mVideoEditor.getDuration());
        timelineScroll.setScrollCallback(new ScrollCallback() {

            boolean scrolling = false;

            @Override
            public void onScrollStart() {
                // The scroll callback pauses playback at the scroll position when a drag begins,
                // then seeks to the pixel under the scroll position on each step.
                pausePlayback();
                player.seekTo(pixelToTime(timelineScroll.getScrollX()));

            }

            @Override
            public void onScrollChanged() {
                int scrollX = timelineScroll.getScrollX();
                thumbNailLine.setScrollOffset(scrollX);
                player.seekTo(pixelToTime(scrollX));
                updateCurrentTime();

            }

            @Override
            public void onScrollEnd() {
                int scrollX = timelineScroll.getScrollX();
                thumbNailLine.setScrollOffset(scrollX);
                player.seekTo(pixelToTime(scrollX));
                updateCurrentTime();
                if (scrolling) {
                    scrolling = false;
                }
                // Called after the final seek and time update, so the player ends at the position
                // where the drag stopped.
                timelineScroll.stopScroll();

            }
        });
        int w = videoSize[0];
        // The strip is widened by its padding on both sides: content 2000 px with padding 10 gives
        // 2020 px.
        int contentW = (w)
                + (thumbNailLine.getPadding() * 2);
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(contentW,
                videoSize[1]);
        // Margins pull the padding back into the gaps. With inset 480, headGap 540 and padding 10,
        // left is 470 and right is 530, so content can scroll fully past the centre at both ends.
        p1.setMargins(timelineScroll.getInset()
                        - thumbNailLine.getPadding(),
                0,
                headGap - thumbNailLine.getPadding(),
                0);
        thumbNailLine.setLayoutParams(p1);

        // The holder spans strip plus margins (2020 + 470 + 530 = 3020 px in the example), which
        // is the full scrollable width.
        FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(contentW
                + p1.leftMargin
                + p1.rightMargin,
                p1.height);
        p2.setMargins(0, 0, 0, 0);
        subtitleLayout.setLayoutParams(p2);

        // Bound, offset and updating are all set before the strip becomes editable, so segment
        // drags never see an unset layout.
        thumbNailLine.setRightBound(timelineScroll.getInset() + headGap);
        thumbNailLine.setScrollOffset(timelineScroll.getScrollX());
        thumbNailLine.setUpdating(true);
        thumbNailLine.setEditable(true);
    }

    /**
     * Connects segment edits on the strip to the entities map and the effects list.
     */
    private ThumbListener thumbListener = new ThumbListener() {

        @Override
        public void onDragMove(int id, int prevStartTime, int prevEndTimg) {
            Log.d("--DoodleFragment-->", "ISubtitleThumbNailListener.updateThumb");
            Log.i("--DoodleFragment-->", "id = " + id);
            Log.i("--DoodleFragment-->", "start = " + prevStartTime);
            Log.i("--DoodleFragment-->", "end = " + prevEndTimg);
            // The entity for id must be in the map. Only its times change here; the effects are
            // rebuilt in onDragEnd.
            entities.get(id).setStartTime(prevStartTime);
            entities.get(id).setEndTime(prevEndTimg);

        }

        @Override
        public void onSegmentSelected(boolean checkState, int itemId) {
            Log.d("--DoodleFragment-->", "ISubtitleThumbNailListener.onCheckItem");
            Log.d("--DoodleFragment-->", "id = " + itemId);
            // Only marks the segment on the strip; the delete target still comes from hasDoodleAt.
            thumbNailLine.setSelectedId(itemId);
        }

        @Override
        public void onDragEnd(boolean moved, int id) {
            // Runs after every drag end, moved or not, so a new time range reaches the player
            // through updateEffects.
            updateEffects();

        }
    };

    /**
     * player.getDuration() is printed as the current position, the same value addDoodle uses as a
     * start time.
     */
    protected void updateCurrentTime() {
        if (player != null) {
            currentTimeText.setText(TimeFormatter.format(player.getDuration(), true, true));
        }
    }


    private int pixelToTime(int xx) {
        // The value is widened to long before multiplying so that px * duration cannot overflow
        // int: 1000 px with duration 10000 and width 2000 gives 5000 ms.
        long px = (long) xx * duration / this.videoSize[0];
        return (int) px;
    }


    private ScrollListener scrollListener = new ScrollListener() {
        // Last observed scroll offset, which is pushed to the strip so it can draw relative to the
        // visible area.
        int lastScrollX = 0;

        @Override
        public void onScrollStart(View scrollView,
                            int freshScrollX,
                            int freshScrollY,
                            boolean byApp) {
            lastScrollX = timelineScroll.getScrollX();
            // Only the user's scrolls seek the player here.
            if (!byApp && player != null) {
                player.seekTo(pixelToTime(freshScrollX));
            }
            if (null != thumbNailLine) {
                thumbNailLine.setScrollOffset(lastScrollX);
            }
            updateCurrentTime();
        }

        @Override
        public void onScrollChanged(View scrollView,
                             int freshScrollX,
                             int freshScrollY,
                             boolean byApp) {
            lastScrollX = timelineScroll.getScrollX();
            if (!byApp && player != null) {
                player.seekTo(pixelToTime(freshScrollX));
            }
            if (null != thumbNailLine) {
                thumbNailLine.setScrollOffset(lastScrollX);
            }
            updateCurrentTime();

        }

        @Override
        public void onScrollEnd(View scrollView,
                           int freshScrollX,
                           int freshScrollY,
                           boolean byApp) {
            // The delete button is shown only when the time scrolled to lies inside a doodle's
            // range, and that check also picks the doodle deleteDoodle will remove.
            if (hasDoodleAt(pixelToTime(freshScrollX))) {
                deleteText.setVisibility(View.VISIBLE);
            } else {
                deleteText.setVisibility(View.GONE);
            }
            if (null != thumbNailLine) {
                thumbNailLine.setScrollOffset(timelineScroll.getScrollX());
            }
            updateCurrentTime();
        }

    };

    /**
     * 判断当前播放的时间是否含有涂鸦
     */
    private boolean hasDoodleAt(int currentTime) {
        // Both bounds are inclusive. If several ranges contain the time, the id kept is the last
        // one visited in the HashMap's iteration order. If none match, selectedEntityId keeps its
        // previous value.
        boolean hasDoodle = false;

        Iterator iterator = entities.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();

            int startTime = entities.get(entry.getKey()).getStartTime();
            int endTime = entities.get(entry.getKey()).getEndTime();

            if (currentTime >= startTime && currentTime <= endTime) {
                selectedEntityId = (Integer) entry.getKey();
                hasDoodle = true;
            }
        }

        return hasDoodle;
    }

    /**
     * Shared by the add, delete, undo, redo, cancel and done controls, and dispatched by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_dooele_add_doodle_text_view) {
                addDoodle();
            } else if (v.getId() == R.id.tv_doodle_delete_text_view) {
                deleteDoodle();
            } else if (v.getId() == R.id.iv_mosaic_privious) {
                undo();
            } else if (v.getId() == R.id.iv_mosaic_next) {
                redo();
            } else if (v.getId() == R.id.iv_doodle_mosaic_cancel) {
                cancelEdit();
            } else if (v.getId() == R.id.iv_doodle_mosaic_done) {
                saveEdit();
            }
        }
    };

    /**
     * 删除时间轴上的涂鸦
     */
    private void deleteDoodle() {
        // The segment is removed from the strip and the entity from the map before the rebuild, so
        // the doodle disappears from both the effects and the preview.
        thumbNailLine.removeWord(selectedEntityId);
        entities.remove(selectedEntityId);
        updateEffects();

    }

    public void cancelEdit() {
        // The doodle addDoodle opened is dropped, so no later rebuild brings it back.
        entities.remove(newEntityId);
        showNormalLayout();
    }

    public void saveEdit() {

        // A missing image path after the capture means the bitmap or file write failed; that case
        // is handled like a cancel, which drops the new entity.
        saveBitmap();
        if (entities.get(newEntityId).getImagePath() == null) {
            cancelEdit();
            return;
        }
        addEffectToTimeline();
        showNormalLayout();
        // Reloading picks up the appended effect before playback resumes.
        player.reloadMedia(false);
        player.play();
    }

    /**
     * Returns to the normal bar and hides the canvas in both the save and cancel paths.
     */
    private void showNormalLayout() {
        layoutSetting.setVisibility(View.GONE);
        layoutNormal.setVisibility(View.VISIBLE);
        hideDrawingView();
        if (drawingView != null) {
            drawingView.setVisibility(View.GONE);
        }
        drawing = false;
        // setPaintMode is also called directly, because the group listener does not fire if paint
        // was already checked.
        paintRadio.setChecked(true);
        eraserRadio.setChecked(false);
        setPaintMode();
    }

    private void addDoodle() {
        // The entity goes into the map before anything is drawn. It runs from the playhead to the
        // end; the strip changes its times later and saveBitmap fills in its image.
        DoodleEntity e = new DoodleEntity();
        newEntityId = e.getId();
        Log.d("--DoodleFragment-->", "entityId = " + newEntityId);
        // The current position reported by player.getDuration() becomes the start time; the end
        // time is the full duration.
        e.setStartTime(player.getDuration());
        e.setEndTime(duration);
        entities.put(newEntityId, e);

        layoutNormal.setVisibility(View.GONE);
        layoutSetting.setVisibility(View.VISIBLE);
        drawingView.setVisibility(View.VISIBLE);

        // Pausing freezes the frame the user paints over.
        if (player.isPlaying()) {
            player.pause();
        }
        drawing = true;
    }

    private void setEraserMode() {
        if (drawingView != null) {
            drawingView.setEraserMode();
        }
    }

    private void setPaintMode() {
        if (drawingView != null) {
            drawingView.setPaintMode();
        }
    }

    private void hideDrawingView() {
        if (drawingView != null) {
            drawingView.hide();
        }
    }

    private void undo() {
        if (drawingView != null) {
            drawingView.undo();
        }
    }

    private void redo() {
        if (drawingView != null) {
            drawingView.redo();
        }
    }

    private void addEffectToTimeline() {
        // Appends only the new effect instead of rebuilding, then adds a strip segment whose label
        // is the id as text.
        effects.add(toEffectObject(entities.get(newEntityId)));
        thumbNailLine.addSegment(entities.get(newEntityId).getStartTime(),
                entities.get(newEntityId).getEndTime(),
                newEntityId + "",
                entities.get(newEntityId).getId());
        Log.i("--DoodleFragment-->", "doodle effect size = " + effects.size());
    }

    /**
     * 更新涂鸦效果
     */
    private void updateEffects() {

        if (effects != null) {
            effects.clear();
        }

        Iterator iterator = entities.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            DoodleEntity doodleEntity = entities.get(entry.getKey());
            effects.add(toEffectObject(doodleEntity));
        }

        // The preview is reloaded after each rebuild.
        player.reloadMedia(false);
    }

    /**
     * Maps one doodle to an overlay covering its whole image for its time range; the constructor
     * takes the image path and size.
     */
    private SubtitleEffectsObject toEffectObject(DoodleEntity doodleEntity) {
        SubtitleEffectsObject effect = new SubtitleEffectsObject(
                doodleEntity.getImagePath(), doodleEntity.getWidth(), doodleEntity.getHeight());
        effect.setTimelineRange(doodleEntity.getStartTime(), doodleEntity.getEndTime());

        // The offsets 100 and 100 are applied to every doodle.
        effect.setAnimationOffsets(100, 100);
        // The same full-image rectangle is passed for both clip arguments, so the whole bitmap is
        // shown.
        Rect rect = new Rect(0, 0, doodleEntity.getWidth(), doodleEntity.getHeight());
        effect.setClipRects(rect, rect, 0, 0);
        return effect;
    }

    private void saveBitmap() {
        // The cache is copied as a mutable ARGB_8888 bitmap, so the PNG is written from a separate
        // bitmap rather than from the cache itself.
        drawingView.setDrawingCacheEnabled(true);
        Bitmap undeline = drawingView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);

        File imageFile = null;
        if (undeline != null) {
            // The size is stored before writing, so toEffectObject has width and height even if
            // the file step fails.
            entities.get(newEntityId).setWidth(undeline.getWidth());
            entities.get(newEntityId).setHeight(undeline.getHeight());
            FileOutputStream out = null;
            try {
                final File dir = FileUtils2.buildFile(PathUtils.getDoodlePath(), true);
                Calendar cal = Calendar.getInstance();
                // The name is built from local year, month (Calendar months start at 0, hence +1),
                // day, hour, minute and second.
                imageFile = new File(dir, ""
                        + cal.get(Calendar.YEAR) + "_"
                        + (cal.get(Calendar.MONTH) + 1) + "_"
                        + cal.get(Calendar.DAY_OF_MONTH) + "_"
                        + cal.get(Calendar.HOUR_OF_DAY) + "_"
                        + cal.get(Calendar.MINUTE) + "_"
                        + cal.get(Calendar.SECOND) + ".png");
                out = new FileOutputStream(imageFile);
                undeline.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (FileNotFoundException e) {
                // If the file cannot be opened, imageFile is cleared and no path is recorded;
                // saveEdit then sees a null path.
                imageFile = null;
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                        drawingView.setDrawingCacheEnabled(false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The entity gets an absolute path only after the stream was opened and the PNG
            // compressed.
            if (imageFile != null) {
                Log.i("--DoodleFragment-->", "imagePath = " + imageFile.getAbsolutePath());
                entities.get(newEntityId).setImagePath(imageFile.getAbsolutePath());
            }

        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // The playing state is captured before the audio is reloaded (which pauses), and play() is
        // called only if it was playing.
        boolean flag = player.isPlaying();
        player.reloadMedia(true);
        if (flag) {
            player.play();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener and player are released only when both are set; the player is dropped after
        // its listener is removed.
        if (player != null && hostListener != null) {
            player.removeExportListener(hostListener);
            hostListener = null;
            player = null;

        }

        if (null != thumbNailLine) {
            // The strip stops updating before the reference is dropped.
            thumbNailLine.setUpdating(false);
            thumbNailLine = null;
        }

        if (drawingView != null) {
            // The host's canvas outlives this fragment, so it is hidden here.
            drawingView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the live list, not a copy; later rebuilds change what callers hold.
     */
    public List<SubtitleEffectsObject> getEffects() {
        return effects;
    }

    /**
     * Lets the host know that the painting bar is open with a doodle not yet saved or cancelled.
     */
    public boolean isActive() {
        return drawing;
    }
}
