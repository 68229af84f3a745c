/*
 * Hosts a two-page music picker: MyMusicFragment on page 0 and WebMusicFragment on page 1, under a
 * shared title bar and right button. The pages talk to the activity through broadcasts caught by
 * MusicActionReceiver. These broadcasts set the title, show or enable the right button, store the
 * chosen music, or finish with it. The receiver is registered in onResume and dropped in onPause,
 * so broadcasts sent while the screen is not in front are not received. The result is the chosen
 * AudioMusicInfo under the key musicinfo....., with RESULT_OK only when one was picked.
 */
package com.rd.xpkuisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.rd.lib.ui.ExtButton;
import com.rd.xpkuisdk.managers.ActivityTracker;
import com.rd.xpkuisdk.managers.MusicDataManager;
import com.rd.xpkuisdk.fragment.MyMusicFragment;
import com.rd.xpkuisdk.fragment.WebMusicFragment;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.ui.ExtViewPagerNoScroll;

import java.util.ArrayList;

/**
 * 音乐界面
 */
public class WebMusicActivity extends BaseActivity {

	private ExtViewPagerNoScroll pager;
	private TextView titleView;
	private ExtButton rightButton;
	private MusicPagerAdapter pagerAdapter;
	private AudioMusicInfo selectedMusic;
	private MusicActionReceiver actionReceiver;
	private IntentFilter musicFilter;
	private WebMusicFragment musicFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionReceiver = new MusicActionReceiver();
		// These five action strings are the only ones the receiver accepts, so a sender must use
		// them exactly.
		musicFilter = new IntentFilter();
		musicFilter.addAction("action_right");
		musicFilter.addAction("action_title");
		musicFilter.addAction("webmusicinfo");
		musicFilter.addAction("action_gone_string");
		musicFilter.addAction("action_add_listener");
		pageName = getString(R.string.moreaudio);
		// Both singletons are set up before the fragments are created and are released in
		// onDestroy.
		ActivityTracker.getInstance().init(this);
		MusicDataManager.getInstance().init(this);
		setContentView(R.layout.activity_web_music);

		initViews();

		// "menu" 2 (the cloud music panel, the camera) opens the cloud list page, 0 the web music page.
		pager.setCurrentItem(this.getIntent().getIntExtra("menu", 0) == 2 ? 0 : 1);

	}

	@Override
	protected void onResume() {
		// From Android 13 a runtime receiver must declare whether it is exported. Not exported
		// limits it to this app's own broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, musicFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, musicFilter);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		unregisterReceiver(actionReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		actionReceiver = null;
		ActivityTracker.getInstance().release();
		MusicDataManager.getInstance().release();
	}

	/**
	 * Only page 0 resets the title here. Page 1's title comes from action_title broadcasts.
	 */
	private void selectTab(int index) {
		switch (index) {
		case 0:
			titleView.setText(R.string.activity_label_select_music);
			break;
		}

		if (pager.getCurrentItem() != index) {
			pager.setCurrentItem(index, true);
		}
	}

	private class MusicPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		/**
		 * The web page fragment is also kept in musicFragment.
		 */
		public MusicPagerAdapter(FragmentManager fm) {
			super(fm);
			fragments.add(new MyMusicFragment());
			musicFragment = new WebMusicFragment();
			fragments.add(musicFragment);
		}

		@Override
		public int getCount() {

			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.activity_label_select_music);
		rightButton = (ExtButton) findViewById(R.id.right);
		// The right button stays hidden and blank until an action_right broadcast shows it.
		rightButton.setBackgroundResource(0);
		rightButton.setText("");
		rightButton.setVisibility(View.GONE);

		View leftbtn = findViewById(R.id.left);
		leftbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});

		pager = (ExtViewPagerNoScroll) findViewById(R.id.musicpager);
		pager.setScrollDuration(200);
		pagerAdapter = new MusicPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		// A limit of 3 exceeds the two pages, so neither fragment is destroyed when the other page
		// is shown.
		pager.setOffscreenPageLimit(3);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				selectTab(index);
			}
		});
	}

	protected void returnResult() {
		Intent intent = new Intent();
		// Callers must read the music under this exact key.
		intent.putExtra("musicinfo.....", selectedMusic);
		// Downloads can end with nothing picked (a failed one): the screen then closes as cancelled.
		setResult(null == selectedMusic ? RESULT_CANCELED : RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back always cancels, even if music has been stored.
		setResult(RESULT_CANCELED);
		finish();
	}

	private boolean isVisible = true;
	private class MusicActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The sent title is used only while page 1 is showing. Otherwise the default label is
			// restored.
			if (action.equals("action_title")) {
				String intentValue = intent.getStringExtra("content_string");
				if (pager.getCurrentItem() == 1) {
					titleView.setText(intentValue);
				} else {
					titleView.setText(R.string.activity_label_select_music);
				}
			} else if (action.equals("action_right")) {
				String intentValue = intent.getStringExtra("content_string");
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setText(intentValue);
				// The button is enabled only when its text equals the R.string.right label. Any
				// other text shows it disabled in the transparent_white colour.
				if (TextUtils.equals(intentValue, getString(R.string.right))) {
					rightButton.setTextColor(getResources().getColor(R.color.edit_rightbtn_textcolor));
					rightButton.setEnabled(true);
				} else {
					rightButton.setTextColor(getResources().getColor(R.color.transparent_white));
					rightButton.setEnabled(false);
				}
			} else if (action.equals("webmusicinfo")) {
				selectedMusic = intent.getParcelableExtra("content_string");
			} else if (action.equals("action_gone_string")) {
				// A missing extra counts as true.
				isVisible = intent.getBooleanExtra("visibible_extra", true);
			}else if (action.equals("action_add_listener")) {
				// Stores the music and returns at once, unlike webmusicinfo, which only stores it
				// until the right button is tapped.
				selectedMusic = intent.getParcelableExtra("content_string");
				returnResult();
			} else {
				Log.d("weizhi ...", intent.getAction());
			}
		}
	}
}
