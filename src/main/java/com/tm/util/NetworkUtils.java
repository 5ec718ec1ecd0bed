package com.tm.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tm.monitoring.CoreMediator;
import com.tm.system.ConnectivityUtil;

/**
 * The middle generation's network queries.
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	public static boolean isMobileConnected() {
		return ConnectivityUtil.isMobileConnected();
	}

	/**
	 * An incident report reaches the server only over a data connection.
	 */
	public static boolean isReportAllowed() {
		return ConnectivityUtil.isDataConnected();
	}

	/**
	 * MCC and MNC of the network the phone is on, empty when unknown.
	 */
	public static String getNetworkOperator(Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String operator = tm != null ? tm.getNetworkOperator() : null;
		return operator != null ? operator : "";
	}

	/**
	 * The name of the operator with this MCC and MNC: that of the current network when the code is
	 * its own, else the code.
	 */
	public static String getOperatorName(String operator) {
		final Context context = CoreMediator.getContext();
		if (context != null && operator != null && operator.equals(getNetworkOperator(context))) {
			final String name = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
					.getNetworkOperatorName();
			if (name != null && name.length() > 0) {
				return name;
			}
		}
		return operator;
	}
}
