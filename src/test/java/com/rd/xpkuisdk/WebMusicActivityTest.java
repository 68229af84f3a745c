package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.web.IJSSinger;
import com.rd.xpkuisdk.web.IJSWebMusic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * The music library's web page, its page's part played by calling the JS bridge the way the page
 * does: a singer page opens, a song downloads from the local server and is picked.
 */
@RunWith(RobolectricTestRunner.class)
public class WebMusicActivityTest {
    private MusicHost host;
    private ActivityController<WebMusicActivity> screen;
    private WebMusicActivity library;
    private WebView singerPage;
    private IJSSinger singer;

    @Before
    public void setUp() throws Exception {
        host = new MusicHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Opens the library as the music panel does and the singer page as the list page does. */
    private void openSinger(int menu) throws Exception {
        screen = host.start(WebMusicActivity.class, new Intent(host.app, WebMusicActivity.class)
                .putExtra("menu", menu));
        library = screen.get();
        WebView listPage = MusicHost.webView(library.findViewById(R.id.mwebmusic_view));
        assertEquals(host.ui.musicUrl, shadowOf(listPage).getLastLoadedUrl());
        IJSWebMusic list = (IJSWebMusic) shadowOf(listPage).getJavascriptInterface("android");
        fromPage(() -> list.PersonalMusic(host.server.baseUrl() + "/singer.html?id=1"));
        MusicHost.idle(100);
        singerPage = MusicHost.webView(library.findViewById(R.id.mwebview_singer));
        singer = (IJSSinger) shadowOf(singerPage).getJavascriptInterface("android");
    }

    /** Calls the bridge as the page does: on the web view's own thread, not the main one. */
    private static void fromPage(Runnable call) throws Exception {
        FutureTask<Void> bridge = new FutureTask<>(call, null);
        new Thread(bridge).start();
        bridge.get();
    }

    /**
     * Asks the page for a download and runs the main looper task by task until it is over: what
     * the page was told and what the right button said, in order.
     */
    private List<String> download(String url, String id, String name) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        TextView right = (TextView) library.findViewById(R.id.right);
        String over = library.getString(R.string.download_over);
        List<String> log = new ArrayList<>();
        fromPage(() -> singer.DowningMusic(url, id, 0, name, "Singer"));
        for (int i = 0; i < 500 && !(over.contentEquals(right.getText()) && looper.isIdle()); i++) {
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            for (String seen : new String[]{shadowOf(singerPage).getLastLoadedUrl(), right.getText().toString()}) {
                if (!log.contains(seen)) {
                    log.add(seen);
                }
            }
        }
        assertTrue(log.toString(), right.isEnabled());
        return log;
    }

    @Test
    public void pageOpensSingerDownloadsWithProgressAndPicksTheSong() throws Exception {
        String url = host.song("song.mp3", 3000);
        openSinger(0);
        assertEquals(1, ((ViewPager) library.findViewById(R.id.musicpager)).getCurrentItem());
        assertEquals(View.VISIBLE, library.findViewById(R.id.mwebview_singer).getVisibility());
        assertEquals(View.GONE, library.findViewById(R.id.mwebmusic_view).getVisibility());
        assertEquals(host.server.baseUrl() + "/singer.html?id=1&midstr=", shadowOf(singerPage).getLastLoadedUrl());

        List<String> log = download(url, "7", "Song");
        // Told in order: the page its steps, the button its words. The download may end before
        // the button's first word is shown.
        String ing = library.getString(R.string.download_ing);
        assertEquals(List.of("javascript:progress('7',100 )", "javascript:downend('7' )", "javascript:recover()"),
                log.stream().filter(seen -> seen.startsWith("javascript:")).toList());
        assertEquals(List.of(ing, "Done"), log.stream().filter(seen -> seen.equals(ing) || seen.equals("Done")).toList());
        library.findViewById(R.id.right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        AudioMusicInfo song = shadowOf(library).getResultIntent().getParcelableExtra("musicinfo.....");
        assertEquals("Song", song.getName());
        assertEquals(3000, song.getDuration());
        assertEquals(3000, song.getEnd());
        assertTrue(new File(song.getPath()).isFile());

        // The next library marks the song on the singer page and picks it without downloading.
        openSinger(0);
        assertTrue(shadowOf(singerPage).getLastLoadedUrl().endsWith("&midstr=7"));
        fromPage(() -> singer.SelectedMusic("7", url));
        MusicHost.idle(10);
        library.findViewById(R.id.right).performClick();
        AudioMusicInfo again = shadowOf(library).getResultIntent().getParcelableExtra("musicinfo.....");
        assertEquals(song.getPath(), again.getPath());
    }

    /** The singer page's own links open in it, also after a download; a link to another site opens outside. */
    @Test
    public void singerPageLinksStayInItAndOtherSitesOpenOutside() throws Exception {
        openSinger(0);
        download(host.song("song.mp3", 1000), "7", "Song");
        WebViewClient client = shadowOf(singerPage).getWebViewClient();
        String next = host.server.baseUrl() + "/singer.html?id=2";
        assertTrue(client.shouldOverrideUrlLoading(singerPage, next));
        assertEquals(next, shadowOf(singerPage).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(singerPage, "https://example.com/"));
        assertEquals(next, shadowOf(singerPage).getLastLoadedUrl());
        Intent viewer = shadowOf(library).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, "https://example.com/"), List.of(viewer.getAction(), viewer.getDataString()));
    }

    @Test
    public void libraryClosedWhileASongDownloads() throws Exception {
        String url = host.song("late.mp3", 3000);
        openSinger(0);
        fromPage(() -> singer.DowningMusic(url, "8", 0, "Late", "Singer"));
        fromPage(() -> singer.DowningMusic(host.server.baseUrl() + "/missing.mp3", "9", 0, "Gone", "Singer"));
        // The two downloads start, and nothing else runs on the main thread till the screen is gone.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        for (int i = 0; i < 250 && (downloading("8") || downloading("9")); i++) {
            Thread.sleep(20);
        }
        // The screen is closed before the ends of both downloads are handled.
        screen.destroy();
        MusicHost.idle(100);
    }

    private static boolean downloading(String id) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DownLoadUtils-" + id) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void failedDownloadIsToldToThePageAndNothingIsReturned() throws Exception {
        openSinger(0);
        List<String> log = download(host.server.baseUrl() + "/missing.mp3", "9", "Gone");
        assertTrue(log.contains("javascript:downfailed('9' )"));
        assertFalse(log.contains("javascript:downend('9' )"));
        library.findViewById(R.id.right).performClick();
        assertTrue(library.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(library).getResultCode());

        // The camera and the cloud music panel ask for the cloud list page.
        openSinger(2);
        assertEquals(0, ((ViewPager) library.findViewById(R.id.musicpager)).getCurrentItem());
    }
}
