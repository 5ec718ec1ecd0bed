package com.tm.device;

import android.os.Bundle;

/**
 * The location page beside the battery and wireless pages: the device info list of the last
 * known location per provider and the GPS status.
 */
public class ViewDeviceLocation extends ViewDeviceInfo {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra(TabViewDeviceInfo.EXTRA_SELECTOR, TabViewDeviceInfo.ID_SELECTOR_DEVICE)
				.putExtra(TabViewDeviceInfo.EXTRA_SUBSELECTOR, TabViewDeviceInfo.ID_SUBSELECTOR_DEVICE_LOCATION);
		super.onCreate(savedInstanceState);
	}
}
