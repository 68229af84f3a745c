/*
 * Tests the part-edit screen EditPreviewActivity end to end under Robolectric. Helpers write real
 * clips with TestMedia and open the screen with the extras the editor sends. A menu button then
 * starts a sub-screen (sort, crop, vertical crop, speed, text picture or transition), which is
 * built from the started intent and driven with clicks, touches and drags. Its result is handed
 * back, and confirm reads the media, entry and join lists the editor gets. Each test runs open,
 * sub, actions, back, confirm, because back needs the request kept by sub. Main-looper time is
 * advanced by hand with idle.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.TestMedia;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.AddItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;

/**
 * Part edit: the editor hands its clips to EditPreviewActivity, a sub-screen changes one,
 * and the editor gets the edited lists back.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPreviewActivityTest {
    /**
     * The part-edit screen under test; each call to open replaces it.
     */
    EditPreviewActivity preview;
    /**
     * The clips handed to part edit, in order; clip appends to it.
     */
    final ArrayList<MediaObject> clips = new ArrayList<>();
    /**
     * Entries for a test that passes its own; most tests pass null instead.
     */
    final ArrayList<VideoOb> entries = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs before each test so the screens find the SDK initialised.
        XpkSdk.init(RuntimeEnvironment.getApplication(), "custom", "developer", "app",
                RuntimeEnvironment.getApplication().getCacheDir().getPath(), false, null, null);
    }

    static void idle(int ms) {
        // Moves the main looper's clock forward by ms and runs the tasks due in that time, so
        // delays and animations in the screens complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A clip of a file the test writes: a video when duration is over 0, else a picture. */
    MediaObject clip(String name, int duration) throws Exception {
        // A duration of 0 gives a 320 x 240 green picture; otherwise it gives a 320 x 240 video
        // without sound of that length.
        MediaObject media = EnhanceVideoEditor.createMediaObject(duration > 0
                ? TestMedia.mp4(name, duration, 320, 240, false) : TestMedia.image(name, 320, 240, Color.GREEN, 0));
        clips.add(media);
        return media;
    }

    static VideoOb entry(MediaObject media, int isExtPic, ExtPicInfo info) {
        // The clip's start and end fill all three range pairs, with speed 1F and a last argument
        // of 0.
        return new VideoOb(media.getClipStart(), media.getClipEnd(), media.getClipStart(), media.getClipEnd(),
                media.getClipStart(), media.getClipEnd(), media, 1F, isExtPic, info, 0);
    }

    /** Opens part edit with the extras the editor sends (entries null when it has none). */
    void open(ArrayList<VideoOb> videoObs) {
        // One AddItem for each clip, the same number the confirm checks expect back.
        ArrayList<AddItem> addItems = new ArrayList<>();
        for (int i = 0; i < clips.size(); i++) {
            addItems.add(new AddItem());
        }
        Intent intent = new Intent().putExtra("extra_additem_list", addItems)
                .putExtra("extra_media_list", new ArrayList<>(clips)).putExtra("extra_media_proportion", 0f)
                .putExtra("extra_mediaob_list", videoObs).putExtra("edit_proportion_status", 0)
                .putExtra("xpk_all_media_mute", false);
        // setup runs create, start and resume, so the views exist before the test clicks them.
        preview = Robolectric.buildActivity(EditPreviewActivity.class, intent).setup().get();
    }

    void select(int clip) {
        ((ViewGroup) preview.findViewById(R.id.llEditPreviewClips)).getChildAt(clip)
                .findViewById(R.id.iv_item_thubmnail).performClick();
    }

    /** Presses the menu button and starts the screen it asks for. */
    <T extends Activity> T sub(int button, Class<T> screen) {
        preview.findViewById(button).performClick();
        // Kept in started so back can return the result against this same request.
        started = shadowOf(preview).getNextStartedActivityForResult();
        // Checks that the button started the screen the test expects.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // Built from the very intent part edit sent, with window focus given; the 500 ms idle lets
        // it settle.
        T activity = Robolectric.buildActivity(screen, started.intent).setup().windowFocusChanged(true).get();
        idle(500);
        return activity;
    }

    ShadowActivity.IntentForResult started;

    /** Hands the sub-screen's result back to part edit. */
    void back(Activity screen) {
        // Lets the screen's finish run, then checks that it is finishing before its code and
        // intent are passed back.
        idle(500);
        assertTrue(screen.isFinishing());
        // Passes the stored request intent so the result is matched to the pending request.
        shadowOf(preview).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Confirms part edit; the editor's result. */
    Intent confirm() {
        preview.findViewById(R.id.btnEditPreviewSure).performClick();
        // Confirm must finish with RESULT_OK, and its intent carries the three lists.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        return shadowOf(preview).getResultIntent();
    }

    @Test
    public void textPictureEditedAgainReachesEditorAndCancelKeepsNothing() throws Exception {
        MediaObject picture = clip("text.png", 0);
        clip("clip.mp4", 3000);
        // Made with the text Old; the side it holds is expected as 2 after the edit.
        ExtPicInfo info = new ExtPicInfo(Color.BLACK, Color.WHITE, "Old", "", 2, 0, 23, 0);
        // Marked with 1 and given its info, so the text button edits this picture.
        entries.add(entry(picture, 1, info));
        entries.add(entry(clips.get(1), 0, null));
        open(entries);

        ExtPhotoActivity edit = sub(R.id.btnEditPreviewText, ExtPhotoActivity.class);
        EditText text = (EditText) edit.findViewById(R.id.exteditpic);
        assertEquals("Old", text.getText().toString());
        // The stored side shows as the right-side option selected.
        assertTrue(((RadioButton) edit.findViewById(R.id.rightside)).isChecked());
        text.setText("New");
        edit.findViewById(R.id.public_menu_sure).performClick();
        back(edit);

        Intent result = confirm();
        ArrayList<MediaObject> media = result.getParcelableArrayListExtra("extra_media_list");
        ArrayList<VideoOb> obs = result.getParcelableArrayListExtra("extra_mediaob_list");
        assertEquals(2, media.size());
        // The edited text gives a new picture path, while the video comes back equal to the one
        // that went in.
        assertNotEquals(picture.getPath(), media.get(0).getPath());
        assertEquals(clips.get(1), media.get(1));
        assertEquals(media.get(0), obs.get(0).mediaObject);
        assertEquals(1, obs.get(0).isExtPic);
        assertEquals("New", obs.get(0).getExtPicInfo().getText());
        assertEquals(2, obs.get(0).getExtPicInfo().getSide());
        // One join entry for each clip.
        assertEquals(2, ((ArrayList<?>) result.getParcelableArrayListExtra("extra_additem_list")).size());

        // Cancel hands nothing back.
        open(null);
        preview.findViewById(R.id.btnEditPreviewCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
        assertNull(shadowOf(preview).getResultIntent());
    }

    /** A press on the screen's window at (x, y) in window coordinates. */
    static void touch(Activity screen, long down, int action, float x, float y) {
        // Every event of one gesture shares the down time; the event time is now.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // Dispatched through the decor view so window coordinates apply and the views' own touch
        // handling runs.
        screen.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        // Lets the handlers that the event posted run.
        idle(20);
    }

    /** Long-presses the view's centre, then drags by dy and lets go. */
    static void drag(Activity screen, View from, float dy) {
        idle(100);
        int[] at = new int[2];
        from.getLocationInWindow(at);
        // The centre of the view in window coordinates.
        float x = at[0] + from.getWidth() / 2f, y = at[1] + from.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(screen, down, MotionEvent.ACTION_DOWN, x, y);
        // Held past the long-press timeout plus the tap timeout, so the long press fires before
        // any move.
        idle(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
        touch(screen, down, MotionEvent.ACTION_MOVE, x, y); // the move that hands the drag over
        // Five moves at 0, 1/4, 2/4, 3/4 and 4/4 of dy; for example, dy = -200 gives offsets 0,
        // -50, -100, -150 and -200.
        for (int i = 0; i <= 4; i++) {
            touch(screen, down, MotionEvent.ACTION_MOVE, x, y + dy * i / 4);
        }
        // Released at the final spot, then left to settle.
        touch(screen, down, MotionEvent.ACTION_UP, x, y + dy);
        idle(100);
    }

    static ArrayList<String> paths(ArrayList<MediaObject> media) {
        ArrayList<String> paths = new ArrayList<>();
        for (MediaObject m : media) {
            // Keeps only the file name, so the checks do not depend on the cache directory.
            paths.add(new File(m.getPath()).getName());
        }
        return paths;
    }

    @Test
    public void sortByDragThenInsertAfterSelectedClip() throws Exception {
        TestMediaStore.register();
        // Its path is compared with the clip that the picker adds.
        File added = SelectMediaActivityTest.media(Environment.DIRECTORY_DCIM, "Camera", "n.mp4", 2000, 1000);
        clip("a.png", 0);
        clip("b.mp4", 3000);
        clip("c.mp4", 4000);
        open(null);
        SortMediaActivity sort = sub(R.id.btnEditPreviewSort, SortMediaActivity.class);
        GridView grid = (GridView) sort.findViewById(R.id.gridVideosDstArray);
        assertEquals(4, grid.getCount()); // the clips and the add cell

        // The third clip dragged two rows up goes first and stays the selected one.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        drag(sort, grid.getChildAt(2), -2 * grid.getChildAt(0).getHeight());
        // The add cell opens the picker in append mode; what it returns goes after the selection.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        ShadowActivity.IntentForResult pick = shadowOf(sort).getNextStartedActivityForResult();
        // The picker is built from the intent the sort screen started, and settle lets it load.
        SelectMediaActivity select = Robolectric.buildActivity(SelectMediaActivity.class, pick.intent).setup().get();
        SelectMediaActivityTest.settle();
        GridView videos = (GridView) select.getSupportFragmentManager().findFragmentByTag("video").getView()
                .findViewById(R.id.gridVideosSelector);
        // Picks the first video offered; sure returns it to the sort screen.
        videos.performItemClick(videos.getChildAt(0), 0, 0);
        select.findViewById(R.id.public_menu_sure).performClick();
        // The picker's result goes back to the sort screen against the request it started.
        shadowOf(sort).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle(100);
        sort.findViewById(R.id.public_menu_sure).performClick();
        back(sort);

        Intent result = confirm();
        ArrayList<MediaObject> media = result.getParcelableArrayListExtra("extra_media_list");
        // The new file sits right after c.mp4 and ahead of the clips that followed it.
        assertEquals(Arrays.asList("c.mp4", "n.mp4", "a.png", "b.mp4"), paths(media));
        assertEquals(added.getPath(), media.get(1).getPath());
        ArrayList<VideoOb> obs = result.getParcelableArrayListExtra("extra_mediaob_list");
        // Four entries and four joins, one for each clip after the add.
        assertEquals(4, obs.size());
        assertEquals(4, ((ArrayList<?>) result.getParcelableArrayListExtra("extra_additem_list")).size());
    }

    @Test
    public void cropRotateMirrorImageAndVideo() throws Exception {
        clip("a.png", 0);
        clip("b.mp4", 3000);
        open(null);

        // The picture: turned counter-clockwise, mirrored left-right, cropped square.
        CropRotateMirrorActivity crop = sub(R.id.btnEditPreviewCrop, CropRotateMirrorActivity.class);
        crop.findViewById(R.id.ivRotateCounterClock).performClick();
        crop.findViewById(R.id.ivMirrorLeftright).performClick();
        idle(500);
        crop.findViewById(R.id.ivProportion).performClick();
        // Item 1 of the proportion dialog is the square crop here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        crop.findViewById(R.id.public_menu_sure).performClick();
        back(crop);

        // The video: mirrored up-down, the crop left free.
        select(1);
        crop = sub(R.id.btnEditPreviewCrop, CropRotateMirrorActivity.class);
        crop.findViewById(R.id.ivMirrorUpdown).performClick();
        idle(500);
        crop.findViewById(R.id.public_menu_sure).performClick();
        back(crop);

        Intent result = confirm();
        ArrayList<MediaObject> media = result.getParcelableArrayListExtra("extra_media_list");
        ArrayList<VideoOb> obs = result.getParcelableArrayListExtra("extra_mediaob_list");
        ImageObject picture = (ImageObject) media.get(0);
        // The counter-clockwise quarter turn reads as 270, and the left-right mirror reads as 1.
        assertEquals(270, picture.getRotation());
        assertEquals(1, picture.getMirror());
        // After the turn the 320 x 240 picture is 240 wide and 320 high, so a centred 240 square
        // starts at (320 - 240) / 2 = 40 from the top.
        assertEquals(new Rect(0, 40, 240, 280), picture.getBoundsRect());
        // Crop mode 1 goes with the square crop, and the free crop of the video gives 0.
        assertEquals(1, obs.get(0).getCropMode());
        VideoObject video = (VideoObject) media.get(1);
        assertEquals(0, video.getRotation());
        // The up-down mirror reads as 2, with no turn and the full 320 x 240 frame.
        assertEquals(2, video.getMirror());
        assertEquals(new Rect(0, 0, 320, 240), video.getBoundsRect());
        assertEquals(0, obs.get(1).getCropMode());
    }

    /** A press moved from (x, y0) to (x, y1) on the view, in its own coordinates. */
    static void stroke(View view, float x, float y0, float y1) {
        // All three events share one time: down at y0, one move to y1, and up there.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y1, 0));
        idle(100);
    }

    @Test
    public void verticalCropKeyFramesReturnOnVideo() throws Exception {
        clip("a.png", 0);
        // At 240 x 480 the square window is 240 x 240, and the frames below show it at the top or
        // the bottom.
        MediaObject tall = EnhanceVideoEditor.createMediaObject(TestMedia.mp4("tall.mp4", 3000, 240, 480, false));
        clips.add(tall);
        open(null);
        // The tall video is clip 1 and is selected before the vertical crop button is pressed.
        select(1);
        CropVideoVerActivity crop = sub(R.id.btnEditPreviewVerCrop, CropVideoVerActivity.class);
        View handLine = crop.findViewById(R.id.mHandline);
        View chart = crop.findViewById(R.id.chartView);
        // At the start the square window is moved to the bottom; half way, to the top.
        stroke(handLine, 5, 0, handLine.getHeight());
        // A tap at the chart's middle; the frames below show the second key frame at 1500 of 3000
        // ms.
        stroke(chart, chart.getWidth() / 2f, 5, 5);
        stroke(handLine, 5, handLine.getHeight(), 0);
        crop.findViewById(R.id.public_menu_sure).performClick();
        back(crop);

        VideoObject video = (VideoObject) confirm().<MediaObject>getParcelableArrayListExtra("extra_media_list").get(1);
        ArrayList<String> frames = new ArrayList<>();
        for (int i = 0; i < video.getClipPointCount(); i++) {
            VideoObject.ClipPoint point = video.getClipPoint(i);
            // The float rect is cut to ints for a short, stable string.
            frames.add(point.time + " " + new Rect((int) point.rect.left, (int) point.rect.top, (int) point.rect.right, (int) point.rect.bottom).toShortString());
        }
        // Two frames at 0 ms, the top window and then the bottom one, and the top window again at
        // 1500 ms.
        assertEquals(Arrays.asList("0 [0,0][240,240]", "0 [0,240][240,480]", "1500 [0,0][240,240]"), frames);
    }

    @Test
    public void speedReturnsOnEntryAndVideo() throws Exception {
        clip("b.mp4", 4000);
        open(null);
        SpeedPreviewActivity speed = sub(R.id.btnEditPreviewSpeed, SpeedPreviewActivity.class);
        ExtPhotoActivityTest.tap(speed.findViewById(R.id.drag_speed), 3.5f / 5, 0.5f); // 2x
        // Lets the speed change and the playback run.
        idle(1500);
        // The screen follows the new length: label, bar range and progress.
        assertEquals("00:00:02.0", ((TextView) speed.findViewById(R.id.tvEditorDuration)).getText().toString());
        SeekBar bar = (SeekBar) speed.findViewById(R.id.pbPreview);
        // 4000 ms at 2x plays for 4000 / 2 = 2000 ms, which is also the bar's maximum.
        assertEquals(2000, bar.getMax());
        // After 1500 ms of idle, playback is expected past 1000 ms of the new length.
        assertTrue(bar.getProgress() >= 1000);
        speed.findViewById(R.id.public_menu_sure).performClick();
        back(speed);

        Intent result = confirm();
        VideoObject video = (VideoObject) result.<MediaObject>getParcelableArrayListExtra("extra_media_list").get(0);
        VideoOb entry = result.<VideoOb>getParcelableArrayListExtra("extra_mediaob_list").get(0);
        // The entry's speed, the clip's speed and the clip's length must all agree once the lists
        // come back.
        assertEquals(2f, entry.getSpeed(), 0);
        assertEquals(video, entry.mediaObject);
        assertEquals(2f, video.getSpeed(), 0);
        assertEquals(2000, video.getClipLength());
    }

    @Test
    public void transitionPickedForAllJoins() throws Exception {
        clip("a.png", 0);
        clip("b.mp4", 3000);
        clip("c.mp4", 3000);
        open(null);
        // The last clip is selected, yet apply-to-all sets every join.
        select(2);
        TransitionActivity transition = sub(R.id.btnEditPreviewTransition, TransitionActivity.class);
        ExtPhotoActivityTest.tap(transition.findViewById(R.id.transition_wind), 0.5f, 0.5f);
        ((SeekBar) transition.findViewById(R.id.sbTransitionTime)).setProgress(50);
        // Progress 50 shows as 0.80s, and 800 ms is what every join gets.
        assertEquals("0.80s", ((TextView) transition.findViewById(R.id.tvTransitionDuration)).getText().toString());
        transition.findViewById(R.id.rlTransitionApplyToAll).performClick();
        // Leaves the screen, and back checks that it is finishing.
        transition.findViewById(R.id.right).performClick();
        back(transition);

        ArrayList<AddItem> joins = confirm().getParcelableArrayListExtra("extra_additem_list");
        // Three joins for three clips, each of type 1 and 800 ms.
        assertEquals(3, joins.size());
        for (AddItem join : joins) {
            assertEquals(1, join.type);
            assertEquals(800, join.duration);
        }
    }

    /** Drags the sort list's clip at position onto the trash strip. */
    static void dragToTrash(SortMediaActivity sort, int position) {
        GridView grid = (GridView) sort.findViewById(R.id.gridVideosDstArray);
        View cell = grid.getChildAt(position);
        // The screen's root, whose bottom edge locates the trash strip.
        View root = sort.findViewById(R.id.mroot_priview_layout);
        int[] cellAt = new int[2], rootAt = new int[2];
        // For example, with the root at 0 and 1000 high and a 200 px cell at 100, dy = 1000 - 10 -
        // 100 - 100 = 790.
        cell.getLocationInWindow(cellAt);
        root.getLocationInWindow(rootAt);
        // The trash is the bottom 80 dp of the screen; the drop is 10 px above its bottom edge.
        drag(sort, cell, rootAt[1] + root.getHeight() - 10 - cellAt[1] - cell.getHeight() / 2f);
    }

    @Test
    public void sortDeletesDraggedClipButNeverTheLast() throws Exception {
        clip("a.png", 0);
        clip("b.mp4", 3000);
        clip("c.mp4", 3000);
        open(null);
        SortMediaActivity sort = sub(R.id.btnEditPreviewSort, SortMediaActivity.class);
        GridView grid = (GridView) sort.findViewById(R.id.gridVideosDstArray);
        // Selects the first clip, then trashes the third and after it the second.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        dragToTrash(sort, 2);
        dragToTrash(sort, 1);
        // One clip plus the add cell.
        assertEquals(2, grid.getCount());
        dragToTrash(sort, 0);
        // The last clip cannot go: the count stays 2 and a toast says so.
        assertEquals(2, grid.getCount());
        assertEquals(sort.getString(R.string.just_only_one_image), ShadowToast.getTextOfLatestToast());
        sort.findViewById(R.id.public_menu_sure).performClick();
        back(sort);

        Intent result = confirm();
        assertEquals(Arrays.asList("a.png"), paths(result.<MediaObject>getParcelableArrayListExtra("extra_media_list")));
        ArrayList<VideoOb> obs = result.getParcelableArrayListExtra("extra_mediaob_list");
        assertEquals(1, obs.size());
        // The one clip left is the original first clip.
        assertEquals(clips.get(0), obs.get(0).mediaObject);
        assertEquals(1, ((ArrayList<?>) result.getParcelableArrayListExtra("extra_additem_list")).size());
    }

    @Test
    public void cropMirrorOnBothAxesTurnsAndResetClearsAll() throws Exception {
        clip("a.png", 0);
        open(null);
        CropRotateMirrorActivity crop = sub(R.id.btnEditPreviewCrop, CropRotateMirrorActivity.class);
        // Mirrors both ways, then confirms.
        crop.findViewById(R.id.ivMirrorLeftright).performClick();
        crop.findViewById(R.id.ivMirrorUpdown).performClick();
        idle(500);
        crop.findViewById(R.id.public_menu_sure).performClick();
        back(crop);
        ImageObject turned = (ImageObject) confirm().<MediaObject>getParcelableArrayListExtra("extra_media_list").get(0);
        // Both mirrors together come back as a 180 turn with no mirror.
        assertEquals(180, turned.getRotation());
        assertEquals(0, turned.getMirror());

        // Square crop and a turn, then reset: nothing of them is left.
        crop = sub(R.id.btnEditPreviewCrop, CropRotateMirrorActivity.class);
        crop.findViewById(R.id.ivProportion).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        crop.findViewById(R.id.ivRotateCounterClock).performClick();
        idle(500);
        // Reset comes after a square crop and a turn.
        crop.findViewById(R.id.tvResetAll).performClick();
        idle(500);
        crop.findViewById(R.id.public_menu_sure).performClick();
        back(crop);
        Intent result = confirm();
        ImageObject reset = (ImageObject) result.<MediaObject>getParcelableArrayListExtra("extra_media_list").get(0);
        // Reset leaves no turn, the full 320 x 240 frame and crop mode 0.
        assertEquals(0, reset.getRotation());
        assertEquals(new Rect(0, 0, 320, 240), reset.getBoundsRect());
        assertEquals(0, result.<VideoOb>getParcelableArrayListExtra("extra_mediaob_list").get(0).getCropMode());
    }

    @Test
    public void transitionNeedsTwoClipsAndSetsOnlyTheChosenJoin() throws Exception {
        clip("a.png", 0);
        open(null);
        // With one clip the button starts nothing and shows a toast instead.
        preview.findViewById(R.id.btnEditPreviewTransition).performClick();
        assertNull(shadowOf(preview).getNextStartedActivity());
        assertEquals(preview.getString(R.string.trans_need_two_medias), ShadowToast.getTextOfLatestToast());

        // The first clip's menu sets the join into the second; "none" takes no time.
        clip("b.mp4", 3000);
        clip("c.mp4", 3000);
        // Opens a new part-edit screen with all three clips.
        open(null);
        TransitionActivity transition = sub(R.id.btnEditPreviewTransition, TransitionActivity.class);
        // A press the system cancels picks nothing; a tap picks once.
        View none = transition.findViewById(R.id.transition_null);
        long now = SystemClock.uptimeMillis();
        // A down and then a cancel on the none option.
        none.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        none.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The bar is still enabled, so the cancelled press picked nothing.
        assertEquals(true, transition.findViewById(R.id.sbTransitionTime).isEnabled());
        ExtPhotoActivityTest.tap(none, 0.5f, 0.5f);
        // A real tap on none shows 0.00s and disables the time bar.
        assertEquals("0.00s", ((TextView) transition.findViewById(R.id.tvTransitionDuration)).getText().toString());
        assertEquals(false, transition.findViewById(R.id.sbTransitionTime).isEnabled());
        transition.findViewById(R.id.public_menu_sure).performClick();
        back(transition);
        ArrayList<AddItem> joins = confirm().getParcelableArrayListExtra("extra_additem_list");
        // Only the join into the second clip is set to 0 (none); the other two stay at -1.
        assertEquals(Arrays.asList(-1, 0, -1), Arrays.asList(joins.get(0).type, joins.get(1).type, joins.get(2).type));
    }
}
