/*
 * Lazily looks up and caches the connectivity, telephony and Wi-Fi system services from the
 * application context that AbstractTMApp holds, so callers such as NetworkFeedback share one
 * instance of each. Each getter returns null while that context is unavailable, and a later call
 * tries the lookup again.
 */
package com.tm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.tm.AbstractTMApp;

public class ConnectivityServices {

  /**
   * Set after the first successful lookup; until the app context exists it stays null and is
   * looked up again on the next call.
   */
  private static TelephonyManager telephonyManager;
  private static ConnectivityManager connectivityManager;
  private static WifiManager wifiManager;

  public static ConnectivityManager getConnectivityManager() {
    if (connectivityManager == null) {
      Context context = AbstractTMApp.getAppContext();
      if (context != null) {
        connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
      }
    }
    return connectivityManager;
  }

  public static TelephonyManager getTelephonyManager() {
    if (telephonyManager == null) {
      Context context = AbstractTMApp.getAppContext();
      if (context != null) {
        telephonyManager = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
      }
    }
    return telephonyManager;
  }

  public static WifiManager getWifiManager() {
    if (wifiManager == null) {
      Context context = AbstractTMApp.getAppContext();
      if (context != null) {
        wifiManager = (WifiManager) context
            .getSystemService(Context.WIFI_SERVICE);
      }
    }
    return wifiManager;
  }
}
