package com.tm.netstats;

import android.app.AlertDialog;
import android.app.Activity;
import android.view.View;

/**
 * OK of a connection screen's dialog closes it.
 */
class RemoteInfoOkListener implements View.OnClickListener {

	private final AlertDialog dialog;

	RemoteInfoOkListener(Activity activity, AlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
	}
}
