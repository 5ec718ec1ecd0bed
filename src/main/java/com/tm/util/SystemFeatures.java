/*
 * Queries power and network states of the system, one state per method. Most methods return false
 * when the platform level is below what their call needs. Exceptions from the platform calls are
 * reported and also yield false, so false does not prove the state is off.
 */
package com.tm.util;

import android.annotation.TargetApi;
import android.os.Build;

import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.LocationAccess;

public class SystemFeatures
{
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean isDeviceIdle()
	{
		try
		{
			if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.M)
				return ServiceLocator.getLocation().isDeviceIdle();
		}
		catch (Exception e)
		{
			CoreMediator.reportException(e);
		}
		return false;
	}

	public static boolean isDataSaverActive()
	{
		try
		{
			if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.N)
				return ServiceLocator.getLocation().isDataSaverActive();
		}
		catch (Exception e)
		{
			CoreMediator.reportException(e);
		}
		return false;
	}

	/**
	 * The power save mode of the device: the battery trace records it under this name.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean isNetworkMetered()
	{
		try
		{
			if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
				return ServiceLocator.getLocation().isPowerSaveMode();
		}
		catch (Exception e)
		{
			CoreMediator.reportException(e);
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static boolean isAppPermitted()
	{
		// This check sits before the try, so below API 23 nothing is queried or reported.
		if (ServiceLocator.getSdkVersion() < Build.VERSION_CODES.M)
		{
			return false;
		}
		try
		{
			String packageName = CoreMediator.getPackageName();
			// A null or empty package name skips the query and returns false.
			if (packageName != null && packageName.length() > 0)
				return ServiceLocator.getLocation().isAppPermitted(packageName);
		}
		catch (Exception e)
		{
			CoreMediator.reportException(e);
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	public static boolean isActiveNetworkMetered()
	{
		try
		{
			LocationAccess connectivityManager = ServiceLocator.getLocation();
			// Below API 20 the legacy query answers instead, so unlike the other methods this one
			// still gives a reading on old systems.
			if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.KITKAT_WATCH)
				return connectivityManager.isActiveNetworkMetered();
			else
				return connectivityManager.isActiveNetworkMeteredLegacy();
		}
		catch (Exception e)
		{
			CoreMediator.reportException(e);
		}
		return false;
	}
}
