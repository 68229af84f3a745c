package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.model.SplitItem;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.DraggedView;
import com.rd.xpkuisdk.ui.PriviewLayout;
import com.rd.xpkuisdk.ui.PriviewLinearLayout;
import com.rd.xpkuisdk.ui.VideoThumbNailView;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Split panel (job 1) and thumbnail strip (job 2), on a 10 s / 30 s MP4 the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSplitPanelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ArrayList<String> events = new ArrayList<>();
    private ArrayList<VideoObject> applied;
    private ArrayList<VideoObject> confirmed;
    private int splitTime;
    private Activity activity;
    private PriviewLayout root;
    private TimelineHorizontalScrollView scrollView;
    private VideoThumbNailView strip;

    private final VideoSplitPanel.SplitListener listener = new VideoSplitPanel.SplitListener() {
        public void onConfirm(ArrayList<VideoObject> segments) {
            events.add("confirm");
            confirmed = segments;
        }

        public void onClose() {
            events.add("close");
        }

        public void onPlayToggle() {
        }

        public void onPreviewTime(int time) {
        }

        public void onScrub(int time) {
        }

        public void onSeek(int time) {
        }

        public void onSplitApplied(ArrayList<VideoObject> segments, int time) {
            applied = segments;
            splitTime = time;
        }

        public void onReset() {
        }
    };

    @Test
    public void splitDragToTrashAndConfirm() throws Exception {
        VideoObject source = video(10000);
        VideoSplitPanel panel = openPanel(source);
        split();
        // Two pieces that cover the source: 0..t and t..10000.
        assertEquals(2, strip.getSegments().size());
        assertEquals(2, applied.size());
        assertRange(0, splitTime, applied.get(0));
        assertRange(splitTime, 10000, applied.get(1));
        assertTrue(splitTime > 3000 && splitTime < 5000);

        // Long press on the second piece, then drag it up over the preview and let go.
        int[] at = locate(scrollView);
        float x = at[0] + scrollView.getInset() + 5;
        float y = at[1] + scrollView.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        idle(ViewConfiguration.getLongPressTimeout() + 300);
        touch(down, MotionEvent.ACTION_MOVE, x, y);
        touch(down, MotionEvent.ACTION_MOVE, x, y - 1);
        touch(down, MotionEvent.ACTION_MOVE, x, y - 600);
        touch(down, MotionEvent.ACTION_UP, x, y - 600);
        idle(300);
        assertEquals(1, strip.getSegments().size());
        assertEquals(1, applied.size());
        assertRange(0, splitTime, applied.get(0));

        activity.findViewById(R.id.public_menu_sure).performClick();
        assertEquals("confirm", events.get(events.size() - 1));
        assertEquals(1, confirmed.size());
        assertRange(0, splitTime, confirmed.get(0));
        assertFalse(panel.isSplitMode());
    }

    @Test
    public void closeWithoutConfirmKeepsTheSource() throws Exception {
        VideoObject source = video(10000);
        VideoSplitPanel panel = openPanel(source);
        split();
        activity.findViewById(R.id.public_menu_cancel).performClick();
        assertFalse(events.contains("confirm"));
        assertEquals("close", events.get(events.size() - 1));
        assertRange(0, 10000, source);
        assertFalse(panel.isSplitMode());
    }

    @Test
    public void stripLaysOutFramesAndMapsXToTime() throws Exception {
        VideoObject video = video(30000);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EnhanceVideoEditor editor = new EnhanceVideoEditor(host);
        editor.addDataSource(video);
        editor.prepare(true);
        final VideoThumbNailView view = new VideoThumbNailView(host, null);
        int[] size = view.configure(editor, 0, video);
        // 30 s gives 15 frames, one per 2 s, each as wide as a 16:9 frame at the strip height.
        assertEquals(15 * (int) (size[1] * (320 / (180 + 0.0))), size[0]);
        view.measure(View.MeasureSpec.makeMeasureSpec(size[0], View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size[1], View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size[0], size[1]);
        view.layoutFrames();
        // Each frame is the snapshot at the middle of its 2 s: 1000, 3000 ... 29000.
        // Four threads draw them, in no set order.
        waitFor(() -> {
            for (int t = 1000; t < 30000; t += 2000) {
                if (view.getBitmap(t) == null) {
                    return false;
                }
            }
            return true;
        });
        view.splitAt(12000);
        SplitItem second = view.getSegmentAt(20000);
        assertEquals(12000, second.getStart());
        assertEquals(30000, second.getEnd());
        int x = view.xForTime(20000, second);
        assertSame(second, view.segmentAtX(x));
        long back = second.getStart() + (long) (x - second.getRect().left) * second.getDuration() / second.getRect().width();
        assertEquals(20000, back, 30000 / size[0] + 1);
    }

    private static void assertRange(int start, int end, VideoObject video) {
        assertEquals(start, video.getClipStart());
        assertEquals(end, video.getClipEnd());
    }

    /**
     * Hosts the panel in the views it looks up, as a host layout would hold them.
     */
    private VideoSplitPanel openPanel(VideoObject source) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new PriviewLayout(activity, null);
        root.setId(R.id.mroot_priview_layout);
        PriviewLinearLayout content = new PriviewLinearLayout(activity, null);
        content.setId(R.id.the_priview_layout_content);
        content.setOrientation(LinearLayout.VERTICAL);
        FrameLayout preview = new FrameLayout(activity);
        preview.setId(R.id.rlPreview);
        content.addView(preview, new LinearLayout.LayoutParams(-1, 150));
        LinearLayout split = new LinearLayout(activity);
        split.setId(R.id.split_layout);
        split.setOrientation(LinearLayout.VERTICAL);
        split.setVisibility(View.GONE);
        LinearLayout bar = new LinearLayout(activity);
        for (int id : new int[]{R.id.split_PlayerState, R.id.split_item_progress, R.id.prepare_split,
                R.id.public_menu_cancel, R.id.public_menu_sure, R.id.tvEnd}) {
            TextView item = new TextView(activity);
            item.setId(id);
            bar.addView(item);
        }
        split.addView(bar);
        scrollView = new TimelineHorizontalScrollView(activity, null);
        scrollView.setId(R.id.priview_edit_split);
        FrameLayout holder = new FrameLayout(activity);
        LinearLayout media = new LinearLayout(activity);
        media.setId(R.id.timeline_media);
        strip = new VideoThumbNailView(activity, null);
        strip.setId(R.id.split_videoview);
        media.addView(strip);
        holder.addView(media);
        scrollView.addView(holder);
        split.addView(scrollView, new LinearLayout.LayoutParams(-1, 100));
        content.addView(split);
        root.addView(content, -1, -1);
        FrameLayout trash = new FrameLayout(activity);
        trash.setId(R.id.thelinearDraggedLayout);
        trash.setVisibility(View.GONE);
        DraggedView dragged = new DraggedView(activity, null);
        dragged.setId(R.id.dragged_info_trash_View);
        trash.addView(dragged, -1, -1);
        root.addView(trash, -1, -1);
        activity.setContentView(root);

        VideoSplitPanel panel = new VideoSplitPanel(activity, root, listener);
        panel.enterSplitMode(new VideoOb(0, 10000, 0, 10000, 0, 10000, source, 1f, 0, null, 0));
        waitFor(() -> strip.getLayoutParams().width > 0);
        idle(100);
        return panel;
    }

    /**
     * Splits at 40 % of the strip.
     */
    private void split() {
        scrollView.scrollToPosition(strip.getWidth() * 4 / 10, true);
        activity.findViewById(R.id.prepare_split).performClick();
        idle(100);
    }

    private void touch(long down, int action, float x, float y) {
        int[] origin = locate(root);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x - origin[0], y - origin[1], 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        idle(20);
    }

    private static int[] locate(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A 320x180 MP4 of the given length: ftyp and a moov with mvhd, and one video trak with tkhd,
     * mdhd and hdlr. It holds no samples; the engine reads length and size from the headers.
     */
    private VideoObject video(int durationMs) throws IOException {
        File file = tmp.newFile("clip" + durationMs + ".mp4");
        byte[] hdlr = box("hdlr", 0, 0, 0x76696465, 0, 0, 0, (byte) 0);
        byte[] mdhd = box("mdhd", 0, 0, 0, 1000, durationMs, 0);
        byte[] tkhd = box("tkhd", 7, 0, 0, 1, 0, durationMs, 0, 0, 0, 0, 0x10000, 0, 0, 0, 0x10000, 0, 0, 0,
                0x40000000, 320 << 16, 180 << 16);
        byte[] mvhd = box("mvhd", 0, 0, 0, 1000, durationMs, 0x10000, 0x01000000, 0, 0, 0x10000, 0, 0, 0,
                0x10000, 0, 0, 0, 0x40000000, 0, 0, 0, 0, 0, 0, 2);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("ftyp", 0x69736f6d, 0x200, 0x69736f6d, 0x6d703431));
            out.write(box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr))));
        }
        VideoObject video = (VideoObject) EnhanceVideoEditor.createMediaObject(file.getPath());
        assertEquals(durationMs, video.getDuration());
        return video;
    }

    /**
     * A box of 32-bit words, byte arrays (child boxes) and bytes, in order.
     */
    private static byte[] box(String type, Object... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);
        for (Object part : parts) {
            if (part instanceof byte[]) {
                data.write((byte[]) part);
            } else if (part instanceof Byte) {
                data.writeByte((Byte) part);
            } else {
                data.writeInt((Integer) part);
            }
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(result);
        out.writeInt(8 + body.size());
        out.writeBytes(type);
        out.write(body.toByteArray());
        return result.toByteArray();
    }
}
