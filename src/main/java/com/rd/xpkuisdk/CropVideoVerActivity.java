/*
 * Lets the user choose a vertical crop window over a video and record how it moves during playback
 * as keyframes, then returns the video with matching clip points. The VideoObject comes in and
 * goes back out under the intent extra "video_info_key". Three views are kept in step: CropView
 * holds the crop rectangle in content pixels, HandLine holds the same range as fractions of
 * content height, and ChartView stores keyframes by playback position. Playback progress either
 * records the current crop as a hand keyframe or replays stored keyframes onto the crop and hand
 * line. Confirming converts the crop tops into video pixel rows and writes them as clip points.
 */
package com.rd.xpkuisdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.util.LogUtils;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.crop2.CropView;
import com.rd.xpkuisdk.model.CropKeyFrame;
import com.rd.xpkuisdk.Utils.ToastUtils;
import com.rd.xpkuisdk.ui.ChartView;
import com.rd.xpkuisdk.ui.HandLine;

public class CropVideoVerActivity extends BaseActivity {
    private EnhancePlaybackView playbackView;
    private CropView cropView;
    private HandLine handLine;
    private ChartView chartView;
    private VideoObject videoInfo;
    private PreviewFrameLayout previewFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.preview_crop);
        setContentView(R.layout.activity_video_ver_crop);
        videoInfo = (VideoObject) getIntent().getParcelableExtra("video_info_key");
        if (null == videoInfo) {
            finish();
            return;
        }
        chartView = (ChartView) findViewById(R.id.chartView);
        chartView.setOnChartListener(new ChartView.OnChartListener() {

            @Override
            public void onKeyFrameClick(int curve) {
                // Seeks to the chosen keyframe's time, then applies its stored rectangle to both
                // the crop view and the hand line so all three views agree.
                playbackView.seekTo(curve);
                CropKeyFrame curveInfo = chartView.getKeyFrame(curve);
                if (null != curveInfo) {
                    cropView.setCropRect(curveInfo.getRect());
                    // Fractions of content height, for example content height 800 with a top of
                    // 200 and a bottom of 600 gives a range of 0.25 to 0.75.
                    handLine.setRange((curveInfo.getRect().top + 0.0) / cropView.getContentRect().height(), (curveInfo.getRect().bottom + 0.0) / cropView.getContentRect().height());
                }
            }

            @Override
            public void onSeekTo(int time) {
                playbackView.seekTo(time);
            }

            @Override
            public void onStartTracking() {
                playbackView.pause();
            }

        });
        handLine = (HandLine) findViewById(R.id.mHandline);
        setupViews();
        initPlayer();
    }

    @Override
    protected void onPause() {
        pausePlayback();
        super.onPause();
    }

    private void pausePlayback() {
        if (playbackView.isPlaying()) {
            playbackView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Null-checked because onCreate can finish before initPlayer runs, and cleared so the
        // player is not used after reset.
        if (playbackView != null) {
            playbackView.stop();
            playbackView.reset();
            playbackView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Playback is stopped first and the activity finishes 300 ms later with no transition
        // animation.
        playbackView.stop();
        new Handler().postDelayed((() -> {
            finish();
            overridePendingTransition(0, 0);
        }), 300);
    }

    private void setupViews() {
        cropView = (CropView) findViewById(R.id.cvVideoCrop);
        findViewById(R.id.left).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(pageName);
        cropView.setCropListener(cropListener);
        handLine.setOnHandLineListener(handLineListener);
    }

    /**
     * Set to true only in onPrepared, so crop and hand-line changes made before the player is
     * ready do not touch keyframes.
     */
    private boolean cropActive = false;
    private HandLine.OnHandLineListener handLineListener = new HandLine.OnHandLineListener() {

        @Override
        public void onRangeChanged(double x, double y) {
            // Inverse of syncHandLineToCrop: the fractions are scaled back to content pixels, and
            // the horizontal edges are taken from the content rectangle.
            RectF rectF = new RectF(cropView.getContentRect().left, (float) (cropView.getContentRect().height() * x), cropView.getContentRect().right, (float) (cropView.getContentRect().height() * y));
            cropView.setCropRect(rectF);
        }

        @Override
        public void onMoveEnd() {
            if (cropActive)
                updateCropPreview();
        }
    };

    private void syncHandLineToCrop() {
        handLine.setRange((cropView.getCropRect().top + 0.0) / cropView.getContentRect().height(), (cropView.getCropRect().bottom + 0.0) / cropView.getContentRect().height());
    }

    private void updateCropPreview() {
        RectF rectF = cropView.getCropRect();
        // v is the crop's position within its free vertical travel, top / (contentHeight -
        // cropHeight); for example, content 800, crop 450 tall, top 175 gives 175 / 350 = 0.5.
        double v = rectF.top + 0.0;
        float v2 = cropView.getContentRect().height();
        v/=(v2 - rectF.height());
        chartView.updateKeyFrame(playbackView.getPosition(), cropView.getCropRect(), v);
    }

    private CropView.CropListener cropListener = new CropView.CropListener() {
        @Override
        public void onCropChanged() {
            syncHandLineToCrop();
            if (cropActive)
                updateCropPreview();
        }

        // Kept as a single instance so removeCallbacks can cancel a pending clear when the user
        // pauses within 500 ms of pressing play, leaving the play icon visible.
        private final Runnable clearOverlay = () -> cropView.setOverlayBitmap(null);

        @Override
        public void onPlayToggle() {
            if (playbackView.isPlaying()) {
                pausePlayback();
                cropView.removeCallbacks(clearOverlay);
                cropView.setOverlayBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_play));
            } else {
                playbackView.play();
                cropView.setOverlayBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_pause));
                cropView.postDelayed(clearOverlay, 500);
            }
        }

        @Override
        public void onCropTouch() {
            if (playbackView.isPlaying()) {
                // The crop is locked while playing; onProgress unlocks it on each handled step in
                // modes other than Hand.
                cropView.setLocked(true);
            }
        }

        @Override
        public void onCropRelease() {
            chartView.setEditable(false);
        }
    };

    @Override
    public void clickView(View v) {
        int id = v.getId();
        if (id == R.id.public_menu_cancel) {
            setResult(Activity.RESULT_CANCELED);
            onBackPressed();
        } else if (id == R.id.public_menu_sure) {
            // Existing clip points are removed so that only the points built here are written.
            videoInfo.removeClipPoints();
            SparseArray<CropKeyFrame> chartVertical = chartView.getKeyFrames();//垂直裁剪
            // The window height is the video's width, so each clip window is as tall as the video
            // is wide, for example 1080 rows for a 1080x1920 video.
            int mLayerH = videoInfo.getWidth();

            RectF cropSize = cropView.getContentRect();
            RectF cropRectf = cropView.getCropRect();

            Rect layerRect;
            // Maps the crop top from content pixels to video rows; with video height 1920, content
            // height 800 and top 200 this gives 480, so the rectangle is (0, 480, 1080, 1560).
            int top=(int) (videoInfo.getHeight() * cropRectf.top / cropSize.height());
            layerRect = new Rect(0, top, videoInfo.getWidth(), top+mLayerH);
            // The current crop is always written as the point at time 0.
            videoInfo.addClipPoint(layerRect, 0);

            int keyH;
            int size = chartVertical.size();
            for (int i = 0; i < size; i++) {
                CropKeyFrame crop = chartVertical.valueAt(i);
                RectF crop_rectf = crop.getRect();
                keyH = (int) (videoInfo.getHeight() *(crop_rectf.top) / cropSize.height());
                layerRect = new Rect(0, keyH,videoInfo.getWidth(), keyH + mLayerH);
                videoInfo.addClipPoint(layerRect, crop.getTime());
            }
            // With no keyframes, the time-0 rectangle is repeated at the video's duration, so the
            // window holds the same place for the whole clip.
            if(size==0)
                videoInfo.addClipPoint(layerRect,videoInfo.getDuration());

            Intent data = new Intent();
            data.putExtra("video_info_key", videoInfo);
            setResult(Activity.RESULT_OK, data);
            onBackPressed();
        }
    }

    private void initPlayer() {
        playbackView = (EnhancePlaybackView) findViewById(R.id.vvMain);
        playbackView.setPlaybackListener(new EnhancePlaybackView.PlaybackListener() {
            // duration here is a throttle threshold, not the video length, and holdPos is the last
            // handled step.
            int duration = 0;
            int holdPos = 0;

            @Override
            public void onProgress(EnhancePlaybackView mp, int percent) {
                // Progress is handled at most once per 250 ms step. holdPos moves forward by
                // exactly 250 each time, not to the current position, so after a forward jump
                // several callbacks in a row pass until it catches up. After a backward seek it
                // restarts just behind the current position.
                if (percent < holdPos)
                    holdPos = percent - 251;
                duration = holdPos + 250;
                // Example: with holdPos at 0, a report of 300 passes the threshold of 250 and
                // moves holdPos to 250; a following report of 400 is skipped because the threshold
                // is now 500.
                if (percent > duration) {
                    // Hand mode records the current crop as a keyframe at this position; the other
                    // branch replays the stored keyframe for this position onto the crop and the
                    // hand line.
                    if (chartView.getMode() == ChartView.Mode.Hand)
                        updateHandLinePosition(percent);
                    else {
                        chartView.setProgress(percent);
                        cropView.setLocked(false);
                        CropKeyFrame curveInfo = chartView.getKeyFrame(percent);
                        if (null != curveInfo) {
                            cropView.setCropRect(curveInfo.getRect());
                            handLine.setRange((curveInfo.getRect().top + 0.0) / cropView.getContentRect().height(), (curveInfo.getRect().bottom + 0.0) / cropView.getContentRect().height());
                        }
                    }
                    holdPos = duration;
                }
            }

            @Override
            public void onCompletion(EnhancePlaybackView mp) {
                // A final hand keyframe is added at the full duration before the chart is
                // completed.
                if (chartView.getMode() == ChartView.Mode.Hand)
                    updateHandLinePosition(mp.getDuration());
                chartView.complete();
                playbackView.postDelayed(() -> {
                    chartView.setMode(ChartView.Mode.Auto);
                    cropView.setOverlayBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_play));
                }, 100);
                // Reset so the next playback is throttled again from zero.
                holdPos = 0;
            }

            @Override
            public void onPrepared(EnhancePlaybackView mp) {
                chartView.setDuration(mp.getDuration());
                // From here on, crop changes and the end of hand-line drags update keyframes.
                cropActive = true;
                holdPos = 0;
            }

            @Override
            public boolean onError(EnhancePlaybackView mp, int what, int extra) {
                LogUtils.error("onPlayerError", "what.." + what + ".....extra" + extra);
                ToastUtils.showMessage(CropVideoVerActivity.this, R.string.string_null, R.string.error_preview_retry, 0);
                // Returning true reports the error as handled after the log entry and toast.
                return true;
            }
        });

        // Clip points and rectangles already on the video are cleared before it is added to the
        // player.
        videoInfo.removeClipPoints();
        videoInfo.setRects(null, null);
        videoInfo.setClipRects((Rect) null, null, 0, 0);
        playbackView.addMedia(videoInfo);
        // The crop starts locked; progress in modes other than Hand unlocks it.
        cropView.setLocked(true);
        previewFrame = (PreviewFrameLayout) findViewById(R.id.rlVideoCropFramePreview);
        previewFrame.setAspectRatio((double) videoInfo.getWidth() / (double) videoInfo.getHeight());
        // Delayed so that setPreviewSize reads view sizes after layout has run.
        playbackView.postDelayed(() -> setPreviewSize(videoInfo.getWidth(), videoInfo.getHeight()), 100);
    }

    private void updateHandLinePosition(int percent) {
        RectF rectF = cropView.getCropRect();
        double v = rectF.top + 0.0;
        float v2 = cropView.getContentRect().height();
        v/=(v2 - rectF.height());
        chartView.addHandKeyFrame(percent, rectF, v);
    }

    private RectF previewRect;

    protected void setPreviewSize(int videoWidth, int videoHeight) {
        previewRect = new RectF(0, 0, videoWidth, videoHeight);
        handLine.postDelayed(() -> {
            // Bounds are in video pixel coordinates; the crop is centred, then onCropChanged syncs
            // the hand line to it.
            cropView.setCropBounds(previewRect, previewRect, 0);
            cropView.updateLayout();
            cropView.centerCrop();
            cropListener.onCropChanged();
            DisplayMetrics metrics = CoreUtils.getMetrics();
            int width = handLine.getWidth();
            int height = cropView.getHeight();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            int top = cropView.getTop();
            // The hand line is placed as a 45 px strip on the right edge of the screen, starting
            // at the preview frame's top.
            layoutParams.setMargins(metrics.widthPixels - 45, previewFrame.getTop(), metrics.widthPixels, top + height);
            handLine.setLayoutParams(layoutParams);

            // A second delay lets the hand line's new layout apply before its range is synced and
            // the default keyframe is stored, using the same free-travel fraction as
            // updateCropPreview.
            handLine.postDelayed(() -> {
                syncHandLineToCrop();
                setVisible(R.id.ivVideoConver, false);
                cropView.setOverlayBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_play));
                RectF rectF = cropView.getCropRect();
                double v = rectF.top + 0.0;
                float v2 = cropView.getContentRect().height();
                v/=(v2 - rectF.height());
                chartView.setDefaultKeyFrame(cropView.getCropRect(), v);
            }, 150);
        }, 150);
    }
}
