/*
 * Opens LiveCameraActivity by intent under Robolectric and drives it with touches, clicks and
 * sensor readings. Results are checked through the activity's result intent, the .mp4 and .jpg
 * files in PathUtils.getOutputDir(), and RecorderManager's static state. setUp copies every public
 * field of a new CameraConfiguration onto the shared one, so each test starts from the same
 * settings and changes only what it sets. Recording is started from worker threads: press() and
 * await() poll in real time while idling the main looper, and run() moves looper time forward for
 * timers, countdowns and length limits.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rd.recorder.AudioPlayer;
import com.rd.recorder.RecorderManager;
import com.rd.standin.MediaFile;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.Utils.ExportFlags;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.Utils.XpkFlags;
import com.rd.xpkuisdk.face.FaceuHandler;
import com.rd.xpkuisdk.manager.CameraConfiguration;
import com.rd.xpkuisdk.manager.XpkOSD;
import com.rd.xpkuisdk.model.AudioMusicInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * The camera screen opened by intent as a host does, over the recorder stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveCameraActivityTest {
    /**
     * The same Application instance is used for permissions, services, strings and the output
     * folder in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CameraConfiguration config;

    @Before
    public void setUp() throws Exception {
        XpkSdk.init(app, "custom", "developer", "app", app.getCacheDir().getPath(), false, null, null);
        // The service's own configuration object, so a test's assignments to config reach the
        // screen it opens afterwards.
        config = XpkSdk.getXpksdkService().getCameraConfig();
        CameraConfiguration fresh = new CameraConfiguration();
        for (Field f : CameraConfiguration.class.getFields()) {
            // getFields returns only public fields, so public fields are the ones reset. Without
            // this loop, a limit such as videoMaxTime set by one test would carry into the next.
            f.set(config, f.get(fresh));
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the output folder as having free blocks so the screen's storage check passes;
        // failedMergeHandsBackTheFirstClip registers it again with none.
        ShadowStatFs.registerStats(PathUtils.getOutputDir(), 100000, 100000, 100000);
    }

    private LiveCameraActivity open(Intent intent) {
        // setClass fills in the component, so tests can pass intents that carry only extras.
        LiveCameraActivity camera = Robolectric.buildActivity(LiveCameraActivity.class,
                intent.setClass(app, LiveCameraActivity.class)).setup().get();
        // Two seconds of looper time let the screen's delayed start-up work run before any touch.
        run(2000);
        return camera;
    }

    /** Lets ms of looper time pass. */
    private static void run(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits in real time, with the looper clock standing, until the screen's worker threads bring done about. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // At most 5000 passes of one millisecond each. Every pass idles the main looper, so work
        // posted by the workers is handled without moving looper time.
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the last check instead of failing, so the caller asserts and the failure points
        // at the caller.
        return done.getAsBoolean();
    }

    private static void touch(View v, int action) {
        // Both event times are now and the point is (1, 1); the views tested here react to the
        // action, not the position.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /** Puts a finger on the record button; the clip starts from a worker thread. */
    private static void press(View button) throws InterruptedException {
        touch(button, MotionEvent.ACTION_DOWN);
        // The clip must be live before run() starts, or the looper time given would not be counted
        // as recording.
        assertTrue(await(RecorderManager::isLiving));
    }

    /** Holds the record button for ms, then lets the clip land. */
    private static void hold(Activity camera, int id, int ms) throws InterruptedException {
        View button = camera.findViewById(id);
        press(button);
        run(ms);
        touch(button, MotionEvent.ACTION_UP);
        run(1100);
    }

    /** Lengths of the videos in the camera's folder, by name. */
    private static Map<String, Integer> videos() {
        // A TreeMap orders entries by path, so iterator().next() and the order of the rotation
        // list in controlsFollowTheDeviceButNotDuringAClip come out the same on every run.
        Map<String, Integer> videos = new TreeMap<>();
        for (File f : new File(PathUtils.getOutputDir()).listFiles()) {
            if (f.getName().endsWith(".mp4")) {
                // A clip still being written reads as -1.
                MediaFile clip = MediaFile.read(f.getPath());
                videos.put(f.getPath(), null == clip ? -1 : clip.duration);
            }
        }
        return videos;
    }

    @Test
    public void twoClipsAreMergedIntoTheResult() throws Exception {
        LiveCameraActivity camera = open(new Intent());
        hold(camera, R.id.btnRecord, 1500);
        hold(camera, R.id.btnRecord, 1000);
        Collection<Integer> clips = videos().values();
        // Two separate files exist before the take is finished.
        assertEquals(2, clips.size());
        camera.findViewById(R.id.btnBottomRight).performClick();
        run(2000);

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String path = shadowOf(camera).getResultIntent().getStringExtra("intent_key_video_path");
        // The folder now holds exactly one file: the merged result, whose length is the sum of the
        // clips. For example, clips of about 1500 and 1000 ms give about 2500 ms, and the clip
        // files are gone.
        assertEquals(Map.of(path, clips.stream().mapToInt(Integer::intValue).sum()), videos());
    }

    /**
     * Both limits count the whole take: a first short clip is refused as too short, and the
     * maximum stops the second clip and finishes the take.
     */
    @Test
    public void takeLimitsCountTheWholeTake() throws Exception {
        // Limits are in seconds here and are checked in milliseconds below.
        config.videoMinTime = 2;
        config.videoMaxTime = 3;
        LiveCameraActivity camera = open(new Intent());
        hold(camera, R.id.btnRecord, 1000);
        camera.findViewById(R.id.btnBottomRight).performClick();
        run(500);
        assertEquals(app.getString(R.string.camera_min_limit_text), ShadowToast.getTextOfLatestToast());
        // The refusal leaves the screen open, so the take can continue.
        assertFalse(camera.isFinishing());

        press(camera.findViewById(R.id.btnRecord));
        // The take already holds about 1 s, so the 3 s maximum is reached about 2 s into this
        // clip, well within the 4 s given. The result must be over 3000 ms and at most 3300.
        run(4000);
        assertTrue(camera.isFinishing());
        int length = MediaFile.read(shadowOf(camera).getResultIntent().getStringExtra("intent_key_video_path")).duration;
        assertTrue("length " + length, length > 3000 && length <= 3300);
    }

    @Test
    public void mvTakeEndsAtItsLimitAndIsMarkedForMvEditInSquare() throws Exception {
        // UI type 1 is the square layout, whose record button is btnRecord1.
        config.cameraUIType = 1;
        config.cameraMVMaxTime = 2;
        LiveCameraActivity camera = open(new Intent());
        camera.findViewById(R.id.lvSelectMV2).performClick();
        press(camera.findViewById(R.id.btnRecord1));
        run(4000);

        assertTrue(camera.isFinishing());
        Intent result = shadowOf(camera).getResultIntent();
        assertTrue(result.getBooleanExtra("intent_key_use_mv_edit", false));
        int length = MediaFile.read(result.getStringExtra("intent_key_video_path")).duration;
        // The 2 s MV limit gives a result over 2000 ms and at most 2300.
        assertTrue("length " + length, length > 2000 && length <= 2300);
    }

    @Test
    public void photoIsReturnedAsJpegOfTheScreenSize() throws Exception {
        LiveCameraActivity camera = open(new Intent());
        camera.findViewById(R.id.lvSelectPhoto1).performClick();
        View button = camera.findViewById(R.id.btnRecord);
        touch(button, MotionEvent.ACTION_DOWN);
        // Down then up with no time between is a tap, which takes the photo in photo mode.
        touch(button, MotionEvent.ACTION_UP);
        run(500);

        assertTrue(camera.isFinishing());
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(null, result.getStringExtra("intent_key_video_path"));
        String photo = result.getStringExtra("intent_key_picture_path");
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(photo)) {
            in.read(head);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo, bounds);
        // The two header bytes and the decoded size are compared as one list, so a failure shows
        // all four values. & 0xff turns the signed bytes into 0–255 to match the int literals.
        assertEquals(List.of(0xff, 0xd8, 360, 640), List.of(head[0] & 0xff, head[1] & 0xff, bounds.outWidth, bounds.outHeight));
    }

    /**
     * With a time limit the first tap on delete only marks the last clip and the second deletes it;
     * without one every tap deletes.
     */
    @Test
    public void deleteTakesTwoTapsWithALimit() throws Exception {
        // Any non-zero maximum turns on the two-tap delete.
        config.videoMaxTime = 10;
        LiveCameraActivity camera = open(new Intent());
        hold(camera, R.id.btnRecord, 800);
        Set<String> first = videos().keySet();
        hold(camera, R.id.btnRecord, 800);
        Set<String> both = videos().keySet();
        View delete = camera.findViewById(R.id.btnBottomLeft);

        delete.performClick();
        run(200);
        // After one tap nothing is deleted yet.
        assertEquals(both, videos().keySet());
        delete.performClick();
        run(200);
        // The second tap removes the last clip and leaves the first.
        assertEquals(first, videos().keySet());
        delete.performClick();
        run(200);
        // Two more taps, mark then delete, remove the first clip too.
        delete.performClick();
        run(200);
        assertTrue(videos().isEmpty());
        // With no clips left, the mode selector shows again.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.rlSelectRecOrPhoto1).getVisibility());

        // Zero means no limit, so a single tap deletes.
        config.videoMaxTime = 0;
        LiveCameraActivity unlimited = open(new Intent());
        hold(unlimited, R.id.btnRecord, 800);
        unlimited.findViewById(R.id.btnBottomLeft).performClick();
        run(200);
        assertTrue(videos().isEmpty());
    }

    /** The ratio button swaps to the square camera (480x480 clips) and locks once a clip exists. */
    @Test
    public void ratioSwitchesToSquareUntilAClipIsTaken() throws Exception {
        LiveCameraActivity camera = open(new Intent());
        // Before any clip this button swaps to the square layout.
        camera.findViewById(R.id.btnShootingRatio).performClick();
        run(500);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.rl_square_camera).getVisibility());
        hold(camera, R.id.btnRecord1, 800);

        MediaFile clip = MediaFile.read(videos().keySet().iterator().next());
        // Square clips are 480 by 480.
        assertEquals(List.of(480, 480), List.of(clip.width, clip.height));
        // The square layout's own ratio button is disabled once a clip exists.
        assertFalse(camera.findViewById(R.id.btnShootingRatio1).isEnabled());
    }

    /** Back during the countdown only cancels it; left to run, a clip starts after 5 s. */
    @Test
    public void countdownStartsAClipUnlessBackCancelsIt() throws Exception {
        LiveCameraActivity camera = open(new Intent());
        View timer = camera.findViewById(R.id.btnWating);
        TextView digits = camera.findViewById(R.id.waiting_text);
        timer.performClick();
        run(1000);
        camera.onBackPressed();
        // Six seconds is longer than the 5 s countdown, so a clip would have started if back had
        // not cancelled it.
        run(6000);
        assertFalse(camera.isFinishing());
        assertFalse(RecorderManager.isLiving());

        timer.performClick();
        run(2000);
        assertEquals(View.VISIBLE, digits.getVisibility());
        // The record button stays disabled while the countdown runs.
        assertFalse(camera.findViewById(R.id.btnRecord).isEnabled());
        // Two plus four seconds passes the 5 s mark; the clip starts from a worker, hence the
        // await.
        run(4000);
        assertTrue(await(RecorderManager::isLiving));
        assertEquals(View.GONE, digits.getVisibility());

        LiveCameraActivity photo = open(new Intent());
        photo.findViewById(R.id.lvSelectPhoto1).performClick();
        photo.findViewById(R.id.btnWating).performClick();
        run(6000);
        // In photo mode the countdown ends by taking a picture, whose file is returned.
        assertTrue(new File(shadowOf(photo).getResultIntent().getStringExtra("intent_key_picture_path")).isFile());
    }

    /** Leaving the screen during the countdown and coming back lets it run on to the clip. */
    @Test
    public void countdownGoesOnAfterTheScreenComesBack() throws Exception {
        // The controller is kept so the test can drive the screen's lifecycle by hand.
        ActivityController<LiveCameraActivity> screen = Robolectric.buildActivity(LiveCameraActivity.class,
                new Intent(app, LiveCameraActivity.class)).setup();
        run(2000);
        screen.get().findViewById(R.id.btnWating).performClick();
        run(1000);
        // One second into the countdown the screen goes to the background for a second, then comes
        // back with 6 s to run.
        screen.pause().stop();
        run(1000);
        screen.restart().resume();
        run(6000);
        assertTrue(await(RecorderManager::isLiving));
    }

    /** From the editor's camera, a merge that fails hands back the first clip, the rest deleted. */
    @Test
    public void failedMergeHandsBackTheFirstClip() throws Exception {
        LiveCameraActivity camera = open(new Intent().putExtra("edit_camera_way", true));
        hold(camera, R.id.btnRecord, 800);
        Map<String, Integer> first = videos();
        hold(camera, R.id.btnRecord, 800);
        // With no free blocks the merge cannot write its output.
        ShadowStatFs.registerStats(PathUtils.getOutputDir(), 100, 0, 0);
        camera.findViewById(R.id.btnBottomRight).performClick();
        run(2000);

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The first clip's path comes back as the result, and the folder holds only that clip with
        // its length unchanged.
        assertEquals(first.keySet().iterator().next(), shadowOf(camera).getResultIntent().getStringExtra("intent_key_video_path"));
        assertEquals(first, videos());
    }

    /** Face stickers stay off without a licence pack the face tracker accepts. */
    @Test
    public void faceStickersNeedAnAcceptedLicencePack() throws Exception {
        config.enableFaceU = true;
        config.pack = new byte[]{1, 2, 3};
        LiveCameraActivity camera = open(new Intent());
        // The face sticker control stays hidden.
        assertEquals(View.GONE, camera.findViewById(R.id.camare_filter_s).getVisibility());
        camera.findViewById(R.id.lvSelectPhoto1).performClick();
        // In photo mode an up event alone takes the picture, which gives a result intent to read.
        touch(camera.findViewById(R.id.btnRecord), MotionEvent.ACTION_UP);
        run(500);
        // The default is true, so the check passes only if false was written into the intent.
        assertFalse(shadowOf(camera).getResultIntent().getBooleanExtra(FaceuHandler.EXTRA_FACEU_ENABLED, true));
    }

    /**
     * The strip lists the recorder's effects; a picked one goes to the recorder unless an export
     * holds the lock. The open panel locks the record button; a tap on the preview closes it.
     */
    @Test
    public void filterPanelAppliesTheRecordersEffects() throws Exception {
        LiveCameraActivity camera = open(new Intent());
        ViewGroup items = camera.findViewById(R.id.llfiltersContainer);
        // One child per effect the recorder reports.
        assertEquals(RecorderManager.getSupportedColorEffects().size(), items.getChildCount());
        // With no clip yet, this bottom-left button opens the filter panel; after clips it is the
        // delete button, as in deleteTakesTwoTapsWithALimit.
        camera.findViewById(R.id.btnBottomLeft).performClick();
        run(1000);
        assertFalse(camera.findViewById(R.id.btnRecord).isEnabled());

        items.getChildAt(2).performClick();
        // The third item sets RecorderManager's static colorEffect, read here by reflection.
        assertEquals("negative", ReflectionHelpers.getStaticField(RecorderManager.class, "colorEffect"));
        ExportFlags.setExporting(true);
        items.getChildAt(3).performClick();
        // The export lock is released straight after the click so no later step runs with it held.
        ExportFlags.setExporting(false);
        assertEquals("negative", ReflectionHelpers.getStaticField(RecorderManager.class, "colorEffect"));

        View preview = camera.findViewById(R.id.glTouchView);
        touch(preview, MotionEvent.ACTION_DOWN);
        touch(preview, MotionEvent.ACTION_UP);
        run(1000);
        // A closed panel has a layout height of 0.
        assertEquals(0, camera.findViewById(R.id.rlFilterList).getLayoutParams().height);
        assertTrue(camera.findViewById(R.id.btnRecord).isEnabled());
    }

    @Test
    public void filterStripShowsInSquare() throws Exception {
        config.cameraUIType = 1;
        LiveCameraActivity camera = open(new Intent());
        camera.findViewById(R.id.btnBottomLeftForSquare).performClick();
        run(1000);
        View strip = camera.findViewById(R.id.rlFilterList);
        // isShown also requires every ancestor to be visible, and the height must be above 0 after
        // layout, so a hidden or collapsed strip fails.
        assertTrue(strip.isShown() && strip.getHeight() > 0);
    }

    /** Two fingers on view, spread from 200 px apart through 240 (the pinch starts) to span px. */
    private static void pinch(View view, int span) {
        long t = SystemClock.uptimeMillis();
        // Two pointers with ids 0 and 1; the second event's action marks pointer index 1 as the
        // one going down.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // Each step is {action, pointer count, distance in px between the fingers}.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 1, 200}, {MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 200},
                {MotionEvent.ACTION_MOVE, 2, 240}, {MotionEvent.ACTION_MOVE, 2, span}, {MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, span}};
        for (int[] step : steps) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 10;
            // Finger 0 stays at x = 10 and finger 1 sits at 10 plus the step's distance, so the
            // span equals step[2].
            at[1].x = 10 + step[2];
            // The full form of obtain, passing both pointers' ids and coordinates with the step's
            // pointer count.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], step[1], ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** A pinch on the preview changes the camera's zoom by its own ratio, in both layouts and after switching between them. */
    @Test
    public void pinchZoomsTheCamera() throws Exception {
        LiveCameraActivity camera = open(new Intent());
        pinch(camera.findViewById(R.id.glTouchView), 480);
        // From 240 to 480 px is a ratio of 2, which is the zoom asserted.
        assertEquals(2f, RecorderManager.getZoom(), 0.001f);
        camera.findViewById(R.id.btnShootingRatio).performClick();
        run(500);
        pinch(camera.findViewById(R.id.glTouchView1), 312);
        // 312/240 = 1.3, and 2 × 1.3 = 2.6, so the square layout starts from the zoom the other
        // layout left.
        assertEquals(2.6f, RecorderManager.getZoom(), 0.001f);
        camera.findViewById(R.id.btnShootingRatio1).performClick();
        run(500);
        pinch(camera.findViewById(R.id.glTouchView), 264);
        // 264/240 = 1.1, and 2.6 × 1.1 = 2.86 after switching back.
        assertEquals(2.86f, RecorderManager.getZoom(), 0.001f);
    }

    /** One accelerometer reading of gravity (m/s²) along the device's x and y: upright (0, 9.8), turned left (9.8, 0), right (-9.8, 0). */
    private void tilt(float x, float y) {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // One reading sent to every listener registered for the default accelerometer.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, 0}).build());
    }

    /**
     * The mode tabs give way while the device is turned and come back upright. A turn made during a
     * clip leaves that clip still and reaches the next one from the first reading after the clip.
     */
    @Test
    public void controlsFollowTheDeviceButNotDuringAClip() throws Exception {
        // Added before the screen opens so getDefaultSensor has an accelerometer to return, both
        // to the screen and to tilt().
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        LiveCameraActivity camera = open(new Intent());
        View tabs = camera.findViewById(R.id.living_cameramore_bar);
        // Gravity along x means the device is turned, so the tabs give way.
        tilt(9.8f, 0);
        assertEquals(View.INVISIBLE, tabs.getVisibility());
        tilt(0, 9.8f);
        assertEquals(View.VISIBLE, tabs.getVisibility());

        tilt(-9.8f, 0);
        View button = camera.findViewById(R.id.btnRecord);
        press(button);
        // This upright reading arrives during the clip and must not change it.
        tilt(0, 9.8f);
        run(800);
        touch(button, MotionEvent.ACTION_UP);
        run(1100);
        // The first reading after the clip, almost upright, sets the next clip's rotation.
        tilt(0.3f, 9.8f);
        hold(camera, R.id.btnRecord, 800);
        // The clip taken turned right has rotation 90, and the clip after the upright reading has
        // rotation 0.
        assertEquals(List.of(90, 0), videos().keySet().stream().map(clip -> MediaFile.read(clip).rotation).toList());
    }

    /** Beauty toggles the recorder's and is kept; the flash is refused on the front camera only. */
    @Test
    public void beautyFlashAndCameraSwitch() throws Exception {
        LiveCameraActivity camera = open(new Intent());
        camera.findViewById(R.id.btnbeauty).performClick();
        assertTrue(RecorderManager.isBeautifyEnabled());
        assertTrue(XpkFlags.isBeautyEnabled());

        View flash = camera.findViewById(R.id.btnFlashModeCtrl);
        // On the front camera the flash button is disabled, and a click does not select it.
        assertFalse(flash.isEnabled());
        flash.performClick();
        assertFalse(flash.isSelected());
        // After switching, the back camera is active and the flash can be turned on.
        camera.findViewById(R.id.btnSwitchCamera5).performClick();
        assertFalse(RecorderManager.isFaceFront());
        assertTrue(flash.isEnabled());
        flash.performClick();
        assertTrue(flash.isSelected() && RecorderManager.getFlashMode());
    }

    /**
     * The music button opens the music library (request 1000, camera menu 2); the song it returns
     * plays while a clip records and pauses after.
     */
    @Test
    public void songFromTheMusicLibraryPlaysWhileRecording() throws Exception {
        config.enablePlayMusic = true;
        File song = new File(app.getCacheDir(), "song.m4a");
        MediaFile.writeMp4(song, 5000, 0, 0, true);
        // Registers the file with ShadowMediaPlayer as 5000 ms long, so the screen's player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        LiveCameraActivity camera = open(new Intent());
        camera.findViewById(R.id.btnAddMusic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(List.of(WebMusicActivity.class.getName(), 1000, 2),
                List.of(pick.intent.getComponent().getClassName(), pick.requestCode, pick.intent.getIntExtra("menu", 0)));

        WebMusicActivity library = Robolectric.buildActivity(WebMusicActivity.class, pick.intent).setup().get();
        // The library answers this broadcast with the song and RESULT_OK.
        library.sendBroadcast(new Intent("action_add_listener")
                .putExtra("content_string", new AudioMusicInfo(song.getPath(), "Song", 1000, 4000, 5000)));
        run(100);
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        // The library's result intent is handed to the camera under the original request.
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(library).getResultIntent());
        run(500);
        assertEquals("Song", ((TextView) camera.findViewById(R.id.edit_text_music_name)).getText().toString());

        // The screen's private player, read by reflection.
        AudioPlayer player = ReflectionHelpers.getField(camera, "musicPlayer");
        View button = camera.findViewById(R.id.btnRecord);
        press(button);
        run(1000);
        assertTrue(player.isPlaying());
        touch(button, MotionEvent.ACTION_UP);
        run(500);
        // Releasing the button ends the clip and pauses the song.
        assertFalse(player.isPlaying());

        // Removing the song brings back the add button, and the next clip plays nothing.
        camera.findViewById(R.id.btn_edit_text_music_del).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btnAddMusic).getVisibility());
        press(button);
        run(1000);
        assertFalse(player.isPlaying());
    }

    /** The file of the newest row of a media store collection. */
    private byte[] newestSaved(Uri collection) throws Exception {
        // Only the DATA column is read; the row used is the last one returned.
        try (Cursor rows = app.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(rows.moveToLast());
            return Files.readAllBytes(new File(rows.getString(0)).toPath());
        }
    }

    /** Multi-shoot puts each take and each photo into the media store and stays open. */
    @Test
    public void multiShootSavesEachTakeAndStays() throws Exception {
        config.useMultiShoot = true;
        LiveCameraActivity camera = open(new Intent());
        hold(camera, R.id.btnRecord, 800);
        String clip = videos().keySet().iterator().next();
        camera.findViewById(R.id.btnBottomRight).performClick();
        run(1000);
        assertEquals(app.getString(R.string.video_save_success), ShadowToast.getTextOfLatestToast());
        // The saved video has exactly the clip's bytes.
        assertArrayEquals(Files.readAllBytes(new File(clip).toPath()), newestSaved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        // The screen stays open and shows the mode selector for the next take.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.rlSelectRecOrPhoto1).getVisibility());

        camera.findViewById(R.id.lvSelectPhoto1).performClick();
        touch(camera.findViewById(R.id.btnRecord), MotionEvent.ACTION_UP);
        run(500);
        assertEquals(app.getString(R.string.photo_save_success), ShadowToast.getTextOfLatestToast());
        // The single photo in the output folder.
        File photo = new File(PathUtils.getOutputDir()).listFiles((dir, name) -> name.endsWith(".jpg"))[0];
        assertArrayEquals(Files.readAllBytes(photo.toPath()), newestSaved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertEquals("com.android.camera.NEW_PICTURE", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(camera.isFinishing());
    }

    /** Edit mode merges the take and opens the editor with it instead of answering. */
    @Test
    public void editModeOpensTheEditorWithTheTake() throws Exception {
        LiveCameraActivity camera = open(new Intent().putExtra("action_to_edit", true));
        hold(camera, R.id.btnRecord, 800);
        hold(camera, R.id.btnRecord, 800);
        // Sum of the two clip lengths before they are merged.
        int length = videos().values().stream().mapToInt(Integer::intValue).sum();
        camera.findViewById(R.id.btnBottomRight).performClick();
        run(2000);

        assertTrue(camera.isFinishing());
        Intent editor = shadowOf(camera).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), editor.getComponent().getClassName());
        ArrayList<MediaObject> media = (ArrayList<MediaObject>) editor.getSerializableExtra("extra_media_list");
        // The editor gets one media object whose file is the only one left, with the summed
        // length.
        assertEquals(Map.of(media.get(0).getPath(), length), videos());
        VideoEditActivity opened = Robolectric.buildActivity(VideoEditActivity.class, editor).setup().get();
        run(1000);
        // The editor accepts the merged take and stays open.
        assertFalse(opened.isFinishing());
    }

    @Test
    public void albumButtonAnswersTen() throws Exception {
        config.enableAlbum = true;
        LiveCameraActivity camera = open(new Intent());
        // With the album enabled and no clip yet, this button leaves at once with the result code
        // asserted below.
        camera.findViewById(R.id.btnBottomRight).performClick();
        run(500);
        assertTrue(camera.isFinishing());
        assertEquals(10, shadowOf(camera).getResultCode());
    }

    @Test
    public void backDeletesTheClipsAndCancels() throws Exception {
        LiveCameraActivity camera = open(new Intent());
        hold(camera, R.id.btnRecord, 800);
        assertEquals(1, videos().size());
        camera.onBackPressed();
        run(500);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        // The folder is polled in real time until the clips are removed.
        assertTrue(await(() -> videos().isEmpty()));

        // Backing out of a running clip drops that clip too.
        LiveCameraActivity recording = open(new Intent());
        hold(recording, R.id.btnRecord, 800);
        // A second clip is running when back is pressed.
        press(recording.findViewById(R.id.btnRecord));
        run(500);
        recording.onBackPressed();
        run(500);
        assertTrue(await(() -> videos().isEmpty()));
    }

    /** With a watermark, finishing first records a tail clip with the OSD in its end state. */
    @Test
    public void watermarkTailClipIsAppendedOnFinish() throws Exception {
        config.enableWatermark = true;
        // A tail length of 1, which shows up as a tail between 1000 and 1300 ms.
        config.cameraOsdEnd = 1;
        LiveCameraActivity camera = open(new Intent());
        hold(camera, R.id.btnRecord, 1500);
        int clip = videos().values().iterator().next();
        camera.findViewById(R.id.btnBottomRight).performClick();
        // Four seconds cover recording the tail and the merge.
        run(4000);

        assertTrue(camera.isFinishing());
        XpkOSD osd = ReflectionHelpers.getStaticField(RecorderManager.class, "osd");
        assertEquals(XpkOSD.OSDState.end, osd.mState);
        // The tail is the result's length minus the clip's.
        int tail = MediaFile.read(shadowOf(camera).getResultIntent().getStringExtra("intent_key_video_path")).duration - clip;
        assertTrue("tail " + tail, tail > 1000 && tail <= 1300);
    }

    /** Multi-shoot with a watermark: every take gets its tail clip, and no OSD stays on the preview between takes. */
    @Test
    public void multiShootWithWatermarkGivesEveryTakeItsTail() throws Exception {
        config.useMultiShoot = true;
        config.enableWatermark = true;
        config.cameraOsdEnd = 1;
        LiveCameraActivity camera = open(new Intent());
        for (int ms : new int[]{1500, 2500}) {
            Set<String> before = videos().keySet();
            hold(camera, R.id.btnRecord, ms);
            Map<String, Integer> clip = videos();
            // videos() returns a new map each time, and removing from its key set drops those
            // entries, leaving just the new take.
            clip.keySet().removeAll(before);
            camera.findViewById(R.id.btnBottomRight).performClick();
            run(4000);
            // After each save no OSD stays registered with the recorder.
            assertFalse(RecorderManager.isRegistedOsd());
            Map<String, Integer> saved = videos();
            saved.keySet().removeAll(before);
            // The saved take's length minus the clip recorded for it.
            int tail = saved.values().iterator().next() - clip.values().iterator().next();
            assertTrue("tail " + tail, tail > 1000 && tail <= 1300);
        }
    }

    /** A watermark without a tail length finishes at the first tap; a photo records no tail clip. */
    @Test
    public void watermarkWithoutTailOrOnAPhotoFinishesAtOnce() throws Exception {
        config.enableWatermark = true;
        LiveCameraActivity video = open(new Intent());
        hold(video, R.id.btnRecord, 800);
        video.findViewById(R.id.btnBottomRight).performClick();
        run(1000);
        // Without cameraOsdEnd a single tap finishes.
        assertTrue(video.isFinishing());

        config.cameraOsdEnd = 1;
        LiveCameraActivity photo = open(new Intent());
        photo.findViewById(R.id.lvSelectPhoto1).performClick();
        touch(photo.findViewById(R.id.btnRecord), MotionEvent.ACTION_DOWN);
        touch(photo.findViewById(R.id.btnRecord), MotionEvent.ACTION_UP);
        // Three seconds would be enough for a tail clip, yet the result holds only the picture.
        run(3000);
        Intent result = shadowOf(photo).getResultIntent();
        assertEquals(null, result.getStringExtra("intent_key_video_path"));
        assertTrue(new File(result.getStringExtra("intent_key_picture_path")).isFile());
    }

    /**
     * The black screen only covers a running recording; the navigation bar coming back ends it,
     * while the fullscreen window's flags with the bar hidden keep it.
     */
    @Test
    public void blackScreenCoversTheRecording() throws Exception {
        LiveCameraActivity camera = open(new Intent());
        View black = camera.findViewById(R.id.flBlackScreen);
        camera.findViewById(R.id.btnMenuBlackScreen).performClick();
        // Before recording, the button does not bring up the black screen.
        assertFalse(black.isShown());

        press(camera.findViewById(R.id.btnRecord));
        run(500);
        camera.findViewById(R.id.btnMenuBlackScreen).performClick();
        assertEquals(View.VISIBLE, black.getVisibility());
        assertEquals(app.getString(R.string.exit_black_screen), ShadowToast.getTextOfLatestToast());
        // With the navigation bar hidden and the window fullscreen, the cover stays.
        camera.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.VISIBLE, black.getVisibility());
        // Flags of 0 mean the bar is back, and the cover goes away.
        camera.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
        assertEquals(View.GONE, black.getVisibility());
    }

    /**
     * A refused camera permission ends the screen; a camera the device will not open brings the
     * dialog (settings or exit); no storage brings a dialog that only exits.
     */
    @Test
    public void cameraOrStorageRefused() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        String[] camera = {Manifest.permission.CAMERA};
        LiveCameraActivity denied = open(new Intent());
        assertEquals(Manifest.permission.CAMERA, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by hand for the permission the screen requested.
        denied.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_DENIED});
        run(500);
        assertTrue(denied.isFinishing());
        assertEquals(app.getString(R.string.permission_camera_error), ShadowToast.getTextOfLatestToast());

        LiveCameraActivity refused = open(new Intent());
        // Even with the permission granted, the screen ends up showing the dialog with the
        // settings and exit choices.
        refused.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        run(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_camera_error_p_allow), shadowOf(dialog).getMessage());
        // Cleared so the next started activity read is the one the positive button starts.
        shadowOf(refused).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(refused).getNextStartedActivity().getAction());
        // The negative button exits the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(500);
        assertTrue(refused.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Camera granted again, so only the storage state causes the dialog here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        LiveCameraActivity noStorage = open(new Intent());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.record_no_external_storage), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(500);
        assertTrue(noStorage.isFinishing());
    }
}
