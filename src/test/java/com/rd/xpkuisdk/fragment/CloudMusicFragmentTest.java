/*
 * Tests the editor's cloud music panel and the library list it opens, with a local server from
 * MusicHost. setUp chooses layout type 2, serves a real 20 s song and lists.json, then opens the
 * editor on its music tab. The list has a Pop section with a playable song A and a missing B, and
 * an empty Rock section. openLibrary clicks the music name, takes the started-for-result intent,
 * starts WebMusicActivity with it and searches its pager for the ListView that row and tap use.
 * One test downloads, previews and adds a song in a chosen range. The other covers a failed
 * download and a list the server refuses.
 */
package com.rd.xpkuisdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.http.MD5;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpkuisdk.EditorTimeline;
import com.rd.xpkuisdk.MusicHost;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.VideoEditActivity;
import com.rd.xpkuisdk.WebMusicActivity;
import com.rd.xpkuisdk.ui.ExpRangeSeekBarBaidu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The editor's cloud music panel (soundTrackLayoutTpye 2) and the library's list page it opens:
 * the cloud lists from the local server in sections, a song downloaded and previewed on tap, and
 * added in its chosen range.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudMusicFragmentTest {
    private MusicHost host;
    private VideoEditActivity editor;
    private ShadowActivity.IntentForResult started;
    private WebMusicActivity library;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        host = new MusicHost();
        // Type 2 selects the cloud music panel.
        host.ui.soundTrackLayoutTpye = 2;
        String a = host.song("a.mp3", 20000);
        // "times" is the length in seconds, shown as 00:20 and 00:05; B points to a path the
        // server lacks, so its download fails.
        host.serve("lists.json", "{\"code\":200,\"data\":[{\"name\":\"Pop\",\"musiclist\":["
                + "{\"url\":\"" + a + "\",\"name\":\"A\",\"times\":20},"
                + "{\"url\":\"" + host.server.baseUrl() + "/missing.mp3\",\"name\":\"B\",\"times\":5}]},"
                + "{\"name\":\"Rock\",\"musiclist\":[]}]}");
        editor = host.openEditor();
        editor.findViewById(R.id.rb_music).performClick();
        MusicHost.idle(500);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Opens the library from the panel and waits for its list. */
    private void openLibrary() throws Exception {
        editor.findViewById(R.id.tvMusicName).performClick();
        // The intent and its request code are kept so the library's result can later be delivered
        // back to the editor.
        started = shadowOf(editor).getNextStartedActivityForResult();
        library = host.start(WebMusicActivity.class, started.intent).get();
        // The ListView sits inside the pager's pages at some depth, so it is found by search
        // rather than by id.
        list = find((ViewGroup) library.findViewById(R.id.musicpager));
        // The list fills only after the lists are fetched, so the test waits for a first row.
        MusicHost.await(() -> list.getCount() > 0);
        MusicHost.idle(100);
    }

    /**
     * Depth-first in child order, returning the first ListView found, or null when the group holds
     * none.
     */
    private static ListView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ListView found = child instanceof ListView ? (ListView) child
                    : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    private String row(int position) {
        View row = list.getChildAt(position);
        // A row reads as title|song|duration; section headers have only a title, so they read
        // "Pop||", songs "|A|00:20".
        return ((TextView) row.findViewById(R.id.node_title)).getText() + "|"
                + ((TextView) row.findViewById(R.id.songname)).getText() + "|"
                + ((TextView) row.findViewById(R.id.duration)).getText();
    }

    private void tap(int position) {
        // The row's position is also passed as its id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void cloudSongIsDownloadedPreviewedAndAddedInItsRange() throws Exception {
        openLibrary();
        assertEquals(1000, started.requestCode);
        assertEquals(host.ui.cloudMusicUrl, started.intent.getStringExtra("cloudMusicUrl"));
        // Four rows: two section headers and two songs; the empty Rock list still gets its header.
        assertEquals(4, list.getCount());
        assertEquals("Pop||", row(0));
        assertEquals("|A|00:20", row(1));
        assertEquals("|B|00:05", row(2));
        assertEquals("Rock||", row(3));

        tap(1);
        final View song = list.getChildAt(1);
        MusicHost.await(() -> song.findViewById(R.id.item_add).getVisibility() == View.VISIBLE);
        // The download is saved in the music folder as the MD5 of its URL plus ".mp3".
        File target = new File(PathUtils.getMusicDir(), MD5.getMD5(host.server.baseUrl() + "/a.mp3") + ".mp3");
        assertTrue(target.isFile());
        ExpRangeSeekBarBaidu range = (ExpRangeSeekBarBaidu) song.findViewById(R.id.mrangseekbar);
        // Once downloaded, the range bar spans the whole 20000 ms song.
        assertEquals(20000L, (long) range.getSelectedMaxValue());
        assertEquals(View.VISIBLE, song.findViewById(R.id.iv_select_music_state).getVisibility());

        // Chooses 2000 to 12000 ms, which the editor must then use as the clip range.
        range.setSelectedMinValue(2000L);
        range.setSelectedMaxValue(12000L);
        song.findViewById(R.id.item_add).performClick();
        MusicHost.idle(10);
        assertTrue(library.isFinishing());
        // Delivers the library's result to the editor through the kept intent.
        host.returnTo(started.intent, library);
        AudioObject music = EditorTimeline.getInstance().getBackgroundAudio();
        assertEquals(target.getPath(), music.getPath());
        // The background audio is the downloaded file cut to the chosen range.
        assertEquals(2000, music.getClipStart());
        assertEquals(12000, music.getClipEnd());
        assertEquals("A", ((TextView) editor.findViewById(R.id.tvMusicName)).getText().toString());
    }

    @Test
    public void songThatFailsToDownloadCanBeTappedAgainAndARefusedListShowsNothing() throws Exception {
        openLibrary();
        tap(2);
        View song = list.getChildAt(2);
        // The progress bar shows while the download runs.
        assertEquals(View.VISIBLE, song.findViewById(R.id.music_pbar).getVisibility());
        // After the failure the download control is back and the progress hidden, so the row can
        // be tapped again; add stays invisible.
        MusicHost.await(() -> song.findViewById(R.id.music_down_layout).getVisibility() == View.VISIBLE
                && song.findViewById(R.id.music_pbar).getVisibility() == View.GONE);
        assertEquals(View.INVISIBLE, song.findViewById(R.id.item_add).getVisibility());

        // The server answers with code 500 and no data.
        host.serve("refused.json", "{\"code\":500,\"data\":[]}");
        WebMusicActivity other = host.start(WebMusicActivity.class, new Intent(host.app, WebMusicActivity.class)
                .putExtra("menu", 2).putExtra("cloudMusicUrl", host.server.baseUrl() + "/refused.json")).get();
        MusicHost.idle(500);
        // The refused list leaves the page empty rather than failing.
        assertEquals(0, find((ViewGroup) other.findViewById(R.id.musicpager)).getCount());
    }
}
