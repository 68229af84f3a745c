/*
 * Tests the dubbing panel of VideoEditActivity opened through MusicHost. A take is recorded by
 * holding the record button, and the time between press and release is its length. Audition puts
 * the segments onto the shared EditorTimeline, whose overlays at the cursor are what the checks
 * read, so each check calls audition first. setUp switches to the audio tab and idles 1 s before
 * the record button is looked up. cursor moves the playhead by scrolling the panel's timeline,
 * which selects a segment under it or sets where the next take starts.
 */
package com.rd.xpkuisdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpkuisdk.EditorTimeline;
import com.rd.xpkuisdk.MusicHost;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.VideoEditActivity;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor's dubbing panel: voice takes recorded over the 10 s video (the microphone is the
 * stand-in under MediaRecorder), kept as segments, edited and handed to the editor's timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEditFragmentTest {
    private MusicHost host;
    private VideoEditActivity editor;
    private View record;

    @Before
    public void setUp() throws Exception {
        host = new MusicHost();
        editor = host.openEditor();
        editor.findViewById(R.id.rb_audio).performClick();
        MusicHost.idle(1000);
        record = editor.findViewById(R.id.iv_audio_record);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Holds the record button for ms of playback from the current position. */
    private void take(int ms) {
        // Press and release are separate touches with idle time between, because the editor plays
        // while the button is held: take(2000) from 0 gives a segment 0 to 2000.
        MusicHost.touch(record, MotionEvent.ACTION_DOWN, 1);
        MusicHost.idle(ms);
        MusicHost.touch(record, MotionEvent.ACTION_UP, 1);
        // The extra idle lets the release's work finish before the caller looks at the panel.
        MusicHost.idle(100);
    }

    private ArrayList<AudioItem> audition() {
        editor.findViewById(R.id.tv_audio_audition).performClick();
        MusicHost.idle(100);
        return EditorTimeline.getInstance().getOverlaysAtCursor();
    }

    @Test
    public void takeIsKeptAsSegmentAndAuditionPutsItOnTheTimeline() {
        take(2000);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tv_audio_audition).getVisibility());
        ArrayList<AudioItem> overlays = audition();
        assertEquals(1, overlays.size());
        AudioItem item = overlays.get(0);
        assertEquals(0, item.getStartTime());
        assertEquals(2000, item.getEndTime());
        // 50 is the volume a new take gets; the second take in the volume test keeps it too.
        assertEquals(50, item.getVolume());
        // More than 100 bytes shows the recorder really wrote audio for the take.
        assertTrue(new File(item.getAudio().getPath()).length() > 100);
        assertTrue(editor.isPlaying());
    }

    @Test
    public void shortTakeIsDroppedAndTakesAreRefusedAtTheHeadAndEnd() {
        // take(0) releases at once; the take is too short, refused with a toast, and audition
        // stays hidden.
        take(0);
        assertEquals(editor.getString(R.string.record_audio_too_short_retry), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.tv_audio_audition).getVisibility());

        // A theme with a 1 s head and a 1 s tail, as ThemeFragment sets them.
        EditorTimeline.getInstance().shift(1000);
        // With a 1 s head and a 1 s tail set, presses inside them are refused.
        EditorTimeline.getInstance().setTrimStart(1000);
        // Each pair is a cursor position and the toast a press there must show; 8700 is refused
        // while 8500 is accepted below.
        int[][] refusals = {{500, R.string.addaudio_video_head_failed}, {9500, R.string.addaudio_video_end_failed},
                {8700, R.string.addaudio_video_between_failed}};
        for (int[] refusal : refusals) {
            cursor(refusal[0]);
            // A 25 ms tolerance, because the playhead is set through the scroll position in whole
            // pixels.
            assertEquals(refusal[0], editor.getCurrentPosition(), 25);
            MusicHost.touch(record, MotionEvent.ACTION_DOWN, 1);
            assertEquals(editor.getString(refusal[1]), ShadowToast.getTextOfLatestToast());
            // A refused press must not start playback.
            assertFalse(editor.isPlaying());
        }
        cursor(8500);
        take(300);
        ArrayList<AudioItem> overlays = audition();
        assertEquals(1, overlays.size());
        // The take begins where the cursor was, within the same pixel tolerance.
        assertEquals(8500, overlays.get(0).getStartTime(), 25);
    }

    @Test
    public void segmentGetsItsVolumeIsDeletedAndAllAreReset() {
        take(2000);
        cursor(3000);
        take(1000);
        // 1000 lies inside the first take (0 to 2000), selecting it: the button turns into delete
        // and the volume bar appears.
        cursor(1000);
        assertEquals(editor.getString(R.string.del), ((TextView) editor.findViewById(R.id.tv_audio_record)).getText());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llAudioFactor).getVisibility());
        MusicHost.drag(editor.findViewById(R.id.vsbAudioFactor), 80);
        ArrayList<AudioItem> overlays = audition();
        // Overlays come in time order: the selected first take took 80, the second kept 50.
        assertEquals(80, overlays.get(0).getVolume());
        assertEquals(50, overlays.get(1).getVolume());

        // A press while a segment is selected deletes it.
        MusicHost.touch(record, MotionEvent.ACTION_DOWN, 1);
        // The press deleted the selected first take, leaving only the one that starts at 3000.
        overlays = audition();
        assertEquals(1, overlays.size());
        assertEquals(3000, overlays.get(0).getStartTime(), 25);

        // Reset removes every take at once.
        editor.findViewById(R.id.tv_audio_reset).performClick();
        MusicHost.idle(10);
        assertEquals(0, audition().size());
    }

    @Test
    public void auditionAndResetHandTheEngineTheBackgroundAndEachTakeOnce() {
        take(2000);
        audition();
        AudioObject take = EditorTimeline.getInstance().getOverlaysAtCursor().get(0).getAudio();
        // The list is compared whole, so a take or background handed twice would fail here.
        assertEquals(List.of(EditorTimeline.getInstance().getBackgroundAudio(), take), engineAudio());
        editor.findViewById(R.id.tv_audio_reset).performClick();
        MusicHost.idle(10);
        audition();
        // After reset the engine holds only the background audio.
        assertEquals(List.of(EditorTimeline.getInstance().getBackgroundAudio()), engineAudio());
    }

    /** The audio the preview's engine holds, handed as a data source or on its audio channel. */
    private List<Object> engineAudio() {
        // Reads the lists "sources" and "audios" from the shadow of the editor's engine by
        // reflection.
        Object engine = Shadow.extract(editor.getEditor());
        List<Object> all = new ArrayList<>(ReflectionHelpers.<List<?>>getField(engine, "sources"));
        all.addAll(ReflectionHelpers.<List<?>>getField(engine, "audios"));
        // Only AudioObject entries count; video media in the same lists are dropped.
        all.removeIf(m -> !(m instanceof AudioObject));
        return all;
    }

    /** The user scrolls the timeline so that the cursor is at ms. */
    private void cursor(int ms) {
        TimelineHorizontalScrollView timeline =
                (TimelineHorizontalScrollView) editor.findViewById(R.id.audio_horizontal_scrollview);
        timeline.setPlayhead(ms);
        // The one-pixel scroll sends the change through the scroll path, as a user's drag would,
        // so the panel reacts to the new playhead.
        timeline.scrollTo(timeline.getScrollX() + 1, 0);
        MusicHost.idle(10);
    }
}
