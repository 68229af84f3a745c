/*
 * Drives VideoEditActivity end to end under Robolectric. Each test opens the editor through
 * XpkSdk.openEditor from a plain host activity and runs the main looper for set spans of virtual
 * time. It then checks playback position, the seek bar and time labels, exports, dialogs, toasts
 * and activity results. setUp resets the SDK's shared UI and export configurations because several
 * tests change them. Each editor made by open is recorded so tearDown can destroy it. Exports go
 * to an out folder under the test media directory and are read back with MediaFile.
 */
package com.rd.xpkuisdk;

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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.standin.MediaFile;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.TestMedia;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.manager.ExportConfiguration;
import com.rd.xpkuisdk.manager.UIConfiguration;
import com.rd.xpkuisdk.ui.AddItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor opened as a host opens it: an MP4 and a picture joined by a 1 s overlap transition
 * (or by the join in {@link #join}).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Passed to XpkSdk.init; its calls list is checked after exports.
     */
    private final CallbackDispatcherTest.Host host = new CallbackDispatcherTest.Host();
    private final UIConfiguration ui = XpkSdk.getXpksdkService().getUiConfiguration();
    private final ExportConfiguration export = XpkSdk.getXpksdkService().getExportConfiguration();
    /**
     * Export target; one check accepts a null listing, which covers the folder not existing.
     */
    private final File out = new File(TestMedia.dir(), "out");

    /**
     * Controllers of each editor made by open, ended after every test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Transition type for the join into the picture, read by open. Tests set it before opening; -1
     * is used for the default-joins case.
     */
    private int join = 2;

    @Before
    public void setUp() {
        // Storage reads as mounted, and the media directory as having 1000 free and available
        // blocks, before XpkSdk.init runs with that directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(TestMedia.dir(), 1000, 1000, 1000);
        XpkSdk.init(app, "custom", "developer", "app", TestMedia.dir().getPath(), false, host, null);
        // Tests below change orientation, the wizard and the export limit, so each test starts
        // from these values. With limit 0, no export here is asked about duration.
        ui.orientation = 0;
        ui.enableWizard = false;
        export.exportVideoDuration = 0;
        export.savePath = out.getPath();
    }

    /** Ends the screens as the system would, so their shared state is let go. */
    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            // pause, stop, destroy in that order, as the system ends a resumed activity.
            c.pause().stop().destroy();
        }
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the editor by XpkSdk.openEditor from a host activity and lets it prepare. */
    private VideoEditActivity open(boolean grant) throws Exception {
        if (grant) {
            // The grant must come before the editor is created; without it the editor asks for the
            // permission, as the refused-storage test expects.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ArrayList<MediaObject> list = new ArrayList<>();
        // Timeline: a 3000 ms 640x360 clip with sound, then a 64x36 red picture.
        list.add(EnhanceVideoEditor.createMediaObject(TestMedia.mp4("a.mp4", 3000, 640, 360, true)));
        list.add(EnhanceVideoEditor.createMediaObject(TestMedia.image("b.png", 64, 36, Color.RED, 0)));
        ArrayList<AddItem> joins = new ArrayList<>();
        // One AddItem per clip: the first uses the defaults, the second joins the picture with
        // type join lasting 1000 ms.
        joins.add(new AddItem());
        joins.add(new AddItem(join, 1000));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        XpkSdk.openEditor(from, list, new Intent().putExtra("extra_additem_list", joins));
        // openEditor only starts an intent from the host. The editor is built from that captured
        // intent, so it sees exactly the extras the SDK added.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<VideoEditActivity> editor = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        opened.add(editor);
        // 200 ms of looper time lets the editor prepare its preview before the test reads it.
        idle(200);
        return editor.get();
    }

    private static int progress(Activity a) {
        return ((SeekBar) a.findViewById(R.id.sbEditor)).getProgress();
    }

    /** Clicks the button of the latest alert and lets the looper run. */
    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(100);
    }

    /** The path the editor handed back when its export finished. */
    private static String exportedPath(Activity editor) {
        return shadowOf(editor).getResultIntent().getStringExtra("\u7f16\u8f91\u8fd4\u56de\u5a92\u4f53\u5730\u5740");
    }

    private static String latestMessage() {
        // String.valueOf turns the dialog's CharSequence message into a String, so it compares
        // equal to getString results.
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void previewPlaysTheClipsAndTheirTransition() throws Exception {
        VideoEditActivity editor = open(true);
        // 3000 ms video + 4000 ms picture, overlapping by the 1000 ms transition.
        assertEquals(6000, editor.getPlaybackDuration());
        assertEquals("00:00:06.0", ((TextView) editor.findViewById(R.id.tvTotalTime)).getText().toString());
        assertEquals(6000, ((SeekBar) editor.findViewById(R.id.sbEditor)).getMax());
        // The music panel opens with the default soundtrack selected, which rewinds the preview.
        MusicHost.await(() -> View.VISIBLE == editor.findViewById(R.id.llMusicSubMenu).getVisibility());
        idle(200);
        // A click on the preview toggles between play and pause.
        editor.findViewById(R.id.epvPreview).performClick();
        assertTrue(editor.isPlaying());

        idle(1000);
        int position = editor.getCurrentPosition();
        // After 1 s of looper time the position has moved at least 1000 ms, and the seek bar
        // follows it within 100 ms.
        assertTrue(position >= 1000);
        assertEquals(position, progress(editor), 100);
        editor.findViewById(R.id.epvPreview).performClick();
        assertFalse(editor.isPlaying());
        position = editor.getCurrentPosition();
        // While paused, another second of looper time leaves the position unchanged.
        idle(1000);
        assertEquals(position, editor.getCurrentPosition());

        // seekTo updates the position, the seek bar and the current-time label together; 4000 ms
        // shows as 00:00:04.0.
        editor.seekTo(4000);
        assertEquals(4000, editor.getCurrentPosition());
        assertEquals(4000, progress(editor));
        assertEquals("00:00:04.0", ((TextView) editor.findViewById(R.id.tvCurTime)).getText().toString());
        // Resuming from 4000 ms and running for 1 s must reach at least 5000 ms.
        editor.findViewById(R.id.epvPreview).performClick();
        idle(1000);
        assertTrue(editor.getCurrentPosition() >= 5000);
        assertTrue(progress(editor) > 4000);
    }

    @Test
    public void exportWritesTheTimelineAndHandsBackItsPath() throws Exception {
        VideoEditActivity editor = open(true);
        EnhancePlaybackView preview = (EnhancePlaybackView) editor.findViewById(R.id.epvPreview);
        // The preview size is read before export so the written file can be checked against it.
        int width = preview.getVideoWidth();
        int height = preview.getVideoHeight();
        // The clips' own sound off in the music panel: the default soundtrack still sounds.
        editor.findViewById(R.id.tbOriginVoice).performClick();
        // right starts the export; 2000 ms of looper time lets it finish and close the editor.
        editor.findViewById(R.id.right).performClick();
        idle(2000);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String path = exportedPath(editor);
        assertEquals(out.getPath(), new File(path).getParent());
        MediaFile written = MediaFile.read(path);
        // The same 6000 ms as the preview: 3000 + 4000 - 1000.
        assertEquals(6000, written.duration);
        assertEquals(width, written.width);
        assertEquals(height, written.height);
        assertTrue(written.hasAudio);
        // Exactly one host call, carrying the same path as the result intent.
        assertEquals(List.of("path 1 " + path), host.calls);
    }

    @Test
    public void windMosaicAndWatchJoinsPlayAndExportAsAnOverlapDoes() throws Exception {
        // The baseline duration comes from the default type-2 join. Types 1, 3 and 10 must match
        // it both in the preview and in the exported file.
        int overlap = open(true).getPlaybackDuration();
        for (int type : new int[]{1, 3, 10}) {
            join = type;
            VideoEditActivity editor = open(true);
            assertEquals(overlap, editor.getPlaybackDuration());
            editor.findViewById(R.id.right).performClick();
            idle(2000);
            assertEquals(overlap, MediaFile.read(exportedPath(editor)).duration);
        }
    }

    @Test
    public void overLongExportAsksFirstAndCancelDeletesTheFile() throws Exception {
        // A 5000 ms limit is below the 6000 ms timeline, so export asks first; the message is
        // formatted with 5, the limit in seconds.
        export.exportVideoDuration = 5000;
        VideoEditActivity editor = open(true);
        editor.findViewById(R.id.right).performClick();
        assertEquals(app.getString(R.string.export_duration_limit, 5), latestMessage());
        // Yes to the limit question starts the export and shows its progress dialog.
        answer(DialogInterface.BUTTON_POSITIVE);

        // The export dialog's own cancel button, then yes to the question.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The dialog's content root holds one layout whose last child is the cancel button.
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        assertEquals(app.getString(R.string.cancel_export), latestMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        idle(1000);

        assertFalse(editor.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The cancelled file is gone: out either has no listing or is empty, and the host got no
        // call.
        assertTrue(out.list() == null || out.list().length == 0);
        assertTrue(host.calls.isEmpty());
        // Cancelling the export leaves the preview playing.
        assertTrue(editor.isPlaying());

        // No room on the disk: the engine refuses, the message says so, the editor stays.
        ShadowStatFs.registerStats(out, 100, 0, 0);
        // With 0 free and 0 available blocks registered for out, the limit question is answered
        // yes again, and the export fails with a toast instead of finishing.
        editor.findViewById(R.id.right).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        idle(1000);
        assertEquals(app.getString(R.string.export_failed_no_free_space), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertTrue(out.list().length == 0);
        assertTrue(editor.isPlaying());
    }

    @Test
    public void exportLimitWithDefaultJoinsCutsAtTheLimit() throws Exception {
        export.exportVideoDuration = 5000;
        // -1 leaves the join at its default. With the 5000 ms limit accepted, the written file is
        // cut to exactly 5000 ms.
        join = -1;
        VideoEditActivity editor = open(true);
        editor.findViewById(R.id.right).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        idle(2000);
        assertEquals(5000, MediaFile.read(exportedPath(editor)).duration);
    }

    @Test
    public void backAsksAndCancelsOrUnderTheWizardHandsBackTheLists() throws Exception {
        VideoEditActivity editor = open(true);
        // With the wizard off, back asks before leaving; yes finishes with RESULT_CANCELED.
        editor.onBackPressed();
        assertEquals(app.getString(R.string.quit_edit), latestMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

        // With the wizard on, back needs no answer: the editor returns RESULT_OK with its media
        // and join lists in timeline order.
        ui.enableWizard = true;
        editor = open(true);
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        ArrayList<MediaObject> media = result.getParcelableArrayListExtra("extra_media_list");
        assertEquals(2, media.size());
        assertTrue(media.get(0) instanceof VideoObject);
        assertTrue(media.get(1) instanceof ImageObject);
        ArrayList<AddItem> joins = result.getParcelableArrayListExtra("extra_additem_list");
        // The second join keeps the type 2 that open set.
        assertEquals(2, joins.get(1).type);
    }

    @Test
    public void refusedStorageShowsTheMessageAndCloses() throws Exception {
        VideoEditActivity editor = open(false);
        // open(false) skips the grant, so the editor has requested the storage permission itself.
        String[] asked = shadowOf(editor).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Denying it under request code 1 shows the refusal toast and closes the editor.
        editor.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.un_allow_video_photo), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void partEditReplacesTheLists() throws Exception {
        VideoEditActivity editor = open(true);
        editor.findViewById(R.id.rb_partedit).performClick();
        // Part edit is opened for result; the test builds that screen itself from the captured
        // request.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(EditPreviewActivity.class.getName(), request.getComponent().getClassName());
        EditPreviewActivity part = Robolectric.buildActivity(EditPreviewActivity.class, request).setup().get();
        // The transition screen answers "no transition" for the join into the picture.
        part.findViewById(R.id.btnEditPreviewTransition).performClick();
        Intent transition = shadowOf(part).getNextStartedActivityForResult().intent;
        // The transition screen's result is fed back by hand with transition_type 0.
        shadowOf(part).receiveResult(transition, Activity.RESULT_OK, new Intent().putExtra("transition_type", 0));
        part.findViewById(R.id.btnEditPreviewSure).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(part).getResultCode());

        // Handing part edit's result to the editor replaces both lists. With no overlap the
        // timeline grows to 3000 + 4000 = 7000 ms, and the preview is playing.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(part).getResultIntent());
        idle(200);
        assertEquals(7000, editor.getPlaybackDuration());
        assertEquals(2, editor.getImageList().size());
        assertTrue(editor.isPlaying());
    }

    @Test
    public void orientationSettingHoldsForEveryScreen() throws Exception {
        // Orientation setting 2 with landscape qualifiers gives sensor landscape for the editor
        // and for the part-edit screen it opens.
        ui.orientation = 2;
        RuntimeEnvironment.setQualifiers("+land");
        VideoEditActivity editor = open(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, editor.getRequestedOrientation());
        // The landscape side menu opens part edit through android:onClick.
        editor.findViewById(R.id.extbPartedit).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                Robolectric.buildActivity(EditPreviewActivity.class, request).setup().get().getRequestedOrientation());

        // Setting 1 with portrait qualifiers gives portrait for the editor and for a
        // SelectMediaActivity built on its own.
        ui.orientation = 1;
        RuntimeEnvironment.setQualifiers("+port");
        editor = open(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, editor.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                Robolectric.buildActivity(SelectMediaActivity.class).setup().get().getRequestedOrientation());
    }
}
