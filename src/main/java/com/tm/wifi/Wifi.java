/*
 * Records Wi-Fi connections, disconnections and nearby-network scans as compact text records, and
 * gathers mobility probabilities from successive scans. The shared instance receives two
 * broadcasts. Network state changes fill the reused currentEntry, measure rx/tx byte deltas
 * against baselines read from an optional TrafficMonitor, and store the entry. Scan results
 * refresh the cached list, finish a pending connection record, and feed the mobility detector at
 * most once per probe interval. Probabilities collect in a map keyed by wall-clock time and are
 * written out every 15 minutes, on resetEntries, or when Wi-Fi goes off. buildReport and
 * buildScanReport format the current connection and the latest scan on demand.
 */
package com.tm.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.tm.config.Settings;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringModule;
import com.tm.monitoring.Reporter;
import com.tm.platform.Platform;
import com.tm.platform.WifiAccess;
import com.tm.tools.Clock;
import com.tm.util.DateHelper;
import com.tm.traffic.TrafficMonitor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * The class is both the receiver that is registered for Wi-Fi broadcasts and the monitoring module
 * that is asked for reports, so all of its state is shared between those two paths.
 */
public class Wifi extends BroadcastReceiver implements
        MonitoringModule, Reporter {

    /**
     * Created lazily by either factory method and then reused, so settings and Wi-Fi state are
     * read only once, at first use.
     */
    private static Wifi instance = null;

    /**
     * Set after a CONNECTED record is stored, so that the next scan-results broadcast fills in
     * fresh scan data and stores the entry a second time; cleared by that write or by a
     * disconnect.
     */
    protected boolean pendingWrite;
    /**
     * SystemClock.elapsedRealtime of the last mobility probe; it is compared against
     * probeIntervalMs and lastStoreTime.
     */
    protected long lastProbeTime;
    /**
     * Wall-clock time of the last scan broadcast, written as the t{} field of the scan report.
     */
    protected long scanTime;
    /**
     * clock.elapsedTime at the last connect, passed to applyScanResults with lastScanTime.
     */
    protected long connectTime;

    /**
     * elapsedRealtime of the last probability flush; a flush happens once lastProbeTime is more
     * than storeIntervalMs past it.
     */
    private long lastStoreTime;

    /**
     * Optional; while it is null, no rx/tx baselines are taken and no byte deltas are written into
     * entries.
     */
    private TrafficMonitor trafficSource;

    private final String logTag = "RO.Wifi";
    private final long probeIntervalMs = 30000; // 30 seconds
    private final long storeIntervalMs = 15 * 60 * 1000; // 15 minutes
    /**
     * The check in onReceive is counter <= maxEntries, so up to 201 probes (counter values 0 to
     * 200) run before probing stops until resetEntries.
     */
    private final int maxEntries = 200;

    /***
     * Number of entries since app start or last report
     */
    private int entriesCounter = 0;

    /**
     * Number of entries that are already stored and not yet reported
     */
    protected int recordCount = 0;
    /**
     * Max number of entries per report
     */
    protected final int entriesLimit = 200;

    /**
     * Indicates whether to update counter (false after a zero mobility probability)
     */
    private boolean countingActive = true;

    /**
     * Traffic-source counter values taken at connect or at the last report; 0 means "no baseline",
     * so the next connect takes a new one.
     */
    private long rxBase = 0;
    private long txBase = 0;
    protected final Clock clock = Platform.getClock();
    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "dd.MM.yyy ; HH:mm:ss:SSS ; ");
    Date date = new Date();
    private MobilityDetector mobilityDetector = null;
    /**
     * Maps System.currentTimeMillis of a probe to the detector's report-entry string; a second
     * probe in the same millisecond would replace the first.
     */
    private HashMap probabilities = new HashMap();
    /**
     * Starts as UNKNOWN so that the first CONNECTED or DISCONNECTED broadcast counts as a change.
     */
    protected NetworkInfo.State lastState = NetworkInfo.State.UNKNOWN;

    /**
     * A single mutable entry, reset on every connect or disconnect record and reformatted by
     * buildReport.
     */
    protected WifiEntry currentEntry = new WifiEntry();

    /**
     * Set to the construction time, so the scan results loaded in the constructor count as recent
     * in buildScanReport for five minutes.
     */
    protected long lastScanTime = clock.elapsedTime();

    protected List scanResults = null;

    private boolean showSsid;
    private boolean mobilityEnabled;
    private WifiAccess wifiMonitor;
    private boolean wifiEnabled;

    /**
     * Monitor.init runs first because the settings and WifiAccess lookups below depend on it.
     * Mobility detection starts here only when the setting is on and Wi-Fi is already enabled;
     * otherwise a later network broadcast can start it.
     */
    private Wifi() {
        Monitor.init();

        this.showSsid = Settings.isPlainSsidEnabled();
        this.mobilityEnabled = Settings.isWifiMobilityDetectionEnabled();
        this.wifiMonitor = Monitor.getWifiAccess();
        this.scanResults = this.wifiMonitor.getScanResults();
        this.wifiEnabled = this.wifiMonitor.getWifiState() == WifiManager.WIFI_STATE_ENABLED;

        String logMsg = "WifiState isEnabled: " + this.wifiEnabled;

        logMsg = "Is Wifi Mobility Detection enabled? " + this.mobilityEnabled;

        if (this.mobilityEnabled && this.wifiEnabled) {
            startMobilityDetection();
        }
    }

    public static Wifi getInstance() {

        if (instance == null) {
            instance = new Wifi();
        }

        return instance;
    }

    /**
     * A null source keeps whatever source was set earlier; a non-null source replaces it, even on
     * an existing instance.
     */
    public static Wifi getInstanceWithSource(TrafficMonitor source) {

        if (instance == null) {
            instance = new Wifi();
        }

        if (source != null) {
            instance.trafficSource = source;
        }

        return instance;
    }

    /**
     * Writes e{bssid|ssid|hexTime|frequency|level|linkSpeed|stateCode|rx|tx}, with colons stripped
     * from the BSSID (aa:bb:cc:dd:ee:ff becomes aabbccddeeff) and a single space for a null SSID.
     * An entry without a BSSID writes nothing at all.
     */
    private static void appendEntry(StringBuilder out, WifiEntry entry) {
        if ((entry == null) || (entry.bssid == null)) {
            return;
        }

        out.append("e{");
        for (int n = 0; n < entry.bssid.length(); n++) {
            char c = entry.bssid.charAt(n);
            if (c != ':') {
                out.append(c);
            }
        }

        if (entry.ssid != null) {
            out.append("|" + entry.ssid);
        } else {
            out.append("| ");
        }
        out.append("|" + DateHelper.formatHexTime(entry.timestamp));
        out.append("|" + entry.frequency);
        out.append("|" + entry.level);

        out.append("|" + entry.linkSpeed);

        int state;
        // Codes are CONNECTED 1, DISCONNECTED 2, CONNECTING 3, DISCONNECTING 4, SUSPENDED 5, and 6
        // for UNKNOWN or any other state.
        if (entry.state == NetworkInfo.State.CONNECTED)
            state = 1;
        else if (entry.state == NetworkInfo.State.DISCONNECTED)
            state = 2;
        else if (entry.state == NetworkInfo.State.CONNECTING)
            state = 3;
        else if (entry.state == NetworkInfo.State.DISCONNECTING)
            state = 4;
        else if (entry.state == NetworkInfo.State.SUSPENDED)
            state = 5;
        else if (entry.state == NetworkInfo.State.UNKNOWN)
            state = 6;
        else
            // unknown code (!)
            state = 6;

        out.append("|" + state);
        out.append("|" + entry.getRxBytes());
        out.append("|" + entry.getTxBytes() + "}");

        // channel counts if available
        if ((entry.channels != null) && (entry.channels.size() > 0)) {
            // An optional block follows as f{e{key|count}...}; SparseIntArray iterates keys in
            // ascending order.
            out.append("f{");
            for (int n = 0; n < entry.channels.size(); n++) {
                out.append("e{" + entry.channels.keyAt(n) + "|"
                        + entry.channels.valueAt(n) + "}");
            }
            out.append("}");
        }
    }

    /**
     * Same colon stripping as appendEntry, but with no separator; a null BSSID adds nothing.
     */
    private static void appendBssid(StringBuilder out, String bssid) {
        if (bssid != null) {
            for (int n = 0; n < bssid.length(); n++) {
                char c = bssid.charAt(n);
                if (c != ':') {
                    out.append(bssid.charAt(n));
                }
            }
        }
    }

    /**
     * Always writes exactly one "|" plus a value, so the field count stays the same. With showSsid
     * the raw SSID is written; otherwise the WifiUtils.resolveSsid result is written, or a bare
     * separator when that result is empty.
     */
    private void appendSsid(StringBuilder out, String ssid) {
        if (this.showSsid) {
            out.append("|" + ssid);
        } else {
            String encodedSsid = WifiUtils.resolveSsid(ssid);
            if (encodedSsid.length() > 0) {
                out.append("|" + encodedSsid);
            } else {
                out.append("|");
            }
        }
    }

    // ----------------------------------------------------------------------------

    private void startMobilityDetection() {
        // Both timers restart, so the first probe waits a full 30 s and the 15-minute store window
        // begins now. The probability map is replaced without a flush, and the detector is seeded
        // with the cached scan results.
        this.lastProbeTime = SystemClock.elapsedRealtime();
        this.lastStoreTime = SystemClock.elapsedRealtime();
        this.probabilities = new HashMap();
        this.mobilityDetector = new MobilityDetector(this.scanResults);
    }

    /**
     * Flushes before the detector is dropped, so collected probabilities are stored; a null
     * detector makes onReceive skip probing.
     */
    private void stopMobilityDetection() {
        this.flushProbabilities();
        this.mobilityDetector = null;
    }

    /***
     * Stores the collected probabilities with their age in seconds and clears
     * them
     */
    private void flushProbabilities() {
        // Output is mobW{v{1}t{hexNow}e{hexAgeSeconds plus entry}...}. A probe taken 90000 ms
        // before now has age 90 s, written as 5a. Entries follow HashMap order, not time order.
        // The map is replaced even when it was empty, so it is never null afterwards.
        if ((this.probabilities != null) && (this.probabilities.size() > 0)) {
            long now = System.currentTimeMillis();
            StringBuilder out = new StringBuilder();
            out.append("mobW{v{1}t{" + DateHelper.formatHexTime(now) + "}");
            for (Long t : (Set<Long>) this.probabilities.keySet()) {
                out.append("e{"
                        + Long.toHexString((now - t) / (long) 1000)
                        + (String) this.probabilities.get(t) + "}");
            }
            out.append("}");
            Monitor.getDataStore().store(getName(), out.toString());
        }
        this.probabilities = new HashMap();
    }

    /**
     * Stores one connection
     */
    private void writeEntry() {
        // recordCount grows with every stored entry, and onReceive stops recording state changes
        // once it reaches entriesLimit (200).
        StringBuilder buffer = new StringBuilder();
        appendEntry(buffer, this.currentEntry);
        Monitor.getDataStore().store(getName(), buffer.toString());
        this.recordCount++;
    }

    /***
     * Flushes the stored probabilities and resets the entry counter
     */
    public final void resetEntries() {
        // Flushing first writes out the current probabilities before the counter and store window
        // restart; countingActive is set again, so probing resumes even after the maxEntries cap
        // or a zero probability.
        flushProbabilities();
        this.entriesCounter = 0;
        String logMsg = "Reset the Wifi entries counter to: " + this.entriesCounter;
        this.lastStoreTime = SystemClock.elapsedRealtime();
        this.countingActive = true;
    }

    /**
     * Packs the latest data scan into a string
     */
    public final StringBuilder buildScanReport() {
        StringBuilder buffer = null;

        // Returns null unless there is a connection with a non-empty BSSID or a non-empty scan
        // less than 5 minutes (300000 ms of clock.elapsedTime) old.
        WifiInfo connection = this.wifiMonitor.getConnectionInfo();
        boolean isConnected = (connection != null)
                && (connection.getBSSID() != null)
                && (connection.getBSSID().length() > 0);
        boolean hasRecentScanResults = (this.clock.elapsedTime() - this.lastScanTime < 5 * 60 * 1000)
                && (this.scanResults != null) && (this.scanResults.size() > 0);

        if (isConnected || hasRecentScanResults) {

            buffer = new StringBuilder();
            buffer.append("wi{v{3}");

            String connectedBssid = "";
            if (isConnected) {
                connectedBssid = connection.getBSSID();
            }

            // Log Pre-Scan with Top 5 Networks if existing
            if (hasRecentScanResults) {
                // The timestamp is the scan's wall-clock time, not the report time.
                buffer.append("t{" + DateHelper.formatHexTime(this.scanTime) + "}");

                // order results and save the top five
                PriorityQueue sorts = new PriorityQueue(10,
                        new ScanResultComparator());

                // for counting Wifi Channels
                SparseIntArray channels = new SparseIntArray();

                ScanResult result;
                // The loop's update clause runs after each add, so every result is queued once and
                // its frequency counted once; three results on 2412 give channels 2412 to 3.
                for (Iterator it = this.scanResults.iterator(); it.hasNext(); channels
                        .put(result.frequency,
                                channels.get(result.frequency, 0) + 1)) {
                    result = (ScanResult) it.next();
                    sorts.add(result);
                }

                int i = 0;
                boolean isBssidInTopFive = false;
                // Up to five results are taken in ScanResultComparator order; the one matching the
                // connected BSSID is written as s{...} and the others as w{...}, each as
                // bssid|ssid|frequency|level.
                for (; (i < 5) && (!sorts.isEmpty()); i++) {
                    result = (ScanResult) sorts.poll();

                    // log a connected or a non connected network scan
                    if ((result.BSSID != null)
                            && (result.BSSID.equals(connectedBssid))) {
                        buffer.append("s{");
                        isBssidInTopFive = true;
                    } else {
                        buffer.append("w{");
                    }
                    appendBssid(buffer, result.BSSID);
                    appendSsid(buffer, result.SSID);
                    buffer.append("|" + result.frequency);
                    buffer.append("|" + result.level);
                    buffer.append("}");
                }

                // Potentially, the connected network is not logged in the
                // previous lines (not within the first top 5 networks). If not,
                // search for it.
                if (!isBssidInTopFive) {
                    // When the connected network was not among the first five, the rest of the
                    // queue is drained and every match is written as s{...}, so it still appears
                    // in the report.
                    while ((result = (ScanResult) sorts.poll()) != null) {
                        if ((result.BSSID != null)
                                && (result.BSSID.equals(connectedBssid))) {
                            buffer.append("s{");
                            appendBssid(buffer, result.BSSID);
                            appendSsid(buffer, result.SSID);
                            buffer.append("|" + result.frequency);
                            buffer.append("|" + result.level);
                            buffer.append("}");
                        }
                    }
                }

                // clear priority queue after the for-loop
                sorts.clear();

                // store WiFi channels
                if (channels.size() > 0) {
                    // Channel counts cover every scan result, not only the five written above.
                    buffer.append("f{");
                    for (int j = 0; j < channels.size(); j++) {
                        buffer.append("e{" + channels.keyAt(j) + "|"
                                + channels.valueAt(j) + "}");
                    }
                    buffer.append("}");
                }
            } else if (isConnected && !hasRecentScanResults) {
                // No scan results available, log that at least the connected
                // network has already been identified
                buffer.append("t{" + DateHelper.formatHexTime(this.clock.currentTime()) + "}");
                // Without a recent scan, only the connected network is written, timed now; -1
                // fills the frequency field and the level comes from the connection RSSI.
                buffer.append("s{");
                appendBssid(buffer, connection.getBSSID());
                appendSsid(buffer, connection.getSSID());
                buffer.append("|-1");
                buffer.append("|" + connection.getRssi());
                buffer.append("}");
            }
            buffer.append("}");
        }
        return buffer;
    }

    /**
     * The scan report, as the oldest generation's callers name it.
     */
    public final StringBuilder getWifi() {
        return buildScanReport();
    }

    /**
     * Returns the current Wifi state
     */
    public final int getWifiState() {
        return this.wifiMonitor.getWifiState();
    }

    @Override
    public final String getName() {
        return "Wifi";
    }

    @Override
    public final String getVersion() {
        return "v{4}";
    }

    @Override
    public final Reporter getReporter() {
        return this;
    }

    /**
     * Stamps the entry with the current time. While connected with a source, each byte delta runs
     * from the baseline to the current counter, and then the baseline moves to the counter. For
     * example, base 1000 and counter 5000 give rx 4000 and base 5000. A zero baseline only sets
     * the base. The deltas are returned, then zeroed before writeEntry, so the stored copy carries
     * 0 bytes. recordCount is reset after that write, which lets state changes be recorded again.
     */
    @Override
    public final StringBuilder buildReport() {
        // data transmission
        this.currentEntry.timestamp = this.clock.currentTime();
        // calculate rx
        if (this.lastState == NetworkInfo.State.CONNECTED
                && (this.trafficSource != null)) {
            if (this.rxBase > 0) {
                this.currentEntry.setRxBytes(this.trafficSource.getRxBytes()
                        - this.rxBase);
            }
            this.rxBase = this.trafficSource.getRxBytes();
            // calculate tx
            if (this.txBase > 0) {
                this.currentEntry.setTxBytes(this.trafficSource.getTxBytes()
                        - this.txBase);
            }
            this.txBase = this.trafficSource.getTxBytes();
        }
        StringBuilder buffer = new StringBuilder();
        appendEntry(buffer, this.currentEntry);
        this.currentEntry.setRxBytes(0);
        this.currentEntry.setTxBytes(0);
        // also stage the current entry
        writeEntry();
        this.recordCount = 0;
        return buffer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A scan broadcast refreshes the cache and records both the elapsed time (for
            // freshness and connect timing) and the wall-clock time (for reports).
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                this.scanResults = this.wifiMonitor.getScanResults();
                this.lastScanTime = this.clock.elapsedTime();
                this.scanTime = this.clock.currentTime();

                // Finishes the connection record begun on CONNECTED with the fresh scan, so the
                // connected network is stored a second time with scan details.
                if (this.pendingWrite) {
                    this.currentEntry.applyScanResults(this.scanResults,
                            this.lastScanTime, this.connectTime, this.showSsid);
                    writeEntry();
                    this.pendingWrite = false;
                }
                // Probes run only while a detector exists and more than 30 s have passed since the
                // last probe.
                if ((mobilityDetector != null)
                        && (SystemClock.elapsedRealtime() - this.lastProbeTime > this.probeIntervalMs)
                        && (mobilityDetector != null)) {
                    // fail-safe
                    if (this.entriesCounter <= this.maxEntries) {
                        this.lastProbeTime = SystemClock.elapsedRealtime();
                        this.mobilityDetector.update(this.scanResults);
                        long prob = this.mobilityDetector
                                .getProbability();
                        String logMsg = "update MobilityProbability: " + prob + "%";
                        // A positive probability re-enables counting after it was paused by a
                        // zero.
                        if ((prob > 0) && !this.countingActive) {
                            this.countingActive = true;
                        }
                        // A zero is stored once and then pauses counting until a positive value
                        // appears. For example, probabilities 40, 0, 0, 15 store 40, 0 and 15, and
                        // the counter rises by three.
                        if (this.countingActive) {
                            // This is the last increment!
                            if (prob == 0) {
                                this.countingActive = false;
                            }
                            // store probability if available
                            if (this.probabilities != null) {
                                this.probabilities.put(
                                        System.currentTimeMillis(),
                                        this.mobilityDetector.getReportEntry());
                            }
                            this.entriesCounter++;
                            String counterMsg = "Increment Wifi entries counter to: "
                                    + this.entriesCounter;
                        }
                        // flush probabilities
                        if (this.lastProbeTime - this.lastStoreTime > this.storeIntervalMs) {
                            String lastStoreMsg = "Timestamp last store: "
                                    + DateHelper.formatDateTime(this.lastStoreTime);
                            String thisStoreMsg = "Timestamp this store: "
                                    + DateHelper.formatDateTime(this.lastProbeTime);
                            // lastStoreTime moves to the probe time before the flush, so the next
                            // window is measured from this probe.
                            this.lastStoreTime = this.lastProbeTime;
                            flushProbabilities();
                        }
                    } else {
                        String logMsg = "Wifi entries counter: "
                                + this.entriesCounter + " > "
                                + this.maxEntries;
                    }
                }
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                if (intent != null) {
                    try {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            final NetworkInfo info = (NetworkInfo) extras.get(WifiManager.EXTRA_NETWORK_INFO);
                            if (info != null) {
                                NetworkInfo.State ns = info.getState();
                                // case switch between disconnected/connected and
                                // connected/disconnected
                                if (this.lastState.ordinal() != ns.ordinal()) {
                                    if (((ns == NetworkInfo.State.CONNECTED) | (ns == NetworkInfo.State.DISCONNECTED))
                                            && this.recordCount < this.entriesLimit) {
                                        this.currentEntry.reset();
                                        this.currentEntry.state = ns;
                                        // date of connection/disconnection
                                        this.currentEntry.timestamp = this.clock
                                                .currentTime();
                                        this.currentEntry.state = info
                                                .getState();
                                        if (ns == NetworkInfo.State.CONNECTED) {
                                            // On connect, the entry is filled from the connection
                                            // info and the cached, possibly older, scan results.
                                            // It is stored at once and marked pending so the next
                                            // scan refines it. Baselines are taken only when they
                                            // are 0, so a base moved by buildReport is kept.
                                            WifiInfo connection = this.wifiMonitor
                                                    .getConnectionInfo();
                                            this.connectTime = this.clock
                                                    .elapsedTime();
                                            if (connection != null) {
                                                WifiEntry entry = this.currentEntry;
                                                entry.linkSpeed = connection.getLinkSpeed();
                                                entry.bssid = connection.getBSSID();
                                                if (this.showSsid) {
                                                    entry.ssid = connection.getSSID();
                                                } else {
                                                    entry.ssid = WifiUtils.resolveSsid(connection.getSSID());
                                                }
                                                this.currentEntry
                                                        .applyScanResults(this.scanResults,
                                                                this.lastScanTime,
                                                                this.connectTime,
                                                                this.showSsid);
                                                writeEntry();
                                                this.pendingWrite = true;
                                                if ((this.rxBase == 0)
                                                        && (this.trafficSource != null)) {
                                                    this.rxBase = this.trafficSource
                                                            .getRxBytes();
                                                }
                                                if ((this.txBase == 0)
                                                        && (this.trafficSource != null)) {
                                                    this.txBase = this.trafficSource
                                                            .getTxBytes();
                                                }
                                            }
                                        } else if (ns == NetworkInfo.State.DISCONNECTED) {
                                            // calculate rx
                                            if ((this.rxBase > 0)
                                                    && (this.trafficSource != null)) {
                                                this.currentEntry
                                                        .setRxBytes(this.trafficSource
                                                                .getRxBytes()
                                                                - this.rxBase);
                                                this.rxBase = 0;
                                            }
                                            // calculate tx
                                            if ((this.txBase > 0)
                                                    && (this.trafficSource != null)) {
                                                this.currentEntry
                                                        .setTxBytes(this.trafficSource
                                                                .getTxBytes()
                                                                - this.txBase);
                                                this.txBase = 0;
                                            }
                                            writeEntry();
                                            this.pendingWrite = false;
                                        }
                                        this.lastState = ns;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Monitor.logException(e);
                    }
                }

                // Wi-Fi on/off is checked on each network state broadcast. Any state other than
                // ENABLED, including enabling or disabling, counts as off and stops detection with
                // a flush; a return to ENABLED starts a new detector.
                if (this.mobilityEnabled && intent != null) {
                    try {
                        if (!this.wifiEnabled && this.wifiMonitor.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                            // Wifi is now turned ON from OFF
                            this.wifiEnabled = true;
                            startMobilityDetection();
                        } else if (this.wifiEnabled && this.wifiMonitor.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                            // Wifi is now turned OFF from ON or another state
                            // (unknown, disabling, enabling)
                            this.wifiEnabled = false;
                            stopMobilityDetection();
                        }
                    } catch (Exception e) {
                    }
                }

            }
        } catch (Exception e) {
            // Any failure while handling a broadcast is logged here and does not leave onReceive.
            Monitor.logException(e);
        }
    }
}
