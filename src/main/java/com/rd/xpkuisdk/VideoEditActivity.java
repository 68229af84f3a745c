/*
 * Runs the video editing screen. Clips from the Intent get transitions between neighbours and play
 * in an EnhancePlaybackView. Panels add music, dubbing, subtitles, effects, filters, doodles,
 * theme and MV layers, which are kept in EditorTimeline or in the panels themselves. After each
 * change, reloadMedia refills the player with everything collectMedia gathers, or with only the
 * audio layers. export gathers the same layers into a new EnhanceVideoEditor, trims them to
 * exportLimitMs, adds trailer and watermark, and writes a file. Portrait panels open through
 * switchMenu and landscape ones through clickView and clickState, while onBackPressed and
 * onExportClicked close them. Setup runs in order: onCreate, the permission check,
 * initAfterPermission, then initPlaybackTask.
 */
package com.rd.xpkuisdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.lib.ui.ExtButton;
import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.lib.ui.RotateRelativeLayout;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.util.LogUtils;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VideoConfig;
import com.rd.xpkuisdk.fragment.AudioItem;
import com.rd.xpkuisdk.fragment.ThemeTitleEditorFragment;
import com.rd.xpkuisdk.fragment.ThemeFragment;
import com.rd.xpkuisdk.fragment.FilterFragment;
import com.rd.xpkuisdk.fragment.VideoTransitionFragment;
import com.rd.xpkuisdk.fragment.MusicEditFragment;
import com.rd.xpkuisdk.fragment.CloudMusicFragment;
import com.rd.xpkuisdk.fragment.MvFragment;
import com.rd.xpkuisdk.fragment.AudioEditFragment;
import com.rd.xpkuisdk.fragment.BaseFragment;
import com.rd.xpkuisdk.fragment.TitleEditFragment;
import com.rd.xpkuisdk.fragment.DoodleFragment;
import com.rd.xpkuisdk.fragment.PlaceholderFragment;
import com.rd.xpkuisdk.fragment.SpecialFilterFragment;
import com.rd.xpkuisdk.subtitle.ResultCallback;
import com.rd.xpkuisdk.subtitle.SubtitleCallback;
import com.rd.xpkuisdk.manager.ExportConfiguration;
import com.rd.xpkuisdk.manager.UIConfiguration;
import com.rd.xpkuisdk.managers.ApngTransitionRegistry;
import com.rd.xpkuisdk.managers.AudioManager;
import com.rd.xpkuisdk.managers.BackgroundManager;
import com.rd.xpkuisdk.managers.EventRegistry;
import com.rd.xpkuisdk.managers.MusicManager;
import com.rd.xpkuisdk.managers.ResourceManager;
import com.rd.xpkuisdk.managers.ShareManager;
import com.rd.xpkuisdk.managers.SoundManager;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.model.SpecialInfo;
import com.rd.xpkuisdk.model.AudioFile;
import com.rd.xpkuisdk.data.EditorStateHolder;
import com.rd.xpkuisdk.data.HistoryManager;
import com.rd.xpkuisdk.manager.TrackManager;
import com.rd.xpkuisdk.theme.TitleManager;
import com.rd.xpkuisdk.theme.ThemeTitles;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.Utils.TimeFormatter;
import com.rd.xpkuisdk.Utils.ToastUtils;
import com.rd.xpkuisdk.Utils.ExportFlags;
import com.rd.xpkuisdk.Utils.ErrorLogger;
import com.rd.xpkuisdk.Utils.ErrorToast;
import com.rd.xpkuisdk.Utils.ActivityStack;
import com.rd.xpkuisdk.Utils.PlayAnimator;
import com.rd.xpkuisdk.Utils.AssetReader;
import com.rd.xpkuisdk.Utils.PreviewSize;
import com.rd.xpkuisdk.ui.AddItem;
import com.rd.xpkuisdk.ui.DrawingView;
import com.rd.xpkuisdk.ui.ProgressView;
import com.rd.xpkuisdk.ui.RdSeekBar;
import com.rd.xpkuisdk.ui.ExportDialog;
import com.rd.xpkuisdk.ui.RenderFlags;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the EditorPlayer that panels and controllers drive. play, pause, seekTo and refresh map
 * onto resumePlayback, pausePlayback, seekPlayback and reloadMedia(false). Registered
 * ExportListeners and the ThemeLayer receive each progress tick from playbackListener. HandlerLeak
 * is suppressed for the anonymous main-thread Handler built in initHandler.
 */
@SuppressLint("HandlerLeak")
public class VideoEditActivity extends BaseActivity implements EditorPlayer, EditorPlayer.RectChangeListener {
    private final String TAG = "VideoEditActivity";
    /**
     * Shares the value 1 with REQUEST_STEP. This code only reaches onRequestPermissionsResult and
     * the other only reaches onActivityResult, so the two never meet.
     */
    private final int REQUEST_STORAGE = 1;// 访问存储权限请求码
    private PreviewFrameLayout previewLayout;
    private RdSeekBar seekBar;
    private ImageView playStateView;
    /**
     * Position that onResume restores. onProgress keeps it current and onPause saves it. -1 means
     * nothing to restore: it is set after a restore, by resetPlayer and at init. 0, as set when
     * part edit returns, makes onResume seek to the start.
     */
    private int lastPlaybackPosition;
    private EnhancePlaybackView playbackView;
    private ExtButton leftButton;
    private ExtButton rightButton;
    private TextView titleView;
    private RadioGroup tabGroup;

    private SubtitleController subtitleController;
    private SpecialHandler specialController;

    private MusicEditFragment musicFragment;
    private CloudMusicFragment cloudMusicFragment;
    private ThemeFragment themeFragment;
    private MvFragment mvFragment;
    private AudioEditFragment audioFragment;
    /**
     * True while the dubbing panel is open, from portrait rb_audio or landscape extbAudio. It
     * decides which extra audio rebuildPlayback re-adds in its audio-only branch, and it makes
     * onBackPressed close the dubbing panel. switchMenu clears it on every call.
     */
    private boolean audioMode = false;
    private FilterFragment filterFragment;
    private TitleEditFragment titleFragment;
    private VideoTransitionFragment transitionFragment;
    private DoodleFragment doodleFragment;
    private PlaceholderFragment placeholderFragment;
    /**
     * Set while a title editor is open. onResume then stays paused, and back or confirm close
     * titleFragment before the tab is restored.
     */
    private boolean titleOpen = false;
    /**
     * Tab that restoreLastTab checks again when a full-screen editor closes. switchMenu only
     * writes it for tabs that stay open inline; editors that set id to -1 leave the previous tab
     * here.
     */
    private int lastTabId;
    /**
     * Chooses whether showFragment(fragment, groupsVisible) slides. The subtitle and effect
     * editors and a refused transition clear it, so the next switch replaces instantly. A tab kept
     * by switchMenu sets it back to true.
     */
    protected boolean animateFragments;
    /**
     * Committed filter, static so it outlives this instance. It is applied again after every full
     * reload and on the first prepare, and restored when a filter preview is backed out of. It
     * also reaches the exporter through setImageOffset.
     */
    public static int previewEffect = 0;
    private ArrayList<ImageObject> imageObjects;
    private ArrayList<MediaObject> mediaList;
    private ArrayList<VideoOb> videoObs = null;
    /**
     * Keyed by hashCode, so adding the same listener twice keeps one entry and
     * removeExportListener finds it again. Two distinct listeners with equal hash codes would
     * replace each other.
     */
    private SparseArray<EditorPlayer.ExportListener> playbackListeners = new SparseArray<>();
    /**
     * True while the normal title bar (back and export) is in charge. A full-screen editor sets it
     * to false, and onExportClicked then treats the right button as that editor's confirm instead
     * of starting an export.
     */
    private boolean headerVisible = true;
    /**
     * False while an editor owns the preview. Taps on the player then do nothing, the play icon
     * stays hidden, and the progress track is disabled and gone.
     */
    private boolean playButtonVisible = true;
    private IntentFilter actionTtfFilter;
    private IntentFilter specialFilter;
    private IntentFilter subtitleFilter;
    private ProgressView progressView;
    private FrameLayout wordsContainer;
    private RelativeLayout musicContainer;
    private boolean paused;
    private boolean keepVolume;
    private boolean fromRecord = false;
    private DrawingView drawingView;
    private PreviewFrameLayout previewFrame;
    /**
     * Makes the next onPrepared lay out the preview to the video size and pick a tab. It starts
     * true, is cleared after that layout, and is set again when part edit returns new media.
     */
    private boolean needsReload = true;
    /**
     * Output aspect ratio passed to the player, calculateLayout, export and part edit: 0 (free),
     * 1.0, or 1.7777778 (16:9).
     */
    private float proportion = 0;
    private EnhanceVideoEditor.Size previewSize;
    private Handler handler;
    /**
     * Request code for the part edit screen; onActivityResult rebuilds the media lists from its
     * result.
     */
    private final int REQUEST_STEP = 1;
    private ArrayList<AddItem> addItems;
    private String tempFilePath = null;

    /**
     * Set once initAfterPermission has registered the receivers and built the controllers.
     * onDestroy releases those only when this is true.
     */
    private boolean initialized = false;
    private RotateRelativeLayout playerBottomMenu;
    private TimerTask playTask;
    private TimerTask fullscreenTask;
    private Timer playTimer;
    private Timer hideMenuTimer;
    /**
     * Half-second ticks since the last interaction with the portrait bottom menu. playTask counts
     * them and posts MSG_HIDE_MENU once the count passes 8. The menu therefore hides about 4.5 s
     * after a tap, seek or toggle resets the count to 0.
     */
    private int menuTick;
    /**
     * Countdown shared with startOrientationTimer. Its task adds 1 every 500 ms and applies the
     * configured orientation again when the count reaches exactly 4. Writing 0 restarts the
     * countdown, which takes about 1.5 to 2 s. Writing 10 holds the current orientation, because
     * counting upward from 10 never meets 4.
     */
    private int fullscreenTicks = 0;
    private TextView playbackTimeViewA;
    private TextView currentTimeView;
    private ImageView fullScreenButton;
    private ImageView backButton;
    private ImageView sureButton;
    private ImageView cancelButton;
    private RelativeLayout titleBar;
    private boolean fullScreen;
    /**
     * Set just before setFullScreen requests a new orientation. The onConfigurationChanged that
     * follows is then taken as expected and does not recreate the activity.
     */
    private boolean orientationChanging;
    /**
     * Landscape preview aspect after leaving 130 dp of width and 70 dp of height for the side menu
     * and bars.
     */
    private float previewAspect;
    private TextView releaseView;
    private TextView centerTimeView;
    private RadioGroup specialTabGroup;
    private String savePath = null;
    /**
     * Screen width over real height, e.g. 1080 / 1920 = 0.5625. setFullScreen uses it or its
     * inverse as the preview aspect.
     */
    private float screenRatio;
    /**
     * Which of the three proportions was chosen (0, 1 or 2). It is passed on to part edit and back
     * to the caller together with proportion.
     */
    private int proportionStatus;
    /**
     * Whether the original sound of video clips is off. It starts equal to musicEnabled and is
     * changed by the sound switches of the music panels. It is returned to the caller and passed
     * to part edit.
     */
    private boolean allMediaMute = false;
    private View rootContent;
    /**
     * Configured orientation, static so the orientation timer reads it: 1 is portrait, 2 is
     * landscape, and anything else follows the activity behind.
     */
    public static int orientationMode = 0;
    /**
     * Set by onRetainCustomNonConfigurationInstance. onDestroy then keeps the timeline, the
     * reverse files and the temp file for the new instance.
     */
    private boolean retaining = false;
    /**
     * Whether initDefaultMusic may pick a soundtrack. The music panel's setLoading sets it, and
     * RetainedState carries it across recreation.
     */
    private boolean soundtrackEnabled = true;
    /**
     * Special mode, when XpkSdk.getMode() is 1. It brings a 16:9 proportion, its own bottom tabs
     * and an 848x480, 30 fps export.
     */
    private boolean spMode = false;
    private boolean landscape = false;
    /**
     * Trailer settings from the export configuration. Their fade duration also sets the fade of
     * the background music.
     */
    private XpkSdk.VideoTrailer trailer;
    /**
     * Consumed by the first engine event 2, which then locks the orientation the screen is in.
     */
    private boolean orientationPending = false;
    /**
     * Set when onCreate recreates at once to reach the configured orientation. onPause, onResume
     * and onRetain then do nothing for this short-lived instance.
     */
    private boolean recreatePending = false;
    /**
     * These flags come from RenderFlags. Despite their names, a true value hides the matching menu
     * entry (music, dubbing, part edit, subtitle, effect, filter), as initViews shows.
     * musicEnabled also mutes video clips and keeps background music out of collectMedia.
     */
    private boolean musicEnabled = false;
    private boolean voiceEnabled = false;
    private boolean partEditEnabled = false;
    private boolean subtitleEnabled = false;
    private boolean specialEnabled = false;
    private boolean filterEnabled = false;
    private boolean hideMv = true; // 隐藏mv数据
    /**
     * Dubbing layout from the UI configuration; 2 hides the dubbing tab and clears voiceAllowed.
     */
    private int voiceLayoutType = 1;
    private ExportConfiguration exportConfiguration = null;
    private UIConfiguration uiConfiguration = null;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Lets the first engine event 2 lock the orientation once the player starts loading.
        orientationPending = true;
        // Registered before anything else can stop setup. This is why onDestroy releases the event
        // registry even when initialization never ran.
        EventRegistry.getInstance().register(this);
        exportConfiguration = XpkSdk.getXpksdkService().getExportConfiguration();
        uiConfiguration = XpkSdk.getXpksdkService().getUiConfiguration();
        orientationMode = uiConfiguration.orientation;
        hideMv = !uiConfiguration.enableMV;
        voiceLayoutType = uiConfiguration.voiceLayoutTpye;
        // No panel is restored: this class builds its panels itself and hands them their views.
        super.onCreate(null);
        setContentView(R.layout.activity_video_edit);
        pageName = getString(R.string.video_edit_ac_name);
        // Records the orientation the activity came up in; it selects landscape or portrait
        // handling throughout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        } else {
            landscape = false;
        }

        // When ErrorToast.isDeviceSupported reports false, the export aspect ratio is forced to
        // 1.0. initViews and setFullScreen later size the portrait preview frame from that value.
        if (!ErrorToast.isDeviceSupported(this)) {
            ExportFlags.setAspectRatio(1.0F);
        }
        // Built before the early return below, so onConfigurationChanged can post recreateMessage
        // even on an instance that is about to recreate.
        initHandler();
        // Example: the configuration asks for portrait (1) while the device is in landscape. The
        // activity recreates at once and skips all setup, and recreatePending makes this
        // instance's lifecycle callbacks return early.
        if ((landscape && orientationMode == Configuration.ORIENTATION_PORTRAIT)
                || (!landscape && orientationMode == Configuration.ORIENTATION_LANDSCAPE)) {
            recreatePending = true;
            recreate();
            return;
        }
        // Below API 23, storage access is granted at install time, so setup continues directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+ 的运行时权限适配
            final int granted = PackageManager.PERMISSION_GRANTED;
            int per0 = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            List<String> permissions = new ArrayList<>();
            if (per0 != granted) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Only write access is checked, so at most one permission is requested; the answer
            // arrives in onRequestPermissionsResult.
            if (!permissions.isEmpty()) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_STORAGE);
            } else {
                initAfterPermission();
            }
        } else
            initAfterPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each result either starts setup or finishes the activity. An empty result array, as when
        // the request is interrupted, does neither. With one permission requested,
        // initAfterPermission runs at most once per request.
        switch (requestCode) {
            case REQUEST_STORAGE: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // Permission allowed.
                        initAfterPermission();
                    } else {
                        // Permission denied.
                        ToastUtils.showMessage(this, null, getString(R.string.un_allow_video_photo), 0);
                        finish();
                    }
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void initAfterPermission() {
        ActivityStack.clearPending();
        // Non-null only on an instance created by a configuration change whose predecessor
        // returned a RetainedState. Background music and the soundtrack switch come back from it,
        // while the lists come from the Intent extras that predecessor rewrote.
        Object obj = getLastCustomNonConfigurationInstance();
        if (obj != null) {
            RetainedState rs = (RetainedState) obj;
            EditorTimeline.getInstance().setBackgroundAudio(rs.audio);
            soundtrackEnabled = rs.soundtrackEnabled;
        }

        Intent intent = getIntent();
        // mediaList holds clips only at this point; prepareMediaList later appends the transitions
        // to it.
        mediaList = intent.getParcelableArrayListExtra("extra_media_list");
        // A copy: the extra read twice is one list, and prepareMediaList appends transitions to it.
        imageObjects = new ArrayList<>(intent.<ImageObject>getParcelableArrayListExtra("extra_media_list"));
        // One AddItem per clip. Item i describes the transition between clip i-1 and clip i, and
        // item 0 carries none.
        addItems = intent.getParcelableArrayListExtra("extra_additem_list");
        spMode = XpkSdk.getMode() == 1;
        videoObs = intent.getParcelableArrayListExtra("extra_mediaob_list");
        savePath = exportConfiguration.savePath;
        // Export length limit in ms, where 0 means no limit.
        exportLimitMs = exportConfiguration.exportVideoDuration;
        // Trailer path, duration and fade; export adds the trailer only when its file exists.
        trailer = new XpkSdk.VideoTrailer(exportConfiguration.trailerPath, exportConfiguration.trailerDuration, exportConfiguration.trailerFadeDuration);

        musicEnabled = RenderFlags.isMusicEnabled();

        voiceEnabled = RenderFlags.isVoiceEnabled();

        // With music hidden, video clips start muted, and the returned mute flag says so.
        allMediaMute = musicEnabled;

        partEditEnabled = RenderFlags.isPartEditEnabled();

        filterEnabled = RenderFlags.isSnapToGrid();

        specialEnabled = RenderFlags.isShowMarkers();

        subtitleEnabled = RenderFlags.isSubtitleEnabled();

        proportionStatus = intent.getIntExtra("edit_proportion_status", 0);
        proportion = intent.getFloatExtra("extra_media_proportion", 0.0F);
        rootContent = findViewById(android.R.id.content);
        // Special mode uses 16:9. A fresh start without the wizard maps videoProportion 0, 1 and
        // anything else to 0, 1.0 and 1.7777778, with status 0, 1 and 2. Otherwise the values from
        // the Intent stay; for example, a recreated instance keeps the ones onRetain wrote.
        if (spMode) {
            proportion = 1.7777778F;
        } else if (obj == null && !uiConfiguration.enableWizard) {
            if (uiConfiguration.videoProportion == 0) {
                proportion = 0.0F;
                proportionStatus = 0;
            } else if (uiConfiguration.videoProportion == 1) {
                proportion = 1.0F;
                proportionStatus = 1;
            } else {
                proportion = 1.7777778F;
                proportionStatus = 2;
            }
        }
        // When the caller sent no items, one default item is made per entry of mediaList. Special
        // mode builds them with AddItem(0).
        if (addItems == null) {
            addItems = new ArrayList<>();
            for (int i = 0; i < mediaList.size(); i++) {
                if (spMode) {
                    addItems.add(new AddItem(0));
                } else {
                    addItems.add(new AddItem());
                }
            }
        }

        // Must follow the addItems default above, because it reads one item per clip to build
        // transitions.
        prepareMediaList();
        initialized = true;
        BackgroundManager.getInstance().register(this);
        AudioManager.getInstance().register(this);
        ShareManager.getInstance().register(this);
        ResourceManager.getInstance().register(this);
        ApngTransitionRegistry.getInstance().register(this);
        fromRecord = getIntent().getBooleanExtra("来自录像界面->editpriview->videoedit", false);
        tempFilePath = getIntent().getStringExtra("temp_file");
        // Views come first because initControllers hands wordsContainer and centerTimeView, found
        // in initViews, to the controllers.
        initViews();
        initControllers();
        // Sums mediaList, which now also holds the appended transitions. For example, two 3000 ms
        // clips and a 500 ms transition give 6500 ms for the timeline truncate and playhead.
        int totalDurtion = totalMediaDuration();
        EditorTimeline.getInstance().truncate(totalDurtion);
        EditorTimeline.getInstance().setPlayhead(totalDurtion);

        playbackView.setProportion(proportion);

        // Read fresh from the Intent, so it holds clips without the transitions that
        // prepareMediaList appended.
        ArrayList<MediaObject> list = getIntent().getParcelableArrayListExtra("extra_media_list");

        // Passed to calculateLayout. The same object is read later for subtitle building and
        // watermark placement.
        previewSize = new EnhanceVideoEditor.Size(0, 0);
        EnhanceVideoEditor.calculateLayout(list, proportion, previewSize);
        // Special mode gets a 75 dp menu row. Otherwise a default soundtrack is chosen only when
        // the music entry is shown and the cloud music layout (type 2) is not in use.
        if (spMode) {
            findViewById(R.id.llEditorGroups).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CoreUtils.dpToPixel(75.0F)));
        } else if (!RenderFlags.isMusicEnabled() && uiConfiguration.soundTrackLayoutTpye != 2) {
            initDefaultMusic();
        }

        // All five receivers registered here are unregistered in onDestroy, behind the initialized
        // check.
        actionTtfFilter = new IntentFilter("action_ttf");
        specialFilter = new IntentFilter("special_downLoaded");
        subtitleFilter = new IntentFilter("sub_downLoaded");
        registerReceiver(subtitleController.downloadReceiver, subtitleFilter);
        registerReceiver(subtitleController.receiver, actionTtfFilter);
        registerReceiver(specialController.downloadReceiver, specialFilter);
        IntentFilter filter = new IntentFilter();
        filter.addAction("aciton_show_headeraciton_show_header");
        filter.addAction("action_show_right_btn");
        registerReceiver(showHeaderReceiver, filter);
        registerReceiver(canShowReceiver, new IntentFilter("actionfactorview_Action"));

        // Runs after layout so the menu's window position is known. The frame then spans from the
        // menu top to the screen bottom; e.g. a 1920 px high screen with the menu at y 1200 gives
        // height 720 and top margin 1200. Both branches compute the same size.
        previewFrame.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = CoreUtils.getMetrics();
                View view = findViewById(R.id.rlEditorMenuAndSubLayout);
                LinearLayout.LayoutParams layoutParams = null;
                int[] size = new int[2];
                view.getLocationInWindow(size);
                if (landscape) {
                    layoutParams = new LinearLayout.LayoutParams(dm.widthPixels, dm.heightPixels - size[1]);
                } else {
                    layoutParams = new LinearLayout.LayoutParams(dm.widthPixels, dm.heightPixels - size[1]);
                }
                layoutParams.setMargins(0, size[1], 0, dm.heightPixels);
                findViewById(R.id.theframelayout).setLayoutParams(layoutParams);
            }
        });
        // Removing first keeps a single pending load. The 100 ms delay puts the load after the
        // layout runnables posted during setup.
        mainHandler.removeCallbacks(initPlaybackTask);
        mainHandler.postDelayed(initPlaybackTask, 100);
    }

    /**
     * Static and bound to the main looper, so it outlives any one instance; onCreate removes a
     * pending initPlaybackTask before posting it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * First load. Subtitles are built at the preview size that calculateLayout produced and stored
     * in EditorTimeline, where collectMedia finds them. Then the full media set is loaded and
     * played.
     */
    private Runnable initPlaybackTask = new Runnable() {
        public void run() {
            ArrayList<SubtitleEffectsObject> list = subtitleController.buildSubtitles(previewSize.width, previewSize.height);
            EditorTimeline.getInstance().setSubtitles(list);
            reloadMedia(false);
            resumePlayback();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // A recreate-pending instance never set up its player.
        if (recreatePending) {
            return;
        }
        paused = true;
        // These are still null when the permission dialog paused the activity before
        // initAfterPermission ran.
        if (subtitleController == null || specialController == null || playbackView == null) {
            return;
        }
        subtitleController.onDetach();
        specialController.onDetach();
        playbackView.onPause();
        // Read after playbackView.onPause so onResume can seek back to it.
        lastPlaybackPosition = playbackView.getPosition();
        pausePlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (recreatePending) {
            return;
        }
        paused = false;
        if (subtitleController == null || specialController == null || playbackView == null) {
            return;
        }
        subtitleController.onResume();
        specialController.onResume();
        playbackView.onResume();
        // 0 marks a return from part edit, so playback rewinds and the new media starts from the
        // beginning.
        if (lastPlaybackPosition == 0) {
            playbackView.seekTo(0);
        }
        // No restore while an editor owns the player, while a title editor is open, or when there
        // is no saved position.
        if (subtitleController.isActive() || specialController.isActive() || lastPlaybackPosition <= 0 || titleOpen) {
            return;
        }
        // 导出进行中时不恢复播放
        if (exporter != null) {
            return;
        }
        if (null != playbackView) {
            // Consumed here, so a later resume without new progress does not seek again. On the
            // theme tab playback stays paused at the restored frame.
            playbackView.seekTo(lastPlaybackPosition);
            lastPlaybackPosition = -1;
            if (!isThemeSelected()) {
                resumePlayback();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A change this class did not request itself rebuilds the activity through the handler. A
        // change requested by setFullScreen only clears the flag.
        if (!orientationChanging) {
            handler.sendEmptyMessage(recreateMessage);
        }
        orientationChanging = false;
        super.onConfigurationChanged(newConfig);
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener cancelCallback, DialogInterface.OnClickListener sureCallback) {
        ToastUtils.showDialog(this, getString(R.string.dialog_tips), text, getString(R.string.cancel), cancelCallback, getString(R.string.sure), sureCallback);
    }

    /**
     * Confirming discards the dubbing: it clears the recorded audio, then onExportClicked runs the
     * dubbing panel's confirm path on the now empty panel, which closes it.
     */
    protected void confirmCancelChanges() {
        showConfirmDialog(getString(R.string.cancel_all_changed), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != audioFragment) {
                    audioFragment.clearAudio();
                }
                onExportClicked();
            }
        });
    }

    /**
     * Confirming closes titleFragment with true and returns to the last tab.
     */
    protected void confirmCancelFilter() {
        showConfirmDialog(getString(R.string.cancel_all_changed), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                titleFragment.closeFragment(true);
                titleOpen = false;
                restoreLastTab();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissed first so no loading dialog outlives the window.
        ToastUtils.dismissLoading();
        // initialized is false when init never ran (permission pending or an immediate recreate),
        // so only the event registry, joined at the start of onCreate, needs releasing.
        if (!initialized) {
            EventRegistry.getInstance().unregister();
            super.onDestroy();
            return;
        }
        // These receivers come from initAfterPermission. Unregistering one that was never
        // registered throws IllegalArgumentException, and the initialized check above rules that
        // out.
        unregisterReceiver(subtitleController.receiver);
        unregisterReceiver(specialController.downloadReceiver);
        unregisterReceiver(subtitleController.downloadReceiver);
        unregisterReceiver(showHeaderReceiver);
        unregisterReceiver(canShowReceiver);
        if (null != playbackView) {
            playbackView.release();
            playbackView = null;
        }
        // Undo history and track state are held by getInstance singletons and are cleared so the
        // next editor starts empty.
        HistoryManager.getInstance().clear();
        TrackManager.getInstance().clearAll();
        // Kept when the instance is only being recreated (retaining) or when the wizard is on.
        // Otherwise the reverse clips, the shared timeline and the caller's temp file are dropped.
        if (!retaining && !uiConfiguration.enableWizard) {
            PathUtils.clearDirectory("reverse");
            if (null != EditorTimeline.getInstance()) {
                EditorTimeline.getInstance().reset();
            }
            if (!TextUtils.isEmpty(tempFilePath)) {
                try {
                    File f = new File(tempFilePath);
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tempFilePath = null;
            }
        }
        // Both timers run on their own threads. Cancelling them stops the menu and orientation
        // ticks from touching this finished activity.
        if (null != playTask) {
            playTask.cancel();
            playTask = null;
        }
        if (null != playTimer) {
            playTimer.cancel();
            playTimer = null;
        }
        if (null != hideMenuTimer) {
            hideMenuTimer.cancel();
            hideMenuTimer = null;
        }
        if (fullscreenTask != null) {
            fullscreenTask.cancel();
            fullscreenTask = null;
        }
        // The registries joined in initAfterPermission are cleared in turn, and the cursor goes
        // back to 0 for the next session.
        specialController.clear();
        subtitleController.clear();
        EditorStateHolder.clear();
        BackgroundManager.getInstance().clear();
        AudioManager.getInstance().clear();
        ShareManager.getInstance().clear();
        ResourceManager.getInstance().clear();
        MusicManager.getInstance().clear();
        ApngTransitionRegistry.getInstance().clear();
        EditorTimeline.getInstance().setCursor(0);
        EventRegistry.getInstance().unregister();
        SoundManager.getInstance().unregister();
        ErrorToast.removeFile(defaultPath);
        super.onDestroy();
        // The music panel's own preview player is released after the activity's teardown.
        if (null != musicFragment) {
            musicFragment.releasePlayer();
            musicFragment = null;
        }
        if (null != mvFragment) {
            mvFragment = null;
        }
        // Clears the static activity list and sets it to null.
        if (null != ActivityStack.activities) {
            ActivityStack.activities.clear();
            ActivityStack.activities = null;
        }
    }

    /**
     * Full reload. keepVolume keeps the current video aspect and makes onPrepared leave the
     * timeline playhead alone. A non-empty overlays list is played in place of the collected
     * layers.
     */
    public void reloadMedia(boolean keepVolume, List<MediaObject> overlays) {
        rebuildPlayback(false, keepVolume, overlays);
    }

    /**
     * @param audioOnly true 时只重新加载音频，否则重新加载全部媒体
     */
    private void rebuildPlayback(boolean audioOnly, boolean keepVolume, List<MediaObject> overlays) {
        // Stored for onPrepared, which skips setPlayhead while it is true.
        this.keepVolume = keepVolume;
        if (audioOnly) {
            // Audio-only path; the picture layers stay loaded. addAudio(null, true) clears the
            // audio. Only if that succeeds are the layers added again: background music first,
            // then dubbing or timeline overlays, then title, theme and MV audio.
            if (playbackView.isPlaying()) {
                playbackView.pause();
            }
            if (!playbackView.addAudio(null, true)) {
                LogUtils.error(TAG, "Clear audio failed");
            } else {
                AudioObject backgroundAudio = EditorTimeline.getInstance().getBackgroundAudio();
                if (backgroundAudio != null) {
                    if (trailer != null) {
                        // The background fades in and out over the trailer's fade duration, as it
                        // does in collectMedia.
                        backgroundAudio.setAnimationOffsets(trailer.fadeDuration, trailer.fadeDuration);
                    }
                    playbackView.addAudio(backgroundAudio, false);
                }
                // While dubbing, the panel's own clips are heard instead of the saved overlays at
                // the cursor.
                if (audioMode) {
                    if (audioFragment != null) {
                        for (MediaObject audio : audioFragment.getMediaObjects()) {
                            playbackView.addAudio((AudioObject) audio, false);
                        }
                    }
                } else {
                    ArrayList list = EditorTimeline.getInstance().getOverlaysAtCursor();
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        playbackView.addAudio(((AudioItem) list.get(i)).getAudio(), false);
                    }
                }
                if (null != titleFragment) {
                    for (MediaObject audio : titleFragment.getTitleObjects()) {
                        playbackView.addAudio((AudioObject) audio, false);
                    }
                }
                if (null != themeFragment) {
                    List<MediaObject> list = themeFragment.getAudioObjects();
                    if (null != list) {
                        for (MediaObject audio : list) {
                            playbackView.addAudio((AudioObject) audio, false);
                        }
                    }
                }
                if (null != mvFragment) {
                    List<MediaObject> list = mvFragment.getAudioObjects();
                    if (null != list) {
                        for (MediaObject audio : list) {
                            playbackView.addAudio((AudioObject) audio, false);
                        }
                    }
                }
            }
        } else {
            // Null once onDestroy has released the player.
            if (playbackView == null) {
                return;
            }
            // Taken before reset; e.g. a 1280x720 video gives 1.7777778. It is applied again as
            // the proportion when keepVolume asks to keep the current shape.
            float seekRatio = (float) playbackView.getVideoWidth() / playbackView.getVideoHeight();
            playbackView.reset();
            pausePlayback();
            if (this.keepVolume) {
                playbackView.setProportion(seekRatio);
            }
            ArrayList<MediaObject> list = new ArrayList<>();
            // A caller-supplied list replaces the collected layers. With music hidden, the clips
            // in mediaList are muted first.
            if (overlays != null && overlays.size() > 0) {
                if (musicEnabled) {
                    for (MediaObject o : mediaList) {
                        if (o instanceof VideoObject) {
                            ((VideoObject) o).setFactor(0);
                        }
                    }
                }
                list.addAll(overlays);
            } else {
                // Shows the loading dialog only on the first collected load, and only when no
                // subtitle or effect editor is open; onPrepared dismisses it.
                if (!specialController.isActive() && !subtitleController.isActive() && loadingPending) {
                    loadingPending = false;
                    ToastUtils.showLoading(VideoEditActivity.this, getString(R.string.isloading), false, null);
                }
                collectMedia(list);
            }
            // Clears the seek range; engine event 201 sets a new one once loading reports it.
            seekBar.setRange(null);
            for (MediaObject obj : list) {
                playbackView.addMedia(obj);
            }
            // The filter is applied again on top of the rebuilt media.
            playbackView.setPreviewEffect(previewEffect);
        }
    }

    /**
     * Cleared by the first collected load and by MSG_EFFECTS_APPLIED, so later reloads load
     * without the dialog.
     */
    private boolean loadingPending = true;
    /**
     * Count of portrait tabs left after hidden tabs are removed, used to space the tabs evenly.
     */
    private int visibleTabCount;

    public void reloadMedia(boolean audioOnly) {
        rebuildPlayback(audioOnly, false, null);
    }

    /**
     * Starts playback and shows the pause icon where the open panel expects it. That is on the
     * subtitle or effect controller, or on the big play icon with its animation when that icon is
     * in use. tabGroup exists only in portrait outside special mode, hence id 0 elsewhere.
     */
    public void resumePlayback() {
        if (playbackView == null) {
            return;
        }
        playbackView.play();
        playStateView.setImageResource(R.drawable.btn_pause);
        int id = landscape || spMode ? 0 : tabGroup.getCheckedRadioButtonId();
        if (id == R.id.rb_word) {
            subtitleController.setPlayIcon(R.drawable.edit_music_pause);
        } else if (id == R.id.rb_special) {
            specialController.setPlayIcon(R.drawable.edit_music_pause);
        } else if (playButtonVisible) {
            PlayAnimator.start(this, playStateView);
        }
        // Stops the music panel's own preview so two players are not heard at once.
        if (musicFragment != null && musicFragment.isPlaying()) {
            musicFragment.stopPlayback();
        }
    }

    /**
     * Mirror of resumePlayback. It pauses if needed and puts the play icon back in the same place,
     * making the big icon visible again when that is allowed.
     */
    public void pausePlayback() {
        if (playbackView.isPlaying()) {
            playbackView.pause();
        }
        int id = landscape || spMode ? 0 : tabGroup.getCheckedRadioButtonId();
        if (id == R.id.rb_word) {
            subtitleController.setPlayIcon(R.drawable.edit_music_play);
        } else if (id == R.id.rb_special) {
            specialController.setPlayIcon(R.drawable.edit_music_play);
        } else {
            playStateView.clearAnimation();
            playStateView.setImageResource(R.drawable.btn_play);
            if (playButtonVisible) {
                playStateView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Moves the player and keeps both progress widgets and the portrait time label in step with
     * it.
     */
    public void seekPlayback(int position) {
        playbackView.seekTo(position);
        seekBar.setProgress(position);
        progressView.setValue(position);
        if (!landscape) {
            currentTimeView.setText(formatTime(position));
        }
    }

    /**
     * Returns the playback position, not the length, and 0 when the player is gone;
     * getPlaybackDuration gives the length.
     */
    public int getDuration() {
        if (null != playbackView) {
            return playbackView.getPosition();
        }
        return 0;
    }

    /**
     * Stops playback and rewinds the display, clearing the position onResume would restore. The
     * two tab tests are separate, so with the subtitle tab checked both the subtitle icon and the
     * big play icon are reset.
     */
    public void resetPlayer() {
        playbackView.stop();
        seekBar.setProgress(0);
        lastPlaybackPosition = -1;
        if (!landscape && !spMode) {
            if (tabGroup.getCheckedRadioButtonId() == R.id.rb_word) {
                subtitleController.setPlayIcon(R.drawable.edit_music_play);
            }
            if (tabGroup.getCheckedRadioButtonId() == R.id.rb_special) {
                specialController.setPlayIcon(R.drawable.edit_music_play);
            } else {
                playStateView.clearAnimation();
                playStateView.setImageResource(R.drawable.btn_play);
                if (playButtonVisible) {
                    playStateView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public boolean isPlaying() {
        return null != playbackView && playbackView.isPlaying();
    }

    /**
     * Starts playback so the filter can be seen, then copies the static selection from whichever
     * filter fragment exists. FilterFragment wins when both exist. While FilterFragment is open as
     * an editor (header hidden), its pick waits for confirm, and back reapplies previewEffect.
     */
    public void onStyleSelected(int effect) {
        if (playbackView != null) {
            if (!playbackView.isPlaying()) {
                resumePlayback();
            }
            playbackView.setPreviewEffect(effect);
        }
        if (null != specialFilterFragment) {
            previewEffect = SpecialFilterFragment.selectedFilter;
        }
        if (null != filterFragment && headerVisible) {
            previewEffect = FilterFragment.selectedFilter;
        }
    }

    public int getPlaybackDuration() {
        return playbackView.getDuration();
    }

    /**
     * Registry that playbackListener calls for start, progress and end.
     */
    public void addExportListener(EditorPlayer.ExportListener listener) {
        playbackListeners.append(listener.hashCode(), listener);
    }

    public void removeExportListener(EditorPlayer.ExportListener listener) {
        playbackListeners.remove(listener.hashCode());
    }

    /**
     * Clips only. It is a copy of the Intent list, so transitions appended to mediaList never
     * reach it.
     */
    public List<ImageObject> getImageList() {
        return imageObjects;
    }

    public void play() {
        resumePlayback();
    }

    public void pause() {
        pausePlayback();
    }

    public void seekTo(int time) {
        seekPlayback(time);
    }

    public void refresh() {
        reloadMedia(false);
    }

    /**
     * Same value as getDuration: the current position.
     */
    public int getCurrentPosition() {
        return getDuration();
    }

    /**
     * Plays list instead of the collected media, as reloadMedia(false, list) does.
     */
    public void setMediaList(boolean optimizeGopOrder, List<MediaObject> list) {
        reloadMedia(false, list);
    }

    private boolean playOnReady = false;

    /**
     * With true, playback starts each time the player has prepared.
     */
    public void setPlayOnReady(boolean playOnReady) {
        this.playOnReady = playOnReady;
    }

    /**
     * False while startExport applies subtitles or effects, until MSG_EFFECTS_APPLIED.
     */
    public boolean isReady() {
        return playbackReady;
    }

    /**
     * Releases the preview's player and its media; onDestroy releases it again harmlessly.
     */
    public void release() {
        if (null != playbackView) {
            playbackView.release();
        }
    }

    /**
     * The engine plays sound on or off only, so 0 mutes and any other volume plays.
     */
    public void setVolume(int volume) {
        playbackView.setMute(volume <= 0);
    }

    /**
     * Locks or unlocks the progress track; a locked track is hidden.
     */
    public void setEditingEnabled(boolean enabled) {
        progressView.setTrackEnabled(enabled);
    }

    /**
     * Locked means the progress view is not visible. switchMenu and clickView hide the view
     * whenever an editor hides the play button.
     */
    public boolean isLocked() {
        return progressView.getVisibility() != View.VISIBLE;
    }

    /**
     * Only one theme layer is held. register replaces the previous one, and unregister ignores a
     * layer that is not the current one.
     */
    private EditorPlayer.ThemeLayer themeLayer;

    public void register(EditorPlayer.ThemeLayer layer) {
        themeLayer = layer;
    }

    public void unregister(EditorPlayer.ThemeLayer layer) {
        if (themeLayer == layer) {
            // A title mark left on the track would open the editor of a theme panel that is gone.
            layer.clearHighlight();
            themeLayer = null;
        }
    }

    /**
     * Sets the play icons to what the player is doing, e.g. after the theme title editor closes.
     */
    public void refreshPlayState() {
        if (isPlaying()) {
            resumePlayback();
        } else {
            pausePlayback();
        }
    }

    /**
     * Returns 0 for an empty mediaList.
     */
    private int totalMediaDuration() {
        int totalDuration = 0;
        for (int i = 0; i < mediaList.size(); i++) {
            totalDuration += mediaList.get(i).getDuration();
        }
        return totalDuration;
    }

    /**
     * Despite its name, this applies a subtitle edit (customSubtitle true) or an effect edit.
     * playbackReady stays false until MSG_EFFECTS_APPLIED, which holds back playback in showMusic.
     * When embedded, the result goes straight to export (export true) or back to the caller.
     * Otherwise the handler restores the panels and reloads.
     */
    private void startExport(boolean customSubtitle, final boolean export) {
        playbackReady = false;
        resetPlayer();
        ToastUtils.showLoading(VideoEditActivity.this, getString(R.string.isloading), false, null).show();
        // Kept on while the controller renders; MSG_EFFECTS_APPLIED clears it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (customSubtitle) {
            subtitleController.applySubtitles(playbackView.getVideoWidth(), playbackView.getVideoHeight(), new SubtitleCallback() {
                @Override
                public void onResult(ArrayList<SubtitleEffectsObject> subtitles) {
                    EditorTimeline.getInstance().setSubtitles(subtitles);
                    if (embedded) {
                        if (export) {
                            ToastUtils.dismissLoading();
                            startExporting();
                        } else {
                            finishWithResult(false);
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_EFFECTS_APPLIED);
                    }
                }
            });
        } else {
            specialController.showWordPreview(playbackView.getVideoWidth(), playbackView.getVideoHeight(), new ResultCallback() {
                @Override
                public void onResult(ArrayList<SpecialInfo> effects) {
                    EditorTimeline.getInstance().setEffects(effects);
                    if (embedded) {
                        if (export) {
                            ToastUtils.dismissLoading();
                            startExporting();
                        } else {
                            finishWithResult(false);
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_EFFECTS_APPLIED);
                    }
                }
            });
        }
    }

    /**
     * Returns the landscape screen to its root menu. The play button, header, progress track and
     * export label come back, the bottom-bar buttons revert to the back button only, and the menu
     * fragment is swapped out.
     */
    private void showPanelAfterBack() {
        playButtonVisible = true;
        headerVisible = true;
        progressView.setTrackEnabled(true);
        progressView.setVisibility(View.VISIBLE);
        releaseView.setVisibility(View.VISIBLE);
        showBackButton();
        showRootMenu();
    }

    /**
     * Back closes the innermost open thing first. That is full screen; then, in embedded use, the
     * editors or the quit dialog; in landscape, the panel named by clickState or audioMode; in
     * portrait, the back stack, doodle, editors and the checked tab. Only when nothing is open
     * does it finish with a result (wizard) or ask whether to quit.
     */
    @Override
    public void onBackPressed() {
        // 全屏时候
        if (fullScreen) {
            setFullScreen(false);
            return;
        }
        if (embedded) {
            if (subtitleController != null && subtitleController.isActive()) {
                // Only a result of 1 proceeds; otherwise the controller keeps handling back
                // itself.
                if (subtitleController.checkPendingChanges() == 1) {
                    if (uiConfiguration.enableWizard) {
                        finishWithResult(false);
                        return;
                    }
                    onCreateDialog(DIALOG_QUIT).show();
                }
                return;
            }
            if (specialController != null && specialController.isActive()) {
                if (specialController.checkPendingChanges() == 1) {
                    if (uiConfiguration.enableWizard) {
                        finishWithResult(false);
                        return;
                    }
                    onCreateDialog(DIALOG_QUIT).show();
                }
                return;
            }
            if (uiConfiguration.enableWizard) {
                finishWithResult(false);
                return;
            }
            onCreateDialog(DIALOG_QUIT).show();
            return;
        }
        if (landscape) {
            // Leaving MV rewinds the player and returns to the root menu.
            if (clickState == CLICK_MV) {
                clickState = 0;
                resetPlayer();
                showPanelAfterBack();
                headerVisible = true;
                releaseView.setVisibility(View.VISIBLE);
                return;
            }
            // A title editor opened from the music panel closes first, asking when it has changes.
            // Otherwise saveMusicEdit(false) decides whether the local panel may close, and the
            // cloud panel closes.
            if (clickState == CLICK_MUSIC) {
                clickState = 0;
                if (titleOpen && titleFragment != null) {
                    resetPlayer();
                    if (titleFragment.hasChanges()) {
                        confirmCancelFilter();
                    } else {
                        titleOpen = false;
                        restoreLastTab();
                    }
                } else if (musicFragment != null && musicFragment.saveMusicEdit(false)) {
                    showPanelAfterBack();
                    releaseView.setVisibility(View.VISIBLE);
                } else if (cloudMusicFragment != null) {
                    showPanelAfterBack();
                    releaseView.setVisibility(View.VISIBLE);
                }
                headerVisible = true;
                return;
            }
            // audioMode is only set in the branches that create audioFragment, so it is non-null
            // here. Unsaved dubbing asks first; otherwise the panel restores its state and
            // resumes, and the panel closes with its side views.
            if (audioMode) {
                if (audioFragment != null && audioFragment.hasChanges()) {
                    confirmCancelChanges();
                } else {
                    audioFragment.restoreAndPlay();
                    audioMode = false;
                    showPanelAfterBack();
                    centerTimeView.setVisibility(View.GONE);
                    hideView(R.id.rightViewAudio);
                    audioFragment.setVolumeVisible(false);
                    findViewById(R.id.llAudioFactor).setVisibility(View.GONE);
                }
                return;
            }
            // Back in an editor confirms its pending result when the controller reports 1; other
            // results leave the editor open.
            if (subtitleController != null && subtitleController.isActive()) {
                if (subtitleController.checkPendingChanges() == 1) {
                    subtitleCallback.onConfirm();
                    hideView(R.id.rightViewSubtitle);
                }
                return;
            }
            if (specialController != null && specialController.isActive()) {
                if (specialController.checkPendingChanges() == 1) {
                    specialCallback.onConfirm();
                    hideView(R.id.rightViewSpecial);
                }
                return;
            }
            // Backing out of a filter preview restores the committed previewEffect in both the
            // player and the grid.
            if (clickState == CLICK_FILTER) {
                clickState = 0;
                showPanelAfterBack();
                setVisible(R.id.hsvFliter, false);
                playbackView.setPreviewEffect(previewEffect);
                filterFragment.updateSelection(previewEffect);
                return;
            }
        } else if (!spMode) {
            // A back-stack entry, such as the theme title editor that rectCallback opens, is
            // popped first.
            if (getSupportFragmentManager().popBackStackImmediate()) {
                return;
            }
            if (doodleFragment != null && doodleFragment.isActive()) {
                doodleFragment.cancelEdit();
                return;
            }
            if (subtitleController != null && subtitleController.isActive()) {
                if (subtitleController.checkPendingChanges() == 1) {
                    subtitleCallback.onConfirm();
                }
                return;
            }
            if (specialController != null && specialController.isActive()) {
                if (specialController.checkPendingChanges() == 1) {
                    specialCallback.onConfirm();
                }
                return;
            }
            if (null == tabGroup) {
                return;
            }
            int checkedId = tabGroup.getCheckedRadioButtonId();
            // The filter tab opens a full editor only when music is shown and the layout is not
            // type 2. Back then discards the preview, as in landscape.
            if (checkedId == R.id.rb_filter && !musicEnabled && uiConfiguration.filterLayoutTpye != 2) {
                restoreLastTab();
                playbackView.setPreviewEffect(previewEffect);
                filterFragment.updateSelection(previewEffect);
                return;
            }
            if (checkedId == R.id.rb_music) {
                if (titleOpen && titleFragment != null) {
                    resetPlayer();
                    if (titleFragment.hasChanges()) {
                        confirmCancelFilter();
                    } else {
                        titleOpen = false;
                        restoreLastTab();
                    }
                    return;
                }
                // A true result from saveMusicEdit(false) consumes back; false falls through to
                // the dubbing and quit checks below.
                if (musicFragment != null && musicFragment.saveMusicEdit(false)) {
                    return;
                }
            } else if (checkedId == R.id.rb_transition) {
                // The transition editor's changes are cancelled before the tab returns.
                if (null != transitionFragment) {
                    transitionFragment.cancelEdit();
                }
                restoreLastTab();
                return;
            }
            if (audioMode) {
                if (audioFragment != null && audioFragment.hasChanges()) {
                    confirmCancelChanges();
                } else {
                    audioFragment.restoreAndPlay();
                    audioMode = false;
                    audioFragment.setVolumeVisible(false);
                    findViewById(R.id.llAudioFactor).setVisibility(View.GONE);
                    restoreLastTab();
                }
                return;
            }
            if (tabGroup.getCheckedRadioButtonId() == R.id.rb_transition) {
                restoreLastTab();
                return;
            }
        }
        // With the wizard on and part edit shown (partEditEnabled false), back hands the current
        // media back to the caller without a dialog.
        if (uiConfiguration.enableWizard && !partEditEnabled) {
            finishWithResult(false);
            return;
        }
        // Resets the timeline zoom to the value layoutPreview derived from the video size.
        EditorTimeline.getInstance().setScale(EditorTimeline.defaultScale);
        onCreateDialog(DIALOG_QUIT).show();
    }

    /**
     * Sends one of two results: the export path after a wizard export, or the edited lists so the
     * caller can continue.
     */
    private void finishWithResult(boolean withExportPath) {
        if (withExportPath) {
            Intent i = new Intent();
            // This key must match the one used in onSaveFinished and the one the caller reads.
            i.putExtra("\u7f16\u8f91\u8fd4\u56de\u5a92\u4f53\u5730\u5740", exportPath);
            setResult(RESULT_CANCELED, i);
            finish();
            return;
        }
        Intent intent = new Intent();
        // 转场不随媒体列表返回
        ArrayList<MediaObject> deletedObjects = new ArrayList<>();
        // Transitions are collected and removed after the loop, because removing them inside a
        // for-each over mediaList would throw ConcurrentModificationException.
        for (MediaObject obj : mediaList) {
            if (obj == null) {
                continue;
            }
            if (obj instanceof Transition) {
                deletedObjects.add(obj);
            }
            // refresh runs on every non-null entry, transitions included, before they are
            // removed.
            obj.refresh();
        }
        for (MediaObject obj : deletedObjects) {
            mediaList.remove(obj);
        }
        // Same extras as the part edit launch and onRetain, so each reader can rebuild the lists
        // with prepareMediaList.
        intent.putExtra("extra_additem_list", addItems);
        intent.putExtra("extra_media_list", mediaList);
        intent.putExtra("extra_mediaob_list", videoObs);
        intent.putExtra("edit_proportion_status", proportionStatus);
        intent.putExtra("extra_media_proportion", proportion);
        intent.putExtra("xpk_all_media_mute", allMediaMute);
        setResult(RESULT_OK, intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Real display height including system bars, read through reflection on
     * Display.getRealMetrics. Any failure yields 0, and initViews then falls back to the visible
     * height.
     */
    private int getRealScreenHeight() {
        int result = 0;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, displayMetrics);
            result = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean embedded = false;

    /**
     * Finds and wires the views for one of three layouts: the landscape side menu, the
     * special-mode portrait tabs, or the normal portrait tab bar. It then wires the parts all
     * layouts share: preview, progress view, seek bar, and the player with its listeners.
     */
    private void initViews() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        int realY = getRealScreenHeight();
        if (realY == 0) {
            realY = size.y;
        }
        // For example, a real size of 1080 x 1920 gives 0.5625; using the real height keeps the
        // system bars in the ratio.
        screenRatio = (float) size.x / realY;
        // For example, a 1920 x 1080 screen at 3x density gives (1920 - 390) / (1080 - 210) = 1530
        // / 870, about 1.76.
        previewAspect = (float) (size.x - CoreUtils.dpToPixel(130.0F)) / (size.y - CoreUtils.dpToPixel(70.0F));
        previewFrame = (PreviewFrameLayout) findViewById(R.id.rlPreviewLayout);
        // In landscape, each hidden feature's side button is removed, and the MV radio is hidden
        // the same way when MV is off.
        if (landscape) {
            if (musicEnabled) {
                setVisible(R.id.extbMusic, false);
            }
            if (voiceEnabled) {
                setVisible(R.id.extbAudio, false);
            }
            if (subtitleEnabled) {
                setVisible(R.id.extbSubtitle, false);
            }
            if (filterEnabled) {
                setVisible(R.id.extbFilter, false);
            }
            if (specialEnabled) {
                setVisible(R.id.extbSpecial, false);
            }
            if (partEditEnabled || uiConfiguration.enableWizard) {
                setVisible(R.id.extbPartedit, false);
            }
            if (hideMv) {
                setVisible(R.id.rb_mv, false);
            }

            centerTimeView = (TextView) findViewById(R.id.tvCenterTime);
            centerTimeView.setText("00:00");
            releaseView = (TextView) findViewById(R.id.tvRelease);
            releaseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onExportClicked();
                }
            });
            previewFrame.setAspectRatio(previewAspect);

            backButton = (ImageView) findViewById(R.id.public_menu_back);
            cancelButton = (ImageView) findViewById(R.id.public_menu_cancel);
            sureButton = (ImageView) findViewById(R.id.public_menu_sure);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            sureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onExportClicked();
                }
            });
            // Cancel reverts to the single back button, then lets onBackPressed close the open
            // panel.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBackButton();
                    onBackPressed();
                }
            });
        } else {
            titleView = (TextView) findViewById(R.id.title);
            if (spMode) {
                titleView.setText(R.string.editvideopriview);
                watermarkContainer = (RelativeLayout) findViewById(R.id.sp_rl_watermark_container);
                specialTabGroup = (RadioGroup) findViewById(R.id.sp_rg_bottom_menu);
                specialTabGroup.setVisibility(View.VISIBLE);
                findViewById(R.id.hsvBottomMenu).setVisibility(View.GONE);
                specialTabGroup.check(R.id.sp_rb_music);
                // The music tab is checked first, so the watermark panel starts hidden.
                hideWatermarkForMusic();
                RadioButton sp_rb_music = (RadioButton) findViewById(R.id.sp_rb_music);
                RadioButton sp_rb_filter = (RadioButton) findViewById(R.id.sp_rb_filter);
                RadioButton sp_rb_watermark = (RadioButton) findViewById(R.id.sp_rb_watermark);
                RadioButton sp_rb_partedit = (RadioButton) findViewById(R.id.sp_rb_partedit);
                sp_rb_music.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideWatermarkForMusic();
                    }
                });
                sp_rb_filter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideWatermarkForFilter();
                    }
                });
                sp_rb_watermark.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showWatermark();
                    }
                });
                sp_rb_partedit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPartEdit();
                    }
                });
                if (hideMv) {
                    setVisible(R.id.rb_mv, false);
                }
                // The RenderFlags voice switch removes both dubbing entries. Layout 2 removes the
                // tab and turns voice off for the music panel. Otherwise the tab shows while the
                // inline voice button stays hidden.
                if (RenderFlags.isVoiceEnabled()) {
                    setVisible(R.id.rb_audio, false);
                    setVisible(R.id.btnVoice, false);
                } else if (voiceLayoutType == 2) {
                    setVisible(R.id.rb_audio, false);
                    voiceAllowed = false;
                } else {
                    setVisible(R.id.rb_audio, true);
                    setVisible(R.id.btnVoice, false);
                }
            } else {
                titleView.setText(R.string.priview_title);
                tabGroup = (RadioGroup) findViewById(R.id.edit_groups);
                findViewById(R.id.rb_theme).setOnClickListener(tabClickListener);
                findViewById(R.id.rb_music).setOnClickListener(tabClickListener);
                findViewById(R.id.rb_audio).setOnClickListener(tabClickListener);
                findViewById(R.id.rb_word).setOnClickListener(tabClickListener);
                findViewById(R.id.rb_filter).setOnClickListener(tabClickListener);
                findViewById(R.id.rb_filter1).setOnClickListener(tabClickListener);
                findViewById(R.id.rb_special).setOnClickListener(tabClickListener);
                findViewById(R.id.rb_doodle).setOnClickListener(tabClickListener);
                findViewById(R.id.rb_transition).setOnClickListener(tabClickListener);
                findViewById(R.id.rb_partedit).setOnClickListener(tabClickListener);
                findViewById(R.id.rb_mv).setOnClickListener(tabClickListener);

                // Seven is the starting count of tabs that take part in spacing; each tab hidden
                // below takes one off.
                visibleTabCount = 7;

                if (hideMv) {
                    setVisible(R.id.rb_mv, false);
                    --visibleTabCount;
                }

                if (RenderFlags.isVoiceEnabled()) {
                    setVisible(R.id.rb_audio, false);
                    setVisible(R.id.btnVoice, false);
                    --visibleTabCount;
                } else if (voiceLayoutType == 2) {
                    setVisible(R.id.rb_audio, false);
                    --visibleTabCount;
                    voiceAllowed = false;
                } else {
                    setVisible(R.id.rb_audio, true);
                    setVisible(R.id.btnVoice, false);
                }

                // With music hidden, rb_filter1 replaces the music and filter tabs and the row
                // shrinks to 75 dp.
                if (musicEnabled) {
                    setVisible(R.id.rb_music, false);
                    setVisible(R.id.rb_filter, false);
                    setVisible(R.id.rb_filter1, true);
                    View linear = findViewById(R.id.llEditorGroups);
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) linear.getLayoutParams();
                    param.height = CoreUtils.dpToPixel(75.0F);
                    linear.setLayoutParams(param);
                    --visibleTabCount;
                } else if (uiConfiguration.soundTrackLayoutTpye == 2) {
                }

                if (subtitleEnabled) {
                    setVisible(R.id.rb_word, false);
                    --visibleTabCount;
                }

                if (filterEnabled) {
                    setVisible(R.id.rb_filter, false);
                    setVisible(R.id.rb_filter1, false);
                    --visibleTabCount;
                }

                if (specialEnabled) {
                    setVisible(R.id.rb_special, false);
                    --visibleTabCount;
                }
                // rb_word is measured as the typical tab width for the spacing formulas.
                findViewById(R.id.rb_word).measure(0, 0);
                final int bottomWidth = findViewById(R.id.rb_word).getMeasuredWidth();
                int padding = 0;
                if (partEditEnabled || uiConfiguration.enableWizard) {
                    setVisible(R.id.rb_partedit, false);
                    --visibleTabCount;
                    // Without part edit, the free width is split into visibleTabCount + 1 gaps.
                    // Example: on a 1080 px screen with 150 px tabs, 15 dp = 45 px and five tabs,
                    // (1080 - 195 * 5 - 45) / 6 = 10 px of left padding each.
                    padding = (size.x - (bottomWidth + CoreUtils.dpToPixel(15.0F)) * visibleTabCount - CoreUtils.dpToPixel(15.0F)) / (visibleTabCount + 1);
                    findViewById(R.id.rb_filter1).setPadding(padding, 0, 0, 0);
                    findViewById(R.id.rb_word).setPadding(padding, 0, 0, 0);
                    findViewById(R.id.rb_filter).setPadding(padding, 0, 0, 0);
                    findViewById(R.id.rb_special).setPadding(padding, 0, 0, 0);
                    findViewById(R.id.rb_music).setPadding(padding, 0, 0, 0);
                    findViewById(R.id.rb_audio).setPadding(padding, 0, 0, 0);
                    findViewById(R.id.rb_mv).setPadding(padding, 0, 0, 0);
                } else if (visibleTabCount < 6) {
                    findViewById(R.id.rb_partedit).measure(0, 0);
                    int partEditWidth = findViewById(R.id.rb_partedit).getMeasuredWidth();

                    padding = (size.x - (visibleTabCount - 1) * bottomWidth - partEditWidth - (visibleTabCount + 1) * CoreUtils.dpToPixel(15.0F)) / (visibleTabCount + 1);
                    findViewById(R.id.rb_filter1).setPadding(padding, 0, 0, 0);
                    findViewById(R.id.rb_word).setPadding(padding, 0, 0, 0);
                    findViewById(R.id.rb_music).setPadding(padding, 0, 0, 0);
                    findViewById(R.id.rb_audio).setPadding(padding, 0, 0, 0);
                    findViewById(R.id.rb_filter).setPadding(padding, 0, 0, 0);
                    findViewById(R.id.rb_special).setPadding(padding, 0, 0, 0);
                    findViewById(R.id.rb_partedit).setPadding(padding, 0, 0, 0);
                    findViewById(R.id.rb_mv).setPadding(padding, 0, 0, 0);
                }

                if (visibleTabCount == 1 && defaultTabId() != 0) {
                }
            }

            titleBar = (RelativeLayout) findViewById(R.id.titlebar_layout);

            leftButton = (ExtButton) findViewById(R.id.left);
            leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.public_menu_cancel, 0, 0, 0);
            leftButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            leftButton.setPadding(25, 0, 0, 0);
            rightButton = (ExtButton) findViewById(R.id.right);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(R.string.export);
            rightButton.setTextColor(getResources().getColor(R.color.main_orange));
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    stopAudioPreview();
                    onExportClicked();
                }
            });
            // The portrait preview uses the export aspect ratio, which onCreate forces to 1.0 on
            // unsupported devices.
            previewFrame.setAspectRatio(ExportFlags.aspectRatio);
            playerBottomMenu = (RotateRelativeLayout) findViewById(R.id.rlPlayerBottomMenu);
            currentTimeView = (TextView) findViewById(R.id.tvCurTime);
            playbackTimeViewA = (TextView) findViewById(R.id.tvTotalTime);
            // The current-time label takes the total label's measured width plus 5 dp, so it keeps
            // its width as the digits change.
            playbackTimeViewA.measure(0, 0);
            int width = playbackTimeViewA.getMeasuredWidth();
            currentTimeView.setWidth(width + CoreUtils.dpToPixel(5.0F));
            fullScreenButton = (ImageView) findViewById(R.id.ivFullScreen);
            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title bar's visibility tells whether full screen is on.
                    if (titleBar.getVisibility() == View.VISIBLE) {
                        setFullScreen(true);
                    } else {
                        setFullScreen(false);
                    }
                }
            });
        }
        previewLayout = (PreviewFrameLayout) findViewById(R.id.rlPreview);
        wordsContainer = (FrameLayout) findViewById(R.id.linear_words);

        musicContainer = (RelativeLayout) findViewById(R.id.rl_music_soundtrack_layout);

        progressView = (ProgressView) findViewById(R.id.progressView);
        progressView.setTrackEnabled(true);
        progressView.setOnProgressListener(progressCallback);
        progressView.setOnRectClickListener(rectCallback);
        updateTitleBar();
        playStateView = (ImageView) findViewById(R.id.ivPlayerState1);
        seekBar = (RdSeekBar) findViewById(R.id.sbEditor);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // Placeholder maximum until onPrepared sets the real duration.
        seekBar.setMax(100);
        lastPlaybackPosition = -1;
        playbackView = (EnhancePlaybackView) findViewById(R.id.epvPreview);
        playbackView.setPlaybackListener(playbackListener);// 进度监听，与时间轴同步
        // Taps on the preview toggle playback, unless an editor owns the player or has hidden the
        // play button.
        playbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subtitleController.isActive() || specialController.isActive()) {
                    return;
                }
                if (playButtonVisible) {
                    togglePlayback();
                }
            }
        });
        playbackView.setEventListener(new EnhanceVideoEditor.EventListener() {

            @Override
            public boolean onEvent(EnhanceVideoEditor e, int what, int arg1, Object obj) {
                // Engine event 2 shows the loading dialog and, the first time only, locks the
                // orientation the screen is in. Event 201 with an int array sets the seek bar's
                // range.
                if (what == 2) {
                    ToastUtils.showLoading(VideoEditActivity.this, getString(R.string.isloading), false, null);
                    if (orientationPending) {
                        fullscreenTicks = 10;
                        if (landscape) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        orientationPending = false;
                    }
                } else if (what == 201 && obj != null) {
                    int ratio[] = (int[]) obj;
                    seekBar.setRange(ratio);
                }
                return false;
            }
        });

        drawingView = (DrawingView) findViewById(R.id.pv_video_edit_drawing_view);
    }

    private CloudMusicFragment.MusicSelectListener cloudListener = new CloudMusicFragment.MusicSelectListener() {
        public void onOriginalSoundEnabled(boolean enabled) {
            // Both branches set allMediaMute and push factor 100 (on) or 0 (off) to every video
            // clip in mediaList and videoObs. They then reload so the player picks up the new
            // volumes, and resume playback.
            if (enabled) {
                allMediaMute = false;
                for (MediaObject object : mediaList) {
                    if (object instanceof VideoObject) {
                        ((VideoObject) object).setFactor(allMediaMute ? 0 : 100);
                    }
                }
                if (videoObs != null) {
                    for (VideoOb ob : videoObs) {
                        if (ob.mediaObject instanceof VideoObject) {
                            ((VideoObject) ob.mediaObject).setFactor(allMediaMute ? 0 : 100);
                        }
                    }
                }
                reloadMedia(false);
                resumePlayback();
            } else {
                allMediaMute = true;
                for (MediaObject object : mediaList) {
                    if (object instanceof VideoObject) {
                        ((VideoObject) object).setFactor(allMediaMute ? 0 : 100);
                    }
                }
                if (videoObs != null) {
                    for (VideoOb ob : videoObs) {
                        if (ob.mediaObject instanceof VideoObject) {
                            ((VideoObject) ob.mediaObject).setFactor(allMediaMute ? 0 : 100);
                        }
                    }
                }
                reloadMedia(false);
                resumePlayback();
            }
        }

        // Landscape clears clickState so that clickView accepts the click; portrait sends the
        // click through the tab listener.
        public void onMenuClicked(View view) {
            if (landscape) {
                clickState = 0;
                clickView(view);
            } else {
                tabClickListener.onClick(view);
            }
        }
    };
    private SpecialFilterFragment specialFilterFragment;
    private RelativeLayout watermarkContainer;
    /**
     * Length from the last onPrepared.
     */
    private int playbackDuration;

    /**
     * Special-mode entry to part edit. Transitions are stripped from mediaList, and
     * onActivityResult rebuilds them. The lists go out as extras, and the answer comes back under
     * REQUEST_STEP.
     */
    private void openPartEdit() {
        resetPlayer();
        Intent intent = new Intent(this, EditPreviewActivity.class);
        ArrayList<MediaObject> deletedObjects = new ArrayList<>();
        for (MediaObject obj : mediaList) {
            if (obj == null) {
                continue;
            }
            if (obj instanceof Transition) {
                deletedObjects.add(obj);
            }
            obj.refresh();
        }
        for (MediaObject obj : deletedObjects) {
            mediaList.remove(obj);
        }
        intent.putExtra("extra_additem_list", addItems);
        intent.putExtra("extra_media_list", mediaList);
        intent.putExtra("extra_media_proportion", proportion);
        intent.putExtra("extra_mediaob_list", videoObs);
        intent.putExtra("edit_proportion_status", proportionStatus);
        intent.putExtra("xpk_all_media_mute", allMediaMute);
        startActivityForResult(intent, REQUEST_STEP);
        overridePendingTransition(0, 0);
    }

    private void showWatermark() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_out);
        watermarkContainer.setVisibility(View.VISIBLE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                watermarkContainer.setVisibility(View.VISIBLE);
                Animation slideIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.editor_preview_slide_in);
                watermarkContainer.startAnimation(slideIn);
            }
        });
    }

    /**
     * Slides the watermark panel out only when it is showing, and hides it when the slide ends.
     * The listener is attached after startAnimation; the animation starts on the next draw, so its
     * end still reaches the listener.
     */
    private void hideWatermarkForFilter() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_out);
        if (watermarkContainer.getVisibility() == View.VISIBLE) {
            watermarkContainer.startAnimation(animation);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                watermarkContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same steps as hideWatermarkForFilter, used when the music tab is picked.
     */
    private void hideWatermarkForMusic() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_out);
        if (watermarkContainer.getVisibility() == View.VISIBLE) {
            watermarkContainer.startAnimation(animation);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                watermarkContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Full screen hides the title bar and menu, sets the system UI flags, and sizes the preview to
     * the screen in the video's orientation; fullscreenTicks 10 holds that orientation. Leaving
     * restores the bars and the export aspect, and restarts the countdown that applies the
     * configured orientation again.
     */
    private void setFullScreen(boolean full) {
        if (full) {
            titleBar.setVisibility(View.GONE);
            if (CoreUtils.hasIceCreamSandwich()) {
                rootContent.setSystemUiVisibility(5894);
            }
            findViewById(R.id.rlEditorMenuAndSubLayout).setVisibility(View.GONE);
            menuTick = 0;
            fullscreenTicks = 10;
            fullScreen = true;
            // A wide video turns the device: the aspect becomes 1 / screenRatio, e.g. 1 / 0.5625 =
            // 1.7778. orientationChanging keeps onConfigurationChanged from recreating.
            if (playbackView.getWidth() > playbackView.getHeight()) {
                previewFrame.setAspectRatio(1.0F / screenRatio);
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    orientationChanging = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else {
                previewFrame.setAspectRatio(screenRatio);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            fullScreenButton.setBackgroundResource(R.drawable.edit_intercept_revert);
        } else {
            titleBar.setVisibility(View.VISIBLE);
            if (CoreUtils.hasIceCreamSandwich()) {
                rootContent.setSystemUiVisibility(1024);
            }
            findViewById(R.id.rlEditorMenuAndSubLayout).setVisibility(View.VISIBLE);
            menuTick = 0;
            fullscreenTicks = 0;
            fullScreen = false;
            previewFrame.setAspectRatio(ExportFlags.aspectRatio);
            // Only a landscape request is undone here, again flagged for onConfigurationChanged.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                orientationChanging = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            startOrientationTimer();
            fullScreenButton.setBackgroundResource(R.drawable.edit_intercept_fullscreen);
        }
    }

    /** 计数到 4 时恢复配置的屏幕方向 */
    private void startOrientationTimer() {
        // The task and Timer are made once and then tick every 500 ms until onDestroy cancels
        // them; later calls only restart the count through fullscreenTicks. The task runs on the
        // timer thread.
        if (fullscreenTask == null) {
            fullscreenTask = new TimerTask() {
                @Override
                public void run() {
                    fullscreenTicks = fullscreenTicks + 1;
                    if (fullscreenTicks == 4) {
                        // orientationMode values 1 and 2 are the Configuration orientation values
                        // that onCreate compares against.
                        if (orientationMode == 1) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else if (orientationMode == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
                        }
                    }
                }
            };
        }
        if (hideMenuTimer == null) {
            hideMenuTimer = new Timer();
            hideMenuTimer.schedule(fullscreenTask, 0L, 500L);
        }
    }

    /**
     * Player callbacks. Preparation lays out the preview and notifies listeners. Progress keeps
     * every widget, listener and the theme layer in step. Completion rewinds unless an editor owns
     * the player.
     */
    private EnhancePlaybackView.PlaybackListener playbackListener = new EnhancePlaybackView.PlaybackListener() {
        // firstPrepare limits the filter re-apply to the first prepare; firstLayout lets only the
        // first layout pick a default tab.
        private boolean firstPrepare = true;
        private boolean firstLayout = true;

        public void onPrepared(EnhancePlaybackView view) {
            playbackDuration = view.getDuration();
            // A reload with keepVolume keeps the timeline's playhead; other reloads set it to the
            // new duration.
            if (!keepVolume) {
                EditorTimeline.getInstance().setPlayhead(playbackDuration);
            }
            if (firstPrepare && previewEffect != 0) {
                playbackView.setPreviewEffect(previewEffect);
                firstPrepare = false;
            }
            progressView.setMaxValue(playbackDuration);
            ToastUtils.dismissLoading();
            // With the header up, the countdown restarts and applies the configured orientation
            // again.
            if (headerVisible) {
                fullscreenTicks = 0;
                startOrientationTimer();
            }
            setText(R.id.tvEditorDuration, formatTime(playbackView.getDuration()));
            if (!landscape) {
                playbackTimeViewA.setText(formatTime(playbackView.getDuration()));
            }
            seekBar.setMax(playbackView.getDuration());
            int size = playbackListeners.size();
            for (int i = 0; i < size; i++) {
                playbackListeners.valueAt(i).onStart();
            }
            if (playOnReady) {
                resumePlayback();
            }
            // Runs only after a new media set arrives, at start or with a part edit result. The
            // preview takes the video's shape. The very first layout selects a default tab, while
            // later layouts only hide the theme tab.
            if (needsReload) {
                layoutPreview(view.getVideoWidth(), view.getVideoHeight());
                needsReload = false;
                showDefaultTab(firstLayout);
                firstLayout = false;
            }
        }

        public boolean onError(EnhancePlaybackView view, int what, int extra) {
            ToastUtils.dismissLoading();
            ErrorToast.show(VideoEditActivity.this, R.string.preview_error);
            return false;
        }

        public void onCompletion(EnhancePlaybackView view) {
            // The subtitle, effect and dubbing editors keep their own position at the end;
            // elsewhere the player rewinds and shows play. Listeners hear onEnd either way.
            if (!subtitleController.isActive() && !specialController.isActive()
                    && !(currentFragment instanceof AudioEditFragment)) {
                playStateView.setImageResource(R.drawable.btn_play);
                if (playButtonVisible) {
                    playStateView.setVisibility(View.VISIBLE);
                }
                seekPlayback(0);
            }
            for (int i = 0; i < playbackListeners.size(); i++) {
                playbackListeners.valueAt(i).onEnd();
            }
        }

        // Besides updating the widgets, this records the position for onResume.
        public void onProgress(EnhancePlaybackView view, int position) {
            progressView.setValue(position);
            seekBar.setProgress(position);
            lastPlaybackPosition = position;
            if (!landscape) {
                currentTimeView.setText(formatTime(position));
            }
            for (int i = 0; i < playbackListeners.size(); i++) {
                playbackListeners.valueAt(i).onProgress(position, view.getDuration());
            }
            // The theme layer marks the title shown now; a tap on the mark opens its editor.
            if (null != themeLayer) {
                themeLayer.onTouchAt(position, view.getDuration());
            }
        }
    };

    /**
     * Drag on the progress track. Playback pauses at touch down, follows the finger, and resumes
     * at release if it was playing, except on the theme tab.
     */
    private final ProgressView.OnProgressListener progressCallback = new ProgressView.OnProgressListener() {
        boolean wasPlaying = false;

        public void onStartTrack() {
            wasPlaying = isPlaying();
            if (wasPlaying) {
                pausePlayback();
            }
        }

        public void onValueChanged(int progress) {
            seekPlayback(progress);
            // Sends the position through onProgress again so listeners and the theme layer follow
            // the drag while paused.
            playbackListener.onProgress(playbackView, getDuration());
        }

        public void onStopTrack() {
            if (wasPlaying && !isThemeSelected()) {
                resumePlayback();
            }
        }

        public void onSingleTap() {
            togglePlayback();
        }

        public void onOffsetChanged(int progress) {
        }
    };

    /**
     * A tap on a marked title in the theme layer opens the theme title at the current position in
     * ThemeTitleEditorFragment, over the tapped rectangle.
     */
    private final ProgressView.OnRectClickListener rectCallback = new ProgressView.OnRectClickListener() {
        public void onRectClick(View view, Rect rect) {
            ThemeTitles.TitleInfo title = themeFragment.getTitleInfo(getDuration());
            if (title != null) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int titleBarHeight = findViewById(R.id.titlebar_layout).getMeasuredHeight();
                // Moves the rectangle from view coordinates into the content area below the title
                // bar. For example, a view at screen y 300 under a 120 px title bar shifts it down
                // by 180.
                rect.offset(location[0], location[1] - titleBarHeight);
                ThemeTitleEditorFragment fragment = ThemeTitleEditorFragment.show(getSupportFragmentManager(), rect);
                // Text scales by the preview width over TitleManager.defaultWidth.
                fragment.setTextScale((float) view.getWidth() / TitleManager.defaultWidth);
                fragment.setTitleInfo(title);
                showEditButtons();
            }
        }
    };

    /**
     * Only the portrait tab bar has a theme tab, so the other layouts answer false.
     */
    protected boolean isThemeSelected() {
        if (landscape) {
            return false;
        }
        if (spMode) {
            return false;
        }
        return tabGroup.getCheckedRadioButtonId() == R.id.rb_theme;
    }

    /**
     * Landscape toggles at once. Portrait toggles only while the bottom menu shows; the first tap
     * on a hidden menu just shows it and starts the hide timer. Each portrait tap resets menuTick.
     */
    private void togglePlayback() {
        if (landscape) {
            if (isPlaying()) {
                pausePlayback();
                // Pushes the paused position so the theme layer marks the title at that frame.
                if (isThemeSelected()) {
                    playbackListener.onProgress(playbackView, getDuration());
                }
            } else {
                resumePlayback();
            }
        } else {
            if (playerBottomMenu.getVisibility() == View.VISIBLE) {
                if (isPlaying()) {
                    pausePlayback();
                    if (isThemeSelected()) {
                        playbackListener.onProgress(playbackView, getDuration());
                    }
                } else {
                    resumePlayback();
                }
            } else {
                // One task and one timer, created on first use and kept running. MSG_HIDE_MENU is
                // posted on every tick past 8 until a tap resets menuTick.
                if (playTask == null) {
                    playTask = new TimerTask() {
                        @Override
                        public void run() {
                            menuTick = menuTick + 1;
                            if (menuTick > 8) {
                                handler.sendEmptyMessage(MSG_HIDE_MENU);
                            }
                        }
                    };
                }
                if (playTimer == null) {
                    playTimer = new Timer();
                    playTimer.schedule(playTask, 0L, 500L);
                }
            }
            menuTick = 0;
            playerBottomMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the theme tab on every call. With select, the first tab is chosen. Embedded use takes
     * defaultTabId; otherwise MV when shown, rb_filter1 when music is hidden, and rb_music in the
     * remaining case. With both music and filter hidden, no tab is checked and the placeholder
     * shows.
     */
    protected void showDefaultTab(boolean select) {
        setVisible(R.id.rb_theme, false);
        if (select && !landscape) {
            if (spMode) {
                specialTabGroup.check(R.id.sp_rb_music);
                hideWatermarkForMusic();
            } else {
                if (embedded) {
                    int id = defaultTabId();
                    tabGroup.check(id);
                    switchMenu(id);
                    return;
                }
                if (!hideMv) {
                    tabGroup.check(R.id.rb_mv);
                    switchMenu(R.id.rb_mv);
                } else {
                    if (musicEnabled && filterEnabled) {
                        tabGroup.check(-1);
                        switchMenu(NO_MENU_ID);
                        return;
                    }
                    if (musicEnabled) {
                        tabGroup.check(R.id.rb_filter1);
                        switchMenu(R.id.rb_filter1);
                    } else {
                        tabGroup.check(R.id.rb_music);
                        switchMenu(R.id.rb_music);
                    }
                }
            }
        }
    }

    /**
     * First of dubbing, subtitle and effect whose RenderFlags switch is off, or 0 when all are on.
     */
    private int defaultTabId() {
        int id = 0;
        if (!RenderFlags.isVoiceEnabled()) {
            id = R.id.rb_audio;
        } else if (!RenderFlags.isSubtitleEnabled()) {
            id = R.id.rb_word;
        } else if (!RenderFlags.isShowMarkers()) {
            id = R.id.rb_special;
        }
        return id;
    }

    /**
     * Checks lastTabId again and reopens its panel, or the placeholder when music and filter are
     * both hidden. It then lets the countdown apply the configured orientation again. Special mode
     * has no tab group, so nothing happens there.
     */
    private void restoreLastTab() {
        if (!spMode) {
            if (musicEnabled && filterEnabled) {
                switchMenu(NO_MENU_ID);
                tabGroup.check(-1);
            } else {
                tabGroup.check(lastTabId);
                switchMenu(lastTabId);
            }
            fullscreenTicks = 0;
            startOrientationTimer();
        }
    }

    /**
     * False between startExport and MSG_EFFECTS_APPLIED while an edit is rendered.
     */
    private boolean playbackReady = true;

    /**
     * Opens the cloud panel for layout type 2, otherwise the local music panel with its container
     * and volume panel. keepPosition is false when returning from a full-screen editor, which
     * rewinds to 0. Both play and seek wait for playbackReady.
     */
    private void showMusic(boolean keepPosition, String tag) {
        hideFactorView();
        updateTitleBar();
        progressView.setTrackEnabled(true);
        String title = getString(R.string.music);
        trackEvent("enterMusic", title);
        titleView.setText(title);
        if (uiConfiguration.soundTrackLayoutTpye == 2) {
            if (null == cloudMusicFragment) {
                cloudMusicFragment = new CloudMusicFragment();
                cloudMusicFragment.init(trailer, uiConfiguration.musicUrl, voiceLayoutType, cloudListener, uiConfiguration.cloudMusicUrl);
            }
            showFragment(cloudMusicFragment, true);
        } else {
            if (musicFragment == null) {
                musicFragment = new MusicEditFragment(hideMv, voiceAllowed);
                musicFragment.setRootView2((View) musicContainer);
                LinearLayout factorLayout = (LinearLayout) findViewById(R.id.llMusicFactor);
                musicFragment.setFactorPanel(factorLayout);
                musicFragment.setEditCallback(musicCallback);
            }
            showFragment(musicFragment, true);
        }
        if (!isPlaying() && playbackReady) {
            resumePlayback();
        }
        if (!keepPosition && playbackReady) {
            seekPlayback(0);
        }
    }

    /**
     * Same steps as showMusic, without the playbackReady check.
     */
    private void showTheme(boolean keepPosition, String tag) {
        updateTitleBar();
        String title = getString(R.string.theme);
        trackEvent("enterTheme", title);
        if (themeFragment == null) {
            themeFragment = new ThemeFragment();
        }
        showFragment(themeFragment, true);
        if (!isPlaying()) {
            resumePlayback();
        }
        if (!keepPosition) {
            seekPlayback(0);
        }
        titleView.setText(title);
    }

    /**
     * The MV panel is built once with the configured URL; otherwise this works like showTheme.
     */
    private void showMv(boolean keepPosition, String tag) {
        updateTitleBar();
        String title = getString(R.string.mv);
        trackEvent("enterMV", title);
        if (mvFragment == null) {
            mvFragment = new MvFragment(uiConfiguration.mvUrl, true);
        }
        showFragment(mvFragment, true);
        if (!isPlaying()) {
            resumePlayback();
        }
        if (!keepPosition) {
            seekPlayback(0);
        }
        titleView.setText(title);
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int id = view.getId();
            switchMenu(id);
        }
    };
    /**
     * 15 stands for no tab: the placeholder panel with nothing checked. The value -1, set by the
     * editor branches, means the id is not recorded in lastTabId.
     */
    private final int NO_MENU_ID = 15;
    /**
     * False when dubbing is configured off; passed to the music panel when it is built.
     */
    private boolean voiceAllowed = true;

    /**
     * Opens the panel for a tab id. Every call first resets the header, play button, progress
     * track and export button. Each branch then shows either an inline panel under the tab row or
     * a full-screen editor. A full-screen editor hides the header and sets id to -1, so lastTabId
     * keeps pointing at the inline tab to return to.
     */
    private void switchMenu(int id) {
        // checked is the radio state at call time; for ids that are not radio buttons, such as
        // btnVoice, it stays false.
        boolean checked = false;
        // Saved before the reset; false means the call comes from a full-screen editor.
        boolean wasHeaderVisible = this.headerVisible;
        if (id != -1 && id != NO_MENU_ID) {
            View view = findViewById(id);
            RadioButton button = null;
            if (null != view && view instanceof RadioButton) {
                button = (RadioButton) view;
            }
            if (button != null) {
                checked = button.isChecked();
            }
        }
        // Inline panels that do not need the orientation held set this back to 0 below.
        fullscreenTicks = 10;
        headerVisible = true;
        audioMode = false;
        playButtonVisible = true;
        progressView.setTrackEnabled(true);
        progressView.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        String tag = "kong";
        if (id == NO_MENU_ID) {
            fullscreenTicks = 0;
            getString(R.string.priview_title);
            if (placeholderFragment == null) {
                placeholderFragment = new PlaceholderFragment();
            }
            showFragment(placeholderFragment, true);
            updateTitleBar();
        } else if (id == R.id.rb_music) {
            fullscreenTicks = 0;
            showMusic(wasHeaderVisible, tag);
        } else if (id == R.id.rb_theme) {
            showTheme(wasHeaderVisible, tag);
        } else if (id == R.id.rb_mv) {
            showMv(wasHeaderVisible, tag);
        } else {
            showEditButtons();
            if (id == R.id.rb_audio || id == R.id.btnVoice || id == R.id.btnVoice2) {
                String title = getString(R.string.audio);
                // Dubbing locks portrait, rewinds, and hides the play controls; the panel and its
                // volume view are created once.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                trackEvent("enterDubbing", title);
                playerBottomMenu.setVisibility(View.INVISIBLE);
                playButtonVisible = false;
                audioMode = true;
                resetPlayer();
                if (audioFragment == null) {
                    audioFragment = new AudioEditFragment();
                    LinearLayout factorLayout = (LinearLayout) findViewById(R.id.llAudioFactor);
                    audioFragment.setVolumePanel(factorLayout);
                }
                audioFragment.setVolumeVisible(true);
                showFragment(audioFragment, false);
                titleView.setText(title);
                headerVisible = false;
                id = -1;
            } else if (id == R.id.rb_word) {
                playbackView.setAutoRepeat(false);
                String title = getString(R.string.subtitle);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                trackEvent("enterCaption", title);
                playButtonVisible = false;
                resetPlayer();
                playerBottomMenu.setVisibility(View.INVISIBLE);
                // Outside embedded use, the tab row content fades out while the subtitle editor
                // works.
                if (!embedded) {
                    setVisibility(R.id.edit_video_layout, View.GONE, R.anim.alpha_out);
                }
                playStateView.setVisibility(View.GONE);
                subtitleController.showEditor(embedded);
                titleView.setText(R.string.add_subtitle);
                headerVisible = false;
                id = -1;
                animateFragments = false;
            } else if (id == R.id.rb_filter || id == R.id.rb_filter1) {
                String title = getString(R.string.filter);
                trackEvent("enterFilter", title);
                // Layout 2 shows the special filter grid inline. With music hidden the filter
                // panel is also inline; otherwise it is a full-screen editor whose pick waits for
                // confirm.
                if (uiConfiguration.filterLayoutTpye == 2) {
                    if (null == specialFilterFragment) {
                        specialFilterFragment = new SpecialFilterFragment();
                    }
                    showFragment(specialFilterFragment, true);
                    fullscreenTicks = 0;
                    updateTitleBar();
                } else {
                    if (filterFragment == null) {
                        filterFragment = new FilterFragment(musicEnabled);
                    }
                    if (musicEnabled) {
                        fullscreenTicks = 0;
                        showFragment(filterFragment, true);
                        updateTitleBar();
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        showFragment(filterFragment, false);
                        headerVisible = false;
                        id = -1;
                    }
                }
                if (!isPlaying()) {
                    resumePlayback();
                }
                // Coming back from a full-screen editor rewinds.
                if (!wasHeaderVisible) {
                    seekPlayback(0);
                }
                titleView.setText(title);
            } else if (id == R.id.rb_transition) {
                rightButton.setText("");
                trackEvent("enterTransition", getString(R.string.transition));
                // mediaList holds clips plus transitions, so a single clip gives size 1 and no
                // transition is possible. The previous tab is then checked again without
                // animation.
                if (mediaList.size() >= 2) {
                    resetPlayer();
                    if (transitionFragment == null) {
                        transitionFragment = new VideoTransitionFragment();
                    }
                    showFragment(transitionFragment, false);
                    titleView.setText(getText(R.string.transition));
                    headerVisible = false;
                    id = -1;
                } else {
                    ToastUtils.showMessage(getApplicationContext(), null, getString(R.string.trans_need_two_medias), 0);
                    animateFragments = false;
                    ((CompoundButton) tabGroup.findViewById(lastTabId)).setChecked(true);
                    id = -1;
                }
            } else if (id == R.id.rb_special) {
                playbackView.setAutoRepeat(false);
                String title = getString(R.string.special);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                trackEvent("enterSpecialEfficiency", title);
                playButtonVisible = false;
                playerBottomMenu.setVisibility(View.INVISIBLE);
                resetPlayer();
                setVisibility(R.id.edit_video_layout, View.GONE, R.anim.alpha_out);
                playStateView.setVisibility(View.GONE);
                specialController.showEditor(embedded);
                titleView.setText(R.string.add_special);
                headerVisible = false;
                id = -1;
                animateFragments = false;
            } else if (id == R.id.rb_doodle && checked) {
                playButtonVisible = false;
                resetPlayer();
                if (doodleFragment == null) {
                    doodleFragment = new DoodleFragment();
                }
                showFragment(doodleFragment, false);
                titleView.setText(getText(R.string.doodle));
                headerVisible = false;
                doodleFragment.setDrawingView(drawingView);
                id = -1;
            } else if (id == R.id.rb_partedit) {
                updateTitleBar();
                resetPlayer();
                Intent intent = new Intent(this, EditPreviewActivity.class);
                ArrayList<MediaObject> deletedObjects = new ArrayList<>();
                for (MediaObject obj : mediaList) {
                    if (obj == null) {
                        continue;
                    }
                    if (obj instanceof Transition) {
                        deletedObjects.add(obj);
                    }
                    obj.refresh();
                }
                for (MediaObject obj : deletedObjects) {
                    mediaList.remove(obj);
                }
                intent.putExtra("extra_additem_list", addItems);
                intent.putExtra("extra_media_list", mediaList);
                intent.putExtra("extra_media_proportion", proportion);
                intent.putExtra("extra_mediaob_list", videoObs);
                intent.putExtra("edit_proportion_status", proportionStatus);
                intent.putExtra("xpk_all_media_mute", allMediaMute);
                startActivityForResult(intent, REQUEST_STEP);
                overridePendingTransition(0, 0);
                id = -1;
            } else {
                getString(R.string.other_menu);
            }
        }
        // A tab kept open is remembered. When its button was not checked, the main tab (rb_filter1
        // or rb_music) is remembered instead.
        if (id != -1) {
            if (musicEnabled) {
                lastTabId = checked ? id : R.id.rb_filter1;
            } else {
                lastTabId = checked ? id : R.id.rb_music;
            }
            animateFragments = true;
        }
        // Editors without play controls also hide and lock the progress track.
        if (!playButtonVisible) {
            playStateView.setVisibility(View.GONE);
            progressView.setTrackEnabled(false);
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Landscape panel state, where 0 is the root menu. clickView ignores taps until the state is 0
     * again, which the end of showRootMenu's animation or onActivityResult restores.
     */
    private int clickState = 0;
    private final int CLICK_MUSIC = 1;
    private final int CLICK_AUDIO = 2;
    private final int CLICK_SUBTITLE = 3;
    private final int CLICK_FILTER = 4;
    private final int CLICK_SPECIAL = 5;
    private final int CLICK_PART_EDIT = 6;
    private final int CLICK_MV = 7;
    /**
     * Panel last committed by showFragment, compared by identity so the same panel is not shown
     * again.
     */
    private BaseFragment currentFragment;

    /**
     * Landscape counterpart of switchMenu. It sets clickState, shows sure and cancel, locks
     * landscape, and opens the panel in the side menu through showLandscapeFragment.
     */
    @Override
    public void clickView(View view) {
        if (clickState != 0) {
            return;
        }
        boolean wasHeaderVisible = this.headerVisible;
        this.headerVisible = true;
        fullscreenTicks = 10;
        int id = view.getId();
        // Stays CLICK_PART_EDIT until onActivityResult resets it.
        if (id == R.id.extbPartedit) {
            clickState = CLICK_PART_EDIT;
            Intent intent = new Intent(this, EditPreviewActivity.class);
            ArrayList<MediaObject> deletedObjects = new ArrayList<>();
            for (MediaObject obj : mediaList) {
                if (obj == null) {
                    continue;
                }
                if (obj instanceof Transition) {
                    deletedObjects.add(obj);
                }
                obj.refresh();
            }
            for (MediaObject obj : deletedObjects) {
                mediaList.remove(obj);
            }
            intent.putExtra("extra_additem_list", addItems);
            intent.putExtra("extra_media_list", mediaList);
            intent.putExtra("extra_media_proportion", proportion);
            intent.putExtra("extra_mediaob_list", videoObs);
            intent.putExtra("edit_proportion_status", proportionStatus);
            intent.putExtra("xpk_all_media_mute", allMediaMute);
            startActivityForResult(intent, REQUEST_STEP);
            overridePendingTransition(0, 0);
        } else if (id == R.id.extbMV) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            clickState = CLICK_MV;
            showConfirmButtons();
            if (mvFragment == null) {
                mvFragment = new MvFragment(uiConfiguration.mvUrl, true);
            }
            this.headerVisible = false;
            releaseView.setVisibility(View.GONE);
            showLandscapeFragment(mvFragment);
        } else if (id == R.id.extbMusic) {
            this.headerVisible = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            clickState = CLICK_MUSIC;
            showConfirmButtons();
            if (uiConfiguration.soundTrackLayoutTpye == 2) {
                if (null == cloudMusicFragment) {
                    cloudMusicFragment = new CloudMusicFragment();
                    cloudMusicFragment.init(trailer, uiConfiguration.musicUrl, voiceLayoutType, cloudListener, uiConfiguration.cloudMusicUrl);
                }
                releaseView.setVisibility(View.GONE);
                showLandscapeFragment(cloudMusicFragment);
            } else {
                // The landscape music panel also gets the name panel, but not the portrait
                // container.
                if (musicFragment == null) {
                    musicFragment = new MusicEditFragment(hideMv, voiceAllowed);
                    LinearLayout factorLayout = (LinearLayout) findViewById(R.id.llMusicFactor);
                    RelativeLayout nameLayout = (RelativeLayout) findViewById(R.id.rlMusicLandName);
                    musicFragment.setFactorPanel(factorLayout);
                    musicFragment.setLandPanel(nameLayout);
                    musicFragment.setEditCallback(musicCallback);
                }
                releaseView.setVisibility(View.GONE);
                showLandscapeFragment(musicFragment);
            }
        } else if (id == R.id.extbAudio) {
            clickState = CLICK_AUDIO;
            showConfirmButtons();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            playButtonVisible = false;
            audioMode = true;
            resetPlayer();
            if (audioFragment == null) {
                audioFragment = new AudioEditFragment(findViewById(R.id.rightViewAudio));
                LinearLayout factorLayout = (LinearLayout) findViewById(R.id.llAudioFactor);
                // Shifts the time label left by half its width, e.g. a 120 px label moves by -60
                // px, centring it on its position.
                int halfWidth = centerTimeView.getWidth() / 2;
                centerTimeView.setTranslationX(-halfWidth);
                audioFragment.setTimeView(centerTimeView);
                audioFragment.setVolumePanel(factorLayout);
            }
            audioFragment.setVolumeVisible(true);
            releaseView.setVisibility(View.GONE);
            showLandscapeFragment(audioFragment);
            showView(R.id.rightViewAudio);
            this.headerVisible = false;
        } else if (id == R.id.extbSubtitle) {
            clickState = CLICK_SUBTITLE;
            // The menu's window top is saved so restoreFrameLayout can put the frame back there.
            View menuLayout = findViewById(R.id.rlEditorMenuAndSubLayout);
            int[] location = new int[2];
            menuLayout.getLocationInWindow(location);
            subLayoutTop = location[1];
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            showConfirmButtons();
            int halfWidth = centerTimeView.getWidth() / 2;
            centerTimeView.setTranslationX(-halfWidth);
            releaseView.setVisibility(View.GONE);
            playButtonVisible = false;
            resetPlayer();
            showView(R.id.rightViewSubtitle);
            setVisibility(R.id.edit_video_layout, View.GONE, R.anim.alpha_out);
            playStateView.setVisibility(View.GONE);
            subtitleController.showEditor(embedded);
            this.headerVisible = false;
            animateFragments = false;
        } else if (id == R.id.extbFilter) {
            clickState = CLICK_FILTER;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            showConfirmButtons();
            // Built with the landscape grid view; the grid scroller is shown next.
            if (filterFragment == null) {
                filterFragment = new FilterFragment((GridView) findViewById(R.id.gvFliter), landscape);
            }
            releaseView.setVisibility(View.GONE);
            showLandscapeFragment(filterFragment);
            setVisible(R.id.hsvFliter, true);
            if (!isPlaying()) {
                resumePlayback();
            }
            if (!wasHeaderVisible) {
                seekPlayback(0);
            }
            this.headerVisible = false;
        } else if (id == R.id.extbSpecial) {
            clickState = CLICK_SPECIAL;
            View menuLayout = findViewById(R.id.rlEditorMenuAndSubLayout);
            int[] location = new int[2];
            menuLayout.getLocationInWindow(location);
            subLayoutTop = location[1];
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            showConfirmButtons();
            int halfWidth = centerTimeView.getWidth() / 2;
            centerTimeView.setTranslationX(-halfWidth);
            playButtonVisible = false;
            releaseView.setVisibility(View.GONE);
            showView(R.id.rightViewSpecial);
            resetPlayer();
            setVisibility(R.id.edit_video_layout, View.GONE, R.anim.alpha_out);
            playStateView.setVisibility(View.GONE);
            specialController.showEditor(embedded);
            this.headerVisible = false;
            animateFragments = false;
        }
        if (!playButtonVisible) {
            playStateView.setVisibility(View.GONE);
            progressView.setTrackEnabled(false);
            progressView.setVisibility(View.GONE);
        }
    }

    private void showConfirmButtons() {
        sureButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
    }

    private void showBackButton() {
        sureButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * null tells showLandscapeFragment to put the empty menu back and reset clickState.
     */
    private void showRootMenu() {
        showLandscapeFragment((BaseFragment) null);
    }

    private void showView(int id) {
        findViewById(id).setVisibility(View.VISIBLE);
    }

    private void hideView(int id) {
        findViewById(id).setVisibility(View.GONE);
    }

    /** 横屏下切换菜单区域的 fragment，传 null 时回到主菜单 */
    private void showLandscapeFragment(final BaseFragment fragment) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_out);
        findViewById(R.id.rlEditorMenuAndSubLayout).startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // The replace happens after the slide-out, so the old panel leaves visibly before the
            // new one slides in.
            public void onAnimationEnd(Animation slideOut) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                if (fragment == null) {
                    transaction.replace(R.id.edit_video_layout, new BaseFragment());
                    setVisible(R.id.llEditorGroups, true);
                    setVisible(R.id.edit_video_layout, true);
                } else {
                    transaction.replace(R.id.edit_video_layout, fragment);
                    setVisible(R.id.llEditorGroups, false);
                }
                transaction.commit();
                Animation slideIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.editor_preview_slide_in);
                findViewById(R.id.rlEditorMenuAndSubLayout).startAnimation(slideIn);
                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // clickState returns to 0 only after the slide-in, so clickView ignores
                        // taps during the animation.
                        if (fragment == null) {
                            clickState = 0;
                            fullscreenTicks = 0;
                            startOrientationTimer();
                        }
                    }
                });
            }
        });
    }

    /**
     * Portrait title bar in browsing form: back icon and the export text.
     */
    public void updateTitleBar() {
        if (!landscape) {
            leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_back_button, 0, 0, 0);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            rightButton.setText(R.string.export);
        }
    }

    /**
     * Portrait title bar in editing form: cancel and sure icons with no text. It is left unchanged
     * when embedded.
     */
    protected void showEditButtons() {
        if (!landscape) {
            if (embedded) {
                return;
            }
            rightButton.setText("");
            leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.public_menu_cancel, 0, 0, 0);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.public_menu_sure, 0);
        }
    }

    private void showFragment(BaseFragment fragment, boolean groupsVisible) {
        showFragment(fragment, animateFragments, groupsVisible);
    }

    /**
     * Auto-repeat follows the configuration for every panel except dubbing, where it is off.
     */
    private void setCurrentFragment(BaseFragment fragment) {
        this.currentFragment = fragment;
        if (uiConfiguration.enableAutoRepeat && fragment != null && !(fragment instanceof AudioEditFragment)) {
            playbackView.setAutoRepeat(true);
        } else {
            playbackView.setAutoRepeat(false);
        }
    }

    /**
     * For the same panel, only the repeat setting is refreshed. Otherwise the container is
     * replaced at once, or after the menu slides out. currentFragment and the tab row change when
     * the replace is committed.
     */
    private void showFragment(final BaseFragment fragment, boolean animate, final boolean groupsVisible) {
        if (currentFragment == fragment) {
            setCurrentFragment(fragment);
            return;
        }
        // commit throws IllegalStateException once the state is saved. The catch covers the
        // immediate path only, because the animated commit runs later in the listener.
        try {
            if (!animate) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fl_fragment_container, fragment);
                transaction.commit();
                setCurrentFragment(fragment);
                setVisible(R.id.llEditorGroups, groupsVisible);
            } else {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_out);
                findViewById(R.id.rlEditorMenuAndSubLayout).startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation slideOut) {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fl_fragment_container, fragment);
                        transaction.commit();
                        Animation slideIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.editor_preview_slide_in);
                        findViewById(R.id.rlEditorMenuAndSubLayout).startAnimation(slideIn);
                        setVisible(R.id.llEditorGroups, groupsVisible);
                        setCurrentFragment(fragment);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: 1280x720 gives 1.7777778 for both the layout and EditorTimeline.defaultScale. A
     * height of 0 gives Infinity.
     */
    protected void layoutPreview(int width, int height) {
        previewLayout.setAspectRatio((float) (width + 0.0) / height);
        EditorTimeline.defaultScale = (double) width / height;
        // Posted so the stored size is the laid-out one.
        previewLayout.post(new Runnable() {
            public void run() {
                PreviewSize.setSize(previewLayout.getWidth(), previewLayout.getHeight());
            }
        });
        previewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Seek bar drags reuse progressCallback.onValueChanged and keep the bottom menu up by
     * resetting menuTick.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        private boolean wasPlaying;

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                LogUtils.debug(TAG, "SeekBar.onProgressChanged:" + progress);
                progressCallback.onValueChanged(progress);
                menuTick = 0;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            if (playbackView.isPlaying()) {
                pausePlayback();
                wasPlaying = true;
            } else {
                wasPlaying = false;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (wasPlaying && !isThemeSelected()) {
                resumePlayback();
            }
        }
    };

    /**
     * Subtitle controller hooks. Confirm renders the subtitles through startExport(true, false),
     * and the panel toggles switch the frame between half screen and menu height.
     */
    private SubtitleController.SubtitleCallback subtitleCallback = new SubtitleController.SubtitleCallback() {
        public void onTitleChanged(int resId) {
            if (!landscape) {
                titleView.setText(resId);
            }
        }

        public void onConfirm() {
            startExport(true, false);
            if (landscape) {
                hideView(R.id.rightViewSubtitle);
                centerTimeView.setVisibility(View.GONE);
                headerVisible = true;
            }
        }

        public void onEditingChanged(boolean visible) {
            if (!landscape) {
                rightButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public void onPanelToggle(boolean editing) {
            if (editing) {
                showHalfFrameLayout();
            } else {
                restoreFrameLayout();
            }
        }

        public void onVisibilityChanged(boolean full) {
            resizeFrameLayout(full);
        }
    };

    /**
     * Same hooks for the effect controller; confirm renders the effects through startExport(false,
     * false).
     */
    private SpecialHandler.Callback specialCallback = new SpecialHandler.Callback() {
        public void onEditingChanged(boolean visible) {
            if (!landscape) {
                rightButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public void onConfirm() {
            startExport(false, false);
            if (landscape) {
                hideView(R.id.rightViewSpecial);
                centerTimeView.setVisibility(View.GONE);
                headerVisible = true;
            }
        }

        public void onPanelToggle(boolean editing) {
            if (editing) {
                showHalfFrameLayout();
            } else {
                restoreFrameLayout();
            }
        }

        public void onVisibilityChanged(boolean full) {
            resizeFrameLayout(full);
        }
    };
    /**
     * Window y of the menu, saved by clickView for restoreFrameLayout.
     */
    private int subLayoutTop;
    /**
     * Encoder choice for the current export; a -264 failure turns it off for one retry.
     */
    private boolean useHardwareEncoder;
    /**
     * Non-null while an export runs; startExporting refuses to start another one meanwhile.
     */
    private EnhanceVideoEditor exporter;
    protected String exportPath;
    protected String defaultPath;
    private int exportLimitMs;

    /**
     * Half-screen frame for an editor panel; e.g. a 1920 px high screen gives height 960 from y
     * 960. Only the close button stays usable.
     */
    private void showHalfFrameLayout() {
        previewFrame.post(new Runnable() {
            public void run() {
                DisplayMetrics dm = CoreUtils.getMetrics();
                int half = dm.heightPixels / 2;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dm.widthPixels, half);
                layoutParams.setMargins(0, half, 0, 0);
                findViewById(R.id.theframelayout).setLayoutParams(layoutParams);
                backButton.setBackgroundResource(R.drawable.land_edit_close);
                backButton.setVisibility(View.VISIBLE);
                sureButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                centerTimeView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Puts the frame back under the menu at subLayoutTop, with sure, cancel and the time label
     * showing.
     */
    private void restoreFrameLayout() {
        previewFrame.post(new Runnable() {
            public void run() {
                DisplayMetrics dm = CoreUtils.getMetrics();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dm.widthPixels, dm.heightPixels - subLayoutTop);
                layoutParams.setMargins(0, subLayoutTop, 0, dm.heightPixels);
                findViewById(R.id.theframelayout).setLayoutParams(layoutParams);
                backButton.setBackgroundResource(R.drawable.land_edit_back);
                backButton.setVisibility(View.INVISIBLE);
                sureButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                centerTimeView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * With full true, the menu top is measured again and the frame fills the space below it; with
     * false, the frame uses the lower half.
     */
    private void resizeFrameLayout(final boolean full) {
        previewFrame.post(new Runnable() {
            public void run() {
                DisplayMetrics dm = CoreUtils.getMetrics();
                if (full) {
                    View view = findViewById(R.id.rlEditorMenuAndSubLayout);
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dm.widthPixels, dm.heightPixels - location[1]);
                    layoutParams.setMargins(0, location[1], 0, dm.heightPixels);
                    findViewById(R.id.theframelayout).setLayoutParams(layoutParams);
                } else {
                    int half = dm.heightPixels / 2;
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dm.widthPixels, half);
                    layoutParams.setMargins(0, half, 0, 0);
                    findViewById(R.id.theframelayout).setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Both controllers share wordsContainer and centerTimeView. The subtitle layout is set up
     * after the root view has been laid out.
     */
    private void initControllers() {
        View view = findViewById(R.id.roottreeview);
        subtitleController = new SubtitleController(view, subtitleCallback, this, wordsContainer, findViewById(R.id.rightViewSubtitle), centerTimeView);
        specialController = new SpecialHandler(findViewById(R.id.edit_video_special_layout), this, wordsContainer, specialCallback,
                findViewById(R.id.rightViewSpecial), landscape, centerTimeView);
        view.post(new Runnable() {
            public void run() {
                subtitleController.initLayout(findViewById(R.id.edit_video_sub_layout), landscape);
            }
        });
    }

    /**
     * Fills list in draw order. Clips and transitions from mediaList come first, and export relies
     * on them sitting at 0..n-1. Then come background music and saved overlays, panel transitions,
     * subtitles and effects before or after MV, doodles, and theme layers last.
     */
    private void collectMedia(List<MediaObject> list) {
        if (musicEnabled) {
            for (MediaObject o : mediaList) {
                if (o instanceof VideoObject) {
                    ((VideoObject) o).setFactor(0);
                }
            }
        }
        list.addAll(mediaList);
        // With music hidden, no background music or overlays are added.
        if (!musicEnabled) {
            MediaObject backgroundAudio = EditorTimeline.getInstance().getBackgroundAudio();
            if (backgroundAudio != null) {
                if (trailer != null) {
                    backgroundAudio.setAnimationOffsets(trailer.fadeDuration, trailer.fadeDuration);
                } else {
                    // 800 ms fades are used when there is no trailer.
                    backgroundAudio.setAnimationOffsets(800, 800);
                }
                list.add(backgroundAudio);
            }
            ArrayList overlays = EditorTimeline.getInstance().getOverlaysAtCursor();
            int size = overlays.size();
            for (int i = 0; i < size; i++) {
                list.add(((AudioItem) overlays.get(i)).getAudio());
            }
        }
        if (transitionFragment != null) {
            list.addAll(transitionFragment.getTransitions());
        }
        List mvObjects = null;
        if (mvFragment != null) {
            mvObjects = mvFragment.getMediaObjects();
        }
        List subtitles = null;
        // Saved subtitles are left out while the subtitle editor is open, unless embedded; the
        // same holds for effects below.
        if (!subtitleController.isActive() || embedded) {
            subtitles = EditorTimeline.getInstance().getSubtitlesAtPlayhead();
        }
        List effects = null;
        if (!specialController.isActive() || embedded) {
            effects = new ArrayList<>();
            // Each SpecialInfo holds a list of effects, and they are flattened into one list.
            List specialInfos = EditorTimeline.getInstance().getEffectsAtPlayhead();
            if (specialInfos != null && specialInfos.size() > 0) {
                int size = specialInfos.size();
                for (int i = 0; i < size; i++) {
                    SpecialInfo info = (SpecialInfo) specialInfos.get(i);
                    if (null != info) {
                        ArrayList infoEffects = info.getEffects();
                        if (null != infoEffects && infoEffects.size() > 0) {
                            effects.addAll(infoEffects);
                        }
                    }
                }
            }
        }
        // 字幕、特效在 MV 之前还是之后叠加由配置决定
        if (!uiConfiguration.enableTitlingOuter && subtitles != null && subtitles.size() > 0) {
            list.addAll(subtitles);
        }
        if (!uiConfiguration.enableSpecialeffectsOuter && effects != null && effects.size() > 0) {
            list.addAll(effects);
        }
        if (mvObjects != null && mvObjects.size() > 0) {
            list.addAll(mvObjects);
        }
        if (uiConfiguration.enableTitlingOuter && subtitles != null && subtitles.size() > 0) {
            list.addAll(subtitles);
        }
        if (uiConfiguration.enableSpecialeffectsOuter && effects != null && effects.size() > 0) {
            list.addAll(effects);
        }
        // addAll copied the references, so clearing the temporary list does not touch list.
        if (null != effects) {
            effects.clear();
        }
        if (doodleFragment != null) {
            List doodles = doodleFragment.getEffects();
            if (doodles != null && doodles.size() > 0) {
                list.addAll(doodles);
            }
        }
        List themeObjects;
        if (themeFragment != null && (themeObjects = themeFragment.getMediaObjects()) != null) {
            list.addAll(themeObjects);
        }
    }

    /**
     * When the export button is pressed while the dubbing panel shows, this saves the panel and
     * hides its volume view.
     */
    private void stopAudioPreview() {
        if (null != audioFragment && audioFragment.isVisible()) {
            audioFragment.saveAudio();
            audioFragment.setVolumeVisible(false);
            findViewById(R.id.llAudioFactor).setVisibility(View.GONE);
        }
    }

    /**
     * Handles the right button. It closes a theme title editor if one is open. When the header is
     * hidden, it confirms the open panel, by clickState in landscape and by tab in portrait. Only
     * otherwise does it export, asking first when the duration limit is exceeded.
     */
    protected void onExportClicked() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            ThemeTitleEditorFragment.closeEditor(true);
            return;
        }
        // Embedded use saves the open editor and exports, then continues with the checks below.
        if (embedded) {
            int checkedId = tabGroup.getCheckedRadioButtonId();
            if (checkedId == R.id.rb_audio) {
                if (null != audioFragment) {
                    audioFragment.saveAudio();
                    startExporting();
                }
            } else if (checkedId == R.id.rb_special) {
                if (specialController.isActive()) {
                    specialController.confirmChangesIfNeeded();
                    startExport(false, true);
                }
            } else if (checkedId == R.id.rb_word && subtitleController.isActive()) {
                subtitleController.confirmChangesIfNeeded();
                startExport(true, true);
            }
        }
        if (landscape) {
            if (!headerVisible) {
                if (clickState == CLICK_MV) {
                    clickState = 0;
                    showPanelAfterBack();
                    headerVisible = true;
                    return;
                }
                if (clickState == CLICK_MUSIC) {
                    clickState = 0;
                    if (musicFragment != null) {
                        // A true result from saveMusicEdit closes the panel; false leaves it open
                        // and ends at the return below.
                        if (musicFragment.saveMusicEdit(true)) {
                            showPanelAfterBack();
                            releaseView.setVisibility(View.VISIBLE);
                            return;
                        }
                    } else if (cloudMusicFragment != null) {
                        showPanelAfterBack();
                        releaseView.setVisibility(View.VISIBLE);
                        return;
                    }
                } else if (clickState == CLICK_AUDIO) {
                    clickState = 0;
                    if (null != audioFragment) {
                        audioFragment.saveAudio();
                        showPanelAfterBack();
                        hideView(R.id.rightViewAudio);
                        audioFragment.setVolumeVisible(false);
                        findViewById(R.id.llAudioFactor).setVisibility(View.GONE);
                        centerTimeView.setVisibility(View.GONE);
                    }
                } else if (clickState == CLICK_SUBTITLE) {
                    clickState = 0;
                    if (subtitleController.isActive()) {
                        subtitleController.confirmChangesIfNeeded();
                        subtitleCallback.onConfirm();
                        return;
                    }
                } else if (clickState == CLICK_SPECIAL) {
                    clickState = 0;
                    if (specialController.isActive()) {
                        specialController.confirmChangesIfNeeded();
                        specialCallback.onConfirm();
                        return;
                    }
                } else if (clickState == CLICK_FILTER) {
                    // Confirming a filter commits the grid's pick as previewEffect.
                    previewEffect = FilterFragment.selectedFilter;
                    clickState = 0;
                    showPanelAfterBack();
                    setVisible(R.id.hsvFliter, false);
                }
                titleOpen = false;
                return;
            }
        } else if (!spMode && !headerVisible) {
            int checkedId = tabGroup.getCheckedRadioButtonId();
            if (checkedId == R.id.rb_music) {
                if (musicFragment != null && musicFragment.saveMusicEdit(true)) {
                    return;
                }
                if (null != audioFragment) {
                    audioFragment.setVolumeVisible(false);
                }
                findViewById(R.id.llAudioFactor).setVisibility(View.GONE);
            } else if (checkedId == R.id.rb_audio) {
                if (null != audioFragment) {
                    audioFragment.setVolumeVisible(false);
                    findViewById(R.id.llAudioFactor).setVisibility(View.GONE);
                }
            } else if (checkedId == R.id.rb_word) {
                if (subtitleController.isActive()) {
                    subtitleController.confirmChangesIfNeeded();
                    subtitleCallback.onConfirm();
                    return;
                }
            } else if (checkedId == R.id.rb_special) {
                if (specialController.isActive()) {
                    specialController.confirmChangesIfNeeded();
                    specialCallback.onConfirm();
                    return;
                }
            } else if (checkedId == R.id.rb_transition) {
                if (transitionFragment != null) {
                    transitionFragment.saveState();
                }
            } else if (checkedId != R.id.rb_filter && checkedId != R.id.rb_filter1) {
                if (null != titleFragment && titleOpen) {
                    titleFragment.closeFragment(true);
                } else if (checkedId == R.id.rb_doodle && doodleFragment != null && doodleFragment.isActive()) {
                    doodleFragment.saveEdit();
                    return;
                }
            } else {
                previewEffect = FilterFragment.selectedFilter;
            }
            // The tab is only restored when lastTabId names a view in the tab row.
            if (tabGroup.findViewById(lastTabId) != null) {
                restoreLastTab();
            }
            titleOpen = false;
            return;
        }
        // For example, a 15000 ms limit and a 20000 ms video ask first; continuing exports the
        // first 15000 ms.
        if (exportLimitMs != 0 && exportLimitMs < playbackView.getDuration()) {
            onCreateDialog(DIALOG_DURATION_LIMIT);
            return;
        }
        startExporting();
    }

    private void startExporting() {
        if (null != exporter) {
            LogUtils.error(TAG, "is exporting...." + exportPath);
            return;
        }
        // The preview player and the music preview stop before the encoder starts.
        playbackView.stop();
        if (musicFragment != null && musicFragment.isPlaying()) {
            musicFragment.stopPlayback();
        }
        // May be turned off again in export() after an earlier encoder failure, or in onSaveFinished for a
        // retry.
        useHardwareEncoder = ExportFlags.isHardwareEncoderEnabled();
        export();
        trackEvent("enterDerived", getString(R.string.export));
    }

    /**
     * Builds a fresh editor holding every layer, trims the main clips so the output fits
     * exportLimitMs, and adds the trailer and watermark. It then sets encoder options and starts
     * writing to exportPath. exporter stays non-null until onSaveFinished releases it, and startExporting
     * treats a non-null exporter as an export in progress.
     */
    private void export() {
        exporter = new EnhanceVideoEditor(getApplicationContext());
        List list = EnhanceVideoEditor.newMediaList();
        // Not sorted: a theme's or MV's pinned layers sort first, and the loop below needs the
        // clips at 0..n-1, where collectMedia puts mediaList.
        collectMedia(list);
        int total = 0;
        int cutIndex = 0;
        int index = 0;
        // 超出导出时长限制的媒体被截断，其后的媒体不再导出
        while (index < this.addItems.size()) {
            // Position index in list is clip index in mediaList, since collectMedia adds mediaList
            // first, and addItems has one entry per clip.
            MediaObject media = (MediaObject) list.get(index);
            total += media.getDuration();
            int transitionDuration = 0;
            if (index > 0 && index < this.addItems.size()) {
                AddItem item = this.addItems.get(index);
                // A transition item of any type other than -1, 0, 8 or 9 overlaps its two clips,
                // so its duration is taken off the running total. Types 8 and 9 add no overlap.
                if (item.type != 8 && item.type != 9) {
                    if (item.type != 0 && item.type != -1) {
                        total -= item.duration;
                    }
                } else {
                    int duration = item.duration;
                }
                // The length of any transition, overlapping or not, is the lower bound for a cut
                // clip.
                transitionDuration = item.duration;
            }
            // Example with a 10000 ms limit, 5000 ms clips and 1000 ms overlapping transitions.
            // The totals 5000 and 9000 fit. The third clip gives 13000, so it is cut to 5000 -
            // 13000 + 10000 = 2000 ms and the loop stops. With a limit of 0, every clip is added.
            if (total <= exportLimitMs || exportLimitMs <= 0) {
                exporter.addDataSource(media);
                index++;
                continue;
            }
            // The copy leaves the original clip untouched for the preview.
            MediaObject cut = media.copy();
            int cutDuration = media.getDuration() - total + exportLimitMs;
            if (cutDuration < transitionDuration) {
                cutDuration = transitionDuration;
            }
            cut.setClipRange(cut.getClipStart(), cutDuration + cut.getClipStart());
            exporter.addDataSource(cut);
            AddItem item = this.addItems.get(index);
            // The transition into the cut clip is rebuilt against the cut copy.
            if (index > 0 && item.type != 0 && item.type != -1) {
                AddItem cutItem = new AddItem(item.type, item.duration);
                cutItem.createTransition((ImageObject) list.get(index - 1), (ImageObject) cut, this);
                exporter.addDataSource(cutItem.transition);
            }
            cutIndex = index;
            break;
        }
        // With cutIndex still 0, the stored transitions of items 1..last are all added. Otherwise
        // only those before the cut clip are added, since its own transition was rebuilt above.
        if (cutIndex == 0) {
            int last = this.addItems.size() - 1;
            for (int i = 1; i <= last; i++) {
                AddItem item = this.addItems.get(i);
                if (item.type != 0 && item.type != -1) {
                    exporter.addDataSource(item.transition);
                }
            }
        } else {
            for (int i = 1; i < cutIndex; i++) {
                AddItem item = this.addItems.get(i);
                if (item.type != 0 && item.type != -1) {
                    exporter.addDataSource(item.transition);
                }
            }
        }
        // Second pass over what collectMedia added after mediaList, whose clips and transitions were
        // handled above: audio, effects, the panels' transitions, MV, doodle and theme layers. Under
        // a limit, a SubtitleEffectsObject is added only when its timeline starts before exportLimitMs.
        for (MediaObject media : (List<MediaObject>) list.subList(mediaList.size(), list.size())) {
            if (media instanceof SubtitleEffectsObject && exportLimitMs > 0
                    && media.getTimelineStart() >= exportLimitMs) {
                continue;
            }
            exporter.addDataSource(media);
        }
        // The trailer is skipped when its file is missing. Two AnimationEffects and an image
        // overlay span the trailer time, given as negative timeline values. The overlay is static
        // and muted, fades in over fadeDuration, and has z-order 1, above the watermark's 0.
        if (trailer != null && PathUtils.fileExists(trailer.trailerPath)) {
            ImageObject image = (ImageObject) EnhanceVideoEditor.createMediaObject(trailer.trailerPath);
            if (image != null) {
                try {
                    AnimationEffects blur = new AnimationEffects(65537, -trailer.blurDuration, 0);
                    blur.setAnimationOffsets(trailer.fadeDuration, 0);
                    exporter.addDataSource(blur);
                    AnimationEffects effects = new AnimationEffects(257, -trailer.trailerDuration, 0);
                    exporter.addDataSource(effects);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SubtitleEffectsObject trailerObject = new SubtitleEffectsObject(trailer.trailerPath, image.getWidth(),
                        image.getHeight());
                trailerObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
                trailerObject.setTimelineRange(-trailer.trailerDuration, 0);
                trailerObject.setMute(true);
                trailerObject.setZOrder(1);
                trailerObject.setAnimationOffsets(trailer.fadeDuration, 0);
                exporter.addDataSource(trailerObject);
                // release() comes after the width and height were read. Only the size was needed
                // to build the overlay.
                image.release();
            }
        }
        if (exportConfiguration.enableWatermark) {
            // The watermark image is first copied out of assets into the cache.
            String path = copyAsset(this, "watermark.png");
            if (path != null) {
                ImageObject image = (ImageObject) EnhanceVideoEditor.createMediaObject(path);
                if (image != null) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    Rect rect = new Rect();
                    int left = 0;
                    int top = 0;
                    // With watermarkShowRectF, right and bottom scale the image, and left and top
                    // place it as fractions of the free space. For example, a 200x100 image with
                    // right 0.5 and bottom 0.5 becomes 100x50; in a 1280x720 preview, left 1.0 and
                    // top 1.0 put it at 1180, 670. Without it, positions 0, 1, 3 and 2 pick
                    // bottom-left, top-left, top-right and bottom-right, and other values stay at
                    // 0, 0.
                    if (exportConfiguration.watermarkShowRectF != null) {
                        width = (int) (width * exportConfiguration.watermarkShowRectF.right);
                        height = (int) (height * exportConfiguration.watermarkShowRectF.bottom);
                        left = (int) ((previewSize.width - width) * exportConfiguration.watermarkShowRectF.left);
                        top = (int) ((previewSize.height - height) * exportConfiguration.watermarkShowRectF.top);
                    } else if (exportConfiguration.watermarkPosition == 0) {
                        left = 0;
                        top = previewSize.height - height;
                    } else if (exportConfiguration.watermarkPosition == 1) {
                        left = 0;
                        top = 0;
                    } else if (exportConfiguration.watermarkPosition == 3) {
                        left = previewSize.width - width;
                        top = 0;
                    } else if (exportConfiguration.watermarkPosition == 2) {
                        left = previewSize.width - width;
                        top = previewSize.height - height;
                    }
                    rect.set(left, top, left + width, top + height);
                    SubtitleEffectsObject watermark = new SubtitleEffectsObject(path, width, height);
                    watermark.setClipRects(rect, rect, width, height);
                    watermark.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
                    watermark.setTimelineRange(-this.playbackView.getDuration(), 0);
                    watermark.setZOrder(0);
                    exporter.addDataSource(watermark);
                    image.release();
                }
            }
        }
        // The committed filter goes to the exporter.
        exporter.setImageOffset(previewEffect);
        VideoConfig config = new VideoConfig();
        // XpkSdk's value is multiplied by a million, so 4.0 becomes 4000000; -1.0 leaves the
        // encoder default.
        if (XpkSdk.getVideoBitrate() != -1.0) {
            config.setBitrate((int) (XpkSdk.getVideoBitrate() * 1E06));
        }
        // An encoder failure recorded earlier forces software coding for this export and clears
        // the record.
        if (ExportFlags.isEncoderFailed()) {
            useHardwareEncoder = false;
            ExportFlags.setEncoderFailed(false);
        }
        ExportFlags.setExporting(true);
        config.setHardwareEncode(useHardwareEncoder);
        config.setHardwareDecode(useHardwareEncoder);
        if (spMode) {
            config.setVideoSize(848, 480);
            config.setFrameRate(30);
        }
        // With a save path, a new file name is made in savePath after the directory is created;
        // otherwise a temp path is used.
        if (!TextUtils.isEmpty(savePath)) {
            PathUtils.ensureDirectory(new File(savePath));
            exportPath = PathUtils.newFilePath(savePath, "VIDEO", "mp4");
        } else {
            exportPath = PathUtils.newTempPath();
        }
        exporter.save(exportPath, config, null, exportListener, proportion);
    }

    /**
     * Tracks the export. It shows and updates the progress dialog and wires its cancel. On finish
     * it releases the exporter and either returns the file, or cleans up and goes back to the
     * preview.
     */
    private EnhanceVideoEditor.SaveListener exportListener = new EnhanceVideoEditor.SaveListener() {
        private ExportDialog exportDialog = null;
        private Dialog cancelDialog = null;

        public void onSaveProgress(EnhanceVideoEditor editor, int progress, int max) {
            if (null != exportDialog) {
                exportDialog.setProgress(progress);
                exportDialog.setMax(max);
            }
        }

        public void onSaveStart(EnhanceVideoEditor editor) {
            // Built once per listener. The current orientation is locked while the dialog shows.
            if (exportDialog == null) {
                exportDialog = ToastUtils.showExportDialog(VideoEditActivity.this, getString(R.string.exporting), false,
                        true, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the export and posts
                                // MSG_EXPORT_CANCEL. onSaveFinished still runs afterwards with the export
                                // result.
                                exporter.cancelSave();
                                exportDialog = null;
                                handler.obtainMessage(MSG_EXPORT_CANCEL).sendToTarget();
                            }
                        });
                exportDialog.setCanceledOnTouchOutside(false);
                exportDialog.setCancelListener(new ExportDialog.CancelListener() {
                    // The cancel button asks first. Yes cancels the progress dialog, which runs
                    // its OnCancelListener above; in embedded use it also clears subtitles and
                    // effects.
                    public void onCancelClick() {
                        cancelDialog = ToastUtils.showDialog(VideoEditActivity.this, "",
                                getString(R.string.cancel_export),
                                getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }, getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        exportDialog.cancel();
                                        exportDialog.dismiss();
                                        if (embedded) {
                                            clearSubtitles();
                                        }
                                    }
                                });
                    }
                });
                fullscreenTicks = 10;
                if (landscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        public void onSaveFinished(EnhanceVideoEditor editor, int result) {
            ExportFlags.setExporting(false);
            fullscreenTicks = 0;
            startOrientationTimer();
            // Released first, so startExporting accepts a new export and a retry can create a
            // fresh exporter.
            if (null != exporter) {
                exporter.release();
                exporter = null;
            }
            // From here on, cancelling the canceling dialog no longer finishes the activity.
            finishOnCancel = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // On success, the trailer file is removed and the path goes to CallbackDispatcher, as
            // type 2 when opened from recording. The activity then finishes with the path.
            if (result >= 0) {
                if (null != trailer) {
                    ErrorToast.removeFile(trailer.trailerPath);
                }
                if (fromRecord) {
                    CallbackDispatcher.getInstance().sendPathType2(VideoEditActivity.this, exportPath);
                } else {
                    CallbackDispatcher.getInstance().sendPathType1(VideoEditActivity.this, exportPath);
                }
                if (uiConfiguration.enableWizard) {
                    finishWithResult(true);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("\u7f16\u8f91\u8fd4\u56de\u5a92\u4f53\u5730\u5740", exportPath);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                // On failure or cancel, the partial file is deleted.
                new File(exportPath).delete();
                if (result != -8) {
                    // 硬编码失败时改用软编码重试
                    if (result == -264 && useHardwareEncoder) {
                        // Retries in software. The return skips the dismissals below, so the
                        // progress dialog stays up for the new run.
                        fullscreenTicks = 10;
                        useHardwareEncoder = false;
                        export();
                        return;
                    }
                    String message = getString(R.string.export_failed);
                    // -281 gets the no-free-space message. Every other code except -8 gets the
                    // general message and is logged.
                    if (result == -281) {
                        message = getString(R.string.export_failed_no_free_space);
                    }
                    ToastUtils.showMessage(VideoEditActivity.this, null, message, 0);
                    ErrorLogger.log(message + ",result:" + result);
                    LogUtils.error(TAG, message + ",result:" + result);
                } else if (cancelingDialog != null) {
                    cancelingDialog.dismiss();
                    cancelingDialog = null;
                }
                // The preview is reloaded and plays again unless the activity is paused.
                reloadMedia(false);
                if (!paused) {
                    resumePlayback();
                }
            }
            if (cancelDialog != null) {
                cancelDialog.dismiss();
                cancelDialog.cancel();
                cancelDialog = null;
            }
            if (exportDialog != null) {
                exportDialog.dismiss();
                exportDialog = null;
            }
        }
    };

    /**
     * Empties words, subtitles, effects and secondary words in EditorTimeline.
     */
    private void clearSubtitles() {
        EditorTimeline.getInstance().setWords(new ArrayList<WordInfo>());
        EditorTimeline.getInstance().setSubtitles(new ArrayList<SubtitleEffectsObject>());
        EditorTimeline.getInstance().setEffects(new ArrayList<SpecialInfo>());
        EditorTimeline.getInstance().setSecondaryWords(new ArrayList<WordInfo>());
    }

    /**
     * Handler message codes; onConfigurationChanged posts recreateMessage.
     */
    private final int MSG_EXPORT_CANCEL = 6;
    private final int MSG_EFFECTS_APPLIED = 55;
    private Dialog cancelingDialog;
    private final int MSG_HIDE_MENU = 7;
    private final int MSG_SHOW_PANEL = 11;
    private int recreateMessage = 21;
    /**
     * True from MSG_EXPORT_CANCEL until onSaveFinished clears it.
     */
    private boolean finishOnCancel = true;

    private void initHandler() {
        // Main-thread handler for messages from the timer threads, the dialogs, the controllers'
        // results and onConfigurationChanged.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The canceling dialog cannot be cancelled for 5 s, then becomes cancelable.
                // Cancelling it finishes the activity unless onSaveFinished has already cleared
                // finishOnCancel.
                if (msg.what == MSG_EXPORT_CANCEL) {
                    finishOnCancel = true;
                    cancelingDialog = ToastUtils.showLoading(VideoEditActivity.this, getString(R.string.canceling), false,
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    if (null != exporter) {
                                        exporter = null;
                                    }
                                    cancelingDialog = null;
                                    if (finishOnCancel) {
                                        finish();
                                    }
                                }
                            });
                    cancelingDialog.show();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (null != cancelingDialog) {
                                cancelingDialog.setCancelable(true);
                            }
                        }
                    }, 5000L);
                } else if (msg.what == MSG_EFFECTS_APPLIED) {
                    playbackReady = true;
                    loadingPending = false;
                    playStateView.setVisibility(View.GONE);
                    if (landscape) {
                        playButtonVisible = true;
                        progressView.setTrackEnabled(true);
                        progressView.setVisibility(View.VISIBLE);
                        releaseView.setVisibility(View.VISIBLE);
                        showBackButton();
                        showRootMenu();
                    } else {
                        restoreLastTab();
                        setVisible(R.id.edit_video_layout, true);
                    }
                    reloadMedia(false);
                    resumePlayback();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (msg.what == MSG_HIDE_MENU) {
                    if (playerBottomMenu.getVisibility() == View.VISIBLE) {
                        playerBottomMenu.setVisibility(View.INVISIBLE);
                        if (titleBar.getVisibility() != View.VISIBLE && CoreUtils.hasIceCreamSandwich()) {
                            rootContent.setSystemUiVisibility(5894);
                        }
                    }
                } else if (msg.what == MSG_SHOW_PANEL) {
                    showPanelAfterBack();
                } else if (msg.what == recreateMessage) {
                    recreate();
                }
            }
        };
    }

    private String formatTime(int ms) {
        return TimeFormatter.format(ms, true, true);
    }

    public void hideLoading() {
        ToastUtils.dismissLoading();
    }

    public EnhanceVideoEditor getEditor() {
        if (playbackView != null) {
            return playbackView.getEditor();
        }
        return null;
    }

    /**
     * Panels broadcast this to toggle the header. bshowsave true switches to editing buttons with
     * portrait locked; false restores the browsing title bar and the orientation countdown. The
     * second action passes a download state to both controllers and treats a missing extra as
     * downloading.
     */
    private BroadcastReceiver showHeaderReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "aciton_show_headeraciton_show_header")) {
                if (intent.getBooleanExtra("bshowsave", false)) {
                    headerVisible = false;
                    if (!landscape) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    showEditButtons();
                } else {
                    fullscreenTicks = 0;
                    startOrientationTimer();
                    headerVisible = true;
                    updateTitleBar();
                }
            } else if (TextUtils.equals(action, "action_show_right_btn")) {
                boolean downloading = intent.getBooleanExtra("item_is_downloading", true);
                specialController.setLoadingState(downloading);
                subtitleController.setLoadingState(downloading);
            }
        }
    };

    /**
     * Request codes other than REQUEST_STEP are forwarded to the panel that started them. For the
     * music panels, a new pick first resets the player and clears the saved position.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 119) {
            if (null != titleFragment) {
                titleFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 226) {
            if (null != musicFragment) {
                if (resultCode == RESULT_OK) {
                    playbackView.reset();
                    lastPlaybackPosition = -1;
                }
                musicFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 1000) {
            if (null != cloudMusicFragment) {
                if (resultCode == RESULT_OK) {
                    playbackView.reset();
                    lastPlaybackPosition = -1;
                }
                cloudMusicFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 156) {
            if (null != themeFragment) {
                themeFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 255) {
            if (null != transitionFragment) {
                transitionFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == REQUEST_STEP) {
            clickState = 0;
            lastPlaybackPosition = 0;
            if (resultCode == RESULT_OK) {
                needsReload = true;
                // The old lists are cleared before the references change.
                mediaList.clear();
                imageObjects.clear();
                proportion = data.getFloatExtra("extra_media_proportion", 0.0F);
                mediaList = data.getParcelableArrayListExtra("extra_media_list");
                imageObjects = new ArrayList<>(data.<ImageObject>getParcelableArrayListExtra("extra_media_list"));
                videoObs = data.getParcelableArrayListExtra("extra_mediaob_list");
                addItems = data.getParcelableArrayListExtra("extra_additem_list");
                proportionStatus = data.getIntExtra("edit_proportion_status", 0);
                prepareMediaList();
                EnhanceVideoEditor.calculateLayout(mediaList, proportion, previewSize);
                playbackView.setProportion(proportion);
                showDefaultTab(true);
                reloadMedia(false);
            } else {
                showDefaultTab(true);
            }
            resumePlayback();
        }
    }

    /**
     * Forwards seek progress to the title editor while it is open.
     */
    private SeekBar.OnSeekBarChangeListener titleSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar bar) {
        }

        public void onStartTrackingTouch(SeekBar bar) {
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (null != titleFragment && titleOpen) {
                titleFragment.setProgress(progress);
            }
        }
    };

    /**
     * A broadcast with canshow false, or without the extra, calls hideFactorView.
     */
    private BroadcastReceiver canShowReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (!intent.getBooleanExtra("canshow", false)) {
                hideFactorView();
            }
        }
    };

    private void hideFactorView() {
    }

    /**
     * Forwards a panel's hint rectangle to the progress view.
     */
    public void onRectChanged(boolean show, RectF rect) {
        progressView.setHintRect(show, rect);
    }

    /** 为相邻媒体生成转场并追加到媒体列表末尾 */
    private void prepareMediaList() {
        // Expects mediaList to hold clips only, with at least as many items as clips. Items 1..n-1
        // build a transition between their two neighbouring clips; with fewer than two clips it
        // returns after item 0. For example, three clips give up to two transitions, making
        // mediaList five long.
        for (int i = 0; i < addItems.size(); i++) {
            if (i == 0) {
                addItems.get(i).setIndex(i);
            } else {
                if (mediaList.size() < 2) {
                    return;
                }
                addItems.get(i).setIndex(i);
                MediaObject previous = mediaList.get(i - 1);
                MediaObject current = mediaList.get(i);
                addItems.get(i).createTransition((ImageObject) previous, (ImageObject) current, this);
            }
        }
        ArrayList transitions = new ArrayList<>();
        for (int i = 1; i < mediaList.size(); i++) {
            if (addItems.get(i).transition != null) {
                transitions.add(addItems.get(i).transition);
            }
        }
        mediaList.addAll(transitions);
    }

    /**
     * Skipped when the soundtrack switch is off or background music already exists. Otherwise the
     * picked soundtrack becomes the background music and goes into the music history, as a pick
     * in the music panel does.
     */
    private void initDefaultMusic() {
        if (!soundtrackEnabled) {
            return;
        }
        if (EditorTimeline.getInstance().getBackgroundAudio() != null) {
            return;
        }
        // A soundtrack.json list in assets takes priority. It needs at least one entry with
        // Caption and AssetName; an empty or malformed list finishes the activity.
        String json = AssetReader.readString(getAssets(), "soundtrack/soundtrack.json");
        AudioFile music = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                int length = array.length();
                if (length < 1) {
                    LogUtils.error(TAG, "initMusic-> at least need one music");
                    finish();
                } else {
                    // Uniform pick in 0..length-1; e.g. length 5 and random 0.99 give (int) 5.95 -
                    // 1 = 4.
                    JSONObject obj = array.getJSONObject((int) (1.0 + Math.random() * length) - 1);
                    music = createMusic("kxp", obj.getString("Caption"),
                            "soundtrack/" + obj.getString("AssetName"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtils.error(TAG, "initMusic->Json\u683c\u5f0f\u5f02\u5e38");
                finish();
            }
        } else {
            try {
                // Without the JSON, an index in 1..11 is picked uniformly, and each index maps to
                // a title resource and an asset file. For example, random 0.5 gives (int) 6.5 = 6.
                // Any exception leaves music null.
                int index = (int) (1.0 + Math.random() * 11.0);
                Resources resources = getResources();
                if (index == 1) {
                    music = createMusic("kxp", resources.getString(R.string.music_1_1), "soundtrack/1.mp3");
                } else if (index == 2) {
                    music = createMusic("kxp", resources.getString(R.string.music_1_2), "soundtrack/3.mp3");
                } else if (index == 3) {
                    music = createMusic("kxp", resources.getString(R.string.music_1_3), "soundtrack/5.mp3");
                } else if (index == 4) {
                    music = createMusic("kxp", resources.getString(R.string.music_1_4), "soundtrack/6.mp3");
                } else if (index == 5) {
                    music = createMusic("kxp", resources.getString(R.string.music_1_5), "soundtrack/9.mp3");
                } else if (index == 6) {
                    music = createMusic("kxp", resources.getString(R.string.music_1_6), "soundtrack/10.mp3");
                } else if (index == 7) {
                    music = createMusic("kxp", resources.getString(R.string.music_1_7), "soundtrack/4.mp3");
                } else if (index == 8) {
                    music = createMusic("kxp", resources.getString(R.string.music_1_8), "soundtrack/7.mp3");
                } else if (index == 9) {
                    music = createMusic("kxp", resources.getString(R.string.music_1_9), "soundtrack/2.mp3");
                } else if (index == 10) {
                    music = createMusic("kxp", resources.getString(R.string.music_1_10), "soundtrack/8.mp3");
                } else if (index == 11) {
                    music = createMusic("kxp", resources.getString(R.string.music_1_11), "soundtrack/11.mp3");
                }
            } catch (Exception e) {
            }
        }
        if (null == music) {
            LogUtils.warn(TAG, "Not found music.");
        } else {
            EditorTimeline.getInstance().setBackgroundAudio((AudioObject) EnhanceVideoEditor.createMediaObject(music.getPath()));
            MusicManager.getInstance().init(this);
            MusicManager.getInstance().addHistory(music.getPath(), music.getTitle(), music.getDuration());
        }
    }

    /** 把 assets 中的音乐复制到本地缓存并生成音乐信息 */
    private AudioFile createMusic(String dir, String name, String assetPath) {
        Resources resources = getResources();
        String fileName = assetPath;
        // For example, soundtrack/3.mp3 gives 3.mp3 as the cache file name.
        if (assetPath.contains("/")) {
            fileName = assetPath.substring(assetPath.lastIndexOf("/") + 1, assetPath.length());
        }
        String path = PathUtils.getAssetCachePath(dir, fileName);
        try {
            File file = new File(path);
            // A cached copy is reused only when its length matches the asset; otherwise it is
            // copied again.
            if (file.exists()) {
                if (CoreUtils.getAssetResourceLen(resources.getAssets(), assetPath) != file.length()) {
                    CoreUtils.assetRes2File(resources.getAssets(), assetPath, file.getAbsolutePath());
                }
            } else {
                CoreUtils.assetRes2File(resources.getAssets(), assetPath, file.getAbsolutePath());
            }
            if (!file.exists()) {
                return null;
            }
            AudioFile music = new AudioFile();
            music.setAssetPath(assetPath);
            // Duration is measured with MediaPlayer, and is 0 when that fails.
            music.setDuration((long) getMediaDuration(file.getAbsolutePath()));
            if (music.getDuration() < 0L) {
                music.setDuration(0L);
            }
            music.setPath(file.getAbsolutePath());
            music.setTitle(name);
            return music;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies an asset into the cache the same way createMusic does and returns its path. It
     * returns null when the copy fails or is missing afterwards.
     */
    public static String copyAsset(Context context, String asset) {
        Resources resources = context.getResources();
        String path = PathUtils.getAssetCachePath("", asset);
        try {
            File file = new File(path);
            if (file.exists()) {
                if (CoreUtils.getAssetResourceLen(resources.getAssets(), asset) != file.length()) {
                    CoreUtils.assetRes2File(resources.getAssets(), asset, file.getAbsolutePath());
                }
            } else {
                CoreUtils.assetRes2File(resources.getAssets(), asset, file.getAbsolutePath());
            }
            if (!file.exists()) {
                return null;
            }
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A synchronous prepare reads the length in ms. Any failure gives 0, and the finally block
     * releases the player in every case.
     */
    private int getMediaDuration(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player.getDuration();
        } catch (Exception e) {
            return 0;
        } finally {
            player.release();
        }
    }

    private final int DIALOG_QUIT = 1;
    private final int DIALOG_DURATION_LIMIT = 2;

    /**
     * Builds and shows the quit or duration dialog. Both lock the current orientation while up and
     * restart the orientation countdown when dismissed.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_QUIT) {
            fullscreenTicks = 10;
            if (landscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            dialog = ToastUtils.showDialog(this, "", getString(R.string.quit_edit), getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, getString(R.string.sure), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    fullscreenTicks = 0;
                    startOrientationTimer();
                }
            });
        } else if (id == DIALOG_DURATION_LIMIT) {
            fullscreenTicks = 10;
            if (landscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // The limit is shown in whole seconds, e.g. 15000 ms as 15; continue exports, trimming
            // to the limit.
            dialog = ToastUtils.showDialog(this, "",
                    getString(R.string.export_duration_limit, exportLimitMs / 1000),
                    getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, getString(R.string.tocontinue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startExporting();
                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    fullscreenTicks = 0;
                    startOrientationTimer();
                }
            });
        }
        return dialog;
    }

    /**
     * Local music panel hooks. Turning the original voice on or off sets every video clip in
     * mediaList to factor 100 or 0 and reloads. The other hooks pass state back and forth.
     */
    private MusicEditFragment.EditCallback musicCallback = new MusicEditFragment.EditCallback() {
        public void onOriginalVoiceOn() {
            allMediaMute = false;
            for (MediaObject object : mediaList) {
                if (object instanceof VideoObject) {
                    ((VideoObject) object).setFactor(100);
                }
            }
            reloadMedia(false);
            resumePlayback();
        }

        public void onOriginalVoiceOff() {
            allMediaMute = true;
            for (MediaObject object : mediaList) {
                if (object instanceof VideoObject) {
                    ((VideoObject) object).setFactor(0);
                }
            }
            reloadMedia(false);
            resumePlayback();
        }

        // The panel's switch for the automatic soundtrack, kept for initDefaultMusic and carried
        // across recreation.
        public void setLoading(boolean enabled) {
            soundtrackEnabled = enabled;
        }

        // Landscape returns to the root menu through MSG_SHOW_PANEL.
        public void onMusicReady() {
            if (landscape) {
                handler.sendEmptyMessage(MSG_SHOW_PANEL);
            }
        }

        // Gives the panel the current background music to edit.
        public void onEditPanelShown() {
            AudioObject audio = EditorTimeline.getInstance().getBackgroundAudio();
            if (audio != null) {
                musicFragment.setMusicObject(audio, MusicEditFragment.currentMusicName, audio.getPath(),
                        audio.getClipStart(), audio.getDuration());
            }
        }

        // The panel's voice button opens dubbing through switchMenu, where btnVoice is handled.
        public void onVoiceButtonClick() {
            switchMenu(R.id.btnVoice);
        }
    };

    /**
     * Carries the background music and the soundtrack switch to the instance created after a
     * configuration change; initAfterPermission reads it.
     */
    private class RetainedState {
        AudioObject audio;
        boolean soundtrackEnabled;

        public RetainedState(AudioObject audio, boolean soundtrackEnabled) {
            this.audio = audio;
            this.soundtrackEnabled = soundtrackEnabled;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (recreatePending) {
            return null;
        }
        retaining = true;
        AudioObject audio = EditorTimeline.getInstance().getBackgroundAudio();
        Intent intent = getIntent();
        intent.putExtra("extra_additem_list", addItems);
        ArrayList<MediaObject> deletedObjects = new ArrayList<>();
        for (MediaObject obj : mediaList) {
            if (obj == null) {
                continue;
            }
            if (obj instanceof Transition) {
                deletedObjects.add(obj);
            }
            obj.refresh();
        }
        for (MediaObject obj : deletedObjects) {
            mediaList.remove(obj);
        }
        intent.putExtra("extra_media_list", mediaList);
        intent.putExtra("extra_mediaob_list", videoObs);
        intent.putExtra("edit_proportion_status", proportionStatus);
        intent.putExtra("extra_media_proportion", proportion);
        intent.putExtra("xpk_all_media_mute", allMediaMute);
        return new RetainedState(audio, soundtrackEnabled);
    }

    public boolean isAllMediaMute() {
        return allMediaMute;
    }
}
