package com.tm.prefs.local.dialogs;

/**
 * The cancel button of the speed test website list.
 */
class WebsiteCancelListener extends DialogDismissListener {

	WebsiteCancelListener(ListPreferenceDialogWebsite dialog) {
		super(dialog);
	}
}
