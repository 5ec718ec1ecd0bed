/*
 * Wi-Fi helpers: WifiManager access through ConnectivityServices, filtering and masking of network
 * names against the client configuration, and conversion of a frequency in MHz to a channel
 * number.
 */
package com.tm.wifi;

import android.net.wifi.WifiManager;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.util.ConnectivityServices;

public class WifiUtils {

    public static WifiManager getWifiManager() {
        return ConnectivityServices.getWifiManager();
    }

    /**
     * Only SSIDs listed in the configured filter are kept; a kept SSID is
     * replaced by the configured mask if one is set.
     */
    public static String resolveSsid(final String ssid) {

        // Null or empty input returns the empty string without consulting the configuration.
        String resultSsid = "";

        if (ssid != null && ssid.length() >= 1) {

            resultSsid = stripQuotes(ssid);

            CoreConfig clientConfig = CoreMediator.getClientConfig();

            final String[] ssidFilter = clientConfig.getWifiSsidFilter();
            boolean found = false;
            // A null or empty filter keeps nothing, so every SSID then resolves to the empty
            // string.
            if (ssidFilter != null && ssidFilter.length > 0) {
                for (String current : ssidFilter) {
                    if (current.equals(resultSsid)) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                resultSsid = "";
            }

            final String ssidMask = clientConfig.getWifiSsidMask();
            // The mask replaces only an SSID that survived the filter, so a rejected name stays
            // empty rather than becoming the mask.
            if (ssidMask != null && ssidMask.length() > 0 && resultSsid.length() > 0) {
                resultSsid = ssidMask;
            }
        }

        return resultSsid;
    }

    private static String stripQuotes(final String ssid) {
        String result = ssid;
        // Removes at most one leading and one trailing double quote, each checked on its own; a
        // lone quote character becomes empty.
        if (result.startsWith("\"")) {
            result = result.substring(1, result.length());
        }
        if (result.endsWith("\"")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;

    }


    /**
     * Converts Wifi frequency to channel
     *
     * @param frequency Wifi frequency
     * @return channel, or -1 for frequencies outside the known bands
     */
    public static int frequencyToChannel(int frequency) {
        // Starts at -1, which is returned for frequencies outside both ranges. In the 5 GHz range,
        // 5180 gives 10 / 5 + 34 = 36 and 5825 gives 655 / 5 + 34 = 165.
        int channel = -1;
        //2.4 GHz
        if (frequency >= 2412 && frequency <= 2484) {
            // For example, 2437 gives 25 / 5 + 1 = 6. 2484 is special-cased as 14 because it does
            // not follow the 5 MHz step, and integer division truncates frequencies that fall
            // between channel centres.
            channel = frequency == 2484 ? 14 : (frequency - 2412) / 5 + 1;
        } else if (frequency >= 5170 && frequency <= 5825) {
            // 5 GHz
            channel = (frequency - 5170) / 5 + 34;
        }
        return channel;
    }
}
