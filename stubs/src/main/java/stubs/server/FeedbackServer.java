/*
 * Local stand-in for the feedback side of the measurement server (not part of the app), used by
 * LocalTestServer. It keeps what devices report and answers from it for the location asked about:
 *   GET  .../Services/Incidents/i2?<16 checksum chars><Base64 "lat=..;lon=..;cc=..;">
 *        incidents within 5 km, one entry per type, operator and 0.01-degree bin
 *   POST .../Services/Feedback/a   body Base64 "c=..&k=..&t=a&lat=..&lon=.."
 *        network quality within 2 km: weight (count) and mean per kind (cov, sig, data, voice)
 *   GET  /mobile_clients/configs/etc/heatmap...   config naming the heatmap page of this server
 *   GET  /heatmap/index.html?<URL-safe Base64 "legendoff=0&lat=..&lon=..">   the heatmap
 *   POST .../PostPlain   a report: its plain envelope (report type) is kept, the body is encrypted
 *        with the maker's key and stays unread
 * Incidents and quality observations of other devices are added with addIncident and
 * addObservation (a real server takes them from the reports it decrypts).
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedbackServer {

    /** Report type code of incident reports in the envelope (tag 10). */
    public static final int REPORT_INCIDENTS = 4;

    private static final double INCIDENT_RADIUS_M = 5000;
    private static final double QUALITY_RADIUS_M = 2000;
    /** An incident stays open this long after its last report, as on the device. */
    private static final long OPEN_MS = 24L * 60 * 60 * 1000;

    private static final class Incident {
        double lat, lon;
        int type;
        String provider;
        long time;
    }

    private static final class Observation {
        double lat, lon;
        String kind;
        double value;
    }

    private final List<Incident> incidents = new ArrayList<>();
    private final List<Observation> observations = new ArrayList<>();
    private final Map<Integer, Integer> reportsByType = new HashMap<>();

    /** An incident another device reported: type 0 no coverage, 1 no call, 2 bad voice, 3 no data. */
    public synchronized void addIncident(double lat, double lon, int type, String provider, long time) {
        Incident incident = new Incident();
        incident.lat = lat;
        incident.lon = lon;
        incident.type = type;
        incident.provider = provider;
        incident.time = time;
        incidents.add(incident);
    }

    /**
     * A quality observation another device reported: kind "cov" (1 = no coverage), "data" (1 = no
     * data connection), "voice" (1 = bad voice) or "sig" (signal quality in percent).
     */
    public synchronized void addObservation(double lat, double lon, String kind, double value) {
        Observation observation = new Observation();
        observation.lat = lat;
        observation.lon = lon;
        observation.kind = kind;
        observation.value = value;
        observations.add(observation);
    }

    /** Reports received with this report type in their envelope. */
    public synchronized int getReports(int reportType) {
        Integer count = reportsByType.get(reportType);
        return count == null ? 0 : count;
    }

    /** i2: the raw query is a 16-character checksum and the Base64 of "key=value;" pairs. */
    synchronized byte[] incidents(String rawQuery) {
        Map<String, String> params = parse(decode(rawQuery == null || rawQuery.length() < 16 ? "" : rawQuery.substring(16), false), ";");
        double lat = number(params.get("lat")), lon = number(params.get("lon"));
        long now = System.currentTimeMillis();
        Map<String, List<Incident>> groups = new LinkedHashMap<>();
        for (Incident incident : incidents) {
            if (distance(lat, lon, incident.lat, incident.lon) <= INCIDENT_RADIUS_M) {
                String key = incident.type + "|" + incident.provider + "|" + bin(incident.lat) + "|" + bin(incident.lon);
                if (!groups.containsKey(key))
                    groups.put(key, new ArrayList<Incident>());
                groups.get(key).add(incident);
            }
        }
        StringBuilder json = new StringBuilder("{\"incidents\":[");
        for (List<Incident> group : groups.values()) {
            Incident first = group.get(0);
            double sumLat = 0, sumLon = 0;
            long begin = Long.MAX_VALUE, last = 0;
            for (Incident incident : group) {
                sumLat += incident.lat;
                sumLon += incident.lon;
                begin = Math.min(begin, incident.time);
                last = Math.max(last, incident.time);
            }
            if (json.charAt(json.length() - 1) == '}')
                json.append(',');
            json.append(String.format(Locale.US, "{\"lat\":%.6f,\"lng\":%.6f,\"type\":%d,\"provider\":\"%s\","
                            + "\"begin\":%d,\"last\":%d,\"count\":%d,\"active\":%d,\"binLat\":%.2f,\"binLng\":%.2f}",
                    sumLat / group.size(), sumLon / group.size(), first.type, first.provider, begin, last,
                    group.size(), now - last < OPEN_MS ? 1 : 0, bin(first.lat), bin(first.lon)));
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** a: the body is the Base64 of "key=value&" pairs; without a location the whole store counts. */
    synchronized byte[] quality(byte[] body) {
        Map<String, String> params = parse(decode(new String(body, StandardCharsets.US_ASCII), false), "&");
        boolean located = params.containsKey("lat") && params.containsKey("lon");
        double lat = number(params.get("lat")), lon = number(params.get("lon"));
        StringBuilder json = new StringBuilder("{\"qos\":[");
        for (String kind : new String[] {"cov", "sig", "data", "voice"}) {
            int weight = 0;
            double sum = 0;
            for (Observation observation : observations) {
                if (observation.kind.equals(kind)
                        && (!located || distance(lat, lon, observation.lat, observation.lon) <= QUALITY_RADIUS_M)) {
                    weight++;
                    sum += observation.value;
                }
            }
            if (weight > 0) {
                if (json.charAt(json.length() - 1) == '}')
                    json.append(',');
                json.append(String.format(Locale.US, "{\"t\":\"%s\",\"w\":%d,\"m\":%.4f}", kind, weight, sum / weight));
            }
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Config of the coverage map: one heatmap page for every area code. */
    String heatmapConfigJson(String baseUrl) {
        return "{\"heatmap_url\":[\"00065535;" + baseUrl + "/heatmap/index.html;all areas\"]}";
    }

    /**
     * The heatmap: 5 x 5 cells of 0.01 degrees around the location asked about, each coloured by
     * the share of observations with coverage (green all, red none) and showing its incidents.
     */
    synchronized byte[] heatmap(String rawQuery) {
        Map<String, String> params = parse(decode(rawQuery == null ? "" : rawQuery, true), "&");
        double lat = bin(number(params.get("lat"))), lon = bin(number(params.get("lon")));
        StringBuilder html = new StringBuilder("<html><head><title>Coverage</title></head><body><table>");
        for (int row = 2; row >= -2; row--) {
            html.append("<tr>");
            for (int col = -2; col <= 2; col++) {
                double cellLat = lat + row * 0.01, cellLon = lon + col * 0.01;
                int count = 0, covered = 0, reported = 0;
                for (Observation observation : observations) {
                    if (observation.kind.equals("cov") && bin(observation.lat) == bin(cellLat) && bin(observation.lon) == bin(cellLon)) {
                        count++;
                        covered += observation.value < 0.5 ? 1 : 0;
                    }
                }
                for (Incident incident : incidents) {
                    if (bin(incident.lat) == bin(cellLat) && bin(incident.lon) == bin(cellLon))
                        reported++;
                }
                String colour = count == 0 ? "#dddddd" : String.format("#%02x%02x40", 255 * (count - covered) / count, 255 * covered / count);
                html.append(String.format(Locale.US, "<td style=\"background:%s;width:60px;height:60px\">%s%s</td>", colour,
                        count == 0 ? "" : (100 * covered / count) + "%", reported == 0 ? "" : " !" + reported));
            }
            html.append("</tr>");
        }
        return html.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A report: "payload=" + header (16) + body length in bytes (4 hex) + TLV body scrambled with
     * the CRC-64 that follows it (16 hex) + Base64 of the message. Only the report type (tag 10)
     * is read. The answer accepts it.
     */
    synchronized byte[] report(byte[] body) {
        String payload = new String(body, StandardCharsets.US_ASCII);
        int start = payload.indexOf("payload=") + "payload=".length() + 16;
        try {
            int length = Integer.parseInt(payload.substring(start, start + 4), 16) * 2;
            String scrambled = payload.substring(start + 4, start + 4 + length);
            long crc = Long.parseUnsignedLong(payload.substring(start + 4 + length, start + 4 + length + 16), 16);
            byte[] tlv = unscramble(scrambled, crc);
            if (tlv.length >= 3 && tlv[0] == 0x10) {
                reportsByType.merge(tlv[2] & 0xff, 1, Integer::sum);
            }
        } catch (RuntimeException e) {
            // not a report in this form: accepted and not counted
        }
        return ("{\"status\":100,\"length\":" + body.length + "}").getBytes(StandardCharsets.US_ASCII);
    }

    /** XOR with the key stream of a CRC-64 register (polynomial 0x42F0E1EBA9EA3693) seeded with the CRC. */
    private static byte[] unscramble(String hex, long seed) {
        byte[] data = new byte[hex.length() / 2];
        long register = seed;
        for (int i = 0; i < data.length; i++) {
            int key = 0;
            for (int bit = 0; bit < 8; bit++) {
                boolean top = register < 0;
                key = (key << 1) | (top ? 1 : 0);
                register <<= 1;
                if (top)
                    register ^= 0x42F0E1EBA9EA3693L;
            }
            data[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ key);
        }
        return data;
    }

    private static String decode(String base64, boolean urlSafe) {
        String clean = base64.replace("%0A", "").replace("%3D", "=").trim();
        try {
            return new String((urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(clean), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static Map<String, String> parse(String text, String separator) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return params;
    }

    private static double number(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double bin(double degrees) {
        return Math.round(degrees * 100) / 100.0;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
