/*
 * Keeps the day's scheduled tasks and picks, for a time and a position, the task that applies to
 * mobile and the one that applies to wifi. load reads the tasks for a 24-hour window from the data
 * helper, then calls update with the latest location, then asks the data helper to remove tasks
 * using the same day value. update stores its picks in currentMobile and currentWifi, and
 * getTaskMobile and getTaskWifi only hand those back. The getters therefore return null until
 * update has found a match. The static store turns a JSON array into task rows before any load
 * reads them back.
 */
package com.tm.monitoring;

import android.location.Location;
import android.util.Base64;

import com.tm.util.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMScheduler
{
	/**
	 * Set only by update; stays null until a call of update finds a matching task.
	 */
	TMScheduledTask currentMobile = null;
	TMScheduledTask currentWifi = null;

	/**
	 * Value returned by Tools.currentDayTs for the load time; it starts the 24-hour query window
	 * and is passed to removeTasks.
	 */
	long loadTs;
	/**
	 * Replaced by load only when the data helper returns at least one task; clear empties it.
	 */
	final ArrayList<TMScheduledTask> tasks = new ArrayList<TMScheduledTask>();

	public void addTask(TMScheduledTask task)
	{
		tasks.add(task);
	}

	public void clear()
	{
		tasks.clear();
	}

	/**
	 * Returns the last pick only while ts lies in [begin, end): with begin 1000 and end 2000, ts
	 * 1999 returns the task and ts 2000 returns null, although update accepts ts equal to end.
	 */
	public TMScheduledTask getTaskMobile(long ts)
	{
		if (currentMobile != null)
		{
			if (currentMobile.begin <= ts && ts < currentMobile.end)
			{
				return currentMobile;
			}
		}
		return null;
	}

	public TMScheduledTask getTaskWifi(long ts)
	{
		if (currentWifi != null)
		{
			if (currentWifi.begin <= ts && ts < currentWifi.end)
			{
				return currentWifi;
			}
		}
		return null;
	}

	/**
	 * Expects the data helper and location from TMCoreMediator to be available; it reloads tasks
	 * and refreshes both picks in one pass.
	 */
	public void load()
	{
		final long now = System.currentTimeMillis();
		loadTs = Tools.currentDayTs(now);
		//
		final long from = loadTs;
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day after loadTs.
		final long to = loadTs + (24 * 60 * 60 * 1000);
		//
		final TMScheduledTask[] array = TMCoreMediator.getDataHelper().getTasks(from, to);
		// A null or empty result keeps the tasks already held instead of clearing them.
		if (array != null && array.length > 0)
		{
			tasks.clear();
			for (TMScheduledTask t : array)
			{
				tasks.add(t);
			}
		}
		//
		final Location loc = TMCoreMediator.getLatestLocation();
		// Without a known location, currentMobile and currentWifi keep the values of the last
		// update.
		if (loc != null)
		{
			update(now, loc.getLatitude(), loc.getLongitude());
		}
		//
		TMCoreMediator.getDataHelper().removeTasks(loadTs);
	}

	/**
	 * Each entry is handled in its own try, so one bad entry is reported through onException and
	 * the loop moves on. The outer try catches errors such as a null array.
	 */
	public static void store(JSONArray array)
	{
		try
		{
			final int len = array.length();
			for (int idx = 0; idx < len; idx++)
			{
				try
				{
					final JSONObject object = array.getJSONObject(idx);
					//
					final String type = (object.has("type")) ? (object.getString("type")) : ("");
					// Entries of type "notification" are never stored; a missing type is read as
					// an empty string and is stored.
					if (!"notification".equals(type))
					{
						final String name = (object.has("name")) ? (object.getString("name")) : ("");
						final String id = (object.has("id")) ? (object.getString("id")) : ("");
						// A missing start_long gives begin 0 and a missing dur_min gives end equal
						// to begin; start_long 1,000,000 with dur_min 30 gives end 1,000,000 +
						// 1,800,000 = 2,800,000.
						final long begin = (object.has("start_long")) ? (object.getLong("start_long")) : (0);
						final long end = begin + (60 * 1000 * ((object.has("dur_min")) ? (object.getInt("dur_min")) : (0)));
						//
						byte[] bufBytes = object.toString().getBytes();
						// The whole entry's JSON text is scrambled in place, then Base64-encoded
						// without line wraps, and stored next to the fields read out above.
						Tools.ScrambleBitwise(bufBytes, 0, bufBytes.length, -8526607216885045059L);
						bufBytes = Base64.encode(bufBytes, Base64.NO_WRAP);
						final String tasks = new String(bufBytes);
						//
						TMCoreMediator.getDataHelper().insertTask(type, name, id, begin, end, tasks);
					}
				}
				catch (Exception e)
				{
					TMCoreMediator.onException(e);
				}
			}
		}
		catch (Exception e)
		{
			TMCoreMediator.onException(e);
		}
	}

	/**
	 * Scans tasks in list order, and a later match of the same kind replaces an earlier one. With
	 * task A of type "m" and then task B of another type, both matching, A is picked for mobile
	 * first, then B is picked for both and the scan stops.
	 */
	public void update(long ts, double _lat, double _lng)
	{
		final int size = tasks.size();
		TMScheduledTask c_m = null; // final result of current selection
		TMScheduledTask c_w = null; // final result of current selection
		for (int idx = 0; idx < size; idx++)
		{
			final TMScheduledTask task = tasks.get(idx);
			//
			if (task.hasBounding && task.begin <= ts && ts <= task.end)
			{
				// Bounds are a box, not a circle: with centerLat 48.0 and radiusLat 0.1, latitude
				// 47.95 passes and 48.2 fails. Longitude is checked the same way against
				// radiusLon.
				if ((Math.abs(task.centerLat - _lat) <= task.radiusLat) && (Math.abs(task.centerLon - _lng) <= task.radiusLon))
				{
					if ("m".equals(task.rattype))
					{
						c_m = task;
					}
					else if ("w".equals(task.rattype))
					{
						c_w = task;
					}
					else
					{
						// any other rat type applies to both mobile and wifi
						c_m = task;
						c_w = task;
					}
				}
			}
			//
			if (c_m != null && c_w != null)
			{
				// Once both picks are set, later tasks cannot change the result.
				break;
			}
		}
		// Both picks are overwritten even when null, so a call with no match clears the previous
		// selection.
		currentMobile = c_m;
		currentWifi = c_w;
	}
}
