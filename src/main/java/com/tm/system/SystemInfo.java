package com.tm.system;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.usage.StorageStats;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.SparseArray;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.ActivityManagerAccess;
import com.tm.platform.api.ProcessAccess;
import com.tm.util.Logger;
import com.tm.util.ProcessInfo;
import com.tm.util.UidNames;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class SystemInfo
{
	/**
	 * Memory totals of this process as reported by Debug.MemoryInfo. All are zero when the query
	 * fails.
	 */
	public static class MemoryUsage
	{
		public int totalPss = 0;
		public int privateDirty = 0;
		public int sharedDirty = 0;
	}

	/**
	 * Storage sizes of this app. databaseSize is -1 when its lookup failed.
	 */
	public static class AppStorage
	{
		public long codeSize;
		public long dataSize;
		public long cacheSize;
		public long databaseSize;

		public AppStorage(long codeSize, long dataSize, long cacheSize, long databaseSize)
		{
			this.codeSize = codeSize;
			this.dataSize = dataSize;
			this.cacheSize = cacheSize;
			this.databaseSize = databaseSize;
		}
	}

	/**
	 * Gets system UIDs.
	 * 
	 * @return a new array of the system UIDs
	 */
	public static int[] getSystemUids()
	{
		// A new array on each call, so callers may modify it. It holds the two uids that the uid
		// helpers below treat specially. -4 is not included.
		return new int[] { 1013, 1019 };
	}

	/**
	 * Checks whether the given param is a system UID.
	 * 
	 * @param uid
	 *            the uid to validate
	 * @return true if app is system, otherwise false
	 */
	public static boolean isSystemUid(int uid)
	{
		// Only uids above 10000 short-circuit. 10000 itself falls through to the UidNames lookup.
		if (uid > 10000)
			return false;
		else if (uid == 1013)
			return true;
		else if (uid == 1019)
			return true;
		else if (uid == -4)
			return true;
		else
			return UidNames.getNames().get(uid) != null;
	}

	/**
	 * Gets the process name of the application by using the <code>PackageManager</code> and the <code>uid</code> as
	 * parameters. Otherwise, for UIDs up to <code>10000</code>, {@link UidNames} will be used to find the system-app
	 * name by the <code>uid</code>.
	 * <p>
	 * Special case: 1013/1019/-4 will be converted to <code>system.android.media</code>,
	 * <code>system.android.drm</code> resp. <code>uninstalled</code>
	 * </p>
	 * 
	 * @param pm
	 *            the <code>PackageManager</code>
	 * @param uid
	 *            the UID of the app
	 * @return the app process name; <code>uninstalled</code> in case app was removed and not present anymore
	 */
	public static String getProcessName(PackageManager pm, int uid)
	{
		// Uids above 10000 go to PackageManager.getNameForUid, which yields null when no package
		// has that uid. 10000 and below never touch pm.
		if (uid > 10000)
			return pm.getNameForUid(uid);
		else if (uid == 1013)
			return "system.android.media";
		else if (uid == 1019)
			return "system.android.drm";
		else if (uid == -4)
			return "uninstalled";
		else
			return UidNames.getName(uid);
	}

	/**
	 * Gets a suitable application description for the given <code>uid</code>. In case of <code>1013</code> returns
	 * <code>Android Media Server</code>, in case of <code>1019</code> returns <code>DRM server</code>. Returns
	 * <b>null</b> in case <code>uid</code> > <code>10000</code>.
	 * 
	 * @param uid
	 *            the UID
	 * @return a descriptive app name
	 */
	public static String getUidDescription(int uid)
	{
		// Unlike getProcessName, uids above 10000 give null here rather than a package name.
		if (uid > 10000)
			return null;
		else if (uid == 1013)
			return "Android Media Server";
		else if (uid == 1019)
			return "DRM server";
		else if (uid == -4)
			return "uninstalled";
		else
			return UidNames.getName(uid);
	}

	/**
	 * Checks whether the external storage state is readable or read only
	 * 
	 */
	private static boolean isExternalStorageMounted()
	{
		final String state = Environment.getExternalStorageState();
		// Read-only media still counts as mounted, because its size can still be read.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Gets the available space of the internal storage
	 * 
	 * @return the available space in bytes, or an empty string if the storage is missing
	 */
	public static String getInternalAvailableSpace()
	{
		// Internal space methods return "" when the data directory is missing. The external ones
		// return null instead.
		String result = "";
		final File path = Environment.getDataDirectory();
		if (path != null && path.exists())
		{
			Logger.log("MS_STORAGE", "Internal storage path: " + path.toString());
			final StatFs stat = new StatFs(path.getPath());
			final long blockSize = stat.getBlockSize();
			// Available blocks are those usable by apps. getFreeBlocks below may also count
			// reserved blocks, so it can be larger.
			final long availableBlocks = stat.getAvailableBlocks();
			// getBlockSize() is widened to long before multiplying, so large volumes don't
			// overflow int. For example, 4096 * 2_000_000 = 8_192_000_000.
			result = Long.toString(availableBlocks * blockSize);
		}
		return result;
	}

	/**
	 * Gets the internal free space
	 * 
	 * @return the free space in bytes, or an empty string if the storage is missing
	 */
	public static String getInternalFreeSpace()
	{
		String result = "";
		final File path = Environment.getDataDirectory();
		if (path != null && path.exists())
		{
			final StatFs stat = new StatFs(path.getPath());
			final long blockSize = stat.getBlockSize();
			final long availableBlocks = stat.getFreeBlocks();
			result = Long.toString(availableBlocks * blockSize);
		}
		return result;
	}

	/**
	 * Gets the internal total space
	 * 
	 * @return the total space in bytes, or an empty string if the storage is missing
	 */
	public static String getInternalTotalSpace()
	{
		String result = "";
		final File path = Environment.getDataDirectory();
		if (path != null && path.exists())
		{
			final StatFs stat = new StatFs(path.getPath());
			final long blockSize = stat.getBlockSize();
			final long totalBlocks = stat.getBlockCount();
			result = Long.toString(totalBlocks * blockSize);
		}
		return result;
	}

	/**
	 * Gets the available space of the external storage
	 * 
	 * @return the available space in bytes, or null if the storage is not mounted
	 */
	public static String getExternalAvailableSpace()
	{
		String result = null;
		if (isExternalStorageMounted())
		{
			final File path = Environment.getExternalStorageDirectory();
			if (path != null && path.exists())
			{
				Logger.log("MS_STORAGE", "External storage path: " + path.toString());
				final StatFs stat = new StatFs(path.getPath());
				final long blockSize = stat.getBlockSize();
				final long availableBlocks = stat.getAvailableBlocks();
				result = Long.toString(availableBlocks * blockSize);
			}
		}
		return result;
	}

	/**
	 * Gets the free space of the external storage
	 * 
	 * @return the free space in bytes, or null if the storage is not mounted
	 */
	public static String getExternalFreeSpace()
	{
		String result = null;
		if (isExternalStorageMounted())
		{
			final File path = Environment.getExternalStorageDirectory();
			if (path != null && path.exists())
			{
				final StatFs stat = new StatFs(path.getPath());
				final long blockSize = stat.getBlockSize();
				final long availableBlocks = stat.getFreeBlocks();
				result = Long.toString(availableBlocks * blockSize);
			}
		}
		return result;
	}

	/**
	 * Gets the total space of the external storage
	 * 
	 * @return the total space in bytes, or null if the storage is not mounted
	 */
	public static String getExternalTotalSpace()
	{
		String result = null;
		if (isExternalStorageMounted())
		{
			final File path = Environment.getExternalStorageDirectory();
			if (path != null && path.exists())
			{
				final StatFs stat = new StatFs(path.getPath());
				final long blockSize = stat.getBlockSize();
				final long totalBlocks = stat.getBlockCount();
				result = Long.toString(totalBlocks * blockSize);
			}
		}
		return result;
	}

	/**
	 * Gets the internal storage path
	 * 
	 * @return the path
	 */
	public static String getInternalStoragePath()
	{
		String result = "";
		final File path = Environment.getDataDirectory();
		if (path != null && path.exists())
		{
			result = path.getPath();
		}
		return result;
	}

	/**
	 * Gets the external storage path
	 * 
	 * @return the path
	 */
	public static String getExternalStoragePath()
	{
		// Unlike the external space methods, this returns "" rather than null when storage is
		// unmounted.
		String result = "";
		if (isExternalStorageMounted())
		{
			final File path = Environment.getExternalStorageDirectory();
			if (path != null && path.exists())
			{
				result = path.getPath();
			}
		}
		return result;
	}

	/**
	 * Schedules the given intent with the given time
	 * 
	 * @param intent
	 *            the intent to schedule
	 * @param triggerAtTimeInMillis
	 *            the time passed to the alarm access
	 */
	public static void scheduleIntent(PendingIntent intent, long triggerAtTimeInMillis)
	{
		ServiceLocator.getAlarmAccess().schedule(intent, triggerAtTimeInMillis);
	}

	public static MemoryUsage getMemoryUsage()
	{
		final MemoryUsage usage = new MemoryUsage();

		try
		{
			ActivityManagerAccess activityService = ServiceLocator.getActivityManager();
			int pid = android.os.Process.myPid();

			// Starts as an empty array, so a missing service leaves all totals at zero instead of
			// failing.
			Debug.MemoryInfo[] info = new Debug.MemoryInfo[0];
			if (activityService != null)
				info = activityService.getProcessMemoryInfo(new int[] { pid });

			// Only this process's pid is requested, but every returned entry is summed.
			for (final Debug.MemoryInfo memInfo : info)
			{
				usage.privateDirty += memInfo.getTotalPrivateDirty();
				usage.sharedDirty += memInfo.getTotalSharedDirty();
				usage.totalPss += memInfo.getTotalPss();
			}
		}
		catch (final Exception e)
		{
			CoreMediator.handleException(e);
		}
		return usage;
	}

	public static boolean hasPermission(String permission)
	{
		final Context ctx = CoreMediator.getContext();
		final PackageManager pm = ctx.getPackageManager();
		// Checks the permission against this app's own package name.
		return pm.checkPermission(permission, ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns the currently used ProcessInfo source
	 * 
	 * @return the source type of the process infos
	 */
	public static ProcessInfo.SourceType getProcessInfoSource()
	{
		// RunningAppProcessInfo takes precedence over the process-stats setting, and signal
		// traffic is the fallback.
		if (CoreMediator.getInstance().isRunningAppProcessInfoEnabled())
			return ProcessInfo.SourceType.RUNNING_APP_PROC_INFO;
		else if (CoreMediator.getConfig().isProcessStatsEnabled())
			return ProcessInfo.SourceType.PROCESS_STATS;
		else
			return ProcessInfo.SourceType.SIG_TRAFFIC;
	}

	/**
	 * Returns a list of ProcessInfo objects of running applications. If RunningAppProcessInfo is enabled the running
	 * app processes are used, otherwise the app infos are collected from other sources. The list may be empty, so
	 * ensure to check the return value and take appropriate steps within the UI.
	 * 
	 * @return a list of ProcessInfo objects
	 */
	public static List<ProcessInfo> getRunningApps()
	{
		List<ProcessInfo> pInfos = new ArrayList<ProcessInfo>();
		// Without RunningAppProcessInfo, ps is run only when process stats are enabled in the
		// config.
		if (!CoreMediator.getInstance().isRunningAppProcessInfoEnabled())
			pInfos = collectAppInfos(CoreMediator.getConfig().isProcessStatsEnabled());
		else
		{
			final ActivityManagerAccess s = ServiceLocator.getActivityManager();
			if (s != null)
			{
				List<ActivityManager.RunningAppProcessInfo> processes = s.getRunningAppProcesses();
				if (processes != null)
					for (final ActivityManager.RunningAppProcessInfo pi : processes)
						pInfos.add(new ProcessInfo(pi));
			}
		}
		return pInfos;
	}

	/**
	 * Collects app infos from the running services, optionally from the ps output and from the trace monitor. The app
	 * currently in the foreground is marked with foreground importance.
	 */
	private static List<ProcessInfo> collectAppInfos(final boolean processListingAllowed)
	{
		List<PackageInfo> cachedPackages = CoreMediator.getInstance().getCachedPackages();
		// With no cached packages nothing is queried at all, and an empty list is returned.
		if (cachedPackages.isEmpty())
			return new ArrayList<ProcessInfo>();
		List<ProcessInfo> appInfos = new ArrayList<ProcessInfo>();
		Map<Integer, ProcessInfo> appInfoCache = new HashMap<Integer, ProcessInfo>();
		// Precedence per uid is running services first, then ps lines, then trace monitor
		// packages. Later sources only fill uids not already present. The foreground uid is -1
		// when unknown, so it normally matches nothing.
		int systemForegroundUid = getForegroundUid(cachedPackages);
		final ActivityManagerAccess s = ServiceLocator.getActivityManager();
		if (s != null)
		{
			try
			{
				// At most 200 services are requested. If this throws, entries already put stay in
				// the cache.
				List<android.app.ActivityManager.RunningServiceInfo> runningServices = s.getRunningServices(200);
				for (final ActivityManager.RunningServiceInfo pStats : runningServices)
				{
					// A plain put: when several services share a uid, the last one in the list is
					// the one kept.
					appInfoCache.put(pStats.uid, new ProcessInfo(pStats));
				}
			}
			catch (Exception e)
			{
				CoreMediator.handleException(e);
			}
		}
		// Run ps only if process listing is allowed
		if (processListingAllowed)
		{
			List<ProcessInfo> parsedProcesses = readPsProcesses(cachedPackages);
			for (ProcessInfo pInfo : parsedProcesses)
				if (!appInfoCache.containsKey(pInfo.uid))
					appInfoCache.put(pInfo.uid, pInfo);
		}
		final TraceMonitor monitor = CoreMediator.getTraceMonitor();
		if (monitor != null)
			for (ProcessInfo appInfo : buildAppInfos(monitor.getPackageInfos()))
				if (!appInfoCache.containsKey(appInfo.uid))
					appInfoCache.put(appInfo.uid, appInfo);
		if (!appInfoCache.isEmpty())
		{
			// The result follows HashMap iteration order, not the order of the sources. Setting
			// importance mutates the ProcessInfo objects themselves.
			for (Map.Entry<Integer, ProcessInfo> entry : appInfoCache.entrySet())
			{
				if (entry.getValue().uid == systemForegroundUid)
					entry.getValue().importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				appInfos.add(entry.getValue());
			}
		}
		return appInfos;
	}

	/**
	 * Parses the output of <code>ps</code>, using the lines with nine columns.
	 */
	private static List<ProcessInfo> readPsProcesses(List<PackageInfo> cachedPackages)
	{
		List<ProcessInfo> infos = new ArrayList<ProcessInfo>();
		InputStreamReader ir = null;
		try
		{
			Process process = Runtime.getRuntime().exec("ps");
			StringBuilder sb = new StringBuilder(128);
			ir = new InputStreamReader(process.getInputStream());
			char[] buffer = new char[1024];
			int length;
			while ((length = ir.read(buffer)) != -1)
				sb.append(buffer, 0, length);
			process.waitFor();
			String entries[] = sb.toString().split("\n");
			for (String line : entries)
			{
				// String.split keeps a leading empty element, so a line with leading whitespace
				// gets an extra first field and a shifted column count. For example, "  a b" gives
				// ["", "a", "b"].
				String elems[] = line.split("[\\s]+");
				// Only lines that split into exactly nine fields are used. The second field is
				// taken as the uid and the ninth as the name.
				if (elems.length == 9)
				{
					try
					{
						int uid = Integer.parseInt(elems[1]);
						String name = elems[8];
						infos.add(new ProcessInfo(uid, name, cachedPackages));
					}
					catch (NumberFormatException nfe)
					{
						// ignore
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.logException(SystemInfo.class.getSimpleName(), e);
		}
		finally
		{
			if (ir != null)
				try
				{
					ir.close();
				}
				catch (IOException e)
				{
				}
		}
		return infos;
	}

	private static List<ProcessInfo> buildAppInfos(SparseArray<PackageInfo> packageInfos)
	{
		List<ProcessInfo> appInfos = new ArrayList<ProcessInfo>();
		// A null or empty array yields an empty list. Each entry uses its applicationInfo uid.
		if (packageInfos != null && packageInfos.size() > 0)
		{
			int size = packageInfos.size();
			for (int i = 0; i < size; i++)
			{
				PackageInfo pInfo = packageInfos.valueAt(i);
				appInfos.add(new ProcessInfo(pInfo.packageName, pInfo.applicationInfo.uid));
			}
		}
		return appInfos;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static int getForegroundUid(@NonNull List<PackageInfo> packages)
	{
		// Returns -1 below M before any other check.
		if (ServiceLocator.getSdkVersion() < Build.VERSION_CODES.M)
			return -1;
		if (packages != null && !packages.isEmpty())
		{
			// check if application has access to usage statistics
			if (!CoreMediator.getPermissionState().isUsageStatsGranted())
				return -1;
			// Just check the last minute, and chose the entry with the smallest
			// delta to now
			long curTime = getCurrentTimestamp();
			// The window is the last minute. For example, curTime 1_000_000 gives headTime
			// 940_000.
			long headTime = curTime - 60 * 1000;
			final ProcessAccess s = ServiceLocator.getUsageStatsManager();
			if (s != null)
			{
				final List<UsageStats> usageStats = s.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, headTime, curTime);
				if (usageStats != null && !usageStats.isEmpty())
				{
					long minTimeDiff = Long.MAX_VALUE;
					String packageName = "";
					// Picks the entry whose last use time is closest to now. On a tie the earlier
					// entry is kept.
					for (final UsageStats stats : usageStats)
					{
						long timeDiff = curTime - stats.getLastTimeUsed();
						if (timeDiff < minTimeDiff)
						{
							minTimeDiff = timeDiff;
							packageName = stats.getPackageName();
						}
					}
					// The package name only becomes a uid if it appears in the given list;
					// otherwise -1.
					if (packageName != null && packageName.length() > 0)
					{
						for (PackageInfo packInfo : packages)
						{
							if (packInfo.packageName.equals(packageName))
							{
								Logger.log("FaceTime", "detected: " + packageName + " uid:" + packInfo.applicationInfo.uid);
								return packInfo.applicationInfo.uid;
							}
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * @return the UID of this app, or -1 if it cannot be determined
	 */
	public static int getOwnUid()
	{
		// Stays -1 when the lookup throws or returns no ApplicationInfo.
		int uid = -1;
		try
		{
			final Context ctx = CoreMediator.getContext();
			final PackageManager pm = ctx.getPackageManager();
			final ApplicationInfo ai = pm.getApplicationInfo(CoreMediator.getPackageName(), PackageManager.GET_META_DATA);
			if (ai != null)
				uid = ai.uid;
		}
		catch (final Exception e)
		{
			CoreMediator.handleException(e);
		}
		return uid;
	}

	public static long getCurrentTimestamp()
	{
		return ServiceLocator.getClock().currentTimeMillis();
	}

	public static long getElapsedRealtime()
	{
		return ServiceLocator.getClock().elapsedRealtime();
	}

	public static long getUptime()
	{
		return ServiceLocator.getClock().uptimeMillis();
	}

	public static long getNanoTime()
	{
		return ServiceLocator.getClock().nanoTime();
	}

	public static Date getCurrentDate()
	{
		return ServiceLocator.getClock().currentDate();
	}

	public static long getStatsCounterD()
	{
		return getElapsedRealtime();
	}

	public static long getStatsCounterC()
	{
		return getUptime();
	}

	public static long getStatsCounterB()
	{
		return getNanoTime();
	}

	public static Date getStatsDate()
	{
		return getCurrentDate();
	}

	public static void runOnMainThread(Runnable task)
	{
		// Always posts, even on the main thread, so the task runs later and never inside this
		// call.
		final Handler h = new Handler(Looper.getMainLooper());
		h.post(task);
	}

	@Nullable
	public static AppStorage getAppStorageStats()
	{
		AppStorage appStorage = null;
		// Before O, sizes come from the reflective PackageStats path. From O on they come from
		// StorageStats. Either way null means no stats, and databaseSize is filled separately.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
		{
			PackageStats stats = getPackageStats();
			if (stats != null)
				appStorage = new AppStorage(stats.codeSize, stats.dataSize, stats.cacheSize, getDatabaseSize());
		}
		else
		{
			StorageStats storageStats = getStorageStats();
			if (storageStats != null)
				appStorage = new AppStorage(storageStats.getAppBytes(), storageStats.getDataBytes(), storageStats
						.getCacheBytes(), getDatabaseSize());
		}
		return appStorage;
	}

	@Nullable
	private static PackageStats getPackageStats()
	{
		try
		{
			// check if application has permission for GET_PACKAGE_SIZE
			if (hasPermission(Manifest.permission.GET_PACKAGE_SIZE))
			{
				final PackageManager pm = CoreMediator.getContext().getPackageManager();
				final CountDownLatch latch = new CountDownLatch(1);

				final PackageInfo internalPackageInfo = pm.getPackageInfo(CoreMediator.getPackageName(),
						PackageManager.GET_PERMISSIONS);
				// The method is looked up by reflection. If it is absent, getMethod throws, the
				// outer catch handles it, and null is returned.
				Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class,
						IPackageStatsObserver.class);

				if (internalPackageInfo != null && getPackageSizeInfo != null)
				{
					// A one-element array lets the anonymous observer hand its result back, since
					// it can only capture effectively final locals.
					final PackageStats[] stats = new PackageStats[1];

					getPackageSizeInfo.invoke(pm, internalPackageInfo.packageName, new IPackageStatsObserver.Stub()
					{
						@Override
						public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException
						{
							try
							{
								stats[0] = pStats;
							}
							catch (Exception e)
							{
								CoreMediator.handleException(e);
							}
							finally
							{
								// Counting down in finally releases the waiting thread even when
								// storing the result throws.
								latch.countDown();
							}
						}
					});
					// Waits at most 100 ms for the callback. If it hasn't arrived by then,
					// stats[0] is still null and so is the result. A late callback then writes
					// into an array nobody reads.
					latch.await(100, TimeUnit.MILLISECONDS);

					return stats[0];
				}
			}
		}
		catch (Exception e)
		{
			CoreMediator.handleException(e);
		}
		return null;
	}

	private static long getDatabaseSize()
	{
		// -1 marks a failed lookup. File.length() gives 0 for a missing file, so a database that
		// doesn't exist yet reports 0, not -1.
		long databaseSize = -1;
		try
		{
			String name = CoreMediator.getConfig().getDatabaseName();
			databaseSize = new File(CoreMediator.getContext().getDatabasePath(name).getPath()).length();
		}
		catch (Exception e)
		{
			CoreMediator.handleException(e);
		}
		return databaseSize;
	}

	@Nullable
	@RequiresApi(api = Build.VERSION_CODES.O)
	private static StorageStats getStorageStats()
	{
		StorageStats storageStats = null;
		try
		{
			// Queries the default storage volume for this process's own uid only.
			storageStats = ServiceLocator.getStorageStatsManager().queryStatsForUid(StorageManager.UUID_DEFAULT, android.os.Process.myUid());
		}
		catch (Exception e)
		{
			CoreMediator.handleException(e);
		}
		return storageStats;
	}

}
