/*
 * Samples total device traffic and feeds two consumers from each snapshot: SessionTracker, which
 * groups snapshots into sessions, and a rolling list that is scanned every 20000 time units for
 * the peak download or upload bitrate. CellListener callbacks keep the latest data connection,
 * signal state and mobile flag, and these are copied into every snapshot. collectSample and onTick
 * drive sampling. Once 30 samples are reached or no data connection is known, start() flushes the
 * session and sends the background sampler's report. collectUidSamples is also used by
 * SessionTracker to capture per-UID counters at session edges.
 */
package com.tm.sampling;

import android.net.TrafficStats;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.listener.CellListener;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceSource;
import com.tm.monitoring.UidTraffic;
import com.tm.platform.ServiceLocator;
import com.tm.signal.SignalInfo;
import com.tm.system.ConnectivityUtil;
import com.tm.system.SystemInfo;
import com.tm.util.ProcessInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TrafficSampler implements CellListener, TraceSource {
    /**
     * Static, so the static collectUidSamples can use it; pause() refreshes it.
     */
    private static ActiveAppTracker uidSource = new ActiveAppTracker();
    private BackgroundSampler appTracker = null;
    private List<SampleSnapshot> samples = new ArrayList<>();
    /**
     * The tag passed here is "BGT", so sessions are reported under the same key as report().
     */
    private SessionTracker sessionTracker = new SessionTracker(getTag());
    private CellData lastConnection = null;
    private boolean mobileActive = false;
    private int sampleCount = 0;
    /**
     * Counts readings with unchanged totals since the last reset; readings with traffic do not
     * clear it.
     */
    private int idleTicks = 0;
    public boolean enabled = true;
    private long lastRxBytes = 0;
    private long lastTxBytes = 0;
    private SignalInfo lastState = null;
    private Boolean screenOn = null;

    /**
     * Creates a new instance and registers to receive signal strength and cell info
     * events.
     */
    public TrafficSampler() {
        appTracker = new BackgroundSampler();

        CoreMediator.getInstance().getLocationTracker().addCellListener(this);
    }

    /**
     * Reads every UID counter with one shared timestamp so samples in the map are comparable. UIDs
     * without traffic are left out, and if the UID list is null the map is empty.
     */
    static HashMap<Integer, UidSample> collectUidSamples(boolean runningApps) {
        List<ProcessInfo> uids = loadUids(runningApps);
        HashMap<Integer, UidSample> list = new HashMap<>();

        if (uids != null) {
            long timestamp = SystemInfo.getCurrentTimestamp();

            // try to get the samples for the tracked applications
            for (ProcessInfo pi : uids) {
                Long rxBytes = UidTraffic.getRxBytes(pi.uid, timestamp);
                Long txBytes = UidTraffic.getTxBytes(pi.uid, timestamp);

                if (rxBytes > 0 || txBytes > 0) {
                    UidSample sample = new UidSample(timestamp, pi.uid, pi.importance, rxBytes, txBytes);
                    list.put(pi.uid, sample);
                }
            }

            // try to add the samples for the system applications if they don't exist yet
            for (int uid : SystemInfo.getSystemUids()) {
                Long rxBytes = UidTraffic.getRxBytes(uid, timestamp);
                Long txBytes = UidTraffic.getTxBytes(uid, timestamp);

                if (rxBytes > 0 || txBytes > 0) {
                    UidSample sample = new UidSample(timestamp, uid, -1, rxBytes, txBytes);
                    // Existing entries keep their importance from the process list.
                    if (!list.containsKey(uid)) {
                        list.put(uid, sample);
                    }
                }
            }
        }

        return list;
    }

    private static List<ProcessInfo> loadUids(boolean runningApps) {
        // True reads all running apps; false uses the active-app tracker's list.
        if (runningApps) {
            // refresh all the running applications
            return SystemInfo.getRunningApps();
        } else {
            // refresh the active applications
            return uidSource.getActiveApps();
        }
    }

    /**
     * Stores the screen state information
     *
     * @param screenOn screen state
     */
    public void setScreenOn(Boolean screenOn) {
        this.screenOn = screenOn;
    }

    /**
     * Checks whether the required permissions are available.
     */
    public static boolean isMonitoringEnabled() {
        return CoreMediator.getPermissions()
                .hasMonitoringPermission();
    }

    @Override
    public void onCellInfoChanged(CellSnapshot info) {
        // not interested
    }

    @Override
    public void onCellLocationChanged(CellData snapshot) {
        // Only snapshots serving data replace the last connection; the mobile flag below is
        // refreshed on every change.
        if (snapshot.hasServiceType(CellSnapshot.ServiceType.DATA)) {
            lastConnection = snapshot;
        }

        mobileActive = ConnectivityUtil.isMobileActive();
    }

    @Override
    public void onSignalStrengthChanged(SignalInfo snapshot) {
        if (snapshot.supports(CellSnapshot.ServiceType.DATA)) {
            lastState = snapshot;
        }
    }

    @Override
    public String getTag() {
        return "BGT";
    }

    @Override
    public String getVersion() {
        return "version{11}";
    }

    /**
     * Resets the sample and idle counters.
     */
    public void resetCounters() {
        sampleCount = 0;
        idleTicks = 0;
    }

    /**
     * Does nothing without monitoring permission. Otherwise it stops sampling, clears both
     * counters and lets the trackers record their last state.
     */
    public void pause() {
        if (isMonitoringEnabled()) {
            enabled = false;
            sampleCount = 0;
            idleTicks = 0;
            appTracker.captureLastSample();
            uidSource.refresh();
        }
    }

    /**
     * Exceptions are passed to CoreMediator instead of being thrown to the caller.
     */
    public void start() {
        try {
            enabled = true;

            appTracker.stop();
            flushSession();
            report();
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    private void flushSession() {
        sessionTracker.flushSession();
    }

    private void report() {
        if (!isMonitoringEnabled()) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        appTracker.appendResult(builder);

        CoreMediator.getInstance().sendReport(getTag(), builder.toString());
    }

    @Override
    public TraceSource.TextAppender getFormatter() {
        return null;
    }

    /**
     * Collects the sample and returns a boolean
     *
     * @return a boolean that indicates if more samples are needed
     */
    public boolean collectSample() {
        // With no known data connection, sampling ends at once, and the pending session is flushed
        // and reported through start().
        if ((sampleCount >= 30) || (lastConnection == null)) {
            start();
            return false;
        }

        takeSample();

        if (appTracker.shouldReport()) {
            appTracker.start();
        }
        return true;
    }

    public void onTick() {
        // Up to 20 samples go into one window; the next tick flushes the session and starts
        // counting again.
        if (sampleCount < 20) {
            takeSample();
        } else {
            flushSession();
            sampleCount = 0;
        }

        // the device is not running any traffic right now...
        if (idleTicks > 4) {
            // More than 4 idle readings, that is 5 or more, flush the current session.
            flushSession();
            sampleCount = 0;
            idleTicks = 0;
        }
    }


    private void takeSample() {
        // Each sample clears enabled, so only start() sets it back.
        enabled = false;
        sampleCount++;

        long rxTmp = TrafficStats.getTotalRxBytes();
        long txTmp = TrafficStats.getTotalTxBytes();

        // Unchanged totals create no snapshot; on the first call the baseline is 0, so any nonzero
        // totals are recorded.
        if (rxTmp == lastRxBytes && txTmp == lastTxBytes) {
            idleTicks++;
            return;
        }

        SampleSnapshot snapshot = new SampleSnapshot();

        snapshot.timestamp = SystemInfo.getCurrentTimestamp();
        snapshot.rxBytes = rxTmp;
        snapshot.txBytes = txTmp;
        snapshot.flag = ConnectivityUtil.getNetworkType(false);
        snapshot.stats = lastConnection;
        snapshot.detail = lastConnection != null ?
                lastConnection.getNetwork().getNetworkName() : "";
        snapshot.active = mobileActive;
        snapshot.label = lastState != null ? lastState.toLogString() : "";
        snapshot.timeOffset = lastState != null ? lastState.getTimestamp() : 0L;
        snapshot.sampleCount = lastConnection != null ? lastConnection.getNetworkType() : 0;
        snapshot.index = ServiceLocator.getAudio().getMode();
        snapshot.cached = screenOn;
        // The same snapshot object goes to SessionTracker and to the rolling list, so later
        // changes to it, such as added UID samples, are seen by both.
        sessionTracker.addSample(snapshot);

        samples.add(snapshot);

        analyzeSamples();

        // The baseline moves only after a snapshot is stored, so the next call compares against
        // these totals.
        lastRxBytes = rxTmp;
        lastTxBytes = txTmp;
    }

    private void analyzeSamples() {
        if (samples.size() < 2) {
            return;
        }

        SampleSnapshot left = samples.get(0);
        SampleSnapshot right = samples.get(samples.size() - 1);

        // A zero start time cannot give a valid window, so all collected samples are dropped.
        if (left.timestamp == 0) {
            // throw away
            samples.clear();
            return;
        }

        if (right.timestamp - left.timestamp > 20000) {
            int[] bitrateS = new int[samples.size()];
            int[] bitrateT = new int[samples.size()];

            // compute the bitrate for every sample...
            boolean isRx;
            // Each interval is written to one array only, based on which direction moved more;
            // index 0 and the other direction's slot stay 0. Rates are bits per time unit: 250,000
            // bytes over 1000 gives 2000.
            for (int i = samples.size() - 1; i > 0; i--) {
                SampleSnapshot s1 = samples.get(i);
                SampleSnapshot s2 = samples.get(i - 1);

                long delta = s1.timestamp - s2.timestamp;
                if (delta <= 0) {
                    continue;
                }

                isRx = s1.rxBytes - s2.rxBytes > s1.txBytes - s2.txBytes;
                if (isRx) {
                    bitrateS[i] = (int) ((s1.rxBytes - s2.rxBytes) * 8 / delta);
                } else {
                    bitrateT[i] = (int) ((s1.txBytes - s2.txBytes) * 8 / delta);
                }
            }

            // After an ascending sort, the last element is the largest rate, or 0 if that
            // direction never dominated.
            Arrays.sort(bitrateS);
            Arrays.sort(bitrateT);

            long rxBps = bitrateS[bitrateS.length - 1];
            long txBps = bitrateT[bitrateT.length - 1];

            // Download is reported only if the whole window was rx-heavy; otherwise a positive
            // upload peak is reported.
            boolean totalRx = right.rxBytes - left.rxBytes > right.txBytes - left.txBytes;

            if (rxBps > 0 && totalRx) {
                reportDownload(rxBps);
            } else if (txBps > 0) {
                reportUpload(txBps);
            }

            // keep only the last
            samples.clear();
            // The last sample stays as the start of the next window, so consecutive windows share
            // one boundary sample.
            samples.add(right);
        }
    }

    private static void reportDownload(long rxBps) {
        CoreMediator.getTaskQueue().recordDownload(rxBps);
    }

    private static void reportUpload(long txBps) {
        CoreMediator.getTaskQueue().recordUpload(txBps);
    }
}
