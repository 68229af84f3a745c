package com.rd.xpkuisdk.Utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.rd.xpkuisdk.ui.ExportDialog;
import com.rd.xpkuisdk.ui.LoadingDialog;

/**
 * Toasts, the loading dialog and the alert dialogs of the SDK's screens. A title that is null
 * or empty is left out; so is a button whose text is null.
 */
public class ToastUtils {

    private static LoadingDialog loading;

    /**
     * A toast with the title, if any, above the message; duration as for Toast.makeText.
     */
    public static void showMessage(Context context, String title, String msg, int duration) {
        Toast.makeText(context, TextUtils.isEmpty(title) ? msg : title + "\n" + msg, duration).show();
    }

    /**
     * As above with string ids; a title id of 0 means no title.
     */
    public static void showMessage(Context context, int titleId, int msgId, int duration) {
        showMessage(context, 0 == titleId ? null : context.getString(titleId), context.getString(msgId), duration);
    }

    public static LoadingDialog showLoading(Context context, String msg) {
        return showLoading(context, msg, false, null);
    }

    public static LoadingDialog showLoading(Context context, int msgId) {
        return showLoading(context, context.getString(msgId), false, null);
    }

    public static LoadingDialog showLoading(Context context, int msgId, boolean cancelable, DialogInterface.OnCancelListener listener) {
        return showLoading(context, context.getString(msgId), cancelable, listener);
    }

    /**
     * Shows the loading dialog with msg, in place of the one shown before; dismissLoading closes
     * it.
     */
    public static LoadingDialog showLoading(Context context, String msg, boolean cancelable, DialogInterface.OnCancelListener listener) {
        dismissLoading();
        loading = showLoadingDialog(context, msg, cancelable, false, listener);
        return loading;
    }

    /**
     * Shows a loading dialog that the caller keeps and closes itself.
     */
    /**
     * Shows the export progress dialog; the caller keeps it and closes it.
     */
    public static ExportDialog showExportDialog(Context context, String msg, boolean cancelable,
                                                boolean cancelOnTouchOutside, DialogInterface.OnCancelListener listener) {
        ExportDialog dialog = new ExportDialog(context, msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.setOnCancelListener(listener);
        dialog.show();
        return dialog;
    }

    public static LoadingDialog showLoadingDialog(Context context, String msg, boolean cancelable, boolean cancelOnTouchOutside,
                                                  DialogInterface.OnCancelListener listener) {
        LoadingDialog dialog = new LoadingDialog(context, msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.setOnCancelListener(listener);
        dialog.show();
        return dialog;
    }

    /**
     * Closes the loading dialog, if one is shown.
     */
    public static void dismissLoading() {
        if (null != loading) {
            if (loading.isShowing()) {
                loading.dismiss();
            }
            loading = null;
        }
    }

    public static Dialog showDialog(Context context, String title, String msg, String leftText, DialogInterface.OnClickListener leftListener,
                                    String rightText, DialogInterface.OnClickListener rightListener) {
        return showDialog(context, title, msg, leftText, leftListener, rightText, rightListener, true, null);
    }

    /**
     * Shows an alert with a left (negative) and a right (positive) button.
     */
    public static Dialog showDialog(Context context, String title, String msg, String leftText, DialogInterface.OnClickListener leftListener,
                                    String rightText, DialogInterface.OnClickListener rightListener, boolean cancelable,
                                    DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(msg).setCancelable(cancelable)
                .setOnCancelListener(cancelListener);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (null != leftText) {
            builder.setNegativeButton(leftText, leftListener);
        }
        if (null != rightText) {
            builder.setPositiveButton(rightText, rightListener);
        }
        return builder.show();
    }

    /**
     * As above with string ids; a title id of 0 means no title, a button id of 0 or less no
     * button.
     */
    public static Dialog showDialog(Context context, int titleId, int msgId, int leftId, DialogInterface.OnClickListener leftListener,
                                    int rightId, DialogInterface.OnClickListener rightListener) {
        return showDialog(context, 0 == titleId ? null : context.getString(titleId), context.getString(msgId),
                leftId > 0 ? context.getString(leftId) : null, leftListener,
                rightId > 0 ? context.getString(rightId) : null, rightListener);
    }

    /**
     * A list to pick one item from; the listener gets the item's index.
     */
    public static Dialog showListDialog(Context context, String title, String[] items, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setItems(items, listener);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return builder.show();
    }

    /**
     * A dimmed layer over the screen that waits for a tap: the tap closes it and goes to listener,
     * which shows what the tap leads to (e.g. a hint).
     */
    public static Dialog show(Context context, boolean cancelable, final View.OnClickListener listener) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        View layer = new View(context);
        layer.setBackgroundColor(0x66000000);
        layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onClick(view);
            }
        });
        dialog.setContentView(layer);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
