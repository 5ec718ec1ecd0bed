/*
 * Local stand-in for the host location service (not part of the app), used by LocalTestServer:
 *   POST /hostinfo   body "ip=<addresses, comma separated>&p=<properties, comma separated>"
 *        a JSON array with an object per address it knows, holding those of the asked properties
 *        it has: ip, cc (country code), cn (country), rc (region code), r (region), c (city),
 *        lat, lon; addresses it does not know are left out
 * The hosts and their places are added with addHost (a real service looks them up in its own
 * address database).
 */
package stubs.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HostLocator {

    private final Map<String, Map<String, String>> hosts = new HashMap<>();

    /** A host at its place: address, country code and name, region code and name, city, position. */
    public synchronized void addHost(String ip, String countryCode, String country, String regionCode, String region,
            String city, double lat, double lon) {
        Map<String, String> host = new LinkedHashMap<>();
        host.put("ip", quote(ip));
        host.put("cc", quote(countryCode));
        host.put("cn", quote(country));
        host.put("rc", quote(regionCode));
        host.put("r", quote(region));
        host.put("c", quote(city));
        host.put("lat", String.format(Locale.US, "%.6f", lat));
        host.put("lon", String.format(Locale.US, "%.6f", lon));
        hosts.put(ip, host);
    }

    synchronized byte[] locate(byte[] body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        List<String> properties = Arrays.asList(params.getOrDefault("p", "").split(","));
        StringBuilder json = new StringBuilder("[");
        for (String ip : params.getOrDefault("ip", "").split(",")) {
            Map<String, String> host = hosts.get(ip);
            if (host == null)
                continue;
            if (json.length() > 1)
                json.append(',');
            json.append('{');
            for (Map.Entry<String, String> property : host.entrySet()) {
                if (properties.contains(property.getKey())) {
                    if (json.charAt(json.length() - 1) != '{')
                        json.append(',');
                    json.append('"').append(property.getKey()).append("\":").append(property.getValue());
                }
            }
            json.append('}');
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
