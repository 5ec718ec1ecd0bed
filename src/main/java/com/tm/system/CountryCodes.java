package com.tm.system;

import android.location.Location;
import android.location.LocationManager;

import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;

/**
 * Country of the current network and helpers to judge location fixes.
 */
public class CountryCodes {

	/**
	 * A fix at least this much newer than another is preferred regardless of accuracy.
	 */
	private static final long SIGNIFICANT_AGE_MS = 2 * 60 * 1000;

	/**
	 * ISO country code of the registered network, null when unknown.
	 */
	public static String getCountryCode() {
		try {
			NetworkState state = ServiceLocator.getSubscription();
			String countryCode = state != null ? state.getCountryCode() : null;
			return countryCode != null && countryCode.length() > 0 ? countryCode : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Providers whose fixes carry own coordinates: GPS and network.
	 */
	public static boolean isSupportedProvider(String provider) {
		return LocationManager.GPS_PROVIDER.equals(provider)
				|| LocationManager.NETWORK_PROVIDER.equals(provider);
	}

	/**
	 * True when the candidate fix should replace the current one: it is much newer, or not much
	 * older and at least as accurate.
	 */
	public static boolean isBetterLocation(Location candidate, Location current) {
		if (candidate == null) {
			return false;
		}
		if (current == null) {
			return true;
		}

		long timeDelta = candidate.getTime() - current.getTime();
		if (timeDelta > SIGNIFICANT_AGE_MS) {
			return true;
		}
		if (timeDelta < -SIGNIFICANT_AGE_MS) {
			return false;
		}

		float accuracyDelta = candidate.getAccuracy() - current.getAccuracy();
		if (accuracyDelta < 0) {
			return true;
		}
		return timeDelta > 0 && accuracyDelta == 0;
	}

	/**
	 * Age of the fix in seconds.
	 */
	public static long getLocationAge(Location location) {
		return (SystemInfo.getCurrentTimestamp() - location.getTime()) / 1000;
	}
}
