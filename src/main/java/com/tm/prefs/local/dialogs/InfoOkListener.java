package com.tm.prefs.local.dialogs;

import android.preference.DialogPreference;

/**
 * The close button of a DialogPreference dialog.
 */
class InfoOkListener extends DialogDismissListener {

	InfoOkListener(DialogPreference dialog) {
		super(dialog);
	}
}
