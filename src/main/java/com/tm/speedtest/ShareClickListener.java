package com.tm.speedtest;

import android.view.View;

/**
 * Shares the result through one app, or through the chooser.
 */
final class ShareClickListener implements View.OnClickListener {

	private final FeedbackShare share;
	private final String packageName;

	ShareClickListener(FeedbackShare share) {
		this(share, null);
	}

	ShareClickListener(FeedbackShare share, String packageName) {
		this.share = share;
		this.packageName = packageName;
	}

	@Override
	public void onClick(View view) {
		share.share(view.getContext(), packageName);
	}
}
