/*
 * Edits a text picture: the user's text is drawn on a solid background, with a chosen font, text
 * color, background color and alignment, and is saved as a PNG. onCreate can read an ExtPicInfo
 * from the launching intent and restores it after a delay. Radio groups switch between the font
 * grid and the two color panels, and set the alignment. Each text change refits the font size. The
 * listeners and the font broadcast keep fontIndex, bgColorIndex and txColorIndex current, and
 * saveAndFinish and onRetainCustomNonConfigurationInstance copy them, with the view's state, into
 * picInfo. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.rd.xpkuisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout.LayoutParams;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rd.lib.ui.ExtButton;
import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpkuisdk.FontListController.FontPickListener;
import com.rd.xpkuisdk.Utils.ExportFlags;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.managers.ActivityTracker;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.ui.ColorPicker;
import com.rd.xpkuisdk.ui.ExtColorPicker;
import com.rd.xpkuisdk.ui.ExtEditPic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 文字图片编辑（文字、字体、颜色与对齐方式）
 */
public class ExtPhotoActivity extends BaseActivity {
	/**
	 * Holds all edited state (text, colors, ttf path, side); it is also the view whose drawing
	 * cache becomes the saved bitmap.
	 */
	private ExtEditPic editPic;
	private ExtColorPicker txColorPicker, bgColorPicker;
	/**
	 * Starting checked position of the background picker; a restored picInfo overrides it in the
	 * delayed runnable of onCreate.
	 */
	private int bgColorDefault = 23;
	private RadioGroup rgTxColor;
	private RadioGroup rgTxSide;
	private GridView fontGrid;

	/**
	 * Null when the intent carries no "extra_ext_pic_info"; then saveAndFinish or
	 * onRetainCustomNonConfigurationInstance creates it.
	 */
	private ExtPicInfo picInfo;// hold picInfo

	private FontListController fontHelper;

	// 左右侧显示样式
	private final int midSide = 0, leftSide = 1, rightSide = 2;
	private boolean isLandscape;// 是否横屏

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = getString(R.string.blackboard_text);
		frameRect = new Rect();
		setContentView(R.layout.activity_edit_pic);

		// Must be set before initViews, which chooses the landscape or portrait toolbar setup from
		// it.
		isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		ActivityTracker.getInstance().init(this);

		picInfo = getIntent().getParcelableExtra("extra_ext_pic_info");

		initViews();

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();

		// Integer math keeps 6/11 of the height, e.g. 1920 * 6 / 11 = 1047.
		height = height * 6 / 11;

		int controlWidth = (screenWidth-CoreUtils.dpToPixel(130.0F));
		// Width over height, e.g. controlWidth 690 and height 1047 give about 0.66.
		float ScaleWithoutPadding = (float) controlWidth / height;

		PreviewFrameLayout previewFrame = (PreviewFrameLayout) findViewById(R.id.rlPreviewLevel1);
		PreviewFrameLayout previewFrame2 = (PreviewFrameLayout) findViewById(R.id.rlPreview);
		// Landscape sizes the outer frame to the computed ratio; portrait uses the preview ratio
		// only when it is wider than tall, else ExportFlags.aspectRatio.
		if (isLandscape) {
			previewFrame.setAspectRatio(ScaleWithoutPadding);
			previewFrame2.setAspectRatio(EditPreviewActivity.previewAspectRatio);
		} else {
			previewFrame2.setAspectRatio(EditPreviewActivity.previewAspectRatio);
			if (EditPreviewActivity.previewAspectRatio > 1) {
				previewFrame.setAspectRatio(EditPreviewActivity.previewAspectRatio);
			} else {
				previewFrame.setAspectRatio(ExportFlags.aspectRatio);
			}
		}

		// Runs 100 ms later on editPic's queue, so the restored values replace the defaults set in
		// initViews, such as bgColorDefault.
		editPic.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (null != picInfo) {
					editPic.setText(picInfo.getText());
					editPic.setBgColor(picInfo.getBgColor());
					setFont(picInfo.getTtfPath());
					editPic.setTextColor(picInfo.getTxColor());
					editPic.setSide(picInfo.getSide());

					// check() only notifies sideChangeListener when the checked id changes, so
					// gravity is set there only in that case.
					setSide(picInfo.getSide());

					fontIndex = picInfo.getFontIndex();
					bgColorIndex = picInfo.getBgColorIndex();
					txColorIndex = picInfo.getTxColorIndex();

					// set tab
					fontHelper.selectItem(fontIndex);
					txColorPicker.setCheckedPosition(txColorIndex);
					bgColorPicker.setCheckedPosition(bgColorIndex);
					// A second 100 ms delay puts the cursor after the restored text; an empty or
					// null text leaves the cursor as it is.
					editPic.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!TextUtils.isEmpty(picInfo.getText())) {
								editPic.setSelection(picInfo.getText().length());
							}
						}
					}, 100);
				}
			}
		}, 100);
		// Read by initFrame's delayed runnable, so it must be set before that runnable runs.
		metrics = CoreUtils.getMetrics();

		fontFilter = new IntentFilter("action_ttf");
		// Font picks sent with action "action_ttf" reach fontReceiver until onDestroy unregisters
		// it.
		registerReceiver(fontReceiver, fontFilter);

		initFrame();
	}

	/**
	 * Maps side 0, 1 or 2 to its radio button; any other value leaves the group unchanged.
	 */
	private void setSide(int side) {
		if (side == leftSide) {
			rgTxSide.check(R.id.leftside);
		} else if (side == rightSide) {
			rgTxSide.check(R.id.rightside);
		} else if (side == midSide) {
			rgTxSide.check(R.id.midside);
		}
	}

	/**
	 * The path is stored first; an empty path keeps the current typeface, and any exception, such
	 * as an unreadable font file, resets the typeface to null and the path to "".
	 */
	private void setFont(String ttfPath) {
		try {
			editPic.setTtfPath(ttfPath);
			if (!TextUtils.isEmpty(ttfPath)) {
				Typeface typeface = Typeface.createFromFile(ttfPath);
				editPic.setTypeface(typeface);
			}
		} catch (Exception ex) {
			editPic.setTypeface(null);
			editPic.setTtfPath("");
		}
	}

	private DisplayMetrics metrics;
	/**
	 * Positions of the current font and color choices, written by the listeners and the receiver
	 * and copied into picInfo on save and retain.
	 */
	private int fontIndex, bgColorIndex, txColorIndex;
	private IntentFilter fontFilter;
	private Rect frameRect = null;
	/**
	 * 初始化选择框
	 */
	private void initFrame() {
		// After 200 ms, sizes both color pickers to the visible height of theFrame; after 200 ms
		// more it toggles the soft keyboard and gives the text focus.
		editPic.postDelayed(new Runnable() {
			@Override
			public void run() {
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				int screenWidth = wm.getDefaultDisplay().getWidth();

				View theFrame = findViewById(R.id.theFrame);
				theFrame.getLocalVisibleRect(frameRect);

				int[] location = new int[2];
				theFrame.getLocationInWindow(location);

				LayoutParams layoutParams;
				// Width is metrics.heightPixels in landscape and metrics.widthPixels in portrait;
				// height always follows frameRect.
				if (isLandscape) {
					layoutParams = new LayoutParams(metrics.heightPixels, frameRect.height());
				} else {
					layoutParams = new LayoutParams(metrics.widthPixels, frameRect.height());
				}

				txColorPicker.setLayoutParams(layoutParams);
				bgColorPicker.setLayoutParams(layoutParams);
				editPic.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 弹出键盘
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						editPic.requestFocus();
						editPic.setFocusable(true);
						editPic.setFocusableInTouchMode(true);
					}
				}, 200);
			}
		}, 200);
	}

	@Override
	public void clickView(View v) {
		int id = v.getId();
		if (id == R.id.public_menu_sure) {
			saveAndFinish();
		} else if (id == R.id.public_menu_cancel) {
			onBackPressed();
		}
	}

	private void hideKeyboard() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(editPic.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private BroadcastReceiver fontReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "ttf_item_position" extra gives index 0; setFont handles a null or bad
			// path.
			String ttfPath = intent.getStringExtra("ttf_item");
			fontIndex = intent.getIntExtra("ttf_item_position", 0);
			setFont(ttfPath);
		}
	};

	// font,bgcolor,txcolor选择
	private android.widget.RadioGroup.OnCheckedChangeListener typeChangeListener = new android.widget.RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			hideKeyboard();

			// Each tab shows its own panel and hides the other two; an unknown id changes nothing,
			// and the keyboard is hidden first.
			if (checkedId == R.id.ttf) {
				fontGrid.setVisibility(View.VISIBLE);
				txColorPicker.setVisibility(View.GONE);
				bgColorPicker.setVisibility(View.GONE);

			} else if (checkedId == R.id.txcolor) {
				txColorPicker.setVisibility(View.VISIBLE);
				bgColorPicker.setVisibility(View.GONE);
				fontGrid.setVisibility(View.GONE);

			} else if (checkedId == R.id.bgcolor) {
				bgColorPicker.setVisibility(View.VISIBLE);
				txColorPicker.setVisibility(View.GONE);
				fontGrid.setVisibility(View.GONE);
			}
		}
	};

	// 左右侧选择
	private RadioGroup.OnCheckedChangeListener sideChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			hideKeyboard();

			// Gravity drives the on-screen layout, and setSide records the same choice so it can
			// be saved in picInfo.
			if (checkedId == R.id.leftside) {
				editPic.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				editPic.setSide(leftSide);
			} else if (checkedId == R.id.midside) {
				editPic.setGravity(Gravity.CENTER);
				editPic.setSide(midSide);
			} else if (checkedId == R.id.rightside) {
				editPic.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				editPic.setSide(rightSide);
			}
		}
	};

	private ColorPicker.OnColorChangedListener txColorListener = new ColorPicker.OnColorChangedListener() {
		@Override
		public void onColorChanged(int color, int position) {
			editPic.setTextColor(color);
			txColorIndex = position;
		}
	};
	private ColorPicker.OnColorChangedListener bgColorListener = new ColorPicker.OnColorChangedListener() {
		@Override
		public void onColorChanged(int color, int position) {
			editPic.setBgColor(color);
			bgColorIndex = position;
		}
	};

	private OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	/**
	 * The background picker's default is set here, before the delayed restore in onCreate can
	 * override it.
	 */
	private void initViews() {
		bgColorPicker = (ExtColorPicker) findViewById(R.id.bgColorPicker);
		bgColorPicker.setOnColorChangedListener(bgColorListener);
		bgColorPicker.setCheckedPosition(bgColorDefault);
		txColorPicker = (ExtColorPicker) findViewById(R.id.txColorPicker);
		txColorPicker.setOnColorChangedListener(txColorListener);

		// Landscape only informs the pickers; portrait wires the cancel and confirm toolbar
		// buttons and the title.
		if (isLandscape) {
			bgColorPicker.setLandscape(isLandscape);
			txColorPicker.setLandscape(isLandscape);
		} else {
			ExtButton left = (ExtButton) findViewById(R.id.left);
			left.setCompoundDrawablesWithIntrinsicBounds(R.drawable.public_menu_cancel, 0, 0, 0);
			left.setOnClickListener(backClickListener);

			ExtButton right = (ExtButton) findViewById(R.id.right);
			right.setText("");
			right.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.public_menu_sure, 0);
			right.setVisibility(View.VISIBLE);
			right.setOnClickListener(confirmClickListener);

			TextView titleView = (TextView) findViewById(R.id.title);
			titleView.setText(pageName);
		}

		fontGrid = (GridView) findViewById(R.id.gridview_ttf);
		rgTxColor = (RadioGroup) findViewById(R.id.rgtxColor);
		rgTxColor.setOnCheckedChangeListener(typeChangeListener);
		rgTxSide = (RadioGroup) findViewById(R.id.rgtxSide);
		rgTxSide.setOnCheckedChangeListener(sideChangeListener);
		editPic = (ExtEditPic) findViewById(R.id.exteditpic);
		editPic.addTextChangedListener(textWatcher);
		editPic.setOnKeyListener(new android.view.View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 最多6行，超出时屏蔽回车
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Returning true consumes Enter, so no new line is added once six or more
					// lines are shown; other keys pass through.
					if (editPic.getLineCount() >= 6)
						return true;
					else
						return false;
				}
				return false;
			}
		});

		// The grid's picks come back through fontPickListener, and onDestroy releases fontHelper.
		fontHelper = new FontListController(fontGrid, fontPickListener);
	}

	private FontPickListener fontPickListener = new FontPickListener() {

		@Override
		public void onFontPicked(String ttfPath, int index) {
			fontIndex = index;
			// The default entry clears the stored path and uses the normal default typeface, so a
			// saved picInfo then holds an empty path.
			if (ttfPath.equals(getString(R.string.default_ttf))) {
				editPic.setTtfPath("");
				editPic.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
			} else {
				editPic.setTtfPath(ttfPath);
				editPic.setTypeface(Typeface.createFromFile(ttfPath));
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate before calling super.onDestroy.
		unregisterReceiver(fontReceiver);
		fontHelper.release();
		super.onDestroy();
		ActivityTracker.getInstance().release();
	}

	private TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			// Trimmed text is split on newlines. Every piece but the last goes to setLines, and
			// the first longest piece sets the size. E.g. "ab\ncde\nf" gives lines [ab, cde] and
			// maxContent "cde". Empty text gives no lines and maxContent "".
			String txt = editPic.getText().toString().trim();
			String[] contents = txt.split("\n");
			int maxlen = 0;
			String maxContent = "";
			ArrayList<String> texts = new ArrayList<String>();
			for (int i = 0; i < contents.length; i++) {
				String text = contents[i];
				if (i < contents.length - 1) {
					texts.add(text);
				}
				if (maxlen < text.length()) {
					maxlen = text.length();
					maxContent = text;
				}
			}
			editPic.setLines(texts);
			Paint p = new Paint();
			// Each line may take one sixth of the view height, matching the six-line limit on
			// Enter.
			int textSize = fitTextSize(maxContent, p, editPic.getWidth(), editPic.getHeight() / 6);
			editPic.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	};

	/**
	 * 从100开始每次减2，直到文字宽高都能放下
	 */
	private int fitTextSize(String text, Paint p, int width, int height) {
		// At each size the width is tested first, then leading plus ascent plus descent against
		// height. The first size passing both is returned, so the result is even and at most 100,
		// e.g. 100, 98, 96 until it fits.
		int textSize = 100;
		p.setAntiAlias(true);
		p.setTextSize(textSize);

		while (true) {
			p.setTextSize(textSize);
			if (p.measureText(text) > width) {
				textSize -= 2;
				continue;
			}
			FontMetrics fm = p.getFontMetrics();
			float realH = Math.abs(fm.leading) + Math.abs(fm.ascent) + Math.abs(fm.descent);

			if (!(realH > height)) {
				return textSize;
			}
			textSize -= 2;
		}
	}

	private OnClickListener confirmClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			saveAndFinish();
		}
	};

	private void saveAndFinish() {
		// Hides the cursor so it is not captured in the bitmap; it is shown again if saving fails.
		editPic.setCursorVisible(false);
		String tempfilePath = PathUtils.getTempFilePath("Temp_bmp_", "png");
		int[] resolution = saveBitmap(tempfilePath);
		if (null == resolution) {
			editPic.setCursorVisible(true);
			return;
		}
		// The saved PNG is wrapped with 3000 and the bitmap's width and height.
		ImageObject mediaObject = new ImageObject(tempfilePath, 3000, resolution[0], resolution[1]);
		Intent intent = new Intent();
		// Updates the received picInfo in place, or creates one, so the caller gets back all
		// settings and picker positions.
		if (null != picInfo) {
			picInfo.setText(editPic.getText().toString());
			picInfo.setBgColor(editPic.getBgColor());
			picInfo.setTxColor(editPic.getTxColor());
			picInfo.setTtfPath(editPic.getTtfPath());
			picInfo.setSide(editPic.getSide());
			picInfo.setFontIndex(fontIndex);
			picInfo.setBgColorIndex(bgColorIndex);
			picInfo.setTxColorIndex(txColorIndex);
		} else {
			picInfo = new ExtPicInfo(editPic.getBgColor(), editPic.getTxColor(),
					editPic.getText().toString(), editPic.getTtfPath(),
					editPic.getSide(), fontIndex, bgColorIndex, txColorIndex);
		}
		ArrayList<ImageObject> mList = new ArrayList<ImageObject>();
		mList.add(mediaObject);
		intent.putParcelableArrayListExtra("extra_media_list",	mList);
		intent.putExtra("extra_media_objects", mediaObject);
		trackEvent("onEditPic",R.string.edit_photo);
		// The result carries the image both as a one-item list and as a single object, plus a flag
		// and the edit settings.
		intent.putExtra("extra_media_objects_ext_isextpic", 1);
		intent.putExtra("extra_ext_pic_info", picInfo);
		setResult(RESULT_OK, intent);
		finish();
	}

	private int[] saveBitmap(String tempfile) {
		int[] resolution = new int[2];
		// Drawing cache is enabled only for the capture and disabled before the bitmap is
		// recycled.
		editPic.setDrawingCacheEnabled(true);
		Bitmap bmp = editPic.getDrawingCache();
		File f = new File(tempfile);
		if (f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fos = null;
		// Size is read before compressing; it is returned only when compress reported success and
		// the stream closed without error.
		resolution[0] = bmp.getWidth();
		resolution[1] = bmp.getHeight();
		boolean saved = false;
		try {
			fos = new FileOutputStream(f);
			saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}
		editPic.setDrawingCacheEnabled(false);
		bmp.recycle();
		bmp = null;
		// Null on any write, compress or close failure, which makes saveAndFinish stay on the
		// screen.
		return saved ? resolution : null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Stores the current edit state in picInfo and puts it in this activity's intent under the
		// key onCreate reads, so the same state is restored on recreation.
		if (null != picInfo) {
			picInfo.setText(editPic.getText().toString());
			picInfo.setBgColor(editPic.getBgColor());
			picInfo.setTxColor(editPic.getTxColor());
			picInfo.setTtfPath(editPic.getTtfPath());
			picInfo.setSide(editPic.getSide());
			picInfo.setFontIndex(fontIndex);
			picInfo.setBgColorIndex(bgColorIndex);
			picInfo.setTxColorIndex(txColorIndex);
		} else {
			picInfo = new ExtPicInfo(editPic.getBgColor(), editPic.getTxColor(),
					editPic.getText().toString(), editPic.getTtfPath(),
					editPic.getSide(), fontIndex, bgColorIndex, txColorIndex);
		}
		getIntent().putExtra("extra_ext_pic_info", picInfo);
		return super.onRetainCustomNonConfigurationInstance();
	}
}
