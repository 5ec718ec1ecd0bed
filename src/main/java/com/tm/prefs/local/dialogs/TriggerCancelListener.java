package com.tm.prefs.local.dialogs;

/**
 * The cancel button of the speed test trigger dialog.
 */
class TriggerCancelListener extends DialogDismissListener {

	TriggerCancelListener(SetSpeedtestTriggerDialog dialog) {
		super(dialog);
	}
}
