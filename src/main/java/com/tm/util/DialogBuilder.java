package com.tm.util;

import android.content.DialogInterface;
import android.view.View;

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

	public void setText(String text) {
		setTitle(text);
	}

	public void setContent(View content) {
		this.content = content;
	}

	/**
	 * Makes the dialog a waiting spinner, in the activity's theme.
	 */
	public void setWaitStyle(int style) {
		setStyle(DialogHelper.getProgressStyle());
	}

	/**
	 * The theme of the waiting spinner that DialogHelper.showProgressDialog puts up.
	 */
	public void setProgressStyle(int style) {
		setStyle(style);
	}
}
