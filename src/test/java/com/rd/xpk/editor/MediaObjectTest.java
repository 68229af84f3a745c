/*
 * Checks the clip model from the outside. A VideoObject with ranges, speed, a turn, crop rects, a
 * flag and a clip point must come back equal from both copy() and a Parcel round trip. Subtitle
 * and animation objects must survive a Parcel, and the range and speed setters must refuse bad
 * input. The editor's media list must refuse a repeated object and sort by the order of adding.
 * The first two tests share the parcel helper, so both go through the same write, rewind and read
 * path.
 */
package com.rd.xpk.editor;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.VideoObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The media model: what a clip holds survives copy() and a Parcel, and the rules of its ranges.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaObjectTest {

    /**
     * Writes the object with flags 0 and rewinds to position 0 so the read starts at the front. It
     * then reads the object back with the loader of the object's own class. The cast is unchecked
     * because the result type is only known from in's class.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T parcel(T in) {
        Parcel p = Parcel.obtain();
        try {
            p.writeParcelable(in, 0);
            p.setDataPosition(0);
            return (T) p.readParcelable(in.getClass().getClassLoader());
        } finally {
            // Recycled in finally so the pooled Parcel is returned even when reading throws.
            p.recycle();
        }
    }

    @Test
    public void clipSettingsSurviveCopyAndParcel() {
        VideoObject video = new VideoObject("/sdcard/clip.mp4", 6000, 1280, 720);
        video.setClipRange(1000, 4000);
        video.setTimelineRange(500, 2500);
        video.setSpeed(1.5f);
        video.setRotation(90);
        video.setClipRects(new Rect(0, 0, 640, 360), new Rect(-10, 0, 650, 360), 1280, 720);
        video.setFlagEnabled(true);
        video.addClipPoint(new Rect(1, 2, 3, 4), 100);

        // Both the copy and the parcelled object must pass every check below, so a field dropped
        // by either path fails here.
        for (VideoObject v : new VideoObject[]{(VideoObject) video.copy(), parcel(video)}) {
            assertEquals("/sdcard/clip.mp4", v.getPath());
            assertEquals(1000, v.getClipStart());
            assertEquals(4000, v.getClipEnd());
            // The range 1000 to 4000 is 3000 ms of source; at speed 1.5 it plays as 3000 / 1.5 =
            // 2000 ms.
            assertEquals(2000, v.getClipLength());
            assertEquals(500, v.getTimelineStart());
            assertEquals(2500, v.getTimelineEnd());
            assertEquals(1.5f, v.getSpeed(), 0);
            assertEquals(90, v.getRotation());
            // The 90-degree turn is expected to report the 1280 x 720 source as 720 wide and 1280
            // high.
            assertEquals(720, v.getWidth());
            assertEquals(1280, v.getHeight());
            assertEquals(new Rect(0, 0, 640, 360), v.getCropRect());
            assertEquals(new Rect(-10, 0, 650, 360), v.getClipRect());
            assertTrue(v.isFlagEnabled());
            assertEquals(1, v.getClipPointCount());
            assertEquals(new RectF(1, 2, 3, 4), v.getClipPoint(0).rect);
        }
    }

    @Test
    public void subtitleAnchorsAndEffectsWithoutScaleRectsSurviveParcel() {
        SubtitleEffectsObject subtitle = new SubtitleEffectsObject("/sdcard/t.png", 200, 100);
        subtitle.setPrimaryAnchor(7);
        subtitle.setTimelineRange(1000, 3000);
        // Only the data at index 0 and the timeline end are compared after the round trip.
        SubtitleEffectsObject s = parcel(subtitle);
        assertEquals(subtitle.getData(0), s.getData(0));
        assertEquals(3000, s.getTimelineEnd());

        AnimationEffects effect = new AnimationEffects(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE, 0, 1000);
        // The rects are normalised to 0..1; only the timeline end is checked after the Parcel.
        effect.setClipRects(new RectF(0, 0, 0.5f, 0.5f), new RectF(0.5f, 0.5f, 1, 1));
        assertEquals(1000, parcel(effect).getTimelineEnd());
    }

    @Test
    public void rangesKeepTheirRules() {
        VideoObject video = new VideoObject(null, 5000, 640, 360);
        // An empty range, where start equals end, is refused, and so is a reversed one.
        assertFalse(video.setClipRange(2000, 2000));
        assertFalse(video.setClipRange(3000, 1000));
        // An end past the 5000 ms duration is accepted but clamped to 5000.
        assertTrue(video.setClipRange(1000, 8000));
        assertEquals(5000, video.getClipEnd());
        // A speed of 6 is refused and 2 is taken; the 1000 to 5000 range then plays as 4000 / 2 =
        // 2000 ms.
        assertFalse(video.setSpeed(6f));
        assertTrue(video.setSpeed(2f));
        assertEquals(2000, video.getClipLength());
    }

    @Test
    public void mediaListRejectsRepeatedIdsAndSortsByTheOrderOfAdding() {
        VideoObject a = new VideoObject(null, 1000, 640, 360);
        VideoObject b = new VideoObject(null, 1000, 640, 360);
        List<MediaObject> list = EnhanceVideoEditor.newMediaList();
        assertTrue(list.add(a));
        // Adding the same object a second time returns false.
        assertFalse(list.add(a));
        list.add(b);
        // Added again in the other order after a recycle, as the playback view does on a rebuild.
        ((EnhanceVideoEditor.MediaObjectList) list).recycle();
        list.clear();
        list.add(b);
        list.add(a);
        // After the recycle, b was added first, so sorting puts b ahead of a even though a was
        // created first.
        EnhanceVideoEditor.sort(list);
        assertEquals(b, list.get(0));
    }
}
