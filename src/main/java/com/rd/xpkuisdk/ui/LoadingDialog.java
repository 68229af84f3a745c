package com.rd.xpkuisdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rd.lib.utils.CoreUtils;

/**
 * A small dialog with a spinner and a message, shown while something loads.
 */
public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout content = new LinearLayout(context);
		content.setGravity(Gravity.CENTER_VERTICAL);
		int padding = CoreUtils.dpToPixel(16);
		content.setPadding(padding, padding, padding, padding);
		content.addView(new ProgressBar(context));
		TextView messageView = new TextView(context);
		messageView.setPadding(padding, 0, 0, 0);
		messageView.setText(message);
		content.addView(messageView);
		setContentView(content);
	}
}
