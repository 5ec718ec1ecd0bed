package com.tm.prefs.local.dialogs;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tm.res.IdRes;

/**
 * "Delete all" ticks and locks the single choices of the delete dialog; unticked, it frees them.
 */
class DeleteAllCheckListener implements CompoundButton.OnCheckedChangeListener {

	private static final int[] SINGLE_CHOICES = { IdRes.dialog_delete_speeds, IdRes.dialog_delete_traffic,
			IdRes.dialog_delete_voice, IdRes.dialog_delete_sms };

	private final DeleteDataDialog dialog;

	DeleteAllCheckListener(DeleteDataDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final View view = dialog.getDialogView();
		for (int id : SINGLE_CHOICES) {
			final CheckBox choice = (CheckBox) view.findViewById(id);
			if (choice != null) {
				choice.setChecked(isChecked);
				choice.setEnabled(!isChecked);
			}
		}
	}
}
