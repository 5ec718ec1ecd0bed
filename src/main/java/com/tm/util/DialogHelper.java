package com.tm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

/**
 * Shows the message dialogs of the engineering screens.
 */
public final class DialogHelper {

    /**
     * The waiting spinner that showProgressDialog put up last.
     */
    private static AlertDialog progressDialog;

    private DialogHelper() {
    }

    /**
     * The activity's own dialog theme.
     */
    public static int getDefaultStyle() {
        return 0;
    }

    /**
     * The theme of the middle generation's dialogs: the activity's own.
     */
    public static int getStyle() {
        return getDefaultStyle();
    }

    /**
     * Marks a dialog of {@link #createDialog} as a waiting spinner with its message.
     */
    public static int getProgressStyle() {
        return -1;
    }

    /**
     * The dialog of the parameters, not yet shown: a spinner for the progress style, else as
     * {@link #show}.
     */
    public static AlertDialog createDialog(Activity activity, DialogParams params) {
        if (params.style == getProgressStyle()) {
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            dialog.setTitle(params.title);
            dialog.setMessage(params.message);
            return dialog;
        }
        return builder(activity, params).create();
    }

    public static AlertDialog showDialog(Activity activity, DialogParams params) {
        return show(activity, params);
    }

    public static int getDialogStyle() {
        return getDefaultStyle();
    }

    public static AlertDialog showInfoDialog(Activity activity, DialogParams params) {
        return show(activity, params);
    }

    /**
     * Puts up a waiting spinner with the title, until dismissProgressDialog.
     */
    public static void showProgressDialog(Activity activity, DialogParams params) {
        dismissProgressDialog();
        ProgressDialog dialog = new ProgressDialog(activity, params.style);
        dialog.setIndeterminate(true);
        dialog.setTitle(params.title);
        dialog.setMessage(params.message);
        dialog.show();
        progressDialog = dialog;
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows the dialog with an OK button that closes it; a confirmation also gets a Cancel button,
     * and its OK runs the confirm listener.
     */
    public static AlertDialog show(Activity activity, DialogParams params) {
        return builder(activity, params).show();
    }

    private static AlertDialog.Builder builder(Activity activity, DialogParams params) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, params.style)
                .setTitle(params.title)
                .setMessage(params.message)
                .setView(params.content);
        if (params instanceof ConfirmationDialog) {
            builder.setPositiveButton(android.R.string.ok, ((ConfirmationDialog) params).confirmListener)
                    .setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder;
    }
}
