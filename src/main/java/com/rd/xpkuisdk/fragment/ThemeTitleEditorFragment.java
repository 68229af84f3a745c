/*
 * Shows one shared editor over the player so the user can retype a theme title, with the text box
 * placed and sized over the title's on-screen bounds. show stores the bounds and adds the fragment
 * to the back stack; setTitleInfo and setTextScale must be called before onStart, which reads
 * them. closeEditor either saves through saveAndClose or just pops the back stack, and
 * onDestroyView refreshes the player state and hides the keyboard.
 */
package com.rd.xpkuisdk.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.rd.xpkuisdk.EditorPlayer;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.VideoEditActivity;
import com.rd.xpkuisdk.theme.ThemeTitles;
import com.rd.xpkuisdk.theme.TitleManager;

public class ThemeTitleEditorFragment extends BaseV4Fragment {
	/**
	 * One editor is reused across shows; show and closeEditor both act on it.
	 */
	private static ThemeTitleEditorFragment instance;
	private static String TAG = "ThemeTitleEditorFragment";
	private EditText editText;
	private EditorPlayer host;
	private ThemeTitles.TitleInfo titleInfo;
	private Rect bounds;
	private float textScale;

	public static ThemeTitleEditorFragment show(FragmentManager fm, Rect bounds) {
		// If the editor is already in the manager, the existing instance is returned and the new
		// bounds are ignored.
		if (null != fm.findFragmentByTag(TAG)) {
			return instance;
		}
		if (null == instance) {
			instance = new ThemeTitleEditorFragment();
		}
		instance.bounds = bounds;
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.flTopLevelContainer, instance, TAG);
		transaction.addToBackStack(TAG);
		transaction.commit();

		return instance;
	}


	/**
	 * Acts only while the activity has a back stack entry; always returns false.
	 */
	public static boolean closeEditor(boolean isSure) {
		if (null != instance) {
			if (null != instance.getActivity() && instance.getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
				if (isSure) {
					instance.saveAndClose();
				} else {
					instance.popBack();
				}
			}
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstance) {
		// The host activity must implement EditorPlayer; onDestroyView also casts it to
		// VideoEditActivity.
		host = (EditorPlayer) getActivity();

		rootView = inflater.inflate(R.layout.theme_edit_title_pw, vg, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstance) {
		super.onViewCreated(view, savedInstance);
		ViewGroup group = (ViewGroup) view.findViewById(R.id.vgThemeTitleEditor);
		// Tapping the dimmed area pops the editor without saving.
		group.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getActivity().getSupportFragmentManager().popBackStackImmediate();
			}
		});
		// Black at alpha 100 of 255 dims the player behind the editor.
		group.setBackgroundColor(Color.argb(100, 0, 0, 0));
		editText = (EditText) view.findViewById(R.id.etThemeTitle);
	}

	@Override
	public void onStart() {
		super.onStart();
		{
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editText.getLayoutParams();
			// Subtracting the padding lines the text itself up with the title: bounds.top 300 and
			// padding 10 give a top margin of 290.
			params.topMargin = bounds.top - editText.getPaddingTop();
			editText.setLayoutParams(params);
		}
		// Minimum size is the title bounds plus padding on each side, so the box at least covers
		// the title.
		editText.setMinHeight(bounds.height() + editText.getPaddingTop() + editText.getPaddingBottom());
		editText.setMinWidth(bounds.width() + editText.getPaddingLeft() + editText.getPaddingRight());
		editText.setText(titleInfo.getTitle());
		// Size is in pixels, the title size times the scale: 40 at scale 1.5 gives 60 px.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleInfo.getSize() * textScale);

		// The keyboard is toggled and focus requested 200 ms later.
		editText.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				editText.requestFocus();
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
			}
		}, 200);

	}

	protected boolean saveAndClose() {
		String text = editText.getText().toString();
		// Saves only non-empty text that differs from the current title; otherwise it just closes.
		if (!TextUtils.isEmpty(text) && !TextUtils.equals(titleInfo.getTitle(), text)) {
			titleInfo.setTitle(editText.getText().toString());
			// After a successful update, the player is rebuilt with the new title picture, stops
			// and seeks back to host.getDuration().
			if (TitleManager.getInstance().generateTitle(titleInfo)) {
				int position = host.getDuration();
				host.refresh();
				host.pause();
				host.seekTo(position);
			}
		}
		return popBack();
	}

	@Override
	public void onDestroyView() {
		//刷新播放器播放状态。
		((VideoEditActivity) getActivity()).refreshPlayState();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.onDestroyView();
	}

	public boolean popBack() {
		// Returns whether a back stack entry was popped.
		return getActivity().getSupportFragmentManager().popBackStackImmediate();
	}

	public void setTitleInfo(ThemeTitles.TitleInfo titleInfo) {
		this.titleInfo = titleInfo;
	}

	public void setTextScale(float textScale) {
		this.textScale = textScale;
	}
}
