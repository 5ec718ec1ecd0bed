package com.tm.traffic2;

import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.tm.json.JsonWriter;
import com.tm.json.Loggable;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetStatsSource;
import com.tm.util.Logger;
import com.ixvoza.netperform.NetPerformContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class for getting traffic usage data
 *
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class DataUsageReader {

	/**
	 * Usage of a period of time
	 */
	public static class UsageSample implements Loggable {
		/**
		 * Byte counts start at 0; -1 in the other fields marks a value the source did not provide.
		 */
		private long rxBytes = 0;
		private long txBytes = 0;

		private int uid = -1;
		private long startTime = -1L;
		private long endTime = -1L;
		private int roaming = -1;
		private int networkState = -1;

		/**
		 * Create empty usage sample
		 */
		private UsageSample() {
			// empty for other methods to use
		}

		/**
		 * @param uid
		 *            user Id
		 * @param startTime
		 *            start timestamp
		 * @param endTime
		 *            end timestamp
		 * @param rxDelta
		 *            rx bytes delta
		 * @param txDelta
		 *            tx bytes delta
		 */
		public UsageSample(int uid, long startTime, long endTime, long rxDelta, long txDelta) {
			this.rxBytes = rxDelta;
			this.txBytes = txDelta;
			this.uid = uid;
			this.startTime = startTime;
			this.endTime = endTime;
		}

		/**
		 * @return rx
		 */
		public long getRxBytes() {
			return rxBytes;
		}

		/**
		 * @return tx
		 */
		public long getTxBytes() {
			return txBytes;
		}

		/**
		 * @return userId
		 */
		public int getUid() {
			return uid;
		}

		/**
		 * @return start timestamp
		 */
		public long getStartTime() {
			return startTime;
		}

		/**
		 * Create a usage sample with 0 traffic
		 *
		 * @return empty usage sample
		 */
		public static UsageSample empty() {
			return new UsageSample();
		}

		/**
		 * Convenience method for converting NetworkStats.Bucket to {@code UsageSample}
		 *
		 * @param b
		 *            bucket to convert
		 * @return usage sample holding the bucket values
		 */
		@SuppressLint("WrongConstant")
		@RequiresApi(api = Build.VERSION_CODES.M)
		public static UsageSample fromBucket(NetworkStats.Bucket b) {
			UsageSample u = new UsageSample();
			u.rxBytes = b.getRxBytes();
			u.txBytes = b.getTxBytes();
			u.uid = b.getUid();
			u.startTime = b.getStartTimeStamp();
			u.endTime = b.getEndTimeStamp();
			// Roaming and state are only read on API 24 and up; below that they stay -1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				u.roaming = b.getRoaming();
				u.networkState = b.getState();
			}
			return u;
		}

		@Override
		public void writeTo(JsonWriter writer) {
			writer.putObject("bucket", new JsonWriter().putLong("rx", rxBytes).putLong("tx", txBytes)
					.putTimestamp("startTs", startTime).putTimestamp("endTs", endTime).putInt("roaming", roaming)
					.putInt("state", networkState));
		}
	}

	/**
	 * Get aggregated data usage for the requested period of time
	 *
	 * @param startTime
	 *            start of the requested time period
	 * @param endTime
	 *            end of time period
	 * @return usage sample for this time period
	 */
	public UsageSample getDataUsage(long startTime, long endTime) {
		// Returns a zero sample when the query fails or yields no stats. try-with-resources closes
		// the stats.
		UsageSample sample = new UsageSample();
		try (NetworkStats stats = queryDeviceStatsAlt(startTime, endTime)) {
			if (stats == null)
				return sample;
			sample = sumBuckets(stats);
		} catch (Exception e) {
			Logger.error("DataUsageAndroid", e);
		}
		return sample;
	}

	/**
	 * Only rx and tx are summed; uid and times stay -1. One Bucket is reused because getNextBucket
	 * fills it in place. Example: buckets of 100/10 and 50/5 bytes give rx 150, tx 15.
	 */
	private static UsageSample sumBuckets(@NonNull NetworkStats stats) {
		long rx = 0, tx = 0;
		NetworkStats.Bucket bucket = new NetworkStats.Bucket();
		while (stats.hasNextBucket()) {
			stats.getNextBucket(bucket);
			rx += bucket.getRxBytes();
			tx += bucket.getTxBytes();
		}
		UsageSample sample = new UsageSample();
		sample.rxBytes = rx;
		sample.txBytes = tx;
		return sample;
	}

	/**
	 * Get sample usage list for a time period
	 *
	 * @param startTime
	 *            start of time period
	 * @param endTime
	 *            end of time period
	 * @return list of usage samples for the requested time period
	 */
	public List<UsageSample> getDeviceUsageList(long startTime, long endTime) {
		// Uses queryDetails with 1 and an empty subscriber id; the Alt variant uses querySummary
		// with the same arguments.
		try (NetworkStats stats = queryDeviceStats(startTime, endTime)) {
			return toSampleList(stats);
		}
	}

	/**
	 * @param startTime
	 *            start of time period
	 * @param endTime
	 *            end of time period
	 * @param subscriberId
	 *            subscriber id
	 * @return list of usage samples for the requested time period
	 */
	public List<UsageSample> getUidUsage(long startTime, long endTime, String subscriberId) {
		// Same query as getDeviceUsageList but with 0 and the given subscriber id.
		try (NetworkStats stats = queryUidStats(startTime, endTime, subscriberId)) {
			return toSampleList(stats);
		}
	}

	/**
	 * @param startTime
	 *            start of time period
	 * @param endTime
	 *            end of time period
	 * @param subscriberId
	 *            subscriber id
	 * @return list of usage samples for the requested time period
	 */
	public List<UsageSample> queryUidUsageList(long startTime, long endTime, String subscriberId) {
		// On failure this list is returned empty and mutable.
		List<UsageSample> result = new ArrayList<>(64);
		try (NetworkStats stats = queryUidStatsAlt(startTime, endTime, subscriberId)) {
			if (stats == null)
				return result;
			result = toSampleList(stats);
		} catch (Exception e) {
			Logger.error("DataUsageAndroid", e);
		}
		return result;
	}

	/**
	 * Get sample usage list for a time period
	 *
	 * @param startTime
	 *            start of time period
	 * @param endTime
	 *            end of time period
	 * @return list of usage samples for the requested time period
	 */
	public List<UsageSample> getDeviceUsageListAlt(long startTime, long endTime) {
		List<UsageSample> result = new ArrayList<>(64);

		try (NetworkStats stats = queryDeviceStatsAlt(startTime, endTime)) {
			if (stats == null)
				return result;
			result = toSampleList(stats);
		} catch (Exception e) {
			Logger.error("DataUsageAndroid", e);
		}
		return result;
	}

	/**
	 * @param stats
	 *            network stats
	 * @return List of {@code UsageSample} from network stats
	 */
	private static List<UsageSample> toSampleList(@Nullable NetworkStats stats) {
		// A null input gives an immutable empty list, so callers must not add to the result.
		if (stats == null)
			return Collections.emptyList();
		List<UsageSample> result = new ArrayList<>(64);
		NetworkStats.Bucket bucket = new NetworkStats.Bucket();
		while (stats.hasNextBucket()) {
			stats.getNextBucket(bucket);
			result.add(UsageSample.fromBucket(bucket));
		}
		return result;
	}

	@Nullable
	private static NetworkStats queryDeviceStats(long startTime, long endTime) {
		NetStatsSource ns = ServiceLocator.getPower();
		NetworkStats result;
		try {
			result = ns.queryDetails(1, "", startTime, endTime);
		} catch (Exception e) {
			Logger.error("DataUsageAndroid", e);
			return null;
		}
		return result;
	}

	@Nullable
	private static NetworkStats queryUidStats(long startTime, long endTime, String subscriberId) {
		NetStatsSource ns = ServiceLocator.getPower();
		NetworkStats result;
		try {
			result = ns.queryDetails(0, subscriberId, startTime, endTime);
		} catch (Exception e) {
			Logger.error("DataUsageAndroid", e);
			return null;
		}
		return result;
	}

	@Nullable
	private static NetworkStats queryUidStatsAlt(long startTime, long endTime, String subscriberId) {
		NetStatsSource ns = ServiceLocator.getPower();
		NetworkStats result;
		try {
			result = ns.querySummary(0, subscriberId, startTime, endTime);
		} catch (Exception e) {
			Logger.error("DataUsageAndroid", e);
			// Summary query failures are also passed to NetPerformContext; detail query failures
			// are only logged.
			NetPerformContext.onException(e);
			return null;
		}
		return result;
	}

	@Nullable
	private static NetworkStats queryDeviceStatsAlt(long startTime, long endTime) {
		NetStatsSource ns = ServiceLocator.getPower();
		NetworkStats result;
		try {
			result = ns.querySummary(1, "", startTime, endTime);
		} catch (Exception e) {
			Logger.error("DataUsageAndroid", e);
			NetPerformContext.onException(e);
			return null;
		}
		return result;
	}

}
