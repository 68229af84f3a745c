/*
 * Robolectric tests that drive the video editor's music panel through the shared MusicHost helper.
 * setUp opens the editor and shows the music panel, and tearDown closes the host. Each test then
 * checks the results in three places: the EditorTimeline singleton's background audio, the private
 * mediaList of the preview view, and the panel's own widgets. pickFromLibrary is shared by most
 * tests: it plays the song library's round trip through a started activity, its JavaScript bridge
 * and a returned result.
 */
package com.rd.xpkuisdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.EditorTimeline;
import com.rd.xpkuisdk.MusicHost;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.VideoEditActivity;
import com.rd.xpkuisdk.WebMusicActivity;
import com.rd.xpkuisdk.managers.MusicManager;
import com.rd.xpkuisdk.ui.ExpRangeSeekBarMusic;
import com.rd.xpkuisdk.web.IJSSinger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The editor's music panel: a song picked in the library becomes the background music, its trim
 * and volume are edited, it is removed, and the videos' own sound is switched.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicEditFragmentTest {
    /**
     * Opens the editor, starts and returns from other activities, and exposes ui, video and app to
     * the tests.
     */
    private MusicHost host;
    /**
     * Replaced after a rotation, because host.editor.get() then returns a recreated activity.
     */
    private VideoEditActivity editor;

    /**
     * Some layouts have no rb_music tab, so the music panel is opened through extbMusic instead.
     */
    @Before
    public void setUp() throws Exception {
        host = new MusicHost();
        editor = host.openEditor();
        View tab = editor.findViewById(R.id.rb_music);
        (null != tab ? tab : editor.findViewById(R.id.extbMusic)).performClick();
        MusicHost.idle(500);
    }

    /**
     * Clears the wizard flag that the delete test sets before the host is closed.
     */
    @After
    public void tearDown() {
        host.ui.enableWizard = false;
        host.close();
    }

    /** The library's web page downloads a 30 s song and it is picked; returns the library's intent. */
    private Intent pickFromLibrary() throws Exception {
        // A 30000 ms song, which later shows as the duration 00:30.0 (portrait) or 00:30
        // (landscape).
        String url = host.song("song.mp3", 30000);
        // Tapping the song name opens the library for a result, which is captured below.
        editor.findViewById(R.id.tvMusicName).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        WebMusicActivity library = host.start(WebMusicActivity.class, started.intent).get();
        // The JavaScript bridge registered under the name "android" on the library's web view;
        // calling it plays the part of the web page.
        IJSSinger page = (IJSSinger) shadowOf(MusicHost.webView(library.findViewById(R.id.mwebview_singer)))
                .getJavascriptInterface("android");
        page.DowningMusic(url, "7", 0, "Song", "Singer");
        TextView done = (TextView) library.findViewById(R.id.right);
        String over = library.getString(R.string.download_over);
        // The confirm button becomes usable only once it is enabled and shows the download_over
        // text.
        MusicHost.await(() -> done.isEnabled() && over.contentEquals(done.getText()));
        MusicHost.idle(10);
        done.performClick();
        // The library must be started with request code 226, or the editor would not take its
        // result.
        assertEquals(226, started.requestCode);
        // Delivers the library's result to the editor, as onActivityResult would.
        host.returnTo(started.intent, library);
        // The panel finds the song in its history on a thread of its own, then selects it.
        int name = null != editor.findViewById(R.id.tvLandName) ? R.id.tvLandName : R.id.tvMusicName;
        MusicHost.await(() -> "Song".equals(text(name)));
        return started.intent;
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    @Test
    public void defaultSoundtrackIsTheBackgroundMusicShownInThePanelAndPlayed() throws Exception {
        // The sub-menu appears asynchronously, so the test waits for it instead of asserting at
        // once.
        MusicHost.await(() -> View.VISIBLE == editor.findViewById(R.id.llMusicSubMenu).getVisibility());
        assertEquals("Track 1", text(R.id.tvMusicName));
        AudioObject music = EditorTimeline.getInstance().getBackgroundAudio();
        assertEquals(1000, music.getDuration());
        // Reads the preview's private list of played media to check that the music is really in
        // playback.
        List<MediaObject> played = ReflectionHelpers.getField(editor.findViewById(R.id.epvPreview), "mediaList");
        assertTrue(played.contains(music));
    }

    @Test
    public void playIconShowsPlayWhenAPickedSongStopsThePreview() throws Exception {
        pickFromLibrary();
        ImageView icon = (ImageView) editor.findViewById(R.id.ivPlayerState1);
        // Picking a song leaves the preview stopped, so the icon must show play.
        assertFalse(editor.isPlaying());
        assertEquals(R.drawable.btn_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Tapping the preview starts playback and the icon switches to pause.
        editor.findViewById(R.id.epvPreview).performClick();
        assertTrue(editor.isPlaying());
        assertEquals(R.drawable.btn_pause, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void turningTheDeviceThereAndBackKeepsTheClipsAndTheMusicOnce() throws Exception {
        MusicHost.await(() -> View.VISIBLE == editor.findViewById(R.id.llMusicSubMenu).getVisibility());
        // The music path is kept so that it can be compared after the editor is recreated.
        String music = EditorTimeline.getInstance().getBackgroundAudio().getPath();
        // Rotating to landscape and back recreates the activity twice; each change is idled before
        // the next one.
        RuntimeEnvironment.setQualifiers("+land");
        host.editor.configurationChange();
        MusicHost.idle(500);
        RuntimeEnvironment.setQualifiers("+port");
        host.editor.configurationChange();
        MusicHost.idle(500);
        editor = host.editor.get();
        MusicHost.await(() -> View.VISIBLE == editor.findViewById(R.id.llMusicSubMenu).getVisibility());
        List<MediaObject> played = ReflectionHelpers.getField(editor.findViewById(R.id.epvPreview), "mediaList");
        // Exactly two entries, the video and then the music: rebuilding must not add the music a
        // second time.
        assertEquals(2, played.size());
        assertEquals(host.video.getPath(), played.get(0).getPath());
        assertEquals(music, played.get(1).getPath());
        assertEquals(10000, editor.getPlaybackDuration());
    }

    @Test
    public void librarySongBecomesBackgroundMusicKeptInHistoryAndReselected() throws Exception {
        Intent library = pickFromLibrary();
        // The library is opened on its menu 0.
        assertEquals(0, library.getIntExtra("menu", -1));

        AudioObject music = EditorTimeline.getInstance().getBackgroundAudio();
        String path = music.getPath();
        assertEquals(30000, music.getDuration());
        assertEquals("Song", text(R.id.tvMusicName));
        assertEquals("00:30.0", text(R.id.tvMusicDuration));
        // Clearing and re-initialising the manager reloads the history, which proves the song was
        // stored and not only kept in memory.
        MusicManager.getInstance().clear();
        MusicManager.getInstance().init(host.app);
        assertEquals(path, MusicManager.getInstance().getHistory().get(0).getPath());

        // Leaving for the theme tab and coming back rebuilds the panel, which must reselect the
        // same song.
        editor.findViewById(R.id.rb_theme).performClick();
        MusicHost.idle(500);
        editor.findViewById(R.id.rb_music).performClick();
        MusicHost.idle(500);
        MusicHost.await(() -> View.VISIBLE == editor.findViewById(R.id.llMusicSubMenu).getVisibility());
        assertEquals("Song", text(R.id.tvMusicName));
        assertEquals(path, EditorTimeline.getInstance().getBackgroundAudio().getPath());
    }

    @Test
    public void editPanelAppliesTrimAndVolumeAndCancelRestoresThem() throws Exception {
        pickFromLibrary();
        ExpRangeSeekBarMusic range = (ExpRangeSeekBarMusic) editor.findViewById(R.id.rs_music_track_range_seek_bar);
        View volume = editor.findViewById(R.id.vsbMusicFactor);

        editor.findViewById(R.id.ivMusicEdit).performClick();
        MusicHost.idle(200);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rl_music_soundtrack_layout).getVisibility());
        // The range is in ms: 5000 to 20000 gives 15000 ms, shown as 00:15.0 once confirmed.
        range.setSelectedMinValue(5000L);
        range.setSelectedMaxValue(20000L);
        MusicHost.drag(volume, 80);
        // The right button confirms the edit and hides the soundtrack layout.
        editor.findViewById(R.id.right).performClick();
        MusicHost.await(() -> "00:15.0".equals(text(R.id.tvMusicDuration)));
        AudioObject music = EditorTimeline.getInstance().getBackgroundAudio();
        assertEquals(5000, music.getClipStart());
        assertEquals(20000, music.getClipEnd());
        assertEquals(80, music.getFactor());
        assertEquals(View.GONE, editor.findViewById(R.id.rl_music_soundtrack_layout).getVisibility());

        editor.findViewById(R.id.ivMusicEdit).performClick();
        MusicHost.idle(200);
        range.setSelectedMinValue(1000L);
        MusicHost.drag(volume, 10);
        // The volume is applied to the timeline live while editing, before any confirm.
        assertEquals(10, EditorTimeline.getInstance().getBackgroundAudio().getFactor());
        // Back cancels the edit: the confirmed start of 5000 ms and volume of 80 come back, and so
        // does the seek bar's thumb.
        editor.onBackPressed();
        MusicHost.idle(200);
        music = EditorTimeline.getInstance().getBackgroundAudio();
        assertEquals(5000, music.getClipStart());
        assertEquals(80, music.getFactor());
        assertEquals(5000L, (long) range.getSelectedMinValue());
        // The preview is built again, ready at its start.
        assertEquals(10000, editor.getPlaybackDuration());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePanelShowsThePickedSongAndBackRebuildsThePreview() throws Exception {
        pickFromLibrary();
        MusicHost.idle(200);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rlMusicLandName).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llMusicFactor).getVisibility());
        assertEquals("Song", text(R.id.tvLandName));
        // Landscape shows the duration without tenths, unlike portrait's 00:30.0.
        assertEquals("00:30", text(R.id.tvLandDuration));
        editor.onBackPressed();
        MusicHost.idle(200);
        assertEquals(10000, editor.getPlaybackDuration());
    }

    @Test
    public void deleteRemovesMusicAndOriginalSoundMutesTheVideos() throws Exception {
        pickFromLibrary();
        // Deleting leaves no background audio, and the panel falls back to its empty state.
        editor.findViewById(R.id.ivMusicDelete).performClick();
        MusicHost.idle(200);
        assertNull(EditorTimeline.getInstance().getBackgroundAudio());
        assertEquals("Add music", text(R.id.tvMusicName));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ivMusicLibrary2).getVisibility());

        View originalSound = editor.findViewById(R.id.tbOriginVoice);
        // The original-sound switch sets the video's volume factor to 0, and a second tap sets it
        // back to 100.
        originalSound.performClick();
        MusicHost.idle(200);
        assertEquals(0, ((VideoObject) host.video).getFactor());
        originalSound.performClick();
        MusicHost.idle(200);
        assertEquals(100, ((VideoObject) host.video).getFactor());

        // A wizard host is told the switch's state.
        originalSound.performClick();
        // After a third tap the switch is muted again; a wizard host gets that state in the result
        // extra xpk_all_media_mute when back is pressed.
        host.ui.enableWizard = true;
        editor.onBackPressed();
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("xpk_all_media_mute", false));
    }
}
