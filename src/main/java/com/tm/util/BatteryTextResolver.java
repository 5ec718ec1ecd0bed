/*
 * Turns the integer health, status and plug codes reported by Android's BatteryManager into
 * localized display strings. Each method switches over the platform constants and reads the
 * matching string resource from the Resources taken at construction. Any value not listed maps to
 * one shared invalid-value string.
 */
package com.tm.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.BatteryManager;

import com.evnedex.tmplus.R;

public class BatteryTextResolver
{
	/**
	 * Captured once in the constructor. Each call then resolves strings against the resources of
	 * the context given at that time.
	 */
	Resources resources;
	public BatteryTextResolver(Context context)
	{
		resources = context.getResources();	
	}

	public String getHealthText(int code)
	{
		switch (code)
		{
			case BatteryManager.BATTERY_HEALTH_GOOD:
				return resources.getString(R.string.device_battery_health_good);
			case BatteryManager.BATTERY_HEALTH_COLD: 
				return resources.getString(R.string.device_battery_health_cold);
			case BatteryManager.BATTERY_HEALTH_DEAD:
				return resources.getString(R.string.device_battery_health_dead);
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				return resources.getString(R.string.device_battery_health_overvoltage);
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				return resources.getString(R.string.device_battery_health_overheat);
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				return resources.getString(R.string.device_battery_health_unspecified);
			// Shares its resource with the unknown status in getStatusText, so both show the same
			// text.
			case BatteryManager.BATTERY_HEALTH_UNKNOWN:
				return resources.getString(R.string.device_battery_unknown);
				
			default: return resources.getString(R.string.device_battery_invalid_value);                
		}	
	}
	public String getStatusText(int code)
	{
		switch (code)
		{
			case BatteryManager.BATTERY_STATUS_CHARGING:
				return resources.getString(R.string.device_battery_status_charging);
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				return resources.getString(R.string.device_battery_status_discharging);
			case BatteryManager.BATTERY_STATUS_FULL:
				return resources.getString(R.string.device_battery_status_full);
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				return resources.getString(R.string.device_battery_status_not_charging);
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
				return resources.getString(R.string.device_battery_unknown);
				
			default:
				return resources.getString(R.string.device_battery_invalid_value);
		}
	}
	public String getPluggedText(int code)
	{
		switch (code)
		{
			// The plug value is a bit field. Any source or combination not listed here falls to
			// the invalid-value text, such as wireless (4) or AC plus USB (3).
			case 0: // unplugged
				return resources.getString(R.string.device_battery_plugged_unplugged);
			case BatteryManager.BATTERY_PLUGGED_AC:
				return resources.getString(R.string.device_battery_plugged_charger);
			case BatteryManager.BATTERY_PLUGGED_USB:
				return resources.getString(R.string.device_battery_plugged_usb);
				
				default:	return resources.getString(R.string.device_battery_invalid_value);
		}
	}
}
