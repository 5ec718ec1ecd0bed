/*
 * Inserts a delete-data layout into the base dialog's anchor view, revealing the voice and SMS
 * options only in plus builds. On confirmation it reads each checkbox and calls the matching
 * Monitor deletion methods. It then shows a feedback toast if any box was checked.
 */
package com.tm.prefs.local.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;
import com.tm.monitoring.Monitor;

public class DeleteDataDialog extends TMDialogPreference {

	public DeleteDataDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindDialogView(View view) {
		// The base binding runs first so that the dialog_anchor container exists before the extra
		// layout is added to it.
		super.onBindDialogView(view);

		RelativeLayout dialogAnchor = (RelativeLayout) view.findViewById(IdRes.dialog_anchor);

		View aboutLayout = LayoutInflater.from(getContext()).inflate(
				LayoutIds.dialog_settings_delete_data, null, false);
		aboutLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		dialogAnchor.addView(aboutLayout);
		
		if (Monitor.getSettings().isPlus()) {
			dialogAnchor.findViewById(IdRes.dialog_delete_voice).setVisibility(View.VISIBLE);
			dialogAnchor.findViewById(IdRes.dialog_delete_sms).setVisibility(View.VISIBLE);
		}

		CheckBox cbDeleteAll = (CheckBox) view.findViewById(IdRes.dialog_delete_all);
		// The delete-all box gets its own listener, which receives this dialog.
		cbDeleteAll.setOnCheckedChangeListener(new DeleteAllCheckListener(this));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			Monitor m = Monitor.getInstance();

			//Delete Data Dialog
			boolean delAll = ((CheckBox) getDialogView().findViewById(IdRes.dialog_delete_all)).isChecked();
			boolean delSpeed = ((CheckBox) getDialogView().findViewById(IdRes.dialog_delete_speeds)).isChecked();
			boolean delTraffic = ((CheckBox) getDialogView().findViewById(IdRes.dialog_delete_traffic)).isChecked();
			// The voice and SMS boxes are read even when they stayed hidden in non-plus builds.
			boolean delVoice = ((CheckBox) getDialogView().findViewById(IdRes.dialog_delete_voice)).isChecked();
			boolean delSMS = ((CheckBox) getDialogView().findViewById(IdRes.dialog_delete_sms)).isChecked();

			// Delete-all takes precedence. When it is checked only deleteAllData runs, e.g. all
			// plus traffic checked deletes everything once and skips deleteTrafficData.
			if (delAll) {
				m.deleteAllData();
			} else if (delSpeed) {
				m.deleteSpeedData();
			}
			if (!delAll && delTraffic) {
				m.deleteTrafficData();
			}
			if (!delAll && delVoice) {
				m.deleteVoiceData();
			}
			if (!delAll && delSMS) {
				m.deleteSmsData();
			}

			// The toast depends only on which boxes were checked, not on whether a deletion call
			// did anything.
			if (delAll || delSpeed || delTraffic || delVoice || delSMS) {
				Toast.makeText(getContext(), StringIds.evnedex_config_delete_feedback, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
