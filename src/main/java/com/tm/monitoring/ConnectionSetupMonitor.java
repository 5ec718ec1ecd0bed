/*
 * Runs periodic connection-setup tests and records each outcome twice: as a text trace record and
 * as a stored ConnectionInfo entry. runTest is the entry point. It samples wifi, mobile and
 * secondary connectivity, returns early if the last test is too recent, and derives connType. It
 * then either starts an HttpConnectTask on its own thread through startTest, or goes straight to
 * finishTest with an empty ProbeRequest when the device is out of service, unconnected or dozing.
 * finishTest captures the post-test state and writes both records, emitting and clearing the
 * envPre and envPost snapshots queued in pendingEvents. Fields such as connType, gapMs and
 * signalInfo carry state from runTest into finishTest.
 */
package com.tm.monitoring;

import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.ServiceState;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.listener.CellListener;
import com.tm.monitoring.feedback.IncidentManager;
import com.tm.network.NetworkTypes;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.scheduling.TaskRecord;
import com.tm.signal.SignalInfo;
import com.tm.router.query.ProbeRequest;
import com.tm.speedtest.task.HttpConnectTask;
import com.tm.system.ConnectivityUtil;
import com.tm.system.SystemInfo;
import com.tm.util.DataCodec;
import com.tm.util.DataStore;
import com.tm.util.Logger;
import com.tm.util.SystemFeatures;
import com.tm.util.SystemInfoBuilder;
import com.tm.wifi.Dataset;

import java.util.Map;
import java.util.TreeMap;

public final class ConnectionSetupMonitor implements CellListener, TraceSource {
    private static final String TAG = "ConnSetups";
    private static final String LOG_TAG = "RO.ConnSetups";
    private final String descriptor;
    /**
     * Latest signal reading that supports the DATA service type. startTest resets it to null, so
     * finishTest reports only readings that arrived during the test, and a null value becomes a
     * signal strength of -1.
     */
    private SignalInfo signalInfo = null;
    private String tag = null;
    private boolean dozeMode = false;
    /**
     * Connection codes used by connType and postConnType: 0 wifi, 1 mobile, 2 neither, -1 out of
     * service. Mobile overrides wifi, and out-of-service overrides both.
     */
    private int connType;
    private int postConnType;
    /**
     * Keyed by millisecond timestamp, so iteration is chronological. Two events recorded in the
     * same millisecond keep only the later text, because put replaces the value.
     */
    private TreeMap<Long, String> pendingEvents = new TreeMap<>();
    /**
     * Starts half a timeout in the past. With the 3600000 ms default, if callers use the same
     * clock as counter D, the first runTest sees about 1800000 ms elapsed and is skipped until
     * roughly half an hour after construction.
     */
    private long lastTestTime = SystemInfo.getStatsCounterD() - ((long) ConnectionSetupMonitor.this.getTimeoutMs() / 2);
    private long lastCheckTime = SystemInfo.getStatsCounterC() - ((long) ConnectionSetupMonitor.this.getTimeoutMs() / 2);
    /**
     * Both gaps are set only when a test actually runs and are reported inside
     * tt{gapMs|checkGapMs}.
     */
    private long gapMs;
    private long checkGapMs;
    private int wifiConnected;
    private int mobileConnected;
    private int secondaryNetwork;
    private int serviceState;

    ConnectionSetupMonitor() {
        // Built once at construction, so a later change to the configured URL is not reflected in
        // getVersion.
        this.descriptor = "v{10}url{" + getServerUrl() + "}";
    }

    public void startTest(long rttMs) {
        CoreMediator.getEngine().getHandler().removeMessages(322);
        // The location listener stays detached while the HTTP probe runs and is registered again
        // in finishTest.
        CoreMediator.getInstance().getLocationTracker().unregister(this);
        this.signalInfo = null;
        // A flagged task for the current network selects heartbeat mode 3. Otherwise the
        // permission-configured location mode is used if one is set, and no heartbeat is started
        // if neither applies.
        if (findTaskFlagged(SystemInfo.getCurrentTimestamp(), this.mobileConnected, this.wifiConnected)) {
            CoreMediator.getInstance().startHeartBeat(3);
        } else if (CoreMediator.getPermissions().hasConntestLocationMode()) {
            CoreMediator.getInstance().startHeartBeat(CoreMediator.getPermissions().getConntestLocationMode());
        }
        // rttMs here is the start timestamp passed by runTest, and the probe runs off the caller's
        // thread.
        HttpConnectTask httpConnect = new HttpConnectTask(CoreMediator.getEngine().getHandler(), ConnectionSetupMonitor.this.getServerUrl(), rttMs);
        new Thread(httpConnect).start();
    }

    public void finishTest(long rttMs, @NonNull ProbeRequest probeRequest) {
        try {
            Logger.log(LOG_TAG, "Stop connection test");

            // Order matters: the envPost snapshot and postConnType must both exist before
            // sendReport reads pendingEvents and atpost.
            recordEvent("envPost", rttMs);
            updatePostType();
            CoreMediator.getInstance().getLocationTracker().register(this);
            sendReport(probeRequest, rttMs);
            submitConnectionInfo(probeRequest, rttMs);
            notifyIfEmpty(probeRequest);

        } catch (Exception t) {
            // Any failure here is reported and swallowed, so a half-written report does not
            // propagate to the caller.
            CoreMediator.reportException(t);
        }

    }

    private void notifyIfEmpty(@NonNull ProbeRequest probeRequest) {
        // Incidents of kind 3 are resolved only when the probe result code is 0 and mobile data is
        // connected at finish time.
        if (probeRequest.getResultCode() == 0 && ConnectivityUtil.isMobileConnected()) {
            TraceMonitor engine = CoreMediator.getEngine();
            if (engine != null) {
                IncidentManager incidentManager = engine.getTraceRecorder();
                if (incidentManager != null) {
                    incidentManager.resolveIncidents(3);
                }
            }
        }
    }

    private void sendReport(@NonNull ProbeRequest probeRequest, long rttMs) {
        // Produces
        // conn{v{2}<host>atpre{..}atpost{..}<events><radio><env>[lcells{..}]dp{..}[tg{..}]tt{..}[tsk{..}]dm{..}ldm{..}},
        // with bracketed parts present only when their conditions hold.
        StringBuilder report = new StringBuilder();
        report.append("conn");
        report.append("{");
        report.append("v{2}");
        report.append(probeRequest.getHost());
        appendAttachState(report);
        appendPendingEvents(report);
        appendRadioInfo(report);
        appendEnvInfo(report);
        appendCellInfo(report);
        appendDataState(report);
        appendSessionInfo(report, rttMs);
        appendDozeInfo(report);
        report.append("}");
        CoreMediator.getInstance().addTraceRecord(this.getTag(), report.toString());
    }

    private void appendDataState(StringBuilder connTestDataInfo) {
        connTestDataInfo.append("dp{");
        // 1 when the session recorder is recording at report time, otherwise 0.
        connTestDataInfo.append(CoreMediator.getInstance().getSessionRecorder().isRecording() ? "1" : "0");
        connTestDataInfo.append("}");
        if (tag != null) {
            connTestDataInfo.append("tg{");
            connTestDataInfo.append(tag);
            connTestDataInfo.append("}");
        }
        connTestDataInfo.append("tt{");
        connTestDataInfo.append(gapMs);
        connTestDataInfo.append("|");
        connTestDataInfo.append(checkGapMs);
        connTestDataInfo.append("}");
    }

    private void appendCellInfo(StringBuilder test) {
        ServiceState ss = CoreMediator.getInstance().getServiceState();
        // The operator name is added only when the service state is known and not in service; a
        // null state adds nothing.
        if (ss != null && ss.getState() != ServiceState.STATE_IN_SERVICE) {
            test.append("lcells{");
            test.append(CoreMediator.getEngine().getOperatorName());
            test.append("}");
        }
    }

    private void appendRadioInfo(StringBuilder messageBuilder) {
        messageBuilder.append(CoreMediator.getInstance().getMonitorStats().toLogString());
    }

    private void appendEnvInfo(StringBuilder messageBuilder) {
        StringBuilder extras = Dataset.getInstance().getExtras();
        if (extras != null) {
            messageBuilder.append(extras);
        }
    }

    /**
     * Mirrors the connType derivation in runTest, but it reuses the serviceState captured there
     * rather than reading it again.
     */
    private void updatePostType() {
        boolean wifi = ConnectivityUtil.isWifiConnected();
        boolean cellular = ConnectivityUtil.isMobileConnected();

        postConnType = 2;

        if (wifi) {
            postConnType = 0;
        }

        if (cellular) {
            postConnType = 1;
        }

        if (serviceState == ServiceState.STATE_OUT_OF_SERVICE) {
            postConnType = -1;
        }
    }

    private void appendDozeInfo(StringBuilder messageBuilder) {
        if (CoreMediator.getEngine() != null) {
            messageBuilder.append("dm{").append(dozeMode ? "1" : "0").append("}");
            messageBuilder.append("ldm{").append(SystemFeatures.isDataSaverActive() ? "1" : "0").append("}");
        }
    }

    private void appendSessionInfo(StringBuilder messageBuilder, long rtt) {
        // The test's start timestamp is used as the task lookup time, so the same task that set
        // the interval in runTest is reported.
        final TaskRecord task = findTask(rtt, mobileConnected, wifiConnected);
        if (task != null) {
            messageBuilder.append("tsk{");
            messageBuilder.append(task.name);
            messageBuilder.append("#");
            messageBuilder.append(task.durationMs);
            messageBuilder.append("#");
            messageBuilder.append(getTimeoutMs());
            messageBuilder.append("#");
            messageBuilder.append(task.flagged ? 1 : 0);
            messageBuilder.append("}");
        }
    }

    private void submitConnectionInfo(@NonNull ProbeRequest probeRequest, long timestamp) {
        NetworkState query = ServiceLocator.getSubscription();
        CellData cd = CoreMediator.getPermissions().isDataCellEnabled() ? CoreMediator.getCellData(query) : null;
        Location lastLocation = CoreMediator.getLastLocation();
        long geoKey;
        int accuracy;
        String locationInfo;
        // A location counts only if it is younger than 120000 ms (two minutes). Otherwise geoKey
        // is 0, accuracy is -1 and the provider is an empty string.
        if (lastLocation != null && SystemInfo.getCurrentTimestamp() - lastLocation.getTime() < 120000) {
            double lat = lastLocation.getLatitude();
            double lon = lastLocation.getLongitude();
            float acc = lastLocation.getAccuracy();
            geoKey = DataCodec.coordsToKey(lat, lon);
            // A missing or non-positive accuracy is stored as -1; for example, 12.7 m is truncated
            // to 12.
            accuracy = (lastLocation.hasAccuracy() && acc > 0 ? (int) acc : -1);
            locationInfo = lastLocation.getProvider();
        } else {
            geoKey = 0;
            accuracy = -1;
            locationInfo = "";
        }
        int signalStrength = -1;
        if (signalInfo != null) {
            signalStrength = signalInfo.getDbm();
        }

        ConnectionInfo ci = new ConnectionInfo();
        ci.timestamp = timestamp;
        ci.networkName = (cd == null ? "" : cd.getNetwork().getName());
        ci.networkType = (cd == null ? 0 : cd.getNetworkType());
        ci.cellData = cd;
        ci.signalStrength = signalStrength;
        ci.geoKey = geoKey;
        ci.accuracy = accuracy;
        ci.provider = locationInfo;
        ci.probeCount = probeRequest.getCount();
        ci.probeTotal = probeRequest.getCount();
        ci.resultCode = probeRequest.getResultCode();
        ci.preConnType = connType;
        ci.postConnType = postConnType;
        ci.retries = probeRequest.getRetries();
        ci.ttl = probeRequest.getTtl();
        ci.label = probeRequest.getLabel();
        // When the test started on wifi, the network type is fixed to WIFI instead of the current
        // type read at finish time.
        ci.currentNetworkType = connType == 0 ?
                NetworkTypes.NetworkType.WIFI.getValue() :
                NetworkTypes.getCurrentType();
        DataStore store = CoreMediator.getUtilities();
        if (store != null) {
            store.saveConnectTest(ci);
            // Each save is followed by pruning old stored tests, with 60 passed as the limit.
            store.deleteOldConnectTests(60);
        }

    }

    private void appendAttachState(StringBuilder messageBuilder) {
        messageBuilder.append("atpre{");
        messageBuilder.append(connType);
        messageBuilder.append("}");
        messageBuilder.append("atpost{");
        messageBuilder.append(postConnType);
        messageBuilder.append("}");
    }

    private void appendPendingEvents(StringBuilder messageBuilder) {
        long prevTimestamp = 0;
        if (pendingEvents != null) {
            // events less than a second apart are collapsed into the first one
            for (Map.Entry<Long, String> eventEntry : pendingEvents.entrySet()) {
                // Comparison is against the last kept event, not the previous one. For example,
                // with events at 5000, 5600 and 6200, the first is kept, 5600 is dropped (600
                // apart), and 6200 is kept (1200 after 5000).
                if (eventEntry.getKey() - prevTimestamp > 1000) {
                    prevTimestamp = eventEntry.getKey();
                    messageBuilder.append(eventEntry.getValue());
                }
            }
            // Clearing here means each report contains only the events queued since the previous
            // report.
            pendingEvents.clear();
        }
    }

    @Override
    public void onSignalStrengthChanged(SignalInfo newInfo) {
        try {
            // Readings that do not support the data service are ignored, so a voice-only update
            // cannot replace a data reading.
            if (newInfo.supports(CellSnapshot.ServiceType.DATA)) {
                this.signalInfo = newInfo;
            }
        } catch (Exception t) {
            CoreMediator.reportException(t);
        }
    }

    @Override
    public void onCellInfoChanged(CellSnapshot snapshot) {
    }

    @Override
    public void onCellLocationChanged(CellData cs) {
    }

    @Override
    public TextAppender getFormatter() {
        return null;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getVersion() {
        return descriptor;
    }

    public void runTest(long timestamp, String tag) {
        this.tag = tag;
        // The result is compared against the task duration below, or against the one-hour timeout
        // if there is none.
        final long elapsed = timestamp - lastTestTime;            // elapsed from our last test

        boolean forcedMode = false;

        long currentTime = SystemInfo.getCurrentTimestamp();
        wifiConnected = ConnectivityUtil.isWifiConnected() ? 1 : 0;
        mobileConnected = ConnectivityUtil.isNetworkConnected(true) ? 1 : 0;
        secondaryNetwork = ConnectivityUtil.isSecondaryConnected() ? 1 : 0;
        boolean prevDoze = dozeMode;
        dozeMode = SystemFeatures.isDeviceIdle();
        // On Android N and later, leaving doze since the previous call forces a test even when the
        // interval has not passed.
        if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.N && prevDoze && !dozeMode) {
            forcedMode = true;
        }
        long totalTaskTime = ConnectionSetupMonitor.getTaskDuration(this, currentTime, mobileConnected, wifiConnected);
        // For example, with the default 3600000 ms interval and 2000000 ms elapsed, the method
        // returns without touching any stored state except tag, the connectivity flags and
        // dozeMode.
        if (!forcedMode && elapsed < totalTaskTime) {
            /* too soon since the last test */
            return;
        }
        lastTestTime = timestamp;
        gapMs = elapsed;                            // elapsed time since last test for report
        long timestampC = SystemInfo.getStatsCounterC();
        // Measures the same gap on counter C, so the report can compare two clocks between
        // consecutive tests.
        checkGapMs = timestampC - lastCheckTime;
        lastCheckTime = timestampC;

        ServiceState ss = CoreMediator.getInstance().getServiceState();
        serviceState = 0;
        if (ss != null) {
            serviceState = ss.getState();
        }
        connType = 2;
        boolean runTests = true;

        if (wifiConnected > 0) {
            // Each connected network must have its test enabled in permissions, or no test and no
            // envPre event happen at all.
            runTests &= checkPrimaryNetwork();
            connType = 0;
        }

        if (mobileConnected > 0) {
            runTests &= checkSecondaryNetwork();
            connType = 1;
        }

        if (serviceState == ServiceState.STATE_OUT_OF_SERVICE) {
            connType = -1;
        }

        // The roaming permission is consulted only when secondary connectivity is present without
        // wifi.
        if (wifiConnected == 0 && secondaryNetwork > 0) {
            runTests &= checkTertiaryNetwork();
        }

        if (runTests) {
            recordEvent("envPre", currentTime);

            // A live probe needs in-service state, some connection and no doze. Otherwise
            // finishTest runs immediately, so a report is still produced with an empty probe.
            if (serviceState == ServiceState.STATE_IN_SERVICE && (mobileConnected > 0 || wifiConnected > 0) && !dozeMode) {
                startTest(currentTime);
                return;
            }
            finishTest(currentTime, new ProbeRequest());
        }
    }

    private void recordEvent(String prefix, long timestamp) {
        StringBuilder eventBuilder = new StringBuilder();
        Location loc = CoreMediator.getLastLocation();
        SystemInfoBuilder.appendLegacyState(eventBuilder, prefix, timestamp, signalInfo, loc);
        // The map key is the current time, not the timestamp argument, so ordering follows when
        // events were recorded.
        this.pendingEvents.put(SystemInfo.getCurrentTimestamp(), eventBuilder.toString());
    }

    /**
     * Wifi uses getTask and mobile uses getActiveTask. Mobile wins when both are connected, and
     * with neither connected the result is null.
     */
    private static TaskRecord findTask(long activityTime, int mobileConnected, int wifiConnected) {
        TaskRecord wifiTask = wifiConnected > 0 &&
                CoreMediator.getInstance().getStatistics().getTask(activityTime) instanceof TaskRecord ?
                (TaskRecord) CoreMediator.getInstance().getStatistics().getTask(activityTime) :
                null;
        TaskRecord activeTask = mobileConnected > 0 &&
                CoreMediator.getInstance().getStatistics().getActiveTask(activityTime) instanceof TaskRecord ?
                (TaskRecord) CoreMediator.getInstance().getStatistics().getActiveTask(activityTime) :
                null;
        return mobileConnected > 0 ? activeTask : wifiTask;
    }

    /**
     * Falls back to the fixed timeout when there is no task or the task has no duration.
     */
    private static long getTaskDuration(ConnectionSetupMonitor connectionSetupMonitor, long rtt, int mobileConnected, int wifiConnected) {
        long totalDuration = connectionSetupMonitor.getTimeoutMs();
        TaskRecord record = findTask(rtt, mobileConnected, wifiConnected);
        if (record != null && record.hasDuration) {
            totalDuration = record.durationMs;
        }
        return totalDuration;
    }

    private static boolean findTaskFlagged(long rtt, int mobileConnected, int wifiConnected) {
        TaskRecord record = findTask(rtt, mobileConnected, wifiConnected);
        return record != null && record.flagged;
    }

    private boolean checkPrimaryNetwork() {
        return CoreMediator.getPermissions().isConntestWifiEnabled();
    }

    private boolean checkSecondaryNetwork() {
        return CoreMediator.getPermissions().isConntestMobileEnabled();
    }

    private boolean checkTertiaryNetwork() {
        return CoreMediator.getPermissions().isConntestRoamEnabled();
    }

    private String getServerUrl() {
        return CoreMediator.getClientConfig().getConnTestUrl();
    }

    private int getTimeoutMs() {
        // 3600000 ms is one hour. It is the default test interval and the fourth field of tsk{..}.
        return 3600000;
    }
}
