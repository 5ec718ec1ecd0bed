package com.tm.speedtest;

import com.tm.connectivity.router.RouterRegistry;

/**
 * Decides whether the Wi-Fi router may be asked over UPnP: only one that is not yet known as a
 * router of another kind.
 */
public final class UPnPQuery {

	private UPnPQuery() {
	}

	public static boolean isQueryEnabled(String bssid) {
		RouterRegistry.RouterType type = RouterRegistry.getInstance().getRouterType(bssid);
		return type == RouterRegistry.RouterType.UNKNOWN || type == RouterRegistry.RouterType.FRITZBOX;
	}
}
