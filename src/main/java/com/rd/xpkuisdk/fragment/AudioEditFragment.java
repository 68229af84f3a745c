/*
 * Records voice-over clips while the video plays and keeps them as time ranges on a scrollable
 * thumbnail timeline. Pressing the record button checks the cursor against the allowed range and
 * existing clips, mutes the music stream, starts an AudioRecorder and plays; player progress
 * callbacks then stretch the live segment, and releasing the button or reaching the end stops the
 * recorder and commits an AudioItem to audioList. Scrolling the timeline seeks the player through
 * pixelToTime, and playback scrolls the timeline back through timeToPixel; both scale by
 * thumbSize[0] and totalDuration. audioList is loaded from EditorTimeline overlays next to an
 * untouched copy in originalList, which reset, restore and hasChanges compare against, and
 * saveAudio writes the working list back. onAttach must run before onCreate, because onCreate
 * registers the listener on the EditorPlayer that onAttach takes from the activity.
 */
package com.rd.xpkuisdk.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.recorder.AudioRecorder;
import com.rd.xpkuisdk.EditorPlayer;
import com.rd.xpkuisdk.EditorTimeline;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.Utils.ErrorToast;
import com.rd.xpkuisdk.Utils.ExportFlags;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.Utils.TimeFormatter;
import com.rd.xpkuisdk.Utils.ToastUtils;
import com.rd.xpkuisdk.ui.AudioSegment;
import com.rd.xpkuisdk.ui.ThumbListener;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.ui.VerticalSeekBar;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollCallback;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollListener;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 录音Fragment
 */
public class AudioEditFragment extends BaseFragment {

    /**
     * Host layout passed to the constructor; in landscape the reset, audition and record controls
     * are looked up here instead of in the fragment's own view.
     */
    private View contentView;
    /**
     * ***********************录音相关参数**********************
     */
    private AudioRecorder recorder = null;

    /**
     * Read once in setupPlayerListener; it is the divisor and multiplier in both time/pixel
     * conversions and the upper bound for recording start and clip end.
     */
    private int totalDuration = 0;

    private EditorPlayer videoEditor;

    /**
     * True from a successful recorder.start() until saveRecording; while set, user scrolls don't
     * seek, segment selection is ignored and updateTime leaves the record button alone.
     */
    private boolean recording = false;
    /**
     * Clip being recorded, or the clip last selected on the timeline; saveRecording commits it
     * only when non-null.
     */
    private AudioItem currentItem;
    /**
     * Static, so the counter is shared by every instance of this class; it is incremented before
     * each recording, so the first recorded clip gets id 0.
     */
    private static int recordIndex = -1;
    /**
     * Player position when the current recording began; it becomes the new clip's start time.
     */
    private int recordStartTime = 0;
    private EditorPlayer.ExportListener progressListener;
    private TimelineHorizontalScrollView scrollView;
    private LinearLayout subtitleContainer;
    private ThumbNailLine thumbLine;
    /**
     * Holds a clip id, not a list position, or -1 when nothing is selected; indexOfAudio turns it
     * into a position in audioList.
     */
    private int selectedIndex = -1;
    /**
     * Working clips edited in this session; originalList holds separate copies of the same
     * overlays as loaded, for comparison and restore.
     */
    private ArrayList<AudioItem> audioList = new ArrayList<AudioItem>();
    private ArrayList<AudioItem> originalList = new ArrayList<AudioItem>();
    private TextView timeView;
    private LinearLayout volumePanel;
    /**
     * Set by the host; updateRecordUi only reveals the volume panel in delete mode when this is
     * true.
     */
    private boolean volumeVisible = false;
    private ImageView playButton;
    private ImageView recordButton;
    private TextView recordVoice;
    private AudioManager audioManager;
    /**
     * Last value passed to setStreamMute, so setMuted calls AudioManager only when the state
     * actually changes.
     */
    private boolean muted;
    /**
     * Fixed in onCreate; chooses between the landscape views (timeView, contentView controls) and
     * the portrait ones (tipView, currentTimeView).
     */
    private boolean landscape;

    /**
     * Landscape lookups in initViews go through contentView, so landscape use depends on this
     * constructor; the no-argument one leaves it null.
     */
    public AudioEditFragment(View contentView) {
        this.contentView = contentView;
    }

    public AudioEditFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement EditorPlayer; the AudioManager kept here is what
        // setMuted uses.
        videoEditor = (EditorPlayer) activity;
        audioManager = (AudioManager) (activity
                .getSystemService(Context.AUDIO_SERVICE));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.audio);
        int ir = getResources().getConfiguration().orientation;
        if (ir == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }else{
            landscape = false;
        }
        // Needs videoEditor, which onAttach has already set by this point in the fragment
        // lifecycle.
        setupPlayerListener();
    }


    private void setupPlayerListener() {
        progressListener = new EditorPlayer.ExportListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int currentTime, int duration) {
                // Ends recording once the position passes the same end limit the record button
                // enforces; with duration 10000 and trimStart 500, a recording stops when
                // currentTime exceeds 9500.
                if (currentTime > duration - EditorTimeline.getInstance().getTrimStart() && recording) {
                    endRecording(currentTime);
                }

                // Keeps the timeline under the cursor in step with playback; seekToTime only
                // scrolls and does not seek the player.
                seekToTime(currentTime);

                if (recording && thumbLine != null) {
                    // update the thumb line
                    thumbLine.updateSegment(recordIndex, recordStartTime, currentTime);
                }
                if (landscape) {
                    timeView.setText(TimeFormatter.format(currentTime));
                } else {
                    currentTimeView.setText(TimeFormatter.format(currentTime, true, true));
                }
            }

            @Override
            public void onEnd() {
                // Playback ran to the end during a recording: the live segment is stretched to
                // totalDuration and the clip is closed there.
                if (recording) {
                    if (thumbLine != null) {
                        thumbLine.updateSegment(recordIndex, recordStartTime, totalDuration);
                    }
                    endRecording(totalDuration);
                }
                playButton.setImageResource(R.drawable.edit_music_play);
            }
        };

        // Registered once per onCreate and removed in onDestroy.
        videoEditor.addExportListener(progressListener);
        // Only read here, so totalDuration reflects the playback duration at creation time.
        totalDuration = videoEditor.getPlaybackDuration();
    }

    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_edit_audio, null);
        initViews(rootView);
        return rootView;
    }

    private TextView auditionView;
    private TextView resetView;

    /**
     * Reset and audition are hidden while there are no clips and shown as soon as audioList has
     * one.
     */
    private void updateButtonVisibility() {
        if (audioList.size() == 0) {
            auditionView.setVisibility(View.INVISIBLE);
            resetView.setVisibility(View.INVISIBLE);
        } else {
            auditionView.setVisibility(View.VISIBLE);
            resetView.setVisibility(View.VISIBLE);
        }
    }

    private TextView tipView;

    private void initViews(View parent) {
        if (landscape) {
            resetView = (TextView) contentView.findViewById(R.id.tv_audio_reset);
            auditionView = (TextView) contentView.findViewById(R.id.tv_audio_audition);
            recordButton = (ImageView) contentView.findViewById(R.id.iv_audio_record);
            recordVoice = (TextView) contentView.findViewById(R.id.tv_audio_record);
            // timeView arrives through setTimeView, so it is only shown here if the host set it
            // before the view was created.
            if (timeView != null) {
                timeView.setVisibility(View.VISIBLE);
            }
        } else {
            tipView = (TextView) parent.findViewById(R.id.tv_audio_tip);
            // The recording tip is visible in portrait only when the export flags say record
            // permission is required; endRecording hides it again.
            if (ExportFlags.isRecordPermissionRequired()) {
                tipView.setVisibility(View.VISIBLE);
            } else {
                tipView.setVisibility(View.INVISIBLE);
            }
            resetView = (TextView) parent.findViewById(R.id.tv_audio_reset);
            auditionView = (TextView) parent.findViewById(R.id.tv_audio_audition);
            recordButton = (ImageView) parent.findViewById(R.id.iv_audio_record);
            recordVoice = (TextView) parent.findViewById(R.id.tv_audio_record);
            currentTimeView = (TextView) parent.findViewById(R.id.tv_audio_current_time);
            currentTimeView.setText("00:00.0");
        }
        playButton = (ImageView) parent.findViewById(R.id.ivPlayerState);
        playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (videoEditor != null) {
                    if (videoEditor.isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                }
            }
        });

        // Clears this session's clips from mediaObjects, the timeline and audioList, then reloads
        // and rewinds; originalList and EditorTimeline overlays are left alone, so hasChanges
        // turns true whenever the entry state had clips.
        resetView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mediaObjects != null) {
                    mediaObjects.clear();
                }
                if (thumbLine != null) {
                    thumbLine.clearThumbs();
                }
                audioList.clear();
                videoEditor.reloadMedia(true);
                videoEditor.seekTo(0);
                playButton.setImageResource(R.drawable.edit_music_play);
                seekToTime(0);
                updateButtonVisibility();
            }
        });
        // saveAudio runs first so EditorTimeline holds the current clips when the media is
        // reloaded and played from the start.
        auditionView.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                saveAudio();
                videoEditor.reloadMedia(true);
                play();
                videoEditor.seekTo(0);
            }
        });

        recordButton.setOnTouchListener(new OnTouchListener() {

            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // On press the checks run in order: overlap (becomes delete), before timeOffset,
                // after the end padding, inside the end reserve; only a press passing all of them
                // starts recording.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //Permission check for the android 6.0.
                        //安卓6.0权限检查
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ExportFlags.isRecordPermissionRequired()) {
                            int permissionCheck = getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                            List<String> permissions = new ArrayList<>();
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(Manifest.permission.RECORD_AUDIO);
                            }

                            if (!permissions.isEmpty()) {
                                String[] params = permissions.toArray(new String[permissions.size()]);
                                AudioEditFragment.this.requestPermissions(params, 1);
                            }
                        }

                        // A press while a clip is selected, or with the cursor inside a clip,
                        // deletes that clip instead of recording.
                        int currentTime = videoEditor.getCurrentPosition();
                        // With includeSelected true this returns true for a still-existing
                        // selection, or selects the clip under the cursor through thumbListener,
                        // so deleteSelectedAudio then has a selectedIndex to remove.
                        if (checkOverlap(currentTime, true)) {
                            deleteSelectedAudio();
                            return false;
                        }
                        int timeOffset = EditorTimeline.getInstance().getTimeOffset();
                        // Recording may not start before the timeline's time offset.
                        if (currentTime < timeOffset) {
                            showError(getString(R.string.addaudio_video_head_failed));
                            return false;
                        }

                        int endPadding = EditorTimeline.getInstance().getTrimStart();
                        // Recording may not start inside the trailing trimStart padding before the
                        // end.
                        if (currentTime > totalDuration - endPadding) {
                            showError(getString(R.string.addaudio_video_end_failed));
                            return false;
                        }

                        // Usable span after head and tail padding, less a reserve of 5% capped at
                        // 500; duration 20000, offset 1000, padding 500 gives 18500, minus 500
                        // leaves 18000, so starts above 19000 are refused; duration 4000 with no
                        // padding keeps 3800.
                        int insertRange = totalDuration - timeOffset - endPadding;
                        insertRange -= Math.min(insertRange / 20, 500);
                        if (currentTime > timeOffset + insertRange) {
                            showError(getString(R.string.addaudio_video_between_failed));
                            return false;
                        }

                        // Returning true consumes the down event so the rest of the gesture,
                        // including the release, reaches this listener.
                        if (!checkOverlap(currentTime, true)) {
                            startRecording();
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // startRecording clears selectedIndex, so a press that started a recording
                        // always ends it on release; a release after a delete press does nothing
                        // here.
                        if (selectedIndex == -1) {
                            if (recording) {
                                endRecording(videoEditor.getCurrentPosition());
                                return true;
                            }
                        }
                        break;
                }
                return false;
            }
        });

        updateButtonVisibility();
        // The scroll view reports user scrolls to scrollListener; setupTimeline later adds a
        // separate ScrollCallback.
        scrollView = (TimelineHorizontalScrollView) parent.findViewById(R.id.audio_horizontal_scrollview);
        scrollView.setScrollable(true);
        scrollView.setScrollListener(scrollListener);
        subtitleContainer = (LinearLayout) parent.findViewById(R.id.audio_subtitleline_media);
        thumbLine = (ThumbNailLine) parent.findViewById(R.id.audio_subline_view);
        thumbLine.setThumbListener(thumbListener);
        thumbLine.setEditable(false);
        thumbLine.setSelectMode(true);
        // setupTimeline reads playButton's measured width, which is only non-zero once the view
        // has been laid out, so it runs after a 200 delay.
        scrollView.postDelayed(new Runnable() {

            @Override
            public void run() {
                setupTimeline(videoEditor.getEditor());
            }
        }, 200);
    }

    /**
     * Removes the selected clip from the timeline and audioList, reloads the media keeping
     * position and play state, and switches the button back to record mode.
     */
    private void deleteSelectedAudio() {
        if (selectedIndex == -1) {
            return;
        }
        thumbLine.removeWord(selectedIndex);
        int index = indexOfAudio(selectedIndex);
        if (index != -1) {
            audioList.remove(index);
        }
        updateButtonVisibility();
        selectedIndex = -1;
        int currentTime = videoEditor.getCurrentPosition();
        boolean playing = videoEditor.isPlaying();
        // reloadMedia changes playback, so play state and position are captured before it and
        // restored after.
        videoEditor.reloadMedia(true);
        if (playing) {
            play();
        }
        videoEditor.seekTo(currentTime);
        updateRecordUi(true);
    }


    private void play() {
        videoEditor.play();
        playButton.setImageResource(R.drawable.edit_music_pause);
    }

    private void pause() {
        videoEditor.pause();
        playButton.setImageResource(R.drawable.edit_music_play);
    }

    /**
     * 设置时间线
     *
     * @param editor
     */
    private void setupTimeline(final EnhanceVideoEditor editor) {
        // Inset is half the screen width less the play button width, and in landscape a further
        // 65dp; a 1080-pixel-wide portrait screen with a 120-pixel button gives an inset of 420.
        int paddingLeft = 0;
        if (landscape) {
            paddingLeft = CoreUtils.getMetrics().widthPixels / 2;
            scrollView.setInset(paddingLeft - playButton.getWidth() - CoreUtils.dpToPixel(65F));
        } else {
            paddingLeft = CoreUtils.getMetrics().widthPixels / 2;
            scrollView.setInset(paddingLeft - playButton.getWidth());
        }
        // layoutThumbs returns the strip width and height; thumbSize[0] is the pixel length of the
        // whole duration, and seekToTime stays a no-op until this is set.
        thumbSize = thumbLine.layoutThumbs(editor, scrollView.getInset());
        scrollView.setContentWidth(thumbSize[0]);
        scrollView.setDuration(editor.getDuration());
        scrollView.setScrollCallback(new ScrollCallback() {

            boolean wasPlaying = false;

            @Override
            public void onScrollStart() {
                // Dragging pauses playback and seeks to the time under the scroll position.
                wasPlaying = videoEditor.isPlaying();
                pause();
                int pixel = scrollView.getScrollX();
                videoEditor.seekTo(pixelToTime(pixel));
            }

            @Override
            public void onScrollChanged() {
                int scrollX = scrollView.getScrollX();
                thumbLine.setScrollOffset(scrollX);
                videoEditor.seekTo(pixelToTime(scrollX));
                updateTime();
            }

            @Override
            public void onScrollEnd() {
                int scrollX = scrollView.getScrollX();
                thumbLine.setScrollOffset(scrollX);
                videoEditor.seekTo(pixelToTime(scrollX));
                updateTime();
                if (wasPlaying) {
                    wasPlaying = false;
                }
                scrollView.stopScroll();
            }
        });

        // Width adds thumbLine padding on both sides; the left margin puts the first thumbnail at
        // x = inset and the right margin adds half the screen width, each less the padding.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize[0] + 2 * thumbLine.getPadding(),
                thumbSize[1]);
        params.setMargins(scrollView.getInset() - thumbLine.getPadding(),
                0,
                paddingLeft - thumbLine.getPadding(), 0);
        thumbLine.setLayoutParams(params);
        // Make sure the subtitle container view will also be centred.
        // 确保字幕View在中央
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                params.width + params.leftMargin + params.rightMargin,
                params.height
        );
        contentParams.setMargins(0, 0, 0, 0);
        subtitleContainer.setLayoutParams(contentParams);
        thumbLine.setRightBound(scrollView.getInset() + paddingLeft);
        thumbLine.setScrollOffset(scrollView.getScrollX());
        thumbLine.setUpdating(true);
        // Replaces both audioList and originalList with fresh copies of EditorTimeline's overlays
        // before the segments are built from audioList.
        loadFromEditor();
        ArrayList<AudioSegment> list = new ArrayList<AudioSegment>();
        int size = audioList.size();
        for (int i = 0; i < size; i++) {
            AudioItem item = audioList.get(i);
            list.add(new AudioSegment(item.getStartTime(), item.getEndTime(), item.getId()));
        }
        thumbLine.setWords(list);
        thumbLine.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 150 the player and timeline move to 30 when clips exist, otherwise to 0.
                if (audioList.size() > 0) {
                    videoEditor.seekTo(30);
                    seekToTime(30);
                } else {
                    videoEditor.seekTo(0);
                    seekToTime(0);
                }
            }
        }, 150);
    }

    /**
     * true shows record mode (press tip, record icon, volume panel hidden); false shows delete
     * mode and reveals the volume panel only if volumeVisible.
     */
    private void updateRecordUi(boolean add) {
        if (add) {
            if (!landscape) {
                tipView.setText(R.string.audio_tip);
            }
            recordButton
                    .setImageResource(R.drawable.audio_record_record);
            volumePanel.setVisibility(View.INVISIBLE);
            recordVoice.setText(R.string.audio_press);
        } else {
            if (!landscape) {
                tipView.setText(R.string.audio_remove_tip);
            }
            recordVoice.setText(R.string.del);
            recordButton
                    .setImageResource(R.drawable.audio_record_delete);
            if (volumeVisible) {
                volumePanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ends are inclusive and the scan runs from the last clip, so a later clip wins where ranges
     * overlap; clips 1000–3000 and 5000–7000 with time 3000 hit the first one, time 4000 hits
     * none.
     */
    private boolean checkOverlap(int time, boolean includeSelected) {
        if (audioList.size() > 0) {
            if (selectedIndex >= 0 && includeSelected) {
                if (indexOfAudio(selectedIndex) != -1) {
                    return true;
                }
            }
            // Any earlier selection is dropped before the scan, so a miss leaves nothing selected
            // and a hit selects the clip found through thumbListener.
            selectedIndex = -1;
            thumbLine.clearSelection();
            for (int i = audioList.size() - 1; i >= 0; i--) {
                AudioItem item = audioList.get(i);
                if (item != null &&
                        time >= item.getStartTime() && time <= item.getEndTime()) {
                    if (thumbListener != null) {
                        thumbListener.onSegmentSelected(true, item.getId());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private ThumbListener thumbListener = new ThumbListener() {

        public void onDragStart() {
        }

        public void onDragMove(int handler, int dx, int dy) {
        }

        // Ignored while recording; otherwise the clip's volume goes into the seek bar, the segment
        // is highlighted and the button switches to delete mode.
        public void onSegmentSelected(boolean selected, int id) {
            if (recording) {
                return;
            }
            selectedIndex = id;
            // indexOfAudio returns -1 for an id not in audioList, and get(-1) throws; the
            // exception is caught here.
            try {
                currentItem = audioList.get(indexOfAudio(selectedIndex));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (currentItem != null) {
                // volumeSeekBar is created in setVolumePanel, so the host must supply the panel
                // before any clip can be selected.
                volumeSeekBar.setProgress(currentItem.getVolume());
                if (thumbLine != null) {
                    thumbLine.setSelectedId(selectedIndex);
                }
                updateRecordUi(false);
            } else {
                selectedIndex = -1;
            }
        }
    };

    /**
     * Refreshes the time label and, when not recording, switches the button between record and
     * delete according to whether the cursor lies inside a clip; checkOverlap also updates the
     * selection as a side effect.
     */
    protected void updateTime() {
        if (videoEditor != null) {
            if (landscape) {
                timeView.setText(TimeFormatter.format(videoEditor.getCurrentPosition()));
            } else {
                currentTimeView.setText(TimeFormatter.format(videoEditor.getCurrentPosition(), true, true));
            }
            if (!recording) {
                if (checkOverlap(videoEditor.getCurrentPosition(), false)) {
                    updateRecordUi(false);
                } else {
                    updateRecordUi(true);
                }
            }
        }
    }

    /**
     * 像素转换为时间
     *
     * @param px
     * @return
     */
    private int pixelToTime(int px) {
        // The multiplication is done in long so large pixel offsets don't overflow int; px 540,
        // duration 60000 and strip width 2160 give 15000.
        return (int) (px * (long) totalDuration / thumbSize[0]);
    }

    private TextView currentTimeView;

    /**
     * Scroll events flagged internal never seek the player; other scrolls seek unless recording,
     * and all of them move the thumb line and refresh the time.
     */
    private ScrollListener scrollListener = new ScrollListener() {
        int scrollOffset = 0;

        public void onScrollStart(View scrollView, int scrollX, int scrollY,
                               boolean internal) {
            scrollOffset = AudioEditFragment.this.scrollView.getScrollX();
            if (!internal && videoEditor != null && !recording) {
                videoEditor.seekTo(pixelToTime(scrollX));
            }
            if (null != thumbLine) {
                thumbLine.setScrollOffset(scrollOffset);
            }
            updateTime();
        }

        public void onScrollChanged(View scrollView, int scrollX, int scrollY,
                                    boolean internal) {
            scrollOffset = AudioEditFragment.this.scrollView.getScrollX();
            if (!internal && videoEditor != null && !recording) {
                videoEditor.seekTo(pixelToTime(scrollX));
            }
            if (null != thumbLine) {
                thumbLine.setScrollOffset(scrollOffset);
            }
            updateTime();
        }

        public void onScrollEnd(View scrollView, int scrollX, int scrollY,
                                     boolean internal) {
            if (null != thumbLine) {
                // While recording the thumb line offset is not updated at scroll end.
                if (!recording) {
                    thumbLine.setScrollOffset(AudioEditFragment.this.scrollView.getScrollX());
                }
            }
            updateTime();
        }
    };

    /**
     * Does nothing until setupTimeline has filled thumbSize; it only scrolls the view and leaves
     * the player where it is.
     */
    private void seekToTime(int time) {
        if (thumbSize == null) {
            return;
        }
        int pixel = timeToPixel(time);
        scrollToPixel(pixel);
    }

    private void scrollToPixel(int duration) {
        scrollView.scrollToPosition(duration, true);
    }

    private int timeToPixel(long time) {
        // Inverse of pixelToTime, done in long because time is long; with the numbers above 15000
        // maps back to 540.
        return (int) (time * thumbSize[0] / totalDuration);
    }

    /**
     * True between onResume and onDestroyView; getMediaObjects uses it to choose between the
     * working clips and EditorTimeline's overlays.
     */
    private boolean resumed = false;

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        volumeVisible = false;
        if (null != volumePanel) {
            volumePanel.setVisibility(View.GONE);
        }
        resumed = false;
    }

    private int[] thumbSize = null;

    @Override
    public void onPause() {
        super.onPause();
        // Reloads the media when the fragment pauses, resuming playback if it was running.
        boolean playing = videoEditor.isPlaying();
        videoEditor.reloadMedia(true);
        if (playing) {
            videoEditor.play();
        }
    }

    @Override
    public void onDestroy() {
        // Listener and player reference are released together, and only when a listener was
        // registered.
        if (null != videoEditor && null != progressListener) {
            videoEditor.removeExportListener(progressListener);
            progressListener = null;
            videoEditor = null;
        }
        if (null != thumbLine) {
            thumbLine.setUpdating(false);
            thumbLine = null;
        }
        super.onDestroy();
    }

    /**
     * Rebuilt in place by updateMediaObjects; callers of getMediaObjects receive this same list
     * instance each time.
     */
    private ArrayList<MediaObject> mediaObjects = new ArrayList<MediaObject>();

    /**
     * While resumed the result reflects unsaved working clips; otherwise it reflects what
     * EditorTimeline currently holds.
     */
    public List<MediaObject> getMediaObjects() {
        if (resumed) {
            updateMediaObjects(audioList);
        } else {
            updateMediaObjects(EditorTimeline.getInstance().getOverlaysAtCursor());
        }
        return mediaObjects;
    }

    /**
     * Audition calls this before reloading; clearAudio instead writes originalList back to
     * EditorTimeline.
     */
    public void saveAudio() {
        ArrayList<AudioItem> list = new ArrayList<AudioItem>();
        // A new list holding the same AudioItem objects is handed to EditorTimeline.
        list.addAll(audioList);
        EditorTimeline.getInstance().setOverlays(list);
    }

    /**
     * 更新MediaOjects
     *
     * @param list 数据
     */
    private void updateMediaObjects(ArrayList<AudioItem> list) {
        // Null items are skipped; each remaining clip contributes its getAudio() object.
        if (mediaObjects != null) {
            mediaObjects.clear();
            int size = list.size();
            for (int i = 0; i < size; i++) {
                AudioItem item = list.get(i);
                if (item != null) {
                    mediaObjects.add(item.getAudio());
                }
            }
        }
    }

    private void loadFromEditor() {
        originalList.clear();
        audioList.clear();
        ArrayList<AudioItem> list = EditorTimeline.getInstance().getOverlaysAtCursor();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            AudioItem item = list.get(i);
            // Each list gets its own AudioItem instance built from the overlay, so audioList and
            // originalList do not share objects.
            audioList.add(new AudioItem(item));
            originalList.add(new AudioItem(item));
        }
    }

    private void showError(String errorMessage) {
        ErrorToast.show(getActivity(), errorMessage);
    }

    private void prepareRecorder() {
        // Each recording gets a new temp file path from PathUtils and a new AudioRecorder bound to
        // it.
        recordFile = new File(PathUtils.getTempFilePath("recording", "mp3"));
        recorder = new AudioRecorder(recordFile);
    }

    private File recordFile = null;

    /**
     * Locks scrolling, seeks to the time under the scroll position, mutes and clears the selection
     * before starting the recorder; if start throws, mute and scrolling are undone and a retry
     * toast is shown.
     */
    private void startRecording() {
        scrollView.setScrollable(false);
        int curX = scrollView.getScrollX();
        scrollView.scrollTo(curX, 0);
        int curTime = pixelToTime(curX);
        videoEditor.seekTo(curTime);
        setMuted(true);
        selectedIndex = -1;
        try {
            prepareRecorder();
            if (recorder != null) {
                recorder.start();
                recording = true;
                long time = System.currentTimeMillis();
            }
        } catch (Exception e) {
            recorder = null;
            setMuted(false);
            scrollView.setScrollable(true);
            ToastUtils.showMessage(getActivity(), null, getString(R.string.error_record_audio_retry), 0);
            return;
        }
        recordStartTime = videoEditor.getCurrentPosition();
        if (!videoEditor.isPlaying()) {
            play();
        }
        // A start within 100 of the end is treated as a start at 0; with duration 10000 a start at
        // 9950 becomes 0.
        if (Math.abs(recordStartTime - totalDuration) < 100) {
            recordStartTime = 0;
        }

        recordIndex++;
        currentItem = new AudioItem(recordIndex, recordFile.getAbsolutePath());
        currentItem.setStartTime(recordStartTime);
        // A 10-unit placeholder segment is added under the new id; onProgress and addAudioItem
        // stretch it to the real range.
        thumbLine.addSegment(recordStartTime, recordStartTime + 10, "", recordIndex);
    }

    /**
     * Linear search for the first clip with the given id; returns -1 when absent or when the list
     * is empty.
     */
    private int indexOfAudio(int id) {
        int index = -1;
        int size = audioList.size();
        for (int i = 0; i < size; i++) {
            AudioItem item = audioList.get(i);
            if (item.getId() == id) {
                index = i;
                break;
            }
        }
        return index;
    }


    private void endRecording(int currentTime) {
        // Clears the export flags, hides the portrait tip and pauses before the recording is
        // stored.
        ExportFlags.clearFlags();
        if (!landscape) {
            tipView.setVisibility(View.INVISIBLE);
        }
        pause();
        saveRecording(currentTime);
    }

    /**
     * Exceptions from recorder.stop() are swallowed; a file of 100 bytes or less counts as too
     * short, so its segment is removed and the file deleted, otherwise the clip is committed.
     */
    private void saveRecording(int currentTime) {
        scrollView.setScrollable(true);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
            }
            if (recordFile != null) {
                File f = new File(recordFile.getAbsolutePath());
                if (currentItem == null || f.length() <= 100) {
                    ToastUtils.showMessage(getActivity(), null, getString(R.string.record_audio_too_short_retry), 0);
                    discardRecording();
                    if (null != f) {
                        f.delete();
                    }
                } else {
                    addAudioItem(currentItem, currentTime);
                }
            }

            // recorder and recording are reset only when a recorder existed, while mute is always
            // lifted.
            recorder = null;
            recording = false;
        }
        setMuted(false);
        updateRecordUi(false);
    }

    private void discardRecording() {
        setMuted(false);
        thumbLine.removeWord(recordIndex);
    }

    /**
     * Sets the end time, stores the seek bar volume and appends the clip, then moves the cursor 25
     * past its end, capped at totalDuration; end 4000 puts the cursor at 4025, just outside the
     * inclusive range checkOverlap tests.
     */
    private void addAudioItem(AudioItem item, int currentTime) {
        if (item != null) {
            item.setEndTime(currentTime);
            thumbLine.updateSegment(recordIndex, item.getStartTime(), item.getEndTime());
            item.setVolume(volumeSeekBar.getProgress());
            audioList.add(item);
            currentTime = currentTime + 25;
            currentTime = Math.min(totalDuration, currentTime);
            seekToTime(currentTime);
            videoEditor.seekTo(currentTime);
            updateButtonVisibility();
        }
    }

    /**
     * synchronized, and the AudioManager is touched only when the requested state differs from the
     * cached one.
     */
    public synchronized void setMuted(boolean value) {
        if (muted != value) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, value);
            muted = value;
        }
    }


    /**
     * Writes the entry-time clips back to EditorTimeline and empties the working list and
     * timeline.
     */
    public void clearAudio() {
        EditorTimeline.getInstance().setOverlays(originalList);
        if (thumbLine != null) {
            thumbLine.clearThumbs();
        }
        audioList.clear();
        videoEditor.reloadMedia(true);
        selectedIndex = -1;
    }

    public void setTimeView(TextView timeView) {
        this.timeView = timeView;
    }

    public void setVolumeVisible(boolean visible) {
        volumeVisible = visible;
    }

    private VerticalSeekBar volumeSeekBar;

    /**
     * Must be called before any selection or recording, since both read volumeSeekBar; new clips
     * start at volume 50 until the bar is moved.
     */
    public void setVolumePanel(LinearLayout view) {
        volumePanel = view;
        volumeSeekBar = (VerticalSeekBar) volumePanel.findViewById(R.id.vsbAudioFactor);
        volumeSeekBar.setProgress(50);
        volumeSeekBar.setFactorChangeListener(new VerticalSeekBar.FactorChangeListener() {

            // Clip captured when a drag starts and dropped when it stops, so one drag only changes
            // the volume of the clip selected at its start.
            AudioItem item;

            @Override
            public void onFactorStop() {
                item = null;
            }

            @Override
            public void onFactorStart() {
                int index = indexOfAudio(selectedIndex);
                if (-1 != index) {
                    item = audioList.get(index);
                }
            }

            @Override
            public void onFactorChanged(int factor) {
                if (selectedIndex != -1) {
                    if (null != item) {
                        item.setVolume(factor);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds mediaObjects from originalList, then reloads and plays from the start.
     */
    public void restoreAndPlay() {
        // 还原为进入时的数据
        updateMediaObjects(originalList);
        if (null != videoEditor) {
            videoEditor.reloadMedia(true);
            play();
            videoEditor.seekTo(0);
        }
    }


    /**
     * 判断数据跟进入时数据是否一致
     *
     * @return 不一致返回 true
     */
    public boolean hasChanges() {
        // The comparison is order-sensitive and relies on AudioItem.equals.
        int size = audioList.size();
        // Sizes are compared first; two empty lists report no change.
        if (size != originalList.size()) {
            return true;
        }
        boolean hasChanged = false;
        for (int i = 0; i < size; i++) {
            if (!audioList.get(i).equals(originalList.get(i))) {
                hasChanged = true;
                break;
            }
        }
        return hasChanged;
    }
}
