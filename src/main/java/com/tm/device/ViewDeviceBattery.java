/*
 * Shows the device's battery readings on one screen and lets the user jump to the wireless or
 * location screens. onCreate inflates the layout, caches seven TextViews in static fields and
 * wires two buttons that start the other screen and finish this one. The static getViews reads the
 * shared mediator's BatteryInfo and writes formatted text into those fields. It runs from both
 * onStart and onResume, so the values refresh each time the screen becomes visible. onDestroy
 * clears the static fields only when they still belong to the instance being destroyed.
 */
package com.tm.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.util.ToolsApi2String;
import com.tm.view.R;

public class ViewDeviceBattery extends Activity {

	private static final String TAG = "RO.Device";
	/**
	 * These fields are static and getViews reads only them, so onCreate must have filled them
	 * first; if they are still null, getViews throws and its callers log the error.
	 */
	static TextView tvtxtLevel;
	static TextView tvtxtVoltage;
	static TextView tvtxtTemperature;
	static TextView tvtxtTechnology;
	static TextView tvtxtStatus;
	static TextView tvtxtPlugged;
	static TextView tvtxtHealth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// cannot move below the layout inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			setContentView(R.layout.device_battery_summary);

			tvtxtLevel = (TextView) findViewById(R.id.txtLevel);
			tvtxtVoltage = (TextView) findViewById(R.id.txtVoltage);
			tvtxtTemperature = (TextView) findViewById(R.id.txtTemperature);
			tvtxtTechnology = (TextView) findViewById(R.id.txtTechnology);
			tvtxtStatus = (TextView) findViewById(R.id.txtStatus);
			tvtxtPlugged = (TextView) findViewById(R.id.txtConnect);
			tvtxtHealth = (TextView) findViewById(R.id.txtHealth);

			View b1 = findViewById(R.id.start_wireless);
			b1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							ViewDeviceWireless.class);
					startActivity(intent);
					// Finishing swaps this screen for the next one instead of stacking it on the
					// back stack.
					finish();
				}
			});

			View b2 = findViewById(R.id.start_location);
			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							ViewDeviceLocation.class);
					startActivity(intent);
					finish();
				}
			});
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}
	}

	/**
	 * Each value gets a fixed suffix: a level of 85 shows "85%", the voltage gets " V", and the
	 * temperature gets a space, a degree sign and "C".
	 */
	static void getViews() {
		TMCoreMediator tmCoreMediator = TMCoreMediator.getInstance();
		BatteryInfo ci = tmCoreMediator.getBatteryInfo();

		tvtxtLevel.setText(new StringBuilder().append(ci.getLevel()).append(
				"%")
				.toString());
		tvtxtVoltage.setText(new StringBuilder().append(ci.getVoltage())
				.append(" V").toString());
		tvtxtTemperature.setText(new StringBuilder()
				.append(ci.getTemperature()).append(" ").append((char) 0x00B0)
				.append("C").toString());
		tvtxtTechnology.setText(ci.getTechnology());
		tvtxtStatus.setText(ToolsApi2String.BatteryState2String(ci.getStatus()));
		int plugged = ci.getPlugged();
		// A plugged value of 0 is shown as the literal "unplugged"; any other value is turned into
		// text by ToolsApi2String.
		if (plugged != 0) {
			tvtxtPlugged.setText(ToolsApi2String.BatteryPlugged2String(plugged));
		} else {
			tvtxtPlugged.setText("unplugged");
		}
		tvtxtHealth.setText(ToolsApi2String.BatteryHealth2String(ci.getHealth()));
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// On a normal start Android calls onStart and then onResume, so the values are read
			// twice.
			getViews();
		} catch (Exception e) {
			LOG.dd(TAG, e.toString());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			getViews();
		} catch (Exception e) {
			LOG.dd(TAG, e.toString());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A newer instance's onCreate may already have overwritten the static views. They are
		// nulled only when they were created with this activity as their context, so destroying an
		// older instance leaves the newer screen's views intact.
		if (tvtxtLevel != null && tvtxtLevel.getContext() == this) {
			tvtxtLevel = null;
			tvtxtVoltage = null;
			tvtxtTemperature = null;
			tvtxtTechnology = null;
			tvtxtStatus = null;
			tvtxtPlugged = null;
			tvtxtHealth = null;
		}
		LOG.dd(TAG, getClass().getSimpleName() + ".onDestroy() ended");
	}
}
