package com.tm.speedtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evnedex.tmplus.R;

/**
 * Shares a speed-test result (the bundle of the result screen: "com.tm.speedtest.dl.measure",
 * ".ul.measure", ".ping.measure", ".network.info") as text, through the Facebook or Twitter app
 * when it is installed, else through the share chooser.
 */
public class FeedbackShare {

	static final String FACEBOOK = "com.facebook.katana";
	static final String TWITTER = "com.twitter.android";

	private final Bundle result;

	public FeedbackShare(Bundle result) {
		this.result = new Bundle(result);
	}

	String getText(Context context) {
		final String network = result.getString("com.tm.speedtest.network.info");
		return context.getString(R.string.evnedex_speedo_feedback_download) + ": "
				+ SpeedRating.formatThroughput(context, result.getInt("com.tm.speedtest.dl.measure")) + ", "
				+ context.getString(R.string.evnedex_speedo_feedback_upload) + ": "
				+ SpeedRating.formatThroughput(context, result.getInt("com.tm.speedtest.ul.measure")) + ", "
				+ context.getString(R.string.evnedex_speedo_feedback_ping) + ": "
				+ result.getInt("com.tm.speedtest.ping.measure") + " "
				+ context.getString(R.string.evnedex_speedo_history_unit_ms)
				+ (network != null && network.length() > 0 ? " (" + network + ")" : "");
	}

	/**
	 * Opens the app of the package with the result text, or the share chooser when it is missing.
	 */
	void share(Context context, String packageName) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, getText(context));
		if (packageName != null) {
			send.setPackage(packageName);
			if (send.resolveActivity(context.getPackageManager()) == null) {
				send.setPackage(null);
				packageName = null;
			}
		}
		Intent start = packageName != null ? send : Intent.createChooser(send, null);
		if (!(context instanceof Activity)) {
			start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(start);
	}

	public void setupFacebookShare(View button, Activity activity) {
		button.setOnClickListener(new ShareClickListener(this, FACEBOOK));
	}

	public void setupTwitterShare(View button) {
		button.setOnClickListener(new ShareClickListener(this, TWITTER));
	}

	public void setupFacebookButton(View button, Activity activity) {
		setupFacebookShare(button, activity);
	}

	public void setupTwitterButton(View button) {
		setupTwitterShare(button);
	}
}
