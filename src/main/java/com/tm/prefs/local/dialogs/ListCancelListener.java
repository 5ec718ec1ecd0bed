package com.tm.prefs.local.dialogs;

/**
 * The close button of a ListPreferenceDialog dialog.
 */
class ListCancelListener extends DialogDismissListener {

	ListCancelListener(ListPreferenceDialog dialog) {
		super(dialog);
	}
}
