/*
 * Parses a router's UPnP reply into a server header, device model, error code and description, WAN
 * access type, layer 1 bitrates and physical link status. parse keeps the raw text in response,
 * then for each field takes the trimmed text between a start marker and the first end marker after
 * it, and leaves the default when either marker is missing. It returns true when any start marker
 * is found. An exception, such as a non-numeric value, is reported and yields false, while fields
 * already set keep their values.
 */
package com.tm.router.query;

import android.net.wifi.WifiInfo;

import com.tm.monitoring.CoreMediator;

public class UpnpQueryResult extends RouterQueryResult {

    private String accessType = "";
    private String linkStatus = "";
    private String serverHeader = "";
    private int errorCode = -1;
    private String errorDescription = "";
    /**
     * Evaluated once, when the object is built, from the initial -1, so it starts false and
     * changes only when parse reads an error code.
     */
    private boolean hasErrorCode = (errorCode != -1);

    public UpnpQueryResult(WifiInfo wifiInfo) {
        super(wifiInfo);
        this.queryType = QueryType.UPNP_QUERY;
    }

    @Override
    public boolean parse(String h) {
        boolean result = false;

        this.response = h;

        try {

            if ((h != null) && (h.length() > 0)) {

                String search1 = "SERVER:";
                String search2 = "CONNECTION";

                int idx1 = h.indexOf(search1);
                // A missing marker gives idx1 of -1, and indexOf from -1 searches the whole text,
                // so only the idx1 >= 0 test below rejects the field.
                int idx2 = h.indexOf(search2, idx1);

                if ((idx2 > idx1) && (idx1 >= 0)) {
                    serverHeader = h.substring(idx1 + search1.length(), idx2).trim();
                }

                result = idx1 >= 0;

                // The model is the text between "UPnP/1.0" and the next "CONNECTION", because
                // search2 still holds the header step's end marker.
                search1 = "UPnP/1.0";

                idx1 = h.indexOf(search1);
                idx2 = h.indexOf(search2, idx1);

                if ((idx2 > idx1) && (idx1 >= 0)) {
                    deviceModel = h.substring(idx1 + search1.length(), idx2).trim();
                }

                result = result || idx1 >= 0;

                // read error code
                search1 = "<errorCode>";
                search2 = "</errorCode>";
                idx1 = h.indexOf(search1);
                idx2 = h.indexOf(search2, idx1);

                if ((idx2 > idx1) && (idx1 >= 0)) {
                    errorCode = Integer.parseInt(h.substring(idx1 + search1.length(), idx2)
                            .trim());
                    // For example, <errorCode>401</errorCode> sets errorCode to 401 and
                    // hasErrorCode to true, while a negative code leaves hasErrorCode false.
                    hasErrorCode = errorCode >= 0;
                }

                result = result || idx1 >= 0;

                // read error description
                search1 = "<errorDescription>";
                search2 = "</errorDescription>";
                idx1 = h.indexOf(search1);
                idx2 = h.indexOf(search2, idx1);

                if ((idx2 > idx1) && (idx1 >= 0)) {
                    errorDescription = h.substring(idx1 + search1.length(), idx2).trim();
                }

                result = result || idx1 >= 0;

                // read connection type
                search1 = "<NewWANAccessType>";
                search2 = "</NewWANAccessType>";
                idx1 = h.indexOf(search1);
                idx2 = h.indexOf(search2, idx1);

                if ((idx2 > idx1) && (idx1 >= 0)) {
                    accessType = h.substring(idx1 + search1.length(), idx2).trim();
                }

                result = result || idx1 >= 0;

                // read uplink bandwidth
                search1 = "<NewLayer1UpstreamMaxBitRate>";
                search2 = "</NewLayer1UpstreamMaxBitRate>";
                idx1 = h.indexOf(search1);
                idx2 = h.indexOf(search2, idx1);

                if ((idx2 > idx1) && (idx1 >= 0)) {
                    // The value is kept as read, with no scaling, unlike the HTTP parser's
                    // multiplication by 1000.
                    uplinkBitrate = Long.parseLong(h.substring(idx1 + search1.length(), idx2)
                            .trim());
                }

                result = result || idx1 >= 0;

                // read downlink bandwidth
                search1 = "<NewLayer1DownstreamMaxBitRate>";
                search2 = "</NewLayer1DownstreamMaxBitRate>";
                idx1 = h.indexOf(search1);
                idx2 = h.indexOf(search2, idx1);

                if ((idx2 > idx1) && (idx1 >= 0)) {
                    downlinkBitrate = Long.parseLong(h.substring(idx1 + search1.length(), idx2)
                            .trim());
                }

                result = result || idx1 >= 0;

                // read link state
                search1 = "<NewPhysicalLinkStatus>";
                search2 = "</NewPhysicalLinkStatus>";
                idx1 = h.indexOf(search1);
                idx2 = h.indexOf(search2, idx1);

                if ((idx2 > idx1) && (idx1 >= 0)) {
                    linkStatus = h.substring(idx1 + search1.length(), idx2).trim();
                }

                result = result || idx1 >= 0;
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
            result = false;
        }

        return result;
    }
}
