package com.tm.speedtest;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.tm.activities.SpeedTestActivity;

/**
 * OK of the "no results yet" dialog of the map: opens the speed test.
 */
final class StartSpeedClickListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	StartSpeedClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(activity, SpeedTestActivity.class));
	}
}
