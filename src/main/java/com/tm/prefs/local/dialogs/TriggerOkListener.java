package com.tm.prefs.local.dialogs;

import android.app.Dialog;
import android.view.View;

import com.belvelio.android.picker.NumberPicker;
import com.tm.prefs.local.LocalPrefs;
import com.tm.res.IdRes;

/**
 * Saves the speed test trigger chosen in the number picker and closes the dialog.
 */
class TriggerOkListener implements View.OnClickListener {

	private final SetSpeedtestTriggerDialog preference;

	TriggerOkListener(SetSpeedtestTriggerDialog preference) {
		this.preference = preference;
	}

	@Override
	public void onClick(View v) {
		final Dialog dialog = preference.getDialog();
		if (dialog != null) {
			final NumberPicker picker = (NumberPicker) dialog.findViewById(IdRes.number_picker);
			LocalPrefs.setSpeedtestTriggerValue(picker.getCurrent());
			dialog.dismiss();
		}
	}
}
