/*
 * Runs VideoCompressor under Robolectric against the SDK's shared compress configuration and
 * checks the callbacks it makes, in order. Each test points the configuration's savePath at a
 * fresh temporary folder and starts a compression. It then drives the main looper with settle so
 * that posted callbacks arrive, and Result records them. One test compresses a clip with sound and
 * checks where the output lands and that it keeps its audio. The other cancels a run on a
 * header-only MP4 and then passes a path that does not exist.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.rd.standin.MediaFile;
import com.rd.xpk.editor.TestMedia;
import com.rd.xpkuisdk.callback.ICompressVideoCallback;
import com.rd.xpkuisdk.manager.CompressConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressorTest {
    /**
     * Records each callback as a short string in call order, and keeps the completed path
     * separately for the output checks.
     */
    static class Result implements ICompressVideoCallback {
        final List<String> events = new ArrayList<>();
        String path;

        public void onCompressStart() {
            events.add("start");
        }

        public void onProgress(int progress, int max) {
            // Progress is recorded only once however many ticks arrive, so the event list can be
            // compared exactly.
            if (!events.contains("progress")) {
                events.add("progress");
            }
        }

        public void onCompressComplete(String path) {
            this.path = path;
            events.add("complete");
        }

        public void onCompressError(String message) {
            events.add("error " + message);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /** Lets the engine run for 10 s of looper time, with real pauses for any worker thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            // The real 5 ms sleep gives any worker thread time to post its results before the next
            // 200 ms of looper time runs.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * Builds one MP4 box: a big-endian 4-byte total size (8 header bytes plus all parts), the
     * 4-character type, then the parts in order. For example, a box with one 108-byte part is 116
     * bytes.
     */
    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] p : parts) {
            size += p.length;
        }
        ByteBuffer b = ByteBuffer.allocate(size).putInt(size).put(type.getBytes());
        for (byte[] p : parts) {
            b.put(p);
        }
        return b.array();
    }

    /** A header-only MP4 (ftyp, moov with mvhd and one video trak) of the given length and size. */
    private File writeMp4(String name, int durationMs, int width, int height) throws IOException {
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        // The mvhd body is 100 bytes: version/flags, creation and modification times, then
        // timescale 1000 so durationMs counts milliseconds. After the duration come rate 1.0 and
        // volume 1.0 in fixed point, then 10 reserved bytes.
        ByteBuffer mvhd = ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000)
                .putInt(durationMs).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
        // The tkhd body is 84 bytes: flags 3, track id 1 and the duration, then 16 zero bytes
        // before the matrix and the 16.16 fixed-point width and height.
        ByteBuffer tkhd = ByteBuffer.allocate(84).putInt(3).putInt(0).putInt(0).putInt(1).putInt(0)
                .putInt(durationMs).put(new byte[16]);
        // Both headers take the same identity matrix at this point in their layout, so one loop
        // fills both buffers.
        for (int m : matrix) {
            mvhd.putInt(m);
            tkhd.putInt(m);
        }
        // 24 pre-defined zero bytes, then next track id 2, fill mvhd to exactly 100 bytes.
        mvhd.put(new byte[24]).putInt(2);
        tkhd.putInt(width << 16).putInt(height << 16);
        byte[] mdhd = ByteBuffer.allocate(24).putInt(0).putInt(0).putInt(0).putInt(1000)
                .putInt(durationMs).array();
        // Handler type vide marks the single track as video; the remaining 13 bytes stay zero.
        byte[] hdlr = ByteBuffer.allocate(25).putInt(0).putInt(0).put("vide".getBytes()).array();
        byte[] moov = box("moov", box("mvhd", mvhd.array()), box("trak", box("tkhd", tkhd.array()),
                box("mdia", box("mdhd", mdhd), box("hdlr", hdlr))));
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Major brand isom, a zero minor version and two compatible brands; no sample data
            // follows the moov box.
            out.write(box("ftyp", "isom".getBytes(), new byte[4], "isommp41".getBytes()));
            out.write(moov);
        }
        return file;
    }

    @Test
    public void compressWritesVideoWithItsSoundIntoConfiguredFolder() throws Exception {
        File src = new File(TestMedia.mp4("src.mp4", 2000, 640, 480, true));
        CompressConfiguration configuration = XpkSdk.getXpksdkService().getCompressConfiguration();
        configuration.savePath = folder.newFolder("out").getPath();
        // StatFs for the save folder now reports 100000 blocks, all free and available.
        ShadowStatFs.registerStats(configuration.savePath, 100000, 100000, 100000);
        configuration.videoWidth = 320;
        configuration.videoHeight = 240;
        Result result = new Result();

        VideoCompressor.compress(context, src.getPath(), result);
        settle();

        // Comparing the exact list also shows that no error was reported and that start came
        // before any progress.
        assertEquals(List.of("start", "progress", "complete"), result.events);
        File out = new File(result.path);
        assertEquals(configuration.savePath, out.getParent());
        assertTrue(MediaFile.read(out.getPath()).hasAudio);
    }

    @Test
    public void cancelAndMissingSourceReportErrors() throws Exception {
        XpkSdk.getXpksdkService().getCompressConfiguration().savePath = folder.newFolder("out").getPath();
        Result cancelled = new Result();
        VideoCompressor.compress(context, writeMp4("src.mp4", 2000, 640, 480).getPath(), cancelled);
        // Cancelled straight after compress, before the looper has run anything the compressor
        // posted.
        VideoCompressor.cancel();
        settle();
        assertTrue(cancelled.events.contains("error " + context.getString(R.string.compress_cancel)));
        assertFalse(cancelled.events.contains("complete"));

        Result missing = new Result();
        // No settle here: the missing-source error must already be reported synchronously, and it
        // is the only event, with no start before it.
        VideoCompressor.compress(context, new File(folder.getRoot(), "none.mp4").getPath(), missing);
        assertEquals(List.of("error " + context.getString(R.string.compress_add_error)), missing.events);
    }
}
