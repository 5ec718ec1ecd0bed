package com.tm.map;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.evnedex.tmplus.R;
import com.tm.util.ConfirmationDialog;
import com.tm.util.DialogHelper;

/**
 * The delete icon of a result's popup: asks, then hands the tap on.
 */
final class DeleteClickListener implements View.OnClickListener {

	private final View.OnClickListener onDelete;
	private final Activity activity;

	DeleteClickListener(View.OnClickListener onDelete, Activity activity) {
		this.onDelete = onDelete;
		this.activity = activity;
	}

	@Override
	public void onClick(final View view) {
		ConfirmationDialog dialog = new ConfirmationDialog();
		dialog.setTitle(activity.getString(R.string.evnedex_general_warning_hint));
		dialog.setMessage(activity.getString(R.string.evnedex_speedo_map_delete_confirm));
		dialog.setOnConfirmListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				onDelete.onClick(view);
			}
		});
		dialog.setStyle(DialogHelper.getDefaultStyle());
		DialogHelper.show(activity, dialog);
	}
}
