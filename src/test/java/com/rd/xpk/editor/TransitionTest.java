/*
 * Builds each transition type between two 4000 ms pictures, runs it through a fresh
 * EnhanceVideoEditor, and checks the reported duration and the total timeline length. It also
 * checks that neither picture changed, by comparing a text snapshot from state taken before and
 * after. A second test shows that a join between video clips is limited by the shorter clip. A
 * third shows that a custom-media transition keeps its duration through a Parcel and copy.
 */
package com.rd.xpk.editor;

import android.graphics.Color;
import android.os.Parcel;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.transition.TransitionApng;
import com.rd.xpk.editor.transition.TransitionBlinkBlack;
import com.rd.xpk.editor.transition.TransitionBlinkWhite;
import com.rd.xpk.editor.transition.TransitionCustomMedia;
import com.rd.xpk.editor.transition.TransitionDown;
import com.rd.xpk.editor.transition.TransitionLeft;
import com.rd.xpk.editor.transition.TransitionOverlap;
import com.rd.xpk.editor.transition.TransitionRight;
import com.rd.xpk.editor.transition.TransitionUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * Every kind of transition builds between two images without touching them; a join overlaps its
 * two clips.
 */
@RunWith(RobolectricTestRunner.class)
public class TransitionTest {

    /**
     * Joins path, animation type, clip range, bounds and size into one string, so any change to a
     * clip shows up in a single comparison.
     */
    private static String state(ImageObject image) {
        return image.getPath() + " " + image.getAnimationType() + " " + image.getClipStart() + "-"
                + image.getClipEnd() + " " + image.getBoundsRect() + " " + image.getWidth() + "x" + image.getHeight();
    }

    @Test
    public void eachKindBuildsWithItsDurationAndLeavesTheClipsAlone() throws Exception {
        String picture = TestMedia.image("p.png", 48, 64, Color.GREEN, 0);
        File apng = new File(TestMedia.dir(), "t.png");
        // A three-byte file gives TransitionApng an existing path; its content is never checked.
        try (FileOutputStream out = new FileOutputStream(apng)) {
            out.write(new byte[]{1, 2, 3});
        }
        ImageObject from = new ImageObject(picture, 4000, 48, 64);
        ImageObject to = new ImageObject(TestMedia.image("q.png", 64, 48, Color.BLUE, 0), 4000, 64, 48);
        String before = state(from) + " / " + state(to);
        Transition[] kinds = {
                new TransitionLeft(from, to, 100), new TransitionRight(from, to, 100),
                new TransitionUp(from, to, 100), new TransitionDown(from, to, 100),
                new TransitionOverlap(from, to, 100), new TransitionBlinkWhite(from, to, 100),
                new TransitionBlinkBlack(from, to, 100), new TransitionApng(from, to, apng.getPath(), 100),
                new TransitionCustomMedia(picture, from, to, 100), new TransitionLeft(from, to, 1000)};
        for (Transition t : kinds) {
            // The first nine kinds ask for 100 ms yet are expected to report 300, so a short
            // request is raised. The last kind asks for 1000 ms and keeps it.
            int duration = t == kinds[kinds.length - 1] ? 1000 : 300;
            assertEquals(t.getClass().getSimpleName(), duration, t.getDuration());
            // A fresh editor for each kind keeps one transition's state out of the next, and
            // release frees it at the end of the pass.
            EnhanceVideoEditor editor = new EnhanceVideoEditor(RuntimeEnvironment.getApplication());
            editor.addDataSource(from);
            editor.addDataSource(t);
            editor.addDataSource(to);
            editor.prepare(false);
            // Checked again after prepare, so preparing the timeline must not alter the duration.
            assertEquals(t.getClass().getSimpleName(), duration, t.getDuration());
            // A flash, or a custom media that joins no clips, takes nothing off the timeline.
            boolean over = t instanceof TransitionBlinkWhite || t instanceof TransitionCustomMedia;
            // Two 4000 ms pictures make 8000 ms, and a join overlaps them by its duration, for
            // example 8000 - 300 = 7700.
            assertEquals(t.getClass().getSimpleName(), over ? 8000 : 8000 - duration, editor.getDuration());
            editor.release();
        }
        // The same from and to objects went into all ten transitions, so this one check covers
        // every kind.
        assertEquals(before, state(from) + " / " + state(to));
    }

    @Test
    public void videoJoinTrimsBothSidesToTheShorterOne() throws Exception {
        VideoObject from = (VideoObject) EnhanceVideoEditor.createMediaObject(TestMedia.mp4("5s.mp4", 5000, 320, 240, false));
        VideoObject to = (VideoObject) EnhanceVideoEditor.createMediaObject(TestMedia.mp4("2s.mp4", 2000, 320, 240, false));
        EnhanceVideoEditor editor = new EnhanceVideoEditor(RuntimeEnvironment.getApplication());
        editor.addDataSource(from);
        // 3000 ms is more than the 2000 ms clip holds, so that clip caps the overlap.
        editor.addDataSource(new TransitionLeft(from, to, 3000));
        editor.addDataSource(to);
        editor.prepare(false);
        // The 2 s clip leaves 1700 ms (300 kept), so both sides overlap by 1700 ms.
        assertEquals(5300, editor.getDuration());
        editor.release();
    }

    @Test
    public void customMediaCopiesAfterAParcel() throws Exception {
        String picture = TestMedia.image("m.png", 48, 64, Color.GREEN, 0);
        ImageObject from = new ImageObject(picture, 4000, 48, 64);
        ImageObject to = new ImageObject(picture, 4000, 48, 64);
        Parcel p = Parcel.obtain();
        // Written straight into the Parcel, then read back with the transition class's loader.
        p.writeParcelable(new TransitionCustomMedia(picture, from, to, 500), 0);
        p.setDataPosition(0);
        Transition restored = p.readParcelable(TransitionCustomMedia.class.getClassLoader());
        p.recycle();
        // copy(from, to) on the restored object must keep the 500 ms duration.
        assertEquals(500, restored.copy(from, to).getDuration());
    }
}
