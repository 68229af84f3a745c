/*
 * Plays one video with a play/pause icon, a seek bar, and position and duration labels. The source
 * is either the data URI of an ACTION_VIEW intent or the action_path extra. onCreate wires the
 * VideoView listeners and hands over the source, and playback starts from onVideoPrepared. While
 * the video plays, progressUpdater polls the position every 100 ms to move the bar and the label.
 * Pausing, seeking and completion each remove the updater, and startPlayback posts it again.
 * savedPosition carries the position across onPause and onResume, with -1 meaning the video has
 * not been prepared yet.
 */
package com.rd.xpkuisdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.rd.ianalysis.AnalysisBridge;
import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.xpkuisdk.Utils.ErrorToast;
import com.rd.xpkuisdk.Utils.TimeFormatter;

/**
 * 播放activity
 */
@SuppressLint("HandlerLeak")
public class VideoPreviewActivity extends BaseActivity {

	private VideoView videoView;
	private SeekBar seekBar;
	private TextView currentPosText;
	private TextView durationText;
	private ImageView playStateIcon;
	private String videoPath;
	private PreviewFrameLayout previewLayout;
	private int savedPosition;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pageName = getString(R.string.priview_title);
		setContentView(R.layout.activity_video_prieview);

		Intent intent = getIntent();
		Uri uri = null;
		// A view intent from another app supplies a URI and leaves videoPath null. Each branch
		// logs its own analytics event.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			uri = intent.getData();
			AnalysisBridge.event(this, "enterPreviewVideoByUri", getString(R.string.thrid_app_play));
		} else {
			videoPath = intent.getStringExtra("action_path");
			AnalysisBridge.event(this, "enterPreviewVideo", getString(R.string.xpk_play));
		}

		View left = findViewById(R.id.left);
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(pageName);
		previewLayout = (PreviewFrameLayout) findViewById(R.id.rlPreview);
		previewLayout.setClickable(true);
		previewLayout.setOnClickListener(clickListener);
		playStateIcon = (ImageView) findViewById(R.id.ivPlayerState);
		currentPosText = (TextView) findViewById(R.id.tvEditorCurrentPos);
		durationText = (TextView) findViewById(R.id.tvEditorDuration);
		seekBar = (SeekBar) findViewById(R.id.sbEditor);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		// The max is 100 only until preparation. It then becomes the duration in milliseconds, so
		// progress equals the play position.
		seekBar.setMax(100);
		savedPosition = -1;
		videoView = (VideoView) findViewById(R.id.svpriview);
		videoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				onVideoPrepared(mp);
			}
		});
		videoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				ErrorToast.show(VideoPreviewActivity.this, R.string.preview_error);
				VideoPreviewActivity.this.onBackPressed();
				return true;
			}
		});
		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				resetPlayer();
				videoView.removeCallbacks(progressUpdater);
			}
		});
		// Only one of path or URI can be set, since each comes from a different branch above. An
		// empty path together with a null URI leaves the view with no source.
		if (!TextUtils.isEmpty(videoPath)) {
			videoView.setVideoPath(videoPath);
		}
		if (null != uri) {
			videoView.setVideoURI(uri);
		}

	}

	private void onVideoPrepared(MediaPlayer mp) {
		if (playStateIcon.getVisibility() != View.VISIBLE) {
			playStateIcon.setVisibility(View.VISIBLE);
		}

		// A positive saved position resumes there, and anything else starts at 0. Labels, bar
		// range and aspect ratio are set only while savedPosition is still -1, that is, on the
		// first preparation.
		seekTo(savedPosition > 0 ? savedPosition : 0);
		if (savedPosition == -1) {
			currentPosText.setText(formatTime(0));
			durationText.setText(formatTime(mp.getDuration()));
			seekBar.setMax(mp.getDuration());
			updateAspectRatio(mp.getVideoWidth(), mp.getVideoHeight());
		}
		startPlayback();
	}

	/**
	 * 格式化时间
	 * 
	 * @param time
	 * @return 格式化后的时间
	 */
	private String formatTime(int time) {
		return TimeFormatter.format(time, false, true);
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			clickView(v);
		}
	};

	private void seekTo(int msec) {
		videoView.removeCallbacks(progressUpdater);
		videoView.seekTo(msec);
	}

	private void resetPlayer() {
		seekTo(0);
		seekBar.setProgress(0);
		playStateIcon.setImageResource(R.drawable.btn_play);
		playStateIcon.setVisibility(View.VISIBLE);
		currentPosText.setText(TimeFormatter.format(0L, false, true));
	}

	protected void updateAspectRatio(int width, int height) {
		if (previewLayout != null) {
			if (width > 0 && height > 0) {
				// For example, 1920×1080 gives about 1.78. A zero or negative size falls back to
				// 4:3.
				previewLayout.setAspectRatio((float) width / height);
			} else {
				previewLayout.setAspectRatio(4d / 3d);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Pauses first, so the updater stops and the icon resets before the inherited back
		// handling runs.
		if (null != videoView && videoView.isPlaying()) {
			pausePlayback();
		}
		super.onBackPressed();
	}

	@Override
	public void clickView(View v) {
		// Taps on the preview area reach this toggle through clickListener.
		if (videoView.isPlaying()) {
			pausePlayback();
		} else {
			startPlayback();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != videoView) {
			// The position is read before pausing. onResume seeks back to it and restarts only
			// when it is above 0.
			savedPosition = videoView.getCurrentPosition();
			pausePlayback();
		}
	}

	@Override
	protected void onDestroy() {
		if (null != videoView) {
			videoView.stopPlayback();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (savedPosition > 0 && null != videoView) {
			seekTo(savedPosition);
			startPlayback();
		}
	}

	private OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags move the player. The updater's own setProgress calls arrive with fromUser
			// false and are ignored.
			if (fromUser) {
				currentPosText.setText(TimeFormatter.format(progress, false, true));
				seekTo(progress);
			}
		}

		// Remembers during one drag whether playback must restart when the finger lifts.
		private boolean wasPlaying;

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (videoView.isPlaying()) {
				pausePlayback();
				wasPlaying = true;
			} else {
				wasPlaying = false;
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (wasPlaying) {
				startPlayback();
			}
		}

	};

	private void startPlayback() {
		videoView.start();
		playStateIcon.setImageResource(R.drawable.btn_pause);
		// The icon fades out after switching to the pause image. Removing and then posting the
		// updater keeps a single update chain running.
		Animation fadeout = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
		playStateIcon.setAnimation(fadeout);
		playStateIcon.setVisibility(View.INVISIBLE);
		videoView.removeCallbacks(progressUpdater);
		videoView.post(progressUpdater);
	}

	private void pausePlayback() {
		if (videoView.isPlaying()) {
			videoView.pause();
		}
		playStateIcon.setImageResource(R.drawable.btn_play);
		playStateIcon.setVisibility(View.VISIBLE);
		videoView.removeCallbacks(progressUpdater);
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int currentPosition = videoView.getCurrentPosition();
			// Reposts itself before updating, so the loop continues until a removeCallbacks call
			// stops it.
			videoView.postDelayed(progressUpdater, 100);
			seekBar.setProgress(currentPosition);
			currentPosText.setText(formatTime(currentPosition));
		}
	};

}
