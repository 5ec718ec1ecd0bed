package com.tm.netstats;

import com.tm.usage.UsageRecord;

import java.util.Comparator;

/**
 * Orders the connections by owner (uid), then protocol, then local port.
 */
final class NetStatsComparator implements Comparator<Object> {

	NetStatsComparator(NetStatsActivity activity) {
	}

	@Override
	public int compare(Object o1, Object o2) {
		final UsageRecord a = (UsageRecord) o1;
		final UsageRecord b = (UsageRecord) o2;
		if (a.getUid() != b.getUid()) {
			return Integer.compare(a.getUid(), b.getUid());
		}
		final int protocol = a.getProtocol().compareTo(b.getProtocol());
		return protocol != 0 ? protocol : Integer.compare(a.getLocalPort(), b.getLocalPort());
	}
}
