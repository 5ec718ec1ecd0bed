/*
 * Reads SIM operator codes and Wi-Fi or mobile connection state, and turns signal values and
 * states into display strings from app resources. System services come from ConnectivityServices
 * getters, and each result is checked for null, so a missing service gives zeros, false or a
 * fallback string. hasSim builds on getSimMccMnc, and isMobileConnected and isWifiConnected share
 * isNetworkConnected. The formatting methods read localized templates through the Context they are
 * given.
 */
package com.tm.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.evnedex.tmplus.R;
import com.tm.monitoring.CoreMediator;
import com.tm.network.NetworkTypes;
import com.tm.network.NetworkTypes.NetworkType;

public class DeviceInfo {

	public static String getCountryCode() { return com.tm.system.CountryCodes.getCountryCode(); }
    /**
     * A SIM counts as present when either code parsed to a positive number; when there is no
     * operator string, both stay 0 and this returns false.
     */
    public static boolean hasSim() {
        int mcc[] = getSimMccMnc();
        return mcc[0] != 0 || mcc[1] != 0;
    }

    public static int[] getSimMccMnc() {
        int mccmnc[] = new int[]{0, 0};
        try {
            int mcc = 0;
            int mnc = 0;
            TelephonyManager tm = ConnectivityServices.getTelephonyManager();
            if (tm != null) {
                String mccmncString = tm.getSimOperator();
                // The first three characters are the country code and the rest is the network
                // code, so "26201" gives {262, 1}. A three-character string makes substring(3)
                // empty, parseInt throws, and the exception is reported; the array is then still
                // {0, 0}, because both slots are written only after both parses succeed.
                if (mccmncString != null && mccmncString.length() >= 3) {
                    mcc = Integer.parseInt(mccmncString.substring(0, 3));
                    mnc = Integer.parseInt(mccmncString.substring(3));
                }
                // Non-positive parts are not stored, so 0 in either slot means unknown.
                if (mcc > 0) {
                    mccmnc[0] = mcc;
                }
                if (mnc > 0) {
                    mccmnc[1] = mnc;
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        return mccmnc;
    }

    /* Formats an IPv4 address held as an int with the lowest byte first. */
    public static String formatIp(int ip) {
        return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    @NonNull
    public static String formatSignalDbm(Context context, int value) {
        String result = null;
        // Readings above 0 or below -170 dBm are shown as the empty placeholder. The bounds are
        // inclusive, so 0 and -170 are still formatted.
        if (value > 0 || value < -170) {
            result = context.getString(R.string.device_empty_value);
        } else {
            result = String.format(context.getString(R.string.device_mobile_network_decibel_milliwatts_value), Integer.toString(value));
        }
        return result;
    }

    @NonNull
    public static String formatSignalRange(Context context, int lower, int upper) {
        String result = null;
        // One bound outside 0 to -170 is enough to show the placeholder for the whole range.
        if (lower > 0 || lower < -170 || upper > 0 || upper < -170) {
            result = context.getString(R.string.device_empty_value);
        } else {
            result = String.format(context.getString(R.string.device_mobile_network_decibel_milliwatts_range), Integer.toString(lower), Integer.toString(upper));
        }
        return result;
    }

    /** Returns a signal strength title depending on network type. */
    public static CharSequence getSignalTitle(final Context context, final int networkType) {
        final Resources r = context.getResources();
        final String networkTypeName = NetworkTypes.getTypeName(networkType);
        // LTE gets its own title, and the five 3G types listed below share a second title. Every
        // other code, including unknown ones, falls through to the GSM title. Each template is
        // filled with the type name.
        if (networkType == NetworkType.LTE.getValue()) {
            return String.format(r.getString(R.string.device_mobile_network_signal_strength_title_lte),
                    networkTypeName);
        } else if (networkType == NetworkType.UMTS.getValue() ||
                networkType == NetworkType.HSDPA.getValue() ||
                networkType == NetworkType.HSUPA.getValue() ||
                networkType == NetworkType.HSPA.getValue() ||
                networkType == NetworkType.HSPAP.getValue()) {
            return String.format(r.getString(R.string.device_mobile_network_signal_strength_title_utms),
                    networkTypeName);
        } else {
            return String.format(r.getString(R.string.device_mobile_network_signal_strength_title_gsm),
                    networkTypeName);
        }
    }

    public static String getWifiStatus(Context context) {
        WifiManager wifiManager = ConnectivityServices.getWifiManager();
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        DetailedState detailedState = wifiInfo != null ? WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState()) : null;
        // The order of checks matters: "disabled" wins over "not connected". A null wifiInfo
        // leaves detailedState null, which is not CONNECTED, so the result is "not found". With no
        // WifiManager, or with Wi-Fi connected, the no-data string is returned.
        if ((wifiManager != null) && !wifiManager.isWifiEnabled()) {
            return context.getResources().getString(R.string.device_wireless_network_is_disabled);
        } else if ((wifiManager != null) && (detailedState != DetailedState.CONNECTED)) {
            return context.getResources().getString(R.string.device_wireless_network_not_found);
        } else {
            return context.getResources().getString(R.string.device_wireless_network_no_data);
        }
    }

    public static boolean isMobileConnected() {
        return isNetworkConnected("mobile");
    }

    public static boolean isWifiConnected() {
        return isNetworkConnected("wifi");
    }

    private static boolean isNetworkConnected(final String typeName) {
        boolean bConnected = false;
        final ConnectivityManager cm = ConnectivityServices.getConnectivityManager();
        if (cm != null && typeName != null) {
            final NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
            if (allNetworkInfo == null) {
                return false;
            }
            for (final NetworkInfo info : allNetworkInfo) {
                // Type names are compared without regard to case. Any network of that type in a
                // state other than DISCONNECTED counts, so CONNECTING also returns true. The loop
                // stops at the first match.
                if (typeName.equalsIgnoreCase(info.getTypeName())) {
                    if (info.getDetailedState() != DetailedState.DISCONNECTED) {
                        bConnected = true;
                        break;
                    }
                }
            }
        }
        return bConnected;
    }
}
