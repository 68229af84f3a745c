/*
 * Runs a camera screen that records video clips, MV clips or photos through RecorderManager, in
 * either a full-screen or a square preview. onCreate turns CameraConfiguration into fields, builds
 * both sets of views, picks a layout and calls configureCamera. That method sets the encoder, asks
 * for permissions and starts the preview with one of two callback objects: IRecoder for full
 * screen, IRecoder1 for square. Each finished clip comes back through onRecordEnd, is appended to
 * mediaObjects and drawn as a segment of a seek bar, while status ticks grow that segment and stop
 * at the time limit. Finishing runs onRecordButtonClick, then checkAndFinishRecording, then
 * finishRecording, which merges several clips with EnhanceVideoEditor and hands the result back.
 * Most methods share recording, stopping, captureMode, mediaObjects and totalDuration, and branch
 * on which of the two camera layouts is visible.
 */
package com.rd.xpkuisdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.gallery.ImageManager;
import com.rd.lib.ui.ExtButton;
import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.lib.ui.Rotatable;
import com.rd.lib.ui.RotateImageView;
import com.rd.lib.ui.RotateRelativeLayout;
import com.rd.lib.utils.CoreUtils;
import com.rd.recorder.AudioPlayer;
import com.rd.recorder.ICameraZoomHandler;
import com.rd.recorder.LiveConfig;
import com.rd.recorder.RecorderManager;
import com.rd.recorder.api.IRecorderCallBackShot;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaInfo;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoConfig;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.util.LogUtils;
import com.rd.xpkuisdk.Utils.BackgroundTasks;
import com.rd.xpkuisdk.Utils.ByteUtils;
import com.rd.xpkuisdk.Utils.ErrorLogger;
import com.rd.xpkuisdk.Utils.ErrorToast;
import com.rd.xpkuisdk.Utils.ExportFlags;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.Utils.TimeFormatter;
import com.rd.xpkuisdk.Utils.ToastUtils;
import com.rd.xpkuisdk.Utils.XpkFlags;
import com.rd.xpkuisdk.face.FaceuHandler;
import com.rd.xpkuisdk.manager.CameraConfiguration;
import com.rd.xpkuisdk.manager.XpkOSD;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.managers.MusicManager;
import com.rd.xpkuisdk.ui.GlTouchView;
import com.rd.xpkuisdk.ui.HorizontalListViewMV;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity keeps two parallel sets of controls, one in the full-screen layout and one in the
 * square layout, and nearly every method picks its set by checking whether squareCameraLayout is
 * visible. The API 23 target covers checkSelfPermission and requestPermissions, which
 * configureCamera calls only behind an SDK_INT check.
 */
@TargetApi(23)
public class LiveCameraActivity extends BaseActivity {
    /**
     * Used as the log tag, and also as the action of the broadcast that reportError sends.
     */
    private String tag = "LiveCameraActivity";
    /**
     * Passed to requestPermissions in configureCamera and matched again in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 1;
    private OrientationListener orientationListener;
    /**
     * Rotation in degrees chosen by OrientationListener. It is forced to 0 while the square layout
     * is visible or after toggleRatio switches to square. toggleFilterList picks its slide
     * direction from it, and updateRecordEnabled reads it.
     */
    private int deviceOrientation = 0;
    /**
     * Most controls come in pairs, one for each layout; the square-prefixed ones and the ones
     * ending in 1 sit inside the square layout.
     */
    private RotateImageView cancelButton, squareCancelButton, beautyButton, squareBeautyButton, switchCameraButton, squareSwitchCameraButton, helpButton, squareBlackScreenButton, addMusicButton, addMusicButton1;
    private ImageView deleteMusicButton, deleteMusicButton1;

    private RotateImageView flashButton, squareFlashButton;
    /**
     * These layouts implement Rotatable, so setOrientation can turn their contents to follow the
     * device without rotating the activity.
     */
    private RotateRelativeLayout filterListLayout, selectRecLayout, selectMvLayout1, squareSelectMvLayout,
            recordButtonLayout, squareSelectRecLayout, selectPhotoLayout1, squareSelectPhotoLayout, landscapeBottomRightLayout,
            bottomRightLayout, bottomLeftLayout, timerLayout;
    private RotateImageView shootingRatioButton;
    private RotateImageView squareShootingRatioButton;

    protected HorizontalListViewMV filterList;
    private ExtButton bottomLeftButton;
    private Button squareBottomLeftButton, recordButton, squareRecordButton;
    private RotateImageView closeFilterButton;
    private boolean faceUEnabled = false;

    /**
     * recording is true between onRecordBegin's setRecording(true) and the end or failure of that
     * clip. setRecording writes it on the UI thread, and pauseRecording and the failure callbacks
     * also clear it directly. flashSupported is decided once in initViews and gates the filter
     * button while a clip is running.
     */
    protected boolean recording, flashSupported = false;
    protected ExtButton selectPhotoButton;
    protected RotateImageView blackScreenButton;

    private FilterAdapter filterAdapter;
    /**
     * Output path of the clip being written. startLive and the watermark tail give it a fresh
     * path, finishRecording replaces it with the merged file, the failure callbacks set it to
     * null, and clearRecordedClips sets it to an empty string.
     */
    private String recordPath;
    /**
     * Path of the last screenshot, set in onScreenShot and returned under the
     * intent_key_picture_path extra.
     */
    private String picturePath;

    protected ImageView trainingMessageView;
    protected FrameLayout blackScreenLayout;


    protected GestureDetector gestureDetector;

    private ImageView openAnimTopImage, openAnimBottomImage;
    private Bitmap bitmap;
    /**
     * Read from the action_to_edit extra. When true, finishRecording passes the take to the editor
     * through finishWithMedia instead of returning a result. onBackPressed clears it before
     * deleting the clips.
     */
    private boolean editMode = false;
    /**
     * Read from the edit_camera_way extra. onCreate uses it to turn off multi-shoot and the album
     * button, and to force the full-screen layout. Results then carry exactly one path.
     */
    private boolean editCameraWay = false;
    private boolean defaultOpenPhotoMode = false;
    /**
     * -1 until the first setOrientation, then 1 for 90 or 270 degrees and 0 for any other angle.
     */
    private int orientationState = -1;
    /**
     * Makes playOpenAnimation run once. onCamera clears it when the permission dialog appears, and
     * playCloseAnimation slides the covers back only if it is set.
     */
    private boolean slideAnimated = false;

    /**
     * Recomputed from captureMode in updateModeViews. When true, releasing the record button takes
     * a screenshot instead of stopping a clip.
     */
    private boolean photoMode;

    private GlTouchView touchView;
    private GlTouchView squareTouchView;
    private ZoomHandler zoomHandler;
    private ZoomHandler squareZoomHandler;
    private Dialog dialog;

    private PreviewFrameLayout squarePreviewFrame;
    private RelativeLayout previewLayout, squarePreviewLayout, cameraMoreBarLayout, videoNewLayout,
            squareVideoNewLayout, livingBar0Layout;
    private LinearLayout livingBar90Layout, livingBar270Layout;
    private RotateImageView cancelButton90, shootingRatioButton90, waitingButton90, cancelButton270, shootingRatioButton270, waitingButton270, blackScreenButton90, blackScreenButton270;
    private RelativeLayout squareCameraLayout, fullscreenCameraLayout, selectRecOrPhotoLayout1, selectRecOrPhotoLayout2;
    /**
     * Full display width in pixels, which stands for 100% of the time limit on the seek bar.
     */
    private int screenWidth;
    /**
     * Summed width of all seek bar children. A record press is ignored once it reaches
     * screenWidth.
     */
    private int seekBarWidth = 0;
    private ImageView timeStartImage;
    private ImageView squareTimeStartImage;
    private LinearLayout seekBarLayout, squareSeekBarLayout, squareAddMusicLayout, addMusicLayout;
    private ExtButton bottomRightButton, squareBottomRightButton, landscapeBottomRightButton;

    /**
     * Clips of the current take, in the order they were recorded. deleteLastClip removes from the
     * end, and the finish paths decide which clip files stay on disk.
     */
    private ArrayList<MediaObject> mediaObjects = new ArrayList<MediaObject>();
    /**
     * The two callbacks are created once in onCreate. Their setSave flag tells onRecordEnd whether
     * to go on to checkAndFinishRecording.
     */
    private IRecoder fullscreenRecordCallback;
    private IRecoder1 squareRecordCallback;

    /**
     * All four limits are milliseconds converted from the configured seconds. A maxVideoDuration
     * of 0 means record mode has no limit, and mvMaxDuration falls back to 15000 when it is
     * configured as 0.
     */
    private int maxVideoDuration = 0;
    private int minVideoDuration = 0;
    private int cameraUiType = 0;
    private int mvMaxDuration = 0;
    private int mvMinDuration = 0;
    /**
     * With multi-shoot, a finished take is saved to the media store and the screen resets for
     * another take instead of closing.
     */
    private boolean multiShoot = false;

    /**
     * When set, single-shot videos and photos are also inserted into the media store.
     */
    private boolean saveToAlbum = false;
    private int albumFormatType = -1;

    private boolean touchEnabled = true;
    /**
     * buttonState gives the bottom buttons their meaning. In album state the right button cancels
     * and the left toggles filters. In sure state the right button finishes and the left toggles
     * filters. In delete state the right button finishes and the left deletes the last clip.
     */
    private final int buttonAlbum = 0;
    private final int buttonSure = 1;
    private final int buttonDelete = 2;
    private int buttonState = buttonAlbum;
    private boolean albumDisabled = false;
    private boolean antiChangeEnabled = false;
    private boolean watermarkEnabled = false;

    /**
     * Watermark timings in milliseconds, each clamped to 0..2000 in onCreate. osdThreshold holds
     * the same value as osdEndMs.
     */
    private int osdThreshold = 0;
    private int osdHeaderMs = 0;
    private int osdEndMs = 0;

    /**
     * True from the first watermark finish pass until the take is delivered (clearRecordedClips
     * resets it for multi-shoot's next take).
     */
    private boolean stopping = false;
    private boolean beautyEnabled = false;
    private boolean hideMv = false;
    private boolean hideRec = false;
    private boolean hidePhoto = false;
    /**
     * The three capture modes. captureMode starts at record, and onCreate moves it to MV or photo
     * when record is hidden.
     */
    private final int modeMv = 0;
    private final int modeRecord = 1;
    private final int modePhoto = 2;

    private int captureMode = modeRecord;
    /**
     * Tracks which layout is active. It is passed to initOsd so the watermark is created for the
     * matching shape.
     */
    private boolean squareMode;
    private CameraConfiguration cameraConfig;
    private boolean frontMirror = false;
    /**
     * musicPlayer is created on the first pick in onActivityResult. musicInfo is the chosen track.
     * musicPaused tells setRecording to resume the track rather than restart it from 0.
     */
    private AudioPlayer musicPlayer;
    private AudioMusicInfo musicInfo;
    private boolean musicPaused;
    private TextView musicNameText;
    private TextView squareMusicNameText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws; the flags
        // also keep the screen awake while recording.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.beautyEnabled = XpkFlags.isBeautyEnabled();
        // Both callbacks must exist before configureCamera starts a preview and before any
        // StopRecordTask runs, because both touch them.
        fullscreenRecordCallback = new IRecoder();
        squareRecordCallback = new IRecoder1();

        editMode = getIntent().getBooleanExtra("action_to_edit", false);
        editCameraWay = getIntent().getBooleanExtra("edit_camera_way", false);
        albumFormatType = getIntent().getIntExtra("album_format_type", -1);
        cameraConfig = XpkSdk.getXpksdkService().getCameraConfig();
        beautyEnabled = cameraConfig.enableBeauty;
        frontMirror = cameraConfig.enableFrontMirror;
        // Clears any preview and texture hooks left by earlier use of the recorder and turns
        // FaceUnity off. configureCamera sets FaceUnity again from faceUEnabled.
        RecorderManager.setPreviewCallBack(null);
        RecorderManager.setTextureCallBack(null);
        RecorderManager.enableFaceUnity(false);
        // Seconds become milliseconds, for example videoMaxTime 30 gives 30000.
        maxVideoDuration = cameraConfig.videoMaxTime * 1000;
        minVideoDuration = cameraConfig.videoMinTime * 1000;
        mvMaxDuration = cameraConfig.cameraMVMaxTime * 1000;
        if (mvMaxDuration == 0) {
            mvMaxDuration = 15 * 1000;
        }
        mvMinDuration = cameraConfig.cameraMVMinTime * 1000;
        cameraUiType = cameraConfig.cameraUIType;
        multiShoot = cameraConfig.useMultiShoot;
        saveToAlbum = cameraConfig.isSaveToAlbum;
        watermarkEnabled = cameraConfig.enableWatermark;
        // Clamps the seconds value to 0..2000 ms: a cameraOsdHeader of 3.5 gives 3500, which is
        // capped to 2000, and -1 gives 0.
        osdHeaderMs = (Math.max(0, Math.min((int) (2 * 1000), (int) (cameraConfig.cameraOsdHeader * 1000))));
        osdEndMs = (Math.max(0, Math.min((int) (2 * 1000), (int) (cameraConfig.cameraOsdEnd * 1000))));
        osdThreshold = osdEndMs;
        albumDisabled = !cameraConfig.enableAlbum;
        antiChangeEnabled = cameraConfig.enableAntiChange;
        faceUEnabled = cameraConfig.enableFaceU;
        byte[] pack = cameraConfig.pack;
        hideMv = cameraConfig.hideMV;
        hideRec = cameraConfig.hideRec;
        hidePhoto = cameraConfig.hidePhoto;
        // Hiding record alone moves to MV; hiding both record and MV moves to photo. Hiding only
        // MV or photo leaves record selected.
        if (hideRec) {
            captureMode = modeMv;
            if (hideMv) {
                captureMode = modePhoto;
            }
        }
        // An edit-camera session takes a single capture and offers no album button.
        if (editCameraWay) {
            multiShoot = false;
            albumDisabled = true;
        }

        pageName = getString(R.string.activity_page_name_livecamera);
        setContentView(R.layout.main_camera);

        orientationListener = new OrientationListener(this);
        // The navigation bar comes back when the user touches a hidden-navigation screen, and this
        // listener then removes the black cover that showBlackScreen put up.
        if (CoreUtils.hasIceCreamSandwich()) {
            ErrorToast.getDecorView(this).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        blackScreenLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        // initViews assigns every view field used below, so it must run before the layout choice
        // and configureCamera.
        initViews();

        // Only UI types 0, 1 and 3 copy cameraConfig.orientation. Type 2, square only, keeps 0 and
        // so follows the sensor.
        configOrientation = 0;
        // UI types: 0 full screen, 1 square, 2 square only, 3 full screen only
        if (editCameraWay) {
            squareCameraLayout.setVisibility(View.INVISIBLE);
            fullscreenCameraLayout.setVisibility(View.VISIBLE);
            squareMode = false;
            if (cameraUiType == 0) {
                configOrientation = cameraConfig.orientation;
            } else if (cameraUiType == 1) {
                configOrientation = cameraConfig.orientation;
            } else if (cameraUiType == 3) {
                configOrientation = cameraConfig.orientation;
            }
        } else {
            if (cameraUiType == 0) {
                squareCameraLayout.setVisibility(View.INVISIBLE);
                fullscreenCameraLayout.setVisibility(View.VISIBLE);
                squareMode = false;
                configOrientation = cameraConfig.orientation;
            } else if (cameraUiType == 1) {
                fullscreenCameraLayout.setVisibility(View.INVISIBLE);
                squareCameraLayout.setVisibility(View.VISIBLE);
                squareMode = true;
                configOrientation = cameraConfig.orientation;
            } else if (cameraUiType == 2) {
                fullscreenCameraLayout.setVisibility(View.INVISIBLE);
                squareCameraLayout.setVisibility(View.VISIBLE);
                squareShootingRatioButton.setVisibility(View.GONE);
                squareMode = true;
            } else if (cameraUiType == 3) {
                fullscreenCameraLayout.setVisibility(View.VISIBLE);
                squareCameraLayout.setVisibility(View.INVISIBLE);
                shootingRatioButton.setVisibility(View.GONE);
                squareMode = false;
                configOrientation = cameraConfig.orientation;
            }
        }
        // configureCamera must run after the visibility choice above, since it picks the square or
        // full-screen encoder and preview from it.
        configureCamera();

        // Starts from the portrait layout; later sensor changes go through setOrientation.
        layoutForOrientation(0);
        if (editCameraWay) {
            defaultOpenPhotoMode = getIntent().getBooleanExtra("default_open_photo_mode", false);
            // Reuses the swipe-right handler, which moves record to photo unless photo is hidden;
            // if the current mode is MV it moves to record instead.
            if (defaultOpenPhotoMode) {
                touchListener.onSwipeRight();
            }
        }
        // Below JELLY_BEAN_MR2 the shooting-ratio buttons are hidden, so the user cannot switch
        // between square and full screen.
        if (!CoreUtils.hasJELLY_BEAN_MR2()) {
            shootingRatioButton.setVisibility(View.GONE);
            shootingRatioButton90.setVisibility(View.GONE);
            shootingRatioButton270.setVisibility(View.GONE);
        }

        // The FaceU pack is passed only when FaceU is enabled. The callback is registered only on
        // JELLY_BEAN_MR2 or newer.
        faceuHandler = new FaceuHandler(this, (RadioGroup) findViewById(R.id.camare_filter_s), filterList, findViewById(R.id.camare_filter_layout), faceUEnabled ? pack : null, XpkSdk.getXpksdkService().getFaceUConfig(), null, (LinearLayout) findViewById(R.id.fuLayout), (LinearLayout) findViewById(R.id.fuLayout_parent));
        if (CoreUtils.hasJELLY_BEAN_MR2() && faceUEnabled) {
            faceuHandler.registerCallBack();
        }
        // Type 2 is left out by the outer test, so initRecordMode receives true only for type 1.
        if (cameraUiType == 3 || cameraUiType == 1 || cameraUiType == 0) {
            initRecordMode(cameraUiType == 1 || cameraUiType == 2);
        }
    }

    private int configOrientation = 0;

    /**
     * With a fixed orientation, startedByOrientation is set and onResume never enables the sensor
     * listener. Example: configOrientation 2 in the full-screen layout calls
     * setInitialOrientation(false), which applies 270 degrees.
     */
    private void initRecordMode(boolean isSquare) {
        currentOrientation = 0;
        // 0 follows the sensor, any other value fixes the orientation
        if (configOrientation == 0) {
            startedByOrientation = false;
        } else if (configOrientation == 1) {
            this.startedByOrientation = true;
            setInitialOrientation(true);
        } else {
            this.startedByOrientation = true;
            setInitialOrientation(isSquare);
        }
    }

    private boolean startedByOrientation = false;
    private FaceuHandler faceuHandler;

    /**
     * Whatever orientation is asked for, the activity stays portrait. Landscape looks are produced
     * by rotating views in setOrientation.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Refreshes the mode buttons, frees any earlier camera view and drops a registered OSD before
     * preparing the full-screen preview. initOsd registers a fresh OSD when a clip starts.
     * onPrepared on fullscreenRecordCallback completes the setup.
     */
    private void startCameraPreview() {
        layoutSelectButtons();
        updateModeViews();

        RecorderManager.recycleCameraView();
        if (RecorderManager.isRegistedOsd()) {
            RecorderManager.registerOSD(null);
        }
        RecorderManager.onPrepare(previewLayout, fullscreenRecordCallback);
        RecorderManager.setCameraZoomHandler(zoomHandler);
        RecorderManager.setMute(cameraConfig.audioMute);

    }

    /**
     * Runs at every startLive, so each clip and the watermark tail begin with a new OSD in its
     * header state. osd stays null when the watermark is off or createOsd returns null.
     */
    private void initOsd(boolean square) {
        if (RecorderManager.isRegistedOsd()) {
            RecorderManager.registerOSD(null);
        }
        if (watermarkEnabled) {
            osd = XpkSdk.createOsd(this, square);
            if (null != osd) {
                osd.setOSDState(XpkOSD.OSDState.header);
                RecorderManager.registerOSD(osd);
            }
        }
    }

    /**
     * Example with osdHeaderMs 1000: a time of 500 leaves the OSD in header, and 1200 switches it
     * to recording and stores 1200. Once checkAndFinishRecording has put it in end, this method no
     * longer touches it.
     */
    private void updateOsdTime(int time) {
        if (null != osd && time >= osdHeaderMs && osd.mState != XpkOSD.OSDState.end) {
            if (osd.mState != XpkOSD.OSDState.recording) {
                osd.setOSDState(XpkOSD.OSDState.recording);
            }
            osd.recorderTime = time;
        }
    }

    /**
     * Same steps as startCameraPreview but for the square preview, its callback and its zoom
     * handler. Here the OSD is cleared without checking whether one is registered.
     */
    private void startSquarePreview() {
        layoutSelectButtons();
        updateModeViews();
        RecorderManager.recycleCameraView();
        RecorderManager.registerOSD(null);
        RecorderManager.onPrepare(squarePreviewLayout, squareRecordCallback);
        RecorderManager.setCameraZoomHandler(squareZoomHandler);
        RecorderManager.setMute(cameraConfig.audioMute);
    }

    /**
     * Walks the results in order. On the first denied permission it shows a camera or audio
     * message and finishes. A granted entry starts the preview for whichever layout is visible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (Manifest.permission.CAMERA.equals(permissions[i])) {
                            ToastUtils.showMessage(LiveCameraActivity.this, null, getString(R.string.permission_camera_error), Toast.LENGTH_SHORT);
                        } else {
                            ToastUtils.showMessage(LiveCameraActivity.this, null, getString(R.string.permission_audio_error), Toast.LENGTH_SHORT);
                        }
                        LiveCameraActivity.this.finish();
                        return;
                    } else {
                        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
                            startSquarePreview();
                        } else {
                            startCameraPreview();
                        }
                    }
                }
                break;
        }
    }

    /**
     * onStop removes the countdown runnable, so a countdown still marked as running is posted
     * again here. Without external storage a non-cancellable dialog offers only cancel, which
     * finishes the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (countingDown) {
            waitHandler.post(waitRunnable);
        }
        if (!ImageManager.hasStorage()) {
            Dialog dialog = ToastUtils.showDialog(this, R.string.app_name, R.string.record_no_external_storage,
                    android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, -1, null);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

    }

    /**
     * Exceptions in this block are swallowed so super.onResume still runs. The flash button is
     * refreshed after 300 ms, and the filter selection is posted so it runs after the list has
     * laid out.
     */
    @Override
    protected void onResume() {

        try {
            blackScreenLayout.setVisibility(View.INVISIBLE);
            switchCameraButton.setVisibility(View.VISIBLE);
            switchCameraButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateFlashButton();
                }
            }, 300);

            // A fixed orientation leaves the sensor listener off.
            if (!startedByOrientation) orientationListener.enable();
            filterList.post(new Runnable() {
                @Override
                public void run() {
                    // Keeps the previous filter when there is one, otherwise selects the first.
                    filterList.select(filterList.getSelectedPosition() != -1 ? filterList.getSelectedPosition() : 0);
                }
            });
            if (XpkFlags.isTipShown()) {
                XpkFlags.setTipShown(true);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    /**
     * Stopping with save false means onRecordEnd keeps the clip but does not go on to finish the
     * take.
     */
    @Override
    public void onPause() {
        orientationListener.disable();
        synchronized (this) {
            if (recording) {
                stopRecording(false);
            }
        }

        super.onPause();
        if (null != faceuHandler) {
            faceuHandler.onPasue();
        }
    }

    /**
     * Removes the countdown and blink runnables so neither keeps running while the activity is
     * hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (null != waitHandler && null != waitRunnable) {
            waitHandler.removeCallbacks(waitRunnable);
        }
        if (null != blinkHandler && null != blinkRunnable) {
            blinkHandler.removeCallbacks(blinkRunnable);
        }

    }

    /**
     * Releases the music player, detaches the touch views from the listener and zoom handlers, and
     * frees the filter list, the adapter and the FaceU handler before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (null != musicPlayer) {
            musicPlayer.stop();
            musicPlayer.release();
        }

        if (null != touchView) {
            touchView.setTouchListener(null);
            touchView.setZoomHandler((ICameraZoomHandler) null);
            touchView = null;
        }
        if (null != squareTouchView) {
            squareTouchView.setTouchListener(null);
            squareTouchView.setZoomHandler((ICameraZoomHandler) null);
            squareTouchView = null;
        }
        zoomHandler = null;
        touchListener = null;
        squareZoomHandler = null;
        orientationListener = null;

        if (null != filterList) {
            filterList.release();
            filterList = null;
        }
        if (null != filterAdapter) {
            filterAdapter.release();
            filterAdapter = null;
        }

        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }

        if (null != faceuHandler) {
            faceuHandler.unRegister();
            faceuHandler.onDestory();
            faceuHandler = null;
        }
        osd = null;
        fullscreenRecordCallback = null;
        squareRecordCallback = null;
        if (null != openAnimTopImage) {
            openAnimTopImage.setImageResource(0);
            openAnimTopImage = null;
        }
        if (null != openAnimBottomImage) {
            openAnimBottomImage.setImageResource(0);
            openAnimBottomImage = null;
        }
        super.onDestroy();
        System.gc();
        System.runFinalization();
    }

    /**
     * During a countdown the back key only cancels it. Otherwise the clip list is copied on the UI
     * thread and a background task stops the recorder without saving and deletes every clip file
     * and the current recordPath. finish then runs at once and plays the close animation.
     */
    @Override
    public void onBackPressed() {
        if (countingDown) {
            cancelCountdown();
        } else {
            final ArrayList<MediaObject> clips = new ArrayList<MediaObject>(mediaObjects);
            BackgroundTasks.execute(new Runnable() {
                @Override
                public void run() {
                    // Cleared so nothing later in the stop path opens the editor.
                    editMode = false;
                    LiveCameraActivity.this.stopRecording(false);


                    for (MediaObject mediaObject : clips) {
                        ErrorToast.removeFile(mediaObject.getPath());
                    }
                    ErrorToast.removeFile(recordPath);

                }
            });

            finish();
        }
    }


    /**
     * Stores the angle for later clips, since startLive passes currentOrientation to the recorder.
     * It then turns every rotatable control and relayouts the bars. At 180 degrees the controls
     * keep their previous rotation, and layoutForOrientation has no branch for it.
     */
    protected void setOrientation(int orientation) {
        lastRotation = orientation;
        currentOrientation = orientation;
        RecorderManager.setOrientation(orientation);

        Rotatable rotatable[] = {selectMvLayout1, selectRecLayout, selectPhotoLayout1, recordButtonLayout, beautyButton, waitingButton, switchCameraButton, flashButton, bottomLeftButton, cancelButton, filterListLayout, landscapeBottomRightButton, bottomRightButton, blackScreenButton, timerLayout, cancelButton90, shootingRatioButton90, waitingButton90, cancelButton270, shootingRatioButton270, waitingButton270, blackScreenButton90, blackScreenButton270};
        // 90 and 270 count as landscape here.
        boolean isVertical = orientation == 90 || orientation == 270;
        for (int i = 0; i < rotatable.length; ++i) {
            Rotatable component = rotatable[i];
            if (orientation != 180 && component != null) component.setOrientation(orientation);
        }


        if (orientationState == -1 || (orientationState == 1) != isVertical) {
            orientationState = isVertical ? 1 : 0;
        }

        layoutForOrientation(orientation);

        if (null != faceuHandler) {
            faceuHandler.setOrientation(orientation);
        }
    }

    /**
     * Moves the bottom buttons, the timer and the three bar variants for 0, 90 or 270 degrees,
     * with r as a 22 dp margin. Any other angle changes nothing. The MV captions show
     * mvMaxDuration in whole seconds, for example 15000 gives 15, using a different string in
     * portrait.
     */
    private void layoutForOrientation(int o) {
        int r = CoreUtils.dip2px(this, 22);
        // At 90 degrees the left button group moves to the bottom right, the right group is
        // hidden, the landscape right button sits bottom left, and the timer sits on the left 200
        // dp from the top.
        if (o == 90) {
            cameraMoreBarLayout.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = r;
            params.leftMargin = 0;
            params.rightMargin = r;
            bottomLeftLayout.setLayoutParams(params);
            bottomRightLayout.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(CoreUtils.dip2px(this, 45), CoreUtils.dip2px(this, 45));
            params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params2.leftMargin = CoreUtils.dip2px(this, 72);
            params2.rightMargin = 0;
            params2.bottomMargin = CoreUtils.dip2px(this, 22);

            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params3.bottomMargin = r;
            params3.leftMargin = r;
            params3.rightMargin = 0;
            landscapeBottomRightLayout.setLayoutParams(params3);
            landscapeBottomRightLayout.setVisibility(View.VISIBLE);
            livingBar0Layout.setVisibility(View.GONE);
            livingBar90Layout.setVisibility(View.VISIBLE);
            livingBar270Layout.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params4.topMargin = CoreUtils.dip2px(this, 200);
            params4.rightMargin = CoreUtils.dip2px(this, 0);
            timerLayout.setLayoutParams(params4);
            TextView temp = (TextView) findViewById(R.id.tvItembtnSelectMVCaption2);
            temp.setText(getString(R.string.m_short_mv, mvMaxDuration / 1000));

            temp = (TextView) findViewById(R.id.tvItembtnSelectMVCaption1);
            temp.setText(getString(R.string.m_short_mv, mvMaxDuration / 1000));
        } else if (o == 270) {
            cameraMoreBarLayout.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = r;
            params.leftMargin = r;
            params.rightMargin = 0;
            bottomLeftLayout.setLayoutParams(params);
            bottomRightLayout.setVisibility(View.GONE);

            int landscapeButtonWidth = CoreUtils.dip2px(this, 45);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(landscapeButtonWidth, landscapeButtonWidth);

            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params2.leftMargin = 0;
            params2.rightMargin = CoreUtils.dip2px(this, 72);
            params2.bottomMargin = r;

            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params3.bottomMargin = r;
            params3.leftMargin = 0;
            params3.rightMargin = r;

            landscapeBottomRightLayout.setLayoutParams(params3);
            landscapeBottomRightLayout.setVisibility(View.VISIBLE);
            livingBar0Layout.setVisibility(View.GONE);
            livingBar90Layout.setVisibility(View.GONE);
            livingBar270Layout.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params4.topMargin = CoreUtils.dip2px(this, 200);
            params4.rightMargin = CoreUtils.dip2px(this, 0);
            timerLayout.setLayoutParams(params4);
            TextView temp = (TextView) findViewById(R.id.tvItembtnSelectMVCaption2);
            temp.setText(getString(R.string.m_short_mv, mvMaxDuration / 1000));

            temp = (TextView) findViewById(R.id.tvItembtnSelectMVCaption1);
            temp.setText(getString(R.string.m_short_mv, mvMaxDuration / 1000));
        } else if (o == 0) {

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = r;
            params.leftMargin = r;
            params.rightMargin = 0;
            bottomLeftLayout.setLayoutParams(params);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params2.bottomMargin = r;
            params2.leftMargin = 0;
            params2.rightMargin = r;

            bottomRightLayout.setLayoutParams(params2);
            cameraMoreBarLayout.setVisibility(View.VISIBLE);

            bottomRightLayout.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params3.bottomMargin = r;
            params3.leftMargin = 0;
            params3.rightMargin = CoreUtils.dip2px(this, 72);

            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params4.bottomMargin = r;
            params4.leftMargin = 0;
            params4.rightMargin = r;

            landscapeBottomRightLayout.setLayoutParams(params4);
            landscapeBottomRightLayout.setVisibility(View.GONE);

            livingBar0Layout.setVisibility(View.VISIBLE);
            livingBar90Layout.setVisibility(View.GONE);
            livingBar270Layout.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params5.leftMargin = CoreUtils.dip2px(this, 8);
            params5.topMargin = CoreUtils.dip2px(this, 12);
            timerLayout.setLayoutParams(params5);

            TextView temp = (TextView) findViewById(R.id.tvItembtnSelectMVCaption2);
            temp.setText(getString(R.string.m_short_mv_no_line, mvMaxDuration / 1000));

            temp = (TextView) findViewById(R.id.tvItembtnSelectMVCaption1);
            temp.setText(getString(R.string.m_short_mv_no_line, mvMaxDuration / 1000));
        }

    }

    /**
     * Called from onPrepared once the preview is ready. It dismisses any permission dialog and
     * slides the two cover images off the top and bottom edges. fillAfter keeps them off screen
     * after the animation.
     */
    private void playOpenAnimation() {
        if (slideAnimated) return;
        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }
        Animation topAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top);
        topAnim.setFillAfter(true);
        Animation botAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
        botAnim.setFillAfter(true);
        openAnimTopImage.startAnimation(topAnim);
        openAnimBottomImage.startAnimation(botAnim);

        slideAnimated = true;
    }

    /**
     * Slides the two covers back from half the display height above and below. Example: on a 1920
     * px display the bottom cover is made 1060 px tall, and the animations start at -960 and 960
     * px. After 300 ms it calls the base finish, which skips the override here that would start
     * this animation again, and turns off the window transition.
     */
    private void playCloseAnimation() {
        int z = getWindowManager().getDefaultDisplay().getHeight();
        ViewGroup.LayoutParams params = openAnimBottomImage.getLayoutParams();
        params.height = z / 2 + 100;
        openAnimBottomImage.setLayoutParams(params);

        Animation topAnim = new TranslateAnimation(0, 0, -z / 2, 0);
        topAnim.setDuration(400);
        Animation botAnim = new TranslateAnimation(0, 0, z / 2, 0);
        botAnim.setDuration(400);
        topAnim.setFillAfter(true);
        botAnim.setFillAfter(true);

        if (slideAnimated) {

            openAnimTopImage.startAnimation(topAnim);
            openAnimBottomImage.startAnimation(botAnim);
        }

        openAnimBottomImage.postDelayed(new Runnable() {

            @Override
            public void run() {

                LiveCameraActivity.super.finish();
                LiveCameraActivity.this.overridePendingTransition(0, 0);
            }
        }, 300);
    }

    /**
     * The work is posted to the UI thread because startRecordWithCheck calls this from a
     * background task. Each clip gets a fresh OSD, a new output path and the current UI angle
     * before recording starts. onRecordBegin on the active callback follows.
     */
    synchronized void startLive() {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                initOsd(squareMode);
                if (squareCameraLayout.getVisibility() == View.VISIBLE) {
                    recordPath = PathUtils.newRecordPath();
                    RecorderManager.setOrientation(currentOrientation);
                    RecorderManager.startLive(recordPath, null);
                } else {
                    recordPath = PathUtils.newRecordPath();
                    RecorderManager.setOrientation(currentOrientation);
                    RecorderManager.startLive(recordPath, null);
                }
            }
        });
    }

    /**
     * Clears the recording flag before pausing. Only the two runnables below call this pair.
     */
    synchronized int pauseRecording() {
        recording = false;
        return RecorderManager.onPasueLocal();
    }

    synchronized int resumeRecording() {
        return RecorderManager.onContinueLocal();
    }

    /**
     * In record mode a video shorter than minVideoDuration is refused with a toast. Example: with
     * a minimum of 3000 ms and 2400 ms recorded, the take stays open. MV uses mvMinDuration, and
     * photo mode skips the check.
     */
    private void checkAndFinishRecording() {
        if (captureMode == modeRecord) {
            if (!photoMode) {
                if (recordedTime < minVideoDuration) {
                    ToastUtils.showMessage(LiveCameraActivity.this, "", getString(R.string.camera_min_limit_text), Toast.LENGTH_SHORT);
                    return;
                }
            }
        } else if (captureMode == modeMv) {
            if (recordedTime < mvMinDuration) {
                ToastUtils.showMessage(LiveCameraActivity.this, "", getString(R.string.camera_min_limit_text), Toast.LENGTH_SHORT);
                return;
            }
        }

        // With a watermark, finishing takes two passes. The first call sets stopping, puts the OSD
        // in its end state and records a short tail clip. That clip's status ticks call back
        // through onRecordButtonClick, and the resulting second pass finishes. A photo gets none.
        if (watermarkEnabled && !photoMode) {
            // stopping stays true until the take is delivered. setRecording, the seek bar, the
            // timers and the progress callbacks all leave the UI alone while it is set.
            if (stopping) {
                finishRecording();
            } else {
                stopping = true;
                // record the watermark ending segment before finishing; without one, finish now
                if (osdThreshold > 0 || osdEndMs > 0) {
                    if (null != osd) {
                        osd.setOSDState(XpkOSD.OSDState.end);
                    }
                    ToastUtils.showLoading(this, null);
                    // A new path keeps the tail clip from overwriting the last real clip.
                    // IRecoder's onRecordEnd appends it to mediaObjects like any other clip.
                    recordPath = PathUtils.newRecordPath();
                    RecorderManager.setOrientation(currentOrientation);
                    RecorderManager.startLive(recordPath, null);
                } else {
                    finishRecording();
                }
            }
        } else {
            finishRecording();
        }
    }

    /**
     * Deletes every clip file except mo, compared with MediaObject.equals. When mo is a merged
     * file, no clip matches and all of them are deleted. The editor is then opened with mo alone.
     */
    private void finishWithMedia(MediaObject mo) {
        for (MediaObject mediaObject : mediaObjects) {
            if (!mediaObject.equals(mo)) {
                ErrorToast.removeFile(mediaObject.getPath());
            }
        }
        ArrayList<MediaObject> lsm = new ArrayList<MediaObject>();
        lsm.add(mo);
        XpkSdk.openEditor(this, lsm, getIntent());

        finish();
    }

    /**
     * Three cases. In edit mode the take goes to the editor. With multi-shoot it is saved and the
     * screen resets for another take. Otherwise it is returned as the activity result. One clip is
     * used as it is, several are merged into a new recordPath by EnhanceVideoEditor.save, and no
     * clips means a photo whose picturePath is returned.
     */
    private void finishRecording() {
        if (editMode) {
            if (mediaObjects.size() > 0) {
                if (mediaObjects.size() == 1) {
                    finishWithMedia(mediaObjects.get(0));
                } else if (mediaObjects.size() > 1) {
                    // On a failed merge, result below 0, only the first clip is kept and passed
                    // on.
                    EnhanceVideoEditor eEditor = new EnhanceVideoEditor(this);
                    recordPath = PathUtils.newRecordPath();
                    for (MediaObject mediaObject : mediaObjects) {
                        eEditor.addDataSource(mediaObject);
                    }
                    eEditor.save(recordPath, new EnhanceVideoEditor.SaveListener() {

                        @Override
                        public void onSaveProgress(EnhanceVideoEditor player, int type, int index) {

                        }

                        @Override
                        public void onSaveStart(EnhanceVideoEditor editor) {
                            ToastUtils.showLoading(LiveCameraActivity.this, null);
                        }

                        @Override
                        public void onSaveFinished(EnhanceVideoEditor editor, int result) {
                            ToastUtils.dismissLoading();
                            editor.release();
                            // Encrypts the merged file before it is handed on, as each single clip
                            // was in onRecordEnd.
                            encryptVideo(recordPath);
                            if (result >= 0) {
                                finishWithMedia(EnhanceVideoEditor.createMediaObject(recordPath));
                            } else {
                                finishWithMedia(mediaObjects.get(0));
                            }
                        }

                    });

                }

            } else {
                // An edit session without clips is a photo, which is returned as the picture path
                // unless multi-shoot backs out instead.
                if (multiShoot) {
                    onBackPressed();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("intent_key_picture_path", picturePath);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        } else {
            if (multiShoot) {
                if (mediaObjects.size() == 1) {
                    // Runs on the UI thread because it shows toasts and resets views. The saved
                    // file is the single clip itself, so clearRecordedClips must not delete it.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recordPath = mediaObjects.get(0).getPath();
                            if (!TextUtils.isEmpty(recordPath)) {
                                try {
                                    encryptVideo(recordPath);
                                    VideoConfig videoConfig = new VideoConfig();
                                    // getMediaInfo supplies the duration and size for the media
                                    // store row. Any exception here skips the success toast but
                                    // still clears the clips.
                                    int duration = EnhanceVideoEditor.getMediaInfo(recordPath, videoConfig, null);
                                    insertVideo(recordPath, duration, videoConfig.getVideoWidth(), videoConfig.getVideoHeight());
                                    ToastUtils.showMessage(LiveCameraActivity.this, "", getString(R.string.video_save_success), Toast.LENGTH_SHORT);
                                } catch (Exception e) {
                                }
                            } else {
                                ToastUtils.showMessage(LiveCameraActivity.this, "", getString(R.string.video_save_fail), Toast.LENGTH_SHORT);
                            }
                            // Resets clips, timer and seek bar for the next take; the clip file
                            // stays on disk as the saved video.
                            clearRecordedClips();
                        }
                    });
                } else if (mediaObjects.size() > 1) {
                    // After a successful merge the source clips are deleted and the merged file is
                    // saved. After a failed merge every clip except the first is deleted, and the
                    // list is cleared anyway.
                    EnhanceVideoEditor eEditor = new EnhanceVideoEditor(this);
                    recordPath = PathUtils.newRecordPath();
                    for (MediaObject mediaObject : mediaObjects) {
                        eEditor.addDataSource(mediaObject);
                    }
                    eEditor.save(recordPath, new EnhanceVideoEditor.SaveListener() {

                        @Override
                        public void onSaveProgress(EnhanceVideoEditor player, int type, int index) {

                        }

                        @Override
                        public void onSaveStart(EnhanceVideoEditor editor) {
                            ToastUtils.showLoading(LiveCameraActivity.this, null);
                        }

                        @Override
                        public void onSaveFinished(EnhanceVideoEditor editor, int result) {
                            ToastUtils.dismissLoading();
                            editor.release();
                            encryptVideo(recordPath);
                            if (result >= 0) {
                                for (MediaObject mediaObject : mediaObjects) {
                                    ErrorToast.removeFile(mediaObject.getPath());
                                }
                                if (!TextUtils.isEmpty(recordPath)) {
                                    try {
                                        VideoConfig videoConfig = new VideoConfig();
                                        int duration = EnhanceVideoEditor.getMediaInfo(recordPath, videoConfig, null);
                                        insertVideo(recordPath, duration, videoConfig.getVideoWidth(), videoConfig.getVideoHeight());
                                        ToastUtils.showMessage(LiveCameraActivity.this, "", getString(R.string.video_save_success), Toast.LENGTH_SHORT);
                                    } catch (Exception e) {
                                    }
                                } else {
                                    ToastUtils.showMessage(LiveCameraActivity.this, "", getString(R.string.video_save_fail), Toast.LENGTH_SHORT);
                                }
                            } else {
                                for (MediaObject mediaObject : mediaObjects) {
                                    if (!mediaObject.equals(mediaObjects.get(0))) {
                                        ErrorToast.removeFile(mediaObject.getPath());
                                    }
                                }
                            }
                            clearRecordedClips();
                        }
                    });

                }
            } else {
                // Single-shot mode: the clip, the merged file or the photo path is sent back as
                // the result.
                if (mediaObjects.size() == 1) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playCloseAnimation();

                            recordPath = mediaObjects.get(0).getPath();

                            if (!TextUtils.isEmpty(recordPath)) {
                                // An edit session returns exactly one extra: the picture in photo
                                // mode, otherwise the video.
                                if (editCameraWay) {
                                    Intent intent = new Intent();
                                    if (photoMode) {
                                        intent.putExtra("intent_key_picture_path", picturePath);
                                    } else {
                                        intent.putExtra("intent_key_video_path", recordPath);
                                    }
                                    putMvEditExtra(intent);
                                    attachFaceU(intent);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else if (!multiShoot) {
                                    Intent intent = new Intent();
                                    intent.putExtra("intent_key_picture_path", picturePath);
                                    intent.putExtra("intent_key_video_path", recordPath);
                                    putMvEditExtra(intent);
                                    attachFaceU(intent);
                                    // With saveToAlbum the video is also inserted into the media
                                    // store before the result is set. Failures there are ignored.
                                    if (saveToAlbum && !TextUtils.isEmpty(recordPath)) {
                                        try {
                                            VideoConfig videoConfig = new VideoConfig();
                                            int duration = EnhanceVideoEditor.getMediaInfo(recordPath, videoConfig, null);
                                            insertVideo(recordPath, duration, videoConfig.getVideoWidth(), videoConfig.getVideoHeight());
                                        } catch (Exception e) {
                                        }
                                    }
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else {
                                    CallbackDispatcher.getInstance().sendPathType3(LiveCameraActivity.this, recordPath);
                                }
                            }
                        }
                    });
                } else if (mediaObjects.size() > 1) {
                    // Merges the clips into a new file. Its result is handled on the UI thread
                    // because it plays the close animation and sets the activity result.
                    EnhanceVideoEditor eEditor = new EnhanceVideoEditor(this);
                    recordPath = PathUtils.newRecordPath();
                    for (MediaObject mediaObject : mediaObjects) {
                        eEditor.addDataSource(mediaObject);
                    }
                    eEditor.save(recordPath, new EnhanceVideoEditor.SaveListener() {

                        @Override
                        public void onSaveProgress(EnhanceVideoEditor player, int type, int index) {

                        }

                        @Override
                        public void onSaveStart(EnhanceVideoEditor editor) {
                            ToastUtils.showLoading(LiveCameraActivity.this, null);
                        }

                        @Override
                        public void onSaveFinished(EnhanceVideoEditor editor, int result) {
                            ToastUtils.dismissLoading();
                            editor.release();
                            encryptVideo(recordPath);
                            if (result >= 0) {
                                LiveCameraActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playCloseAnimation();
                                        for (MediaObject mediaObject : mediaObjects) {
                                            ErrorToast.removeFile(mediaObject.getPath());
                                        }
                                        if (!TextUtils.isEmpty(recordPath)) {
                                            if (editCameraWay) {
                                                Intent intent = new Intent();
                                                if (photoMode) {
                                                    intent.putExtra("intent_key_picture_path", picturePath);
                                                } else {
                                                    intent.putExtra("intent_key_video_path", recordPath);
                                                }
                                                putMvEditExtra(intent);
                                                attachFaceU(intent);
                                                setResult(Activity.RESULT_OK, intent);
                                                finish();
                                            } else if (!multiShoot) {
                                                Intent intent = new Intent();
                                                intent.putExtra("intent_key_picture_path", picturePath);
                                                intent.putExtra("intent_key_video_path", recordPath);
                                                putMvEditExtra(intent);
                                                attachFaceU(intent);
                                                setResult(Activity.RESULT_OK, intent);
                                                if (saveToAlbum && !TextUtils.isEmpty(recordPath)) {
                                                    try {
                                                        VideoConfig videoConfig = new VideoConfig();
                                                        int duration = EnhanceVideoEditor.getMediaInfo(recordPath, videoConfig, null);
                                                        insertVideo(recordPath, duration, videoConfig.getVideoWidth(), videoConfig.getVideoHeight());
                                                    } catch (Exception e) {
                                                    }
                                                }
                                                finish();
                                            } else {
                                                CallbackDispatcher.getInstance().sendPathType3(LiveCameraActivity.this, recordPath);
                                            }
                                        }
                                    }
                                });
                            } else {
                                // A failed merge keeps only the first clip and returns its path in
                                // place of the merged file.
                                for (MediaObject mediaObject : mediaObjects) {
                                    if (!mediaObject.equals(mediaObjects.get(0))) {
                                        ErrorToast.removeFile(mediaObject.getPath());
                                    }
                                }
                                if (editCameraWay) {
                                    Intent intent = new Intent();
                                    if (photoMode) {
                                        intent.putExtra("intent_key_picture_path", picturePath);
                                    } else {
                                        intent.putExtra("intent_key_video_path", mediaObjects.get(0).getPath());
                                    }
                                    putMvEditExtra(intent);
                                    attachFaceU(intent);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else if (!multiShoot) {
                                    Intent intent = new Intent();
                                    intent.putExtra("intent_key_picture_path", picturePath);
                                    intent.putExtra("intent_key_video_path", mediaObjects.get(0).getPath());
                                    putMvEditExtra(intent);
                                    attachFaceU(intent);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else {
                                    onBackPressed();
                                }
                            }
                        }
                    });
                } else {
                    // No clips: this is the photo path reached from onScreenShot, so picturePath
                    // carries the result.
                    if (editCameraWay) {
                        Intent intent = new Intent();
                        if (photoMode) {
                            intent.putExtra("intent_key_picture_path", picturePath);
                        } else {
                            intent.putExtra("intent_key_video_path", recordPath);
                        }
                        putMvEditExtra(intent);
                        attachFaceU(intent);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if (!multiShoot) {
                        Intent intent = new Intent();
                        intent.putExtra("intent_key_picture_path", picturePath);
                        putMvEditExtra(intent);
                        attachFaceU(intent);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        onBackPressed();
                    }
                }
            }
        }
    }

    /**
     * onRecordBegin appends this 1 dp view. It then becomes the segment of the new clip, since
     * status ticks and onRecordEnd widen the last child.
     */
    private void addLightDivider() {
        ImageView imgView1 = new ImageView(this);
        imgView1.setBackgroundColor(getResources().getColor(R.color.linear_seekbar_color));
        imgView1.setLayoutParams(new LinearLayout.LayoutParams(CoreUtils.dip2px(this, 1), LinearLayout.LayoutParams.MATCH_PARENT));
        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
            squareSeekBarLayout.addView(imgView1);
        } else {
            seekBarLayout.addView(imgView1);
        }
    }

    /**
     * Appended after a kept clip to close its segment.
     */
    private void addBlackDivider() {
        ImageView imgView2 = new ImageView(this);
        imgView2.setBackgroundColor(Color.BLACK);
        imgView2.setLayoutParams(new LinearLayout.LayoutParams(CoreUtils.dip2px(this, 1), LinearLayout.LayoutParams.MATCH_PARENT));
        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
            squareSeekBarLayout.addView(imgView2);
        } else {
            seekBarLayout.addView(imgView2);
        }
    }

    /**
     * Re-enables the button, pauses or resumes the recorder, and swaps the shutter image of the
     * visible layout.
     */
    private Runnable recordStartRunnable = new Runnable() {
        @Override
        public void run() {
            if (squareCameraLayout.getVisibility() == View.VISIBLE) {
                squareRecordButton.setEnabled(true);
                pauseRecording();
                squareRecordButton.setBackgroundResource(R.drawable.btn_shutter_stop_record);
            } else {
                recordButton.setEnabled(true);
                pauseRecording();
                recordButton.setBackgroundResource(R.drawable.btn_shutter_stop_record);
            }
        }
    };
    private Runnable recordStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (squareCameraLayout.getVisibility() == View.VISIBLE) {
                squareRecordButton.setEnabled(true);
                resumeRecording();
                squareRecordButton.setBackgroundResource(R.drawable.btn_record_n);
            } else {
                recordButton.setEnabled(true);
                resumeRecording();
                recordButton.setBackgroundResource(R.drawable.btn_record_n);
            }
        }
    };
    private StopRecordTask stopRecordTask;
    private boolean panelHidden;

    /**
     * The save flag is copied into both callbacks just before the recorder stops, so whichever
     * callback receives onRecordEnd knows whether to go on to checkAndFinishRecording.
     */
    private class StopRecordTask implements Runnable {

        private boolean save;

        public StopRecordTask(boolean save) {
            this.save = save;
        }

        @Override
        public void run() {
            fullscreenRecordCallback.setSave(save);
            squareRecordCallback.setSave(save);
            RecorderManager.stopRecord();
        }
    }

    /**
     * Works only when anti-change is on and the file exists with a non-zero length. The file is
     * encrypted only when apiIsRDEncyptVideo returns 0 or less.
     */
    private void encryptVideo(String recordPath) {
        if (antiChangeEnabled && !TextUtils.isEmpty(recordPath)) {
            File file = new File(recordPath);
            if (file.exists() && file.length() > 0) {
                final int result = RecorderManager.apiIsRDEncyptVideo(recordPath);
                if (result <= 0) {
                    RecorderManager.apiRDVideoEncypt(recordPath);
                }
            }
        }
    }

    /**
     * Any stop still pending is dropped, so quick repeated calls end in one stop carrying the
     * latest save flag. waitHandler was created on the UI thread, so the stop runs there later
     * even when this is called from a background task.
     */
    synchronized void stopRecording(final boolean save) {

        if (null != stopRecordTask) {
            waitHandler.removeCallbacks(stopRecordTask);
        }
        stopRecordTask = new StopRecordTask(save);
        waitHandler.post(stopRecordTask);
    }

    /**
     * recording is set before the stopping check, so the flag stays accurate while the watermark
     * tail records with the UI left alone. When a clip starts with music enabled and a track
     * chosen, audio mixing is turned on and the track resumes or restarts from 0. When a clip
     * stops, the track pauses and is marked to resume.
     */
    private synchronized void setRecording(final Boolean b) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                recording = b;
                if (stopping) {
                    return;
                }
                if (recording) {
                    if (XpkSdk.getXpksdkService().getCameraConfig().enablePlayMusic) {
                        if (null != musicPlayer && !musicPlayer.isPlaying() && musicInfo != null) {
                            RecorderManager.enableMixAudio(true);
                            if (musicPaused) {
                                musicPlayer.start();
                                musicPaused = false;
                            } else {
                                musicPlayer.seekTo(0);
                                musicPlayer.start();
                            }
                        }
                    }
                } else {
                    if (XpkSdk.getXpksdkService().getCameraConfig().enablePlayMusic) {
                        if (null != musicPlayer && musicPlayer.isPlaying()) {
                            musicPlayer.pause();
                            musicPaused = true;
                        }
                    }
                }
                // Running sets the sure state, with the right button finishing and the left
                // toggling filters. Stopped sets the delete state, where the left button deletes
                // the last clip.
                if (squareCameraLayout.getVisibility() == View.VISIBLE) {
                    if (recording) {
                        buttonState = buttonSure;
                        squareBottomRightButton.setBackgroundResource(R.drawable.camera_sure_button);
                        squareBottomLeftButton.setBackgroundResource(R.drawable.camera_face_button);
                    } else {
                        buttonState = buttonDelete;
                        squareBottomRightButton.setBackgroundResource(R.drawable.camera_sure_button);
                        squareBottomLeftButton.setBackgroundResource(R.drawable.camera_delete_button);
                    }
                    squareBottomRightButton.setVisibility(View.VISIBLE);
                    if (recording) {
                        squareRecordButton.setBackgroundResource(R.drawable.btn_record_n);
                    } else {

                        squareRecordButton.setBackgroundResource(R.drawable.btn_shutter_stop_record);
                    }
                    squareRecordButton.setEnabled(true);
                    // While running, the filter button stays usable only with flash support and at
                    // least two color effects. If it becomes disabled, toggleFilterList closes an
                    // open panel and returns early for a closed one.
                    if (recording) {
                        final List<String> supportedEffects = RecorderManager.getSupportedColorEffects();
                        squareBottomLeftButton.setEnabled(flashSupported && supportedEffects != null && supportedEffects.size() >= 2);
                        if (!squareBottomLeftButton.isEnabled()) {
                            toggleFilterList();
                        }
                    } else {
                        squareBottomLeftButton.setEnabled(true);
                    }
                } else {
                    if (recording) {
                        buttonState = buttonSure;
                        bottomRightButton.setBackgroundResource(R.drawable.camera_sure_button);
                        bottomLeftButton.setBackgroundResource(R.drawable.camera_face_button);
                        landscapeBottomRightButton.setBackgroundResource(R.drawable.camera_sure_button);
                    } else {
                        buttonState = buttonDelete;
                        bottomRightButton.setBackgroundResource(R.drawable.camera_sure_button);
                        bottomLeftButton.setBackgroundResource(R.drawable.camera_delete_button);
                        landscapeBottomRightButton.setBackgroundResource(R.drawable.camera_sure_button);
                    }
                    bottomRightButton.setVisibility(View.VISIBLE);
                    landscapeBottomRightButton.setVisibility(View.VISIBLE);
                    if (recording) {
                        recordButton.setBackgroundResource(R.drawable.btn_record_n);
                        blackScreenButton.setVisibility(View.VISIBLE);

                    } else {
                        recordButton.setBackgroundResource(R.drawable.btn_shutter_stop_record);
                    }
                    recordButton.setEnabled(true);
                    if (recording) {
                        final List<String> supportedEffects = RecorderManager.getSupportedColorEffects();
                        bottomLeftButton.setEnabled(flashSupported && supportedEffects != null && supportedEffects.size() >= 2);
                        if (!bottomLeftButton.isEnabled()) {
                            toggleFilterList();
                        }
                    } else {
                        bottomLeftButton.setEnabled(true);
                    }
                }
                updateFlashButton();
                updateBlackScreenButtons();
                updateRecordControls();

            }
        });
    }

    /**
     * On the rear camera the flash button is enabled and shows the current flash mode. On the
     * front camera it is disabled with the unavailable icon.
     */
    private void updateFlashButton() {
        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
            if (!RecorderManager.isFaceFront()) {
                squareFlashButton.setSelected(RecorderManager.getFlashMode());
                squareFlashButton.setEnabled(true);
                squareFlashButton.setImageResource(R.drawable.camera_flash_status);
            } else {
                squareFlashButton.setEnabled(false);
                squareFlashButton.setImageResource(R.drawable.camare_flare_un);
            }

        } else {
            if (!RecorderManager.isFaceFront()) {
                flashButton.setSelected(RecorderManager.getFlashMode());
                flashButton.setEnabled(true);
                flashButton.setImageResource(R.drawable.camera_flash_status);
            } else {
                flashButton.setEnabled(false);
                flashButton.setImageResource(R.drawable.camare_flare_un);
            }
        }
    }

    /**
     * The adapter is created once and reused. Filter changes are refused while ExportFlags reports
     * an export. The list starts at the first effect.
     */
    private void setupFilterList() {
        if (null == filterAdapter) filterAdapter = new FilterAdapter(this);
        filterList.setOnItemSelectedListener(new HorizontalListViewMV.OnItemSelectedListener() {

            @Override
            public void onItemSelected(View view, int position, boolean isSelected) {
                if (ExportFlags.isExporting()) {
                    LogUtils.warn(tag, getString(R.string.livecamera_record_switch_filter_failed));
                } else {
                    RecorderManager.setColorEffect(filterAdapter.getEffect(position));
                }
            }

            @Override
            public boolean beforeItemSelected(View view, int position) {
                return false;
            }
        });

        // The adapter maps each list position to one of these effect names, so onItemSelected can
        // pass the chosen name to setColorEffect.
        List<String> effects = RecorderManager.getSupportedColorEffects();
        filterAdapter.setData(filterList, effects);
        filterList.select(0);
    }

    /**
     * A panel height of 0 means closed. Opening gives it wrap_content height and sets panelHidden
     * to true, and closing sets panelHidden to false, so the name reads as the opposite of what it
     * holds. Opening is refused when the filter button of the visible layout is hidden or
     * disabled.
     */
    protected void toggleFilterList() {
        if (null != faceuHandler) {
            faceuHandler.setOrientation(lastRotation);
        }
        final ViewGroup.LayoutParams params = filterListLayout.getLayoutParams();
        TranslateAnimation anim = null;

        if (params.height == 0) {
            View filterButton = squareCameraLayout.getVisibility() == View.VISIBLE ? squareBottomLeftButton : bottomLeftButton;
            if (filterButton.getVisibility() != View.VISIBLE || !filterButton.isEnabled()) return;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            filterListLayout.setLayoutParams(params);
            panelHidden = true;
        } else {
            panelHidden = false;
        }

        // Closing slides the panel out by its own size: right at 90 degrees, left at 270, down
        // otherwise. Opening slides it in from the same side. The height is set back to 0 only
        // when the closing animation ends.
        if (!panelHidden) {
            if (deviceOrientation == 90) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

            } else if (deviceOrientation == 270) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            } else {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            }
        } else {
            if (deviceOrientation == 90) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            } else if (deviceOrientation == 270) {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            } else {
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            }
        }

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!panelHidden) {
                    params.height = 0;
                    filterListLayout.setLayoutParams(params);
                }

            }
        });

        anim.setDuration(800);
        filterListLayout.clearAnimation();
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        filterListLayout.startAnimation(anim);
        anim = null;
        // In portrait an open panel disables the record button.
        updateRecordEnabled();
    }

    /**
     * Disables the record button before the space check, so a second touch cannot start twice;
     * setRecording, or a failed space check, enables it again.
     */
    protected void startRecordWithCheck() {
        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
            squareRecordButton.setEnabled(false);
            if (!ByteUtils.hasEnoughSpace(PathUtils.getOutputDir())) {
                ToastUtils.showMessage(LiveCameraActivity.this, "", getString(R.string.sd_not_enough_record), Toast.LENGTH_SHORT);
                squareRecordButton.setEnabled(true);
            } else {
                // The start or stop decision runs off the UI thread. startLive posts back to it,
                // and stopRecording posts to waitHandler.
                BackgroundTasks.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            if (!recording) {
                                startLive();

                            } else {
                                stopRecording(false);
                            }
                        }
                    }
                });
            }

        } else {
            recordButton.setEnabled(false);
            if (!ByteUtils.hasEnoughSpace(PathUtils.getOutputDir())) {
                ToastUtils.showMessage(LiveCameraActivity.this, "", getString(R.string.sd_not_enough_record), Toast.LENGTH_SHORT);
                recordButton.setEnabled(true);
            } else {
                BackgroundTasks.execute(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (this) {
                            if (!recording) {

                                startLive();

                            } else {

                                stopRecording(false);
                            }
                        }
                    }

                });

            }

        }
    }

    /**
     * FaceU is told before and after the switch. Exceptions from the switch are only printed, and
     * the flash button is refreshed for the new camera.
     */
    protected void switchCamera() {
        if (null != faceuHandler) {
            faceuHandler.onSwitchCamare(true);
        }
        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
            try {
                RecorderManager.switchCamera();
                updateFlashButton();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                RecorderManager.switchCamera();
                updateFlashButton();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (null != faceuHandler) {
            faceuHandler.onSwitchCamare(false);
        }
    }

    /**
     * The flash button changes only when setFlashMode reports that the new mode was applied.
     */
    protected void toggleFlash() {
        final boolean on = RecorderManager.getFlashMode();
        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
            if (RecorderManager.setFlashMode(!on)) {
                squareFlashButton.setSelected(!on);
            }
        } else {
            if (RecorderManager.setFlashMode(!on)) {
                flashButton.setSelected(!on);
            }
        }
    }

    /**
     * Bitrate passed to setLiveBit for both preview shapes.
     */
    private final int liveBitrate = 2500000;

    /**
     * Called at start and after every ratio switch, so it first drops the take: seek bars, clips,
     * totals and the delete counter. The front camera is used unless dafaultRearCamera is set.
     * When FaceU handles beautify, the recorder's own beautify is turned off.
     */
    protected void configureCamera() {
        seekBarWidth = 0;
        totalDuration = 0;
        deleteToggle = 0;
        mediaObjects.clear();
        seekBarLayout.removeAllViews();
        squareSeekBarLayout.removeAllViews();

        recording = false;
        boolean front = true;
        front = !cameraConfig.dafaultRearCamera;
        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
            boolean _f_u_enable = RecorderManager.isBeautifyEnabled();
            if (null != faceuHandler && CoreUtils.hasJELLY_BEAN_MR2() && faceUEnabled) {
                faceuHandler.enableBeautify(true);
                _f_u_enable = false;
            }
            // The square encoder outputs 480x480 at 30 fps with a key frame interval of 1. The
            // full-screen encoder outputs 360x640.
            LiveConfig conf = new LiveConfig().setOutSize(480, 480).setFrame(30).setLiveBit(liveBitrate).setFront(front).enableBeautify(_f_u_enable).setBeauitifyLevel(5).enableFrontMirror(frontMirror);
            conf.setKeyFrameTime(1);
            RecorderManager.setEncoderConfig(conf);
            RecorderManager.enableFaceUnity(faceUEnabled);
            // On API 23 and later the preview starts only when audio and camera are both granted.
            // Otherwise onRequestPermissionsResult starts it.
            if (Build.VERSION.SDK_INT >= 23) {
                int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                List<String> permissions = new ArrayList<>();
                if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.RECORD_AUDIO);
                hasWriteStoragePermission = checkSelfPermission(Manifest.permission.CAMERA);
                if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.CAMERA);
                if (!permissions.isEmpty()) {
                    requestPermissions(permissions.toArray(new String[permissions.size()]), permissionRequestCode);
                } else {
                    startSquarePreview();
                }
            } else {
                startSquarePreview();
            }
        } else {

            boolean _f_u_enable = RecorderManager.isBeautifyEnabled();
            if (null != faceuHandler && CoreUtils.hasJELLY_BEAN_MR2() && faceUEnabled) {
                faceuHandler.enableBeautify(true);
                _f_u_enable = false;
            }
            LiveConfig conf = new LiveConfig().setOutSize(360, 640).setFrame(30).setLiveBit(liveBitrate).setFront(front).enableBeautify(_f_u_enable).setBeauitifyLevel(5).enableFrontMirror(frontMirror);
            RecorderManager.setEncoderConfig(conf);
            RecorderManager.enableFaceUnity(faceUEnabled);
            if (Build.VERSION.SDK_INT >= 23) {
                int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                List<String> permissions = new ArrayList<>();
                if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.RECORD_AUDIO);
                hasWriteStoragePermission = checkSelfPermission(Manifest.permission.CAMERA);
                if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.CAMERA);
                if (!permissions.isEmpty()) {
                    requestPermissions(permissions.toArray(new String[permissions.size()]), permissionRequestCode);
                } else {
                    startCameraPreview();
                }
            } else {
                startCameraPreview();
            }
        }

    }

    /**
     * Swaps the visible layout and reapplies the fixed orientation. The square layout forces
     * deviceOrientation to 0. configureCamera then restarts the preview, and updateRecordControls
     * disables the ratio buttons whenever clips exist or a clip is running.
     */
    protected void toggleRatio() {
        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
            squareCameraLayout.setVisibility(View.INVISIBLE);
            fullscreenCameraLayout.setVisibility(View.VISIBLE);
            squareMode = false;
            initRecordMode(false);
        } else if (fullscreenCameraLayout.getVisibility() == View.VISIBLE) {
            fullscreenCameraLayout.setVisibility(View.INVISIBLE);
            squareCameraLayout.setVisibility(View.VISIBLE);
            squareMode = true;
            deviceOrientation = 0;
            initRecordMode(true);
        }
        configureCamera();
    }

    private int lastRotation = 0;

    /**
     * Turns sensor angles into a UI rotation. The smoothed angle plus the display rotation gives
     * rotationSum; the square layout always uses 0. A new angle is applied only while the recorder
     * is not live, so the rotation stays fixed for the whole clip.
     */
    private class OrientationListener extends OrientationEventListener {
        int smoothed = OrientationEventListener.ORIENTATION_UNKNOWN;

        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int rotation) {

            // Skips readings the sensor could not resolve, for example when the phone lies flat.
            if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
            smoothed = ErrorToast.smoothRotation(rotation, smoothed);
            int rotationSum = smoothed + ErrorToast.getDisplayRotation(LiveCameraActivity.this);
            if (deviceOrientation != rotationSum || lastRotation != deviceOrientation) {
                if (squareCameraLayout.getVisibility() == View.VISIBLE) {
                    deviceOrientation = 0;
                } else {
                    deviceOrientation = rotationSum;
                }

                if (lastRotation != deviceOrientation && !RecorderManager.isLiving()) {
                    setOrientation(deviceOrientation);
                    updateRecordEnabled();
                }
            }
        }
    }

    private final int initialOrientation = 0;
    /**
     * Passed to the recorder at every startLive, so each clip starts with the orientation the UI
     * showed at that moment.
     */
    private int currentOrientation = 0;

    protected void setInitialOrientation(boolean onPortrait) {
        setOrientation(onPortrait ? 0 : 270);
        updateRecordEnabled();
    }

    private TextView timerText, squareTimerText;
    /**
     * Milliseconds of the take, counting the clip in progress. Status ticks and onRecordEnd update
     * it, and both finish checks compare it with the minimum durations.
     */
    private int recordedTime;

    private void setTimerVisible(final Boolean b) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (squareCameraLayout.getVisibility() == View.VISIBLE) {
                    if (!b) {
                        squareTimerText.setVisibility(View.INVISIBLE);
                    } else {
                        squareTimerText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!b) {
                        timerText.setVisibility(View.INVISIBLE);
                    } else {
                        timerText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Only while recording. It covers the preview and hides the navigation bar. A double tap, or
     * the navigation bar coming back, removes the cover.
     */
    protected void showBlackScreen() {
        if (recording) {
            blackScreenLayout.setVisibility(View.VISIBLE);
            if (CoreUtils.hasIceCreamSandwich()) {
                ErrorToast.getDecorView(this).setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            ToastUtils.showMessage(LiveCameraActivity.this, null, getString(R.string.exit_black_screen), 2000);

        }
    }

    /**
     * While recording, a clip that is too short is refused; otherwise the stop is saved, so
     * onRecordEnd goes on to checkAndFinishRecording. While idle, the take is finished at once.
     * During the watermark tail, recordedTime keeps its value from before the tail because the
     * ticks return early, so the check here passes again.
     */
    protected void onRecordButtonClick() {
        if (recording) {
            if (captureMode == modeRecord) {
                if (!photoMode) {
                    if (recordedTime < minVideoDuration) {
                        ToastUtils.showMessage(LiveCameraActivity.this, "", getString(R.string.camera_min_limit_text), Toast.LENGTH_SHORT);
                        return;
                    }
                }
            } else if (captureMode == modeMv) {
                if (recordedTime < mvMinDuration) {
                    ToastUtils.showMessage(LiveCameraActivity.this, "", getString(R.string.camera_min_limit_text), Toast.LENGTH_SHORT);
                    return;
                }
            }
            stopRecording(true);
        } else {
            checkAndFinishRecording();
        }
    }

    /**
     * Set after certain activity results so finish skips the close animation.
     */
    private boolean finishDirectly = false;


    /**
     * With finishDirectly the activity closes at once; otherwise playCloseAnimation calls the base
     * finish after 300 ms.
     */
    @Override
    public void finish() {
        RecorderManager.unRegisterReceiver();

        if (finishDirectly) {
            super.finish();
        } else {
            playCloseAnimation();
        }
    }

    /**
     * Sum in milliseconds of the kept clips; status ticks add the running clip on top of it for
     * display.
     */
    private int totalDuration = 0;
    private Handler blinkHandler = new Handler();
    /**
     * Toggles the visible layout's start indicator every 500 ms. initViews starts it and onStop
     * removes it.
     */
    private Runnable blinkRunnable = new Runnable() {
        public void run() {
            if (squareCameraLayout.getVisibility() == View.VISIBLE) {
                if (squareTimeStartImage.isShown()) {
                    squareTimeStartImage.setVisibility(View.GONE);
                } else {
                    squareTimeStartImage.setVisibility(View.VISIBLE);
                }
                blinkHandler.postDelayed(blinkRunnable, 500);
            } else {
                if (timeStartImage.isShown()) {
                    timeStartImage.setVisibility(View.GONE);
                } else {
                    timeStartImage.setVisibility(View.VISIBLE);
                }
                blinkHandler.postDelayed(blinkRunnable, 500);
            }
        }
    };
    /**
     * Counts taps of the delete button. A record press sets it to 1, and configureCamera resets it
     * to 0.
     */
    private int deleteToggle = 0;

    /**
     * Example with a time limit: a record press sets the counter to 1. The first delete tap sees
     * an odd count and only marks the last segment translucent. The next tap sees 2 and deletes.
     * Without a limit every tap deletes.
     */
    private void deleteLastClip() {

        int limit = 0;
        if (captureMode == modeMv) {
            limit = mvMaxDuration;
        } else if (captureMode == modeRecord) {
            limit = maxVideoDuration;
        }

        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
            // with a time limit the first tap only highlights the last clip, the second deletes it
            if ((limit == 0) || deleteToggle % 2 == 0) {
                // Removes the closing black divider and then the clip's segment, the last two
                // children.
                if (squareSeekBarLayout.getChildCount() > 1) {
                    squareSeekBarLayout.removeViewAt(squareSeekBarLayout.getChildCount() - 1);
                    squareSeekBarLayout.removeViewAt(squareSeekBarLayout.getChildCount() - 1);
                }

                // Takes the clip's duration off the total, refreshes the timer in the format that
                // matches whether a limit applies, and deletes the clip file.
                if (mediaObjects.size() > 0) {
                    MediaObject removeMediaObject = mediaObjects.remove(mediaObjects.size() - 1);
                    totalDuration -= removeMediaObject.getDuration();
                    if (limit != 0) {
                        squareTimerText.setText(TimeFormatter.format(totalDuration, false, true));
                    } else {
                        squareTimerText.setText(TimeFormatter.format(totalDuration, true, false));
                    }

                    ErrorToast.removeFile(removeMediaObject.getPath());
                }

                // Children that have not been laid out report width 0 and are counted as 1 dp.
                int width = 0;
                for (int i = 0; i < squareSeekBarLayout.getChildCount(); i++) {
                    int w = squareSeekBarLayout.getChildAt(i).getWidth();
                    if (w == 0) {
                        w = CoreUtils.dpToPixel(1);
                    }
                    width += w;
                }
                seekBarWidth = width;
                // After 100 ms the buttons return to the delete state if clips remain. Otherwise
                // they return to the album state, and the right button is hidden when the album is
                // disabled.
                squareBottomRightButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaObjects.size() > 0) {
                            buttonState = buttonDelete;
                            squareBottomRightButton.setBackgroundResource(R.drawable.camera_sure_button);
                            squareBottomLeftButton.setBackgroundResource(R.drawable.camera_delete_button);
                        } else {
                            if (albumDisabled) {
                                squareBottomRightButton.setVisibility(View.INVISIBLE);
                            }
                            squareBottomRightButton.setBackgroundResource(R.drawable.camera_album_button);
                            squareBottomLeftButton.setBackgroundResource(R.drawable.camera_face_button);
                            buttonState = buttonAlbum;
                        }

                    }
                }, 100);
            } else
            {
                // The highlighted view is the segment before the last black divider. onRecordBegin
                // restores its normal color when recording continues.
                if (squareSeekBarLayout.getChildCount() > 1) {
                    ImageView redView = (ImageView) squareSeekBarLayout.getChildAt(squareSeekBarLayout.getChildCount() - 2);
                    redView.setBackgroundColor(getResources().getColor(R.color.linear_seekbar_color_translucent));
                }
            }
            deleteToggle++;
        } else {

            if ((limit == 0) || deleteToggle % 2 == 0) {
                if (seekBarLayout.getChildCount() > 1) {
                    seekBarLayout.removeViewAt(seekBarLayout.getChildCount() - 1);
                    seekBarLayout.removeViewAt(seekBarLayout.getChildCount() - 1);
                }

                if (mediaObjects.size() > 0) {
                    MediaObject removeMediaObject = mediaObjects.remove(mediaObjects.size() - 1);
                    totalDuration -= removeMediaObject.getDuration();
                    if (limit != 0) {
                        timerText.setText(TimeFormatter.format(totalDuration, false, true));
                    } else {
                        timerText.setText(TimeFormatter.format(totalDuration, true, false));
                    }

                    ErrorToast.removeFile(removeMediaObject.getPath());
                }

                int width = 0;
                for (int i = 0; i < seekBarLayout.getChildCount(); i++) {
                    int w = seekBarLayout.getChildAt(i).getWidth();
                    if (w == 0) {
                        w = CoreUtils.dpToPixel(1);
                    }
                    width += w;
                }
                seekBarWidth = width;
                bottomRightButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaObjects.size() > 0) {
                            buttonState = buttonDelete;
                            bottomRightButton.setBackgroundResource(R.drawable.camera_sure_button);
                            bottomLeftButton.setBackgroundResource(R.drawable.camera_delete_button);
                            landscapeBottomRightButton.setBackgroundResource(R.drawable.camera_sure_button);
                        } else {
                            if (albumDisabled) {
                                bottomRightButton.setVisibility(View.GONE);
                                landscapeBottomRightButton.setVisibility(View.GONE);
                            }
                            bottomRightButton.setBackgroundResource(R.drawable.camera_album_button);
                            bottomLeftButton.setBackgroundResource(R.drawable.camera_face_button);
                            landscapeBottomRightButton.setBackgroundResource(R.drawable.camera_album_button);
                            buttonState = buttonAlbum;
                        }

                    }
                }, 100);
            } else
            {
                if (seekBarLayout.getChildCount() > 1) {
                    ImageView redView = (ImageView) seekBarLayout.getChildAt(seekBarLayout.getChildCount() - 2);
                    redView.setBackgroundColor(getResources().getColor(R.color.linear_seekbar_color_translucent));
                }
            }
            deleteToggle++;
        }

        updateRecordControls();
    }

    /**
     * Resets clip bookkeeping, the watermark's stopping flag and its OSD after a multi-shoot save.
     * Files are not deleted here; the callers decide which files stay.
     */
    private void clearRecordedClips() {
        recordPath = "";
        stopping = false;
        RecorderManager.registerOSD(null);

        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
            squareSeekBarLayout.removeAllViews();
            mediaObjects.clear();
            totalDuration = 0;
            squareTimerText.setText(TimeFormatter.format(totalDuration, true, false));
            seekBarWidth = 0;
            // mediaObjects was cleared just above, so this always ends in the album state.
            squareBottomRightButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mediaObjects.size() > 0) {
                        buttonState = buttonDelete;
                        squareBottomRightButton.setBackgroundResource(R.drawable.camera_sure_button);
                        squareBottomLeftButton.setBackgroundResource(R.drawable.camera_delete_button);
                    } else {
                        if (albumDisabled) {
                            squareBottomRightButton.setVisibility(View.INVISIBLE);
                        }
                        squareBottomRightButton.setBackgroundResource(R.drawable.camera_album_button);
                        squareBottomLeftButton.setBackgroundResource(R.drawable.camera_face_button);
                        buttonState = buttonAlbum;
                    }
                }
            }, 100);
        } else {
            seekBarLayout.removeAllViews();
            mediaObjects.clear();
            totalDuration = 0;
            timerText.setText(TimeFormatter.format(totalDuration, false, true));
            seekBarWidth = 0;
            bottomRightButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mediaObjects.size() > 0) {
                        buttonState = buttonDelete;
                        bottomRightButton.setBackgroundResource(R.drawable.camera_sure_button);
                        bottomLeftButton.setBackgroundResource(R.drawable.camera_delete_button);
                        landscapeBottomRightButton.setBackgroundResource(R.drawable.camera_sure_button);
                    } else {
                        if (albumDisabled) {
                            bottomRightButton.setVisibility(View.GONE);
                            landscapeBottomRightButton.setVisibility(View.GONE);
                        }
                        bottomRightButton.setBackgroundResource(R.drawable.camera_album_button);
                        bottomLeftButton.setBackgroundResource(R.drawable.camera_face_button);
                        landscapeBottomRightButton.setBackgroundResource(R.drawable.camera_album_button);
                        buttonState = buttonAlbum;
                    }
                }
            }, 100);
        }

        updateRecordControls();
    }

    /**
     * The file is decoded in full only to read its width and height. An exception while inserting
     * shows the failure toast. A row that is created is announced with the NEW_PICTURE broadcast.
     */
    private void insertPhoto(String photo) {
        Bitmap bitmap = BitmapFactory.decodeFile(photo);
        ContentValues values = new ContentValues();
        File file = new File(photo);
        values.put(MediaStore.Images.Media.TITLE, "title");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.DATA, photo);
        values.put(MediaStore.Images.Media.WIDTH, bitmap.getWidth());
        values.put(MediaStore.Images.Media.HEIGHT, bitmap.getHeight());
        try {
            Uri uri = insertMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                this.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
            }
            ToastUtils.showMessage(LiveCameraActivity.this, "", getString(R.string.photo_save_success), Toast.LENGTH_SHORT);
        } catch (Exception e) {
            ToastUtils.showMessage(LiveCameraActivity.this, "", getString(R.string.photo_save_fail), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Plays the system click only when the notification stream volume is not 0. The player
     * releases itself when playback completes, and any exception is ignored.
     */
    public void playShutterSound() {
        try {
            MediaPlayer mediaPlayer = null;
            AudioManager audio_manager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audio_manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer.create(LiveCameraActivity.this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                }
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.start();
                }
            }
        } catch (Exception e) {
        }
    }

    private void initViews() {

        // Captions show the MV limit in whole seconds; layoutForOrientation rewrites them on
        // rotation.
        TextView temp = (TextView) findViewById(R.id.tvItembtnSelectMVCaption2);
        temp.setText(getString(R.string.m_short_mv_no_line, mvMaxDuration / 1000));

        temp = (TextView) findViewById(R.id.tvItembtnSelectMVCaption1);
        temp.setText(getString(R.string.m_short_mv_no_line, mvMaxDuration / 1000));

        openAnimTopImage = (ImageView) findViewById(R.id.ivOpenCamAnimTop);
        openAnimBottomImage = (ImageView) findViewById(R.id.ivOpenCamAnimBottom);
        recordButtonLayout = (RotateRelativeLayout) findViewById(R.id.rrlbtnRecord);

        recordButton = (Button) findViewById(R.id.btnRecord);
        // Hold to record: pressing starts a clip and releasing stops it. In photo mode releasing
        // takes a 360x640 screenshot instead. Returning false lets the button handle the event
        // too.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            private long lastTouchTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (photoMode) {
                            RecorderManager.screenshot(true, PathUtils.newFilePath(PathUtils.getOutputDir(), "PIC", "jpg"), 360, 640, 50);
                        } else {
                            if (recording) {
                                stopRecording(false);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // A press is ignored in photo mode, within 1000 ms of the last start, or
                        // when the seek bar is full. Example: a start at 5000 ms and a second
                        // press at 5600 ms, so the second is dropped.
                        if (photoMode || SystemClock.uptimeMillis() - lastTouchTime < 1000 || seekBarWidth >= screenWidth) {
                            break;
                        }

                        lastTouchTime = SystemClock.uptimeMillis();
                        // Makes the first delete tap after this clip only highlight it.
                        deleteToggle = 1;
                        startRecordWithCheck();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        livingBar0Layout = (RelativeLayout) findViewById(R.id.lrliving_bar0);
        livingBar90Layout = (LinearLayout) findViewById(R.id.llliving_bar90);
        livingBar270Layout = (LinearLayout) findViewById(R.id.llliving_bar270);

        flashButton = (RotateImageView) findViewById(R.id.btnFlashModeCtrl);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFlash();
            }
        });
        filterListLayout = (RotateRelativeLayout) findViewById(R.id.rlFilterList);

        landscapeBottomRightLayout = (RotateRelativeLayout) findViewById(R.id.rrlbtnBottomRightForLandscape);
        landscapeBottomRightButton = (ExtButton) findViewById(R.id.btnBottomRightForLandscape);
        if (albumDisabled) {
            landscapeBottomRightButton.setVisibility(View.GONE);
        }
        // Dispatches on buttonState. In album state it cancels with result code 10; in sure or
        // delete state it finishes the take.
        landscapeBottomRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonState == buttonAlbum) {
                    cancelActivity();
                } else if (buttonState == buttonSure) {
                    onRecordButtonClick();
                } else if (buttonState == buttonDelete) {
                    onRecordButtonClick();
                }
            }
        });

        addMusicLayout = (LinearLayout) findViewById(R.id.llAddMusic1);
        squareMusicNameText = (TextView) findViewById(R.id.edit_text_music_name1);
        deleteMusicButton1 = (ImageView) findViewById(R.id.btn_edit_text_music_del1);
        deleteMusicButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMusic();
            }
        });
        addMusicButton1 = (RotateImageView) findViewById(R.id.btnAddMusic1);
        addMusicButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMusicPicker();
            }
        });

        squareAddMusicLayout = (LinearLayout) findViewById(R.id.llAddMusic);
        musicNameText = (TextView) findViewById(R.id.edit_text_music_name);
        deleteMusicButton = (ImageView) findViewById(R.id.btn_edit_text_music_del);
        deleteMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMusic();
            }
        });
        addMusicButton = (RotateImageView) findViewById(R.id.btnAddMusic);
        addMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMusicPicker();
            }
        });
        if (XpkSdk.getXpksdkService().getCameraConfig().enablePlayMusic) {
            if (null != musicPlayer) {
                musicPlayer.stop();
                musicPlayer.release();
            }
        }
        // Both music rows start collapsed with only the add buttons showing; onActivityResult
        // expands them after a pick.
        squareAddMusicLayout.setVisibility(View.GONE);
        addMusicButton.setVisibility(View.VISIBLE);
        addMusicLayout.setVisibility(View.GONE);
        addMusicButton1.setVisibility(View.VISIBLE);

        timerLayout = (RotateRelativeLayout) findViewById(R.id.rrltvTimer);
        bottomRightLayout = (RotateRelativeLayout) findViewById(R.id.rrlbtnBottomRight);
        filterList = (HorizontalListViewMV) findViewById(R.id.lvFilterList);
        cameraMoreBarLayout = (RelativeLayout) findViewById(R.id.living_cameramore_bar);
        selectPhotoButton = (ExtButton) findViewById(R.id.btnSelectPhoto1);

        switchCameraButton = (RotateImageView) findViewById(R.id.btnSwitchCamera5);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCamera();
            }
        });

        helpButton = (RotateImageView) findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }

        });

        trainingMessageView = (ImageView) findViewById(R.id.ivTraningMessage);
        trainingMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trainingMessageView.setVisibility(View.GONE);
                XpkFlags.setTipShown(false);
            }
        });

        blackScreenButton = (RotateImageView) findViewById(R.id.btnMenuBlackScreen);
        blackScreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showBlackScreen();
            }
        });
        squareBlackScreenButton = (RotateImageView) findViewById(R.id.btnMenuBlackScreen1);
        squareBlackScreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showBlackScreen();
            }
        });
        bottomLeftLayout = (RotateRelativeLayout) findViewById(R.id.rrlbtnBottomLeft);
        bottomLeftButton = (ExtButton) findViewById(R.id.btnBottomLeft);
        bottomLeftButton.setRepeatClickIntervalTime(30);
        bottomLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles filters in album and sure state, and deletes the last clip in delete
                // state.
                if (buttonState == buttonAlbum) {
                    toggleFilterList();
                } else if (buttonState == buttonSure) {
                    toggleFilterList();
                } else if (buttonState == buttonDelete) {
                    deleteLastClip();
                }

            }
        });


        closeFilterButton = (RotateImageView) findViewById(R.id.btncloseFilterList);
        closeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilterList();
            }
        });

        blackScreenLayout = (FrameLayout) findViewById(R.id.flBlackScreen);
        // A double tap on the black cover removes it.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                blackScreenLayout.setVisibility(View.GONE);
                return true;
            }
        });
        blackScreenLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        timerText = (TextView) findViewById(R.id.tvTimer);
        // flashSupported becomes true only when ErrorToast.isSupported() reports false, and the
        // stored flag is then set to the opposite of the value read.
        if (!ErrorToast.isSupported()) {
            flashSupported = true;
            ErrorToast.setSupported(false);
        } else {
            ErrorToast.setSupported(true);
        }
        previewLayout = (RelativeLayout) findViewById(R.id.frameAspectRatioPreview);
        beautyButton = (RotateImageView) findViewById(R.id.btnbeauty);
        beautyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBeautify();
            }
        });
        touchView = (GlTouchView) findViewById(R.id.glTouchView);
        touchView.setTouchListener(touchListener);
        // Pinch zoom from the touch view goes straight to RecorderManager.setZoom.
        zoomHandler = new ZoomHandler(this, RecorderManager::setZoom);
        touchView.setZoomHandler(zoomHandler);

        waitingButton = (RotateImageView) findViewById(R.id.btnWating);
        waitingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every wait button starts a five-second countdown before recording or taking a
                // photo.
                startWaitCountdown(5);
            }
        });

        cancelButton = (RotateImageView) findViewById(R.id.btnCancelRecord);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        selectRecOrPhotoLayout1 = (RelativeLayout) findViewById(R.id.rlSelectRecOrPhoto1);
        selectRecOrPhotoLayout2 = (RelativeLayout) findViewById(R.id.rlSelectRecOrPhoto2);
        selectRecOrPhotoLayout1.setVisibility(View.VISIBLE);
        selectRecOrPhotoLayout2.setVisibility(View.VISIBLE);

        selectRecLayout = (RotateRelativeLayout) findViewById(R.id.lvSelectRec1);
        squareSelectRecLayout = (RotateRelativeLayout) findViewById(R.id.lvSelectRec2);
        selectMvLayout1 = (RotateRelativeLayout) findViewById(R.id.lvSelectMV1);
        squareSelectMvLayout = (RotateRelativeLayout) findViewById(R.id.lvSelectMV2);
        selectPhotoLayout1 = (RotateRelativeLayout) findViewById(R.id.lvSelectPhoto1);
        squareSelectPhotoLayout = (RotateRelativeLayout) findViewById(R.id.lvSelectPhoto2);

        selectRecLayout.setOnClickListener(modeSelectListener);
        squareSelectRecLayout.setOnClickListener(modeSelectListener);
        selectMvLayout1.setOnClickListener(modeSelectListener);
        squareSelectMvLayout.setOnClickListener(modeSelectListener);
        selectPhotoLayout1.setOnClickListener(modeSelectListener);
        squareSelectPhotoLayout.setOnClickListener(modeSelectListener);

        squareCameraLayout = (RelativeLayout) findViewById(R.id.rl_square_camera);
        fullscreenCameraLayout = (RelativeLayout) findViewById(R.id.rl_fullscreen_camera);

        videoNewLayout = (RelativeLayout) findViewById(R.id.video_new_relative);
        squareVideoNewLayout = (RelativeLayout) findViewById(R.id.video_new_relative1);
        // The seek bar row shows for MV, and for record only when a maximum duration is set. Photo
        // mode hides it.
        if (captureMode == modeRecord) {
            if (maxVideoDuration != 0) {
                videoNewLayout.setVisibility(View.VISIBLE);
            } else {
                videoNewLayout.setVisibility(View.INVISIBLE);
            }
            if (maxVideoDuration != 0) {
                squareVideoNewLayout.setVisibility(View.VISIBLE);
            } else {
                squareVideoNewLayout.setVisibility(View.INVISIBLE);
            }
        } else if (captureMode == modeMv) {
            videoNewLayout.setVisibility(View.VISIBLE);
            squareVideoNewLayout.setVisibility(View.VISIBLE);

        } else {
            videoNewLayout.setVisibility(View.INVISIBLE);
            squareVideoNewLayout.setVisibility(View.INVISIBLE);

        }
        squareShootingRatioButton = (RotateImageView) findViewById(R.id.btnShootingRatio1);
        squareShootingRatioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRatio();
            }
        });
        shootingRatioButton = (RotateImageView) findViewById(R.id.btnShootingRatio);
        shootingRatioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRatio();
            }
        });
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // The blink starts at once and reschedules itself every 500 ms.
        blinkHandler.postDelayed(blinkRunnable, 0);
        timeStartImage = (ImageView) findViewById(R.id.video_new_img_time_start);
        squareTimeStartImage = (ImageView) findViewById(R.id.video_new_img_time_start1);

        seekBarLayout = (LinearLayout) findViewById(R.id.video_new_seekbar);

        squareSeekBarLayout = (LinearLayout) findViewById(R.id.video_new_seekbar1);

        bottomRightButton = (ExtButton) findViewById(R.id.btnBottomRight);
        if (albumDisabled) {
            bottomRightButton.setVisibility(View.GONE);
        }
        bottomRightButton.setRepeatClickIntervalTime(10);
        bottomRightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (buttonState == buttonAlbum) {
                    cancelActivity();
                } else if (buttonState == buttonSure) {
                    onRecordButtonClick();
                } else if (buttonState == buttonDelete) {
                    onRecordButtonClick();
                }

            }

        });

        squareBottomRightButton = (ExtButton) findViewById(R.id.btnBottomRightForSquare);
        if (albumDisabled) {
            squareBottomRightButton.setVisibility(View.INVISIBLE);
        }
        squareBottomRightButton.setRepeatClickIntervalTime(10);
        squareBottomRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonState == buttonAlbum) {
                    cancelActivity();
                } else if (buttonState == buttonSure) {
                    onRecordButtonClick();

                } else if (buttonState == buttonDelete) {
                    onRecordButtonClick();
                }
            }
        });

        squareRecordButton = (Button) findViewById(R.id.btnRecord1);
        // Same press-and-hold handling as the full-screen button, but screenshots here are 480x480
        // to match the square preview.
        squareRecordButton.setOnTouchListener(new View.OnTouchListener() {
            private long lastTouchTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:

                        if (photoMode) {
                            RecorderManager.screenshot(true, PathUtils.newFilePath(PathUtils.getOutputDir(), "PIC", "jpg"), 480, 480, 50);
                        } else {

                            if (recording) {
                                stopRecording(false);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        if (photoMode || SystemClock.uptimeMillis() - lastTouchTime < 1000 || seekBarWidth >= screenWidth) {
                            break;
                        }

                        lastTouchTime = SystemClock.uptimeMillis();
                        deleteToggle = 1;
                        startRecordWithCheck();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });


        squareFlashButton = (RotateImageView) findViewById(R.id.btnFlashModeCtrl1);
        squareFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFlash();
            }
        });
        squareSwitchCameraButton = (RotateImageView) findViewById(R.id.btnSwitchCamera1);
        squareSwitchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switchCamera();

            }
        });

        squareBottomLeftButton = (Button) findViewById(R.id.btnBottomLeftForSquare);
        squareBottomLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonState == buttonAlbum) {
                    toggleFilterList();
                } else if (buttonState == buttonSure) {
                    toggleFilterList();
                } else if (buttonState == buttonDelete) {
                    deleteLastClip();
                }

            }
        });

        squareTimerText = (TextView) findViewById(R.id.tvTimer1);
        squarePreviewFrame = (PreviewFrameLayout) findViewById(R.id.frameSquarePreview);
        squarePreviewFrame.setAspectRatio(1.0);

        squarePreviewLayout = (RelativeLayout) findViewById(R.id.frameAspectRatioPreview1);
        squareBeautyButton = (RotateImageView) findViewById(R.id.btnbeauty1);
        squareBeautyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleBeautify();

            }
        });

        squareTouchView = (GlTouchView) findViewById(R.id.glTouchView1);
        squareTouchView.setTouchListener(touchListener);
        squareZoomHandler = new ZoomHandler(this, RecorderManager::setZoom);

        squareTouchView.setZoomHandler(squareZoomHandler);

        squareWaitingButton = (RotateImageView) findViewById(R.id.btnWating1);
        squareWaitingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWaitCountdown(5);
            }
        });
        squareCancelButton = (RotateImageView) findViewById(R.id.btnCancelRecord1);
        squareCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        cancelButton90 = (RotateImageView) findViewById(R.id.btnCancelRecord90);
        cancelButton90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        blackScreenButton90 = (RotateImageView) findViewById(R.id.btnMenuBlackScreen90);
        blackScreenButton90.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showBlackScreen();
            }
        });

        blackScreenButton270 = (RotateImageView) findViewById(R.id.btnMenuBlackScreen270);
        blackScreenButton270.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showBlackScreen();
            }
        });
        shootingRatioButton90 = (RotateImageView) findViewById(R.id.btnShootingRatio90);
        shootingRatioButton90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRatio();
            }
        });
        waitingButton90 = (RotateImageView) findViewById(R.id.btnWating90);
        waitingButton90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWaitCountdown(5);
            }
        });

        cancelButton270 = (RotateImageView) findViewById(R.id.btnCancelRecord270);
        cancelButton270.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        shootingRatioButton270 = (RotateImageView) findViewById(R.id.btnShootingRatio270);
        shootingRatioButton270.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRatio();
            }
        });
        waitingButton270 = (RotateImageView) findViewById(R.id.btnWating270);
        waitingButton270.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWaitCountdown(5);
            }
        });
        // Brings the black-screen, mode and ratio controls in line with the initial state once
        // every view is assigned.
        updateBlackScreenButtons();
        layoutSelectButtons();
        updateModeViews();
        updateRecordControls();
    }

    /**
     * Refused while recording or when no track is chosen. It stops playback and collapses both
     * music rows.
     */
    private void deleteMusic() {
        if (!recording && musicInfo != null) {
            if (musicPlayer != null) musicPlayer.stop();
            musicInfo = null;
            squareAddMusicLayout.setVisibility(View.GONE);
            addMusicButton.setVisibility(View.VISIBLE);
            addMusicLayout.setVisibility(View.GONE);
            addMusicButton1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only while idle. The picker result comes back to onActivityResult with request code 1000.
     */
    private void openMusicPicker() {
        if (!recording) {
            MusicManager.getInstance().init(this);
            Intent intent = new Intent(this, WebMusicActivity.class);
            intent.putExtra("menu", 2);
            intent.putExtra("cloudMusicUrl", XpkSdk.getXpksdkService().getUiConfiguration().cloudMusicUrl);
            startActivityForResult(intent, 1000);
            overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
        }
    }

    /**
     * Both layouts' tabs map to the same three modes; updateRecordControls hides the tabs while
     * clips exist.
     */
    private View.OnClickListener modeSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.lvSelectRec1) {
                captureMode = modeRecord;
            } else if (id == R.id.lvSelectRec2) {
                captureMode = modeRecord;
            } else if (id == R.id.lvSelectMV1) {
                captureMode = modeMv;
            } else if (id == R.id.lvSelectMV2) {
                captureMode = modeMv;
            } else if (id == R.id.lvSelectPhoto1) {
                captureMode = modePhoto;
            } else if (id == R.id.lvSelectPhoto2) {
                captureMode = modePhoto;
            }
            layoutSelectButtons();
            updateModeViews();
        }
    };

    /**
     * The selected mode's tab is centered at the bottom with a red caption and visible icon; the
     * others sit LEFT_OF or RIGHT_OF it with white captions and hidden icons, in the order MV,
     * record, photo. normalParams belongs to the photo tab, normalParams1 to record and
     * normalParams2 to MV. Hidden modes are set GONE, and a tab whose neighbour is hidden anchors
     * to the centered tab instead.
     */
    private void layoutSelectButtons() {

        RelativeLayout.LayoutParams normalParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        normalParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        normalParams.setMargins(CoreUtils.dpToPixel(7), CoreUtils.dpToPixel(7), 0, 0);

        RelativeLayout.LayoutParams normalParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        normalParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        normalParams1.setMargins(CoreUtils.dpToPixel(7), CoreUtils.dpToPixel(7), 0, 0);

        RelativeLayout.LayoutParams normalParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        normalParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        normalParams2.setMargins(CoreUtils.dpToPixel(7), CoreUtils.dpToPixel(7), 0, 0);

        if (captureMode == modeMv)
        {

            normalParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (squareMode) {
                squareSelectMvLayout.setLayoutParams(normalParams2);
                findViewById(R.id.btnSelectMV2).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectMVCaption2)).setTextColor(getResources().getColor(R.color.red));

                if (hideRec) {
                    squareSelectRecLayout.setVisibility(View.GONE);
                }

                normalParams1.addRule(RelativeLayout.RIGHT_OF, R.id.lvSelectMV2);
                squareSelectRecLayout.setLayoutParams(normalParams1);
                findViewById(R.id.btnSelectRec2).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectRecCaption2)).setTextColor(getResources().getColor(R.color.white));

                if (hideRec) {
                    normalParams.addRule(RelativeLayout.RIGHT_OF, R.id.lvSelectMV2);
                } else {
                    normalParams.addRule(RelativeLayout.RIGHT_OF, R.id.lvSelectRec2);
                }

                if (hidePhoto) {
                    squareSelectPhotoLayout.setVisibility(View.GONE);
                }

                squareSelectPhotoLayout.setLayoutParams(normalParams);
                findViewById(R.id.btnSelectPhoto2).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectPhotoCaption2)).setTextColor(getResources().getColor(R.color.white));
            } else {

                selectMvLayout1.setLayoutParams(normalParams2);
                findViewById(R.id.btnSelectMV1).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectMVCaption1)).setTextColor(getResources().getColor(R.color.red));

                if (hideRec) {
                    selectRecLayout.setVisibility(View.GONE);
                }

                normalParams1.addRule(RelativeLayout.RIGHT_OF, R.id.lvSelectMV1);
                selectRecLayout.setLayoutParams(normalParams1);
                findViewById(R.id.btnSelectRec1).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectRecCaption1)).setTextColor(getResources().getColor(R.color.white));

                if (hideRec) {
                    normalParams.addRule(RelativeLayout.RIGHT_OF, R.id.lvSelectMV1);
                } else {
                    normalParams.addRule(RelativeLayout.RIGHT_OF, R.id.lvSelectRec1);
                }

                if (hidePhoto) {
                    selectPhotoLayout1.setVisibility(View.GONE);
                }

                normalParams.addRule(RelativeLayout.RIGHT_OF, R.id.lvSelectRec1);
                selectPhotoLayout1.setLayoutParams(normalParams);
                findViewById(R.id.btnSelectPhoto1).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectPhotoCaption1)).setTextColor(getResources().getColor(R.color.white));

            }
        } else if (captureMode == modeRecord)
        {

            normalParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (squareMode) {
                squareSelectRecLayout.setLayoutParams(normalParams1);
                findViewById(R.id.btnSelectRec2).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectRecCaption2)).setTextColor(getResources().getColor(R.color.red));

                if (hidePhoto) {
                    squareSelectPhotoLayout.setVisibility(View.GONE);
                }

                normalParams.addRule(RelativeLayout.RIGHT_OF, R.id.lvSelectRec2);
                squareSelectPhotoLayout.setLayoutParams(normalParams);
                findViewById(R.id.btnSelectPhoto2).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectPhotoCaption2)).setTextColor(getResources().getColor(R.color.white));

                if (hideMv) {
                    squareSelectMvLayout.setVisibility(View.GONE);
                }

                normalParams2.addRule(RelativeLayout.LEFT_OF, R.id.lvSelectRec2);
                squareSelectMvLayout.setLayoutParams(normalParams2);
                findViewById(R.id.btnSelectMV2).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectMVCaption2)).setTextColor(getResources().getColor(R.color.white));
            } else {

                selectRecLayout.setLayoutParams(normalParams1);
                findViewById(R.id.btnSelectRec1).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectRecCaption1)).setTextColor(getResources().getColor(R.color.red));

                if (hidePhoto) {
                    selectPhotoLayout1.setVisibility(View.GONE);
                }

                normalParams.addRule(RelativeLayout.RIGHT_OF, R.id.lvSelectRec1);
                selectPhotoLayout1.setLayoutParams(normalParams);
                findViewById(R.id.btnSelectPhoto1).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectPhotoCaption1)).setTextColor(getResources().getColor(R.color.white));

                if (hideMv) {
                    selectMvLayout1.setVisibility(View.GONE);
                }

                normalParams2.addRule(RelativeLayout.LEFT_OF, R.id.lvSelectRec1);
                selectMvLayout1.setLayoutParams(normalParams2);
                findViewById(R.id.btnSelectMV1).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectMVCaption1)).setTextColor(getResources().getColor(R.color.white));

            }
        } else if (captureMode == modePhoto) {

            normalParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (squareMode) {
                squareSelectPhotoLayout.setLayoutParams(normalParams);
                findViewById(R.id.btnSelectPhoto2).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectPhotoCaption2)).setTextColor(getResources().getColor(R.color.red));

                if (hideRec) {
                    squareSelectRecLayout.setVisibility(View.GONE);
                }
                normalParams1.addRule(RelativeLayout.LEFT_OF, R.id.lvSelectPhoto2);
                squareSelectRecLayout.setLayoutParams(normalParams1);
                findViewById(R.id.btnSelectRec2).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectRecCaption2)).setTextColor(getResources().getColor(R.color.white));

                if (hideRec) {
                    normalParams2.addRule(RelativeLayout.LEFT_OF, R.id.lvSelectPhoto2);
                } else {
                    normalParams2.addRule(RelativeLayout.LEFT_OF, R.id.lvSelectRec2);
                }

                if (hideMv) {
                    squareSelectMvLayout.setVisibility(View.GONE);
                }

                squareSelectMvLayout.setLayoutParams(normalParams2);
                findViewById(R.id.btnSelectMV2).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectMVCaption2)).setTextColor(getResources().getColor(R.color.white));
            } else {

                selectPhotoLayout1.setLayoutParams(normalParams);
                findViewById(R.id.btnSelectPhoto1).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectPhotoCaption1)).setTextColor(getResources().getColor(R.color.red));

                if (hideRec) {
                    selectRecLayout.setVisibility(View.GONE);
                }
                normalParams1.addRule(RelativeLayout.LEFT_OF, R.id.lvSelectPhoto1);
                selectRecLayout.setLayoutParams(normalParams1);
                findViewById(R.id.btnSelectRec1).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectRecCaption1)).setTextColor(getResources().getColor(R.color.white));

                if (hideRec) {
                    normalParams2.addRule(RelativeLayout.LEFT_OF, R.id.lvSelectPhoto1);
                } else {
                    normalParams2.addRule(RelativeLayout.LEFT_OF, R.id.lvSelectRec1);
                }

                if (hideMv) {
                    selectMvLayout1.setVisibility(View.GONE);
                }

                normalParams2.addRule(RelativeLayout.LEFT_OF, R.id.lvSelectRec1);
                selectMvLayout1.setLayoutParams(normalParams2);
                findViewById(R.id.btnSelectMV1).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.tvItembtnSelectMVCaption1)).setTextColor(getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Derives photoMode from captureMode and shows the matching shutter image. Photo mode hides
     * the seek bar, timers and music rows. MV always shows the seek bar, and record shows it only
     * with a limit. Music rows appear when enablePlayMusic is set. It ends by relayouting for the
     * current angle so the captions are redrawn.
     */
    private void updateModeViews() {

        if (captureMode == modePhoto) {
            photoMode = true;
            recordButton.setBackgroundResource(R.drawable.btn_photo_n);
            squareRecordButton.setBackgroundResource(R.drawable.btn_photo_n);
            videoNewLayout.setVisibility(View.INVISIBLE);
            squareVideoNewLayout.setVisibility(View.INVISIBLE);
            timerText.setVisibility(View.INVISIBLE);
            squareTimerText.setVisibility(View.INVISIBLE);
            ((RotateRelativeLayout) findViewById(R.id.rrlAddMusic)).setVisibility(View.GONE);
            ((RotateRelativeLayout) findViewById(R.id.rrlAddMusic1)).setVisibility(View.GONE);

        } else if (captureMode == modeMv) {
            photoMode = false;
            recordButton.setBackgroundResource(R.drawable.btn_shutter_stop_record);
            squareRecordButton.setBackgroundResource(R.drawable.btn_shutter_stop_record);
            videoNewLayout.setVisibility(View.VISIBLE);
            squareVideoNewLayout.setVisibility(View.VISIBLE);
            if (XpkSdk.getXpksdkService().getCameraConfig().enablePlayMusic) {
                ((RotateRelativeLayout) findViewById(R.id.rrlAddMusic)).setVisibility(View.VISIBLE);
                ((RotateRelativeLayout) findViewById(R.id.rrlAddMusic1)).setVisibility(View.VISIBLE);
            } else {
                ((RotateRelativeLayout) findViewById(R.id.rrlAddMusic)).setVisibility(View.GONE);
                ((RotateRelativeLayout) findViewById(R.id.rrlAddMusic1)).setVisibility(View.GONE);
            }
        } else if (captureMode == modeRecord) {
            photoMode = false;
            recordButton.setBackgroundResource(R.drawable.btn_shutter_stop_record);
            squareRecordButton.setBackgroundResource(R.drawable.btn_shutter_stop_record);
            if (maxVideoDuration == 0) {
                videoNewLayout.setVisibility(View.INVISIBLE);
                squareVideoNewLayout.setVisibility(View.INVISIBLE);

            } else {
                videoNewLayout.setVisibility(View.VISIBLE);
                squareVideoNewLayout.setVisibility(View.VISIBLE);
            }
            if (XpkSdk.getXpksdkService().getCameraConfig().enablePlayMusic) {
                ((RotateRelativeLayout) findViewById(R.id.rrlAddMusic)).setVisibility(View.VISIBLE);
                ((RotateRelativeLayout) findViewById(R.id.rrlAddMusic1)).setVisibility(View.VISIBLE);
            } else {
                ((RotateRelativeLayout) findViewById(R.id.rrlAddMusic)).setVisibility(View.GONE);
                ((RotateRelativeLayout) findViewById(R.id.rrlAddMusic1)).setVisibility(View.GONE);
            }

        }
        layoutForOrientation(deviceOrientation);
    }

    /**
     * When FaceU handles beautify, the icon reflects FaceU's state; otherwise it reflects the
     * recorder's. The button is shown only when the recorder supports beautify.
     */
    private void updateBeautyButton() {
        boolean beautyButtonEnabled = false;
        if (CoreUtils.hasJELLY_BEAN_MR2() && faceUEnabled) {
            if (null != faceuHandler) {
                beautyButtonEnabled = faceuHandler.isEnabledBeautify();
            } else {
                beautyButtonEnabled = false;
            }
        } else {
            beautyButtonEnabled = RecorderManager.isBeautifyEnabled();
        }
        boolean on = RecorderManager.isSupportBeautify();

        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
            if (beautyButtonEnabled) {
                squareBeautyButton.setImageResource(R.drawable.living_beauty_p);
            } else {
                squareBeautyButton.setImageResource(R.drawable.living_beauty_n);
            }
            if (on) {
                squareBeautyButton.setVisibility(View.VISIBLE);
            } else {
                squareBeautyButton.setVisibility(View.GONE);
            }
        } else {
            if (beautyButtonEnabled) {
                beautyButton.setImageResource(R.drawable.living_beauty_p);
            } else {
                beautyButton.setImageResource(R.drawable.living_beauty_n);
            }
            if (on) {
                beautyButton.setVisibility(View.VISIBLE);
            } else {
                beautyButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Callback for the square preview. It follows the same order as IRecoder but updates the
     * square views, and its onRecordEnd appends a clip only when the media info is read
     * successfully.
     */
    class IRecoder1 implements IRecorderCallBackShot {
        /**
         * Resets the recording flag, the timer and the buttons, and drops the output path.
         */
        @Override
        public void onPermissionFailed(int error, String msg) {
            recording = false;


            squareTimerText.setVisibility(View.GONE);
            setRecording(false);
            recordPath = null;

        }

        /**
         * The screenshot result code is not checked. An edit session stores the photo, records the
         * path and finishes. Multi-shoot only inserts the photo and stays open. Otherwise the
         * photo is inserted when saveToAlbum is set, and the take finishes with the picture path.
         */
        @Override
        public void onScreenShot(int ret, String dstPath) {
            playShutterSound();
            if (editCameraWay) {
                insertPhoto(dstPath);
                picturePath = dstPath;
                checkAndFinishRecording();
            } else {
                if (multiShoot) {
                    insertPhoto(dstPath);
                } else {
                    if (saveToAlbum) {
                        insertPhoto(dstPath);
                    }
                    picturePath = dstPath;
                    checkAndFinishRecording();
                }
            }
        }

        @Override
        public void onRecordFailed(int error, String msg) {
            LogUtils.debug("IRecorderListener", "onRecordFailed->" + error + "..." + msg);
            // Swallows the next onRecordBegin, so a failed start adds no segment and does not mark
            // the screen as recording.
            ignoreBegin = true;
            if (error == -3) {
                ToastUtils.showMessage(LiveCameraActivity.this, R.string.dialog_tips, R.string.permission_camera_error,
                        error);
            }
            recording = false;


            squareTimerText.setVisibility(View.GONE);
            setRecording(false);
            recordPath = null;
        }

        private boolean ignoreBegin = false;
        private boolean saveRecording = true;

        public void setSave(boolean b) {
            this.saveRecording = b;
        }

        /**
         * Success means ret of 1 or more. The returned rc is used as the clip length in
         * milliseconds. While the watermark tail is recording the seek bar and totals are left
         * alone, but the clip is still appended.
         */
        @Override
        public void onRecordEnd(int ret, String path) {
            boolean success = ret >= 1 ? true : false;
            VideoConfig videoConfig = new VideoConfig();
            if (success) {
                encryptVideo(recordPath);
                MediaInfo info = new MediaInfo();
                long rc = EnhanceVideoEditor.getMediaInfo(recordPath, videoConfig, info);
                if (rc > 0) {
                    if (!stopping) {
                        ImageView seekBarView = (ImageView) squareSeekBarLayout.getChildAt(squareSeekBarLayout.getChildCount() - 1);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seekBarView.getLayoutParams();
                        int limit = 0;
                        if (captureMode == modeRecord) {
                            limit = maxVideoDuration;
                        } else if (captureMode == modeMv) {
                            limit = mvMaxDuration;
                        }

                        if (limit != 0) {
                            // Final width of the segment: for example screenWidth 1080, rc 4500
                            // and a limit of 15000 give 1080 × 0.3 + 1 = 325 px.
                            layoutParams.width = (int) (screenWidth * ((float) rc / limit)) + 1;
                            seekBarView.setLayoutParams(layoutParams);
                        }
                        totalDuration = (int) (totalDuration + rc);
                        recordedTime = totalDuration;
                    }

                    if (!stopping) {
                        if (captureMode == modeMv) {
                            squareTimerText.setText(TimeFormatter.format(totalDuration, false, true));
                        } else if (captureMode == modeRecord) {
                            if (maxVideoDuration != 0) {
                                squareTimerText.setText(TimeFormatter.format(totalDuration, false, true));
                            } else {
                                squareTimerText.setText(TimeFormatter.format(totalDuration, true, false));
                            }
                        } else {
                            squareTimerText.setText(TimeFormatter.format(totalDuration, true, false));
                        }
                    }

                    VideoObject clip = (VideoObject) EnhanceVideoEditor.createMediaObject(recordPath);
                    mediaObjects.add(clip);
                    if (!stopping) {
                        setRecording(false);
                        addBlackDivider();
                        int width = 0;
                        for (int i = 0; i < squareSeekBarLayout.getChildCount(); i++) {
                            int w = squareSeekBarLayout.getChildAt(i).getWidth();
                            if (w == 0) {
                                w = CoreUtils.dpToPixel(1);
                            }
                            width += w;
                        }
                        seekBarWidth = width;
                    }
                    // Set false by a stop from onPause or the back key, so those stops keep the
                    // clip without finishing the take.
                    if (saveRecording) {
                        checkAndFinishRecording();
                    }
                } else {
                    setRecording(false);
                }
            } else {
                setRecording(false);
            }
        }

        /**
         * If the recorder reports live, the UI switches to recording. Otherwise the error is
         * logged and reportError backs out of the screen, which deletes the clips.
         */
        @Override
        public void onRecordBegin(int ret, String msg) {
            if (ignoreBegin) {
                ignoreBegin = false;
                return;
            }

            // Restores the normal color of a segment that a delete tap highlighted, then adds the
            // new clip's segment.
            if (!stopping) {
                if (squareSeekBarLayout.getChildCount() >= 2) {
                    ImageView redView1 = (ImageView) squareSeekBarLayout.getChildAt(squareSeekBarLayout.getChildCount() - 2);
                    redView1.setBackgroundColor(getResources().getColor(R.color.linear_seekbar_color));
                }
                addLightDivider();
                squareRecordButton.setBackgroundResource(R.drawable.btn_record_n);
            }

            if (RecorderManager.isLiving()) {
                setRecording(true);
                if (!stopping) {
                    setTimerVisible(true);
                }
            } else {
                ErrorLogger.log(String.format(getString(R.string.livecamera_record_cannot_start) + ":%d", 0));
                setRecording(false);
                setTimerVisible(false);
                reportError();
            }
        }

        @Override
        public void onCamera(int arg0, String arg1) {

            // A code of -2 shows a non-cancellable dialog offering exit or the app settings.
            // slideAnimated is cleared so the opening animation can play again later.
            if (arg0 == -2) {
                slideAnimated = false;
                if (null != dialog) {
                    dialog.dismiss();
                    dialog = null;
                }
                dialog = ToastUtils.showDialog(LiveCameraActivity.this, getString(R.string.dialog_tips), getString(R.string.permission_camera_error_p_allow), getString(R.string.exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }, getString(R.string.setting), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ErrorToast.openAppSettings(LiveCameraActivity.this, getPackageName());
                    }
                });
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
        }

        @Override
        public void onPrepared(int arg0, String arg1) {
            // A code of 1 means the preview is ready. FaceU, beautify, filters, the camera switch,
            // the flash button and the opening animation are then set up in that order.
            if (arg0 == 1) {
                if (faceUEnabled && null != faceuHandler) {
                    faceuHandler.onInitFaceunity();
                }
                applyBeautify();
                setupFilterList();
                squareSwitchCameraButton.setVisibility(View.VISIBLE);
                updateFlashButton();
                playOpenAnimation();
            }
        }

        @Override
        public void onGetRecordStatus(int duration, int volume, int progress) {
            // During the watermark tail, the first tick past the end time finishes the take.
            // Example with osdEndMs 1500: a tick at 1400 is ignored and one at 1600 calls
            // onRecordButtonClick.
            if (stopping) {
                if (duration > osdThreshold || duration > osdEndMs) {
                    onRecordButtonClick();
                }
                return;
            }
            if (captureMode == modeMv) {
                if (squareSeekBarLayout.getChildCount() > 0 && recording) {

                    ImageView seekBarView = (ImageView) squareSeekBarLayout.getChildAt(squareSeekBarLayout.getChildCount() - 1);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seekBarView.getLayoutParams();
                    // The growing segment width is screenWidth × duration / mvMaxDuration + 1.
                    // Once the total passes the limit, for example 12000 kept plus a 3100 ms tick
                    // against 15000, the clip is stopped and saved instead.
                    int w = (int) (screenWidth * ((float) duration / mvMaxDuration)) + 1;
                    if (totalDuration + duration > mvMaxDuration) {
                        onRecordButtonClick();
                        return;
                    }
                    layoutParams.width = w;
                    seekBarView.setLayoutParams(layoutParams);
                }
                squareTimerText.setText(TimeFormatter.format(totalDuration + duration, false, true));

            } else if (captureMode == modeRecord) {
                if (maxVideoDuration != 0) {
                    if (squareSeekBarLayout.getChildCount() > 0 && recording) {
                        ImageView seekBarView = (ImageView) squareSeekBarLayout.getChildAt(squareSeekBarLayout.getChildCount() - 1);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seekBarView.getLayoutParams();
                        int w = (int) (screenWidth * ((float) duration / maxVideoDuration)) + 1;
                        recordedTime = totalDuration + duration;
                        if (totalDuration + duration > maxVideoDuration) {
                            onRecordButtonClick();
                            return;
                        }
                        layoutParams.width = w;
                        seekBarView.setLayoutParams(layoutParams);
                    }
                    squareTimerText.setText(TimeFormatter.format(totalDuration + duration, false, true));
                } else {
                    squareTimerText.setText(TimeFormatter.format(totalDuration + duration, true, false));
                }

            }
            // Keeps recordedTime current for the minimum-duration checks and advances the
            // watermark clock.
            recordedTime = totalDuration + duration;
            updateOsdTime(recordedTime);
        }

    }

    /**
     * Callback for the full-screen preview. It holds the same steps as IRecoder1 on the
     * full-screen views.
     */
    class IRecoder implements IRecorderCallBackShot {

        @Override
        public void onPermissionFailed(int error, String msg) {
            recording = false;
            setRecording(false);


            timerText.setVisibility(View.GONE);
            recordPath = null;
        }

        @Override
        public void onScreenShot(int ret, String dstPath) {
            playShutterSound();
            if (editCameraWay) {
                insertPhoto(dstPath);
                picturePath = dstPath;
                checkAndFinishRecording();
            } else {
                if (multiShoot) {
                    insertPhoto(dstPath);
                } else {
                    if (saveToAlbum) {
                        insertPhoto(dstPath);
                    }
                    picturePath = dstPath;
                    checkAndFinishRecording();
                }
            }
        }

        @Override
        public void onRecordFailed(int error, String msg) {
            LogUtils.debug("IRecorderListener", "onRecordFailed->" + error + "..." + msg);
            // The next onRecordBegin is swallowed. Error -3 shows the audio permission message,
            // and -16 shows the error code.
            ignoreBegin = true;
            if (error == -3) {
                ToastUtils.showMessage(LiveCameraActivity.this, getString(R.string.dialog_tips), getString(R.string.permission_audio_error_p_allow), 3);
            } else if (error == -16) {
                ToastUtils.showMessage(LiveCameraActivity.this, getString(R.string.dialog_tips), getString(R.string.error_code, error), error);
            }
            recording = false;
            timerText.setVisibility(View.GONE);
            setRecording(false);
            recordPath = null;
        }

        private boolean ignoreBegin = false;
        private boolean saveRecording = true;

        public void setSave(boolean b) {
            this.saveRecording = b;
        }

        @Override
        public void onRecordEnd(int ret, String path) {
            // rc stays 0 when ret is below 1, so a failed clip adds no time and no clip, and later
            // removes its segment.
            boolean success = ret >= 1;
            VideoConfig videoConfig = new VideoConfig();
            long rc = 0;
            if (success) {
                encryptVideo(recordPath);
                MediaInfo info = new MediaInfo();
                rc = EnhanceVideoEditor.getMediaInfo(recordPath, videoConfig, info);
                if (rc > 0 && !stopping) {
                    ImageView seekBarView = (ImageView) seekBarLayout.getChildAt(seekBarLayout.getChildCount() - 1);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seekBarView.getLayoutParams();
                    int limit = 0;
                    if (captureMode == modeRecord) {
                        limit = maxVideoDuration;
                    } else if (captureMode == modeMv) {
                        limit = mvMaxDuration;
                    }
                    if (limit != 0) {
                        layoutParams.width = (int) (screenWidth * ((float) rc / limit)) + 1;
                        seekBarView.setLayoutParams(layoutParams);
                    }
                    totalDuration = (int) (totalDuration + rc);
                }
            }
            if (!stopping) {
                if (captureMode == modeMv) {
                    timerText.setText(TimeFormatter.format(totalDuration, false, true));
                } else if (captureMode == modeRecord) {
                    if (maxVideoDuration != 0) {
                        timerText.setText(TimeFormatter.format(totalDuration, false, true));
                    } else {
                        timerText.setText(TimeFormatter.format(totalDuration, true, false));
                    }
                } else {
                    timerText.setText(TimeFormatter.format(totalDuration, true, false));
                }
            }
            // Drops the in-progress part that status ticks added, leaving only the kept clips.
            recordedTime = totalDuration;
            // A clip with a positive length is appended even while stopping, so the watermark
            // tail is part of mediaObjects and ends up last in the merged video.
            if (rc > 0) {
                VideoObject clip = (VideoObject) EnhanceVideoEditor.createMediaObject(recordPath);
                mediaObjects.add(clip);
            }
            setRecording(false);
            if (!stopping) {
                updateBlackScreenButtons();
                // Each kept clip is closed with a black divider, and a dropped clip's segment is
                // taken off. The seek bar children therefore alternate: segment, divider, segment,
                // divider.
                if (rc > 0) {
                    addBlackDivider();
                } else if (seekBarLayout.getChildCount() > 0) {
                    seekBarLayout.removeViewAt(seekBarLayout.getChildCount() - 1);
                }
                int width = 0;
                for (int i = 0; i < seekBarLayout.getChildCount(); i++) {
                    int w = seekBarLayout.getChildAt(i).getWidth();
                    if (w == 0) {
                        w = CoreUtils.dpToPixel(1);
                    }
                    width += w;
                }
                seekBarWidth = width;
            }
            // A stop from onPause or the back key clears this flag, so only user or limit stops
            // finish the take.
            if (saveRecording) {
                checkAndFinishRecording();
            }
        }

        @Override
        public void onRecordBegin(int ret, String msg) {
            if (ignoreBegin) {
                ignoreBegin = false;
                return;
            }

            if (!stopping) {
                if (seekBarLayout.getChildCount() >= 2) {
                    ImageView redView1 = (ImageView) seekBarLayout.getChildAt(seekBarLayout.getChildCount() - 2);
                    redView1.setBackgroundColor(getResources().getColor(R.color.linear_seekbar_color));
                }
                addLightDivider();
                recordButton.setBackgroundResource(R.drawable.btn_record_n);
            }

            // The same live check as the square callback; a failed start logs, resets and backs
            // out through reportError.
            if (RecorderManager.isLiving()) {
                setRecording(true);
                if (!stopping) {
                    setTimerVisible(true);
                }
            } else {
                ErrorLogger.log(String.format(getString(R.string.livecamera_record_cannot_start) + ":%d", 0));
                setRecording(false);
                setTimerVisible(false);
                reportError();
            }
        }

        @Override
        public void onCamera(int arg0, String arg1) {
            // Same permission dialog as the square callback: exit finishes, settings opens the
            // app's settings page.
            if (arg0 == -2) {
                slideAnimated = false;
                if (null != dialog) {
                    dialog.dismiss();
                    dialog = null;
                }
                dialog = ToastUtils.showDialog(LiveCameraActivity.this, getString(R.string.dialog_tips), getString(R.string.permission_camera_error_p_allow), getString(R.string.exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }, getString(R.string.setting), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ErrorToast.openAppSettings(LiveCameraActivity.this, getPackageName());
                    }
                });

                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

            }

        }

        @Override
        public void onPrepared(int arg0, String arg1) {
            if (arg0 == 1) {
                if (faceUEnabled && null != faceuHandler) {
                    faceuHandler.onInitFaceunity();
                }
                applyBeautify();
                setupFilterList();
                switchCameraButton.setVisibility(View.VISIBLE);
                updateFlashButton();
                playOpenAnimation();
            }
        }

        @Override
        public void onGetRecordStatus(int duration, int volume, int progress) {
            // Same tail handling as the square callback: the first tick past the end time finishes
            // the take.
            if (stopping) {
                if (duration > osdThreshold || duration > osdEndMs) {
                    onRecordButtonClick();
                }
                return;
            }
            if (captureMode == modeMv) {
                if (seekBarLayout.getChildCount() > 0 && recording) {

                    ImageView seekBarView = (ImageView) seekBarLayout.getChildAt(seekBarLayout.getChildCount() - 1);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seekBarView.getLayoutParams();
                    // Same width rule as the square callback, scaled by the MV limit; crossing the
                    // limit stops and saves the clip.
                    int w = (int) (screenWidth * ((float) duration / mvMaxDuration)) + 1;
                    if (totalDuration + duration > mvMaxDuration) {
                        onRecordButtonClick();
                        return;
                    }
                    layoutParams.width = w;
                    seekBarView.setLayoutParams(layoutParams);
                }
                timerText.setText(TimeFormatter.format(totalDuration + duration, false, true));

            } else if (captureMode == modeRecord) {
                // A maxVideoDuration of 0 means no limit: the segment does not grow, there is no
                // auto stop, and the timer uses the other format flags.
                if (maxVideoDuration != 0) {
                    if (seekBarLayout.getChildCount() > 0 && recording) {

                        ImageView seekBarView = (ImageView) seekBarLayout.getChildAt(seekBarLayout.getChildCount() - 1);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seekBarView.getLayoutParams();
                        int w = (int) (screenWidth * ((float) duration / maxVideoDuration)) + 1;
                        if (totalDuration + duration > maxVideoDuration) {
                            onRecordButtonClick();
                            return;
                        }
                        layoutParams.width = w;
                        seekBarView.setLayoutParams(layoutParams);
                    }
                    timerText.setText(TimeFormatter.format(totalDuration + duration, false, true));
                } else {
                    timerText.setText(TimeFormatter.format(totalDuration + duration, true, false));
                }
            }
            // recordedTime includes the running clip here, so a stop in the middle of a clip
            // checks the real length.
            recordedTime = totalDuration + duration;
            updateOsdTime(recordedTime);
        }
    }

    /**
     * The mode tabs and ratio buttons are available only with no clips and nothing recording,
     * which locks mode and shape for the whole take.
     */
    private void updateRecordControls() {
        if (mediaObjects.size() <= 0 && !recording) {
            selectRecOrPhotoLayout1.setVisibility(View.VISIBLE);
            selectRecOrPhotoLayout2.setVisibility(View.VISIBLE);
            squareShootingRatioButton.setEnabled(true);
            squareShootingRatioButton.setImageResource(R.drawable.btn_shooting_ratio_n);
            shootingRatioButton.setEnabled(true);
            shootingRatioButton.setImageResource(R.drawable.btn_shooting_ratio_n);
            shootingRatioButton90.setEnabled(true);
            shootingRatioButton90.setImageResource(R.drawable.btn_shooting_ratio_n);
            shootingRatioButton270.setEnabled(true);
            shootingRatioButton270.setImageResource(R.drawable.btn_shooting_ratio_n);
        } else {
            squareShootingRatioButton.setEnabled(false);
            shootingRatioButton.setEnabled(false);
            shootingRatioButton90.setEnabled(false);
            shootingRatioButton270.setEnabled(false);
            selectRecOrPhotoLayout1.setVisibility(View.INVISIBLE);
            selectRecOrPhotoLayout2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * DATE_TAKEN is stored as the current time in ms, and duration is the ms value from
     * getMediaInfo.
     */
    private void insertVideo(String videoPath, int duration, int w, int h) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, getString(R.string.undefine));
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, videoPath);
        values.put(MediaStore.Video.Media.ARTIST, getString(R.string.app_name));
        values.put(MediaStore.Video.Media.DATE_TAKEN, String.valueOf(System.currentTimeMillis()));
        values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
        values.put(MediaStore.Video.Media.DURATION, duration);
        values.put(MediaStore.Video.Media.WIDTH, w);
        values.put(MediaStore.Video.Media.HEIGHT, h);
        insertMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * From Android 10 on the media store takes no file path (_data): the row is made without it
     * and the file is copied into the row's own file.
     */
    private Uri insertMedia(Uri collection, ContentValues values) throws IOException {
        // Below Android 10 the row is inserted with its file path as given.
        if (Build.VERSION.SDK_INT < 29) {
            return getContentResolver().insert(collection, values);
        }
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        values.remove(MediaStore.MediaColumns.DATA);
        Uri uri = getContentResolver().insert(collection, values);
        if (uri != null) {
            // Both streams close when the block ends. The copy runs in 8 KB chunks until read
            // returns 0 or -1. An IOException here goes to the caller.
            try (InputStream in = new FileInputStream(path); OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return uri;
    }

    /**
     * The black-screen buttons look active only while recording, matching showBlackScreen, which
     * does nothing otherwise; when idle they are dimmed to half opacity.
     */
    private void updateBlackScreenButtons() {
        if (recording) {
            blackScreenButton.setImageResource(R.drawable.main_camera_blackscreen_btn_back);

            squareBlackScreenButton.setImageResource(R.drawable.main_camera_blackscreen_btn_back);
            blackScreenButton90.setImageResource(R.drawable.main_camera_blackscreen_btn_back);
            blackScreenButton270.setImageResource(R.drawable.main_camera_blackscreen_btn_back);

            blackScreenButton.setAlpha(1.0f);
            squareBlackScreenButton.setAlpha(1.0f);
            blackScreenButton90.setAlpha(1.0f);
            blackScreenButton270.setAlpha(1.0f);
        } else {
            blackScreenButton.setImageResource(R.drawable.main_camera_blackscreen_btn_back_un);

            squareBlackScreenButton.setImageResource(R.drawable.main_camera_blackscreen_btn_back_un);
            blackScreenButton90.setImageResource(R.drawable.main_camera_blackscreen_btn_back_un);
            blackScreenButton270.setImageResource(R.drawable.main_camera_blackscreen_btn_back_un);

            blackScreenButton.setAlpha(0.5f);
            squareBlackScreenButton.setAlpha(0.5f);
            blackScreenButton90.setAlpha(0.5f);
            blackScreenButton270.setAlpha(0.5f);

        }
    }


    /**
     * A RESULT_OK with this request code is forwarded as this activity's result and closes it
     * without the animation.
     */
    private final int recordRequestCode = 11;

    /**
     * Result code 10 tells the caller that the album button was pressed; finish then plays the
     * close animation.
     */
    private void cancelActivity() {
        setResult(10);
        finish();
    }

    /**
     * A music pick, request 1000, reuses the player after stop and reset or creates one. It loops
     * the chosen time range, prepares it asynchronously and shows the track name in both layouts.
     * An IOException leaves no track chosen. A result code of 1 from any request closes this
     * activity directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == recordRequestCode) {
                setResult(Activity.RESULT_OK, data);
                finishDirectly = true;
                finish();
            } else if (requestCode == 1000) {
                if (null != data) {
                    musicInfo = (AudioMusicInfo) data.getParcelableExtra("musicinfo.....");
                    try {
                        if (null == musicPlayer) {
                            musicPlayer = new AudioPlayer();
                        } else {
                            musicPlayer.stop();
                            musicPlayer.reset();
                        }

                        musicPlayer.setOnPreparedListener(new AudioPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(AudioPlayer player) {

                            }
                        });
                        musicPlayer.setOnInfoListener(new AudioPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(AudioPlayer player, int what, int extra) {
                                return false;
                            }
                        });
                        musicPlayer.setOnErrorListener(new AudioPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(AudioPlayer player, int what, int extra) {
                                LogUtils.debug("LiveCameraActivity", "AudioPlayer_onerror.." + what + "..." + extra);
                                // Shows a short toast when the player reports an error, then
                                // returns false.
                                Toast.makeText(LiveCameraActivity.this, "不支持该音乐", Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        });

                        if (musicInfo != null) {
                            musicPlayer.setDataSource(musicInfo.getPath());
                            musicPlayer.setAutoRepeat(true);
                            musicPlayer.setTimeRange(musicInfo.getStart(), musicInfo.getEnd());
                            musicPlayer.prepareAsync();
                            squareAddMusicLayout.setVisibility(View.VISIBLE);
                            addMusicButton.setVisibility(View.GONE);
                            musicNameText.setText(musicInfo.getName());
                            addMusicLayout.setVisibility(View.VISIBLE);
                            addMusicButton1.setVisibility(View.GONE);
                            squareMusicNameText.setText(musicInfo.getName());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        musicInfo = null;
                    }
                }
            }
        } else if (resultCode == 1) {
            finishDirectly = true;
            finish();
        }
    }

    /**
     * Sends a broadcast whose action is the tag string, then backs out on the UI thread, which
     * deletes the take's clips and finishes.
     */
    private void reportError() {
        final Intent intent = new Intent();
        intent.setAction(tag);

        sendBroadcast(intent);
        LogUtils.debug(tag, "onError called!");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });
    }

    /**
     * Disabled only in portrait while the filter panel is open, where panelHidden holds true.
     */
    private void updateRecordEnabled() {
        if (deviceOrientation == 0 && panelHidden) {
            recordButton.setEnabled(false);
        } else {
            recordButton.setEnabled(true);
        }
    }

    /**
     * The watermark OSD for the current clip. initOsd replaces it at every startLive, and its
     * state runs header, then recording, then end.
     */
    private XpkOSD osd = null;

    /**
     * Pushes the saved beautyEnabled to FaceU when it handles beautify, or else to the recorder,
     * and stores it in XpkFlags. onPrepared calls this each time a preview becomes ready.
     */
    private void applyBeautify() {
        if (RecorderManager.isSupportBeautify()) {
            if (CoreUtils.hasJELLY_BEAN_MR2() && faceUEnabled) {
                XpkFlags.setBeautyEnabled(beautyEnabled);
                faceuHandler.enableBeautify(beautyEnabled);
            } else {
                XpkFlags.setBeautyEnabled(beautyEnabled);
                RecorderManager.enableBeautify(beautyEnabled);
            }
        }
        updateBeautyButton();
    }

    /**
     * Flips the state read back from whichever side handles beautify rather than the field, so the
     * two cannot drift apart; the new value is stored in the field and in XpkFlags.
     */
    private void toggleBeautify() {
        if (RecorderManager.isSupportBeautify()) {
            if (CoreUtils.hasJELLY_BEAN_MR2() && faceUEnabled) {
                boolean beautyButtonEnabled = !faceuHandler.isEnabledBeautify();
                XpkFlags.setBeautyEnabled(beautyButtonEnabled);
                beautyEnabled = beautyButtonEnabled;
                faceuHandler.enableBeautify(beautyButtonEnabled);
            } else {
                boolean beautyButtonEnabled = !RecorderManager.isBeautifyEnabled();
                XpkFlags.setBeautyEnabled(beautyButtonEnabled);
                beautyEnabled = beautyButtonEnabled;
                RecorderManager.enableBeautify(beautyButtonEnabled);
            }
        }
        updateBeautyButton();
    }

    private void attachFaceU(Intent intent) {
        if (faceUEnabled && null != faceuHandler) {
            faceuHandler.saveFaceU(intent);
        }
    }

    /**
     * The MV-edit flag is true only for MV captured in the square layout.
     */
    private void putMvEditExtra(Intent intent) {
        if (captureMode == modeMv && squareCameraLayout.getVisibility() == View.VISIBLE) {
            intent.putExtra("intent_key_use_mv_edit", true);
        } else {
            intent.putExtra("intent_key_use_mv_edit", false);
        }
    }

    private RotateImageView waitingButton, squareWaitingButton;

    /**
     * Ignored while a countdown runs or a clip is recording. It disables the music, wait and
     * record buttons of the visible layout and shows the count at once.
     */
    protected void startWaitCountdown(int i) {
        if (countingDown) return;
        if (recording) return;
        countingDown = true;
        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
            addMusicButton.setEnabled(false);
            addMusicButton1.setEnabled(false);
            squareWaitingButton.setEnabled(false);
            squareRecordButton.setEnabled(false);
            setVisible(R.id.waiting_text, true);
            countdown = i;
            waitHandler.post(waitRunnable);

        } else {
            addMusicButton.setEnabled(false);
            addMusicButton1.setEnabled(false);
            waitingButton.setEnabled(false);
            recordButton.setEnabled(false);
            setVisible(R.id.waiting_text, true);
            countdown = i;
            waitHandler.post(waitRunnable);
        }
    }

    private void cancelCountdown() {
        resetCountdown();
    }

    /**
     * Re-enables the controls that startWaitCountdown disabled, hides the count and drops any
     * pending tick.
     */
    private void resetCountdown() {
        if (squareCameraLayout.getVisibility() == View.VISIBLE) {
            countingDown = false;

            addMusicButton.setEnabled(true);
            addMusicButton1.setEnabled(true);
            squareWaitingButton.setEnabled(true);
            squareRecordButton.setEnabled(true);
            setVisible(R.id.waiting_text, false);
            waitHandler.removeCallbacks(waitRunnable);
        } else {

            countingDown = false;

            addMusicButton.setEnabled(true);
            addMusicButton1.setEnabled(true);
            waitingButton.setEnabled(true);
            recordButton.setEnabled(true);
            setVisible(R.id.waiting_text, false);
            waitHandler.removeCallbacks(waitRunnable);
        }
    }

    private boolean countingDown = false;
    private int countdown = 5;
    private Handler waitHandler = new Handler();
    /**
     * Post-decrement means the check sees the old value. Starting from 5 it shows 5, 4, 3, 2, 1
     * and 0 one second apart, then fires on the 0 tick. The countdown is reset first, so the
     * record button is enabled again before startRecordWithCheck disables it for the start.
     */
    private Runnable waitRunnable = new Runnable() {
        @Override
        public void run() {
            if (countingDown) {
                showCountdown(countdown);
                if (countdown-- < 1) {
                    resetCountdown();
                    synchronized (LiveCameraActivity.this) {
                        // Photo mode takes a screenshot sized to the visible preview; otherwise a
                        // clip starts.
                        if (photoMode) {
                            if (squareCameraLayout.getVisibility() == View.VISIBLE) {
                                RecorderManager.screenshot(true, PathUtils.newFilePath(PathUtils.getOutputDir(), "PIC", "jpg"), 480, 480, 50);
                            } else {
                                RecorderManager.screenshot(true, PathUtils.newFilePath(PathUtils.getOutputDir(), "PIC", "jpg"), 360, 640, 50);
                            }
                        } else {
                            startRecordWithCheck();
                        }
                    }
                } else {
                    waitHandler.postDelayed(waitRunnable, 1000);
                }
            }
        }
    };

    private void showCountdown(int second) {
        setText(R.id.waiting_text, second + "");
    }

    /**
     * Swipes change mode only while idle with no clips. Left moves record to MV, and photo to
     * record, or to MV when record is hidden. Right moves record to photo, and MV to record, or to
     * photo when record is hidden. A swipe toward a hidden mode does nothing.
     */
    private GlTouchView.TouchListener touchListener = new GlTouchView.TouchListener() {
        @Override
        public void onSwipeLeft() {
            if (!touchEnabled) return;
            if (!recording && mediaObjects.size() == 0) {
                if (captureMode == modeRecord) {
                    if (hideMv) return;
                    captureMode = modeMv;

                } else if (captureMode == modePhoto) {
                    if (hideRec) {
                        if (hideMv) {
                            return;
                        }
                        captureMode = modeMv;
                    } else {
                        captureMode = modeRecord;
                    }
                }
                layoutSelectButtons();
                updateModeViews();
            }
        }

        @Override
        public void onSwipeRight() {
            if (!touchEnabled) return;
            if (!recording && mediaObjects.size() == 0) {
                if (captureMode == modeRecord) {

                    if (hidePhoto) return;
                    captureMode = modePhoto;

                } else if (captureMode == modeMv) {
                    if (hideRec) {
                        if (hidePhoto) {
                            return;
                        }
                        captureMode = modePhoto;
                    } else {
                        captureMode = modeRecord;
                    }
                }
                layoutSelectButtons();
                updateModeViews();
            }
        }

        @Override
        public void onFocusTap(MotionEvent motionEvent) {
            if (null != filterListLayout && filterListLayout.getHeight() > 100) toggleFilterList();
            RecorderManager.cameraAutoFocus();
        }
    };

}
