package com.tm.prefs.local.dialogs;

/**
 * The close button of a FAQDialog dialog.
 */
class FaqDismissListener extends DialogDismissListener {

	FaqDismissListener(FAQDialog dialog) {
		super(dialog);
	}
}
