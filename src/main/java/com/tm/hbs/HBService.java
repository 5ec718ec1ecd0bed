/*
 * Runs a heartbeat receiver only while Settings reports monitoring as deactivated. onCreate builds
 * a HeartBeatMonitor and registers it for two broadcast actions. onStartCommand starts it and
 * returns START_STICKY, or stops the service once monitoring is active again. onDestroy
 * unregisters and stops the monitor.
 */
package com.tm.hbs;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.tm.monitoring.Monitor;
import com.tm.preferences.store.Settings;
import com.tm.util.Logger;

public class HBService extends Service
{
	/**
	 * Set only when onCreate finds monitoring deactivated and cleared in onDestroy, so isRunning
	 * stays false for a service created while monitoring was active.
	 */
	private static HBService instance = null;

	static boolean	isRunning()
	{
		return instance!=null;
	}

	HeartBeatMonitor monitor;

	@Override
	public void onCreate()
	{
		try
		{
			super.onCreate();
			// the heartbeat service only runs while the monitoring service is deactivated
			if( Settings.isDeactivated())
			{
				instance = this;
				monitor = HeartBeatMonitor.create(this);
				IntentFilter filter = new IntentFilter(IntentAction);
				filter.addAction("com.evnedex.tm.heartbeat");
				registerReceiver(monitor, filter);
				Logger.log(TAG, "service on create");
			}
		} catch (Exception e)
		{
			Monitor.onException(e);
		}
	}

	@Override
	public int	onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY stays the result when the service stops itself or an exception is
		// caught, so the system does not restart it.
		int result = START_NOT_STICKY;
		try
		{
			Logger.log(TAG, "service on start");

			if (!Settings.isDeactivated())
			{
				stopSelf();
			} else
			{
				monitor.start();
				result = START_STICKY;
			}
		} catch (Exception e)
		{
			Monitor.onException(e);
		}
		return result;
	}

	@Override
	public void onDestroy()
	{
		try
		{
			super.onDestroy();
			instance = null;
			// monitor is null when onCreate skipped setup, and unregistering a receiver that was
			// never registered would throw.
			if(monitor!=null)
			{
				unregisterReceiver(monitor);
				monitor.stop();
			}
			Logger.log(TAG, "service on destroy");
		} catch (Exception e)
		{
			Monitor.onException(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Logger.log(TAG, "service on bind");
		return null;
	}
	private static final String TAG = "RO.HBService";
	private static final String IntentAction = "com.tm.widget.SrvUpdate";
}
