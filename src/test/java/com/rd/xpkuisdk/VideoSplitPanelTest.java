package com.rd.xpkuisdk;

import static com.rd.xpkuisdk.EditPreviewActivityTest.idle;
import static com.rd.xpkuisdk.EditPreviewActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.TestMedia;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.model.SplitItem;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.AddItem;
import com.rd.xpkuisdk.ui.VideoThumbNailView;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The split panel of part edit, on a picture and a 30 s video: the strip of frames, splits at the
 * playhead, the part dragged to the trash, and the parts that replace the video in the editor's
 * lists on confirm (cancel keeps the video).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSplitPanelTest {
    private EditPreviewActivity preview;
    private final ArrayList<MediaObject> clips = new ArrayList<>();
    private TimelineHorizontalScrollView scroll;
    private VideoThumbNailView strip;

    @Test
    public void splitRefusesShortPartsAndConfirmedPartsReplaceTheVideo() throws Exception {
        open();
        // 15 frames, one per 2 s, each 4:3 at the strip height, each the frame at the middle of its 2 s.
        assertEquals(15 * (int) (strip.getHeight() * (320 / 240.0)), strip.getWidth());
        for (int t = 1000; t < 30000; t += 2000) {
            for (int i = 0; i < 300 && strip.getBitmap(t) == null; i++) {
                idle(20);
                Thread.sleep(10);
            }
            assertTrue(strip.getBitmap(t) != null);
        }
        // A part of 0.2 s or less is refused with a message that says so, before and after the
        // first split; a part of about 0.68 s is taken.
        split(100);
        assertTrue(strip.getSegments().isEmpty());
        split(680);
        split(780);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("0.2 seconds"));
        split(12000);
        assertEquals(3, strip.getSegments().size());

        // The part right of the playhead, long-pressed and dragged up over the clip row, is dropped.
        int[] at = new int[2];
        scroll.getLocationInWindow(at);
        float x = at[0] + scroll.getInset() + 5, y = at[1] + scroll.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(preview, down, MotionEvent.ACTION_DOWN, x, y);
        idle(ViewConfiguration.getLongPressTimeout() + 300);
        touch(preview, down, MotionEvent.ACTION_MOVE, x, y);
        touch(preview, down, MotionEvent.ACTION_MOVE, x, y - 1);
        touch(preview, down, MotionEvent.ACTION_MOVE, x, y - 300);
        touch(preview, down, MotionEvent.ACTION_UP, x, y - 300);
        idle(300);
        assertEquals(2, strip.getSegments().size());

        preview.findViewById(R.id.public_menu_sure).performClick();
        ArrayList<MediaObject> media = close(3);
        assertEquals(clips.get(0), media.get(0));
        assertRange(0, 680, media.get(1));
        assertRange(680, 12000, media.get(2));
    }

    @Test
    public void cancelKeepsTheVideo() throws Exception {
        open();
        split(12000);
        preview.findViewById(R.id.public_menu_cancel).performClick();
        assertRange(0, 30000, close(2).get(1));
    }

    /** Opens part edit with the extras the editor sends, chooses the video and presses split. */
    private void open() throws Exception {
        XpkSdk.init(RuntimeEnvironment.getApplication(), "custom", "developer", "app",
                RuntimeEnvironment.getApplication().getCacheDir().getPath(), false, null, null);
        clips.add(EnhanceVideoEditor.createMediaObject(TestMedia.image("a.png", 320, 240, Color.GREEN, 0)));
        clips.add(EnhanceVideoEditor.createMediaObject(TestMedia.mp4("b.mp4", 30000, 320, 240, false)));
        ArrayList<AddItem> joins = new ArrayList<>();
        joins.add(new AddItem());
        joins.add(new AddItem());
        Intent intent = new Intent().putExtra("extra_additem_list", joins)
                .putExtra("extra_media_list", new ArrayList<>(clips)).putExtra("extra_media_proportion", 0f)
                .putExtra("edit_proportion_status", 0).putExtra("xpk_all_media_mute", false);
        preview = Robolectric.buildActivity(EditPreviewActivity.class, intent).setup().get();
        ((ViewGroup) preview.findViewById(R.id.llEditPreviewClips)).getChildAt(1)
                .findViewById(R.id.iv_item_thubmnail).performClick();
        preview.findViewById(R.id.btnEditPreviewSplit).performClick();
        scroll = (TimelineHorizontalScrollView) preview.findViewById(R.id.priview_edit_split);
        strip = (VideoThumbNailView) preview.findViewById(R.id.split_videoview);
        for (int i = 0; i < 300 && strip.getWidth() == 0; i++) {
            idle(20);
            Thread.sleep(10);
        }
    }

    /** Scrolls the strip so the video's time sits under the playhead, then presses split. */
    private void split(int time) {
        SplitItem part = strip.getSegmentAt(time);
        scroll.scrollToPosition(part == null ? time * strip.getWidth() / 30000 : strip.xForTime(time, part), false);
        preview.findViewById(R.id.prepare_split).performClick();
        idle(100);
    }

    /**
     * Checks the panel is gone and the menu back, confirms part edit and returns its clips, with
     * an entry and a join for each.
     */
    private ArrayList<MediaObject> close(int count) {
        assertEquals(View.GONE, preview.findViewById(R.id.split_layout).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.llEditPreviewMenu).getVisibility());
        preview.findViewById(R.id.btnEditPreviewSure).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        Intent result = shadowOf(preview).getResultIntent();
        ArrayList<MediaObject> media = result.getParcelableArrayListExtra("extra_media_list");
        ArrayList<VideoOb> entries = result.getParcelableArrayListExtra("extra_mediaob_list");
        assertEquals(count, media.size());
        for (int i = 0; i < media.size(); i++) {
            assertEquals(media.get(i), entries.get(i).mediaObject);
        }
        assertEquals(count, ((ArrayList<?>) result.getParcelableArrayListExtra("extra_additem_list")).size());
        return media;
    }

    /** The clip's range in the video, to within the time of one strip pixel. */
    private static void assertRange(int start, int end, MediaObject clip) {
        assertEquals(start, clip.getClipStart(), 40);
        assertEquals(end, clip.getClipEnd(), 40);
    }
}
