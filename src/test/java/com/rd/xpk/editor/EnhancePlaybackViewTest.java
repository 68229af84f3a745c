/*
 * Drives EnhancePlaybackView on Robolectric's main looper, advancing simulated time with idleFor.
 * Each test initialises EnhanceVideoEditor, adds one still image as the only media, attaches the
 * view to an activity and then plays. The first test checks the listener calls and the progress
 * values. The second checks that play wins over pause when both come before the player is ready.
 * It also checks that regaining audio focus resumes only a pause caused by the focus loss.
 */
package com.rd.xpk.editor;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;

import com.rd.xpk.editor.modal.ImageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback view in a window builds its player and reports prepared, progress and completion.
 */
@RunWith(RobolectricTestRunner.class)
public class EnhancePlaybackViewTest {

    @Test
    public void playReportsPreparedProgressAndCompletion() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The editor is initialised before any playback view is made, with the activity's cache
        // directory as its path argument.
        EnhanceVideoEditor.init(activity, "custom", "developer", "app", activity.getCacheDir().getPath());
        final List<String> calls = new ArrayList<>();
        final List<Integer> positions = new ArrayList<>();
        EnhancePlaybackView view = new EnhancePlaybackView(activity, null);
        view.setPlaybackListener(new EnhancePlaybackView.PlaybackListener() {
            public void onPrepared(EnhancePlaybackView v) {
                calls.add("prepared");
            }

            public boolean onError(EnhancePlaybackView v, int what, int extra) {
                calls.add("error");
                return false;
            }

            public void onCompletion(EnhancePlaybackView v) {
                calls.add("completed");
            }

            public void onProgress(EnhancePlaybackView v, int position) {
                positions.add(position);
            }
        });
        // A 64x48 image held for 2000 ms is the whole timeline, so the duration and last progress
        // expected below are 2000.
        view.addMedia(new ImageObject(TestMedia.image("v.png", 64, 48, Color.RED, 0), 2000, 64, 48));
        activity.setContentView(view);
        view.play();
        // 2500 ms of simulated time covers the 2000 ms item with room to prepare, so completion
        // must already have happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        // onError never fires; prepared and completed each appear once, in that order.
        assertEquals("[prepared, completed]", calls.toString());
        assertEquals(2000, view.getDuration());
        // This checks the 4:3 shape rather than an exact size: any 4:3 size passes. For example,
        // 640x480 gives 640*48/480 = 64.
        assertEquals(64, view.getVideoWidth() * 48 / view.getVideoHeight());
        // Progress is reported many times, it rises over the run, and its last value is exactly
        // the duration.
        assertTrue(positions.size() > 10);
        assertTrue(positions.get(5) > positions.get(0));
        assertEquals(2000, (int) positions.get(positions.size() - 1));
        view.release();
    }

    /**
     * A play asked after a pause, both before the player is ready, plays; a pause the user made
     * stays when the audio focus comes back, one a call made ends.
     */
    @Test
    public void playAfterPauseBeforeReadyPlaysAndRegainedFocusKeepsTheUsersPause() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EnhanceVideoEditor.init(activity, "custom", "developer", "app", activity.getCacheDir().getPath());
        EnhancePlaybackView view = new EnhancePlaybackView(activity, null);
        view.addMedia(new ImageObject(TestMedia.image("w.png", 64, 48, Color.RED, 0), 5000, 64, 48));
        activity.setContentView(view);
        // Both calls come before the player has prepared; the later one, play, must decide the
        // state.
        view.pause();
        view.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(view.isPlaying());

        // The shadow AudioManager keeps the last focus request, and its listener lets the test
        // send focus changes by hand.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(activity.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses, and the gain that follows resumes, because that pause came from
        // the loss.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(view.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(view.isPlaying());
        // This pause is the user's, so the loss and gain that follow must leave playback stopped.
        view.pause();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(view.isPlaying());
        view.release();
    }
}
