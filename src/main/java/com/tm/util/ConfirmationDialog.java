package com.tm.util;

import android.content.DialogInterface;

/**
 * A dialog of {@link DialogHelper} that asks before an action: OK runs the confirm listener,
 * Cancel closes it.
 */
public class ConfirmationDialog extends DialogParams {

    DialogInterface.OnClickListener confirmListener;

    public void setOnConfirmListener(DialogInterface.OnClickListener listener) {
        confirmListener = listener;
    }
}
