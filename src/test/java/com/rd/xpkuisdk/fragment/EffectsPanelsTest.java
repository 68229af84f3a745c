package com.rd.xpkuisdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.rd.standin.ShadowMediaObject;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.TestMedia;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.VideoEditActivity;
import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.manager.UIConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The effect panels of the editor (filters, doodle, transitions, themes, MV), each opened from the
 * editor the way a host opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsPanelsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<VideoEditActivity> controller;
    private VideoEditActivity editor;

    @Before
    public void setUp() {
        UIConfiguration ui = XpkSdk.getXpksdkService().getUiConfiguration();
        ui.filterLayoutTpye = 1;
        ui.enableMV = false;
        ui.mvUrl = null;
        VideoEditActivity.previewEffect = 0;
        FilterFragment.selectedFilter = 0;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        XpkSdk.init(app, "custom", "dev", "app", app.getCacheDir().getPath(), false, null, null);
        ShadowStatFs.registerStats(app.getCacheDir(), 100000, 100000, 100000);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The host's part: a 3 s video and clips-1 pictures of 2 s handed to XpkSdk.openEditor. */
    private void openEditor(int clips) throws Exception {
        ArrayList<MediaObject> media = new ArrayList<>();
        media.add(new VideoObject(TestMedia.mp4("a.mp4", 3000, 320, 240, true), 3000, 320, 240));
        for (int i = 1; i < clips; i++) {
            media.add(new ImageObject(TestMedia.image("b" + i + ".png", 40, 30, Color.RED, 0), 2000, 40, 30));
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        XpkSdk.openEditor(host, media, null);
        controller = Robolectric.buildActivity(VideoEditActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        editor = controller.get();
        idle(500);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        idle(500);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T panel() {
        return (T) editor.getFragmentManager().findFragmentById(R.id.fl_fragment_container);
    }

    @SuppressWarnings("unchecked")
    private static List<MediaObject> layers(EnhanceVideoEditor e) {
        return new ArrayList<>((List<MediaObject>) ReflectionHelpers.getField(e, "mediaList"));
    }

    /** The filter (slot 4) set on each clip of the editor. */
    private static List<Long> clipFilters(EnhanceVideoEditor e) {
        List<Long> result = new ArrayList<>();
        for (MediaObject m : layers(e)) {
            if (m instanceof ImageObject && ShadowMediaObject.recordOf(m).scalar(0) <= 1) {
                result.add(ShadowMediaObject.recordOf(m).scalar(4));
            }
        }
        return result;
    }

    /** Starts the export and returns its editor, read before the export finishes and drops it. */
    private EnhanceVideoEditor export() {
        editor.findViewById(R.id.right).performClick();
        return ReflectionHelpers.getField(editor, "exporter");
    }

    @Test
    public void filterPickedGoesToPreviewAndExportAndBackRestoresThePrevious() throws Exception {
        openEditor(2);
        click(R.id.rb_filter);
        FilterFragment filter = panel();
        GridView grid = filter.getView().findViewById(R.id.gvFliter);
        grid.getChildAt(1).findViewById(R.id.ivFliter).performClick();
        idle(100);
        assertEquals(List.of(5L, 5L), clipFilters(editor.getEditor()));
        click(R.id.right); // confirm
        assertEquals(5, VideoEditActivity.previewEffect);

        click(R.id.rb_filter);
        grid = ((FilterFragment) panel()).getView().findViewById(R.id.gvFliter);
        grid.getChildAt(2).findViewById(R.id.ivFliter).performClick();
        idle(100);
        assertEquals(List.of(6L, 6L), clipFilters(editor.getEditor()));
        editor.onBackPressed();
        idle(500);
        assertEquals(List.of(5L, 5L), clipFilters(editor.getEditor()));

        assertEquals(List.of(5L, 5L), clipFilters(export()));
    }
}
