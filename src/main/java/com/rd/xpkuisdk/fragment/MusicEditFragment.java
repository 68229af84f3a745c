/*
 * Lets the user pick, trim, set the volume of and preview a background music track for the video
 * being edited, and keeps the editor timeline's background audio in step with that choice. A
 * MusicLoadTask builds the track list from the MusicManager history on a worker thread and hands
 * it to the handler. The handler's selection message then drives selectMusic, loadAudio and
 * applySelection, which create the AudioObject, install it on EditorTimeline and prepare a
 * separate AudioPlayer for previewing the trim range. The host activity must be an EditorPlayer,
 * and it must supply the edit panels through setRootView2, setFactorPanel and setLandPanel before
 * they are shown. saveMusicEdit then either commits the slider values back to the track and
 * reloads the list, or puts back the stored values.
 */
package com.rd.xpkuisdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rd.recorder.AudioPlayer;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.EditorPlayer;
import com.rd.xpkuisdk.EditorTimeline;
import com.rd.xpkuisdk.managers.MusicManager;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.WebMusicActivity;
import com.rd.xpkuisdk.Utils.TimeFormatter;
import com.rd.xpkuisdk.Utils.ToastUtils;
import com.rd.xpkuisdk.adapter.MusicListAdapter;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.model.HistoryItem;
import com.rd.xpkuisdk.model.TrackInfo;
import com.rd.xpkuisdk.ui.ExpRangeSeekBarMusic;
import com.rd.xpkuisdk.ui.RangeSeekBarBaidu;
import com.rd.xpkuisdk.ui.VerticalSeekBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 音乐编辑Fragment.
 */
public class MusicEditFragment extends BaseFragment implements MusicListAdapter.MusicListAdapterListener {

    /**
     * Host activity, cast in onAttach and set to null in onDestroy; after that the handler ignores
     * selection messages and resetSelection skips the player refresh.
     */
    private EditorPlayer editorPlayer;
    private Context context;
    /** 音频列表 */
    private ArrayList<MediaObject> mediaList = new ArrayList<>();
    /**
     * AudioObject installed as the timeline's background audio. loadAudio releases the previous
     * one before creating a new one, resetSelection releases it and sets it to null, and
     * setMusicObject can set it from outside.
     */
    private AudioObject currentAudio;

    private MusicListAdapter musicAdapter;
    /**
     * Tracks built by MusicLoadTask from the history list and swapped in as a whole on the
     * handler's thread; selectedIndex and currentPosition are indexes into this list.
     */
    private List<TrackInfo> musicItems = new ArrayList<>();

    /**
     * In landscape this comes from the fragment layout; in portrait setupRangeSeekBar looks it up
     * in rootView2.
     */
    private ExpRangeSeekBarMusic rangeSeekBar;

    private ImageView playButton;

    private ToggleButton originVoiceToggle;
    private ImageView editButton, deleteButton;

    private TextView musicNameText;

    /** 音量seekbar */
    private VerticalSeekBar factorSeekBar;
    /** 正在进行播放 */
    private boolean playing = false;
    /**
     * Preview range in milliseconds. preparePlayer and the range bar listener set it, and
     * onPrepared reads it; an endMs of 0 makes onPrepared select up to the full duration.
     */
    private long startMs, endMs;
    /**
     * Preview player kept apart from the editor's own playback. preparePlayer creates it on first
     * use and releasePlayer frees it.
     */
    private AudioPlayer audioPlayer;
    /**
     * Track built by setMusicObject for audio supplied from outside; confirmEdit writes the edited
     * values here when no list item is selected.
     */
    private TrackInfo newTrack;
    private EditCallback editCallback;
    private TextView startTimeText, endTimeText;

    public MusicEditFragment() {
    }

    /**
     * Used by the host. A true pendingRefresh makes initViews call onEditPanelShown once the views
     * exist, and enableVoiceBtn false makes initViews show and wire the voice button.
     */
    public MusicEditFragment(boolean voice, boolean enableVoiceBtn) {
        this.voiceEnabled = voice;
        pendingRefresh = true;
        this.showVoiceButton = enableVoiceBtn;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the adapters. The activity must implement EditorPlayer, or the cast below
        // throws ClassCastException.
        context = getActivity();
        editorPlayer = (EditorPlayer) activity;
    }

    private boolean showVoiceButton = true;

    /**
     * 当前音乐名称和时长
     */
    public static String currentMusicName, currentDuration;
    private boolean voiceEnabled = false;
    private boolean pendingRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is read once here, and every later branch on landscape uses this value.
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // MusicManager must be initialised before MusicLoadTask reads its history.
        MusicManager.getInstance().init(getActivity());
        pageName = getString(R.string.music);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_edit_music, null);
        // Created before initViews. onDestroyView clears it, so confirmEdit checks for null before
        // notifying it.
        historyAdapter = new MusicHistoryAdapter();
        initViews(rootView);
        return rootView;
    }

    private boolean landscape;
    private ImageView libraryButton, addMusicButton;
    private LinearLayout subMenuLayout;
    private RelativeLayout musicLibraryLayout;
    private TextView durationText;
    private View.OnClickListener deleteClickListener;

    /**
     * Looks up and wires the views for the current orientation, then sets the first landscape
     * state from the timeline's background audio. Portrait labels are filled from the static
     * currentMusicName and currentDuration, so a recreated fragment shows the last track chosen.
     */
    private void initViews(View view) {

        musicNameText = (TextView) view.findViewById(R.id.tvMusicName);
        final View voiceBtn = view.findViewById(R.id.btnVoice);
        if (null != voiceBtn && !showVoiceButton) {
            voiceBtn.setVisibility(View.VISIBLE);
            voiceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editCallback != null)
                        editCallback.onVoiceButtonClick();
                }
            });
        }
        if (landscape) {
            landMiddleLayout = (LinearLayout) view.findViewById(R.id.ll_middle_layout);
            landBottomLayout = (RelativeLayout) view.findViewById(R.id.rlLandMusicBottom);
            playButton = (ImageView) view.findViewById(R.id.iv_music_track_play);
            rangeSeekBar = (ExpRangeSeekBarMusic) view.findViewById(R.id.rs_music_track_range_seek_bar);
            startTimeText = (TextView) view.findViewById(R.id.tvStart);
            endTimeText = (TextView) view.findViewById(R.id.tvEnd);
            playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A manual tap cancels any autoplay still waiting on onPrepared, so the
                    // preview does not start again after the user has paused it.
                    pendingPlay = false;
                    if (playing) pause();
                    else play();

                }
            });
            // The landscape bar is part of this layout, so it can be set up now; the portrait bar
            // has to wait for setRootView2.
            setupRangeSeekBar();
            deleteButton = (ImageView) view.findViewById(R.id.ivLandDelete);
            deleteClickListener = new DeleteClickListener();
            // In landscape the delete button returns the layout to the add state through
            // showLandscapeAdd.
            deleteButton.setOnClickListener(deleteClickListener);
        } else {
            View musicLine = view.findViewById(R.id.musicLine);
            if (null != musicLine) {
            }
            editButton = (ImageView) view.findViewById(R.id.ivMusicEdit);
            deleteButton = (ImageView) view.findViewById(R.id.ivMusicDelete);
            addMusicButton = (ImageView) view.findViewById(R.id.ivMusicLibrary2);
            durationText = (TextView) view.findViewById(R.id.tvMusicDuration);
            durationText.setText(currentDuration);
            musicNameText.setText(currentMusicName);

            musicLibraryLayout = (RelativeLayout) view.findViewById(R.id.rlMusicLibrary);
            subMenuLayout = (LinearLayout) view.findViewById(R.id.llMusicSubMenu);

            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 设置状态
                    setupPlayButton();
                    // setupPlayButton, called just before, looks this view up in rootView2.
                    panelMusicNameText.setText(currentMusicName);
                    showEditPanel();
                }
            });


            // In portrait the delete button puts back the add state through showAddMusicState.
            deleteClickListener = new AddMusicClickListener();
            deleteButton.setOnClickListener(deleteClickListener);
            // The library row, the add icon, the name label and the library icon all open the
            // music library.
            musicLibraryLayout.setOnClickListener(openMusicListener);
            addMusicButton.setOnClickListener(openMusicListener);
        }
        originVoiceToggle = (ToggleButton) view.findViewById(R.id.tbOriginVoice);
        originVoiceToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checked state after the click decides whether original voice is turned on or
                // off. editCallback must already be set by the time this toggle is tapped.
                if (originVoiceToggle.isChecked()) {
                    editCallback.onOriginalVoiceOn();
                } else {
                    editCallback.onOriginalVoiceOff();
                }
            }
        });
        libraryButton = (ImageView) view.findViewById(R.id.ivMusicLibrary);

        musicNameText.setOnClickListener(openMusicListener);
        libraryButton.setOnClickListener(openMusicListener);
        AudioObject backgroundAudio = EditorTimeline.getInstance().getBackgroundAudio();
        if (landscape) { // 设置初始状态
            sendHeaderBroadcast(true);
            // Landscape shows the edit row only when background audio is set and its file still
            // exists on disk; otherwise it shows the add row.
            boolean targetExist = null != backgroundAudio
                    && !TextUtils.isEmpty(backgroundAudio.getPath()) && (new File(backgroundAudio.getPath()).exists());
            if (targetExist) {
                landMiddleLayout.setVisibility(View.VISIBLE);
                landBottomLayout.setVisibility(View.GONE);
                // landPanel is non-null only if setLandPanel ran before the view was created.
                if (landPanel != null) {
                    landPanel.setVisibility(View.VISIBLE);
                    factorPanel.setVisibility(View.VISIBLE);
                }
            } else {
                landMiddleLayout.setVisibility(View.GONE);
                landBottomLayout.setVisibility(View.VISIBLE);
            }
        }
        if (editCallback != null) {
            // Only the two-argument constructor sets pendingRefresh, and it is cleared here.
            // onEditPanelShown therefore fires at most once per fragment, and only if the callback
            // is already set.
            if (pendingRefresh) {
                editCallback.onEditPanelShown();
                pendingRefresh = false;
            }
        }
    }

    // 竖屏删除音乐：界面恢复为添加状态
    private class AddMusicClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Passing false means this is not the first load, so resetSelection also clears the
            // media list and refreshes the editor player.
            showAddMusicState(false);

        }
    }

    private void showAddMusicState(boolean init) {

        // Portrait add state: shows the add icon, hides the sub menu and the duration, and drops
        // the current selection. init is passed on to resetSelection.
        musicNameText.setText(R.string.edit_music_add);
        addMusicButton.setVisibility(View.VISIBLE);
        subMenuLayout.setVisibility(View.GONE);
        durationText.setVisibility(View.GONE);

        resetSelection(init); // 重置到未选择状态
    }

    private class DeleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showLandscapeAdd(false);

        }
    }

    /**
     * 横屏情况下修改界面按钮为：添加
     * 
     * @param init
     */
    private void showLandscapeAdd(boolean init) {
        // Hides the edit row and both panels. The host must have supplied landPanel and
        // factorPanel before this runs.
        landMiddleLayout.setVisibility(View.GONE);
        landBottomLayout.setVisibility(View.VISIBLE);
        landPanel.setVisibility(View.GONE);
        factorPanel.setVisibility(View.GONE);
        resetSelection(init); // 重置到未选择状态
    }

    /**
     * 打开配乐添加列表
     * 
     */
    private View.OnClickListener openMusicListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openMusicLibrary();
        }
    };

    /**
     * 打开配乐库
     */
    private void openMusicLibrary() {

        // The request code 226 must match the one checked in onActivityResult. WebMusicActivity
        // reads the extra named menu.
        Intent intent = new Intent(getActivity(), WebMusicActivity.class);
        intent.putExtra("menu", 0);
        // Started through the activity, so the result reaches the activity's onActivityResult
        // rather than going straight to this fragment's.
        getActivity().startActivityForResult(
                intent, 226);
        getActivity().overridePendingTransition(
                R.anim.push_bottom_in, R.anim.push_top_out);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the activity exists, because MusicLoadTask's constructor calls getActivity().
        initMusicList();
    }

    private void initMusicList() {
        musicAdapter = new MusicListAdapter(context, musicItems);
        // A null path means there is no target. The task then reselects the track matching the
        // current background audio, or reports NO_SELECTION.
        final MusicLoadTask runnable = new MusicLoadTask(null, 0, 0);
        new Thread(runnable).start();
        musicAdapter.setListener(this);
    }

    private String formatTime(int time) {
        return TimeFormatter.format(time, false, true);
    }

    /**
     * Same value that MusicLoadTask keeps in resultIndex when no track matches.
     */
    private final int NO_SELECTION = -2;
    private final int MSG_UPDATE_SELECTION = 2;
    /**
     * Receives the result of a load. arg1 is either the index of the track to select or
     * NO_SELECTION.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what != MSG_UPDATE_SELECTION) return;
            // editorPlayer is null after onDestroy, so a load that finishes late does nothing.
            if (null != editorPlayer) {
                if (msg.arg1 == NO_SELECTION) {
                    // NO_SELECTION with no background audio resets to the add state with init
                    // true, which leaves the editor player alone. If background audio exists,
                    // nothing changes.
                    if (null == EditorTimeline.getInstance().getBackgroundAudio()) {
                        MusicListAdapter.clearSelection();
                        if (landscape)
                            showLandscapeAdd(true);
                        else
                            showAddMusicState(true);
                    }
                } else {
                    MusicListAdapter.refresh();
                    selectMusic(msg.arg1);
                }
                if (editCallback != null) {
                    // saveMusicEdit sets pendingLoad in landscape. The first load result after
                    // that reports onMusicReady once.
                    if (pendingLoad) {
                        editCallback.onMusicReady();
                        pendingLoad = false;
                    }
                }
            }
        };
    };

    /**
     * 更换音乐
     * 
     * @param position
     */
    private void selectMusic(int position) {
        // Guards against an index past the end of a list that has been replaced; a missing track
        // shows the unsupported-song toast.
        TrackInfo track = null;
        if (null != musicItems && position < musicItems.size()) track = musicItems.get(position);
        if (null == track) {
            ToastUtils.showMessage(getActivity(), null, getString(R.string.the_song_not_support_retry), Toast.LENGTH_SHORT);
            return;
        }
        // Turns on the loading state; resetSelection is where this code turns it off again.
        if (editCallback != null)
            editCallback.setLoading(true);
        // 设置状态
        currentMusicName = track.getName();
        // The displayed length is the trimmed span. For example, a trim from 5000 to 65000 formats
        // 60000 ms.
        currentDuration = formatTime((int) (track.getTrimEnd() - track.getTrimStart()));
        if (landNameText != null)
            landNameText.setText(currentMusicName);
        if (landscape) {
            setupPlayButton();
            showEditPanel();
            landBottomLayout.setVisibility(View.GONE);
            landMiddleLayout.setVisibility(View.VISIBLE);
        } else {
            musicNameText.setText(currentMusicName);
            durationText.setText(currentDuration);
            durationText.setVisibility(View.VISIBLE);
            addMusicButton.setVisibility(View.GONE);
            subMenuLayout.setVisibility(View.VISIBLE);
        }
        int volume = track.getVolume();
        // 如果是当前背景音乐，使用其音量
        boolean adjustVolume = false;
        AudioObject backgroundAudio = EditorTimeline.getInstance().getBackgroundAudio();
        if (null != backgroundAudio) {
            // When this track is the file already playing as background, its current factor is
            // used instead of the stored volume, so reselecting keeps the user's volume.
            adjustVolume = track.getPath().equals(backgroundAudio.getPath());
        }
        if (adjustVolume) {
            volume = backgroundAudio.getFactor();
        }
        // loadAudio replaces currentAudio and installs it on the timeline; if it returns false,
        // the toast is shown and the selection is left as it was.
        if (!loadAudio(track.getPath(),
                (int) track.getTrimStart(), (int) track.getTrimEnd(), volume, position)) {
            ToastUtils.showMessage(getActivity(), null, getString(R.string.the_song_not_support_retry),
                    Toast.LENGTH_SHORT);
            return;
        }
        MusicListAdapter.refresh();
        EditorTimeline.getInstance().setBackgroundAudio(currentAudio);
        // Clears the flag on the previously selected track before marking the new one.
        if (selectedIndex != -1) {
            musicItems.get(selectedIndex).setSelected(false);
        }
        musicItems.get(position).setSelected(true);
        if (null != musicAdapter) {
            musicAdapter.setData(musicItems);
            musicAdapter.notifyDataSetChanged();
        }
        selectedIndex = position;
        if (null != musicAdapter) musicAdapter.setSelectedIndex(selectedIndex);
        // Loads the preview player and the slider values for the chosen track.
        applySelection(position);
    }

    /** 默认音量 */
    private final int DEFAULT_FACTOR = 50;
    /**
     * -1 means nothing. selectedIndex follows the list selection, and currentPosition follows the
     * track loaded into the preview.
     */
    private int selectedIndex = -1, currentPosition = -1;
    private TextView durationTextView;// 选定音乐时长

    /**
     * 切换选中的音乐
     * 
     * @param position
     */
    private void applySelection(int position) {
        // Moving to another track resets the previous one to full length and default volume,
        // dropping its unsaved edits. Full length here is trimEnd = startTime, and MusicLoadTask
        // fills startTime with the duration.
        if (position != currentPosition) {
            if (currentPosition != -1) {// 重置上一个选择项目
                TrackInfo lastTrack = musicItems.get(currentPosition);
                lastTrack.setTrimStart(0L);
                lastTrack.setTrimEnd(lastTrack.getStartTime());
                lastTrack.setVolume(DEFAULT_FACTOR);
            }
        }
        currentPosition = position;
        String path = null, name = "";
        long start = 0, end = 0;
        int factor = 50;
        TrackInfo trackInfo = musicItems.get(position);
        path = trackInfo.getPath();
        name = trackInfo.getName();
        AudioObject backgroundAudio = EditorTimeline.getInstance().getBackgroundAudio();
        if (null != backgroundAudio) {
            // Takes the stored volume from the background audio when it is the same file.
            boolean refreshFactor = backgroundAudio.getPath().equals(trackInfo.getPath());
            if (refreshFactor) trackInfo.setVolume(backgroundAudio.getFactor());
        }
        start = trackInfo.getTrimStart();
        // A trimEnd of 0 means untrimmed, so the full duration stored in startTime is used
        // instead.
        end = trackInfo.getTrimEnd() == 0L ? trackInfo.getStartTime() : trackInfo.getTrimEnd();
        factor = trackInfo.getVolume();
        applyTrack(path, name, start, end, factor);
    }

    /**
     * 应用音乐信息
     */
    private void applyTrack(String path, String name, long start, long end, int factor) {
        preparePlayer(path, start, end);
        // factorSeekBar exists only after setFactorPanel has run.
        if (factorSeekBar != null) factorSeekBar.setProgress(factor);
        setupPlayButton();
        if (!landscape) if (panelMusicNameText != null) panelMusicNameText.setText(name);
    }

    private TextView landDurationText;// 横屏显示的时间
    private TextView landNameText;
    // 是否由选择音乐返回触发加载
    private boolean fromActivityResult = false;
    /**
     * Full duration of the loaded audio; cancelEdit uses it as the right end when the track has no
     * trim end.
     */
    private long trackDuration = 0L;

    /**
     * 创建音频对象并设为背景音乐，刷新播放器
     */
    private boolean loadAudio(String path, long start, long end, int factor, int index) {
        boolean success = true;
        try {
            // The old object is taken off the timeline before it is released, so the timeline is
            // not left pointing at a released object.
            if (null != currentAudio) {
                if (EditorTimeline.getInstance().getBackgroundAudio() == currentAudio) EditorTimeline.getInstance().setBackgroundAudio(null);
                currentAudio.release();
                currentAudio = null;
            }
            currentAudio = (AudioObject) EnhanceVideoEditor.createMediaObject(path);
            if (currentAudio == null) {
                success = false;
            } else {
                mediaList.clear();
                currentAudio.setFactor(factor);
                // An end of 0 keeps the whole file. Otherwise, for example, start 2000 and end
                // 32000 clip the audio to that 30-second window.
                if (end != 0L) {
                    currentAudio.setClipRange((int) start, (int) end);
                }
                mediaList.add(currentAudio);
                EditorTimeline.getInstance().setBackgroundAudio(currentAudio);
                trackDuration = currentAudio.getDuration();
                // After a library pick fromActivityResult is true, so editing is disabled for this
                // refresh. The flag is then cleared, so later loads enable editing.
                editorPlayer.setEditingEnabled(!fromActivityResult);
                editorPlayer.refresh();
                editorPlayer.seekTo(0);
                fromActivityResult = false;
            }
        } catch (Exception e) {
            // Any failure, thrown exceptions included, returns false, and selectMusic then shows
            // its toast.
            success = false;
        }
        return success;
    }

    /** 初始化音乐裁剪范围条 */
    private void setupRangeSeekBar() {
        // The portrait bar lives in the host-supplied rootView2, so this must run after
        // setRootView2.
        if (!landscape) {
            rangeSeekBar = (ExpRangeSeekBarMusic) rootView2.findViewById(R.id.rs_music_track_range_seek_bar);
        }

        // Starting range only; onPrepared replaces it with 0 to the media duration.
        rangeSeekBar.setRange(0L, 10000L);
        rangeSeekBar.resetSlide();
        rangeSeekBar.requestLayout();
        rangeSeekBar.invalidate();
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeChangeListener);
    }

    private RangeSeekBarBaidu.OnRangeSeekBarChangeListener<Long> rangeChangeListener = new RangeSeekBarBaidu.OnRangeSeekBarChangeListener<Long>() {

        @Override
        public void onRangeChanged(RangeSeekBarBaidu<?> bar, Long minValue, Long maxValue) {
            startMs = minValue.longValue();
            endMs = maxValue.longValue();
            if (landscape) {
                startTimeText.setText(TimeFormatter.format(startMs));
                endTimeText.setText(TimeFormatter.format(endMs));
            }
        }

        @Override
        public void onStartTrackingTouch(long startValue) {
            startMs = startValue;
            pendingPlay = true;
            preparePlayer(currentAudio.getPath(), startMs, rangeSeekBar.getSelectedMaxValue());
        }

        @Override
        public void onStopTrackingTouch(long endValue) {
            // Letting go of the bar stops the preview and moves the progress marker back.
            pause();
            if (null != rangeSeekBar) rangeSeekBar.resetSlide();
        }
    };

    private TextView panelMusicNameText;

    /**
     * 设置播放
     */
    private void setupPlayButton() {
        // The portrait panel views exist only after setRootView2; without it nothing is wired.
        if (!landscape && rootView2 == null) return;
        if (!landscape) {
            playButton = (ImageView) rootView2.findViewById(R.id.iv_music_track_play);
            panelMusicNameText = (TextView) rootView2.findViewById(R.id.musicname);
        }
        playButton.setImageResource(R.drawable.edit_music_play);
        // Each rebind starts in the paused state.
        playing = false;
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pendingPlay = false;
                if (playing) pause();
                else play();
            }
        });
    }

    /**
     * 音量可调节
     */
    private void setupFactorSeekBar() {
        factorSeekBar = (VerticalSeekBar) factorPanel.findViewById(R.id.vsbMusicFactor);
        // Scale of 0 to 100 with 50 as the default, matching the volume values stored on
        // TrackInfo.
        factorSeekBar.setMax(100);
        factorSeekBar.setProgress(DEFAULT_FACTOR);
        factorSeekBar.setFactorChangeListener(new VerticalSeekBar.FactorChangeListener() {

            @Override
            public void onFactorStop() {
            }

            @Override
            public void onFactorStart() {
            }

            @Override
            public void onFactorChanged(int progresss) {
                // Volume changes apply to currentAudio at once. They reach the TrackInfo only in
                // confirmEdit, and cancelEdit puts back the stored value.
                if (null != currentAudio) {
                    currentAudio.setFactor(progresss);
                }
            }
        });
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * 音频开始播放
     */
    public void play() {
        // The flag and the icon change even when there is no player, so the button always toggles.
        if (audioPlayer != null && !audioPlayer.isPlaying()) {
            audioPlayer.start();
        }
        playing = true;
        playButton.setImageResource(R.drawable.edit_music_pause);
    }

    /**
     * 音频暂停播放
     */
    public void pause() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
        playing = false;
        playButton.setImageResource(R.drawable.edit_music_play);
    }

    /**
     * Works like pause but also resets the progress marker; rangeSeekBar must exist.
     */
    public void stopPlayback() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
        rangeSeekBar.resetSlide();
        playing = false;
        playButton.setImageResource(R.drawable.edit_music_play);
    }

    private AudioPlayer.onProgressListener progressListener = new AudioPlayer.onProgressListener() {
        @Override
        public void onProgress(int progressPos) {
            if (rangeSeekBar != null) rangeSeekBar.setProgress(progressPos);
        }
    };
    /**
     * Set before a prepare that should start playback once ready. onPrepared, manual taps and
     * onDestroyView clear it.
     */
    private boolean pendingPlay = false;// 加载完直接播放
    private AudioPlayer.OnPreparedListener preparedListener = new AudioPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final AudioPlayer player) {
            // Ignores a prepare that finishes after releasePlayer.
            if(audioPlayer==null) return;
            if (rangeSeekBar != null) {
                // The range runs from 0 to audioDuration. The selection runs from startMs to
                // endMs, or to the full length when endMs is 0.
                rangeSeekBar.setRange(0L, Long.valueOf(audioDuration));
                rangeSeekBar.setSelectedMinValue(startMs);
                if (endMs != 0) rangeSeekBar.setSelectedMaxValue(endMs);
                else {
                    rangeSeekBar.setSelectedMaxValue(Long.valueOf(audioDuration));
                }
            }
            if (landscape) {
                if (landDurationText != null) {
                    landDurationText.setText(TimeFormatter.format(player.getDuration()));
                    startTimeText.setText(TimeFormatter.format(startMs));
                    endTimeText.setText(TimeFormatter.format(endMs));
                }
            } else { /** 选定音乐时长及时显示 */
                if (durationTextView != null) durationTextView.setText(TimeFormatter.format(player.getDuration()));
            }
            if (pendingPlay) {
                play();
                pendingPlay = false;
            }
        }
    };
    private AudioPlayer.OnCompletionListener completionListener = new AudioPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(AudioPlayer player) {
            playing = false;
            playButton.setImageResource(R.drawable.edit_music_play);
            rangeSeekBar.resetSlide(); // 进度恢复到初始位置
        }
    };
    /**
     * Filled from getMediaInfo in preparePlayer; the starting 10 is used only until then.
     */
    private int audioDuration = 10;

    /**
     * Points the preview player at a file and range and prepares it asynchronously. start and end
     * are kept for onPrepared.
     */
    private void preparePlayer(String path, long start, long end) {
        if (null == audioPlayer) audioPlayer = new AudioPlayer();
        startMs = start;
        endMs = end;
        // Stopped before the data source is changed.
        audioPlayer.stop();
        audioDuration = EnhanceVideoEditor.getMediaInfo(path, null, null);
        try {
            audioPlayer.setDataSource(path);
            audioPlayer.setTimeRange((int) start, (int) end);
            audioPlayer.setProgressListener(progressListener);
            audioPlayer.setOnPreparedListener(preparedListener);
            audioPlayer.setOnCompletionListener(completionListener);
            // Errors are only printed. A failed prepare therefore never calls onPrepared and
            // leaves pendingPlay set.
            audioPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void releasePlayer() {
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            // Set to null so that preparePlayer makes a fresh player and onPrepared ignores late
            // callbacks.
            audioPlayer = null;
        }
    }

    /**
     * 重置选择状态
     * @param init
     */
    private void resetSelection(boolean init) {
        // Returns the selection to nothing: releases the audio, resets the selected track to full
        // length and default volume, and removes the timeline's background audio. With init false
        // the editor player is also cleared and refreshed; the handler passes true on the first
        // load.
        if (currentAudio != null) {
            currentAudio.release();
            currentAudio = null;
        }
        if (null != editCallback) {
            editCallback.setLoading(false);
        }
        if (selectedIndex != -1) {
            TrackInfo trackInfo = musicItems.get(selectedIndex);
            trackInfo.setSelected(false);
            trackInfo.setVolume(DEFAULT_FACTOR);
            trackInfo.setTrimStart(0);
            trackInfo.setTrimEnd(trackInfo.getStartTime());
            selectedIndex = -1;
            // musicAdapter is created in initMusicList.
            musicAdapter.setSelectedIndex(selectedIndex);
        }
        EditorTimeline.getInstance().clearBackgroundAudio();
        if (editorPlayer != null) {
            if (!init) {
                mediaList.clear();
                editorPlayer.setEditingEnabled(true);
                editorPlayer.refresh();
                editorPlayer.seekTo(0);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview stops when the fragment leaves the foreground.
        if (playing) pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pendingPlay = false;
        // 解除播放器监听
        if (null != audioPlayer) {
            audioPlayer.setOnPreparedListener(null);
            audioPlayer.setProgressListener(null);
            audioPlayer.setOnCompletionListener(null);
            audioPlayer.setOnInfoListener(null);
        }
        historyAdapter = null;
    }

    /**
     * 当前的播放器不再使用，将其释放
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (musicItems != null) musicItems.clear();
        releasePlayer();
        // From here on, handler messages do nothing.
        editorPlayer = null;
    };

    /**
     * Lets the host detach the volume listener. setFactorPanel has to run again before the bar is
     * used.
     */
    public void releaseFactorSeekBar() {
        if (null != factorSeekBar) {
            factorSeekBar.setFactorChangeListener(null);
            factorSeekBar = null;
        }
    }

    /** 显示播放、拖动 */
    public void setRootView2(View root) {
        // Portrait edit panel holding the play button, name, duration and range bar.
        rootView2 = root;
        durationTextView = (TextView) rootView2.findViewById(R.id.musicDuration);
        // An empty listener makes the panel clickable, so taps on it are consumed there instead of
        // reaching views below.
        rootView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        setupRangeSeekBar();
    }

    /** 音量设置Panel */
    public void setFactorPanel(View root) {
        factorPanel = root;
        setupFactorSeekBar();
    }

    private LinearLayout landMiddleLayout;
    private RelativeLayout landBottomLayout;
    private View factorPanel, rootView2;
    private RelativeLayout landPanel;

    // 横屏界面
    public void setLandPanel(RelativeLayout panel) {
        // Landscape edit panel; tapping it opens the music library again.
        landPanel = panel;
        landPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMusicLibrary();
            }
        });
        landDurationText = (TextView) landPanel.findViewById(R.id.tvLandDuration);
        landNameText = (TextView) landPanel.findViewById(R.id.tvLandName);
    }

    /** 退出音频编辑 */
    private void cancelEdit() {
        // Hides the panels and puts the sliders and volume back to the values stored on the
        // selected track, dropping unsaved changes. For example, a stored trimEnd of 0 gives a
        // selection of 0 to trackDuration.
        sendHeaderBroadcast(false);
        factorPanel.setVisibility(View.GONE);
        if (landscape) landPanel.setVisibility(View.GONE);
        else rootView2.setVisibility(View.GONE);
        // Skipped when nothing is selected (index -1).
        if (selectedIndex < musicItems.size() && selectedIndex >= 0) {
            TrackInfo trackInfo = musicItems.get(selectedIndex);
            factorSeekBar.setProgress(trackInfo.getVolume());
            if (null != currentAudio) currentAudio.setFactor(trackInfo.getVolume());
            if (trackInfo.getTrimEnd() != 0L) {
                rangeSeekBar.setSelectedMinValue(trackInfo.getTrimStart());
                rangeSeekBar.setSelectedMaxValue(trackInfo.getTrimEnd());
            } else {
                rangeSeekBar.setSelectedMinValue(0L);
                rangeSeekBar.setSelectedMaxValue(trackDuration);
            }
        }
        rangeSeekBar.resetSlide();
        stopPlayback();
    }

    /**
     * 应用音频编辑：保存裁剪范围和音量，并重新加载音乐列表
     */
    private void confirmEdit() {
        sendHeaderBroadcast(false);
        // With no audio there is nothing to save. pendingLoad is cleared so that onMusicReady does
        // not fire.
        if (currentAudio == null) {
            pendingLoad = false;
            return;
        }
        factorPanel.setVisibility(View.GONE);
        if (landscape) landPanel.setVisibility(View.GONE);
        else rootView2.setVisibility(View.GONE);
        if (null != historyAdapter) historyAdapter.notifyDataSetChanged();
        // These locals hide the startMs and endMs fields and hold the range being committed.
        long startMs = rangeSeekBar.getSelectedMinValue();
        long endMs = rangeSeekBar.getSelectedMaxValue();
        int factor = factorSeekBar.getProgress();
        stopPlayback();
        TrackInfo trackInfo = null;
        // selectedIndex -1 means the audio came from setMusicObject, so newTrack receives the
        // values.
        if (selectedIndex == -1) {
            trackInfo = newTrack;
        } else {
            trackInfo = musicItems.get(selectedIndex);
        }
        trackInfo.setVolume(factor);
        trackInfo.setTrimStart(startMs);
        trackInfo.setTrimEnd(endMs);
        currentAudio.setClipRange((int) startMs, (int) endMs);
        currentAudio.setFactor(factor);
        MusicListAdapter.refresh();
        EditorTimeline.getInstance().setBackgroundAudio(currentAudio);
        MusicManager.getInstance().addHistory(trackInfo.getPath(), trackInfo.getName(), trackInfo.getStartTime());
        // Reloads the list with this path and trim as the target. The handler then reselects it,
        // and selectMusic rebuilds the audio from the saved values.
        new Thread(new MusicLoadTask(trackInfo.getPath(), trackInfo.getTrimStart(),
                trackInfo.getTrimEnd())).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 226 is the request code that openMusicLibrary uses.
        if (requestCode == 226 && resultCode == -1) {
            AudioMusicInfo musicInfo = data
                    .getParcelableExtra("musicinfo.....");
            MusicManager.getInstance().addHistory(musicInfo.getPath(), musicInfo.getName(),
                    musicInfo.getDuration());
            // Makes the next successful loadAudio disable editing once.
            fromActivityResult = true;
            // The reload targets the picked file with the picked range, and the handler then
            // selects it.
            new Thread(new MusicLoadTask(musicInfo.getPath(), musicInfo.getStart(), musicInfo.getEnd())).start();
        }
    }

    /**
     * 设置当前音频对象，并加载到试听播放器
     */
    public void setMusicObject(AudioObject musicObject, String name, String path, int start, int end) {
        // Audio built outside this fragment. newTrack keeps its values so that confirmEdit can
        // save them when no list item is selected.
        currentAudio = musicObject;
        newTrack = new TrackInfo();
        newTrack.setName(name);
        newTrack.setPath(path);
        // startTime holds the full length (end), matching how MusicLoadTask uses it.
        newTrack.setStartTime(end);
        newTrack.setVolume(50);
        newTrack.setTrimStart(0);
        newTrack.setTrimEnd(end);
        if (landNameText != null) landNameText.setText(name);
        preparePlayer(path, start, end);
    }

    /**
     * 显示音乐编辑面板
     */
    public void showEditPanel() {
        // Portrait needs rootView2; landscape needs factorPanel and landPanel to be set.
        if (!landscape && rootView2 == null) return;
        if (landscape) {
            factorPanel.setVisibility(View.VISIBLE);
            landPanel.setVisibility(View.VISIBLE);
            sendHeaderBroadcast(true);
        } else {
            // Portrait acts only when the panel is hidden, so repeated calls do not reset the
            // editor player again.
            if (rootView2.getVisibility() != View.VISIBLE) {
                rootView2.setVisibility(View.VISIBLE);
                factorPanel.setVisibility(View.VISIBLE);
                editorPlayer.resetPlayer();
                sendHeaderBroadcast(true);
            }
        }
        editorPlayer.refresh();
    }

    private void sendHeaderBroadcast(boolean show) {
        // Tells the activity through the bshowsave boolean extra: true when the edit panel is
        // shown, false when editing ends.
        Intent sendIntent = new Intent("aciton_show_headeraciton_show_header");
        sendIntent.putExtra("bshowsave", show);
        getActivity().sendBroadcast(sendIntent);
    }

    private boolean pendingLoad = false;

    /**
     * Ends music editing: true commits through confirmEdit, false puts back the stored values
     * through cancelEdit. Landscape always handles the call and returns true. Portrait handles it
     * only while rootView2 is visible and otherwise returns false, so the caller deals with the
     * event. Only a landscape apply sets pendingLoad, so onMusicReady follows only there.
     */
    public boolean saveMusicEdit(boolean apply) {
        if (landscape) {
            if (apply) pendingLoad = true;
            if (apply) confirmEdit();
            else cancelEdit();
            if (null != editorPlayer){
                // Whichever choice was made, editing is enabled again and playback restarts from
                // 0.
                editorPlayer.setEditingEnabled(true);
                editorPlayer.refresh();
                editorPlayer.seekTo(0);
            }
            return true;
        }
        if (null != rootView2) {
            if (rootView2.getVisibility() == View.VISIBLE) {
                if (apply) confirmEdit();
                else cancelEdit();
                if (null != editorPlayer){
                    editorPlayer.setEditingEnabled(true);
                    editorPlayer.refresh();
                    editorPlayer.seekTo(0);
                }
                return true;
            }
        }
        return false;
    }

    public void setEditCallback(EditCallback callback) {
        this.editCallback = callback;
    }

    /**
     * Host hooks. The voice toggle calls onOriginalVoiceOn or onOriginalVoiceOff, and the voice
     * button calls onVoiceButtonClick. selectMusic calls setLoading(true) and resetSelection calls
     * setLoading(false). The handler calls onMusicReady after a load when pendingLoad is set, and
     * initViews calls onEditPanelShown once when pendingRefresh is set.
     */
    public interface EditCallback {
        void onOriginalVoiceOn();

        void onOriginalVoiceOff();

        void setLoading(boolean loading);

        void onMusicReady();

        void onEditPanelShown();

        void onVoiceButtonClick();
    }

    /***
     * 音乐历史记录列表适配器
     * */
    private class MusicHistoryAdapter extends BaseAdapter {

        /**
         * Rows come straight from the MusicManager history. getItem returns null and getItemId
         * returns 0, so rows are read from the history by position.
         */
        @Override
        public int getCount() {
            return MusicManager.getInstance().getHistory().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given and inflates only for new rows.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.music_history_child, parent, false);
            }
            HistoryItem item = (HistoryItem) MusicManager.getInstance().getHistory().get(position);
            ((TextView) view.findViewById(R.id.tvHistoryMusicName)).setText(item.getName());
            ((TextView) view.findViewById(R.id.tvHistoryMusicDuration))
                    .setText(TimeFormatter.format(item.getDuration()));
            return view;
        }
    }

    /**
     * 后台线程加载历史音乐列表，并查找需要选中的音乐
     */
    private class MusicLoadTask implements Runnable {

        /**
         * Path and trim to mark on the matching track. A null path means the trim is taken from
         * the background audio instead.
         */
        private String targetPath;
        private long targetStart;
        private long targetEnd;
        /**
         * Stays at -2, the NO_SELECTION value, when nothing matches.
         */
        private int resultIndex = -2;

        MusicLoadTask(String path, long start, long end) {
            targetPath = path;
            targetStart = start;
            targetEnd = end;
            // Runs on the constructing thread so that run reads an initialised history.
            MusicManager.getInstance().init(getActivity());
        }

        public void run() {
            ArrayList<HistoryItem> history = MusicManager.getInstance()
                    .getHistory();
            final ArrayList<TrackInfo> items = new ArrayList<>();
            if (history != null) {
                boolean findPath = null != targetPath;
                int size = history.size();
                AudioObject backgroundAudio = EditorTimeline.getInstance().getBackgroundAudio();
                boolean recoverAudio = null != backgroundAudio;
                for (int i = 0; i < size; i++) {
                    HistoryItem item = history.get(i);
                    TrackInfo trackInfo = new TrackInfo();
                    trackInfo.setName(item.getName());
                    trackInfo.setPath(item.getPath());
                    // startTime holds the item's duration, and trimEnd starts at that value,
                    // meaning untrimmed.
                    trackInfo.setStartTime(item.getDuration());
                    trackInfo.setTrimStart(0);
                    trackInfo.setTrimEnd(trackInfo.getStartTime());

                    if (findPath) {
                        // When several items match, the last one wins, since resultIndex is
                        // overwritten.
                        boolean findIt = trackInfo.getPath().equals(targetPath);
                        if (findIt) {
                            trackInfo.setTrimStart(targetStart);
                            trackInfo.setTrimEnd(targetEnd);
                            trackInfo.setVolume(50);
                            resultIndex = i;
                        }
                    } else if (recoverAudio) {// 恢复当前背景音乐的裁剪范围
                        // With no target, the item matching the background audio gets its clip
                        // range, so an existing choice is selected again.
                        boolean backgoundEquals = item.getPath().equals(backgroundAudio.getPath());
                        if (backgoundEquals) {
                            trackInfo.setTrimStart(backgroundAudio.getClipStart());
                            trackInfo.setTrimEnd(backgroundAudio.getClipEnd());
                            resultIndex = i;
                        }
                    }
                    items.add(trackInfo);
                }
            }
            // With no history, no message is sent, and the selection state stays as it was.
            final boolean hasHistory = history != null;
            // The list is swapped on the handler's thread. The selection message is queued after
            // that, so its index refers to the new list.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    musicItems.clear();
                    musicItems.addAll(items);
                    // 通知主线程更新选中项
                    if (hasHistory) handler.obtainMessage(MSG_UPDATE_SELECTION, resultIndex, -1).sendToTarget();
                }
            });
        }
    }

    private MusicHistoryAdapter historyAdapter;
}
