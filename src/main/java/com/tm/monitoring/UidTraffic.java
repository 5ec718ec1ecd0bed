package com.tm.monitoring;

import android.net.TrafficStats;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

/**
 * Bytes received and sent by one uid since boot. On API 18 TrafficStats gives no per-uid values,
 * so the files under /proc/uid_stat are read instead, once per request timestamp.
 */
public final class UidTraffic {
	private static final String RX_FILE = "tcp_rcv";
	private static final String TX_FILE = "tcp_snd";

	private static long lastRxRequest = -1;
	private static long lastTxRequest = -1;
	private static HashMap<Integer, Long> rxPerUid;
	private static HashMap<Integer, Long> txPerUid;

	private UidTraffic() {
	}

	public static long getRxBytes(int uid) {
		return TrafficStats.getUidRxBytes(uid);
	}

	public static long getTxBytes(int uid) {
		return TrafficStats.getUidTxBytes(uid);
	}

	/**
	 * Returns -1 when there is no figure for the uid.
	 */
	public static synchronized long getRxBytes(int uid, long requestTimestamp) {
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return TrafficStats.getUidRxBytes(uid);
		}
		if (lastRxRequest != requestTimestamp || rxPerUid == null) {
			rxPerUid = readPerUid(RX_FILE);
			lastRxRequest = requestTimestamp;
		}
		Long value = rxPerUid.get(uid);
		return value != null ? value : -1;
	}

	public static synchronized long getTxBytes(int uid, long requestTimestamp) {
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return TrafficStats.getUidTxBytes(uid);
		}
		if (lastTxRequest != requestTimestamp || txPerUid == null) {
			txPerUid = readPerUid(TX_FILE);
			lastTxRequest = requestTimestamp;
		}
		Long value = txPerUid.get(uid);
		return value != null ? value : -1;
	}

	private static HashMap<Integer, Long> readPerUid(String file) {
		HashMap<Integer, Long> perUid = new HashMap<>();
		String[] children = new File("/proc/uid_stat/").list();
		if (children == null) {
			return perUid;
		}
		for (String child : children) {
			int uid;
			try {
				uid = Integer.parseInt(child);
			} catch (NumberFormatException e) {
				continue;
			}
			long bytes = 0;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(new File("/proc/uid_stat/" + uid, file)));
				String line;
				// The last non-empty line holds the value
				while ((line = reader.readLine()) != null && line.length() > 0) {
					bytes = Long.parseLong(line.trim());
				}
			} catch (Exception e) {
				CoreMediator.reportException(e);
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (Exception e) {
					// ignore
				}
			}
			perUid.put(uid, bytes);
		}
		return perUid;
	}
}
