/*
 * Handles the reboot broadcast by recording a start-from-reboot event, letting Monitor react
 * through onReboot, and incrementing the reboot counter kept in Settings. Any failure goes to
 * Monitor.onException.
 */
package com.tm.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tm.preferences.store.Settings;
import com.tm.tracking.Events.Event;
import com.tm.util.Logger;

public class TMRebootIntentReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			Monitor monitor = Monitor.getInstance();
			monitor.getEventRecorder().record(Event.OnStartFromRebootIntent);
			monitor.onReboot();		
			// The counter is read, incremented and written back, and the new value is logged; a
			// stored 3 becomes 4.
			int rebootCount = Settings.getRebootCount()+1;
			Settings.setRebootCount(rebootCount);
			Logger.log("REBOOT_COMPLETED", "reboot counter "+rebootCount);
		} catch (Exception e)
		{
			Monitor.onException(e);
		}
	}
}
