package com.tm.util;

import android.content.DialogInterface;

/**
 * The middle generation's dialog parameters for {@link DialogHelper}: a confirmation whose OK
 * runs the given listener or task.
 */
public class DialogBuilder extends ConfirmationDialog {

	public void setPositiveListener(final Runnable task) {
		setOnConfirmListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				task.run();
			}
		});
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		setOnConfirmListener(listener);
	}

	/**
	 * The text below the title.
	 */
	public void setSupportText(String text) {
		setMessage(text);
	}

	/**
	 * The theme of the waiting spinner that DialogHelper.showProgressDialog puts up.
	 */
	public void setProgressStyle(int style) {
		setStyle(style);
	}
}
