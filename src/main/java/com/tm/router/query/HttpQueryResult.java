/*
 * Parses an HTTP status page from a router into the fields shared through RouterQueryResult. parse
 * keeps the raw text in response, then for each of three labels takes the trimmed text between the
 * label and the next "</p>" after it: the hardware version goes into deviceModel, and upstream and
 * downstream bandwidth into the bitrates. It returns true when at least one label is present. Any
 * exception is reported and makes it return false, but fields set before the failure keep their
 * values.
 */
package com.tm.router.query;

import android.net.wifi.WifiInfo;

import com.tm.monitoring.CoreMediator;

public class HttpQueryResult extends RouterQueryResult {

    public HttpQueryResult(WifiInfo wifiInfo) {
        super(wifiInfo);
        this.queryType = QueryType.HTTP_QUERY;
    }

    @Override
    public boolean parse(String h) {
        this.response = h;
        boolean result = false;

        try {
            if ((h != null) && (h.length() > 0)) {

                String search1 = "IAD.1.EasyBox.1.HardwareVersion:";
                String search2 = "</p>";

                int idx1 = h.indexOf(search1);
                // When the label is absent idx1 is -1, and indexOf from -1 searches from the
                // start, so idx2 can still be found; only the idx1 >= 0 test below keeps the field
                // from being set.
                int idx2 = h.indexOf(search2, idx1);

                result |= idx1 >= 0;

                if ((idx2 > idx1) && (idx1 >= 0)) {
                    deviceModel = h.substring(idx1 + search1.length(), idx2).trim();
                }

                // read uplink bandwidth
                search1 = "IAD.1.DSLBandwidth.1.UpStream:";
                idx1 = h.indexOf(search1);
                idx2 = h.indexOf(search2, idx1);

                result |= idx1 >= 0;

                if ((idx2 > idx1) && (idx1 >= 0)) {
                    // The page value is multiplied by 1000, so "512" becomes 512000; text that is
                    // not a number throws NumberFormatException into the catch.
                    uplinkBitrate = Long.parseLong(h.substring(idx1 + search1.length(), idx2)
                            .trim()) * 1000;
                }

                // read downlink bandwidth
                search1 = "IAD.1.DSLBandwidth.1.DownStream:";
                idx1 = h.indexOf(search1);
                idx2 = h.indexOf(search2, idx1);

                result |= idx1 >= 0;

                if ((idx2 > idx1) && (idx1 >= 0)) {
                    downlinkBitrate = Long.parseLong(h.substring(idx1 + search1.length(), idx2)
                            .trim()) * 1000;
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
            result = false;
        }

        return result;
    }
}
