/*
 * Public entry point that forwards queries and settings to the running engine, reached through
 * CoreMediator, and to the traffic, call and daily-usage request helpers. Timestamps, limit lists
 * and locations are checked with ArgumentChecker before anything is requested or stored. When no
 * engine is running, most getters return defaults such as empty lists, an empty store,
 * NON_ROAMING, false or null, and setters do nothing after validation. It also owns the Wi-Fi and
 * signal meters and reads the current cell identity from the platform.
 */
package com.tm.monitoring;

import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.cell.identity.CdmaCellIdentity;
import com.tm.cell.identity.CellIdentity;
import com.tm.cell.identity.GsmCellIdentity;
import com.tm.cell.identity.LteCellIdentity;
import com.tm.cell.identity.WcdmaCellIdentity;
import com.tm.cell.CellLocation2;
import com.tm.vendor.Vendor.VendorEntry;
import com.tm.limit.CallLimit;
import com.tm.limit.DataLimit;
import com.tm.limit.Limit.Location2;
import com.tm.limit.SmsLimit;
import com.tm.monitoring.battery.BatteryTraceEntry;
import com.tm.monitoring.battery.BatteryTraceRecorder;
import com.tm.monitoring.calls.billing.CallAggregator;
import com.tm.monitoring.calls.billing.CallBilling;
import com.tm.monitoring.data.DailyUsageProvider;
import com.tm.monitoring.feedback.QualityRequester;
import com.tm.monitoring.feedback.QualityStore;
import com.tm.network.NetworkTypes;
import com.tm.network.NetworkTypes.NetworkFilter;
import com.tm.platform.ServiceLocator;
import com.tm.signal.SignalStrengthMeter;
import com.tm.signal.WifiSignalStrengthMeter;
import com.tm.system.ConnectivityUtil;
import com.tm.traffic.LocationTraffic;
import com.tm.traffic.LocationTraffic.LocationType;
import com.tm.traffic2.TrafficRequestFactory;
import com.tm.util.AsyncTaskRequest;
import com.tm.util.CellInfoWrapper;
import com.tm.util.DataStore;
import com.tm.util.DateHelper;
import com.ixvoza.netperform.NetPerformException;
import com.ixvoza.netperform.data.DataRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class MonitoringManager {
	/**
	 * Both meters are created lazily by their register methods and set back to null by unregister.
	 */
	private WifiSignalStrengthMeter wifiMeter = null;
	private SignalStrengthMeter signalMeter = null;

	MonitoringManager() {
	}

	/**
	 * Returns the engine's trace store, or null when no engine is running.
	 */
	public static MonitoringManager getInstance() {
		if (CoreMediator.getEngine() != null) {
			return CoreMediator.getEngine().getTraceStore();
		}

		return null;
	}

	/**
	 * The three arrays select record types; sumCdr returns six sums over the range from start to
	 * stop.
	 */
	public int[] getCdrSums(long start, long stop) {
		final int[] type = { 0, 5, 8 };
		final int[] mobile = { 1, 6, 9 };
		final int[] wifi = { 2, 7, 10 };

		return sumCdr(start, stop, type, mobile, wifi);
	}

	/**
	 * In the result, indexes 0-2 sum the type, mobile and wifi groups with last argument 0, and
	 * indexes 3-5 sum the same groups with 1; e.g. result[4] is the mobile group with 1.
	 */
	private int[] sumCdr(long start, long stop, int[] type, int[] mobile,
                         int[] wifi) {
		int[] result = new int[6];
		for (int i = 0; i < result.length; i++) {
			result[i] = 0;
		}

		DataStore utils = CoreMediator.getUtilities();
		result[0] = utils.sumCdrValues(start, stop, type, 0);
		result[1] = utils.sumCdrValues(start, stop, mobile, 0);
		result[2] = utils.sumCdrValues(start, stop, wifi, 0);

		result[3] = utils.sumCdrValues(start, stop, type, 1);
		result[4] = utils.sumCdrValues(start, stop, mobile, 1);
		result[5] = utils.sumCdrValues(start, stop, wifi, 1);

		return result;
	}

	public void registerWifiListener(WifiSignalStrengthMeter.WifiSignalListener listener) {
		// An existing meter is reused, so a listener passed while one exists is not installed;
		// unregister first to switch listeners.
		if (wifiMeter == null) {
			wifiMeter = new WifiSignalStrengthMeter(listener);
		}

		wifiMeter.register();
	}

	public void unregisterWifiListener() {
		if (wifiMeter != null) {
			wifiMeter.unregister();
			wifiMeter = null;
		}
	}

	public void registerSignalCallback(SignalStrengthMeter.SignalCallback callback) {
		if (signalMeter == null) {
			signalMeter = new SignalStrengthMeter(callback);
		}

		signalMeter.register();
	}

	public void unregisterSignalCallback() {
		if (signalMeter != null) {
			signalMeter.unregister();
			signalMeter = null;
		}
	}

	/**
	 * Get access to recorded quality measures
	 *
	 * @return the recorded quality measures, or an empty store if the engine is not running
	 */
	public QualityStore getQualityStore() {
		// The fallback store is new on each call and not kept, so nothing written to it is seen
		// later.
		TraceMonitor store = CoreMediator.getEngine();
		if (store != null) {
			return store.getBuffer();
		} else {
			return new QualityStore();
		}
	}

	/**
	 * Request a quality response.
	 *
	 * @param listener callback to receive response asynchronously
	 * @throws NetPerformException if the listener is null
	 */
	public void requestQuality(@NonNull QualityRequester.ResponseListener listener) throws NetPerformException {
		if(listener == null) {
			throw new NetPerformException("The listener must not be null");
		}

		// With no engine running, the listener is never called.
		TraceMonitor store = CoreMediator.getEngine();
		if (store != null) {
			store.writeTraceEvent(listener, 3600000L);
		}
	}

	/**
	 * Unlike the other request methods, start and stop are not validated here.
	 */
	public DataRequest requestAppTraffic(TrafficRequestFactory.AppTrafficListener listener, long start,
                                         long stop) {
		return TrafficRequestFactory.getInstance().createAppTrafficRequest(
				listener, start, stop);
	}

	public DataRequest requestHistory(TrafficRequestFactory.HistoryListener listener, long start,
                                      long stop) throws IllegalArgumentException {
		// Throws before any request is created when start or stop is not positive or stop is not
		// after start.
		ArgumentChecker.checkTimestamps(start, stop);

		return TrafficRequestFactory.getInstance().createHistoryRequest(listener, start, stop);
	}

	public DataRequest requestCalls(CallAggregator.CallListener listener, long start, long stop, CallBilling billing) throws IllegalArgumentException {
		ArgumentChecker.checkTimestamps(start, stop);

		return new CallAggregator().requestCallRecords(listener, start, stop, billing);
	}

	public DataRequest requestDailyUsage(DailyUsageProvider.UsageListener listener, long start, long stop) throws IllegalArgumentException {
		ArgumentChecker.checkTimestamps(start, stop);

		return new DailyUsageProvider().requestDailyUsage(listener, start, stop);
	}

	/**
	 * Without an engine, a new empty list is returned; otherwise the list comes straight from the
	 * engine's location info.
	 */
	public List<DataLimit> getDataLimits() {
		List<DataLimit> limits = new ArrayList<>();
		if (CoreMediator.getEngine() != null) {
			limits = CoreMediator.getEngine().getLocationInfo().getDataLimits();
		}
		return limits;
	}

	public void setDataLimits(List<DataLimit> elements) {
		// Throws for more than three limits; a null list passes the check and is then ignored, as
		// is any list when no engine runs.
		ArgumentChecker.checkElements(elements);
		if (elements != null && CoreMediator.getEngine() != null) {
			CoreMediator.getEngine().getLocationInfo().setDataLimits(elements);
		}
	}

	public List<CallLimit> getCallLimits() {
		List<CallLimit> limits = new ArrayList<>();
		if (CoreMediator.getEngine() != null) {
			limits = CoreMediator.getEngine().getLocationInfo().getCallLimits();
		}
		return limits;
	}

	public void setCallLimits(List<CallLimit> elements) {
		ArgumentChecker.checkElements(elements);
		if (elements != null && CoreMediator.getEngine() != null) {
			CoreMediator.getEngine().getLocationInfo().setCallLimits(elements);
		}
	}

	public List<SmsLimit> getSmsLimits() {
		List<SmsLimit> limits = new ArrayList<>();
		if (CoreMediator.getEngine() != null) {
			limits = CoreMediator.getEngine().getLocationInfo().getSmsLimits();
		}
		return limits;
	}

	public void setSmsLimits(List<SmsLimit> elements) throws IllegalArgumentException {
		ArgumentChecker.checkElements(elements);
		if (elements != null && CoreMediator.getEngine() != null) {
			CoreMediator.getEngine().getLocationInfo().setSmsLimits(elements);
		}
	}

	public boolean isConnected() {
		return ConnectivityUtil.hasActiveConnection();
	}

	public Location2 getLocation() {
		// Without an engine, SPENT_OUT is used, which the default branch maps to NON_ROAMING, as
		// it does any type besides HOME, WORK and ROAMING.
		LocationType type = LocationType.SPENT_OUT;
		if (CoreMediator.getEngine() != null) {
			LocationTraffic mon = CoreMediator.getEngine().wifiMonitor;
			type = mon.getLocationType();
		}

		Location2 result;
		switch (type) {
		case HOME:
			result = Location2.HOME;
			break;
		case WORK:
			result = Location2.WORK;
			break;
		case ROAMING:
			result = Location2.ROAMING;
			break;
		default:
			result = Location2.NON_ROAMING;
			break;
		}
		return result;
	}

	public void saveLocation(Location2 location, WifiInfo wifi) {
		// Throws unless location is HOME or WORK and wifi is non-null, so only those two branches
		// below can run.
		ArgumentChecker.checkLocation(location, wifi);

		if (CoreMediator.getEngine() != null && wifi != null) {
			LocationTraffic locationTraffic = CoreMediator.getEngine().wifiMonitor;
			if (location == Location2.HOME) {
				locationTraffic.setHomeWifi(wifi.getBSSID(), wifi.getSSID());
			} else if (location == Location2.WORK) {
				locationTraffic.setWorkWifi(wifi.getBSSID(), wifi.getSSID());
			}
			// Flushed after either the home or the work Wi-Fi is set.
			locationTraffic.flushTraffic();
		}
	}

	/**
	 * Returns false for any other location or when no engine runs.
	 */
	public boolean isLocationConfigured(Location2 location) {
		if (CoreMediator.getEngine() != null) {
			LocationTraffic locationTraffic = CoreMediator.getEngine().wifiMonitor;
			if (location == Location2.HOME) {
				return locationTraffic.hasHome();
			} else if (location == Location2.WORK) {
				return locationTraffic.hasWork();
			}
		}

		return false;
	}

	public void clearLocation(Location2 location) {
		if (CoreMediator.getEngine() != null) {
			LocationTraffic locationTraffic = CoreMediator.getEngine().wifiMonitor;
			if (location == Location2.HOME) {
				locationTraffic.resetHome();
			} else if (location == Location2.WORK) {
				locationTraffic.resetWork();
			}
		}
	}

	public LocationInfo getLocationInfo(Location2 location) {
		// An empty name and zero cells are returned for other locations or without an engine.
		LocationInfo info = new LocationInfo();
		if (CoreMediator.getEngine() != null) {
			LocationTraffic locationTraffic = CoreMediator.getEngine().wifiMonitor;
			if (location == Location2.HOME) {
				info.wifiName = locationTraffic.getHomeName();
				info.numCells = locationTraffic.homeCellCount();
			} else if (location == Location2.WORK) {
				info.wifiName = locationTraffic.getWorkName();
				info.numCells = locationTraffic.workCellCount();
			}
		}

		return info;
	}

	/**
	 * Inner, non-static class, so creating one needs a MonitoringManager instance.
	 */
	public class LocationInfo {
		public String wifiName = "";
		public int numCells = 0;
	}

	public boolean isRoaming() {
		// Follows getLocation, so it is false whenever no engine runs.
		return getLocation() == Location2.ROAMING;
	}

	public static void setExtendedService(Class cls) {
		// Does nothing if the CoreMediator instance is not yet available.
		if (CoreMediator.getInstance() != null) {
			CoreMediator.getInstance().registerClass(cls);
		}
	}

	public boolean refreshCellTracker() {
		return CoreMediator.getInstance().refreshCellTracker();
	}

	public List<VendorEntry> getCellTrackerEntries() {
		return CoreMediator.getInstance().getCellTrackerEntries();
	}

	public BatteryTraceEntry getBatteryEntry() {
		return CoreMediator.getInstance().getMonitorStats();
	}

	/**
	 * Loads battery traces on a background thread and hands them to the callback on the main
	 * thread; the returned request wraps the AsyncTask. An empty map is delivered when there is no
	 * engine or no background recorder.
	 */
	public DataRequest getBatteryTraces(final int days, final BatteryTraceCallback callback) {
		AsyncTask<Void, Void, TreeMap<Long, BatteryTraceEntry>> task = new AsyncTask<Void, Void, TreeMap<Long, BatteryTraceEntry>>() {

			@Override
			protected TreeMap<Long, BatteryTraceEntry> doInBackground(Void... params) {
				TraceMonitor engine = CoreMediator.getEngine();
				BatteryTraceRecorder recorder = engine != null ? engine.getBackgroundMonitor() : null;
				if (recorder != null) {
					return recorder.getTracesForDays(days);
				}
				return new TreeMap<>();
			}

			@Override
			protected void onPostExecute(TreeMap<Long, BatteryTraceEntry> result) {
				deliver(result);
			}

			@MainThread
			protected void deliver(TreeMap<Long, BatteryTraceEntry> result) {
				super.onPostExecute(result);
				callback.onResult(result);
			}

		}.execute();
		return new AsyncTaskRequest(task);
	}

	@Nullable
	public Double getPercentage(NetworkFilter networkFilter) {
		// Defaults to a 30-day window.
		return getPercentage(networkFilter, 30);
	}

	@Nullable
	public Double getPercentage(NetworkFilter networkFilter, int numberOfDays) throws NetPerformException {

		// Checked before the engine lookup, so bad input throws even when no engine runs.
		if (numberOfDays < 1 || numberOfDays > 30) {
			throw new NetPerformException("the valid range for the parameter numberOfDays is 1..30");
		}

		Double success = null;
		TraceMonitor store = CoreMediator.getEngine();
		if (store != null) {
			// The current day counts as one of numberOfDays, so the default of 30 passes 29 to
			// getMidnightDaysAgo.
			long startTime = DateHelper.getMidnightDaysAgo(numberOfDays-1);

			int totalCount = TraceMonitor.countAll(startTime, networkFilter);
			int failureCount = TraceMonitor.countFailures(startTime, networkFilter);

			// Percentage of entries that did not fail
			if (totalCount > 0) {
				// With a total of 3 and 1 failure, this is 200/3 = 66.666…, rounded to 66.67; when
				// the total is 0 or no engine runs, null is returned.
				success = roundPercent((double) (totalCount - failureCount) * 100.0 / (double) totalCount);
			}
		}

		return success;
	}

	static double roundPercent(double value) {
		// Rounds to two decimals: 66.6667 × 100 = 6666.67, which rounds to 6667, and dividing by
		// 100 gives 66.67.
		return Math.round(value * 100) / 100d;
	}

	public static CellIdentity getCurrentCell() {

		// On API level 18 and above, a CellInfo is used when one is available; otherwise, and on
		// older levels, the code falls back to the legacy CellLocation.
		if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			CellInfo info = ConnectivityUtil.getCellInfo();
			if (info != null) {
				return new CellInfoWrapper(info).getCellIdentity();
			}
		}

		CellLocation location = ServiceLocator.getSubscription().getCellLocator().getCellLocation();

		if (location != null && location instanceof CdmaCellLocation) {
			return new CdmaCellIdentity((CdmaCellLocation) location);
		} else if (location != null && location instanceof GsmCellLocation) {
			// LAC and CID come from ConnectivityUtil rather than from the GsmCellLocation itself.
			CellLocation2 cellCur = ConnectivityUtil.getCellLocationInfo();
			int lac = cellCur.getLac();
			int cid = cellCur.getCid();

			// The current network class turns a GSM-style location into a GSM, WCDMA or LTE
			// identity; any other class gives an empty CellIdentity.
			switch (NetworkTypes.getNetworkClass(NetworkTypes.getCurrentType())) {
				case CLASS_2G:
					return new GsmCellIdentity((GsmCellLocation) location, lac, cid);
				case CLASS_3G:
					return new WcdmaCellIdentity((GsmCellLocation) location, lac, cid);
				case CLASS_4G:
					return new LteCellIdentity((GsmCellLocation) location, lac, cid);
				default:
					return new CellIdentity();
			}

		} else {
			// A location that is neither CDMA nor GSM, or no location at all, yields an empty
			// CellIdentity.
			return new CellIdentity();
		}
	}


	/**
	 * A callback that receives battery statistic data
	 */
	public interface BatteryTraceCallback {
		/**
		 * Receives battery statistic data. The callback runs on the UI Thread.
		 * @param traces battery traces keyed by timestamp
		 */
		@MainThread
		void onResult(@NonNull TreeMap<Long, BatteryTraceEntry> traces);
	}
}
