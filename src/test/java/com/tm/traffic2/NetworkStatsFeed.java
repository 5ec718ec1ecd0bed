package com.tm.traffic2;

import android.app.Application;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * For tests: the network stats service of the device, which Robolectric does not have. It keeps
 * per-app usage buckets and answers the summary queries of NetworkStatsManager with the buckets
 * of the queried network that start in the queried time.
 */
public final class NetworkStatsFeed {

	private static final class Bucket {
		final int uid;
		final boolean mobile;
		final long start;
		final long rx;
		final long tx;

		Bucket(int uid, boolean mobile, long start, long rx, long tx) {
			this.uid = uid;
			this.mobile = mobile;
			this.start = start;
			this.rx = rx;
			this.tx = tx;
		}
	}

	private final List<Bucket> buckets = new ArrayList<>();

	/** Makes the feed the application's network stats service. */
	public static NetworkStatsFeed install(Application app) {
		NetworkStatsFeed feed = new NetworkStatsFeed();
		INetworkStatsSession session = proxy(INetworkStatsSession.class, (p, m, args) ->
				"getSummaryForAllUid".equals(m.getName()) ? feed.summary((NetworkTemplate) args[0], (Long) args[1], (Long) args[2]) : null);
		INetworkStatsService service = proxy(INetworkStatsService.class, (p, m, args) ->
				m.getName().startsWith("openSession") ? session : null);
		ShadowContextImpl context = Shadow.extract(app.getBaseContext());
		context.setSystemService(Context.NETWORK_STATS_SERVICE, new NetworkStatsManager(app, service));
		return feed;
	}

	public void add(int uid, boolean mobile, long start, long rx, long tx) {
		buckets.add(new Bucket(uid, mobile, start, rx, tx));
	}

	private synchronized NetworkStats summary(NetworkTemplate template, long start, long end) {
		boolean mobile = template.getMatchRule() == NetworkTemplate.MATCH_MOBILE;
		NetworkStats stats = new NetworkStats(0L, buckets.size());
		for (Bucket b : buckets) {
			if (b.mobile == mobile && b.start >= start && b.start < end) {
				stats = stats.insertEntry(null, b.uid, NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE, b.rx, 1, b.tx, 1, 0);
			}
		}
		return stats;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
			Object result = handler.invoke(p, m, args);
			if (result == null && m.getReturnType() == boolean.class) {
				return false;
			}
			if (result == null && m.getReturnType() == long.class) {
				return 0L;
			}
			return result;
		});
	}
}
