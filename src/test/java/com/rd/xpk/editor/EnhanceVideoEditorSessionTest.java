/*
 * Tests an EnhanceVideoEditor built in setUp over a 3000 ms video, a 2000 ms image and a 6000 ms
 * music track. Time is driven by advancing the main looper's clock. The playback test checks
 * prepared and completed events, the duration, clip ends and positions. The export tests record
 * SaveListener calls into events and read the written file back. The rest check the result codes
 * on failure, the wake lock on release, and snapshots.
 */
package com.rd.xpk.editor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.rd.standin.MediaFile;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.VideoConfig;
import com.rd.xpk.editor.modal.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An editor over two clips and a music track: playback, export and snapshots.
 */
@RunWith(RobolectricTestRunner.class)
public class EnhanceVideoEditorSessionTest {
    private EnhanceVideoEditor editor;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        editor = new EnhanceVideoEditor(RuntimeEnvironment.getApplication());
        // The clips play one after another, 3000 + 2000 = 5000 ms. The 6000 ms music does not
        // lengthen the timeline, since 5000 is the duration expected below.
        editor.addDataSource(new VideoObject(TestMedia.mp4("a.mp4", 3000, 320, 240, true), 3000, 320, 240));
        editor.addDataSource(new ImageObject(TestMedia.image("b.png", 40, 30, Color.RED, 0), 2000, 40, 30));
        editor.addAudioSource(new AudioObject(TestMedia.wav("music.wav", 6000), 6000), false);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private final EnhanceVideoEditor.SaveListener saveListener = new EnhanceVideoEditor.SaveListener() {
        public void onSaveStart(EnhanceVideoEditor e) {
            events.add("start");
        }

        public void onSaveProgress(EnhanceVideoEditor e, int progress, int max) {
            // Only the first progress strictly between 0 and max is recorded, so events stays the
            // same however many progress calls arrive.
            if (!events.contains("progress") && progress > 0 && progress < max) {
                events.add("progress");
            }
        }

        public void onSaveFinished(EnhanceVideoEditor e, int result) {
            events.add("finished " + result);
        }
    };

    @Test
    public void playsTheClipsOnTheClock() {
        // A one-slot array lets the lambda hand out the obj it receives.
        final int[][] clipEnds = new int[1][];
        editor.setPreparedListener(e -> events.add("prepared"));
        editor.setCompletionListener(e -> events.add("completed"));
        // The event's obj is taken as an int[] of clip end times, expected to be {3000, 5000}.
        editor.setEventListener((e, what, extra, obj) -> (clipEnds[0] = (int[]) obj) != null);
        editor.setPlayback(false, 0, 30);
        // Running the posted tasks without advancing time delivers prepared.
        idle(0);
        assertEquals(Arrays.asList("prepared"), events);
        assertEquals(5000, editor.getDuration());
        assertArrayEquals(new int[]{3000, 5000}, clipEnds[0]);

        editor.start();
        // With 1000 ms of clock, the position is exactly 1000.
        idle(1000);
        assertEquals(1000, editor.getCurrentPosition());
        // After a seek and a pause, 500 ms later the position is still 3500.
        editor.seekTo(3500);
        editor.pause();
        idle(500);
        assertEquals(3500, editor.getCurrentPosition());
        assertFalse(editor.isPlaying());
        editor.start();
        // 1600 ms from 3500 runs past the 5000 ms end; the position stops at 5000 and completion
        // is reported once.
        idle(1600);
        assertEquals(Arrays.asList("prepared", "completed"), events);
        assertEquals(5000, editor.getCurrentPosition());
    }

    /** Exports the editor at 640x360 into the file and lets the export run. */
    private File export(String name, VideoConfig config) {
        File out = new File(TestMedia.dir(), name);
        // Registers free space for the output directory; without it, save ends with -281, as in
        // exportFailsWithoutFreeSpaceOrClips.
        ShadowStatFs.registerStats(TestMedia.dir(), 100000, 100000, 100000);
        config.setVideoSize(640, 360);
        editor.save(out.getPath(), config, null, saveListener, 0);
        idle(1000);
        return out;
    }

    @Test
    public void exportWritesTheTimelineAtTheOutputSize() {
        VideoConfig config = new VideoConfig();
        File out = export("out.mp4", config);
        // Result 0 goes with a file that reads back as the full 5000 ms at the 640x360 asked for.
        assertEquals(Arrays.asList("start", "progress", "finished 0"), events);
        VideoConfig written = new VideoConfig();
        assertEquals(5000, EnhanceVideoEditor.getMediaInfo(out.getPath(), written, null));
        assertEquals(640, written.getVideoWidth());
        assertEquals(360, written.getVideoHeight());

        events.clear();
        out.delete();
        editor.save(out.getPath(), config, null, saveListener, 0);
        idle(100);
        // cancelSave returns true while the export runs. The export then finishes with -8 and its
        // output file is gone.
        assertTrue(editor.cancelSave());
        idle(1000);
        assertEquals(Arrays.asList("start", "progress", "finished -8"), events);
        assertFalse(out.exists());
    }

    @Test
    public void exportCarriesSoundWhenHandedAnyAndNoneWhenAllIsMuted() throws Exception {
        editor = new EnhanceVideoEditor(RuntimeEnvironment.getApplication());
        VideoObject muted = new VideoObject(TestMedia.mp4("m.mp4", 1000, 320, 240, true), 1000, 320, 240);
        // Factor 0 silences the only clip, so the export has no audio track; once an AudioObject
        // is added, it has one.
        muted.setFactor(0);
        editor.addDataSource(muted);
        assertFalse(MediaFile.read(export("mute.mp4", new VideoConfig()).getPath()).hasAudio);
        editor.addDataSource(new AudioObject(TestMedia.wav("song.wav", 1000), 1000));
        assertTrue(MediaFile.read(export("sound.mp4", new VideoConfig()).getPath()).hasAudio);
    }

    @Test
    public void releaseDuringAnExportLetsTheWakeLockGo() {
        ShadowStatFs.registerStats(TestMedia.dir(), 100000, 100000, 100000);
        editor.save(new File(TestMedia.dir(), "left.mp4").getPath(), new VideoConfig(), null, saveListener, 0);
        idle(100);
        // The export holds a wake lock while it runs, and release lets it go even mid-export.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        editor.release();
        idle(1000);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void exportFailsWithoutFreeSpaceOrClips() {
        String out = new File(TestMedia.dir(), "full.mp4").getPath();
        editor.save(out, new VideoConfig(), null, saveListener, 0);
        idle(1000);
        // With no free space registered, start is followed by finished -281 and no progress.
        assertEquals(Arrays.asList("start", "finished -281"), events);
        // An editor with no clips returns -1 straight from save.
        assertEquals(-1, new EnhanceVideoEditor(RuntimeEnvironment.getApplication())
                .save(out, new VideoConfig(), null, saveListener, 0));
    }

    @Test
    public void snapshotDrawsTheFrameAtTheTime() throws Exception {
        // At 4000 ms the timeline is inside the red image (3000 to 5000), so the drawn frame's
        // centre is red.
        assertTrue(editor.prepare(false));
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        assertTrue(editor.getSnapshot(4000, frame));
        assertEquals(Color.RED, frame.getPixel(32, 24));

        Bitmap thumb = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        // The static overload draws a file into a bitmap; the blue 8x6 image fills the 16x12
        // bitmap's centre pixel.
        assertTrue(EnhanceVideoEditor.getSnapshot(TestMedia.image("c.png", 8, 6, Color.BLUE, 0), thumb, 0, true));
        assertEquals(Color.BLUE, thumb.getPixel(8, 6));
    }
}
