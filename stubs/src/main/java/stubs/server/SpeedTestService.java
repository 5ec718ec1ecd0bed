/*
 * Speed test side of the local stand-in server (not part of the app), used by LocalTestServer.
 * It streams the download files and takes the uploads at a set rate per connection, as a link of
 * that capacity would, and measures each transfer and the HTTP ping requests itself. When a test
 * asks for its location rating (the "s2" request with lat/lon), the transfers since the previous
 * rating become one result at that place. The rating answers with the best values of the results
 * near that place, and the nearby request ("sr2") lists those results with their averages as
 * thresholds. The requests do not tell Wi-Fi from mobile tests, so both kinds get the same values.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SpeedTestService {

    /** Bytes per second of one download or upload connection (32 Mbit/s). */
    static final int BYTES_PER_SECOND = 4 * 1024 * 1024;

    /** Results within this distance of the asked place count as near. */
    private static final double NEAR_KM = 25;

    /** One finished test as the server saw it. */
    static final class Result {
        double lat;
        double lon;
        String country;
        int downloadKbps;
        int uploadKbps;
        int pingMs;
    }

    private final List<Result> results = new ArrayList<>();
    private long downloadedBytes;

    // transfers since the last rating request
    private long downloadBytes;
    private long downloadStart;
    private long downloadEnd;
    private long uploadBytes;
    private long uploadStart;
    private long uploadEnd;
    private long lastPing;
    private int bestPingGap;

    /** Bytes of all downloads sent. */
    synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    /** Sends size bytes at BYTES_PER_SECOND and counts what the client took. */
    void sendDownload(HttpExchange exchange, long size) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, size);
        byte[] chunk = new byte[16384];
        for (int i = 0; i < chunk.length; i++)
            chunk[i] = (byte) (i * 31);
        long start = System.currentTimeMillis();
        long sent = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            while (sent < size) {
                int n = (int) Math.min(chunk.length, size - sent);
                out.write(chunk, 0, n);
                sent += n;
                pace(start, sent);
            }
        } catch (IOException e) {
            // the client stops reading when its measurement ends
        } finally {
            addDownload(start, System.currentTimeMillis(), sent);
        }
    }

    /** Reads the upload body at BYTES_PER_SECOND. */
    long receiveUpload(InputStream in) throws IOException {
        byte[] buffer = new byte[16384];
        long start = System.currentTimeMillis();
        long total = 0;
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                total += n;
                pace(start, total);
            }
        } finally {
            addUpload(start, System.currentTimeMillis(), total);
        }
        return total;
    }

    private static void pace(long start, long bytes) {
        long wait = start + bytes * 1000 / BYTES_PER_SECOND - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private synchronized void addDownload(long start, long end, long bytes) {
        downloadStart = downloadBytes == 0 ? start : Math.min(downloadStart, start);
        downloadEnd = Math.max(downloadEnd, end);
        downloadBytes += bytes;
        downloadedBytes += bytes;
    }

    private synchronized void addUpload(long start, long end, long bytes) {
        uploadStart = uploadBytes == 0 ? start : Math.min(uploadStart, start);
        uploadEnd = Math.max(uploadEnd, end);
        uploadBytes += bytes;
    }

    /** The HTTP ping sends its requests one after the other: the shortest gap is one round. */
    synchronized void onPing() {
        long now = System.currentTimeMillis();
        if (lastPing > 0 && now - lastPing < 2000) {
            int gap = (int) Math.max(1, now - lastPing);
            bestPingGap = bestPingGap == 0 ? gap : Math.min(bestPingGap, gap);
        }
        lastPing = now;
    }

    private static int kbps(long bytes, long start, long end) {
        return end > start ? (int) (bytes * 8 / (end - start)) : 0;
    }

    /**
     * The location rating: the transfers since the last one become a result at the asked place;
     * each kind is answered with the best value near it.
     */
    synchronized String rating(String rawQuery) {
        Map<String, String> params = decodeParams(rawQuery);
        double lat = parse(params.get("lat"));
        double lon = parse(params.get("lon"));
        if (downloadBytes > 0 || uploadBytes > 0 || bestPingGap > 0) {
            Result result = new Result();
            result.lat = lat;
            result.lon = lon;
            result.country = params.containsKey("cc") ? params.get("cc").trim() : "";
            result.downloadKbps = kbps(downloadBytes, downloadStart, downloadEnd);
            result.uploadKbps = kbps(uploadBytes, uploadStart, uploadEnd);
            result.pingMs = bestPingGap;
            results.add(result);
        }
        downloadBytes = 0;
        uploadBytes = 0;
        downloadEnd = 0;
        uploadEnd = 0;
        bestPingGap = 0;
        lastPing = 0;

        List<Result> near = near(lat, lon);
        StringBuilder json = new StringBuilder("{\"res\":").append(near.size()).append(",\"fbk\":[");
        json.append(feedback("d", near)).append(',').append(feedback("u", near)).append(',').append(feedback("p", near));
        return json.append("]}").toString();
    }

    private static String feedback(String type, List<Result> near) {
        int best = 0;
        for (Result r : near) {
            int value = value(type, r);
            if ("p".equals(type))
                best = value > 0 && (best == 0 || value < best) ? value : best;
            else
                best = Math.max(best, value);
        }
        return "{\"t\":\"" + type + "\",\"w\":" + best + ",\"m\":" + best + "}";
    }

    private static int value(String type, Result r) {
        return "d".equals(type) ? r.downloadKbps : "u".equals(type) ? r.uploadKbps : r.pingMs;
    }

    /**
     * The results near the asked place ("fbk", with the country of the test as operator), and
     * their averages as thresholds.
     */
    synchronized String nearby(String rawQuery) {
        Map<String, String> params = decodeParams(rawQuery);
        List<Result> near = near(parse(params.get("lat")), parse(params.get("lon")));
        StringBuilder json = new StringBuilder("{");
        for (String suffix : new String[] { "", "-wifi" }) {
            json.append("\"td").append(suffix).append("\":").append(average("d", near)).append(',');
            json.append("\"tu").append(suffix).append("\":").append(average("u", near)).append(',');
            json.append("\"tp").append(suffix).append("\":").append(average("p", near)).append(',');
        }
        json.append("\"fbk\":[");
        for (int i = 0; i < near.size(); i++) {
            Result r = near.get(i);
            json.append(i > 0 ? "," : "").append("{\"lat\":").append(r.lat).append(",\"lon\":").append(r.lon)
                    .append(",\"d\":").append(r.downloadKbps).append(",\"u\":").append(r.uploadKbps)
                    .append(",\"p\":").append(r.pingMs).append(",\"mno\":\"")
                    .append(r.country.isEmpty() ? "local" : r.country).append("\"}");
        }
        return json.append("]}").toString();
    }

    private static int average(String type, List<Result> results) {
        long sum = 0;
        int count = 0;
        for (Result r : results) {
            if (value(type, r) > 0) {
                sum += value(type, r);
                count++;
            }
        }
        return count > 0 ? (int) (sum / count) : 0;
    }

    private List<Result> near(double lat, double lon) {
        List<Result> near = new ArrayList<>();
        for (Result r : results) {
            if (distanceKm(lat, lon, r.lat, r.lon) <= NEAR_KM)
                near.add(r);
        }
        return near;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double parse(String value) {
        try {
            return value != null ? Double.parseDouble(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The feedback requests carry "lat=..;lon=..;cc=..;" as 16 check characters followed by
     * Base64 of the text.
     */
    private static Map<String, String> decodeParams(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.length() <= 16)
            return params;
        String text;
        try {
            text = new String(Base64.getDecoder().decode(rawQuery.substring(16)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return params;
        }
        for (String pair : text.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }
}
