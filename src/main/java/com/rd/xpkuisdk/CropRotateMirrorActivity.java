/*
 * Lets the user crop, rotate and mirror an ImageObject from the intent while it loops muted in an
 * EnhancePlaybackView under a CropView overlay. initPlayback shows the media with its rects
 * cleared and keeps the earlier bounds in cropRect; once playback is prepared, resetCrop applies
 * the stored crop mode, which seeds the CropView from that rectangle. Rotate, mirror and reset
 * change the object and re-add it to the player through refreshPlayer. Confirming turns the
 * CropView rectangle into source rects, writes them to the object and returns it with the VideoOb
 * in the result intent.
 */
package com.rd.xpkuisdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.crop2.CropView;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.Utils.ExportFlags;
import com.rd.xpkuisdk.Utils.ToastUtils;

/**
 * 裁剪主要代码
 */
public class CropRotateMirrorActivity extends BaseActivity {
    /**
     * Values stored in VideoOb's crop mode and passed to applyMode. The proportion dialog lists
     * them in another order: item 0 selects MODE_NORMAL and item 2 selects MODE_FREE.
     */
    private final int MODE_NORMAL = 2;// 原始宽高比
    private final int MODE_SQUARE = 1;// 1:1
    private final int MODE_FREE = 0;// free
    private EnhancePlaybackView playbackView;
    private CropView cropView;
    private ImageObject imageObject;
    private TextView resetButton;
    private VideoOb videoOb;
    /**
     * Crop rectangle in image coordinates that seeds the CropView. applyMode replaces it with the
     * full image when it is empty, and callers empty it after applyMode so that later mode changes
     * start from the full frame.
     */
    private RectF cropRect;
    /**
     * Set once in onCreate from the current configuration. In landscape the title bar is not
     * restyled and applyMode leaves the title text alone.
     */
    private boolean landscape = false;
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle arg0) {
        super.onCreate(arg0);
        pageName = getString(R.string.preview_edit_pic);
        setContentView(R.layout.activity_video_rotate_crop);
        int ori = getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE)
            landscape = true;
        else
            landscape = false;

        // Both extras are read under the same keys the result intent uses; without an ImageObject
        // the screen closes at once.
        imageObject = getIntent().getParcelableExtra("video_info_key");
        videoOb = getIntent().getParcelableExtra("extra_media_ob");

        if (null == imageObject) {
            finish();
            return;
        }

        initViews();
        initPlayback();
    }

    /**
     * Crop rectangle saved in onPause and restored in onResume, so a pause keeps the user's crop.
     */
    private RectF bak = null;

    @Override
    protected void onPause() {

        if (cropView != null) {
            bak = cropView.getCropRect();
        }
        // The crop view is hidden only while no result is set; after sure or cancel it stays
        // visible during the delayed finish.
        if (!resultSet)
            cropView.setVisibility(View.INVISIBLE);
        pausePlayback();
        super.onPause();
    }

    @Override
    protected void onResume() {

        if (bak != null) {
            cropRect = new RectF(bak);
            // The saved rectangle is used as the crop and the full image as its bounds.
            cropView.setCropBounds(cropRect, new RectF(0, 0, imageObject.getWidth(), imageObject.getHeight()), 0);
        }
        // This also restarts playback, because showPauseIcon calls play before it flashes the
        // icon.
        showPauseIcon();

        super.onResume();
        if (ExportFlags.isHardwareEncoderEnabled() && landscape) {
        }
    }

    private void pausePlayback() {
        if (playbackView.isPlaying()) {
            playbackView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (playbackView != null) {
            playbackView.release();
            playbackView = null;
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Playback is stopped first, and the activity finishes 200 ms later with no transition
        // animation.
        playbackView.stop();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(0, 0);
            }
        }, 200);
    }
    private void initViews() {
        if (!landscape) {
            findViewById(R.id.titlebar_layout).setBackgroundColor(getResources().getColor(R.color.public_background_color));
            findViewById(R.id.left).setVisibility(View.INVISIBLE);
            findViewById(R.id.right).setVisibility(View.INVISIBLE);
            findViewById(R.id.public_menu_sure).setBackgroundColor(getResources().getColor(R.color.sub_menu_bgcolor));
            findViewById(R.id.public_menu_cancel).setBackgroundColor(getResources().getColor(R.color.sub_menu_bgcolor));
            if (XpkSdk.getEditType() == 1) {
                TextView t = (TextView) findViewById(R.id.title);
                if (videoOb.getCropMode() == MODE_FREE) {
                    t.setText(R.string.crop_free_title);
                } else if (videoOb.getCropMode() == MODE_SQUARE) {
                    t.setText(R.string.crop_1x1_title);
                } else if (videoOb.getCropMode() == MODE_NORMAL) {
                    t.setText(R.string.crop_normal_title);
                }
            } else {
                ((TextView) findViewById(R.id.title)).setText(pageName);
            }
        }

        resetButton = (TextView) findViewById(R.id.tvResetAll);
        cropView = (CropView) findViewById(R.id.cvVideoCrop);
        cropView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // onCropChanged only ever enables reset. Once the button is clickable it is not checked
        // again; before that, it becomes clickable when either crop side differs from the image
        // size.
        cropView.setCropListener(new CropView.CropListener() {

            @Override
            public void onPlayToggle() {
                // Same toggle as the preview click below: pausing leaves the play icon on screen,
                // while playing shows the pause icon and clears it after 500 ms.
                if (playbackView.isPlaying()) {
                    pausePlayback();
                    cropView.setOverlayBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_play));
                } else {
                    playbackView.play();
                    cropView.setOverlayBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_pause));
                    cropView.postDelayed(new Runnable() {
                        public void run() {
                            cropView.setOverlayBitmap(null);
                        }
                    }, 500);
                }
            }

            @Override
            public void onCropChanged() {
                if (!resetButton.isClickable()) {
                    if (cropView.getCropRect().width() != imageObject.getWidth() || cropView.getCropRect().height() != imageObject.getHeight())
                        setResetEnabled(true);
                }
            }

        });

        PreviewFrameLayout previewFrameLayout = (PreviewFrameLayout) findViewById(R.id.rlVideoCropFramePreview);
        // The preview frame takes the image's aspect ratio; for example, 1920 by 1080 gives about
        // 1.78.
        previewFrameLayout.setAspectRatio((double) (double) imageObject.getWidth() / (double) imageObject.getHeight());
        previewFrameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View aView) {
                if (playbackView.isPlaying()) {
                    pausePlayback();
                    cropView.setOverlayBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_play));
                } else {
                    playbackView.play();
                    cropView.setOverlayBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_pause));
                    cropView.postDelayed(new Runnable() {
                        public void run() {
                            cropView.setOverlayBitmap(null);
                        }
                    }, 500);
                }
            }
        });
    }

    private boolean resultSet = false;

    @Override
    public void clickView(View v) {
        int id = v.getId();
        if (id == R.id.tvResetAll) {
            // Reset clears rotation, mirror and both rect pairs and returns to free mode. It then
            // resizes the preview to the restored width and height before re-adding the media.
            imageObject.setRotation(0);
            imageObject.setMirror(0);
            applyMode(MODE_FREE);
            imageObject.setClipRects((Rect) null, null, 0, 0);
            imageObject.setRects(null, null);
            PreviewFrameLayout previewFrameLayout = (PreviewFrameLayout) findViewById(R.id.rlVideoCropFramePreview);
            previewFrameLayout.setAspectRatio((double) imageObject.getWidth() / (double) imageObject.getHeight());
            setResetEnabled(false);
            refreshPlayer();
            showPauseIcon();

        } else if (id == R.id.ivRotateCounterClock) {
            // With both flags false, rotate adds 270 degrees to the current rotation.
            rotate(false, false);
            setResetEnabled(true);
        }else if (id == R.id.ivMirrorUpdown) {
            mirror(true);
            setResetEnabled(true);
        } else if (id == R.id.ivMirrorLeftright) {
            mirror(false);
            setResetEnabled(true);
        } else if (id == R.id.ivProportion) {

            // Dialog items 0, 1 and 2 select original ratio, square and free. The crop rectangle
            // is emptied after each choice so the next applyMode starts from the full image.
            // Choosing free does not enable reset.
            ToastUtils.showListDialog(this, "", getResources().getStringArray(R.array.crop_menu), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    if (arg1 == 0) {
                        applyMode(MODE_NORMAL);
                        cropRect.setEmpty();
                        setResetEnabled(true);
                    } else if (arg1 == 1) {
                        applyMode(MODE_SQUARE);
                        cropRect.setEmpty();
                        setResetEnabled(true);
                    } else if (arg1 == 2) {
                        applyMode(MODE_FREE);
                        cropRect.setEmpty();
                    }
                }
            });
        } else if (id == R.id.public_menu_sure) {
            Intent data = new Intent();
            RectF cr = cropView.getCropRect();
            Rect src = null;
            // With a 90 or 270 rotation plus either mirror, the CropView rectangle is flipped on
            // both axes against the image size. For example, a 1000 by 600 image with crop
            // (100,50,400,300) gives source rect (600,300,900,550). Other cases only round the
            // edges.
            if ((imageObject.getRotation() == 90 || imageObject.getRotation() == 270) && (imageObject.getMirror() == 1 || imageObject.getMirror() == 2)) {

                src = new Rect(Math.round(imageObject.getWidth() - cr.right), Math.round(imageObject.getHeight() - cr.bottom), Math.round(imageObject.getWidth() - cr.left), Math.round(imageObject.getHeight() - cr.top));
            } else {

                src = new Rect(Math.round(cr.left), Math.round(cr.top), Math.round(cr.right), Math.round(cr.bottom));
            }
            imageObject.setRects(src, src);
            // The crop is stored only as the rects passed to setRects. The crop rects are cleared
            // before refresh.
            imageObject.setClipRects((Rect) null, null, 0, 0);
            imageObject.refresh();
            // Returned under the same keys read in onCreate; resultSet keeps onPause from hiding
            // the crop view.
            data.putExtra("video_info_key", imageObject);
            data.putExtra("extra_media_ob", videoOb);
            setResult(RESULT_OK, data);
            resultSet = true;
            onBackPressed();

        } else if (id == R.id.public_menu_cancel) {
            setResult(RESULT_CANCELED);
            resultSet = true;
            onBackPressed();
        }
    }

    /**
     * Event type 2 shows a non-cancelable loading dialog, which onPrepared dismisses; the listener
     * returns false for every event.
     */
    private EnhanceVideoEditor.EventListener playbackListener = new EnhanceVideoEditor.EventListener() {

        @Override
        public boolean onEvent(EnhanceVideoEditor arg0, int type, int param1, Object object) {
            if (type == 2) {
                ToastUtils.showLoading(CropRotateMirrorActivity.this, R.string.isloading, false, null);
            }
            return false;
        }

    };

    /**
     * The button's clickable flag also serves as the enabled state that onCropChanged checks.
     */
    private void setResetEnabled(boolean enabled) {

        if (enabled) {
            resetButton.setClickable(true);
            resetButton.setTextColor(getResources().getColor(R.drawable.main_orange_button));
        } else {
            resetButton.setTextColor(getResources().getColor(R.color.border_no_checked));
            resetButton.setClickable(false);
        }
    }

    private void initPlayback() {
        playbackView = (EnhancePlaybackView) findViewById(R.id.vvMain);

        playbackView.setAutoRepeat(true);
        playbackView.setPlaybackListener(new EnhancePlaybackView.PlaybackListener() {
            @Override
            public void onPrepared(EnhancePlaybackView view) {
                // On prepare, this applies the stored crop mode and shows the crop view that
                // rotate, mirror or onPause hid. It also dismisses the loading dialog opened for
                // event type 2.
                resetCrop(imageObject.getWidth(), imageObject.getHeight());
                cropView.setVisibility(View.VISIBLE);
                ToastUtils.dismissLoading();
                cropView.enableCrop();

            }

            @Override
            public boolean onError(EnhancePlaybackView view, int what, int extra) {
                ToastUtils.showMessage(CropRotateMirrorActivity.this, R.string.string_null, R.string.error_preview_retry, 0);
                return true;
            }

            @Override
            public void onCompletion(EnhancePlaybackView view) {

            }

            @Override
            public void onProgress(EnhancePlaybackView view, int timeMs) {

            }
        });
        // The existing bounds rect is read before the rects are cleared below, so an earlier crop
        // becomes the initial cropRect.
        cropRect = new RectF(imageObject.getBoundsRect());
        if (cropRect.isEmpty())
            setResetEnabled(false);
        else {
            // Same both-axis flip as on confirm, turning the stored source rect back into view
            // coordinates.
            if ((imageObject.getRotation() == 90 || imageObject.getRotation() == 270) && (imageObject.getMirror() == 1 || imageObject.getMirror() == 2)) {
                Rect src = new Rect(Math.round(imageObject.getWidth() - cropRect.right), Math.round(imageObject.getHeight() - cropRect.bottom), Math.round(imageObject.getWidth() - cropRect.left), Math.round(imageObject.getHeight() - cropRect.top));
                cropRect = new RectF(src);
            }
            // Reset is enabled when either side differs from the image size by 0.05 or more; for
            // example, width 999.5 against 1000 enables it.
            if (Math.abs(cropRect.width() - imageObject.getWidth()) >= 0.05 || Math.abs(cropRect.height() - imageObject.getHeight()) >= 0.05)
                setResetEnabled(true);
            else
                setResetEnabled(false);
        }

        // Any rotation, any mirror or a non-free mode also counts as a change that reset can undo.
        if (imageObject.getRotation() != 0 || imageObject.getMirror() != 0) {
            setResetEnabled(true);
        }
        if (videoOb.getCropMode() != MODE_FREE)
            setResetEnabled(true);
        // Rects are cleared so the player shows the whole image; CropView draws the crop, and the
        // crop is written back only on confirm.
        imageObject.setRects(null, null);
        imageObject.setClipRects((Rect) null, null, 0, 0);
        playbackView.addMedia(imageObject);
        playbackView.setMute(true);
        playbackView.setEventListener(playbackListener);
        playbackView.play();
    }

    /**
     * Ignores its size arguments. It applies the VideoOb mode, which seeds CropView from cropRect,
     * then empties cropRect and hides the cover image.
     */
    protected void resetCrop(int source_width, int source_height) {

        applyMode(videoOb.getCropMode());
        cropRect.setEmpty();
        setVisible(R.id.ivVideoConver, false);
    }

    /**
     * Updates the title in portrait and stores the mode in VideoOb. It sets the CropView to
     * cropRect inside the full image bounds, using the full image when cropRect is empty, then
     * applies the ratio: square, the image's own width to height, or free.
     */
    void applyMode(int mode) {
        RectF runDefault = new RectF(0, 0, imageObject.getWidth(), imageObject.getHeight());
        if (!landscape) {
            TextView tv = (TextView) findViewById(R.id.title);
            if (mode == MODE_FREE) {
                tv.setText(R.string.crop_free_title);
            } else if (mode == MODE_SQUARE) {
                tv.setText(R.string.crop_1x1_title);
            } else if (mode == MODE_NORMAL) {
                tv.setText(R.string.crop_normal_title);
            }
        }

        videoOb.setCropMode(mode);
        if (cropRect.isEmpty()) {
            cropRect = runDefault;
        }
        cropView.setCropBounds(cropRect, runDefault, 0);

        cropView.setHint(getText(R.string.preview_crop).toString());
        if (mode == MODE_SQUARE) {
            cropView.setSquareMode();
        } else if (mode == MODE_NORMAL) {
            cropView.setFixedRatio(imageObject.getWidth(), imageObject.getHeight());
        } else {
            cropView.setFreeMode();
        }

    }

    /**
     * Starts playback and shows the pause icon for 500 ms.
     */
    private void showPauseIcon() {
        playbackView.play();
        cropView.setOverlayBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_pause));
        cropView.postDelayed(new Runnable() {
            public void run() {
                cropView.setOverlayBitmap(null);
            }
        }, 500);
    }

    /**
     * 旋转：left 为 true 时加 90 度，right 为 true 时加 180 度，否则加 270 度
     */
    private void rotate(boolean left, boolean right) {
        if (imageObject == null)
            return;
        cropView.setVisibility(View.INVISIBLE);
        // Clip points on a VideoObject are removed before the rotation changes.
        if (imageObject instanceof VideoObject && ((VideoObject) imageObject).getClipPointCount() != 0)
            ((VideoObject) imageObject).removeClipPoints();
        int fangxiang = imageObject.getRotation();

        // Crop rects are cleared before the new rotation is set.
        imageObject.setClipRects((Rect) null, null, 0, 0);
        imageObject.setRects(null, null);
        if (left) {
            imageObject.setRotation(fangxiang + 90);
        } else if (right)
            imageObject.setRotation(fangxiang + 180);
        else
            imageObject.setRotation(fangxiang + 270);
        PreviewFrameLayout previewFrameLayout = (PreviewFrameLayout) findViewById(R.id.rlVideoCropFramePreview);
        // The preview aspect is recomputed from the object's width and height after the rotation
        // is set.
        previewFrameLayout.setAspectRatio((double) imageObject.getWidth() / (double) imageObject.getHeight());
        refreshPlayer();
        showPauseIcon();
    }

    /**
     * 上下或左右镜像；已有另一方向镜像时取消镜像并旋转 180 度
     *
     * @param upDown true 上下，false 左右
     */
    private void mirror(boolean upDown) {
        // Mirror 1 is left-right and 2 is up-down. Asking for the other axis while one is set
        // clears the mirror and rotates 180 degrees, since flipping both axes is a half turn.
        cropView.setVisibility(View.INVISIBLE);
        if (upDown) {
            if (2 == imageObject.getMirror()) {
                imageObject.setMirror(0);
            } else if (1 == imageObject.getMirror()) {
                imageObject.setMirror(0);
                rotate(false, true);
            } else {
                imageObject.setMirror(2);
            }

        } else {
            if (1 == imageObject.getMirror()) {
                imageObject.setMirror(0);
            } else if (2 == imageObject.getMirror()) {
                imageObject.setMirror(0);
                rotate(false, true);
            } else {
                imageObject.setMirror(1);
            }

        }
        refreshPlayer();
        showPauseIcon();
    }

    /**
     * Clears the player and re-adds the modified object so the new rotation, mirror or rects take
     * effect.
     */
    private void refreshPlayer() {
        playbackView.reset();
        playbackView.addMedia(imageObject);
    }
}
