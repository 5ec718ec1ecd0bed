package com.tm.netstats;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Locale;

/**
 * A tap on the remote host's coordinates shows the place in a map app.
 */
public class RemoteLocationClickListener implements View.OnClickListener {

	private final Activity activity;
	private final double latitude;
	private final double longitude;

	public RemoteLocationClickListener(Activity activity, double latitude, double longitude) {
		this.activity = activity;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public void onClick(View view) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(String.format(Locale.US, "geo:%f,%f", latitude, longitude))));
	}
}
