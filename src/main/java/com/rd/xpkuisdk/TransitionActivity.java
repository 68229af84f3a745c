/*
 * Lets the user pick a transition effect from a radio group, a duration on a seek bar and an
 * apply-to-all flag, and returns them as the activity result. The effect is a number from -1 to
 * 10. groupChangeListener maps checked item ids to that number and idForType maps it back, so the
 * two tables must stay in step. The seek bar listener keeps the bar, the duration label and
 * transitionTime in step, while savedProgress holds the bar position while the none item is
 * chosen. Type, last type and time survive a configuration change through the retained int array.
 */
package com.rd.xpkuisdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.lib.ui.ExtButton;
import com.rd.xpkuisdk.ui.MultiLineRadioGroup;

import java.text.DecimalFormat;

/**
 * 转场界面
 */
public class TransitionActivity extends BaseActivity {
	/**
	 * Chosen effect: -1 for the default item, 0 for none and 1 to 10 for the other items. It is
	 * sent back as transition_type.
	 */
	private int transitionType = -1;
	/**
	 * Last type other than -1 that was picked. The landscape use-default toggle checks it again
	 * when default is switched off.
	 */
	private int lastType = -1;
	/**
	 * Duration in milliseconds, taken from the caller's transition_time extra (1000 if absent) and
	 * rewritten on every seek bar change.
	 */
	private int transitionTime;
	private boolean applyToAll = false;

	private boolean isLandscape;
	private TextView durationText;
	private MultiLineRadioGroup radioGroup;
	private SeekBar timeSeekBar;
	/**
	 * Bar position kept while the none item disables the bar, so that picking another item can
	 * restore it.
	 */
	private int savedProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = getString(R.string.addmenu_transition);
		
		setContentView(R.layout.activity_transition_preview);
		
		// Landscape and portrait use different controls: a use-default toggle in landscape, and
		// cancel and confirm toolbar buttons otherwise.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
		} else {
			isLandscape = false;
		}

		Intent intent = getIntent();
		transitionTime = intent.getIntExtra("transition_time", 1000);
		transitionType = intent.getIntExtra("transition_type", -1);
		// After a rotation the retained array {type, lastType, time} replaces the intent values,
		// so choices made before the restart survive. On a fresh start lastType begins as the
		// incoming type.
		Object retained = getLastCustomNonConfigurationInstance();
		if (retained != null) {
			int[] temp = (int[]) retained;
			transitionType = temp[0];
			lastType = temp[1];
			transitionTime = temp[2];
		} else {
			lastType = transitionType;
		}
		setupViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// finish runs from a posted task after the current click handling returns, and with no
		// exit animation. super.onBackPressed is not called, so the caller gets whatever result
		// was set before.
		Handler hander = new Handler();
		hander.post(new Runnable() {
			@Override
			public void run() {
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}

	private void setupViews() {

		durationText = (TextView) findViewById(R.id.tvTransitionDuration);
		radioGroup = (MultiLineRadioGroup) findViewById(R.id.multi_radio_group);
		radioGroup.setOnCheckedItemListener(groupChangeListener);
		// The toggle flips between the default item (type -1, icon selected) and lastType, whose
		// radio item is checked again.
		if (isLandscape) {
			if (transitionType == -1) {
				ImageView iv = (ImageView) findViewById(R.id.ivTransitionUseDefault);
				iv.setBackgroundResource(R.drawable.transition_apply_to_all_selected);
			}
			View click = findViewById(R.id.rlTransitionUseDefault);
			click.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (transitionType == -1) {
						ImageView iv = (ImageView) findViewById(R.id.ivTransitionUseDefault);
						iv.setBackgroundResource(R.drawable.transition_apply_to_all);
						transitionType = lastType;
						radioGroup.check(idForType(transitionType));
					} else {
						ImageView iv = (ImageView) findViewById(R.id.ivTransitionUseDefault);
						iv.setBackgroundResource(R.drawable.transition_apply_to_all_selected);
						radioGroup.check(R.id.transitionDefault);
						transitionType = -1;
					}

				}
			});
		} else {
			ExtButton left = (ExtButton) findViewById(R.id.left);
			ExtButton right = (ExtButton) findViewById(R.id.right);
			left.setCompoundDrawablesWithIntrinsicBounds(R.drawable.public_menu_cancel, 0, 0, 0);
			right.setText("");
			right.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.public_menu_sure, 0);
			right.setVisibility(View.VISIBLE);
			// Confirm returns the type, the time in milliseconds and the apply-to-all flag with
			// RESULT_OK. clickView builds the same result for the public_menu_sure view.
			right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("transition_type", transitionType);
					intent.putExtra("transition_time", transitionTime);
					intent.putExtra("transition_apply_to_all", applyToAll);
					setResult(RESULT_OK, intent);
					onBackPressed();
				}
			});

			left.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					onBackPressed();
				}
			});
			((TextView) findViewById(R.id.title)).setText(pageName);
		}
		timeSeekBar = (SeekBar) findViewById(R.id.sbTransitionTime);

		// The incoming type's item is checked before the duration setup below. idForType gives 0
		// for a type outside -1..10.
		radioGroup.check(idForType(transitionType));

		View rlApplyToAll = findViewById(R.id.rlTransitionApplyToAll);
		rlApplyToAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the flag and swaps the check icon. The flag starts false on every
				// launch and is not kept in the retained array.
				applyToAll = !applyToAll;
				ImageView iv = (ImageView) findViewById(R.id.ivTransitionApplyToAll);
				if (applyToAll) {
					iv.setBackgroundResource(R.drawable.transition_apply_to_all_selected);
				} else {
					iv.setBackgroundResource(R.drawable.transition_apply_to_all);
				}
			}
		});

		timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int tempProgress = progress;
				// Progress counts hundredths of a second above 0.3 s. For example, progress 50
				// gives 0.3 + 0.5 = 0.80 s, the label 0.80 and transitionTime 800.
				double time = 0.3f + tempProgress / 100f;
				DecimalFormat df = new DecimalFormat("##0.00");
				String timeString = df.format(time);
				durationText.setText(getString(R.string.long_s, timeString));
				transitionTime = (int) (time * 1000);
			}
		});
		// Reverse of the listener formula: 800 ms gives 0.80 s and a progress of (0.80 - 0.3) ×
		// 100, about 50. The listener is already attached, so a changed progress recomputes
		// transitionTime from the bar.
		double time = transitionTime / 1000f;
		DecimalFormat df = new DecimalFormat("##0.00");
		String timeString = df.format(time);
		durationText.setText(getString(R.string.long_s, timeString));

		timeSeekBar.setProgress((int) ((time - 0.3) * 100));
		savedProgress = timeSeekBar.getProgress();
		// ==null的情况
		if (idForType(transitionType) == R.id.transition_null) {
			// With the none item the bar is disabled at 0 and the label shows 0.00. savedProgress
			// is set to 70 (1.00 s by the formula above) for when another item is picked.
			timeSeekBar.setEnabled(false);
			timeSeekBar.setProgress(0);
			savedProgress = 70;
			durationText.setText(getString(R.string.long_s, "0.00"));
		}
	}

	@Override
	public void clickView(View v) {
		int id = v.getId();
		if (id == R.id.public_menu_sure) {
			Intent intent = new Intent();
			intent.putExtra("transition_type", transitionType);
			intent.putExtra("transition_time", transitionTime);
			intent.putExtra("transition_apply_to_all", applyToAll);
			setResult(RESULT_OK, intent);
			onBackPressed();
		} else if (id == R.id.public_menu_cancel) {
			setResult(RESULT_CANCELED);
			onBackPressed();
		}
	}

	/**
	 * Runs for each checked item. In landscape any pick first clears the use-default icon.
	 */
	private MultiLineRadioGroup.OnCheckedItemListener groupChangeListener = new MultiLineRadioGroup.OnCheckedItemListener() {
		public void onItemChecked(MultiLineRadioGroup group, int checkId) {
			if (isLandscape) {
				ImageView iv = (ImageView) findViewById(R.id.ivTransitionUseDefault);
				iv.setBackgroundResource(R.drawable.transition_apply_to_all);
			}
			// None sets type 0. The bar position is saved only if the bar was still enabled, so
			// choosing none twice keeps the first saved value.
			if (checkId == R.id.transition_null) {
				transitionType = 0;
				if (timeSeekBar.isEnabled()) {
					savedProgress = timeSeekBar.getProgress();
					timeSeekBar.setProgress(0);
					durationText.setText(getString(R.string.long_s, "0.00"));
				}
				timeSeekBar.setEnabled(false);
			} else {
				// Any other item re-enables the bar at savedProgress. Progress 0 is labelled 0.30
				// s directly, because setting an unchanged progress does not fire the listener.
				if (timeSeekBar.isEnabled()) {
					savedProgress = timeSeekBar.getProgress();
				}
				timeSeekBar.setEnabled(true);
				timeSeekBar.setProgress(savedProgress);
				if (savedProgress == 0) {
					durationText.setText(getString(R.string.long_s, "0.30"));
				}
				// Item ids map to types 1 to 10 here, the reverse of idForType. An unmatched id
				// leaves transitionType unchanged.
				if (checkId == R.id.transition_wind) {
					transitionType = 1;
				} else if (checkId == R.id.transition_recovery) {
					transitionType = 2;
				} else if (checkId == R.id.transition_mosaic) {
					transitionType = 3;
				} else if (checkId == R.id.transition_to_up) {
					transitionType = 4;
				} else if (checkId == R.id.transition_to_down) {
					transitionType = 5;
				} else if (checkId == R.id.transition_to_left) {
					transitionType = 6;
				} else if (checkId == R.id.transition_to_right) {
					transitionType = 7;
				} else if (checkId == R.id.transition_flash_white) {
					transitionType = 8;
				} else if (checkId == R.id.transition_flash_black) {
					transitionType = 9;
				} else if (checkId == R.id.transition_watch) {
					transitionType = 10;
				} else if (checkId == R.id.transitionDefault) {
					transitionType = -1;
				}
			}
			// Only concrete types update lastType, so switching to default keeps the previous
			// effect for the landscape toggle.
			if (transitionType != -1) {
				lastType = transitionType;
			}
		}
	};

	/**
	 * Maps a type to its radio item id, for example 3 to transition_mosaic. Any other number gives
	 * 0.
	 */
	private int idForType(int type) {
		if (type == 0) {
			return R.id.transition_null;
		} else if (type == 1) {
			return R.id.transition_wind;
		} else if (type == 9) {
			return R.id.transition_flash_black;
		} else if (type == 8) {
			return R.id.transition_flash_white;
		} else if (type == 3) {
			return R.id.transition_mosaic;
		} else if (type == 2) {
			return R.id.transition_recovery;
		} else if (type == 5) {
			return R.id.transition_to_down;
		} else if (type == 6) {
			return R.id.transition_to_left;
		} else if (type == 7) {
			return R.id.transition_to_right;
		} else if (type == 4) {
			return R.id.transition_to_up;
		} else if (type == 10) {
			return R.id.transition_watch;
		} else if (type == -1) {
			return R.id.transitionDefault;
		}
		return 0;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		int[] temp = new int[3];
		temp[0] = transitionType;
		temp[1] = lastType;
		temp[2] = transitionTime;
		return temp;
	}
}
