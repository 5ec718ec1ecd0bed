/*
 * Base for router query results. It holds the raw response, device model and bitrates that
 * subclasses fill in through parse, plus the query type and the Wi-Fi info passed at construction.
 */
package com.tm.router.query;

import android.net.wifi.WifiInfo;

public class RouterQueryResult {

    public String response = "";

    String deviceModel = "";
    /**
     * Bitrates stay 0 when parsing finds no value.
     */
    long uplinkBitrate = 0;
    long downlinkBitrate = 0;
    QueryType queryType;
    private WifiInfo wifiInfo = null;

    RouterQueryResult(WifiInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
    }

    /**
     * This base version stores nothing and always reports failure; only a subclass override parses
     * anything.
     */
    public boolean parse(String s) {
        return false;
    }

    @Override
    public String toString() {
        return "STIADQueryResult{" +
                "deviceModel='" + deviceModel + '\'' +
                ", response='" + response + '\'' +
                ", uplinkBitrate=" + uplinkBitrate +
                ", downlinkBitrate=" + downlinkBitrate +
                ", queryType=" + queryType +
                ", wifiInfo=" + wifiInfo +
                '}';
    }

    /**
     * The type of the query
     */
    public enum QueryType {
        UPNP_QUERY, HTTP_QUERY
    }
}
