package com.tm.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows the message dialogs of the engineering screens.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * The activity's own dialog theme.
     */
    public static int getDefaultStyle() {
        return 0;
    }

    /**
     * Shows the dialog with an OK button that closes it; a confirmation also gets a Cancel button,
     * and its OK runs the confirm listener.
     */
    public static AlertDialog show(Activity activity, DialogParams params) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, params.style)
                .setTitle(params.title)
                .setMessage(params.message);
        if (params instanceof ConfirmationDialog) {
            builder.setPositiveButton(android.R.string.ok, ((ConfirmationDialog) params).confirmListener)
                    .setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.show();
    }
}
