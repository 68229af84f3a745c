/*
 * Drives the video editor's effect panels under Robolectric the way a host app would. openEditor
 * hands media to XpkSdk.openEditor from a plain activity and starts VideoEditActivity with the
 * intent that call produced. Each test then clicks tabs and panel views, runs the main looper, and
 * compares the media lists that the preview and the export editor hold, read through reflection.
 * setUp sets static UI and export settings, filter selections and the transition and theme
 * registries to fixed values before each test, and tearDown destroys the editor and resets the
 * shared timeline. Download screens are fed by a LocalServer whose list.json comes from serve, and
 * settle waits for their worker threads.
 */
package com.rd.xpkuisdk.fragment;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rd.standin.ShadowMediaObject;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.TestMedia;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.MediaObjectGroup;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.transition.TransitionApng;
import com.rd.xpk.editor.transition.TransitionLeft;
import com.rd.xpk.editor.transition.TransitionOverlap;
import com.rd.stubs.server.LocalServer;
import com.rd.xpkuisdk.EditorTimeline;
import com.rd.xpkuisdk.MoreThemeActivity;
import com.rd.xpkuisdk.MoreTransitionActivity;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.VideoEditActivity;
import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.manager.UIConfiguration;
import com.rd.xpkuisdk.managers.ApngTransitionRegistry;
import com.rd.xpkuisdk.theme.ThemeTitles;
import com.rd.xpkuisdk.theme.TitleManager;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.ui.ThumbNailLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The effect panels of the editor (filters, doodle, transitions, themes, MV), each opened from the
 * editor the way a host opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsPanelsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openEditor; it stays null in tests that build a screen without the editor, which
     * is why tearDown checks it before driving the lifecycle.
     */
    private ActivityController<VideoEditActivity> controller;
    private VideoEditActivity editor;
    /**
     * Set by serve, and only tests that download anything call it; tearDown stops the server when
     * it is non-null.
     */
    private LocalServer server;
    /**
     * Gives each test fresh folders for server roots and zipped theme sources, removed after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The fields set below are static or singleton state that some tests change (layout type,
        // MV switch and URL, export limit, filter picks), so each test starts from the same
        // values.
        UIConfiguration ui = XpkSdk.getXpksdkService().getUiConfiguration();
        // Layout type 1 makes the filter tab open a FilterFragment; the special filter test sets 2
        // and gets a SpecialFilterFragment instead.
        ui.filterLayoutTpye = 1;
        ui.soundTrackLayoutTpye = 1;
        // With enableMV true the editor opens straight onto an MvFragment, as the MV test shows,
        // so it is off by default here.
        ui.enableMV = false;
        ui.mvUrl = null;
        // An export limit of 0 is the default here; exportUnderALimitKeepsTheDoodleBeforeIt raises
        // it to 20000 ms.
        XpkSdk.getXpksdkService().getExportConfiguration().exportVideoDuration = 0;
        VideoEditActivity.previewEffect = 0;
        FilterFragment.selectedFilter = 0;
        SpecialFilterFragment.selectedFilter = 40;
        // Granting the permission and reporting mounted storage lets code that checks either one
        // see writable external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        XpkSdk.init(app, "custom", "dev", "app", app.getCacheDir().getPath(), false, null, null);
        // Registers block counts for the cache directory, so free-space queries on it return
        // non-zero numbers instead of the shadow's empty defaults.
        ShadowStatFs.registerStats(app.getCacheDir(), 100000, 100000, 100000);
        // Both registries are singletons; clearing them keeps transitions and themes from earlier
        // tests out of the rows whose child counts the theme tests wait on.
        ApngTransitionRegistry.getInstance().clear();
        TitleManager.getInstance().clearThemes();
    }

    @After
    public void tearDown() {
        // Closing the editor clears what it keeps in static state (timeline, registries); the
        // timeline keeps a theme's offsets by design, so they are set back here.
        if (controller != null) {
            // The lifecycle is stepped in the order a real activity takes, and the looper then
            // runs for a second so work posted while closing is done before the timeline is reset.
            controller.pause().stop().destroy();
            idle(1000);
        }
        EditorTimeline.getInstance().shift(0);
        EditorTimeline.getInstance().setTrimStart(0);
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Advances the main looper's clock by ms and runs each task that falls due in that window,
     * including delayed posts; it does not wait for other threads, which is what settle adds.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The host's part: a 3 s video and clips-1 pictures of 2 s handed to XpkSdk.openEditor. */
    private void openEditor(int clips) throws Exception {
        // Clip lengths add up to the timeline: openEditor(2) gives 3000 + 2000 = 5000 ms, and
        // openEditor(4) gives 3000 + 3 × 2000 = 9000 ms.
        ArrayList<MediaObject> media = new ArrayList<>();
        media.add(new VideoObject(TestMedia.mp4("a.mp4", 3000, 320, 240, true), 3000, 320, 240));
        for (int i = 1; i < clips; i++) {
            media.add(new ImageObject(TestMedia.image("b" + i + ".png", 40, 30, Color.RED, 0), 2000, 40, 30));
        }
        // The host is a plain activity, so the editor is started only through XpkSdk.openEditor;
        // the intent it fired is taken from the host's shadow and used to build the editor.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        XpkSdk.openEditor(host, media, null);
        controller = Robolectric.buildActivity(VideoEditActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        editor = controller.get();
        // Lets the editor's posted setup, such as loading the preview, run before a test looks at
        // its views.
        idle(500);
    }

    private void click(int id) {
        // Each click is followed by half a second of looper time so fragment transactions and
        // posted updates finish before the next lookup.
        editor.findViewById(id).performClick();
        idle(500);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T panel() {
        // The unchecked cast means a wrong fragment type fails with a ClassCastException where the
        // caller assigns the result.
        return (T) editor.getFragmentManager().findFragmentById(R.id.fl_fragment_container);
    }

    @SuppressWarnings("unchecked")
    private static List<MediaObject> layers(Object editorOrView) {
        // Reads the private mediaList field from either an editor or the preview view and copies
        // it, so a later change to the held list does not alter the snapshot a test compares.
        return new ArrayList<>((List<MediaObject>) ReflectionHelpers.getField(editorOrView, "mediaList"));
    }

    /** What the preview plays, also before it builds its editor. */
    private List<MediaObject> preview() {
        return layers(editor.findViewById(R.id.epvPreview));
    }

    /** The filter (slot 4) set on each clip of the editor. */
    private static List<Long> clipFilters(EnhanceVideoEditor e) {
        List<Long> result = new ArrayList<>();
        // Keeps only image objects whose recorded slot 0 is at most 1, and takes slot 4 from each
        // in list order.
        for (MediaObject m : layers(e)) {
            if (m instanceof ImageObject && ShadowMediaObject.recordOf(m).scalar(0) <= 1) {
                result.add(ShadowMediaObject.recordOf(m).scalar(4));
            }
        }
        return result;
    }

    /** Starts the export and returns its editor, read before the export finishes and drops it. */
    private EnhanceVideoEditor export() {
        // No idle runs between the click and the read: giving the looper time could let the export
        // finish and drop its editor.
        editor.findViewById(R.id.right).performClick();
        return ReflectionHelpers.getField(editor, "exporter");
    }

    @Test
    public void filterPickedGoesToPreviewAndExportAndBackRestoresThePrevious() throws Exception {
        openEditor(2);
        click(R.id.rb_filter);
        FilterFragment filter = panel();
        GridView grid = filter.getView().findViewById(R.id.gvFliter);
        // A tap in the grid applies at once: both clips of the preview's editor carry filter 5
        // before anything is confirmed.
        grid.getChildAt(1).findViewById(R.id.ivFliter).performClick();
        idle(100);
        assertEquals(List.of(5L, 5L), clipFilters(editor.getEditor()));
        // Confirming stores the pick in the static previewEffect, which is what a later cancel
        // goes back to.
        click(R.id.right); // confirm
        assertEquals(5, VideoEditActivity.previewEffect);

        click(R.id.rb_filter);
        grid = ((FilterFragment) panel()).getView().findViewById(R.id.gvFliter);
        grid.getChildAt(2).findViewById(R.id.ivFliter).performClick();
        idle(100);
        assertEquals(List.of(6L, 6L), clipFilters(editor.getEditor()));
        // Back leaves the panel without confirming, so the clips return from 6 to the confirmed 5.
        editor.onBackPressed();
        idle(500);
        assertEquals(List.of(5L, 5L), clipFilters(editor.getEditor()));

        // The export is built from the confirmed state, so it carries 5 and not the abandoned 6.
        assertEquals(List.of(5L, 5L), clipFilters(export()));
    }

    @Test
    public void specialFilterGridPickGoesToPreviewAndExport() throws Exception {
        // Layout type 2 swaps the tab's panel for SpecialFilterFragment, whose starting pick setUp
        // set to 40.
        XpkSdk.getXpksdkService().getUiConfiguration().filterLayoutTpye = 2;
        openEditor(2);
        click(R.id.rb_filter);
        SpecialFilterFragment filter = panel();
        filter.getView().findViewById(R.id.sp_rl_filter4).performClick();
        idle(100);
        assertEquals(List.of(43L, 43L), clipFilters(editor.getEditor()));
        assertEquals(List.of(43L, 43L), clipFilters(export()));
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event time are both 0 and no meta keys are set; the event goes straight to the
        // view, with no parent able to intercept it, and is recycled because obtain takes it from
        // a shared pool.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Adds a doodle at the playhead and draws two strokes on the editor's drawing view. */
    private View drawDoodle(DoodleFragment doodle) {
        // Adding a doodle shows the drawing view; strokes drawn before this tap would have no
        // doodle to go into.
        doodle.getView().findViewById(R.id.tv_dooele_add_doodle_text_view).performClick();
        idle(100);
        View canvas = editor.findViewById(R.id.pv_video_edit_drawing_view);
        for (int i = 0; i < 2; i++) {
            // Two strokes, each a down, move and up: the first runs from (10, 10) to (60, 40), the
            // second from (10, 30) to (60, 60).
            touch(canvas, MotionEvent.ACTION_DOWN, 10, 10 + 20 * i);
            touch(canvas, MotionEvent.ACTION_MOVE, 60, 40 + 20 * i);
            touch(canvas, MotionEvent.ACTION_UP, 60, 40 + 20 * i);
        }
        return canvas;
    }

    @Test
    public void doodleDrawnAndConfirmedIsATimedPictureLayerAndCancelDiscards() throws Exception {
        openEditor(2);
        click(R.id.rb_doodle);
        DoodleFragment doodle = panel();
        // The doodle starts at the playhead, so seeking to 1000 ms before adding it gives the 1000
        // to 5000 ms span checked below, which ends at the 5 s end of the clips.
        editor.seekTo(1000);
        View canvas = drawDoodle(doodle);
        assertEquals(View.VISIBLE, canvas.getVisibility());
        doodle.getView().findViewById(R.id.iv_doodle_mosaic_done).performClick();
        idle(100);
        assertEquals(1, doodle.getEffects().size());
        SubtitleEffectsObject layer = doodle.getEffects().get(0);
        assertEquals(List.of(1000, 5000), List.of(layer.getTimelineStart(), layer.getTimelineEnd()));
        BitmapFactory.Options png = new BitmapFactory.Options();
        // Decoding bounds only reads the PNG's size without loading pixels; the saved picture must
        // be exactly the drawing view's size.
        png.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(layer.getPath(), png);
        assertEquals(List.of(canvas.getWidth(), canvas.getHeight()), List.of(png.outWidth, png.outHeight));
        assertTrue(layers(editor.getEditor()).contains(layer));
        ThumbNailLine line = doodle.getView().findViewById(R.id.audio_subline_view);

        // A second doodle is drawn, then cancelled: nothing of it stays.
        drawDoodle(doodle);
        // Cancel drops the second doodle: the drawing view hides and only the confirmed first
        // doodle stays.
        doodle.getView().findViewById(R.id.iv_doodle_mosaic_cancel).performClick();
        idle(100);
        assertEquals(View.GONE, canvas.getVisibility());
        assertEquals(1, doodle.getEffects().size());

        // Dragging the first doodle 500 ms to the left on the timeline moves its layer.
        int width = (int) line.getPixelsPerMs();
        float x = line.getPadding() + width * 3000f / 5000;
        touch(line, MotionEvent.ACTION_DOWN, x, 5);
        touch(line, MotionEvent.ACTION_MOVE, x - width * 500f / 5000, 5);
        touch(line, MotionEvent.ACTION_UP, x - width * 500f / 5000, 5);
        idle(100);
        assertEquals(1, doodle.getEffects().size());
        layer = doodle.getEffects().get(0);
        assertEquals(List.of(500, 4500), List.of(layer.getTimelineStart(), layer.getTimelineEnd()));
        // The editor's list is checked only after the player-state button is tapped, following the
        // drag.
        doodle.getView().findViewById(R.id.ivPlayerState).performClick();
        idle(100);
        assertTrue(layers(editor.getEditor()).contains(layer));
    }

    /** Drags the doodle strip from where it is to scroll x. */
    private static void dragStrip(View strip, int x) {
        // The scroll is changed between down and up, so the strip sees the up at its new position,
        // as at the end of a real drag.
        touch(strip, MotionEvent.ACTION_DOWN, 5, 5);
        strip.scrollTo(x, 0);
        touch(strip, MotionEvent.ACTION_UP, 5, 5);
        idle(200);
    }

    @Test
    public void doodleDeleteIsOfferedForTheDoodleWhereADragEnds() throws Exception {
        openEditor(4); // 9 s
        click(R.id.rb_doodle);
        DoodleFragment doodle = panel();
        // Doodles added at 0 ms and at 3300 ms; each spans from its start to the end of the clips,
        // so the second runs from 3300 to 9000 ms.
        for (int at : new int[] {0, 3300}) {
            editor.seekTo(at);
            drawDoodle(doodle);
            doodle.getView().findViewById(R.id.iv_doodle_mosaic_done).performClick();
            doodle.getView().findViewById(R.id.ivPlayerState).performClick(); // pause
            idle(100);
        }
        SubtitleEffectsObject second = doodle.getEffects().get(1);
        assertEquals(List.of(3300, 9000), List.of(second.getTimelineStart(), second.getTimelineEnd()));
        View strip = doodle.getView().findViewById(R.id.audio_horizontal_scrollview);
        View delete = doodle.getView().findViewById(R.id.tv_doodle_delete_text_view);
        // The int value times 4/9 is the scroll offset for 4000 ms of the 9000 ms strip; integer
        // division truncates, so 900 gives 400 px.
        int at4000 = (int) ((ThumbNailLine) doodle.getView().findViewById(R.id.audio_subline_view)).getPixelsPerMs() * 4 / 9;
        dragStrip(strip, 0);
        // With the first doodle gone, only the second (3300 to 9000 ms) lies under 4000 ms, so the
        // delete button shows there and hides again at 0 ms, where nothing is left.
        delete.performClick(); // the first doodle, the only one at 0
        idle(100);
        dragStrip(strip, at4000);
        assertEquals(View.VISIBLE, delete.getVisibility());
        dragStrip(strip, 0);
        assertEquals(View.GONE, delete.getVisibility());
        dragStrip(strip, at4000);
        delete.performClick();
        idle(100);
        assertTrue(doodle.getEffects().isEmpty());
    }

    @Test
    public void exportUnderALimitKeepsTheDoodleBeforeIt() throws Exception {
        // A 20000 ms limit exceeds the 5000 ms of clips, so the doodle, which starts at 0, lies
        // before the limit and must reach the export.
        XpkSdk.getXpksdkService().getExportConfiguration().exportVideoDuration = 20000;
        openEditor(2);
        click(R.id.rb_doodle);
        DoodleFragment doodle = panel();
        drawDoodle(doodle);
        doodle.getView().findViewById(R.id.iv_doodle_mosaic_done).performClick();
        idle(100);
        click(R.id.right); // confirm
        assertTrue(layers(export()).contains(doodle.getEffects().get(0)));
    }

    /** Taps the entry at index in one of the panel's rows (its picture carries the tap). */
    private void tapRow(int row, int index) {
        LinearLayout container = ((Fragment) panel()).getView().findViewById(row);
        // The tap goes to the thumbnail inside the row entry rather than to the entry view itself.
        container.getChildAt(index).findViewById(R.id.iv_item_thubmnail).performClick();
        idle(100);
    }

    private static List<Class<?>> kinds(List<MediaObject> list) {
        List<Class<?>> result = new ArrayList<>();
        for (MediaObject m : list) {
            // Clips and other layers are skipped, so the result has one class per transition, in
            // list order; with three clips there are two joins, hence at most two entries.
            if (m instanceof Transition) {
                result.add(m.getClass());
            }
        }
        return result;
    }

    @Test
    public void transitionsPickedForEachJoinAndForAllJoinsGoIntoTheEditorsList() throws Exception {
        openEditor(3);
        click(R.id.rb_transition);
        // Row one lists the transition styles and row two the joins; a style tap applies to
        // whichever join is selected.
        tapRow(R.id.ll_container_layout_id, 2); // overlap, for the first join (selected at start)
        assertEquals(List.of(TransitionOverlap.class), kinds(preview()));
        tapRow(R.id.ll_container_layout_id2, 3); // the second join
        tapRow(R.id.ll_container_layout_id, 5); // to the left
        // The fragment is held before confirming, and its transitions are read after the panel has
        // been confirmed.
        VideoTransitionFragment transitions = panel();
        click(R.id.right); // confirm
        assertEquals(List.of(TransitionOverlap.class, TransitionLeft.class), kinds(transitions.getTransitions()));
        assertEquals(kinds(transitions.getTransitions()), kinds(preview()));

        click(R.id.rb_transition);
        ((Fragment) panel()).getView().findViewById(R.id.transition_radom).performClick();
        click(R.id.right);
        assertEquals(2, kinds(preview()).size());
        assertEquals(kinds(preview()), kinds(layers(export())));
    }

    @Test
    public void transitionPanelOpenedAgainShowsTheFirstJoinsPick() throws Exception {
        openEditor(3);
        click(R.id.rb_transition);
        // Only the second join gets a transition the first time; the panel is then opened twice
        // more to set the first join.
        tapRow(R.id.ll_container_layout_id2, 3); // only the second join
        tapRow(R.id.ll_container_layout_id, 5); // to the left
        click(R.id.right);
        click(R.id.rb_transition);
        tapRow(R.id.ll_container_layout_id2, 1); // the first join
        tapRow(R.id.ll_container_layout_id, 2); // overlap
        click(R.id.right);
        click(R.id.rb_transition);
        LinearLayout joins = ((Fragment) panel()).getView().findViewById(R.id.ll_container_layout_id2);
        // After both joins were set in separate visits, the first join's label, read on the next
        // opening, is the show_style_item_recovery string.
        TextView first = joins.getChildAt(1).findViewById(R.id.tv_item_text);
        assertEquals(app.getString(R.string.show_style_item_recovery), first.getText().toString());
    }

    @Test
    public void transitionTabRefusesASingleClip() throws Exception {
        openEditor(1);
        click(R.id.rb_transition);
        // With one clip there is no join, so the tab shows a toast, no transition panel opens and
        // the music tab stays checked.
        assertEquals(app.getString(R.string.trans_need_two_medias), ShadowToast.getTextOfLatestToast());
        assertFalse(panel() instanceof VideoTransitionFragment);
        assertTrue(((RadioButton) editor.findViewById(R.id.rb_music)).isChecked());
    }

    /** Runs the looper while worker threads (downloads) finish, until done or 10 s have passed. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of a 50 ms sleep, which lets worker threads progress, and 50 ms of
        // looper time, which delivers what they posted, so about 10 s of wall time before the
        // assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A "more" screen the panel started for result: its list (from the local server) is shown,
     * entry 0 is picked and downloaded, and its result goes back to the editor.
     */
    private void pickMore(Class<? extends Activity> screen, int requestCode) throws Exception {
        // The panel must have started the given screen for result with the given request code; the
        // intent is then reused to build that screen.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // The editor is paused while the other screen is in front and resumed after the result, as
        // the platform would do.
        controller.pause();
        Activity more = Robolectric.buildActivity(screen, started.intent).setup().get();
        ListView list = more.findViewById(R.id.lvMoreList);
        settle(() -> list.getAdapter() != null);
        // A null view, position 0 and id 0 are enough for the list's item click handler to pick
        // the first entry.
        list.performItemClick(null, 0, 0);
        settle(more::isFinishing);
        // The result code and data the screen set before finishing are handed to the editor's
        // onActivityResult with the original request intent.
        shadowOf(editor).receiveResult(started.intent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        controller.resume();
        idle(500);
    }

    /** A local server with a list entry named name, whose caption is the file written as fileName. */
    private File serve(String name, String fileName, byte[] file) throws Exception {
        File root = folder.newFolder();
        // The server serves the fresh folder; the file and list.json are written after it starts,
        // so each fetch reads them from disk.
        server = new LocalServer(root).start();
        Files.write(new File(root, fileName).toPath(), file);
        // One list entry with code 200, the given name, a caption that is the file's full URL and
        // an icon field holding an empty string.
        Files.write(new File(root, "list.json").toPath(), ("{\"code\":200,\"data\":[{\"name\":\"" + name
                + "\",\"caption\":\"" + server.baseUrl() + "/" + fileName + "\",\"icon\":\"\"}]}").getBytes());
        // The root is returned so a caller can delete the served file and make its download fail.
        return root;
    }

    @Test
    public void moreTransitionsReturnsADownloadedOneForTheSelectedJoin() throws Exception {
        // An 8 × 8 picture made by TestMedia is served as stars.png and downloaded as the new
        // transition.
        serve("Stars", "stars.png", Files.readAllBytes(new File(TestMedia.image("apng.png", 8, 8, Color.BLUE, 0)).toPath()));
        XpkSdk.getXpksdkService().getUiConfiguration().transitionUrl = server.baseUrl() + "/list.json";
        openEditor(3);
        click(R.id.rb_transition);
        tapRow(R.id.ll_container_layout_id, 2); // overlap for the first join
        tapRow(R.id.ll_container_layout_id2, 3); // the second join
        tapRow(R.id.ll_container_layout_id, 0); // more
        // The "more" entry must start MoreTransitionActivity with request code 255; the picked
        // download comes back for the second join, which was selected.
        pickMore(MoreTransitionActivity.class, 255);
        VideoTransitionFragment transitions = panel();
        click(R.id.right);
        assertEquals(List.of(TransitionOverlap.class, TransitionApng.class), kinds(transitions.getTransitions()));

        // Opened again, the first join still shows and keeps its transition.
        click(R.id.rb_transition);
        // Selecting the first join and confirming without a style tap leaves both joins as they
        // were.
        tapRow(R.id.ll_container_layout_id2, 1);
        click(R.id.right);
        assertEquals(List.of(TransitionOverlap.class, TransitionApng.class), kinds(preview()));
    }

    private static String title(String text) {
        // The same 100 × 40 box at (240, 240) serves as the title's place and as both ends of its
        // one animation, with scale and alpha 1, so the title does not move or fade.
        String box = "\"x\":240,\"y\":240,\"w\":100,\"h\":40";
        String at = "\"scale\":1,\"alpha\":1," + box;
        return "{\"title\":\"" + text + "\",\"fontname\":\"\",\"fontsize\":20,\"begintime\":0,\"duration\":1,"
                + box + ",\"animations\":[{\"time\":1,\"start\":{" + at + "},\"end\":{" + at + "}}]}";
    }

    /**
     * A theme folder as TitleManager and the MV panel read it: a 1 s head picture with a title, a
     * 2 s screen picture effect, music, and a 1 s end picture with a title.
     */
    private static File writeTheme(File dir, String name) throws Exception {
        new File(dir, "fx").mkdirs();
        // One 40 × 30 picture is copied to both head.png and fx/f0.png; the start and end sections
        // both use head.png, which is why THEMED lists it twice.
        TestMedia.image("pic.png", 40, 30, Color.GREEN, 0);
        Files.copy(new File(TestMedia.dir(), "pic.png").toPath(), new File(dir, "head.png").toPath(), REPLACE_EXISTING);
        Files.copy(new File(TestMedia.dir(), "pic.png").toPath(), new File(dir, "fx/f0.png").toPath(), REPLACE_EXISTING);
        // The music file is 5000 ms, matching the 5 s duration given for it in the config.
        Files.copy(new File(TestMedia.wav("m.wav", 5000)).toPath(), new File(dir, "music.wav").toPath(), REPLACE_EXISTING);
        String config = "{\"theme\":\"" + name + "\","
                + "\"piantou\":{\"duration\":1,\"video\":[{\"begintime\":0,\"duration\":1,\"src\":\"head.png\",\"music\":\"\"}],"
                + "\"titles\":[" + title("Hello") + "]},"
                + "\"mid\":{\"effects\":[{\"filter\":\"screen\",\"filterType\":\"image\",\"begintime\":0,\"duration\":2,"
                + "\"path\":\"fx\",\"imageName\":\"f\",\"images\":1}]},"
                + "\"end\":{\"duration\":1,\"video\":[{\"begintime\":0,\"duration\":1,\"src\":\"head.png\",\"music\":\"\"}],"
                + "\"titles\":[" + title("Bye") + "]},"
                + "\"music\":{\"begintime\":0,\"duration\":5,\"src\":\"music.wav\"}}";
        Files.write(new File(dir, "config.json").toPath(), config.getBytes());
        return dir;
    }

    /**
     * The clips and the default soundtrack with the layers of writeTheme's theme, as the preview and
     * export hold them.
     */
    private static final List<String> THEMED = List.of("VideoObject a.mp4", "ImageObject b1.png", "AudioObject 1.wav",
            "ImageObject head.png", "ImageObject head.png", "MediaObjectGroup", "MediaObjectGroup",
            "BlendVideoObject f0.png", "AudioObject music.wav");

    private static List<String> summary(List<MediaObject> list) {
        List<String> result = new ArrayList<>();
        for (MediaObject m : list) {
            // A layer with no path shows its class name alone, as the title groups do; for others
            // the file name follows, e.g. "ImageObject head.png".
            result.add(m.getClass().getSimpleName() + (m.getPath() == null ? "" : " " + new File(m.getPath()).getName()));
        }
        return result;
    }

    /** Plays to position, pauses, and taps the title mark the theme layer put on the preview. */
    private ThemeTitleEditorFragment tapTitleAt(int position) {
        editor.seekTo(position);
        editor.play();
        idle(100);
        editor.pause();
        View marks = editor.findViewById(R.id.progressView);
        // The progress view's private mark bounds and visibility flag are read so the touch can
        // land at the centre of the mark.
        Rect mark = ReflectionHelpers.getField(marks, "hintBounds");
        assertTrue(ReflectionHelpers.<Boolean>getField(marks, "showHint"));
        touch(marks, MotionEvent.ACTION_DOWN, mark.centerX(), mark.centerY());
        touch(marks, MotionEvent.ACTION_UP, mark.centerX(), mark.centerY());
        idle(300);
        // The title editor lives in the support fragment manager's top-level container, apart from
        // the panel container used by panel().
        return (ThemeTitleEditorFragment) editor.getSupportFragmentManager().findFragmentById(R.id.flTopLevelContainer);
    }

    @Test
    public void themePickedGoesIntoPreviewAndExportAndItsTitleCanBeEdited() throws Exception {
        writeTheme(new File(PathUtils.getThemePath(), "love"), "Love");
        openEditor(2);
        click(R.id.rb_theme);
        LinearLayout row = ((Fragment) panel()).getView().findViewById(R.id.ll_container_layout_id);
        // The theme row fills in asynchronously; with one installed theme it holds three entries,
        // and entry 2 is the theme.
        settle(() -> row.getChildCount() == 3);
        tapRow(R.id.ll_container_layout_id, 2);
        assertEquals(THEMED, summary(preview()));
        tapRow(R.id.ll_container_layout_id, 1); // no theme
        assertEquals(THEMED.subList(0, 3), summary(preview()));
        tapRow(R.id.ll_container_layout_id, 2);

        // A pick locks the track; the theme tab, opened again, shows the titles' marks.
        click(R.id.rb_music);
        click(R.id.rb_theme);
        // 500 ms lies inside the 1 s head, where the "Hello" title is shown.
        ThemeTitleEditorFragment title = tapTitleAt(500);
        EditText text = title.getView().findViewById(R.id.etThemeTitle);
        assertEquals("Hello", text.getText().toString());
        ThemeTitles.TitleInfo info = ReflectionHelpers.getField(title, "titleInfo");
        String before = info.getPath();
        text.setText("Hi");
        click(R.id.right);
        // Confirming pops the title editor; the title is changed, its picture is written to a new
        // path, and the old file is removed.
        assertEquals(0, editor.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Hi", info.getTitle());
        assertTrue(new File(info.getPath()).exists());
        assertFalse(info.getPath().equals(before) || new File(before).exists());
        List<String> titles = new ArrayList<>();
        for (MediaObject m : preview()) {
            if (m instanceof MediaObjectGroup) {
                // Each title group's first child is the title picture, so the edited title's new
                // path must be among them.
                titles.add(ReflectionHelpers.<List<MediaObject>>getField(m, "children").get(0).getPath());
            }
        }
        assertTrue(titles.contains(info.getPath()));

        // The end title is timed back from the end, where the 1 s end picture comes after it.
        title = tapTitleAt(editor.getPlaybackDuration() - 1500);
        assertEquals("Bye", ((EditText) title.getView().findViewById(R.id.etThemeTitle)).getText().toString());
        editor.onBackPressed();
        click(R.id.rb_music); // leaving the tab takes the mark away
        assertFalse(ReflectionHelpers.<Boolean>getField(editor.findViewById(R.id.progressView), "showHint"));

        assertEquals(THEMED, summary(layers(export())));
    }

    /** The theme folder written by writeTheme, zipped under the folder name top. */
    private byte[] zippedTheme(String top, String name) throws Exception {
        File dir = writeTheme(new File(folder.newFolder(), top), name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip stream writes its central directory, so the bytes are taken only after
        // the try block ends.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String file : List.of("config.json", "head.png", "fx/f0.png", "music.wav")) {
                // Entries sit under the top folder name, with fx/f0.png keeping its subfolder, so
                // the archive unpacks into a single theme folder.
                zip.putNextEntry(new ZipEntry(top + "/" + file));
                zip.write(Files.readAllBytes(new File(dir, file).toPath()));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void moreThemesReturnsADownloadedThemeToTheList() throws Exception {
        serve("Party", "party.zip", zippedTheme("fashion", "Party"));
        XpkSdk.getXpksdkService().getUiConfiguration().themeUrl = server.baseUrl() + "/list.json";
        openEditor(2);
        click(R.id.rb_theme);
        LinearLayout row = ((Fragment) panel()).getView().findViewById(R.id.ll_container_layout_id);
        // Before the download the row has two entries, the "more" entry at 0 and no theme; the
        // downloaded theme becomes a third, shown as selected.
        settle(() -> row.getChildCount() == 2);
        tapRow(R.id.ll_container_layout_id, 0);
        // The "more" entry must start MoreThemeActivity with request code 156.
        pickMore(MoreThemeActivity.class, 156);
        settle(() -> row.getChildCount() == 3);
        View party = row.getChildAt(2);
        assertEquals("Party", ((TextView) party.findViewById(R.id.tv_item_text)).getText().toString());
        assertEquals(View.VISIBLE, party.findViewById(R.id.iv_item_selected).getVisibility());
        tapRow(R.id.ll_container_layout_id, 2);
        assertTrue(summary(preview()).contains("ImageObject head.png"));
    }

    @Test
    public void mvPickedFromTheListGoesIntoPreviewAndExport() throws Exception {
        serve("Dance", "dance.zip", zippedTheme("dance", "Dance"));
        UIConfiguration ui = XpkSdk.getXpksdkService().getUiConfiguration();
        ui.enableMV = true;
        ui.mvUrl = server.baseUrl() + "/list.json";
        openEditor(2);
        MvFragment mv = panel();
        LinearLayout row = mv.getView().findViewById(R.id.llfiltersContainer);
        // The MV row holds entry 0 for no MV and entry 1 for the served one; the first pick
        // downloads it, so settle waits until theme layers reach the preview.
        settle(() -> row.getChildCount() == 2);
        row.getChildAt(1).performClick();
        settle(() -> preview().size() > 3);
        assertEquals(THEMED, summary(preview()));
        row.getChildAt(0).performClick(); // no MV
        idle(100);
        assertEquals(THEMED.subList(0, 3), summary(preview()));
        // The MV is already downloaded, so picking it again needs only a short idle.
        row.getChildAt(1).performClick();
        idle(100);
        assertEquals(THEMED, summary(preview()));
        editor.play();
        idle(100);
        // 5 s of clips, a head and an end of 2 s each: a 1 s picture and 1 s of titles.
        assertEquals(9000, editor.getPlaybackDuration());
        EnhanceVideoEditor export = export();
        assertEquals(THEMED, summary(layers(export)));
        assertEquals(9000, export.getDuration());
    }

    @Test
    public void moreScreenReportsAListOrDownloadFailureAndStays() throws Exception {
        // The served file is deleted after writing, so the list loads but the entry's download URL
        // finds nothing.
        new File(serve("Gone", "missing.png", new byte[1]), "missing.png").delete();
        UIConfiguration ui = XpkSdk.getXpksdkService().getUiConfiguration();
        // nothing.json is never written, so the list request itself fails and the screen shows
        // more_list_failed.
        ui.transitionUrl = server.baseUrl() + "/nothing.json";
        Activity more = Robolectric.buildActivity(MoreTransitionActivity.class).setup().get();
        TextView status = more.findViewById(R.id.tvMoreStatus);
        settle(() -> app.getString(R.string.more_list_failed).contentEquals(status.getText()));

        ui.transitionUrl = server.baseUrl() + "/list.json";
        more = Robolectric.buildActivity(MoreTransitionActivity.class).setup().get();
        ListView list = more.findViewById(R.id.lvMoreList);
        settle(() -> list.getAdapter() != null);
        list.performItemClick(null, 0, 0);
        TextView status2 = more.findViewById(R.id.tvMoreStatus);
        settle(() -> app.getString(R.string.more_download_failed).contentEquals(status2.getText()));
        // A failed download leaves the screen open and registers no transition.
        assertFalse(more.isFinishing());
        assertTrue(ApngTransitionRegistry.getInstance().getList().isEmpty());
    }
}
