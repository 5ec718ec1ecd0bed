/*
 * Broadcast receiver that, on Android 5.0 and later, listens for phone state changes and the two
 * call settings actions and logs the call disconnect cause extra with the current time. register
 * and unregister are guarded by a flag, so repeated calls in the same direction have no effect.
 * Received intents only produce log lines and nothing is stored.
 */
package com.tm.monitoring.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.tm.monitoring.CoreMediator;
import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;
import com.tm.util.Logger;

public class ROTelecomManager extends BroadcastReceiver
{

	private final int apiLevel = android.os.Build.VERSION_CODES.LOLLIPOP;
	private Context context = null;
	private boolean registered = false;


	ROTelecomManager(Context c)
	{
		super();
		this.context = c;
	}

	/**
	 * Registers for phone state and call settings broadcasts.
	 */
	void register()
	{
		// Below the version threshold nothing is registered and the flag stays false, so
		// unregister does nothing either.
		if (!registered && android.os.Build.VERSION.SDK_INT >= apiLevel)
		{
			registered = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			intentFilter.addAction(TelecomManager.ACTION_SHOW_CALL_SETTINGS);
			intentFilter.addAction(TelecomManager.ACTION_SHOW_CALL_ACCESSIBILITY_SETTINGS);
			this.context.registerReceiver(this, intentFilter);
			Logger.log("RO.TELECOM.MANAGER", "Register ROTelecomManager (ACTION_PHONE_STATE_CHANGED, ACTION_SHOW_CALL_SETTINGS, ACTION_SHOW_CALL_ACCESSIBILITY_SETTINGS) ");
		}
	}

	void unregister()
	{
		if (this.registered)
		{
			// The flag is cleared first so it reads unregistered even if unregisterReceiver
			// throws. The IllegalArgumentException that Android raises for a receiver that is not
			// registered is ignored.
			this.registered = false;
			try
			{
				if (this.context != null)
				{
					this.context.unregisterReceiver(this);
				}
			}
			catch (IllegalArgumentException ignored)
			{
			}
			Logger.log("RO.TELECOM.MANAGER", "Deregistered ROTelecomManager ");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// The action is checked against the same three actions as the filter, so any other
			// intent delivered here is ignored.
			if (android.os.Build.VERSION.SDK_INT >= apiLevel && intent != null
				&& (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
					|| intent.getAction().equals(TelecomManager.ACTION_SHOW_CALL_SETTINGS)
					|| intent.getAction().equals(TelecomManager.ACTION_SHOW_CALL_ACCESSIBILITY_SETTINGS)))
			{
				long timeStamp = SystemInfo.getCurrentTimestamp();
				String disconnectCause = intent.getStringExtra(TelecomManager.EXTRA_CALL_DISCONNECT_CAUSE);
				if (disconnectCause != null)
				{
					Logger.log("RO.TELECOM.MANAGER", "Add disconnect cause. time: " + DateHelper.formatDateTime(timeStamp) + " value: " + disconnectCause);
				} else
				{
					Logger.log("RO.TELECOM.MANAGER", "Disconnect cause is null. time: " + DateHelper.formatDateTime(timeStamp));
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception is reported through CoreMediator instead of leaving onReceive.
			CoreMediator.reportException(ex);
		}

	}

}
