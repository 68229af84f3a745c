/*
 * Builds a dialog without a title in code: a vertical layout with the message, a horizontal
 * progress bar, a percentage text and a cancel button. setProgress and setMax pass their value to
 * the bar and then rewrite the percentage. The constructor does the same once, so the text starts
 * filled in. The cancel button only reports to the CancelListener and does not dismiss the dialog.
 */
package com.rd.xpkuisdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Export progress: the message, a progress bar with its percentage and a cancel button that
 * reports to the CancelListener.
 */
public class ExportDialog extends Dialog {

    public interface CancelListener {
        void onCancelClick();
    }

    private final ProgressBar progressBar;
    private final TextView percentView;
    private CancelListener cancelListener;

    public ExportDialog(Context context, String message) {
        super(context);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp converted to pixels; at density 2 this is 32 px.
        int margin = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(margin, margin, margin, margin);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        layout.addView(messageView);
        // The horizontal style gives a determinate bar, whose default max is 100.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        layout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        percentView = new TextView(context);
        layout.addView(percentView);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing.
                if (null != cancelListener) {
                    cancelListener.onCancelClick();
                }
            }
        });
        layout.addView(cancel);
        setContentView(layout);
        showPercent();
    }

    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        showPercent();
    }

    /**
     * Both setters rewrite the percentage, so calling them in either order leaves the text right.
     */
    public void setMax(int max) {
        progressBar.setMax(max);
        showPercent();
    }

    private void showPercent() {
        int max = progressBar.getMax();
        // Whole percent, rounded down: 37 of 200 shows 18%; a max of 0 or less shows 0% instead of
        // dividing by zero.
        percentView.setText((max > 0 ? progressBar.getProgress() * 100 / max : 0) + "%");
    }
}
