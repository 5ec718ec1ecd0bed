package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the measurement server's report store ({host}/Services/StoreMessage/PostPlain):
 * keeps each posted report as sent and accepts it with the answer the app's sender expects.
 */
public class ReportReceiver {

    private final List<String> reports = new ArrayList<>();

    void receive(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        synchronized (reports) {
            reports.add(body.toString(StandardCharsets.UTF_8.name()));
        }
        byte[] answer = ("{\"status\":100,\"length\":" + body.size() + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The reports received so far, in order, as their bodies were posted. */
    public List<String> getReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }
}
