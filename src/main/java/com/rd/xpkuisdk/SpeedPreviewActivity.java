/*
 * Plays a single video clip and lets the user change its playback speed among five preset steps,
 * then returns the updated VideoOb. onCreate reads the VideoOb from the intent and finishes at
 * once unless it wraps a VideoObject; otherwise it binds the views, loads the clip into
 * EnhancePlaybackView and starts playback. A speed chosen by the user is written to both the
 * VideoObject and the VideoOb, and the player is reset and reloaded. The playback listener keeps
 * the seek bar, duration text and frame aspect ratio in step. onPause and onResume save and
 * restore the position.
 */
package com.rd.xpkuisdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.Utils.PlayAnimator;
import com.rd.xpkuisdk.Utils.ErrorToast;
import com.rd.xpkuisdk.Utils.ExportFlags;
import com.rd.xpkuisdk.Utils.TimeFormatter;
import com.rd.xpkuisdk.Utils.ToastUtils;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.DragItemScrollView;
import com.rd.xpkuisdk.ui.RdSeekBar;

/**
 * 视频播放，支持视频变速
 * 
 * */
public class SpeedPreviewActivity extends BaseActivity {

	private PreviewFrameLayout previewFrame;
	private EnhancePlaybackView playbackView;
	private TextView durationText;
	private ImageView playIcon;
	private DragItemScrollView speedScrollView;
	private RdSeekBar seekBar;

	private boolean isLandscape;

	private int savedPosition;
	private int speedIndex;
	private VideoOb videoOb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed_prieview);
		pageName = getString(R.string.speed_priview);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
		} else {
			isLandscape = false;
		}

		try {
			videoOb = getIntent().getParcelableExtra("video_info_key");
		} catch (Exception e) {
			videoOb = null;
			e.printStackTrace();
		} finally {
			// Runs even when reading the extra throws; the isFinishing check below then skips all
			// setup.
			if (null == videoOb || !(videoOb.mediaObject instanceof VideoObject)) {
				finish();
			}
		}
		// 无效的视频信息，已结束页面
		if (isFinishing()) {
			return;
		}

		initViews();
		setupPlayback();
		playPreview();

		// The slider is positioned 200 ms later, after the listener below is already attached.
		speedIndex = indexForSpeed(videoOb.getSpeed());
		speedScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				speedScrollView.setSelectedIndex(speedIndex);
			}
		}, 200);
		speedScrollView.setOnSpeedSelectedListener(speedSelectedListener);
	}

	private int indexForSpeed(float speed) {
		// Exact float comparison: any speed other than the four listed, including 1.0, maps to the
		// middle index 2. E.g. 2.0 gives 3, and speedForIndex(3) gives 2.0 back.
		int index = 2;
		if (speed == 0.25F) {
			index = 0;
		} else if (speed == 0.5F) {
			index = 1;
		} else if (speed == 2.0F) {
			index = 3;
		} else if (speed == 4.0F) {
			index = 4;
		}
		return index;
	}

	private float speedForIndex(int index) {
		// Indexes outside 0 to 4 fall back to normal speed 1.0.
		float speed = 1.0f;
		if (index == 0) {
			speed = 0.25f;
		} else if (index == 1) {
			speed = 0.5f;
		} else if (index == 2) {
			speed = 1.0f;
		} else if (index == 3) {
			speed = 2.0f;
		} else if (index == 4) {
			speed = 4.0f;
		}
		return speed;
	}

	private DragItemScrollView.OnSpeedSelectedListener speedSelectedListener = new DragItemScrollView.OnSpeedSelectedListener() {

		@Override
		public void onSpeedSelected(boolean byuser, int index) {
			// Only selections flagged as made by the user change the speed.
			if (byuser) {
				float speed = speedForIndex(index);
				((VideoObject) videoOb.mediaObject).setSpeed(speed);
				videoOb.setSpeed(speed);
				// The player is reset and the clip added again so that the new speed takes effect,
				// then playback restarts.
				playbackView.reset();
				setupPlayback();
				playPreview();
			}
		}
	};

	private void setupPlayback() {
		// Clears any range set earlier by event 201 before the clip is added.
		seekBar.setRange(null);
		playbackView.addMedia(videoOb.mediaObject);
	}

	private View.OnClickListener playClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (playbackView.isPlaying()) {
				pausePlayback();
			} else {
				playPreview();
			}
		}
	};

	private EnhancePlaybackView.PlaybackListener playbackListener = new EnhancePlaybackView.PlaybackListener() {

		@Override
		public void onPrepared(EnhancePlaybackView playbackView) {
			ToastUtils.dismissLoading();
			// The seek bar maximum is the duration, in the same millisecond units that onProgress
			// reports.
			seekBar.setMax(playbackView.getDuration());
			durationText.setText(TimeFormatter.format(
					playbackView.getDuration(), true, true));
			SpeedPreviewActivity.this.onVideoSizeChanged(
					playbackView.getVideoWidth(), playbackView.getVideoHeight());
		}

		@Override
		public boolean onError(EnhancePlaybackView playbackView, int what,
				int extra) {
			ErrorToast.show(SpeedPreviewActivity.this, R.string.preview_error);
			// A playback error shows a toast and leaves the page.
			SpeedPreviewActivity.this.onBackPressed();
			return false;
		}

		@Override
		public void onCompletion(EnhancePlaybackView playbackView) {
			resetPlayState();
		}

		@Override
		public void onProgress(EnhancePlaybackView playbackView, int msec) {
			seekBar.setProgress(msec);
		}
	};

	private void initViews() {
		WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		int width = windowManager.getDefaultDisplay().getWidth();
		int height = windowManager.getDefaultDisplay().getHeight();
		// The landscape frame ratio is screen width minus 130 dp over height minus 70 dp. E.g.
		// 1920 by 1080 px with 260 and 140 px of margins gives 1660 / 940, about 1.77.
		final float ratio = (float) (width - CoreUtils.dpToPixel(130))
				/ (float) (height - CoreUtils.dpToPixel(70));
		final PreviewFrameLayout fl = (PreviewFrameLayout) findViewById(R.id.rlPreviewLayout);
		if (isLandscape) {
			fl.setAspectRatio(ratio);
		} else {
			fl.setAspectRatio(ExportFlags.aspectRatio);
			((TextView) findViewById(R.id.title)).setText(pageName);
			findViewById(R.id.left).setVisibility(View.INVISIBLE);
		}
		speedScrollView = (DragItemScrollView) findViewById(R.id.drag_speed);
		seekBar = (RdSeekBar) (Object) findViewById(R.id.pbPreview);
		previewFrame = (PreviewFrameLayout) findViewById(R.id.rlPreview);
		previewFrame.setClickable(true);
		playIcon = (ImageView) findViewById(R.id.ivPlayerState);
		durationText = (TextView) findViewById(R.id.tvEditorDuration);
		// -1 means no saved position.
		savedPosition = -1;
		playbackView = (EnhancePlaybackView) findViewById(R.id.epvPreview);
		playbackView.setOnClickListener(playClickListener);
		playbackView.setPlaybackListener(playbackListener);
		playbackView.setEventListener(new EnhanceVideoEditor.EventListener() {

			@Override
			public boolean onEvent(EnhanceVideoEditor mediaPlayer,
					int event, int msg, Object obj) {
				// Event 2 shows the loading toast that onPrepared dismisses; event 201 passes its
				// int[] payload to the seek bar as its range.
				switch (event) {
				case 2:
					ToastUtils.showLoading(SpeedPreviewActivity.this,
							R.string.isloading, false, null);
					break;
				case 201:
					int[] pos = (int[]) obj;
					seekBar.setRange(pos);
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	private void resetPlayState() {
		playIcon.setImageResource(R.drawable.btn_play);
		playIcon.setVisibility(View.VISIBLE);
		playbackView.seekTo(0);
		seekBar.setProgress(0);
	}

	protected void onVideoSizeChanged(int w, int h) {
		previewFrame.setAspectRatio((float) w / h);
	}

	@Override
	public void clickView(View v) {
		super.clickView(v);
		int lId = v.getId();
		if (lId == R.id.rlPreview) {
			if (playbackView.isPlaying()) {
				pausePlayback();
			} else {
				playPreview();
			}
		} else if (lId == R.id.public_menu_cancel) {
			setResult(RESULT_CANCELED);
			onBackPressed();
		} else if (lId == R.id.public_menu_sure) {
			Intent lData = new Intent();
			videoOb.mediaObject.refresh();
			// The returned VideoOb carries the speed picked on this page.
			lData.putExtra("video_info_key", videoOb);
			setResult(RESULT_OK, lData);
			onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != playbackView) {
			playbackView.onPause();
			// The position is saved before pausing, so onResume can seek back to it.
			savedPosition = playbackView.getPosition();
			pausePlayback();
		}
	}

	@Override
	protected void onDestroy() {
		if (null != playbackView) {
			// The player is released and then reset, before super.onDestroy.
			playbackView.release();
			playbackView.reset();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		playbackView.onResume();
		// A saved position of 0 only rewinds. A positive one seeks, clears the saved value and
		// resumes playback, while -1 leaves the player untouched.
		if (savedPosition == 0) {
			playbackView.seekTo(0);
		}
		if (savedPosition > 0 && null != playbackView) {
			playbackView.seekTo(savedPosition);
			savedPosition = -1;
			playPreview();
		}
	}

	private void playPreview() {
		playbackView.play();
		playIcon.setImageResource(R.drawable.btn_pause);
		PlayAnimator.start(this, playIcon);
	}

	private void pausePlayback() {
		if (playbackView.isPlaying()) {
			playbackView.pause();
		}
		playIcon.clearAnimation();
		playIcon.setImageResource(R.drawable.btn_play);
		playIcon.setVisibility(View.VISIBLE);
	}
}
