/*
 * Exercises the editor's subtitle (word) and special-effect tabs against a LocalServer that serves
 * a temporary folder. Each test first writes the served files with style, write and zip, then
 * opens the editor on a generated 10 s clip. It drives the UI with clicks, checks and synthetic
 * touches, and reads results back through the controllers' fields, EditorTimeline's lists and the
 * shadowed editor's sources. Downloads run off the main thread, so waitFor interleaves simulated
 * looper time with real sleeps. setUp must run first because every served URL is built from
 * server.baseUrl(), and tearDown clears styleUrl and fontUrl, which belong to the shared SDK
 * configuration.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.rd.standin.MediaFile;
import com.rd.stubs.server.LocalServer;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.Utils.FileUtils2;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.adapter.StyleAdapter;
import com.rd.xpkuisdk.database.SpecialManager;
import com.rd.xpkuisdk.manager.TrackManager;
import com.rd.xpkuisdk.model.ClipInfo;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.ui.TextStickerView;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The editor's subtitle and special-effect tabs, with styles from the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleSpecialTest {
    /**
     * A new folder per test, removed afterwards; it holds the served files and the clip written by
     * open.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Serves the files in served over HTTP; started in setUp, stopped in tearDown.
     */
    private LocalServer server;
    private File served;
    /**
     * The editor opened by open; click and check look up their views in it.
     */
    private VideoEditActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No host callback is needed for these tabs.
        XpkSdk.init(app, "custom", "developer", "app", app.getCacheDir().getPath(), false, null, null);
        served = tmp.newFolder("served");
        server = new LocalServer(served).start();
        // The editor fetches its style list from this URL; style(...) writes the style.json it
        // points at.
        XpkSdk.getXpksdkService().getUiConfiguration().styleUrl = server.baseUrl() + "/style.json";
    }

    @After
    public void tearDown() {
        server.stop();
        XpkSdk.getXpksdkService().getUiConfiguration().styleUrl = null;
        XpkSdk.getXpksdkService().getUiConfiguration().fontUrl = null;
    }

    @Test
    public void addSubtitles() throws Exception {
        style("s1");
        // The font list names one font, served from the same folder. The font grid below is
        // expected to hold two items, with the served font at index 1.
        write("fonts.json", "{\"code\":200,\"data\":[{\"name\":\"kai\",\"caption\":\"" + server.baseUrl() + "/kai.ttf\"}]}");
        write("kai.ttf", "font");
        XpkSdk.getXpksdkService().getUiConfiguration().fontUrl = server.baseUrl() + "/fonts.json";
        open(10000);
        activity.findViewById(R.id.rb_word).performClick();
        SubtitleController sc = ReflectionHelpers.getField(activity, "subtitleController");
        GridView styles = activity.findViewById(R.id.special_style_gridview);
        // The style list arrives from the server in the background, so the test waits until the
        // grid shows the one style.
        waitFor(() -> styles.getAdapter().getCount() == 1);

        // First word at 0: the style downloads, then text, colour, font, move and turn/scale.
        click(R.id.add_subtitle);
        // The sticker exists once currentPlayer is set and attached to a parent; the style
        // download happens before that.
        waitFor(() -> sc.currentPlayer != null && sc.currentPlayer.getParent() != null);
        TextStickerView sticker = sc.currentPlayer;
        check(R.id.sub_text);
        ((EditText) activity.findViewById(R.id.subtitle_text)).setText("First");
        check(R.id.sub_color);
        View picker = activity.findViewById(R.id.subtitle_color_picker);
        // A release at 3.5/8 of the picker's width picks a colour. The colour picked there is what
        // first.getTextColor() is checked against later.
        touch(picker, MotionEvent.ACTION_UP, picker.getWidth() * 3.5f / 8, 1);
        check(R.id.sub_ttf);
        GridView fonts = activity.findViewById(R.id.subtitle_ttf_gridview);
        waitFor(() -> fonts.getAdapter() != null && fonts.getAdapter().getCount() == 2 && fonts.getChildCount() == 2);
        fonts.performItemClick(fonts.getChildAt(1), 1, 1);
        // Picking the font is asynchronous; the sticker's font path ends in kai.ttf once the font
        // file has arrived.
        waitFor(() -> sticker.getFontPath() != null && sticker.getFontPath().endsWith("kai.ttf"));
        // The centre is copied so that the later comparison uses the value from before the drag.
        Point center = new Point(sticker.getCenter());
        float cx = sticker.getWidth() / 2f, cy = sticker.getHeight() / 2f;
        // A drag from the middle by (20, 10) must move the centre by exactly the same amount.
        touch(sticker, MotionEvent.ACTION_DOWN, cx, cy);
        touch(sticker, MotionEvent.ACTION_MOVE, cx + 20, cy + 10);
        touch(sticker, MotionEvent.ACTION_UP, cx + 20, cy + 10);
        assertEquals(new Point(center.x + 20, center.y + 10), sticker.getCenter());
        // A drag that starts 12 px inside the bottom-right corner is expected to both turn and
        // scale the sticker.
        float corner = sticker.getWidth() - 12, bottom = sticker.getHeight() - 12;
        touch(sticker, MotionEvent.ACTION_DOWN, corner, bottom);
        touch(sticker, MotionEvent.ACTION_MOVE, corner + 10, bottom + 30);
        touch(sticker, MotionEvent.ACTION_UP, corner + 10, bottom + 30);
        assertTrue(sticker.getStickerRotation() != 0 && sticker.getScale() != 1);
        // Save plays from the word's start; "sure" ends the word at the playhead.
        click(R.id.save_special);
        // After 1500 ms of playback, the next add press ends the word. The 200 ms idle inside each
        // click is why the end is allowed up to 2000 ms.
        idle(1500);
        click(R.id.add_subtitle);
        WordInfo first = sc.wordList.get(0);
        assertEquals("First", first.getText());
        assertEquals(0xffe53935, first.getTextColor());
        assertTrue(first.getFontPath().endsWith("kai.ttf"));
        assertTrue(first.getRotateAngle() != 0);
        assertTrue(first.getEnd() >= 1500 && first.getEnd() < 2000);

        // Second word after dragging the timeline on past the first.
        TimelineHorizontalScrollView line = activity.findViewById(R.id.priview_subtitle_line);
        // Dragging the timeline 100 px to the left moves the playhead more than a second past the
        // first word's end.
        touch(line, MotionEvent.ACTION_DOWN, 200, 30);
        touch(line, MotionEvent.ACTION_MOVE, 150, 30);
        touch(line, MotionEvent.ACTION_MOVE, 100, 30);
        touch(line, MotionEvent.ACTION_UP, 100, 30);
        idle(500);
        int at = line.getPosition();
        assertTrue(at > first.getEnd() + 1000);
        click(R.id.add_subtitle);
        waitFor(() -> sc.currentPlayer != null && sc.currentPlayer.getParent() != null);
        check(R.id.sub_text);
        ((EditText) activity.findViewById(R.id.subtitle_text)).setText("Second");
        check(R.id.sp_size);
        idle(300);
        // Dragging the size timeline to the left must enlarge the sticker; the growth is kept in
        // scale.
        View size = activity.findViewById(R.id.timeline_size);
        float scale = sc.currentPlayer.getScale();
        touch(size, MotionEvent.ACTION_DOWN, 200, 30);
        touch(size, MotionEvent.ACTION_MOVE, 150, 30);
        touch(size, MotionEvent.ACTION_MOVE, 100, 30);
        touch(size, MotionEvent.ACTION_UP, 100, 30);
        scale = sc.currentPlayer.getScale() - scale;
        click(R.id.save_special);
        idle(1000);
        click(R.id.add_subtitle);
        WordInfo second = sc.wordList.get(1);
        // The second word starts exactly where the playhead stood when add was pressed.
        assertEquals(at, second.getStart());
        assertTrue(second.getEnd() >= at + 1000 && second.getScale() > 1 && scale > 0);

        // Confirm: one subtitle picture per word at its times, and the preview plays them.
        click(R.id.right);
        // After confirming, both words become subtitle objects; the test waits until both are at
        // the playhead list.
        waitFor(() -> EditorTimeline.getInstance().getSubtitlesAtPlayhead().size() == 2);
        idle(500);
        ArrayList<SubtitleEffectsObject> subs = EditorTimeline.getInstance().getSubtitlesAtPlayhead();
        // The preview's shadow keeps the objects it was given to play in a field named sources.
        List<?> played = ReflectionHelpers.getField(Shadow.extract(activity.getEditor()), "sources");
        for (WordInfo word : new WordInfo[]{first, second}) {
            SubtitleEffectsObject sub = word.getEffects().get(0);
            assertTrue(subs.contains(sub) && played.contains(sub));
            assertEquals(word.getStart(), sub.getTimelineStart());
            assertEquals(word.getEnd(), sub.getTimelineEnd());
            // Each subtitle's picture must be a decodable image file, not just a path.
            assertTrue(BitmapFactory.decodeFile(sub.getPath()).getWidth() > 0);
        }

        // Editing the first word again and then cancelling all changes leaves both as they were.
        click(R.id.rb_word);
        idle(500);
        click(R.id.add_subtitle);
        waitFor(() -> sc.currentPlayer != null && sc.currentPlayer.getParent() != null);
        check(R.id.sub_text);
        ((EditText) activity.findViewById(R.id.subtitle_text)).setText("Changed");
        click(R.id.save_special);
        assertEquals("Changed", sc.wordList.get(0).getText());
        // Back brings up a dialog, and its positive button discards the edits. The rebuilt
        // subtitles are new objects, which is why the old first one must be gone while the words
        // keep their old text and end.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !sc.isActive() && EditorTimeline.getInstance().getSubtitlesAtPlayhead().size() == 2
                && !EditorTimeline.getInstance().getSubtitlesAtPlayhead().contains(subs.get(0)));
        idle(500);
        assertEquals("First", EditorTimeline.getInstance().getWords().get(0).getText());
        assertEquals(first.getEnd(), EditorTimeline.getInstance().getWords().get(0).getEnd());

        // The export takes them too.
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 100000, 100000, 100000);
        // Space is registered for the app's external files folder just above, then right starts
        // the export. The exporter's shadow must be given every subtitle currently at the
        // playhead.
        activity.findViewById(R.id.right).performClick();
        List<?> exported = ReflectionHelpers.getField(Shadow.extract(ReflectionHelpers.getField(activity, "exporter")), "sources");
        assertTrue(exported.containsAll(EditorTimeline.getInstance().getSubtitlesAtPlayhead()));
    }

    @Test
    public void addSpecialEffect() throws Exception {
        style("s1");
        open(10000);
        click(R.id.rb_special);
        SpecialHandler sh = ReflectionHelpers.getField(activity, "specialController");
        View root = activity.findViewById(R.id.edit_video_special_layout);
        GridView styles = root.findViewById(R.id.special_style_gridview);
        waitFor(() -> styles.getAdapter().getCount() == 1);

        // The first add downloads the style (the editor hears it start and end), then plays on.
        click(root, R.id.add_subtitle);
        waitFor(() -> sh.currentPlayer != null && sh.currentPlayer.getParent() != null);
        // The editor hears one broadcast with true when the download starts and one with false
        // when it ends, in that order.
        assertEquals(List.of(true, false), downloading());
        click(root, R.id.save_special);
        idle(1500);
        click(root, R.id.add_subtitle);
        WordInfo word = sh.wordList.get(0);
        int end = (int) word.getEnd();
        // The effect starts at 0 and, after 1500 ms of playback, ends at the playhead.
        assertTrue(word.getStart() == 0 && end >= 1500);

        // Drag its end on by about a second.
        ThumbNailLine thumbs = root.findViewById(R.id.subline_view);
        // The word's thumb spans bounds[0] to bounds[1] in pixels, so pixels per second = width *
        // 1000 / end. For example, 0..300 px for 1500 ms gives 200 px. Dragging the right edge by
        // that much adds about 1000 ms, within 50 ms.
        int[] bounds = thumbs.getThumbBounds(word.getId());
        float second = (bounds[1] - bounds[0]) * 1000f / end;
        touch(thumbs, MotionEvent.ACTION_DOWN, bounds[1], 10);
        touch(thumbs, MotionEvent.ACTION_MOVE, bounds[1] + second / 2, 10);
        touch(thumbs, MotionEvent.ACTION_MOVE, bounds[1] + second, 10);
        touch(thumbs, MotionEvent.ACTION_UP, bounds[1] + second, 10);
        assertTrue(Math.abs(word.getEnd() - end - 1000) < 50);
        end = (int) word.getEnd();

        // Confirm: the style's two frames take turns every 100 ms over the range, in the preview.
        click(R.id.right);
        waitFor(() -> EditorTimeline.getInstance().getEffectsAtPlayhead().size() == 1);
        idle(500);
        List<?> played = ReflectionHelpers.getField(Shadow.extract(activity.getEditor()), "sources");
        ArrayList<SubtitleEffectsObject> frames = EditorTimeline.getInstance().getEffectsAtPlayhead().get(0).getEffects();
        // One frame per started 100 ms: ceil(end / 100), so an end of 2550 gives 26 frames.
        assertEquals((end + 99) / 100, frames.size());
        Set<Integer> starts = new HashSet<>();
        for (SubtitleEffectsObject frame : frames) {
            int at = frame.getTimelineStart();
            starts.add(at);
            assertTrue(at % 100 == 0 && at < end && played.contains(frame));
            // Starts at multiples of 200 use the path containing j_0 and the others use j_1, so
            // the two frames alternate.
            assertTrue(frame.getPath().contains(at % 200 == 0 ? "j_0" : "j_1"));
        }
        // No two frames may share a start time.
        assertEquals(frames.size(), starts.size());
        assertTrue(BitmapFactory.decodeFile(frames.get(1).getPath()).getWidth() > 0);

        // Delete it: back in the tab the playhead is on it.
        click(R.id.rb_special);
        idle(500);
        // The delete button removes the effect the playhead is on; right then confirms the
        // removal.
        click(root, R.id.subtitle_del_item);
        click(R.id.right);
        waitFor(() -> EditorTimeline.getInstance().getEffectsAtPlayhead().isEmpty() && !sh.isActive());
        assertTrue(EditorTimeline.getInstance().getSecondaryWords().isEmpty());
    }

    @Test
    public void threeSegmentStyleRepeatsItsMiddleAndEndsOnItsTail() throws Exception {
        // Three segments: the frame at 0 takes the first, the last 100 ms takes the third, and
        // every frame in between repeats the second.
        style("s1", "\"frames\":[{\"time\":0,\"pic\":\"a.png\"},{\"time\":100,\"pic\":\"b.png\"},"
                + "{\"time\":200,\"pic\":\"a.png\"}],\"segments\":[[0,100],[100,200],[200,300]]");
        List<SubtitleEffectsObject> frames = addEffectAndApply();
        int end = (int) EditorTimeline.getInstance().getSecondaryWords().get(0).getEnd();
        assertEquals((end + 99) / 100, frames.size());
        for (SubtitleEffectsObject frame : frames) {
            int at = frame.getTimelineStart();
            // The first frame's path must contain j_m_0_, the frame at end - 100 must contain
            // j_2begin, and all others must contain j_1begin.
            String part = at == 0 ? "j_m_0_" : at == end - 100 ? "j_2begin" : "j_1begin";
            assertTrue(at + " " + frame.getPath(), frame.getPath().contains(part));
        }
    }

    @Test
    public void keptStyleIsReadFromItsFolderUntilItsVersionChanges() throws Exception {
        style("s1");
        // An earlier session downloaded s1: its folder and its stored row.
        ClipInfo kept = new ClipInfo();
        kept.name = "s1";
        // The stored id is the name's hashCode, the same id findStyle is later asked for.
        kept.id = "s1".hashCode();
        kept.caption = server.baseUrl() + "/s1.zip";
        kept.timestamp = 1;
        kept.downloaded = true;
        // Unzips the served zip into the style folder, as a finished download would, and keeps
        // that folder as localPath.
        kept.localPath = FileUtils2.unzip(new File(served, "s1.zip").getPath(), PathUtils.getStylePath());
        SpecialManager.getInstance().saveStyles(new ArrayList<>(List.of(kept)));
        open(10000);
        click(R.id.rb_special);
        GridView grid = activity.findViewById(R.id.edit_video_special_layout).findViewById(R.id.special_style_gridview);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        ClipInfo style = ((StyleAdapter) grid.getAdapter()).getStyle(0);
        assertTrue(style.downloaded);
        assertEquals(2, style.frames.size());
        assertEquals("Hello", style.getMediaSize().getText());
        // TrackManager must hand back the same object the grid shows, not a copy.
        assertTrue(TrackManager.getInstance().findStyle(kept.id) == style);

        // The server lists a new version: it is to be downloaded again, and so it is stored.
        activity.onBackPressed();
        idle(500);
        write("style.json", new String(Files.readAllBytes(new File(served, "style.json").toPath()), StandardCharsets.UTF_8)
                .replace("\"timeunix\":1", "\"timeunix\":2"));
        click(R.id.rb_special);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertFalse(((StyleAdapter) grid.getAdapter()).getStyle(0).downloaded);
        ClipInfo stored = SpecialManager.getInstance().getAllStyles().get(0);
        assertTrue(stored.timestamp == 2 && !stored.downloaded);
    }

    @Test
    public void addIsRefusedOfflineNearTheEndAndWithABrokenStyle() throws Exception {
        style("s1");
        // The style list stays valid but its zip holds no zip data.
        write("s1.zip", "not a zip");
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network info the app counts as offline; the old info is kept to go back
        // online later.
        shadowOf(network).setActiveNetworkInfo(null);
        open(10000);
        click(R.id.rb_special);
        SpecialHandler sh = ReflectionHelpers.getField(activity, "specialController");
        View root = activity.findViewById(R.id.edit_video_special_layout);
        GridView grid = root.findViewById(R.id.special_style_gridview);
        idle(500);
        // Offline the grid stays empty and add only asks to check the network.
        assertEquals(0, grid.getAdapter().getCount());
        click(root, R.id.add_subtitle);
        assertEquals(activity.getString(R.string.please_check_network), ShadowToast.getTextOfLatestToast());
        assertTrue(sh.wordList.isEmpty() && sh.currentPlayer == null);

        // Online again the next add loads the list.
        shadowOf(network).setActiveNetworkInfo(online);
        click(root, R.id.add_subtitle);
        waitFor(() -> grid.getAdapter().getCount() == 1);

        // Too close to the end: refused.
        TimelineHorizontalScrollView line = root.findViewById(R.id.priview_subtitle_line);
        // Scrolling to the full width of the timeline's child puts the playhead past 9500 ms of
        // the 10000 ms clip.
        line.scrollToPosition(line.getChildAt(0).getWidth(), false);
        idle(200);
        assertTrue(line.getPosition() > 9500);
        click(root, R.id.add_subtitle);
        assertEquals(activity.getString(R.string.addspecial_video_between_failed), ShadowToast.getTextOfLatestToast());
        // The add button's label stays at "add special", showing that no effect was started.
        assertEquals(activity.getString(R.string.add_special), ((TextView) root.findViewById(R.id.tv_add_subtitle)).getText());

        // At the start the style is fetched, but its zip holds no style: it stays to be downloaded
        // and no sticker appears.
        line.scrollToPosition(0, false);
        click(root, R.id.add_subtitle);
        idle(300);
        // The download is reported as started and ended, yet the zip has no style in it.
        waitFor(() -> downloading().equals(List.of(true, false)));
        idle(300);
        assertFalse(((StyleAdapter) grid.getAdapter()).getStyle(0).downloaded);
        assertTrue(sh.currentPlayer == null || sh.currentPlayer.getParent() == null);
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // No special_downLoaded broadcast may have gone out for the broken zip.
            assertFalse("special_downLoaded".equals(sent.getAction()));
        }
    }

    /**
     * Adds a special effect at the start with the one style, plays it about 1.5 s, ends it there and
     * confirms; gives the effect's frames.
     */
    private List<SubtitleEffectsObject> addEffectAndApply() throws Exception {
        // Plays about 1500 ms before the next add ends the effect, then waits until the applied
        // effect has frames.
        open(10000);
        click(R.id.rb_special);
        SpecialHandler sh = ReflectionHelpers.getField(activity, "specialController");
        View root = activity.findViewById(R.id.edit_video_special_layout);
        GridView styles = root.findViewById(R.id.special_style_gridview);
        waitFor(() -> styles.getAdapter().getCount() == 1);
        click(root, R.id.add_subtitle);
        waitFor(() -> sh.currentPlayer != null && sh.currentPlayer.getParent() != null
                && downloading().equals(List.of(true, false)));
        click(root, R.id.save_special);
        idle(1500);
        click(root, R.id.add_subtitle);
        click(R.id.right);
        waitFor(() -> EditorTimeline.getInstance().getEffectsAtPlayhead().size() == 1
                && !EditorTimeline.getInstance().getEffectsAtPlayhead().get(0).getEffects().isEmpty());
        return EditorTimeline.getInstance().getEffectsAtPlayhead().get(0).getEffects();
    }

    private void open(int durationMs) throws IOException {
        // TemporaryFolder.newFile throws if clip.mp4 already exists, so open can run only once per
        // test.
        File clip = tmp.newFile("clip.mp4");
        MediaFile.writeMp4(clip, durationMs, 320, 180, false);
        ArrayList<MediaObject> media = new ArrayList<>();
        media.add(EnhanceVideoEditor.createMediaObject(clip.getPath()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class);
        // The editor reads its media from this extra, so it is built straight from this intent
        // without a host activity.
        intent.putExtra("extra_media_list", media);
        ActivityController<VideoEditActivity> controller = Robolectric.buildActivity(VideoEditActivity.class, intent);
        activity = controller.setup().get();
        idle(500);
    }

    /**
     * A style zip (folder name with config.json and two frames) and the list naming it, with the
     * icon pack, in the served folder.
     */
    private void style(String name) throws IOException {
        // The default style has two frames, a.png at 0 and b.png at 100 ms.
        style(name, "\"frames\":[{\"time\":0,\"pic\":\"a.png\"},{\"time\":100,\"pic\":\"b.png\"}]");
    }

    /** As style(name), with the frames (and segments) given as config.json members. */
    private void style(String name, String frames) throws IOException {
        // config.json takes the style name, the given frames members and a text block whose text,
        // "Hello", is what the style's media size reports.
        String config = "{\"styleName\":\"" + name + "\"," + frames
                + ",\"text\":{\"id\":1,\"text\":\"Hello\",\"color\":\"#FFFFFF\"}}";
        // Entries sit under a folder named after the style; the two frames are solid red and solid
        // green PNGs.
        zip(name + ".zip", name + "/config.json", config.getBytes(StandardCharsets.UTF_8),
                name + "/a.png", png(0xffff0000), name + "/b.png", png(0xff00ff00));
        zip("icons.zip", "icon/" + name + ".png", png(0xff0000ff));
        String base = server.baseUrl();
        // The list has one style, pointing at the zip and carrying timeunix 1, and an icon pack
        // entry pointing at icons.zip.
        write("style.json", "{\"code\":200,\"data\":[{\"name\":\"" + name + "\",\"caption\":\"" + base + "/" + name
                + ".zip\",\"timeunix\":1}],\"icon\":{\"name\":\"icons\",\"caption\":\"" + base
                + "/icons.zip\",\"timeunix\":\"1\"}}");
    }

    private static byte[] png(int color) {
        // An 80x40 PNG of one solid colour.
        Bitmap b = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void zip(String file, Object... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(served, file)))) {
            // Entries come in pairs of name and bytes; an odd count would leave a name without
            // data and fail on entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
                out.closeEntry();
            }
        }
    }

    private void write(String file, String text) throws IOException {
        // Overwrites any earlier file of that name, which is how tests change what the server
        // returns.
        try (FileOutputStream out = new FileOutputStream(new File(served, file))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** What the "action_show_right_btn" broadcasts said so far: true when a download starts, false when all ended. */
    private static List<Boolean> downloading() {
        // Reads every broadcast the application has sent since the test began, in sending order,
        // so earlier downloads stay in the list.
        List<Boolean> said = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("action_show_right_btn".equals(sent.getAction())) {
                said.add(sent.getBooleanExtra("item_is_downloading", false));
            }
        }
        return said;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Each click gives the main looper 200 ms of simulated time to react.
        idle(200);
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(200);
    }

    private void check(int id) {
        ((CompoundButton) activity.findViewById(id)).setChecked(true);
        idle(100);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, and the event carries no meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle(20);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until done holds (background work such as downloads runs meanwhile). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds: 10 s of simulated looper time and about 5 s of real sleep for
        // background threads. If the condition still fails after that, the assertion below fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
