/*
 * Local stand-in server for tests of the speed test (not part of the app). It listens on
 * 127.0.0.1 (port 8089 by default) and answers what the speed test asks for:
 *   GET  /mobile_clients/configs/{name}   server config (Base64 of header 00 00 00 04 + JSON) with
 *                                          "range;baseUrl;count;desc" lines pointing at this server
 *   GET  /testfolder/testvec_*.bin         download file (size from the name, capped), sent at the
 *                                          rate of SpeedTestService
 *   POST /testfolder/*.php                 upload sink, reads the body at that rate, answers "OK"
 *   GET  /testfolder/smallfile.*, /favicon.ico   small file for the HTTP ping
 *   GET  /testpage_km/                     web page of the page load step
 *   GET  ...s2 / ...sr2                    location rating / nearby results, from the tests that
 *                                          SpeedTestService has measured
 *   GET  /youtube/v3/playlistItems, /video/{id}.png, /watch?v={id}   the video chooser's playlist,
 *                                          thumbnails and videos: see VideoLibrary
 *   incidents, network quality, heatmap and reports: see FeedbackServer
 *   GET  /mobile_clients/tasks/android/{id}.task   event task definitions: see TaskDefinitions
 *   POST /hostinfo                         places of remote hosts: see HostLocator
 * Start: new LocalTestServer(8089).start(); stop(). main() runs it until killed.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalTestServer {

    public static final int DEFAULT_PORT = 8089;

    /** Largest download body, so a test never streams 100 MB. */
    private static final long MAX_DOWNLOAD = 8L * 1024 * 1024;

    private static final Pattern TESTVEC = Pattern.compile("testvec_(\\d+)(M?)\\.bin");

    private final int port;
    private HttpServer server;

    private final AtomicInteger configRequests = new AtomicInteger();
    private final AtomicInteger downloadRequests = new AtomicInteger();
    private final AtomicInteger uploadRequests = new AtomicInteger();
    private final AtomicInteger pingRequests = new AtomicInteger();
    private final AtomicInteger pageRequests = new AtomicInteger();
    private final AtomicLong uploadedBytes = new AtomicLong();
    private final FeedbackServer feedback = new FeedbackServer();
    private final HostLocator hosts = new HostLocator();
    private final ReportReceiver reports = new ReportReceiver();
    private final SpeedTestService speedTest = new SpeedTestService();
    private final TaskDefinitions tasks = new TaskDefinitions();
    private final VideoLibrary videos = new VideoLibrary();

    public LocalTestServer(int port) {
        this.port = port;
    }

    public LocalTestServer() {
        this(DEFAULT_PORT);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new Handler());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getConfigRequests() {
        return configRequests.get();
    }

    public int getDownloadRequests() {
        return downloadRequests.get();
    }

    public int getUploadRequests() {
        return uploadRequests.get();
    }

    public long getUploadedBytes() {
        return uploadedBytes.get();
    }

    public long getDownloadedBytes() {
        return speedTest.getDownloadedBytes();
    }

    public int getPingRequests() {
        return pingRequests.get();
    }

    public ReportReceiver getReports() {
        return reports;
    }

    /** The server's event task definitions. */
    public TaskDefinitions getTasks() {
        return tasks;
    }

    /** The videos of the playlist and video test. */
    public VideoLibrary getVideos() {
        return videos;
    }

    public int getPageRequests() {
        return pageRequests.get();
    }

    /** Incidents, network quality and the heatmap of the feedback service. */
    public FeedbackServer getFeedback() {
        return feedback;
    }

    /** The host location service: the hosts whose places it knows. */
    public HostLocator getHostLocator() {
        return hosts;
    }

    /**
     * The JSON of the server config: one default entry (range 0) on this server for throughput
     * and ping.
     */
    public String serverConfigJson() {
        String entry = "0;" + getBaseUrl() + ";1;local";
        return "{\"speedtest_server_url\":[\"" + entry + "\"],"
                + "\"speedtest_server_url_ping\":[\"0;" + getBaseUrl() + "/testfolder/smallfile.gif;1;local\"],"
                + "\"speedtest_data_notif\":[]}";
    }

    /** Base64 of the 4-byte header (version 4: plain JSON) and the JSON. */
    static byte[] packConfig(String json) {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        byte[] raw = new byte[payload.length + 4];
        raw[3] = 4;
        System.arraycopy(payload, 0, raw, 4, payload.length);
        return Base64.getEncoder().encode(raw);
    }

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();

                if (path.startsWith("/mobile_clients/configs/etc/heatmap")) {
                    send(exchange, 200, "text/plain", packConfig(feedback.heatmapConfigJson(getBaseUrl())));
                } else if (path.startsWith("/heatmap/")) {
                    send(exchange, 200, "text/html", feedback.heatmap(exchange.getRequestURI().getRawQuery()));
                } else if (path.endsWith("/Services/Incidents/i2")) {
                    send(exchange, 200, "application/json", feedback.incidents(exchange.getRequestURI().getRawQuery()));
                } else if (path.endsWith("/Services/Feedback/a")) {
                    send(exchange, 200, "application/json", feedback.quality(readAll(exchange.getRequestBody())));
                } else if (path.equals("/hostinfo")) {
                    send(exchange, 200, "application/json", hosts.locate(readAll(exchange.getRequestBody())));
                } else if (path.endsWith("/PostPlain")) {
                    byte[] body = readAll(exchange.getRequestBody());
                    reports.keep(body);
                    send(exchange, 200, "application/json", tasks.answer(feedback.report(body)));
                } else if (path.startsWith("/mobile_clients/tasks/") && tasks.definitions(path) != null) {
                    send(exchange, 200, "text/plain", packConfig(tasks.definitions(path)));
                } else if (path.startsWith("/mobile_clients/configs/")) {
                    configRequests.incrementAndGet();
                    send(exchange, 200, "text/plain", packConfig(serverConfigJson()));
                } else if ("POST".equalsIgnoreCase(method) && path.startsWith("/testfolder/")) {
                    uploadRequests.incrementAndGet();
                    uploadedBytes.addAndGet(speedTest.receiveUpload(exchange.getRequestBody()));
                    send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.US_ASCII));
                } else if (path.startsWith("/testfolder/testvec_")) {
                    downloadRequests.incrementAndGet();
                    speedTest.sendDownload(exchange, downloadSize(path));
                } else if (path.startsWith("/testfolder/smallfile") || path.equals("/favicon.ico")) {
                    pingRequests.incrementAndGet();
                    speedTest.onPing();
                    send(exchange, 200, "application/octet-stream", new byte[43]);
                } else if (path.startsWith("/testpage_km")) {
                    pageRequests.incrementAndGet();
                    send(exchange, 200, "text/html", ("<html><head><title>test page</title></head>"
                            + "<body><p>Speed test page</p></body></html>").getBytes(StandardCharsets.UTF_8));
                } else if (path.endsWith("sr2")) {
                    send(exchange, 200, "application/json", speedTest.nearby(exchange.getRequestURI().getRawQuery())
                            .getBytes(StandardCharsets.UTF_8));
                } else if (path.endsWith("s2")) {
                    send(exchange, 200, "application/json", speedTest.rating(exchange.getRequestURI().getRawQuery())
                            .getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/youtube/v3/playlistItems")) {
                    send(exchange, 200, "application/json", videos.playlistPage(exchange.getRequestURI().getRawQuery(),
                            getBaseUrl()).getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/video/") && path.endsWith(".png")) {
                    send(exchange, 200, "image/png", videos.thumbnail(path));
                } else if (path.equals("/watch") && videos.sendVideo(exchange)) {
                    return;
                } else {
                    drain(exchange.getRequestBody());
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
                }
            } finally {
                exchange.close();
            }
        }
    }

    /** testvec_00512.bin = 512 kB, testvec_51200.bin = 51200 kB, testvec_100M.bin = 100 MB. */
    static long downloadSize(String path) {
        Matcher m = TESTVEC.matcher(path);
        long size = 1024 * 1024;
        if (m.find()) {
            long n = Long.parseLong(m.group(1));
            size = "M".equals(m.group(2)) ? n * 1024 * 1024 : n * 1024;
        }
        return Math.min(size, MAX_DOWNLOAD);
    }

    private static long drain(InputStream in) throws IOException {
        byte[] buffer = new byte[16384];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) > 0)
            total += n;
        return total;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        LocalTestServer server = new LocalTestServer(port);
        server.start();
        System.out.println("LocalTestServer on " + server.getBaseUrl());
        Thread.currentThread().join();
    }
}
