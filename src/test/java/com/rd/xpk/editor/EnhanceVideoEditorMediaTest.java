/*
 * Tests EnhanceVideoEditor's static helpers on files written by TestMedia. createMediaObject picks
 * a video, image or audio object by the file and fills its duration, size and rotation, or returns
 * null. getMediaInfo returns the duration in ms, or -1, and writes the video size into a
 * VideoConfig. calculateLayout chooses an output size from the items or from an aspect asked for,
 * and returns an aspect.
 */
package com.rd.xpk.editor;

import android.graphics.Color;
import android.media.ExifInterface;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaInfo;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoConfig;
import com.rd.xpk.editor.modal.VideoObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Media items from files, media lookup and the output layout.
 */
@RunWith(RobolectricTestRunner.class)
public class EnhanceVideoEditorMediaTest {

    @Test
    public void createMediaObjectTakesKindDurationAndSizeFromTheFile() throws Exception {
        VideoObject video = (VideoObject) EnhanceVideoEditor.createMediaObject(
                TestMedia.mp4("clip.mp4", 3500, 320, 240, true));
        assertEquals(3500, video.getDuration());
        assertEquals(320, video.getWidth());
        assertEquals(240, video.getHeight());

        ImageObject image = (ImageObject) EnhanceVideoEditor.createMediaObject(
                TestMedia.image("photo.jpg", 40, 30, Color.RED, ExifInterface.ORIENTATION_ROTATE_90));
        // An Exif rotation of 90 on a 40x30 image gives rotation 90 and the size swapped to 30x40.
        assertEquals(90, image.getRotation());
        assertEquals(30, image.getWidth());
        assertEquals(40, image.getHeight());

        AudioObject wav = (AudioObject) EnhanceVideoEditor.createMediaObject(TestMedia.wav("voice.wav", 2000));
        assertEquals(2000, wav.getDuration());
        // An .m4a written with a 0x0 video size comes back as an AudioObject carrying its 1500 ms.
        AudioObject m4a = (AudioObject) EnhanceVideoEditor.createMediaObject(TestMedia.mp4("song.m4a", 1500, 0, 0, true));
        assertEquals(1500, m4a.getDuration());
    }

    @Test
    public void createMediaObjectRefusesEmptyPathAndUnknownTypeAndNoMediaProbes() throws Exception {
        File text = new File(TestMedia.dir(), "notes.txt");
        try (FileWriter w = new FileWriter(text)) {
            w.write("no media");
        }
        // An empty path and a .txt file both yield null rather than a media object.
        assertNull(EnhanceVideoEditor.createMediaObject(""));
        assertNull(EnhanceVideoEditor.createMediaObject(text.getPath()));
        // The same text saved as a video does not probe as media.
        File bad = new File(TestMedia.dir(), "bad.mp4");
        assertTrue(text.renameTo(bad));
        // The renamed file has a video extension but no media content; getMediaInfo returns -1,
        // and a null MediaInfo is accepted.
        assertEquals(-1, EnhanceVideoEditor.getMediaInfo(bad.getPath(), new VideoConfig(), null));
    }

    @Test
    public void getMediaInfoReturnsDurationAndFillsConfig() throws Exception {
        VideoConfig config = new VideoConfig();
        // The returned value is the file's 4200 ms duration, and the 1280x720 video size is
        // written into config.
        assertEquals(4200, EnhanceVideoEditor.getMediaInfo(TestMedia.mp4("info.mp4", 4200, 1280, 720, false),
                config, new MediaInfo()));
        assertEquals(1280, config.getVideoWidth());
        assertEquals(720, config.getVideoHeight());
        // A path with no file behind it also gives -1.
        assertEquals(-1, EnhanceVideoEditor.getMediaInfo(new File(TestMedia.dir(), "missing.mp4").getPath(),
                new VideoConfig(), null));
    }

    /**
     * Fills a fresh Size through calculateLayout and compares it with the expected one through
     * Size.equals.
     */
    private static void assertLayout(float aspect, int width, int height, MediaObject... items) {
        EnhanceVideoEditor.Size size = new EnhanceVideoEditor.Size();
        EnhanceVideoEditor.calculateLayout(Arrays.asList(items), aspect, size);
        assertEquals(new EnhanceVideoEditor.Size(width, height), size);
    }

    @Test
    public void calculateLayoutFollowsTheItemsOrTheAspectAsked() {
        ImageObject landscape = new ImageObject(null, 0, 640, 480);
        ImageObject portrait = new ImageObject(null, 0, 360, 640);
        VideoObject wide = new VideoObject(null, 1000, 1280, 720);
        // A single landscape item keeps its own 640x480.
        assertLayout(0, 640, 480, landscape);
        // The 360x640 portrait comes out as 368x640, not its own width.
        assertLayout(0, 368, 640, portrait);
        // A 4:3 image with a 16:9 video gives 640x360.
        assertLayout(0, 640, 360, landscape, wide);
        // A landscape and a portrait item together give the square 480x480.
        assertLayout(0, 480, 480, landscape, portrait);
        // An aspect of 1 overrides the landscape item and gives 480x480; an aspect of 9/16 gives
        // the same 368x640 as the portrait case.
        assertLayout(1f, 480, 480, landscape);
        assertLayout(9f / 16, 368, 640, landscape);
        // The returned aspect for the landscape and wide mix is above 1.7, in line with the
        // 640x360 size (about 1.78).
        assertTrue(EnhanceVideoEditor.calculateLayout(Arrays.<MediaObject>asList(landscape, wide), 0,
                new EnhanceVideoEditor.Size()) > 1.7f);
    }
}
