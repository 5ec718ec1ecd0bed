package com.tm.monitoring;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/** The battery state as the system's sticky battery broadcast tells it. */
public class BatteryInfo {

	private Intent battery() {
		final Context context = TMCoreMediator.getAppContext();
		final Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return intent != null ? intent : new Intent();
	}

	/** Charge in percent, -1 when unknown. */
	public int getLevel() {
		final Intent intent = battery();
		final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
	}

	/** Volts. */
	public double getVoltage() { return battery().getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0; }

	/** Degrees Celsius. */
	public double getTemperature() { return battery().getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0; }

	public String getTechnology() {
		final String technology = battery().getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
		return technology != null ? technology : "";
	}

	public int getStatus() { return battery().getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN); }
	public int getPlugged() { return battery().getIntExtra(BatteryManager.EXTRA_PLUGGED, 0); }
	public int getHealth() { return battery().getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN); }

	/** The battery block of a message: bat{level#plugged#status#temperature}. */
	public static String getBattery() {
		final BatteryInfo info = new BatteryInfo();
		return "bat{" + info.getLevel() + "#" + info.getPlugged() + "#" + info.getStatus() + "#" + info.getTemperature() + "}";
	}
}
