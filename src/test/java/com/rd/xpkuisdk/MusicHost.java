package com.rd.xpkuisdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rd.standin.MediaFile;
import com.rd.stubs.server.LocalServer;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.TestMedia;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.manager.UIConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The host's part in the music and dubbing tests: the SDK initialised, the editor opened by intent
 * with one 10 s video, a local server over a folder of the test's files, and the main looper's
 * clock.
 */
public class MusicHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final UIConfiguration ui = XpkSdk.getXpksdkService().getUiConfiguration();
    public final File site = new File(app.getCacheDir(), "site");
    public final LocalServer server;
    public MediaObject video;
    public ActivityController<VideoEditActivity> editor;
    private final ArrayList<ActivityController<?>> screens = new ArrayList<>();

    public MusicHost() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        XpkSdk.init(app, "custom", "developer", "app", app.getCacheDir().getPath(), false, null, null);
        ui.soundTrackLayoutTpye = 1;
        site.mkdirs();
        server = new LocalServer(site).start();
        ui.musicUrl = server.baseUrl() + "/singers.html";
        ui.cloudMusicUrl = server.baseUrl() + "/lists.json";
        // No theme: no head or tail on the timeline (a theme's offsets outlive the editor).
        EditorTimeline.getInstance().shift(0);
        EditorTimeline.getInstance().setTrimStart(0);
    }

    /** Serves an M4A song of that length (ms) under name; returns its address. */
    public String song(String name, int duration) throws IOException {
        MediaFile.writeMp4(new File(site, name), duration, 0, 0, true);
        return server.baseUrl() + "/" + name;
    }

    public String serve(String name, String text) throws IOException {
        Files.write(new File(site, name).toPath(), text.getBytes("UTF-8"));
        return server.baseUrl() + "/" + name;
    }

    public VideoEditActivity openEditor() throws IOException {
        ArrayList<MediaObject> list = new ArrayList<>();
        video = EnhanceVideoEditor.createMediaObject(TestMedia.mp4("v.mp4", 10000, 320, 240, true));
        list.add(video);
        editor = start(VideoEditActivity.class, new Intent(app, VideoEditActivity.class).putExtra("extra_media_list", list));
        idle(500);
        return editor.get();
    }

    public <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, screen);
        return screen;
    }

    /** Hands the screen's result to the editor that started it for a result. */
    public void returnTo(Intent started, Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(editor.get()).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        idle(100);
    }

    public void close() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        server.stop();
    }

    public static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the clock until done holds, letting downloads on their own threads finish (5 s at most). */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(done.call());
    }

    /**
     * A user's drag on a VerticalSeekBar, from its foot up to the given share of its track; the
     * track is drawn turned, so its left padding lies at the foot and its right one at the top.
     */
    public static void drag(View bar, int percent) {
        float y = bar.getHeight() - bar.getPaddingLeft()
                - percent * (bar.getHeight() - bar.getPaddingLeft() - bar.getPaddingRight()) / 100f;
        touch(bar, MotionEvent.ACTION_DOWN, y);
        touch(bar, MotionEvent.ACTION_UP, y);
    }

    public static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, y, 0));
    }

    /** The WebView inside a view (an RdWebView). */
    public static android.webkit.WebView webView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView web = webView(((ViewGroup) view).getChildAt(i));
            if (null != web) {
                return web;
            }
        }
        return null;
    }
}
