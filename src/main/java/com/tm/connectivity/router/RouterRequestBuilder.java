/*
 * Builds the text of two router queries: a plain status-page URL, and a complete raw HTTP/1.1 POST
 * carrying a UPnP SOAP GetCommonLinkProperties call, returned as one string for the caller to send
 * to the port that getUpnpPort gives.
 */
package com.tm.connectivity.router;

public class RouterRequestBuilder {

    public static String buildStatusUrl(String routerIp) {
        // routerIp goes in unchanged and no port is given, so the URL uses HTTP's default port 80.
        return "http://" + routerIp + "/iad_status.stm";
    }

    public static String buildUpnpRequest(String routerIp) {
        return buildSoapRequest(routerIp);
    }

    /**
     * Builds the full raw HTTP/1.1 request text for the UPnP GetCommonLinkProperties action on
     * port 49000.
     */
    private static String buildSoapRequest(String routerIp) {
        // Content-Length below is taken from this string's char count, which equals its byte count
        // only because the body is all ASCII; the trailing CRLF is counted.
        String soapBody = "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
                + "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body>"
                + "<u:GetCommonLinkProperties xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"/>"
                + "</s:Body>"
                + "</s:Envelope>\r\n";

        return "POST /igdupnp/control/WANCommonIFC1 HTTP/1.1\r\n"
                + "Host: " + routerIp + ":49000\r\n"
                + "Connection: close\r\n"
                + "Content-Length: " + soapBody.length() + "\r\n"
                + "SOAPAction: urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetCommonLinkProperties\r\n"
                + "Content-Type: text/xml; charset=\"utf-8\"\r\n"
                + "Accept: */*\r\n\r\n"
                + soapBody;
    }

    /**
     * Must match the port in the Host header above.
     */
    public static int getUpnpPort() {
        return 49000;
    }
}
