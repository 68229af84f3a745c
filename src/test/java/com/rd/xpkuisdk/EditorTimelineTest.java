/*
 * Checks the shared editor timeline: shifting words, secondary words, subtitles, effects and
 * overlays by the change in an absolute offset; filtering and clipping them at the playhead; and
 * truncating them, with the background audio, at a cut point. The timeline comes from getInstance,
 * so its state outlives a test unless the @After hook undoes it.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.TestMedia;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.fragment.AudioItem;
import com.rd.xpkuisdk.model.SpecialInfo;
import com.rd.xpkuisdk.model.WordInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorTimelineTest {
    /**
     * A single shared instance: anything a test leaves here is seen by the next test in the same
     * process.
     */
    private final EditorTimeline timeline = EditorTimeline.getInstance();

    @After
    public void clear() {
        timeline.reset();
        // The offset is absolute, so it must go back to 0 after each test. If it stayed at 300,
        // the next test's first shift(500) would move its items by only +200.
        timeline.shift(0);
    }

    private static WordInfo word(int start, int end) {
        WordInfo w = new WordInfo();
        w.setStart(start);
        w.setEnd(end);
        return w;
    }

    private static SubtitleEffectsObject subtitle(int start, int end) {
        SubtitleEffectsObject s = new SubtitleEffectsObject(10, 10);
        s.setTimelineRange(start, end);
        return s;
    }

    private static AudioItem overlay(int start, int end) {
        AudioItem a = new AudioItem(start, null);
        a.setStartTime(start);
        a.setEndTime(end);
        return a;
    }

    private static <T> ArrayList<T> list(T... items) {
        // List.of gives an unmodifiable list, so wrapping it in an ArrayList lets truncate remove
        // items from the lists it is given.
        return new ArrayList<>(List.of(items));
    }

    @Test
    public void shiftMovesByTheChangeAndTruncateDropsWhatRunsPast() throws Exception {
        timeline.setWords(list(word(1000, 2000), word(3000, 5000)));
        timeline.setSecondaryWords(list(word(0, 1000)));
        timeline.setSubtitles(list(subtitle(1000, 2000), subtitle(3000, 5000)));
        timeline.setEffects(list(new SpecialInfo(1000, 2000), new SpecialInfo(3000, 5000)));
        timeline.setOverlays(list(overlay(0, 1000), overlay(2000, 4000)));

        // The offset is absolute: 0 -> 500 moves everything +500, 500 -> 300 moves it -200.
        timeline.shift(500);
        // Net change is +300. word(1000, 2000) starts at 1300, and word(3000, 5000) ends at 5300.
        timeline.shift(300);
        assertEquals(1300, timeline.getWords().get(0).getStart());
        assertEquals(5300, timeline.getWords().get(1).getEnd());
        assertEquals(300, timeline.getSecondaryWords().get(0).getStart());
        // A playhead of 10000 lies past every item, so the AtPlayhead getters return them all and
        // index 1 exists.
        timeline.setPlayhead(10000);
        // subtitle(3000, 5000) + 300 gives a start of 3300. effect(1000, 2000) gives 1300, and
        // overlay(2000, 4000) gives 2300.
        assertEquals(3300, timeline.getSubtitlesAtPlayhead().get(1).getTimelineStart());
        assertEquals(1300, timeline.getEffectsAtPlayhead().get(0).getStartTime());
        assertEquals(2300, timeline.getOverlaysAtCursor().get(1).getStartTime());

        // At the playhead: a word across it comes as a clipped copy, a subtitle across it not
        // at all, an effect by its start.
        timeline.setPlayhead(4000);
        WordInfo stored = timeline.getWords().get(1);
        // The stored word runs 3300–5300, which crosses 4000, so its copy ends at 4000 while the
        // stored one still ends at 5300.
        WordInfo clipped = timeline.getWordsAtPlayhead().get(1);
        assertNotSame(stored, clipped);
        assertEquals(4000, clipped.getEnd());
        assertEquals(5300, stored.getEnd());
        // Subtitle 1300–2300 lies wholly before 4000; subtitle 3300–5300 crosses it and is left
        // out.
        assertEquals(1, timeline.getSubtitlesAtPlayhead().size());
        // Both effects start at or before 4000 (1300 and 3300), so both count even though one ends
        // at 5300.
        assertEquals(2, timeline.getEffectsAtPlayhead().size());
        // Overlay 2300–4300 is clipped to end at 4000.
        assertEquals(4000, timeline.getOverlaysAtCursor().get(1).getEndTime());

        // Truncating at 4000 drops all that ends past it, effects only when they start past it,
        // and cuts the background audio there.
        AudioObject music = (AudioObject) EnhanceVideoEditor.createMediaObject(TestMedia.wav("m.wav", 6000));
        music.setTimelineRange(0, 6000);
        timeline.setBackgroundAudio(music);
        // Cut at 4000. Words 3300–5300, subtitle 3300–5300 and overlay 2300–4300 end past it and
        // go. The effect starting at 3300 stays, and the music's 0–6000 becomes 0–4000.
        timeline.truncate(4000);
        // The playhead is moved past everything again, so the counts below show the stored lists
        // rather than playhead filtering.
        timeline.setPlayhead(10000);
        assertEquals(1, timeline.getWords().size());
        assertEquals(1, timeline.getSecondaryWords().size());
        assertEquals(1, timeline.getSubtitlesAtPlayhead().size());
        assertEquals(2, timeline.getEffectsAtPlayhead().size());
        assertEquals(1, timeline.getOverlaysAtCursor().size());
        assertEquals(4000, music.getTimelineEnd());
        // At 3000 the effect starting at 3300 now starts past the cut and is dropped, leaving 1.
        timeline.truncate(3000);
        assertEquals(1, timeline.getEffectsAtPlayhead().size());
    }
}
