/*
 * Drives the editor the way a host app would, inside Robolectric. It fakes a mounted, roomy
 * storage with the write permission granted. It initialises XpkSdk with a callback that records
 * each getVideoPath call and points the export folder at outDir. It then builds VideoEditActivity
 * from the intent that openEditor started on a plain host activity. Between steps, idle advances
 * the main looper's simulated clock so that queued editor work runs. All printing comes before the
 * assertions, so the report appears even when a check fails.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.TestMedia;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.callback.ISdkCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: a host app's part, no more. It initialises the SDK, opens the editor with the media
 * files named by -Dfiles=a.mp4,b.jpg (or two tiny files it writes), taps export, and prints what
 * the screen showed and what came back; the export and a screenshot go to target/start-example.
 * <pre>mvn -q test -Dtest=StartExample -Dfiles=a.mp4,b.jpg</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File outDir = new File("target/start-example").getAbsoluteFile();
        outDir.mkdirs();
        // The device: storage mounted with room, the storage permission granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any StatFs query on outDir reports 100000 blocks in total, free and available, so the
        // export finds room there.
        ShadowStatFs.registerStats(outDir, 100000, 100000, 100000);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The host: init with its callback, the export folder, then the editor with its media.
        final List<String> callbacks = new ArrayList<>();
        // Only getVideoPath records anything. The list is final so the anonymous callback can add
        // to it, and the test later expects exactly one entry in it.
        XpkSdk.init(app, "example", "developer", "StartExample", app.getCacheDir().getPath(), false,
                new ISdkCallBack() {
                    public void getVideoPath(Context context, int type, String path) {
                        callbacks.add("getVideoPath(type " + type + ", " + path + ")");
                    }

                    public void getVideoTrimTime(Context context, int type, int in, int out) {
                    }

                    public void getVideoTrim(Context context, int type) {
                    }

                    public void getPhoto(Context context) {
                    }

                    public void getVideo(Context context) {
                    }
                }, null);
        // The export is written into outDir, the folder that has both the registered space and the
        // screenshot.
        XpkSdk.getXpksdkService().getExportConfiguration().savePath = outDir.getPath();
        ArrayList<MediaObject> media = new ArrayList<>();
        for (String path : paths()) {
            MediaObject m = EnhanceVideoEditor.createMediaObject(new File(path).getAbsolutePath());
            // createMediaObject gives null for a path it cannot read as media. Such a path is
            // reported and skipped, so the clip-count assertion compares against the accepted
            // media only.
            if (m == null) {
                System.out.println("not a media file: " + path);
            } else {
                media.add(m);
            }
        }
        // openEditor needs a started activity to launch from; setup() takes this bare Activity
        // through create, start and resume.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        XpkSdk.openEditor(host, media, null);
        // Robolectric records started activities but does not launch them. The editor is therefore
        // built from the intent openEditor started, with its media extras, and set up.
        ActivityController<VideoEditActivity> screen = Robolectric.buildActivity(VideoEditActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        VideoEditActivity editor = screen.get();
        // Gives the editor one simulated second of main-thread work to load its clips and preview
        // before the screen is read.
        idle(1000);

        String duration = ((TextView) editor.findViewById(R.id.tvTotalTime)).getText().toString();
        int clips = editor.getImageList().size();
        System.out.println("editor shows: " + clips + " clips, preview duration " + duration
                + " (" + editor.getPlaybackDuration() + " ms), position " + editor.getCurrentPosition() + " ms");
        File shot = new File(outDir, "screenshot.png");
        screenshot(editor.getWindow().getDecorView(), shot);
        System.out.println("screenshot: " + shot);

        editor.findViewById(R.id.right).performClick();
        // Waits at least 2000 ms, or a fifth of the preview if that is longer. For example, a
        // 15000 ms preview gets 3000 ms of simulated time for the export.
        idle(Math.max(2000, editor.getPlaybackDuration() / 5));
        Intent result = shadowOf(editor).getResultIntent();
        // The exported path is read from the result intent's string extra under this key.
        String exported = result == null ? null : result.getStringExtra("\u7f16\u8f91\u8fd4\u56de\u5a92\u4f53\u5730\u5740");
        System.out.println("result: " + (shadowOf(editor).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + (result == null ? "" : " " + result.getExtras()));
        System.out.println("host callback: " + callbacks);
        System.out.println("exported file: " + exported + (exported == null ? "" : " (" + new File(exported).length() + " bytes)"));

        assertEquals(media.size(), clips);
        assertTrue(editor.getPlaybackDuration() > 0);
        assertTrue(new File(exported).isFile());
        // Exactly one getVideoPath call is expected for the single export.
        assertEquals(1, callbacks.size());
        assertTrue(BitmapFactory.decodeFile(shot.getPath()).getWidth() > 0);
        screen.pause().stop().destroy();
    }

    /**
     * Splits the files property on commas, trims each part and drops blank ones, so "a.mp4,
     * ,b.jpg" yields two paths. When none remain, it writes a 3000 ms 640x360 mp4 and a 64x36 blue
     * PNG through TestMedia and uses those.
     */
    private static List<String> paths() throws Exception {
        String files = System.getProperty("files", "");
        List<String> paths = new ArrayList<>();
        for (String f : files.split(",")) {
            if (!f.trim().isEmpty()) {
                paths.add(f.trim());
            }
        }
        if (paths.isEmpty()) {
            paths.add(TestMedia.mp4("example.mp4", 3000, 640, 360, true));
            paths.add(TestMedia.image("example.png", 64, 36, Color.BLUE, 0));
        }
        return paths;
    }

    private static void idle(int ms) {
        // Moves the Robolectric main looper's clock on by ms and runs every task that falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What View.draw gives for the screen, as a PNG. */
    private static void screenshot(View root, File file) throws Exception {
        // Math.max keeps both sides at least 1, because createBitmap rejects a zero width or
        // height, which a view not yet laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
