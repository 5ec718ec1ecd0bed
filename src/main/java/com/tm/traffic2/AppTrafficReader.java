package com.tm.traffic2;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the app traffic of a time range on the calling thread, as the app traffic request of
 * {@link TrafficRequestFactory} does in the background: for the middle generation's screens, which
 * read it at once.
 */
public final class AppTrafficReader {

	private AppTrafficReader() {
	}

	/**
	 * The apps' traffic, with the total row (uid 1) and the system row (uid 6) of the request;
	 * empty while no engine runs.
	 */
	public static List<AppTraffic> read(long start, long end) {
		final TraceMonitor engine = CoreMediator.getEngine();
		if (engine == null) {
			return new ArrayList<>();
		}
		final UsageTracker source = engine.getActiveTrace();
		final TrafficRequestFactory.AppTrafficTask task = source instanceof TrafficTrace2
				? new TrafficRequestFactory.AppTrafficTask((TrafficTrace2) source, null, start, end)
				: new TrafficRequestFactory.AppTrafficTaskApi23((AppUsageTracker) source, null, start, end);
		return task.loadAppTraffic();
	}
}
