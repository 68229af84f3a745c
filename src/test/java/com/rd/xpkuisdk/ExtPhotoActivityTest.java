/*
 * Drives the photo picker in photo-only mode through Robolectric. Cell 0 of its photo grid starts
 * ExtPhotoActivity for a result. The text typed there, with its colour and side, is saved as a PNG
 * ImageObject. The picker then passes that picture and its settings on: back to its caller as its
 * own result in append mode, or forward to the editor otherwise. isPhotoOnly is a static flag on
 * SelectMediaActivity, so tearDown clears it. Each test initialises XpkSdk and registers
 * TestMediaStore before building any activity.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.ui.ExtColorPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

/**
 * The text picture made from the photo picker's first cell, handed back to the sort screen or on to
 * the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtPhotoActivityTest {

    /** Taps the view at the fractions fx, fy of its size. */
    static void tap(View view, float fx, float fy) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are fractions of the laid-out size, so the view must already be measured; a
        // zero-size view would be tapped at (0, 0).
        float x = view.getWidth() * fx, y = view.getHeight() * fy;
        // Down and up share one time and point, so the touch reads as a tap, not a drag or long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle(); // the click a tap posts
    }

    @After
    public void tearDown() {
        // The static flag would otherwise stay set for every later test in the process.
        SelectMediaActivity.isPhotoOnly = false;
    }

    @Test
    public void textPictureFromPhotoPickerIsAppended() throws Exception {
        XpkSdk.init(RuntimeEnvironment.getApplication(), "custom", "developer", "app",
                RuntimeEnvironment.getApplication().getCacheDir().getPath(), false, null, null);
        TestMediaStore.register();
        SelectMediaActivity.isPhotoOnly = true;
        // With action_append the picker answers its caller with the picture rather than opening
        // the editor, as the checks on select further down show.
        SelectMediaActivity select = Robolectric.buildActivity(SelectMediaActivity.class,
                new Intent().putExtra("action_append", true)).setup().get();
        SelectMediaActivityTest.settle();
        GridView grid = (GridView) select.getSupportFragmentManager()
                .findFragmentByTag("photo").getView().findViewById(R.id.gridVideosSelector);
        // Cell 0 is the text card, so no child view is needed for the click.
        grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(select).getNextStartedActivityForResult();
        // receiveResult below must be given this same started intent so the answer comes back
        // under this request code.
        assertEquals(105, started.requestCode);

        ExtPhotoActivity edit = Robolectric.buildActivity(ExtPhotoActivity.class, started.intent).setup().get();
        // A second of looper time lets the text screen's posted start-up work run before its
        // fields are set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) edit.findViewById(R.id.exteditpic)).setText("Hello\nworld");
        edit.findViewById(R.id.txcolor).performClick();
        ExtColorPicker txColor = (ExtColorPicker) edit.findViewById(R.id.txColorPicker);
        shadowOf(Looper.getMainLooper()).idle();
        // With eight swatches to a row, 3.5/8 of the width is the centre of the fourth one, which
        // is index 3 below. 0.1 of the height lands in the first row.
        tap(txColor, 3.5f / 8, 0.1f); // the fourth swatch of the first row: red
        // This side choice is the one read back as side 2 at the end.
        edit.findViewById(R.id.rightside).performClick();
        edit.findViewById(R.id.right).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent made = shadowOf(edit).getResultIntent();
        ImageObject picture = made.getParcelableExtra("extra_media_objects");
        // inJustDecodeBounds reads only the stored image's size, so the file's real dimensions can
        // be compared with the width and height the ImageObject reports.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), bounds);
        assertTrue(picture.getPath().endsWith(".png") && new File(picture.getPath()).length() > 0);
        assertEquals(picture.getWidth(), bounds.outWidth);
        assertEquals(picture.getHeight(), bounds.outHeight);

        // The picker hands the picture on as its own result, with the picture's settings.
        shadowOf(select).receiveResult(started.intent, Activity.RESULT_OK, made);
        assertTrue(select.isFinishing());
        Intent result = shadowOf(select).getResultIntent();
        // The picture's path is the first entry of the media list the picker returns.
        MediaObject clip = result.<MediaObject>getParcelableArrayListExtra("extra_media_list").get(0);
        assertEquals(picture.getPath(), clip.getPath());
        assertEquals(1, result.getIntExtra("extra_media_objects_ext_isextpic", 0));
        ExtPicInfo info = result.getParcelableExtra("extra_ext_pic_info");
        assertEquals("Hello\nworld", info.getText());
        assertEquals(0xffe53935, info.getTxColor());
        assertEquals(3, info.getTxColorIndex());
        // The background colour was never touched, so this is its starting value.
        assertEquals(0xff000000, info.getBgColor());
        assertEquals(2, info.getSide());
    }

    @Test
    public void photoOnlyGridKeepsTheNewestPhotoAndTheEditorCanEditTheTextPictureAgain() throws Exception {
        XpkSdk.init(RuntimeEnvironment.getApplication(), "custom", "developer", "app",
                RuntimeEnvironment.getApplication().getCacheDir().getPath(), false, null, null);
        TestMediaStore.register();
        // new.png is the photo expected first in the grid; old.png is made only to be listed after
        // it.
        File newest = SelectMediaActivityTest.media(Environment.DIRECTORY_DCIM, "Camera", "new.png", 0, 2000);
        SelectMediaActivityTest.media(Environment.DIRECTORY_DCIM, "Camera", "old.png", 0, 1000);
        SelectMediaActivity.isPhotoOnly = true;

        // Cell 0 is the text card, so the newest photo is cell 1.
        SelectMediaActivity select = Robolectric.buildActivity(SelectMediaActivity.class, new Intent()).setup().get();
        SelectMediaActivityTest.settle();
        GridView grid = (GridView) select.getSupportFragmentManager()
                .findFragmentByTag("photo").getView().findViewById(R.id.gridVideosSelector);
        // The text card plus the two photos.
        assertEquals(3, grid.getCount());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // Without action_append, confirming starts the editor with the selection instead of
        // returning a result.
        select.findViewById(R.id.public_menu_sure).performClick();
        Intent editor = shadowOf(select).getNextStartedActivity();
        assertEquals(newest.getPath(),
                editor.<MediaObject>getParcelableArrayListExtra("extra_media_list").get(0).getPath());

        // A text picture made from cell 0 reaches part edit with its text button.
        select = Robolectric.buildActivity(SelectMediaActivity.class, new Intent()).setup().get();
        SelectMediaActivityTest.settle();
        grid = (GridView) select.getSupportFragmentManager()
                .findFragmentByTag("photo").getView().findViewById(R.id.gridVideosSelector);
        grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(select).getNextStartedActivityForResult();
        ExtPhotoActivity edit = Robolectric.buildActivity(ExtPhotoActivity.class, started.intent).setup().get();
        ((EditText) edit.findViewById(R.id.exteditpic)).setText("Hello");
        edit.findViewById(R.id.right).performClick();
        shadowOf(select).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The picker's next started activity is the editor, carrying the text picture it just
        // received.
        VideoEditActivity editing = Robolectric.buildActivity(VideoEditActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        editing.findViewById(R.id.rb_partedit).performClick();
        // The part-edit button starts EditPreviewActivity for a result; that intent builds the
        // screen checked here.
        EditPreviewActivity part = Robolectric.buildActivity(EditPreviewActivity.class,
                shadowOf(editing).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(View.VISIBLE, part.findViewById(R.id.btnEditPreviewText).getVisibility());
    }
}
