/*
 * Tests the video preview screen under Robolectric in three ways: opened from part edit's play
 * button and from another app's ACTION_VIEW intent, fed a player error, and taken off screen and
 * back. The tests call the video view's OnPreparedListener themselves with a player from prepared,
 * so playback state, seek bar and duration text follow that player's length. The first test
 * borrows EditPreviewActivityTest's setup and helpers to drive part edit and capture the intent it
 * starts. That intent is then passed unchanged to Robolectric.buildActivity.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rd.standin.MediaFile;
import com.rd.xpk.editor.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Previewing a video file: from part edit by its path, and from another app by ACTION_VIEW.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {

    /** The platform player, told the file's length as the file itself gives it, then prepared. */
    private static MediaPlayer prepared(String path) throws Exception {
        // Registers the duration read from the file itself with ShadowMediaPlayer for this path,
        // so the prepared player reports the real length (3000 ms for b.mp4); the second MediaInfo
        // argument is the preparation delay, here 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(MediaFile.read(path).duration, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        // prepare is synchronous, so the player is already prepared when returned and its duration
        // is known.
        player.prepare();
        return player;
    }

    @Test
    public void previewByPathFromPartEditAndByViewIntent() throws Exception {
        // Part edit gets two clips, a picture and then a 3 s video, so index 1 below is the video.
        EditPreviewActivityTest part = new EditPreviewActivityTest();
        part.setUp();
        part.clip("a.png", 0);
        // The path is kept so the preview can be checked to play this same file.
        String path = part.clip("b.mp4", 3000).getPath();
        part.open(null);
        // With the video selected, the play button starts VideoPreviewActivity, and the next line
        // captures that intent.
        part.select(1);
        part.preview.findViewById(R.id.btnEditPreviewPlay).performClick();
        Intent byPath = shadowOf(part.preview).getNextStartedActivity();
        VideoPreviewActivity screen = Robolectric.buildActivity(VideoPreviewActivity.class, byPath).setup().get();
        ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.svpriview));
        assertEquals(path, video.getVideoPath());
        // Preparing is what starts playback and sizes the controls, so the state and seek bar are
        // checked only after this call.
        video.getOnPreparedListener().onPrepared(prepared(path));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The seek bar's max is the duration in milliseconds, 3000 for the 3 s clip.
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.sbEditor)).getMax());
        // 3000 ms shows as minutes, seconds and tenths: 00:03.0.
        assertEquals("00:03.0", ((TextView) screen.findViewById(R.id.tvEditorDuration)).getText().toString());
        // A tap on the picture pauses.
        screen.findViewById(R.id.rlPreview).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        // Another app's "view this video" reaches the screen through its intent filter.
        Uri uri = Uri.fromFile(new File(TestMedia.mp4("c.mp4", 2000, 64, 48, false)));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4");
        // resolveActivity matches the intent against the manifest's intent filters, so this checks
        // that the filter for video/mp4 views leads to the preview screen.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(VideoPreviewActivity.class.getName(), handler.activityInfo.name);
        screen = Robolectric.buildActivity(VideoPreviewActivity.class, view).setup().get();
        // Opened by ACTION_VIEW the view is given the URI rather than a path, so it is read back
        // with getVideoURIString.
        assertEquals(uri.toString(), shadowOf((VideoView) screen.findViewById(R.id.svpriview)).getVideoURIString());
    }

    @Test
    public void playerErrorTellsAndCloses() throws Exception {
        // The extra "action_path" is the same one part edit sends; the file is a real 2 s mp4.
        Intent byPath = new Intent().putExtra("action_path", TestMedia.mp4("d.mp4", 2000, 64, 48, false));
        VideoPreviewActivity screen = Robolectric.buildActivity(VideoPreviewActivity.class, byPath).setup().get();
        // Fires the error listener with what 1, MediaPlayer's MEDIA_ERROR_UNKNOWN, and no player.
        shadowOf((VideoView) screen.findViewById(R.id.svpriview)).getOnErrorListener().onError(null, 1, 0);
        assertEquals(screen.getString(R.string.preview_error), ShadowToast.getTextOfLatestToast());
        // isFinishing turns true once finish has been called, so the screen has closed itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingAndComingBackGoesOnWhereItWas() throws Exception {
        String path = TestMedia.mp4("e.mp4", 3000, 64, 48, false);
        ActivityController<VideoPreviewActivity> controller = Robolectric.buildActivity(VideoPreviewActivity.class,
                new Intent().putExtra("action_path", path)).setup();
        VideoView view = (VideoView) controller.get().findViewById(R.id.svpriview);
        shadowOf(view).getOnPreparedListener().onPrepared(prepared(path));
        // Seeks to 1500 ms, the middle of the 3 s video, before leaving.
        view.seekTo(1500);
        // Runs the full leave-and-return sequence of lifecycle calls.
        controller.pause().stop().restart().start().resume();
        // Back on screen the video view prepares its player again.
        shadowOf(view).getOnPreparedListener().onPrepared(prepared(path));
        // The position survives the new prepare and playback resumes from it.
        assertEquals(1500, view.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
    }
}
