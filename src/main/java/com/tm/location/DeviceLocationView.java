package com.tm.location;

import android.content.Context;

import com.tm.tracking.ActivityTracker;

/**
 * The middle generation's name for the screen tracker: its screens note that they are shown.
 */
public final class DeviceLocationView {

	private final ActivityTracker tracker;

	private DeviceLocationView(Context context) {
		tracker = ActivityTracker.getTracker(context);
	}

	public static DeviceLocationView getInstance(Context context) {
		return new DeviceLocationView(context);
	}

	public void refresh() {
		tracker.track();
	}

	public void start() {
		tracker.track();
	}

	public void update() {
		tracker.track();
	}
}
