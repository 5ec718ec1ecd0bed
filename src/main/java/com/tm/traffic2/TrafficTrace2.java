/*
 * Collects device-wide and per-UID network byte counts into TrafficRule entries keyed by UID,
 * reconciles them, builds view lists from them, and saves and restores them. readCounters takes
 * raw counters, and updateTraces turns them into deltas against the last-seen values. It books
 * those deltas on the uid 1 total entry, on per-app entries through UidTraffic, and on the
 * tethering entries. processTraces then scales app and tethering records against each finished
 * total record and merges adjacent records. start() builds the AppTraffic lists, including a
 * derived System Traffic row. isReady, writeToDb and commit hand a copy to the database, and
 * setListener rebuilds state from the database and the "bck." preference keys. A single
 * ReentrantLock guards the compound updates of the shared map and counters.
 */
package com.tm.traffic2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.tm.listener.PackageListener;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.monitoring.UidTraffic;
import com.tm.permission.FeatureFlags;
import com.tm.platform.ServiceLocator;
import com.tm.stats.Evaluation;
import com.tm.stats.LegacyStats;
import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.PrefsEditor;
import com.tm.system.ConnectivityUtil;
import com.tm.system.SystemInfo;
import com.tm.util.DataStore;
import com.tm.util.DateHelper;
import com.tm.util.DbSerializable;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

public class TrafficTrace2 implements PackageListener, UsageTracker, TrafficTotals, DbSerializable
{
	/**
	 * Selects what start() builds for each entry: day traffic for Day, granularity-based traffic
	 * otherwise. Nothing in this class assigns period after its initial value, values()[0], which
	 * is Month.
	 */
	private static enum TracePeriod
	{
		Month, Day;
	}
	
	/**
	 * Raw counter readings filled by readCounters. Every read calls reset first, so no value from
	 * an earlier read carries over.
	 */
	private static class TrafficSnapshot
	{
		long	totalRxBytes;
		long	totalTxBytes;
		long	mobileRxBytes;
		long	mobileTxBytes;

		TrafficSnapshot()
		{
			reset();
		}

		void reset()
		{
			totalRxBytes = 0;
			totalTxBytes = 0;
			mobileRxBytes = 0;
			mobileTxBytes = 0;
		}
	}

	/**
	 * Copy of the traces handed to the database. isReady replaces it with copyTraces' result,
	 * writeToDb saves it and commit empties it, so it is never null.
	 */
	@NonNull
	private Hashtable<Integer, TrafficRule>		snapshot			= new Hashtable<>();

	/**
	 * Live trace entries keyed by UID. initDefaultUids seeds uid 1 (total), 5, 7, 10 and 11
	 * (tethering), 1013 and 1019, and updateUidTraces, restoreAppCounters and setListener add
	 * more. Hashtable locks single calls only, so multi-step sequences also take the lock below.
	 */
	private final Hashtable<Integer, TrafficRule>	tracesByUid;

	/**
	 * Reentrant because start() takes it again while trackNewUid already holds it.
	 */
	private final ReentrantLock		lock				= new ReentrantLock();
	/**
	 * Rebuilt by start(). uidEntries and uidNames run in parallel, so index i of uidNames is the
	 * name for index i of uidEntries.
	 */
	private List<AppTraffic>		uidEntries;
	private List<String>			uidNames;

	/**
	 * Passed to buildTraffic in start() and to each entry's appendJson. Nothing in this class
	 * changes it from 1.
	 */
	private int						granularity			= 1;
	private TracePeriod				period				= TracePeriod.values()[0];
	/**
	 * When true, readCounters takes its values from legacyStats instead of TrafficStats.
	 * legacyStats stays null otherwise.
	 */
	private boolean					legacyDevice		= false;
	private LegacyStats				legacyStats			= null;
	private TrafficSnapshot			currentSnapshot		= null;

	// For total and mobile traffic
	private long					lastTotalRxBytes	= -1;
	/**
	 * A value of -1 means no baseline yet. updateTraces then treats the first delta as 0 and
	 * adopts the current counter as the baseline.
	 */
	private long					lastMobileRxBytes	= -1;
	private long					lastTotalTxBytes	= -1;
	private long					lastMobileTxBytes	= -1;
	private long					mobileRxBytes		= 0;
	private long					mobileTxBytes		= 0;
	private long					wifiRxBytes			= 0;
	private long					wifiTxBytes			= 0;

	/**
	 * Stats-counter reading of the last savePrefs, used to throttle preference writes in
	 * updateTraces.
	 */
	private long					lastUpdateTime		= 0;

	/**
	 * Initial values apply only when CoreMediator has no permissions object. Otherwise the
	 * constructor copies them from FeatureFlags, and the setters below can override them later.
	 */
	private boolean					trackForegroundTraffic	= true;
	private boolean					trackBackgroundTraffic	= true;
	private boolean					trackMobileTraffic		= true;
	private boolean					trackWifiTraffic		= true;
	private boolean					uidTrackingEnabled		= false;
	/**
	 * Passed into every addTraffic call. The constructor seeds it from the session recorder, and
	 * setEnabled updates it.
	 */
	private boolean					roaming;
	/**
	 * Diagnostics reported by appendJson. The counters and durations are reset after each report,
	 * and -1 there means no value since then.
	 */
	private Date					lastBackupDate;
	private Date					lastRestoreDate;
	private int						restoreSuccessCount;
	private int						restoreFailureCount;
	private int						dbSuccessCount;
	private int						dbFailureCount;
	private int						registeredUidCount;
	private long					lastRestoreDuration;
	/**
	 * lastRestoreDuration has no initializer, so it starts at 0 rather than -1 until the first
	 * report resets it.
	 */
	private int						lastBackupDuration	= -1;
	private int						lastBackupTrafficCode	= -1;

	/**
	 * Per-app counters from the last updateUidTraces pass, holding only UIDs above 12 with a
	 * non-zero counter. savePrefs serializes them to "bck.dapps", and restoreAppCounters reads
	 * them back after a restart.
	 */
	private final SparseArray<AppCounters>	appSnapshots;
	/**
	 * Refreshed only below API level N. Its getUid value 1–4 picks which tethering entry (5, 7, 10
	 * or 11) receives the delta.
	 */
	private TetheringTraffic tetherState;

	/**
	 * Order matters: tracesByUid must exist before initDefaultUids fills it. Listener registration
	 * comes last, after every field has been assigned.
	 */
	public TrafficTrace2()
	{
		// Devices whose model starts with one of these prefixes read their counters through
		// LegacyStats.
		if(Build.MODEL != null &&
				(Build.MODEL.startsWith("GT-S5570") || Build.MODEL.startsWith("GT-S5660") || Build.MODEL.startsWith("GT-S5670") || Build.MODEL.startsWith("GT-S5830")))
		{
			legacyDevice = true;
			legacyStats = new LegacyStats();
		}
		else
		{
			legacyDevice = false;
		}

		currentSnapshot = new TrafficSnapshot();

		tracesByUid = new Hashtable<>(30);

		// With no permissions object the defaults stand: all four traffic kinds are tracked and
		// UID tracking is off.
		FeatureFlags perm = CoreMediator.getPermissions();
		if(perm != null)
		{
			trackForegroundTraffic = perm.isForegroundTrafficEnabled();
			trackBackgroundTraffic = perm.isBackgroundTrafficEnabled();
			trackMobileTraffic = perm.isDataTotalMobileEnabled();
			trackWifiTraffic = perm.isDataTotalWifiEnabled();
			uidTrackingEnabled = perm.isUidTrackingEnabled();
		}

		initDefaultUids();
		roaming = CoreMediator.getInstance().getSessionRecorder().isRoaming();
		appSnapshots = new SparseArray<>(10);
		tetherState = new TetheringTraffic();
		registerListener();
	}
	
	/**
	 * Records the outcome of a database write. dirty becomes the "dlDBbckT" value, and status
	 * counts toward the success/failure pair in "DBstats".
	 */
	@Override
	public void setFlag(int dirty, boolean status)
	{
		lastBackupTrafficCode = dirty;
		if(status)
			dbSuccessCount++;
		else
			dbFailureCount++;
	}

	/**
	 * Resets accumulated traffic and the mobile baselines in memory, and all four baselines in
	 * preferences. A later restoreTraffic then finds no baseline and computes no cross-restart
	 * delta. The map is then reseeded with only the default entries, which drops every app entry.
	 */
	@Override
	public void stop()
	{
		lock.lock();

		try
		{
			wifiRxBytes = 0;
			wifiTxBytes = 0;
			mobileRxBytes = 0;
			mobileTxBytes = 0;
			lastMobileRxBytes = -1;
			lastMobileTxBytes = -1;

			// A preference failure is reported but does not stop the map reset below.
			try
			{
				PrefsEditor sb = new PrefsEditor();
				sb.putLong("bck.mr", -1);
				sb.putLong("bck.mt", -1);
				sb.putLong("bck.tr", -1);
				sb.putLong("bck.tt", -1);
				sb.putLong("bck.dmr", 0);
				sb.putLong("bck.dmt", 0);
				sb.putLong("bck.dwr", 0);
				sb.putLong("bck.dwt", 0);
				sb.apply();
			}
			catch(Exception e)
			{
				CoreMediator.reportException(e);
			}

			initDefaultUids();

			notifyListeners();
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Clears the map and inserts the seven fixed entries, each with enabled=false. start() only
	 * shows entries whose enabled flag is false, so these entries can appear there when tracked.
	 */
	private void initDefaultUids()
	{
		tracesByUid.clear();

		TrafficRule total = new TrafficRule(1, "Total Traffic");
		total.enabled = false;
		tracesByUid.put(total.getUid(), total);

		TrafficRule tethering = new TrafficRule(5, "Tethering Traffic (WiFi Hotspot)");
		tethering.enabled = false;
		tracesByUid.put(tethering.getUid(), tethering);

		TrafficRule tethering2 = new TrafficRule(7, "Tethering Traffic (USB)");
		tethering2.enabled = false;
		tracesByUid.put(tethering2.getUid(), tethering2);

		TrafficRule tethering3 = new TrafficRule(10, "Tethering Traffic (BlueTooth)");
		tethering3.enabled = false;
		tracesByUid.put(tethering3.getUid(), tethering3);

		tethering = new TrafficRule(11, "Tethering Traffic (Unknown)");
		tethering.enabled = false;
		tracesByUid.put(tethering.getUid(), tethering);

		TrafficRule mediaServer = new TrafficRule(1013, "Android Media Server");
		mediaServer.enabled = false;
		tracesByUid.put(mediaServer.getUid(), mediaServer);

		TrafficRule drm = new TrafficRule(1019, "Android DRM Server");
		drm.enabled = false;
		tracesByUid.put(drm.getUid(), drm);
	}

	/**
	 * Appends an "AppData{...}" block of key{value} pairs, but only when at least one entry wrote
	 * output. Diagnostic counters are cleared after being appended, so each block covers the time
	 * since the previous one.
	 */
	@Override
	public void appendJson(StringBuilder s)
	{
		if(s == null)
			return;

		lock.lock();

		try
		{
			// Start reading for the "dl" field, which reports how long building the block took.
			long stamp = SystemInfo.getStatsCounterD();

			// Unassigned UIDs are dropped before reconciliation, so their records do not enter
			// processTraces' sums.
			removeUnassignedUids();
			processTraces();
			
			PackageManager pm = CoreMediator.getContext().getPackageManager();

			StringBuilder tr = new StringBuilder();

			for (TrafficRule tl: tracesByUid.values())
				tl.appendJson(tr, granularity, pm);

			if(tr.length() > 0)
			{
				s.append("AppData{v{3}");

				if(tracesByUid != null)
				{
					s.append("UIDs{");
					s.append(tracesByUid.size());
					s.append("}");
				}
				if(uidEntries != null)
				{
					s.append("UIDsVis{");
					s.append(uidEntries.size());
					s.append("}");
				}

				s.append("UIDsReg{");
				s.append(registeredUidCount);
				s.append("}");

				s.append("dtDBbck{");
				s.append(DateHelper.describeDate(lastBackupDate));
				s.append("}");

				s.append("dtDBrst{");
				s.append(DateHelper.describeDate(lastRestoreDate));
				s.append("}");

				s.append("dlDBbck{");
				s.append(lastBackupDuration);
				s.append("}");

				s.append("dlDBbckT{");
				s.append(lastBackupTrafficCode);
				s.append("}");

				s.append("dlDBrst{");
				s.append(lastRestoreDuration);
				s.append("}");

				s.append("DBstats{");
				s.append(dbSuccessCount);
				s.append("#");
				s.append(dbFailureCount);
				s.append("#");
				s.append(restoreSuccessCount);
				s.append("#");
				s.append(restoreFailureCount);
				s.append("}");

				// Clearing happens only when a block is written. If no entry produced output, the
				// counters keep accumulating into the next report.
				dbFailureCount = 0;
				dbSuccessCount = 0;
				restoreFailureCount = 0;
				restoreSuccessCount = 0;
				lastBackupDuration = -1;
				lastBackupTrafficCode = -1;
				lastRestoreDuration = -1;

				s.append(tr.toString());

				s.append("dl{");
				s.append(SystemInfo.getStatsCounterD() - stamp);
				s.append("}");

				if(tetherState != null)
				{
					s.append("tif{");
					s.append(tetherState.getInterfaceNames());
					s.append("}");
				}
				s.append("}");
			}
		}
		catch(Exception e)
		{
			CoreMediator.reportException(e);
			// On an exception the output gets "}exception{message}" appended, which may close an
			// AppData block left open above.
			s.append("}exception{");
			s.append(e.getMessage());
			s.append("}");
			Logger.debug("RO.DataTrace", e);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Provides new byte counter values and adds this information to the registered traces
	 * 
	 * @param isForeground
	 * true: we know that the corresponding app / media type (mobile / WiFi) is
	 * in the foreground
	 */
	private void updateTraffic(long stamp, boolean isForeground, int status)
	{
		updateTraces(null, stamp, isForeground, status);
	}

	/**
	 * Provides new byte counter values and adds this information to the registered traces
	 * 
	 * @param isForeground
	 * true: we know that the corresponding app / media type (mobile / WiFi) is
	 * in the foreground
	 */
	@Override
	public void enableUids(ArrayList<Integer> uids, long stamp, boolean isForeground)
	{
		lock.lock();
		try
		{
			if(uids != null)
				registeredUidCount = uids.size();
			updateTraces(uids, stamp, isForeground, 0);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Fills snapshot with the device totals and mobile counters from whichever source the
	 * constructor selected.
	 */
	private void readCounters(TrafficSnapshot snapshot)
	{
		snapshot.reset();
		if(!legacyDevice)
		{
			snapshot.totalRxBytes = TrafficStats.getTotalRxBytes();
			snapshot.mobileRxBytes = TrafficStats.getMobileRxBytes();
			snapshot.totalTxBytes = TrafficStats.getTotalTxBytes();
			snapshot.mobileTxBytes = TrafficStats.getMobileTxBytes();
		}
		else
		{
			Evaluation.refresh(legacyStats);
			snapshot.totalRxBytes = legacyStats.getTotalRxBytes();
			snapshot.mobileRxBytes = legacyStats.getMobileRxBytes();
			snapshot.totalTxBytes = legacyStats.getTotalTxBytes();
			snapshot.mobileTxBytes = legacyStats.getMobileTxBytes();
		}
	}

	/**
	 * Provides new byte counter values and adds this information to the registered traces
	 * 
	 * @param isForeground
	 * true: we know that the corresponding app / media type (mobile / WiFi) is
	 * in the foreground
	 */
	private void updateTraces(ArrayList<Integer> uids, long stamp, boolean isForeground, int status)
	{
		// Skipped entirely when all four tracking flags are off.
		if(trackForegroundTraffic || trackBackgroundTraffic || trackMobileTraffic || trackWifiTraffic)
		{
			// Without a UID list and with status 0 there is nothing to update.
			if(uids == null && status == 0)
			{
				return;
			}
			
			try
			{
				readCounters(currentSnapshot);

				long rxTotal = -1;
				long rxMobile = -1;
				long txTotal = -1;
				long txMobile = -1;
				
				/* Update the delta for total counters
				 * If they are invalid on the first call, set a default value.
				 */
				if(lastTotalRxBytes >= 0 && lastTotalTxBytes >= 0)
				{
					rxTotal = (currentSnapshot.totalRxBytes - lastTotalRxBytes);
					txTotal = (currentSnapshot.totalTxBytes - lastTotalTxBytes);
				}
				
				/* Update the delta for mobile counters
				 * If they are invalid on the first call, set a default value.
				 */
				if(lastMobileRxBytes > 0 && lastMobileTxBytes > 0)
				{
					rxMobile = (currentSnapshot.mobileRxBytes - lastMobileRxBytes);
					txMobile = (currentSnapshot.mobileTxBytes - lastMobileTxBytes);
				}

				/* If the mobile traffic is clearly bigger than the total traffic, then something has gone wrong.
				 * This is only valid if the total traffic counter has not wrapped.
				 */
				if(rxMobile > (rxTotal * 1.1) || txMobile > (txTotal * 1.1))
				{
					rxMobile = -1;
					txMobile = -1;
				}
				
				/* If the total counter got reset, take this timestamp as reference */
				if(rxTotal < 0 || txTotal < 0)
				{
					lastTotalRxBytes = currentSnapshot.totalRxBytes;
					lastTotalTxBytes = currentSnapshot.totalTxBytes;
	
					rxTotal = 0;
					txTotal = 0;
				}
				
				/* If the mobile counter got reset, take this timestamp as a reference*/
				if(rxMobile < 0 || txMobile < 0)
				{
					lastMobileRxBytes = currentSnapshot.mobileRxBytes;
					lastMobileTxBytes = currentSnapshot.mobileTxBytes;
					rxMobile = 0;
					txMobile = 0;
				}

				// The WiFi branch books the whole total delta, not total minus mobile. Mobile
				// baselines advance only in the mobile branch, so mobile bytes counted during a
				// WiFi interval fall into the next mobile delta.
				if(trackMobileTraffic || trackWifiTraffic)
				{
					long bytesRX = rxTotal;
					long bytesTX = txTotal;

					TrafficRule tt = tracesByUid.get(1);
					if(tt != null)
					{
						TrafficRecord lastRecord = tt.getRecord();
						// Mobile vs WiFi is chosen from the last record's foreground (mobile) flag,
						// falling back to isForeground when uid 1 has no record.
						boolean ft = (lastRecord != null) ? lastRecord.foreground : isForeground;
						if(ft && trackMobileTraffic)
						{
							// status is replaced by addTraffic's return value, which drives the
							// UID marking and the tethering updates below.
							status = tt.addTraffic(stamp, isForeground, rxMobile, txMobile, roaming, status, "total traffic");
							lastMobileRxBytes = currentSnapshot.mobileRxBytes;
							lastMobileTxBytes = currentSnapshot.mobileTxBytes;
							mobileRxBytes += rxMobile;
							mobileTxBytes += txMobile;
						}
						else if(!ft && trackWifiTraffic)
						{
							status = tt.addTraffic(stamp, isForeground, bytesRX, bytesTX, roaming, status, "total traffic");
							wifiRxBytes += bytesRX;
							wifiTxBytes += bytesTX;
						}
						// Total baselines advance whether or not either branch booked anything.
						lastTotalRxBytes = currentSnapshot.totalRxBytes;
						lastTotalTxBytes = currentSnapshot.totalTxBytes;
					}
					else
					{
						Logger.warn("RO.DataTrace", getClass().getSimpleName() + ": missing for total traffic");
					}
				}

				ArrayList<Integer> myUids = null;

				// myUids is the caller's own list, not a copy, so UIDs added below also appear in
				// the caller's list.
				myUids = uids;
				if(myUids == null)
				{
					myUids = new ArrayList<>(tracesByUid.size());
				}

				/* For a non-zero status all known entries are marked for processing: 
				 */
				if(status != 0)
				{
					for(Enumeration<Integer> keys = tracesByUid.keys(); keys.hasMoreElements();)
					{
						Integer uid = keys.nextElement();
						if(!myUids.contains(uid))
							myUids.add(uid);
					}
				}
				
				/* Get the rx / tx values for the UIDs that are marked for processing. 
				 */
				updateUidTraces(stamp, isForeground, status, myUids);

				// Tethering entry 5 is always booked as foreground, while 7, 10 and 11 take
				// isForeground. Each entry receives the delta only when tetherState's uid matches,
				// and 0 otherwise.
				if(ServiceLocator.getSdkVersion() < Build.VERSION_CODES.N)
				{
					tetherState.refresh();
					
					long rx = (tetherState.getUid() == 1) ? tetherState.getRxDelta() : 0;
					long tx = (tetherState.getUid() == 1) ? tetherState.getTxDelta() : 0;
					updateTetheringTrace(5, rx, tx, stamp, true, status);

					rx = (tetherState.getUid() == 2) ? tetherState.getRxDelta() : 0;
					tx = (tetherState.getUid() == 2) ? tetherState.getTxDelta() : 0;
					updateTetheringTrace(7, rx, tx, stamp, isForeground, status);

					rx = (tetherState.getUid() == 3) ? tetherState.getRxDelta() : 0;
					tx = (tetherState.getUid() == 3) ? tetherState.getTxDelta() : 0;
					updateTetheringTrace(10, rx, tx, stamp, isForeground, status);

					rx = (tetherState.getUid() == 4) ? tetherState.getRxDelta() : 0;
					tx = (tetherState.getUid() == 4) ? tetherState.getTxDelta() : 0;
					updateTetheringTrace(11, rx, tx, stamp, isForeground, status);
				}

				TraceMonitor um = CoreMediator.getEngine();
				if(um != null)
				{
					um.getUsageMonitor().update();
				}

				notifyListeners();

				// save the counters at most once a minute
				long currentUpdateTime = SystemInfo.getStatsCounterD();
				// Math.abs lets a counter that went backwards still trigger a save.
				if(Math.abs(currentUpdateTime - lastUpdateTime) > (60 * 1000))
				{
					lastUpdateTime = currentUpdateTime;
					savePrefs();
				}
			}
			catch(Exception ex)
			{
				CoreMediator.reportException(ex);
				Logger.warn("RO.DataTrace", "Trace.update: " + ex.toString());
			}
		}
	}

	/**
	 * Ignores a UID with no entry. addTraffic's returned status is discarded here, unlike for uid
	 * 1.
	 */
	private void updateTetheringTrace(int trafficEntryUid, long rx, long tx, long stamp, boolean foreground, int status)
	{
		TrafficRule tt = tracesByUid.get(trafficEntryUid);
		if(tt != null)
			tt.addTraffic(stamp, foreground, rx, tx, roaming, status, "tethering traffic");
	}

	/**
	 * Persists the accumulators and the per-app snapshots. Each app is written as
	 * "uid|mobileTx|mobileRx|totalTx|totalRx#", for example "10123|5|7|20|30#", in the order
	 * restoreAppCounters parses it.
	 */
	private void savePrefs()
	{
		// update preferences
		try
		{ 
			PrefsEditor sb = new PrefsEditor();

			sb.putLong("bck.dmr", mobileRxBytes);
			sb.putLong("bck.dmt", mobileTxBytes);
			sb.putLong("bck.dwr", wifiRxBytes);
			sb.putLong("bck.dwt", wifiTxBytes);

			if (appSnapshots != null)
			{
				StringBuilder sb2 = new StringBuilder();
				for (int i = 0; i < appSnapshots.size(); i++)
				{
					int appId = appSnapshots.keyAt(i);
					AppCounters snap = appSnapshots.valueAt(i);

					sb2.append(appId);
					sb2.append("|");
					sb2.append(snap.mobileTxBytes);
					sb2.append("|");
					sb2.append(snap.mobileRxBytes);
					sb2.append("|");
					sb2.append(snap.totalTxBytes);
					sb2.append("|");
					sb2.append(snap.totalRxBytes);
					sb2.append("#");
				}
				sb.putString("bck.dapps", sb2.toString());
			}

			sb.apply();
		}
		catch(Exception ex)
		{
			CoreMediator.reportException(ex);
			Logger.warn("RO.DataTrace", "Update prefs: " + ex.toString());
		}
	}

	/**
	 * Runs only when the flag for the current foreground/background state is on. If the flag is
	 * off, appSnapshots keeps the previous pass.
	 */
	private void updateUidTraces(long stamp, boolean isForeground, int status, ArrayList<Integer> myUids)
	{
		if(trackForegroundTraffic && isForeground || trackBackgroundTraffic && !isForeground)
		{
			try
			{
				// Cleared so the snapshot holds only UIDs seen in this pass.
				appSnapshots.clear();

				long totalbytesRx = 0;
				long totalbytesTx = 0;
				long currentTime = SystemInfo.getCurrentTimestamp();

				for(Integer uid : myUids)
				{
					totalbytesRx = UidTraffic.getRxBytes(uid, currentTime);
					totalbytesTx = UidTraffic.getTxBytes(uid, currentTime);
	
					// UIDs reporting no bytes in either direction are skipped and get no entry.
					if(totalbytesRx > 0 || totalbytesTx > 0)
					{
						TrafficRule tl = null;

						try
						{
							tl = tracesByUid.get(uid);
						}
						catch(Exception e)
						{
							CoreMediator.reportException(e);
							Logger.warn("RO.DataTrace", "Trace.update (inner3): " + e.toString());
							continue;
						}

						if(tl == null)
						{
							try
							{
								//create a new default entry. 
								tl = new TrafficRule(uid);
								tl.attachContext(CoreMediator.getContext());
								tl.addTraffic(stamp, isForeground, totalbytesRx, totalbytesTx, roaming, status, null);
								this.tracesByUid.put(uid, tl);
								Logger.info("RO.DataTrace", "started trace: " + tl.getName());
							}
							catch(Exception e)
							{
								CoreMediator.reportException(e);
								Logger.warn("RO.DataTrace", "Trace.update (inner6): " + e.toString());
								continue;
							}
						}
						else
						{
							//the default entry for the UID exist, we just add the new values.
							tl.addTraffic(stamp, isForeground, totalbytesRx, totalbytesTx, roaming, status, null);
						}
						// Only UIDs above 12 with at least one positive counter go into the
						// snapshot persisted by savePrefs.
						if(uid > 12)
						{
							AppCounters snap = tl.getSnapshot();
							if(snap.mobileTxBytes > 0 || snap.mobileRxBytes > 0 || snap.totalTxBytes > 0 || snap.totalRxBytes > 0)
							{
								appSnapshots.put(uid, snap);
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				CoreMediator.reportException(ex);
				Logger.warn("RO.DataTrace", "Trace.update (inner): " + ex.toString());
			}
		}
	}

	/**
	 * Asks the engine, when one exists, to flush usage.
	 */
	private void notifyListeners()
	{
		// notify listeners
		TraceMonitor engine = CoreMediator.getEngine();
		if(engine != null)
		{
			engine.flushUsage();
		}
	}
	
	/**
	 * Removes an entry only if its UID is above 12, is not a system UID, has no package name and
	 * is below 100000. Keys of 100000 and above are always kept.
	 */
	private void removeUnassignedUids()
	{
		PackageManager pm = CoreMediator.getContext().getPackageManager();
		if(pm == null)
			return;

		for(Enumeration<Integer> keys = tracesByUid.keys(); keys.hasMoreElements();)
		{
			Integer uid = keys.nextElement();
			int uidx = uid.intValue();
			
			if(uidx > 12 && SystemInfo.isSystemUid(uidx) == false && pm.getNameForUid(uid) == null && uidx < 100000)
			{
				Logger.debug("RO.DataTrace", "remove unassigned UID " + uid);
				tracesByUid.remove(uid);
			}
		}
	}

	/**
	 * Calls start() first, so the view lists are rebuilt as a side effect. The returned list is
	 * new, but its TrafficRule objects are the live ones.
	 */
	public List<TrafficRule> getTraceList()
	{
		start();
		return new ArrayList<>(tracesByUid.values());
	}

	/**
	 * Shallow copy taken without the lock and without processing the traces.
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer, TrafficRule> getTraceMap()
	{
		return new HashMap<> (tracesByUid);
	}

	/**
	 * starts aggregating all visible entries for the view
	 */
	@Override
	public void start()
	{
		long stamp = 0;

		lock.lock();

		try
		{
			processTraces();

			stamp = SystemInfo.getStatsCounterD();
			Logger.debug("RO.DataTrace", "### start aggregating trace entries for view ###");
			Logger.flush("RO.DataTrace");

			// Running sum of all app rows. It is used only to derive system traffic and is not
			// added to uidEntries.
			AppTraffic visibleCategories = new AppTraffic(3, true, 
					new AppDisplayInfo("DEBUG ONLY: AppSum Traffic"), false);

			removeUnassignedUids();
			
			int size = tracesByUid.size();
			uidEntries = new ArrayList<>(size);
			uidNames = new ArrayList<>(size);

			// show all the entries that desire attention
			AppTraffic total_traffic = null;
			AppTraffic tethering_wifi_traffic = null;
			AppTraffic tethering_usb_traffic = null;
			AppTraffic tethering_unknown_traffic = null;
			AppTraffic tethering_bluetooth_traffic = null;

			for(Enumeration<Integer> keys = tracesByUid.keys(); keys.hasMoreElements();)
			{
				Integer uid = keys.nextElement();
				TrafficRule tl = tracesByUid.get(uid);
				if(!tl.enabled && tl.isTracked())
				{
					// UIDs 1013 and 1019 are at least 12, so they are summed as apps. The total
					// and tethering rows are also added to uidEntries.
					AppTraffic appTraffic = (period == TracePeriod.Day) ? tl.buildDayTraffic(CoreMediator.getContext()) : tl.buildTraffic(granularity, CoreMediator.getContext());
					
					//visible/active entries are added to the summary
					if(tl.getUid() >= 12)
						visibleCategories.add(appTraffic);
					else if(tl.getUid() == 1)
						total_traffic = appTraffic;
					else if(tl.getUid() == 5)
						tethering_wifi_traffic = appTraffic;
					else if(tl.getUid() == 7)
						tethering_usb_traffic = appTraffic;
					else if(tl.getUid() == 10)
						tethering_bluetooth_traffic = appTraffic;
					else if(tl.getUid() == 11)
						tethering_unknown_traffic = appTraffic;

					uidEntries.add(appTraffic);
					String name = appTraffic.getPackageName();
					if(name == null)
						name = "Package name unknown";
					uidNames.add(name);
				}
			}

			// system traffic depending on the total traffic
			if(total_traffic != null)
			{
				//system traffic = total traffic minus app and tethering traffic
				AppTraffic system_traffic = new AppTraffic(6, false, 
				 		new AppDisplayInfo("System Traffic"), false);

				system_traffic.copyFrom(total_traffic);
				system_traffic.subtract(visibleCategories);

				if(tethering_wifi_traffic != null)
					system_traffic.subtract(tethering_wifi_traffic);

				if(tethering_usb_traffic != null)
					system_traffic.subtract(tethering_usb_traffic);

				if(tethering_unknown_traffic != null)
					system_traffic.subtract(tethering_unknown_traffic);

				if(tethering_bluetooth_traffic != null)
					system_traffic.subtract(tethering_bluetooth_traffic);

				system_traffic.clampNegatives();

				uidEntries.add(system_traffic);
				String name = system_traffic.getPackageName();
				if(name == null)
					name = "Package name unknown";
				uidNames.add(name);
			}
		}
		catch(Exception e)
		{
			// An exception leaves the lists as far as they were built. The lock is still released
			// and the timing still logged.
			CoreMediator.reportException(e);
		}
		finally
		{
			lock.unlock();
		}

		stamp = SystemInfo.getStatsCounterD() - stamp;
		Logger.debug("RO.DataTrace", "### stop aggregating trace entries for view: " + stamp + " ms ###");
		Logger.flush("RO.DataTrace");
	}

	/**
	 * Copies each entry, then clears the live entry's records. The copy therefore holds records
	 * gathered since the previous copy, and the live map starts fresh. Exceptions are swallowed,
	 * so the copy may be partial.
	 */
	@NonNull
	private Hashtable<Integer, TrafficRule> copyTraces()
	{
		Hashtable<Integer, TrafficRule> copy = new Hashtable<>(tracesByUid.size());
		
		lock.lock();		
		try
		{
			removeUnassignedUids();
			processTraces();
			for(Enumeration<Integer> keys = tracesByUid.keys(); keys.hasMoreElements();)
			{
				Integer uid = keys.nextElement();
				TrafficRule tl = tracesByUid.get(uid);
				copy.put(uid, new TrafficRule(tl));
				tl.clearRecords();
			}
		} 
		catch(Exception e)
		{
		}
		finally
		{
			lock.unlock();
		}
		return copy;
	}

	/**
	 * Saves whatever snapshot the last isReady built. After commit the snapshot is empty, so a
	 * later call saves an empty table.
	 */
	@Override
	public void writeToDb(@NonNull DataStore db) throws Exception
	{
		db.saveUsageEntries(snapshot);
	}

	/**
	 * Takes the database snapshot, zeroes the accumulators and persists them as 0. Baselines are
	 * written only when positive, otherwise the stored preference value stays. Always returns
	 * true.
	 */
	@Override
	public boolean isReady()
	{
		lastBackupDate = SystemInfo.getStatsDate();
		snapshot = copyTraces();
		
		mobileRxBytes = 0;
		mobileTxBytes = 0;
		wifiRxBytes = 0;
		wifiTxBytes = 0;

		try
		{
			PrefsEditor sb = new PrefsEditor();
			if(lastMobileRxBytes > 0)
				sb.putLong("bck.mr", lastMobileRxBytes);
			if(lastMobileTxBytes > 0)
				sb.putLong("bck.mt", lastMobileTxBytes);
			if(lastTotalRxBytes > 0)
				sb.putLong("bck.tr", lastTotalRxBytes);
			if(lastTotalTxBytes > 0)
				sb.putLong("bck.tt", lastTotalTxBytes);

			sb.putLong("bck.dmr", mobileRxBytes);
			sb.putLong("bck.dmt", mobileTxBytes);
			sb.putLong("bck.dwr", wifiRxBytes);
			sb.putLong("bck.dwt", wifiTxBytes);

			sb.apply();
		}
		catch(Exception e)
		{
			CoreMediator.reportException(e);
		}

		return true;
	}

	/**
	 * Empties the snapshot after it has been saved.
	 */
	@Override
	public void commit()
	{
		snapshot.clear();
	}

	/**
	 * Rebuilds the map from the database using 1-based trace indexes. Each readFromDb return value
	 * becomes the key, so database rows can replace default entries. Traffic from before the
	 * restart is then added from preferences, and status 16 forces every known UID to be
	 * processed.
	 */
	@Override
	public void setListener(DataStore db)
	{
		Logger.verbose("RO.DataTrace", "start deserializing Trace => restore from db");

		long stamp = SystemInfo.getCurrentTimestamp();
		long timer = SystemInfo.getStatsCounterB();
		boolean status = false;
		lastRestoreDate = SystemInfo.getStatsDate();

		lock.lock();
		try
		{
			initDefaultUids();

			int size = db.getTraceCount();

			for(int i = 0; i < size; i++)
			{
				TrafficRule tl = new TrafficRule();
				int uid = tl.readFromDb(db, i + 1);
				tracesByUid.put(uid, tl);
			}

			restoreTraffic(stamp);
			restoreAppCounters(stamp);
			updateTraffic(SystemInfo.getCurrentTimestamp(), ConnectivityUtil.isMobileNetwork(false), 16);
			notifyListeners();

			status = true;
		}
		catch(Exception e)
		{
			CoreMediator.reportException(e);
			status = false;
		}
		finally
		{
			lock.unlock();
		}

		if(status)
			restoreSuccessCount++;
		else
			restoreFailureCount++;

		// Divides the elapsed counter value by 1,000,000 and truncates it to int.
		lastRestoreDuration = (int) ((SystemInfo.getStatsCounterB() - timer) / 1000000.0);

		Logger.verbose("RO.DataTrace", "stop deserializing Trace");
	}

	/**
	 * Adds up to two records to uid 1: one from the saved WiFi accumulators and one from the
	 * mobile traffic since the last backup. Mobile traffic is taken from the counter delta or from
	 * the saved accumulators, whichever passes the checks below.
	 */
	private void restoreTraffic(long stamp)
	{
		TrafficRecord rec = null;
		TrafficRecord recMobile = null;
		try
		{
			TrafficRule trafficRule = tracesByUid.get(1);
			if(trafficRule != null)
			{
				mobileRxBytes = Prefs.getLong("bck.dmr", 0L);
				mobileTxBytes = Prefs.getLong("bck.dmt", 0L);
				wifiRxBytes = Prefs.getLong("bck.dwr", 0L);
				wifiTxBytes = Prefs.getLong("bck.dwt", 0L);

				long lastRunMobileRxBytes = Prefs.getLong("bck.mr", -1);
				long lastRunMobileTxBytes = Prefs.getLong("bck.mt", -1);
				long lastRunTotalRxBytes = Prefs.getLong("bck.tr", -1);
				long lastRunTotalTxBytes = Prefs.getLong("bck.tt", -1);

				if(wifiRxBytes < 0)
					wifiRxBytes = 0;
				if(wifiTxBytes < 0)
					wifiTxBytes = 0;
				if(wifiRxBytes > 0 || wifiTxBytes > 0)
				{
					rec = new TrafficRecord(lastRestoreDate.getTime(), 0, 0, false, false);
					rec.rxBytes = wifiRxBytes;
					rec.txBytes = wifiTxBytes;
					rec.setRoaming(true);
				}

				readCounters(currentSnapshot);

				long rxTotal = 0;
				long txTotal = 0;
				long rxMobile = 0;
				long txMobile = 0;

				// Example: saved bck.mr 1000 and current mobile rx 4000 give rxMobile 3000.
				// Without saved baselines (-1) the deltas stay 0.
				if(lastRunTotalRxBytes >= 0 && lastRunTotalTxBytes >= 0)
				{
					rxTotal = (currentSnapshot.totalRxBytes - lastRunTotalRxBytes);
					txTotal = (currentSnapshot.totalTxBytes - lastRunTotalTxBytes);
				}

				if(lastRunMobileRxBytes >= 0 && lastRunMobileTxBytes >= 0)
				{
					rxMobile = (currentSnapshot.mobileRxBytes - lastRunMobileRxBytes);
					txMobile = (currentSnapshot.mobileTxBytes - lastRunMobileTxBytes);
				}

				// bytesTotal holds the mobile rx+tx delta. Example: deltas 3000+500=3500 against
				// saved 5000 fall back to the saved values, and zero deltas with a saved 800 also
				// fall back.
				long bytesTotal = rxMobile + txMobile;
				long bytesMobile = mobileRxBytes + mobileTxBytes;

				// If the mobile traffic is smaller than the mobile traffic during backup,
				// then the previous traffic value is used (which is higher).
				// If mobile traffic is clearly bigger than total traffic, something has gone wrong,
				// and the backup values are used.
				if((bytesTotal < bytesMobile) || rxMobile > (rxTotal * 1.1) || txMobile > (txTotal * 1.1))
				{
					rxMobile = mobileRxBytes;
					txMobile = mobileTxBytes;
				}

				if(rxMobile < 0)
					rxMobile = 0;
				if(txMobile < 0)
					txMobile = 0;

				if(rxMobile > 0 || txMobile > 0)
				{
					recMobile = new TrafficRecord(lastRestoreDate.getTime(), 0, 0, true, false);
					recMobile.rxBytes = rxMobile;
					recMobile.txBytes = txMobile;
					recMobile.setRoaming(true);
				}
			}
		}
		catch(Exception ex)
		{
			Logger.warn("RO.DataTrace", "Could not read prefs: " + ex.toString());
		}
		
		// Runs outside the try, so records built before a preference failure are still added.
		TrafficRule trafficRule = tracesByUid.get(1);
		if(trafficRule != null)
		{
			if(rec != null)
				trafficRule.addRecord(rec);
	
			if(recMobile != null)
				trafficRule.addRecord(recMobile);
		}
	}

	/**
	 * Parses "bck.dapps" written by savePrefs. An empty preference splits into one empty item,
	 * which is skipped. Items without exactly five fields, or with a field that is not an int (for
	 * example 3000000000), are skipped.
	 */
	private void restoreAppCounters(long stamp)
	{
		String appSnapshotsStr = Prefs.getString("bck.dapps", "");
		String[] tempSnapshots = appSnapshotsStr.split("#");
		if(tempSnapshots != null && tempSnapshots.length > 0)
		{
			for(String singleSnapDat: tempSnapshots)
			{
				if(singleSnapDat == null || singleSnapDat.length() <= 0)
					continue;

				String[] parts = singleSnapDat.split("\\|");
				if(parts == null || parts.length != 5)
					continue;

				try
				{
					int uid = Integer.valueOf(parts[0]);
					int mobileTx = Integer.valueOf(parts[1]);
					int mobileRx = Integer.valueOf(parts[2]);
					int totalTx = Integer.valueOf(parts[3]);
					int totalRx = Integer.valueOf(parts[4]);

					TrafficRule tl = tracesByUid.get(uid);
					if(tl == null)
					{
						tl = new TrafficRule(uid);
						tl.attachContext(CoreMediator.getContext());
						tracesByUid.put(uid, tl);
					}
					// Mobile counters take precedence: if either is positive, the record uses them
					// with type 3. Otherwise positive total counters give a record with type 1.
					// The record spans stamp-1 to stamp.
					if(mobileTx > 0 || mobileRx > 0)
					{
						TrafficRecord rec = new TrafficRecord(stamp - 1, stamp, mobileRx, mobileRx, mobileTx, mobileTx, 3, 1L, 1, true);
						rec.setRoaming(true);
						rec.active = true;
						rec.complete = false;
						tl.addRecord(rec);
					}
					else if(totalTx > 0 || totalRx > 0)
					{
						TrafficRecord rec = new TrafficRecord(stamp - 1, stamp, totalRx, totalRx, totalTx, totalTx, 1, 1L, 1, true);
						rec.setRoaming(true);
						rec.active = true;
						rec.complete = false;
						tl.addRecord(rec);
					}
				}
				catch(NumberFormatException nfe)
				{
					Logger.warn("RO.DataTrace", "Number format exception during restoreAppCounters");
					continue;
				}
			}
		}
	}

	/**
	 * Folds new counters in, then reconciles app and tethering records against each finished total
	 * record. It requires a uid 1 entry, which initDefaultUids always creates. The last total
	 * record is never reconciled, and active records are skipped. Only app or tethering records
	 * starting within [rec.timestamp, rec.endTime) are counted.
	 */
	void processTraces()
	{
		TrafficRule data_traffice = tracesByUid.get(1);

		long stamp = SystemInfo.getCurrentTimestamp();
		// Status 2 forces every known UID to be read before reconciliation.
		updateTraffic(stamp, ConnectivityUtil.isMobileNetwork(false), 2);

		PriorityQueue<TrafficRecord> pqRx = new PriorityQueue<>(10, new TrafficRecordComparator(1));
		PriorityQueue<TrafficRecord> pqTx = new PriorityQueue<>(10, new TrafficRecordComparator(2));
		List<TrafficRecord> records = data_traffice.getRecords();
		// Not the active one
		for(int i = 0; i < records.size() - 1; i++)
		{
			TrafficRecord rec = records.get(i);
			if(rec.isActive())
				continue;

			long rxSum = 0;
			long txSum = 0;

			for(Enumeration<Integer> keys = tracesByUid.keys(); keys.hasMoreElements();)
			{
				Integer uid = keys.nextElement();
				int uidx = uid.intValue();
	
				// All normal apps and the tethering entries
				if(uidx >= 12 || uidx == 5 || uidx == 7
					|| uidx == 10 || uidx == 11)
				{
					TrafficRule tl = tracesByUid.get(uid);
					for(TrafficRecord tr: tl.getRecords())
					{
						if(tr.isActive())
							continue;

						// Only records within the time range of the total traffic record count
						if(tr.timestamp < rec.timestamp || tr.timestamp >= rec.endTime)
							continue;
	
						rxSum += tr.getRxBytes();
						txSum += tr.getTxBytes();
						pqRx.add(tr);
						pqTx.add(tr);
					}
				}
				else if(uidx == 2)
				{
					TrafficRule trafficRule = tracesByUid.get(uid);
					for(TrafficRecord tr : trafficRule.getRecords())
					{
						if(tr.isActive())
							continue;
						if(tr.timestamp < rec.endTime)
						{
							tr.setRoaming(true);
						}
					}
				}
			}

			rec.setRoaming(true);

			long overallRx = rec.getRxBytes();
			long overallTx = rec.getTxBytes();
			long halfOverallRx = overallRx / 2;
			long halfOverallTx = overallTx / 2;

			// Records that exceed half of the overall value get scaled against the overall record
			boolean noScale = (rxSum > overallRx);
			long totalNonScaled = 0;
			TrafficRecord latestRecord;
			while(pqRx.size() > 0)
			{
				latestRecord = pqRx.poll();
				// Example: total 1000 (half 500) and records 300, 400, 500 polled in that order,
				// so rxSum is 1200. 300 is kept, making the unscaled sum 300. 400 and 500 each
				// exceed 500 when added, so both get scaleRx with factor (1200-300)/(1000-300) ≈
				// 1.286.
				if(noScale && (totalNonScaled + latestRecord.getRxBytes()) > halfOverallRx)
					latestRecord.scaleRx((rxSum - totalNonScaled) / ((double) overallRx - totalNonScaled));
				else
					totalNonScaled += latestRecord.getRxBytes();

				latestRecord.setRoaming(true);
			}

			noScale = (txSum > overallTx);
			totalNonScaled = 0;
			while(pqTx.size() > 0)
			{
				latestRecord = pqTx.poll();
				if(noScale && (totalNonScaled + latestRecord.getTxBytes()) > halfOverallTx)
					latestRecord.scaleTx((txSum - totalNonScaled) / ((double) overallTx - totalNonScaled));
				else
					totalNonScaled += latestRecord.getTxBytes();

				latestRecord.setRoaming(true);
			}

			// Both queues are already drained by the loops. Clearing keeps them empty for the next
			// total record.
			pqRx.clear();
			pqTx.clear();
		}
		mergeAdjacentTraces();
	}

	/**
	 * Walks each entry's records from the end backward. It merges a record into its predecessor
	 * when both report isActive(), share flags, lie less than an hour apart and fall in the same
	 * hour of day, then removes the later one.
	 */
	private void mergeAdjacentTraces()
	{
		Calendar ci = new GregorianCalendar();
		Calendar cj = new GregorianCalendar();
		for(Enumeration<Integer> keys = tracesByUid.keys(); keys.hasMoreElements();)
		{
			TrafficRule tl = tracesByUid.get(keys.nextElement());
			if(tl == null)
				continue;

			List<TrafficRecord> records = tl.getRecords();
			// Entries with fewer than two records, or whose last record's active field is true,
			// are skipped.
			if(records == null || records.size() < 2)
			{
				continue;
			}

			TrafficRecord lastCheckedRecord = records.get(records.size() - 1);

			if(lastCheckedRecord.active)
				continue;

			cj.setTimeInMillis(lastCheckedRecord.timestamp);

			for(int j = records.size() - 2; j >= 0; j--)
			{
				TrafficRecord tri = records.get(j);
				ci.setTimeInMillis(tri.timestamp);

				boolean merged = false;
				if(tri.isActive() && lastCheckedRecord.isActive())
				{
					if(tri.hasSameFlags(lastCheckedRecord))
					{
						long dif = Math.abs(cj.getTimeInMillis() - ci.getTimeInMillis());
						// Example: 10:05 and 10:40 merge, but 10:50 and 11:10 do not, because they
						// lie in different hours.
						if(dif < 60 * 60 * 1000 && cj.get(Calendar.HOUR_OF_DAY) == ci.get(Calendar.HOUR_OF_DAY))
						{
							tri.merge(lastCheckedRecord);
							records.remove(j + 1);
							merged = true;
						}
					}
					if(!merged)
					{
						// If we get here, then we know we can't merge the lastCheckedRecord
						// to anything that comes before
						lastCheckedRecord.active = true;
					}
				}

				// The walk stops at the first predecessor whose active field is true. Otherwise
				// that predecessor becomes the record compared next.
				if(tri.active)
				{
					// If the current record is still active, then there is nothing more to be done
					break;
				}
				else
				{
					lastCheckedRecord = tri;
					// swap ci & cj
					Calendar cx = ci;
					ci = cj;
					cj = cx;
				}
			}
		}
	}

	/**
	 * Sets the roaming value passed to later addTraffic calls. Past records are unchanged.
	 */
	@Override
	public void setEnabled(boolean roaming)
	{
		this.roaming = roaming;
	}

	/**
	 * Delegates to the uid 1 entry, which initDefaultUids and setListener always create before
	 * use.
	 */
	@Override
	public TrafficCounters getTotalsFor(Calendar mDay)
	{
		TrafficRule t = tracesByUid.get(1);
		return t.getTotalsFor(mDay);
	}

	/**
	 * Returns the WiFi accumulator since the last isReady or stop, possibly restored from
	 * preferences.
	 */
	@Override
	public long getRx()
	{
		return wifiRxBytes;
	}

	@Override
	public long getTx()
	{
		return wifiTxBytes;
	}
	
	@Override
	public String getTag()
	{
		return "RO.DataTrace";
	}

	public void setTrackForegroundTraffic(boolean trackForegroundTraffic)
	{
		this.trackForegroundTraffic = trackForegroundTraffic;
	}
	
	public void setTrackBackgroundTraffic(boolean trackBackgroundTraffic)
	{
		this.trackBackgroundTraffic = trackBackgroundTraffic;
	}
	
	public void setTrackMobileTraffic(boolean trackMobileTraffic)
	{
		this.trackMobileTraffic = trackMobileTraffic;
	}
	
	public void setTrackWifiTraffic(boolean trackWifiTraffic)
	{
		this.trackWifiTraffic = trackWifiTraffic;
	}
	
	/**
	 * Registers with the location tracker. unregisterListener removes this object again.
	 */
	private void registerListener()
	{
		CoreMediator.getInstance().getLocationTracker().addListener(this);
	}

	public void unregisterListener()
	{
		CoreMediator.getInstance().getLocationTracker().removeListener(this);
	}

	@Override
	public void onPackageAdded(Intent intent)
	{
	}

	/**
	 * Acts only when UID tracking is on, the intent carries a UID extra and that UID is at least
	 * 10000. The matching entry is moved to a new UID.
	 */
	@Override
	public void onPackageRemoved(Intent intent)
	{
		try
		{
			if(uidTrackingEnabled && intent.hasExtra(Intent.EXTRA_UID))
			{
				int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
				if(uid >= 10000)
					trackNewUid(uid);
			}
		}
		catch(Exception e)
		{
			CoreMediator.reportException(e);
		}
	}

	/**
	 * Gives the first entry whose uid equals oldUid a random uid in 100000–199999, marks it dirty
	 * and passes the change on through updateTraceUid. Only the entry's own uid changes; its key
	 * in tracesByUid stays oldUid.
	 */
	private void trackNewUid(int oldUid)
	{
		try
		{
			lock.lock();
			if(uidTrackingEnabled)
			{
				int newUid = (int) (Math.random() * 100000.0) + 100000;

				for(TrafficRule tl: tracesByUid.values())
				{
					if(tl.getUid() == oldUid)
					{
						tl.setUid(newUid);
						tl.dirty = true;
						CoreMediator.getUtilities().updateTraceUid(oldUid, newUid);
						// start() takes the lock again while it is already held, which the
						// reentrant lock allows.
						start();
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			CoreMediator.reportException(e);
		}
		finally
		{
			lock.unlock();
		}
	}
}
