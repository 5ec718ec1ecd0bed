/*
 * Maps integer network type codes to NetworkType constants, display names and a coarse
 * 2G/3G/4G/Wi-Fi class, and reads the device's current type. The current type comes from the
 * subscription's network state, falling back to the active connection's subtype when that
 * connection is mobile. Any failure is reported to CoreMediator and yields 0 (UNKNOWN). Names and
 * classes come from one lazily built, synchronized map keyed by NetworkType, so lookups by int go
 * through fromValue first.
 */
package com.tm.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;

import java.util.HashMap;

public class NetworkTypes {

	/**
	 * Each constant carries its integer code. WIFI uses -1, which keeps it apart from the cellular
	 * codes 0 to 19.
	 */
	public enum NetworkType {
		UNKNOWN(0),
		GPRS(1),
		EDGE(2),
		UMTS(3),
		CDMA(4),
		EVDO_0(5),
		EVDO_A(6),
		RTT(7),
		HSDPA(8),
		HSUPA(9),
		HSPA(10),
		IDEN(11),
		EVDO_B(12),
		LTE(13),
		EHRPD(14),
		HSPAP(15),
		GSM(16),
		TD_SCDMA(17),
		IWLAN(18),
		LTE_CA(19),
		WIFI(-1);

		private final int value;

		NetworkType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Codes outside -1 to 19 fall back to UNKNOWN: for example, fromValue(42) returns UNKNOWN.
		 * Callers therefore always get a constant.
		 */
		public static NetworkType fromValue(int value) {
			switch (value) {
				case -1:
					return NetworkType.WIFI;
				case 0:
					return NetworkType.UNKNOWN;
				case 1:
					return NetworkType.GPRS;
				case 2:
					return NetworkType.EDGE;
				case 3:
					return NetworkType.UMTS;
				case 4:
					return NetworkType.CDMA;
				case 5:
					return NetworkType.EVDO_0;
				case 6:
					return NetworkType.EVDO_A;
				case 7:
					return NetworkType.RTT;
				case 8:
					return NetworkType.HSDPA;
				case 9:
					return NetworkType.HSUPA;
				case 10:
					return NetworkType.HSPA;
				case 11:
					return NetworkType.IDEN;
				case 12:
					return NetworkType.EVDO_B;
				case 13:
					return NetworkType.LTE;
				case 14:
					return NetworkType.EHRPD;
				case 15:
					return NetworkType.HSPAP;
				case 16:
					return NetworkType.GSM;
				case 17:
					return NetworkType.TD_SCDMA;
				case 18:
					return NetworkType.IWLAN;
				case 19:
					return NetworkType.LTE_CA;
				default:
					return NetworkType.UNKNOWN;
			}
		}
	}

	public enum NetworkFilter {
		MOBILE, WIFI, ALL
	}

	public enum NetworkClass {
		UNKNOWN, CLASS_2G, CLASS_3G, CLASS_4G, CLASS_WIFI
	}

	/**
	 * Built on first use by getTypeMap and not reassigned afterwards within this class.
	 */
	private static HashMap<NetworkType, NetworkTypeInfo> typeInfoMap;

	public static String getTypeName(final int type) {
		try {
			return getTypeName(NetworkType.fromValue(type));
		} catch (Exception e) {
			return "UNKNOWN";
		}
	}

	public static String getTypeName(final NetworkType type) {
		final HashMap<NetworkType, NetworkTypeInfo> tm = getTypeMap();

		// Example: getTypeName(15) resolves to HSPAP and returns the display name "HSPA+";
		// getTypeName(-1) returns "WIFI".
		if (tm.containsKey(type)) {
			return tm.get(type).getName();
		} else {
			return "UNKNOWN";
		}
	}

	public static int getCurrentType() {
		// 0 is UNKNOWN and is also what both helpers return when they find nothing, which is what
		// triggers the fallback.
		int type = 0;
		try {
			type = getCellularType();
			if (type == 0) {
				type = getActiveSubtype();
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
		return type;
	}

	public static int getCellularType() {
		try {
			final NetworkState subscriptionState = ServiceLocator.getSubscription();
			if (null != subscriptionState) {
				return subscriptionState.getNetworkType();
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
		return 0;
	}

	public static int getActiveSubtype() {
		try {
			final NetworkInfo network = ServiceLocator.getConnectivity().getNetworkInfo();
			// Only a mobile connection supplies a cellular subtype. Wi-Fi or no active network
			// leaves the result at 0.
			if (null != network && network.getType() == ConnectivityManager.TYPE_MOBILE) {
				return network.getSubtype();
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}

		return 0;
	}

	public static NetworkClass getNetworkClass(int type) {
		try {
			final HashMap<NetworkType, NetworkTypeInfo> tm = getTypeMap();
			final NetworkType typeEnum = NetworkType.fromValue(type);

			// Example: type 19 maps to LTE_CA and class CLASS_4G. An out-of-range value becomes
			// UNKNOWN, whose entry also yields NetworkClass.UNKNOWN.
			if (tm.containsKey(typeEnum)) {
				return tm.get(typeEnum).getNetworkClass();
			}
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}

		return NetworkClass.UNKNOWN;
	}

	/**
	 * Alias of getCurrentType.
	 */
	public static int getNetworkType() {
		return getCurrentType();
	}

	/**
	 * Alias of getNetworkClass.
	 */
	public static NetworkClass getNetworkGroup(int type) {
		return getNetworkClass(type);
	}

	/**
	 * Synchronized so that concurrent first calls build the map only once; after that, every call
	 * returns the same map.
	 */
	private static synchronized HashMap<NetworkType, NetworkTypeInfo> getTypeMap() {
		if (null == typeInfoMap) {
			initTypeMap();
		}

		return typeInfoMap;
	}

	private static synchronized void initTypeMap() {
		// Holds an entry for every NetworkType constant, each storing its code, display name and
		// class. IWLAN and LTE_CA count as 4G, and the CDMA family splits into 2G (CDMA, 1xRTT)
		// and 3G (the EvDo revisions, EHRPD).
		typeInfoMap = new HashMap<>(20);

		typeInfoMap.put(NetworkType.UNKNOWN,
			new NetworkTypeInfo(NetworkType.UNKNOWN.getValue(), "UNKNOWN", NetworkClass.UNKNOWN));
		typeInfoMap.put(NetworkType.GPRS,
			new NetworkTypeInfo(NetworkType.GPRS.getValue(), "GPRS", NetworkClass.CLASS_2G));
		typeInfoMap.put(NetworkType.EDGE,
			new NetworkTypeInfo(NetworkType.EDGE.getValue(), "EDGE", NetworkClass.CLASS_2G));
		typeInfoMap.put(NetworkType.UMTS,
			new NetworkTypeInfo(NetworkType.UMTS.getValue(), "UMTS", NetworkClass.CLASS_3G));
		typeInfoMap.put(NetworkType.HSDPA,
			new NetworkTypeInfo(NetworkType.HSDPA.getValue(), "HSDPA", NetworkClass.CLASS_3G));
		typeInfoMap.put(NetworkType.HSUPA,
			new NetworkTypeInfo(NetworkType.HSUPA.getValue(), "HSUPA", NetworkClass.CLASS_3G));
		typeInfoMap.put(NetworkType.HSPA,
			new NetworkTypeInfo(NetworkType.HSPA.getValue(), "HSPA", NetworkClass.CLASS_3G));
		typeInfoMap.put(NetworkType.HSPAP,
			new NetworkTypeInfo(NetworkType.HSPAP.getValue(), "HSPA+", NetworkClass.CLASS_3G));
		typeInfoMap.put(NetworkType.IDEN,
			new NetworkTypeInfo(NetworkType.IDEN.getValue(), "IDEN", NetworkClass.CLASS_2G));
		typeInfoMap.put(NetworkType.CDMA,
			new NetworkTypeInfo(NetworkType.CDMA.getValue(), "CDMA", NetworkClass.CLASS_2G));
		typeInfoMap.put(NetworkType.EVDO_0,
			new NetworkTypeInfo(NetworkType.EVDO_0.getValue(), "CDMA - EvDo rev. 0", NetworkClass.CLASS_3G));
		typeInfoMap.put(NetworkType.EVDO_A,
			new NetworkTypeInfo(NetworkType.EVDO_A.getValue(), "CDMA - EvDo rev. A", NetworkClass.CLASS_3G));
		typeInfoMap.put(NetworkType.EVDO_B,
			new NetworkTypeInfo(NetworkType.EVDO_B.getValue(), "CDMA - EvDo rev. B", NetworkClass.CLASS_3G));
		typeInfoMap.put(NetworkType.RTT,
			new NetworkTypeInfo(NetworkType.RTT.getValue(), "CDMA - 1xRTT", NetworkClass.CLASS_2G));
		typeInfoMap.put(NetworkType.EHRPD,
			new NetworkTypeInfo(NetworkType.EHRPD.getValue(), "EHRPD", NetworkClass.CLASS_3G));
		typeInfoMap.put(NetworkType.LTE,
			new NetworkTypeInfo(NetworkType.LTE.getValue(), "LTE", NetworkClass.CLASS_4G));
		typeInfoMap.put(NetworkType.GSM,
			new NetworkTypeInfo(NetworkType.GSM.getValue(), "GSM", NetworkClass.CLASS_2G));
		typeInfoMap.put(NetworkType.TD_SCDMA,
			new NetworkTypeInfo(NetworkType.TD_SCDMA.getValue(), "TD_SCDMA", NetworkClass.CLASS_3G));
		typeInfoMap.put(NetworkType.IWLAN,
			new NetworkTypeInfo(NetworkType.IWLAN.getValue(), "IWLAN", NetworkClass.CLASS_4G));
		typeInfoMap.put(NetworkType.LTE_CA,
			new NetworkTypeInfo(NetworkType.LTE_CA.getValue(), "LTE_CA", NetworkClass.CLASS_4G));
		typeInfoMap.put(NetworkType.WIFI,
			new NetworkTypeInfo(NetworkType.WIFI.getValue(), "WIFI", NetworkClass.CLASS_WIFI));
	}

}
