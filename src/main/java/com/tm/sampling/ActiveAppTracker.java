/*
 * Rebuilds a list of running processes whose uid shows received or sent bytes at the current
 * timestamp; each refresh empties it first, and getActiveApps returns that same list.
 */
package com.tm.sampling;

import com.tm.monitoring.UidTraffic;
import com.tm.system.SystemInfo;
import com.tm.util.ProcessInfo;

import java.util.ArrayList;
import java.util.List;

public class ActiveAppTracker
{

	List<ProcessInfo>	activeApps	= new ArrayList<ProcessInfo>();


	public void refresh()
	{
		activeApps.clear();
		List<ProcessInfo> runningApps = SystemInfo.getRunningApps();

		// A null process list leaves the list empty rather than keeping the previous pass.
		if (runningApps == null)
		{
			return;
		}

		long currentTimestamp = SystemInfo.getCurrentTimestamp();

		for (ProcessInfo e : runningApps)
		{
			int uid = e.uid;

			long rxBytes = UidTraffic.getRxBytes(uid, currentTimestamp);
			long txBytes = UidTraffic.getTxBytes(uid, currentTimestamp);

			if (rxBytes > 0 || txBytes > 0)
			{
				activeApps.add(e);
			}
		}
	}


	/**
	 * @return the activeApps
	 */
	public List<ProcessInfo> getActiveApps()
	{
		return activeApps;
	}
}
