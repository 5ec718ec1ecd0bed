package com.tm.prefs.local.dialogs;

/**
 * The close button of a PrivacyDialog dialog.
 */
class PrivacyOkListener extends DialogDismissListener {

	PrivacyOkListener(PrivacyDialog dialog) {
		super(dialog);
	}
}
