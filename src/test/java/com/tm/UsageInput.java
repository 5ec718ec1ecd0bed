package com.tm;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tm.limit.CallLimit;
import com.tm.limit.DataLimit;
import com.tm.limit.Limit;
import com.tm.limit.SmsLimit;
import com.tm.monitoring.CdrData;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitoringManager;
import com.tm.traffic2.TrafficCounters;
import com.tm.util.DateHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Collections;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * For tests: a plan and usage on two days of its cycle, entered where the engine's trackers enter
 * it. Three days ago: 4 MB mobile and 6 MB Wi-Fi in the store of daily totals and a 125 s outgoing
 * call in the call records. Today: 2 MB over the mobile network and 5 MB over Wi-Fi, read from the
 * system's traffic counters, and one sent SMS. The plan: 30 days from five days ago, 1 GB of data,
 * 100 minutes, 50 SMS.
 */
public final class UsageInput {

	public static final long MB = 1024 * 1024;
	public static final long DAY = 86400000L;

	private UsageInput() {
	}

	public static long earlierDay() {
		return DateHelper.getStartOfDay(System.currentTimeMillis()) - 3 * DAY;
	}

	public static long cycleStart() {
		return DateHelper.getStartOfDay(System.currentTimeMillis()) - 5 * DAY;
	}

	/** A set-up user whose engine runs, with the usage and plan above. */
	public static void record() {
		ReadyUser.setUpDone();
		counters(100 * MB, 50 * MB);
		network(ConnectivityManager.TYPE_MOBILE);
		TreeMap<Integer, TrafficCounters> days = new TreeMap<>();
		TrafficCounters earlier = new TrafficCounters();
		earlier.rxForeground = 3 * MB;
		earlier.rxBackground = MB;
		earlier.txForeground = 5 * MB;
		earlier.txBackground = MB;
		days.put(DateHelper.getDayOfYear(earlierDay()), earlier);
		CoreMediator.getUtilities().saveTotalTraffic(days);
		CoreMediator.getUtilities().saveCdrStatistic(new CdrData(earlierDay() + 10 * 3600000L, 1, 0, 125));

		ReadyUser.ready();
		MonitoringManager manager = MonitoringManager.getInstance();
		DataLimit data = cycle(new DataLimit());
		data.setLimit(1024 * MB);
		manager.setDataLimits(Collections.singletonList(data));
		CallLimit calls = cycle(new CallLimit());
		calls.setLimit(100);
		manager.setCallLimits(Collections.singletonList(calls));
		SmsLimit sms = cycle(new SmsLimit());
		sms.setLimit(50);
		manager.setSmsLimits(Collections.singletonList(sms));

		// 2 MB received over the mobile network, then a switch to Wi-Fi and 5 MB received there;
		// the trace samples the counters at the switch
		counters(102 * MB, 52 * MB);
		CoreMediator.getInstance().flush();
		network(ConnectivityManager.TYPE_WIFI);
		CoreMediator.getInstance().flush();
		counters(107 * MB, 52 * MB);
		CoreMediator.getUtilities().saveCdrStatistic(new CdrData(System.currentTimeMillis(), 3, 0, 1));
	}

	private static <T extends Limit> T cycle(T limit) {
		limit.setPeriod(Limit.Period.NUMBER_OF_DAYS);
		limit.setNumDays(30);
		limit.setStartTime(cycleStart());
		return limit;
	}

	private static void counters(long totalRx, long mobileRx) {
		ShadowTrafficStats.setTotalRxBytes((int) totalRx);
		ShadowTrafficStats.setMobileRxBytes((int) mobileRx);
		ShadowTrafficStats.setTotalTxBytes((int) (10 * MB));
		ShadowTrafficStats.setMobileTxBytes((int) (5 * MB));
	}

	public static void network(int type) {
		Application app = RuntimeEnvironment.getApplication();
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
	}
}
