/*
 * Builds SelectMediaActivity over real files that the test writes into public storage folders,
 * each with a row in TestMediaStore. settle() lets background loads finish, and cells are picked
 * by clicking grid items. The confirm menu item ends the run, and the paths in extra_media_list of
 * the started or result intent are compared in pick order. Some tests hold one background query on
 * a latch through TestMediaStore.gate. That lets a second click, a folder choice or the screen's
 * destruction happen while the query is still pending.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.rd.xpk.editor.TestMedia;
import com.rd.xpk.editor.modal.MediaObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Picking videos and photos from the device's gallery, by bucket and in pick order, on files and
 * media store rows the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectMediaActivityTest {
    private SelectMediaActivity activity;

    /** Lets the pick grids' background loads and the looper run. */
    static void settle() throws InterruptedException {
        // Each of the 20 rounds sleeps 25 ms of real time, so worker threads can progress, and
        // then runs 100 ms of main-looper time to deliver what they posted. That adds up to about
        // half a second of wall time and 2 s of looper clock.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Writes the file into folder of the shared folder type and adds its media store row. */
    static File media(String type, String folder, String name, int duration, long date) throws IOException {
        // A positive duration writes a 64x48 MP4. A duration of 0 writes a blue 64x48 image
        // instead, and the same zero later marks the media store row as a photo.
        String written = duration > 0 ? TestMedia.mp4(name, duration, 64, 48, false)
                : TestMedia.image(name, 64, 48, Color.BLUE, 0);
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        // Files.move throws if the target already exists, so each name must be unique within its
        // folder in one test.
        Files.move(new File(written).toPath(), file.toPath());
        // The row's bucket name is the folder's own name, which the bucket lists then show, for
        // example "Trip" for the Movies/Trip folder.
        TestMediaStore.insert(file, duration > 0, date, dir.getName(), duration);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts from an initialised SDK and a registered test media store, before any
        // activity is built.
        XpkSdk.init(RuntimeEnvironment.getApplication(), "custom", "developer", "app",
                RuntimeEnvironment.getApplication().getCacheDir().getPath(), false, null, null);
        TestMediaStore.register();
    }

    @After
    public void tearDown() {
        // showCamera is static, so a test that sets it would otherwise leak a camera cell into
        // later tests.
        SelectMediaActivity.showCamera = false;
    }

    private GridView grid(String tag) {
        // The fragment for the tag must already be added, otherwise getView() is called on null;
        // the photo grid exists only after the photo tab has been clicked.
        return (GridView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView()
                .findViewById(R.id.gridVideosSelector);
    }

    private ListView latestBuckets() {
        // Reads the bucket list from the popup window shown most recently.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lvBucket);
    }

    /** Makes the next background media query wait on the returned latch, and waits until one does. */
    private static CountDownLatch holdNextScan(Runnable start) throws InterruptedException {
        CountDownLatch gate = new CountDownLatch(1);
        TestMediaStore.gate = gate;
        start.run();
        // Polls every 5 ms, with no timeout, until a query has taken and cleared the gate; a start
        // action that never queries hangs the test.
        while (null != TestMediaStore.gate) {
            Thread.sleep(5);
        }
        return gate;
    }

    private static void pick(GridView grid, int position) {
        // getChildAt counts laid-out children, so the position must be on screen; the position
        // doubles as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static ArrayList<String> paths(Intent intent) {
        ArrayList<String> paths = new ArrayList<>();
        // The intent must carry the list, or the loop dereferences null.
        for (MediaObject media : intent.<MediaObject>getParcelableArrayListExtra("extra_media_list")) {
            paths.add(media.getPath());
        }
        return paths;
    }

    @Test
    public void pickVideoFromOtherBucketAndPhotoThenOpenEditor() throws Exception {
        File older = media(Environment.DIRECTORY_DCIM, "Camera", "older.mp4", 3000, 1000);
        File newer = media(Environment.DIRECTORY_DCIM, "Camera", "newer.mp4", 2000, 2000);
        // At 1 s this video falls under the 1.5 s minimum, so the video grid holds 3 items: newer
        // (2000), older (1000) and trip (500), newest first.
        media(Environment.DIRECTORY_DCIM, "Camera", "short.mp4", 1000, 3000);
        File trip = media(Environment.DIRECTORY_MOVIES, "Trip", "trip.mp4", 4000, 500);
        File photo = media(Environment.DIRECTORY_DCIM, "Camera", "photo.png", 0, 1500);
        media(Environment.DIRECTORY_PICTURES, "Saved", "saved.png", 0, 2500);
        activity = Robolectric.buildActivity(SelectMediaActivity.class, new Intent()).setup().get();
        settle();

        // Videos of 1.5 s or more, newest first; the bucket list offers the trip folder.
        GridView videos = grid("video");
        assertEquals(3, videos.getCount());
        // Position 1 of that order is older.mp4, which becomes the first path expected.
        pick(videos, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getSupportFragmentManager().findFragmentByTag("video").getView()
                .findViewById(R.id.llVideoBucket).performClick();
        settle();
        ListView buckets = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lvBucket);
        assertEquals("Trip", buckets.getAdapter().getItem(2));
        // Choosing Trip narrows the same grid to trip.mp4 alone, which becomes the second pick.
        buckets.performItemClick(null, 2, 2);
        settle();
        assertEquals(1, videos.getCount());
        pick(videos, 0);

        // The photo tab shows the camera album's photos.
        activity.findViewById(R.id.rbPhoto).performClick();
        settle();
        GridView photos = grid("photo");
        // Only photo.png lives in the camera album; saved.png sits under Pictures/Saved.
        assertEquals(1, photos.getCount());
        pick(photos, 0);

        activity.findViewById(R.id.public_menu_sure).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), editor.getComponent().getClassName());
        ArrayList<String> expected = new ArrayList<>();
        expected.add(older.getPath());
        expected.add(trip.getPath());
        expected.add(photo.getPath());
        // The expected order follows the picks, not the dates: older, trip, then photo.
        assertEquals(expected, paths(editor));
    }

    @Test
    public void unpickedItemsAreLeftOutAndNothingPickedHandsNothingOn() throws Exception {
        media(Environment.DIRECTORY_DCIM, "Camera", "one.mp4", 2000, 1000);
        File two = media(Environment.DIRECTORY_DCIM, "Camera", "two.mp4", 2000, 2000);
        activity = Robolectric.buildActivity(SelectMediaActivity.class, new Intent().putExtra("action_append", true))
                .setup().get();
        settle();
        GridView videos = grid("video");
        activity.findViewById(R.id.public_menu_sure).performClick();
        // With nothing picked, the confirm button leaves the screen open.
        assertFalse(activity.isFinishing());
        pick(videos, 0);
        // Newest first, so position 0 is two.mp4 and position 1 is one.mp4; the second click on
        // position 1 unpicks one.mp4 again.
        pick(videos, 1);
        pick(videos, 1);
        activity.findViewById(R.id.public_menu_sure).performClick();
        // With action_append the picks come back as a result instead of opening the editor.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(two.getPath()), paths(shadowOf(activity).getResultIntent()));
    }

    @Test
    public void cameraCellComesBeforeTheNewestVideo() throws Exception {
        File newest = media(Environment.DIRECTORY_DCIM, "Camera", "new.mp4", 2000, 2000);
        SelectMediaActivity.showCamera = true;
        activity = Robolectric.buildActivity(SelectMediaActivity.class, new Intent().putExtra("action_append", true))
                .setup().get();
        settle();
        GridView videos = grid("video");
        // With showCamera set, position 0 is the camera cell, which starts a screen for result
        // with request code 105; the newest video moves to position 1.
        pick(videos, 0);
        assertEquals(105, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        pick(videos, 1);
        activity.findViewById(R.id.public_menu_sure).performClick();
        assertEquals(Arrays.asList(newest.getPath()), paths(shadowOf(activity).getResultIntent()));
    }

    private View videoFolderButton() {
        return activity.getSupportFragmentManager().findFragmentByTag("video").getView()
                .findViewById(R.id.llVideoBucket);
    }

    /** Two video folders and the open picker, whose folder list scan waits on the returned latch. */
    private CountDownLatch videoFolderScanHeld(ActivityController<SelectMediaActivity> controller) throws Exception {
        media(Environment.DIRECTORY_DCIM, "Camera", "a.mp4", 2000, 1000);
        media(Environment.DIRECTORY_MOVIES, "Trip", "trip.mp4", 2000, 500);
        activity = controller.setup().get();
        settle();
        // The folder button's click starts the folder scan, which then waits on the returned
        // latch.
        return holdNextScan(() -> videoFolderButton().performClick());
    }

    @Test
    public void videoFoldersAreListedOnceWhenTheListIsOpenedAgainDuringASlowScan() throws Exception {
        CountDownLatch firstScan = videoFolderScanHeld(Robolectric.buildActivity(SelectMediaActivity.class, new Intent()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // A second click reopens the list while the first scan is still held.
        videoFolderButton().performClick();
        settle();
        firstScan.countDown();
        settle();
        // The two folders plus one further entry give 3 rows; listing the folders twice would
        // raise the count.
        assertEquals(3, latestBuckets().getAdapter().getCount());
    }

    @Test
    public void videoFolderScanOutlivingTheScreenShowsNothing() throws Exception {
        ActivityController<SelectMediaActivity> controller =
                Robolectric.buildActivity(SelectMediaActivity.class, new Intent());
        CountDownLatch scan = videoFolderScanHeld(controller);
        // The screen is destroyed while its folder scan is still held.
        controller.pause().stop().destroy();
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Failures on the scan's own thread would not reach JUnit, so they are collected here
        // instead.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            scan.countDown();
            settle();
        } finally {
            // Restored in finally so later tests keep the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), crashes);
        // No popup may be shown for a destroyed screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void photoFolderListOutlivingTheScreenShowsNothing() throws Exception {
        media(Environment.DIRECTORY_DCIM, "Camera", "photo.png", 0, 1500);
        ActivityController<SelectMediaActivity> controller =
                Robolectric.buildActivity(SelectMediaActivity.class, new Intent()).setup();
        activity = controller.get();
        activity.findViewById(R.id.rbPhoto).performClick();
        settle();
        View button = activity.getSupportFragmentManager().findFragmentByTag("photo").getView()
                .findViewById(R.id.llPhotoBucket);
        CountDownLatch names = holdNextScan(() -> button.performClick());
        // Same order as the video case: the photo folder names are still held when the screen goes
        // away.
        controller.pause().stop().destroy();
        names.countDown();
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void photoFolderPickedWhileAllPhotosLoadShowsOnlyThatFolder() throws Exception {
        media(Environment.DIRECTORY_DCIM, "Camera", "photo.png", 0, 1500);
        File saved = media(Environment.DIRECTORY_PICTURES, "Saved", "saved.png", 0, 2500);
        activity = Robolectric.buildActivity(SelectMediaActivity.class, new Intent()).setup().get();
        activity.findViewById(R.id.rbPhoto).performClick();
        settle();
        activity.getSupportFragmentManager().findFragmentByTag("photo").getView()
                .findViewById(R.id.llPhotoBucket).performClick();
        settle();
        final ListView buckets = latestBuckets();
        int folder = 2;
        // Folders start at position 2, and their order is not fixed by the test, so Saved is
        // searched for.
        while (!"Saved".equals(buckets.getAdapter().getItem(folder))) {
            folder++;
        }
        // The all-photos load started by position 0 is held, and Saved is chosen before it is
        // released.
        CountDownLatch allPhotos = holdNextScan(() -> buckets.performItemClick(null, 0, 0));
        buckets.performItemClick(null, folder, folder);
        allPhotos.countDown();
        settle();
        GridView photos = grid("photo");
        // The late all-photos load must not replace the Saved-only grid, which holds saved.png
        // alone.
        assertEquals(1, photos.getCount());
        pick(photos, 0);
        activity.findViewById(R.id.public_menu_sure).performClick();
        // Without action_append, confirming starts the editor with the picked path.
        assertEquals(Arrays.asList(saved.getPath()), paths(shadowOf(activity).getNextStartedActivity()));
    }
}
