package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the measurement server's report store ({host}/Services/StoreMessage/PostPlain):
 * keeps each posted report as sent; LocalTestServer answers it.
 */
public class ReportReceiver {

    private final List<String> reports = new ArrayList<>();

    void keep(byte[] body) {
        synchronized (reports) {
            reports.add(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** The reports received so far, in order, as their bodies were posted. */
    public List<String> getReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }
}
