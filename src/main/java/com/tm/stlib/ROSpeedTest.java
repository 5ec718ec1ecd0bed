/*
 * Runs a series of network measurements (download, upload, HTTP and ICMP ping, a web page load and
 * a latency step) by driving a SpeedTestController and reporting to an ROSpeedTestListener. The
 * controller reports each event through the taskListener callback as an integer code. Finishing
 * codes build a result object, notify the listener and call runNextStep, which starts the next
 * enabled task, so the run moves forward one event at a time. Enabled tasks are held as per-type
 * id values that are zeroed once started, so each runs at most once per instance. Cancelling,
 * losing the radio and the end event all unregister from the core and drop the listener, so no
 * later callbacks reach it.
 */
package com.tm.stlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;
import com.tm.monitoring.CoreMediator;
import com.tm.network.NetworkTypes;
import com.tm.network.probe.ValueContainer;
import com.tm.network.probe.WebLoadTracker;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.speedtest.SpeedTestObserver;
import com.tm.speedtest2.SpeedTestCallback;
import com.tm.speedtest2.SpeedTestConfig;
import com.tm.speedtest2.SpeedTestController;
import com.tm.system.ConnectivityUtil;
import com.tm.util.Logger;

/**
 * The RadioOptimizer Speedtest
 */
@SuppressWarnings("unused")
public class ROSpeedTest extends ROPerformanceTest {

    /**
     * Reasons the test can be canceled
     */
    public enum CancelReason {
        /**
         * Test was canceled by calling cancelSpeedtest
         */
        CANCELED_BY_USER,
        /**
         * Test was canceled because the radio was off
         */
        CANCELED_RADIO_OFF,

        /**
         * Test was canceled because of an unexpected error
         */
        CANCELED_ERROR;

        /**
         * The number is the declaration position: CANCELED_BY_USER is 0, CANCELED_RADIO_OFF is 1
         * and CANCELED_ERROR is 2. Reordering the constants changes these values.
         */
        public int toInteger() {
            return ordinal();
        }
    }

    /**
     * Maps each way of combining samples into an overall value to the integer stored in
     * SpeedTestConfig through the builder.
     */
    public enum ThroughputCalculationMethod {
        AVERAGE(0),
        SKIP_BEST10_WORST40(1),
        SKIP_BEST10_WORST30(2);

        private final int value;

        ThroughputCalculationMethod(final int newValue) {
            value = newValue;
        }

        public int toInteger() {
            return value;
        }

        /**
         * Only 0 and 2 have their own cases. Any other value, including 1, negatives and unknown
         * codes, falls to SKIP_BEST10_WORST40, so the result is never null. For example, 7 gives
         * SKIP_BEST10_WORST40.
         */
        @NonNull
        public static ThroughputCalculationMethod fromInteger(int value) {
            ThroughputCalculationMethod result;
            switch (value) {
                case 0:
                    result = AVERAGE;
                    break;
                case 2:
                    result = SKIP_BEST10_WORST30;
                    break;
                default:
                    result = SKIP_BEST10_WORST40;
            }
            return result;
        }
    }

    /**
     * list of the possible measurement tasks
     */
    public enum TaskType {
        DOWNLOAD,
        UPLOAD,
        PING_HTTP,
        PING_ICMP,
        WEBSITE
    }

    /**
     * Radio and network snapshot taken by canRun when each task starts. The finish methods use it
     * as the start environment of that task's result.
     */
    private ROEnvironment environment;
    /**
     * Holds two signal samples from core event 24, one for the start and one for the end of a
     * task. Integer.MIN_VALUE marks a slot that has not been filled since the last reset in
     * runNextStep.
     */
    private int[] throughputSamples = new int[] {
            Integer.MIN_VALUE, Integer.MIN_VALUE
    };
    /**
     * Next slot of throughputSamples to write. It alternates between 0 and 1.
     */
    private int sampleIndex = 0;
    /**
     * Refreshed from the core on every canRun call, so it holds the position from the most recent
     * task start or finish.
     */
    private Location location;
    private ROSTTaskResultDataTransfer dlResult;
    private ROSTTaskResultDataTransfer ulResult;
    private ROSTTaskResultPing pingResult;
    private ROSTTaskResultPing httpPingResult;
    private ROSTTaskResultWebsite webResult;
    /**
     * Guard for finishWebsiteTask. It is 0 while a website result is still owed and 1 once it has
     * been built, so repeated finish events are ignored.
     */
    private int webTaskCount;

    /**
     * Holds the last core error code in the range 501 to 509, or 508 when no WebView is available.
     * Any positive value marks the current task's result as invalid. It is reset to 0 each time a
     * new step is picked.
     */
    private int errorCode;

    @Nullable
    private ROSpeedTestListener listener;
    /**
     * Core state passed to handleState for the latency step: 10 when location is enabled,
     * otherwise 0. It is zeroed once started.
     */
    private int latencyTaskId;

    /**
     * Core state for the web page task: 5 when enabled, otherwise 0. It is zeroed when the task
     * starts or is skipped.
     */
    private int websiteTaskId;
    /**
     * Task id to pass to core.startTask, indexed by TaskType ordinal; 0 means disabled or already
     * started. It has only four slots, so the website type is never reached through it.
     */
    private int[] taskCounts = new int[] {
            0, 0, 0, 0
    };
    /**
     * Parallel to taskCounts by index, so the type reported to onSpeedtestTaskDidStart matches the
     * slot being started.
     */
    private TaskType[] taskTypes = new TaskType[] {
            TaskType.DOWNLOAD, TaskType.UPLOAD, TaskType.PING_HTTP, TaskType.PING_ICMP,
            TaskType.WEBSITE
    };
    /**
     * Starts at 0. The first runNextStep passes this value to the core and sets it to -1, and
     * every later call takes the branch that picks the next task.
     */
    private int pendingTask;

    /**
     * Created per instance from the same config. All measurement, result values and the session
     * uid come from it.
     */
    private final SpeedTestController core;

    /**
     * Instantiates a new speed test.
     *
     * @param context
     *            the context
     * @param listener
     *            the listener
     * @param stConfig
     *            the config for the speedtest
     * @throws NetPerformException
     *             thrown by the base performance test
     */
    ROSpeedTest(Context context, ROSpeedTestListener listener, SpeedTestConfig stConfig) throws NetPerformException {
        // Must come first in the constructor. After this the base-class config field is
        // overwritten with the same stConfig.
        super(context, stConfig);
        this.listener = listener;
        config = stConfig;
        core = SpeedTestController.newInstance(context, stConfig);
        // Registers the shared callback that turns every core event into result building and task
        // sequencing, before any test is started.
        core.registerListener(taskListener);

        int type = TaskType.DOWNLOAD.ordinal();
        if (stConfig.isDownloadEnabled()) {
            // The values are core state codes, not counts. For example, with download and ICMP
            // ping enabled the slots become {2, 0, 0, 4}, and tasks run in slot order.
            taskCounts[type] = 2;
        }
        type = TaskType.UPLOAD.ordinal();
        if (stConfig.isUploadEnabled()) {
            taskCounts[type] = 3;
        }
        type = TaskType.PING_HTTP.ordinal();
        if (stConfig.isHttpPingEnabled()) {
            taskCounts[type] = 6;
        }
        type = TaskType.PING_ICMP.ordinal();
        if (stConfig.isHostPingEnabled()) {
            taskCounts[type] = 4;
        }
        pendingTask = 0;
        websiteTaskId = stConfig.isWebEnabled() ? 5 : 0;
        latencyTaskId = stConfig.isLocationEnabled() ? 10 : 0;
    }

    /**
     * Keeps the older flag-based signature and routes it through buildConfig. Location collection
     * follows the web page flag, as it does in the builder.
     */
    @Deprecated
    public ROSpeedTest(Context context, ROSpeedTestListener listener, boolean enableDL, boolean enableUL,
            boolean enablePing, boolean enableHttpPing, boolean enableWeb, boolean storeToInternalDB)
            throws NetPerformException {
        this(context, listener, buildConfig(enableDL, enableUL, enablePing, enableHttpPing, enableWeb, storeToInternalDB));
    }

    private static SpeedTestConfig buildConfig(boolean enableDL, boolean enableUL, boolean enablePingICMP,
            boolean enablePingHTTP, boolean enableWebPage, boolean logDataToLocal) {
        // Starts from the stored config and then overrides only the task flags. The APN override
        // is always off, and uploading results follows logDataToLocal.
        SpeedTestConfig stConfig = loadConfig();
        stConfig.setDownloadEnabled(enableDL);
        stConfig.setUploadEnabled(enableUL);
        stConfig.setPingEnabled(enablePingICMP);
        stConfig.setHttpPingEnabled(enablePingHTTP);
        stConfig.setWebPageTestEnabled(enableWebPage);
        stConfig.setLocationEnabled(enableWebPage);
        stConfig.setApnOverride(false);
        stConfig.setUploadResults(logDataToLocal);
        return stConfig;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tm.stlib.ROPerformanceTest#start()
     */
    @Override
    protected boolean start() {
        // The core listener is registered only when the base class allows the test to be
        // scheduled. Otherwise false is returned and nothing is started on the core.
        boolean canSchedule = super.start();
        if (canSchedule) {
            core.registerListener();
        }
        return canSchedule;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tm.stlib.ROPerformanceTest#cancel()
     */
    @Override
    public void cancel() {
        cancelWithReason(CancelReason.CANCELED_BY_USER);
    }

    @Override
    protected void reportSkip(ROSpeedTestListener.SkipReason reason) {
        if (listener != null) {
            listener.onSpeedTestDidNotStart(reason);
        }
    }

    /**
     * Starts the speedtest
     * 
     * @return true if the test is started, false otherwise
     */
    public boolean startSpeedtest() {
        return start();
    }

    /**
     * Stops the speedtest after it was started
     */
    public void cancelSpeedtest() {
        cancel();
    }

    /**
     * Cancel speedtest.
     * 
     * @param reason
     *            the reason why test was canceled
     */
    private void cancelWithReason(CancelReason reason) {
        // Stops the base scheduling first, then the core, then detaches from core events so no
        // finish events arrive after the cancel notice.
        super.cancel();
        core.cancel();
        core.unregisterListener();
        if (listener != null) {
            // The listener is told once with the current uid. It is then cleared, so a second
            // cancel sends no second notice.
            listener.onSpeedtestDidCancel(core.getUid(), reason);
        }
        listener = null;
        // testRunning acts as a once-only flag here and in runNextStep. Whichever of cancel or
        // finish runs first sends its final call to the core, and the other is skipped.
        if (isDeviceEligible()) {
            if (!testRunning) {
                core.cancel(reason);
            }
            testRunning = true;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tm.stlib.ROPerformanceTest#runNextStep()
     */
    @Override
    protected void runNextStep() {
        super.runNextStep();
        // task holds the value handed to the core. In the first-call branch it is pendingTask
        // itself, 0 after construction.
        int task = pendingTask;
        if (pendingTask < 0) {
            errorCode = 0;
            // Clears the signal samples, error and sample index so the next task's result does not
            // inherit them from the previous task.
            throughputSamples[0] = Integer.MIN_VALUE;
            throughputSamples[1] = Integer.MIN_VALUE;
            sampleIndex = 0;
            // Snapshots the environment before the task starts, and also refreshes location as a
            // side effect.
            environment = canRun();
            for (int i = 0; i < taskCounts.length; i++) {
                if (taskCounts[i] > 0) {
                    task = taskCounts[i];
                    // Zeroed before handing the task to the core, so a re-entrant runNextStep from
                    // a finish callback moves on to the next slot instead of repeating this one.
                    taskCounts[i] = 0;
                    // The radio is checked before each task. If it is off, the whole test is
                    // cancelled with CANCELED_RADIO_OFF instead of skipping to the next task.
                    if (ConnectivityUtil.isRadioOn()) {
                        if (listener != null) {
                            listener.onSpeedtestTaskDidStart(taskTypes[i]);
                        }
                        core.handleState(task);
                        return;
                    } else {
                        cancelWithReason(CancelReason.CANCELED_RADIO_OFF);
                        return;
                    }
                }
            }
            // Only after all data-transfer and ping slots are zero does the run reach the web page
            // task, and then latency. The web page task takes precedence over latency.
            if (websiteTaskId > 0) {
                if (ConnectivityUtil.isRadioOn()) {
                    startWebsiteTask();
                } else {
                    cancelWithReason(CancelReason.CANCELED_RADIO_OFF);
                }
                return;
            } else if (latencyTaskId > 0) {
                if (ConnectivityUtil.isRadioOn()) {
                    startLatencyTask();
                } else {
                    cancelWithReason(CancelReason.CANCELED_RADIO_OFF);
                }
                return;
            }
            // No tasks remain. The core is finished only if no cancel or earlier finish has
            // already set testRunning.
            if (!testRunning) {
                core.finish();
            }
            testRunning = true;
        } else {
            // Runs only on the first call after construction: passes the initial state 0 to the
            // core and switches to task selection for later calls.
            core.handleState(task);
            pendingTask = -1;
        }
    }

    /**
     * Despite the name, this never refuses. It always returns a new snapshot, and any field it
     * cannot read stays unset.
     */
    private ROEnvironment canRun() {
        ROEnvironment environment = new ROEnvironment();
        environment.wifi = ConnectivityUtil.isWifiConnected();
        try {
            NetworkState info = ServiceLocator.getSubscription();
            String op = info.getNetworkOperator();
            // Operator codes shorter than three characters cannot hold a country code, so the
            // fallback code is used. A null fallback throws, and the catch below leaves the
            // remaining fields unset.
            if (op == null || op.length() < 3) {
                op = info.getFallbackOperatorCode();
            }
            int length = op.length();
            if (length >= 3) {
                // The first three characters are the country code and the rest is the network
                // code. For example, "310260" gives mcc "310" and mnc "260", and exactly three
                // characters leaves mnc unset.
                environment.mcc = op.substring(0, 3);
                if (length > 3) {
                    environment.mnc = op.substring(3);
                }
            }
            CellLocation cellLocation = info.getCellLocation();
            if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsm = (GsmCellLocation) cellLocation;
                // Only the low 16 bits of the cell id are kept. For example, 0x12345 becomes
                // 0x2345, which is 9029, and -1 becomes 65535.
                environment.cid = String.valueOf(gsm.getCid() & 0xffff);
                environment.lac = String.valueOf(gsm.getLac());
            }
            environment.rat = NetworkTypes.getTypeName(info.getNetworkType());
        } catch (Exception e) {
            // radio details are optional, missing ones stay unset
        }
        location = core.getLocation();
        return environment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void startWebsiteTask() {
        final WebView webView;
        if (listener != null) {
            listener.onSpeedtestTaskDidStart(TaskType.WEBSITE);
            // The WebView comes from the caller. Without a listener there is none, and the task is
            // reported as missing a WebView.
            webView = listener.getWebView();
        } else {
            webView = null;
        }
        if (webView != null) {
            // The core's tracker becomes the page client so it can time the page load.
            // finishWebsiteTask detaches it again.
            WebLoadTracker client = core.createTaskHandler();
            webView.setWebViewClient(client);
            webView.setOnTouchListener(null);
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            // Clearing the cache makes the load fetch from the network rather than reuse stored
            // pages.
            webView.clearCache(true);
            if (config.isJavaScriptEnabled()) {
                webView.getSettings().setJavaScriptEnabled(true);
            }
            // The core is told the task started before the load begins. Zeroing the id and the
            // finish guard afterwards makes the next runNextStep skip the web page task and allows
            // exactly one result.
            core.handleState(websiteTaskId);
            websiteTaskId = 0;
            webTaskCount = 0;
            try {
                // The timeout starts before loadUrl. A failure to start the load is only reported,
                // so the run then depends on the tracker's timeout or later core events to
                // continue.
                client.startTimeout();
                webView.loadUrl(core.getPageUrl());
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
        } else {
            // Without a WebView, error 508 is recorded and the task is finished at once. Its
            // result is therefore invalid, and the run continues to the next step.
            reportMissingWebView();
            websiteTaskId = 0;
            webTaskCount = 0;
            finishWebsiteTask();
        }
    }

    private void reportMissingWebView() {
        errorCode = 508;

        NetPerformException ex = new NetPerformException("WebView must not be null");
        Log.e("ROSpeedTest", "ROSpeedTestListener#getWebView returns null!", ex);

        CoreMediator.reportException(ex);
    }

    /**
     * @return unique ID of test session that 1 SpeedTest instance provides or null if the core library is disabled
     *         remotely
     */
    @Nullable
    public String getUniqueSpeedTestId() {
        // Null when the library is disabled remotely. The same check guards the other server
        // getters below.
        if (!NetPerformContext.isDisabledRemotely() && core != null) {
            return core.getUid();
        }
        return null;
    }

    /**
     * @return URL of the server that was selected for the speedtest or null if the core library is disabled remotely
     */
    @Nullable
    public String getSpeedtestServerURL() {
        if (!NetPerformContext.isDisabledRemotely() && core != null) {
            return core.getHost();

        }
        return null;
    }

    /**
     * @return ISO country code of the server that was selected for the speedtest or null if the core library is
     *         disabled remotely
     */
    @Nullable
    public String getSpeedtestServerIsoCountryCode() {
        if (!NetPerformContext.isDisabledRemotely() && core != null) {
            return core.getHostIso();

        }
        return null;
    }

    /**
     * @return Timestamp of the SpeedTest measurement request to server; 0 when no measurement
     *         started (the server could not be reached) or the core library is disabled remotely.
     */
    public long getTimestamp() {
        if (!NetPerformContext.isDisabledRemotely() && core != null) {
            // Stays 0 when no measurement started, as stated above; the value comes from the core,
            // not from this class.
            return core.getTestTime();
        }
        return 0;
    }

    /**
     * @return a {@link Location} object containing the geographic location of the speedtest
     */
    public Location getLocation() {
        // Returns the location captured by the most recent canRun call, or null before the first
        // task.
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return location;
    }

    /**
     * @return the download speedtest results
     */
    public ROSTTaskResultDataTransfer getDLResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return dlResult;
    }

    /**
     * @return the upload speedtest results
     */
    public ROSTTaskResultDataTransfer getULResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return ulResult;
    }

    /**
     * @return the ping (TaskTypePing) speedtest results
     */
    public ROSTTaskResultPing getPingResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return pingResult;
    }

    /**
     * @return the ping (TaskTypePingHttp) speedtest results
     */
    public ROSTTaskResultPing getHttpPingResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return httpPingResult;
    }

    /**
     * @return the web page speedtest results
     */
    public ROSTTaskResultWebsite getWebResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }
        return webResult;
    }

    /**
     * All bounds are exclusive except the upper bounds of the HTTP ping and website ranges. So
     * 100, 200, 300, 310 and 400 give null. For example, 150 is DOWNLOAD, 312 is PING_HTTP and 305
     * is PING_ICMP.
     */
    private static TaskType taskTypeFromCode(int code) {
        TaskType type = null;
        if (100 < code && code < 200) {
            type = TaskType.DOWNLOAD;
        } else if (200 < code && code < 300) {
            type = TaskType.UPLOAD;
        } else if (300 < code && code < 310) {
            type = TaskType.PING_ICMP;
        } else if (310 < code && code <= 312) {
            type = TaskType.PING_HTTP;
        } else if (400 < code && code <= 403) {
            type = TaskType.WEBSITE;
        }
        return type;
    }

    private void finishDownloadTask() {
        // Each finish method follows the same pattern: take the start snapshot, capture an end
        // snapshot now, apply the two signal samples, copy core values, notify, then advance.
        dlResult = new ROSTTaskResultDataTransfer();
        dlResult.environmentStart = environment;
        dlResult.environmentEnd = canRun();
        // setSignalStrength changes the start snapshot object itself, which is the one stored in
        // the environment field.
        dlResult.environmentStart.setSignalStrength(throughputSamples[0]);
        dlResult.environmentEnd.setSignalStrength(throughputSamples[1]);
        dlResult.timestamp = core.getStartTime();
        // A result is valid only when no test is pending and no error code above 0 was seen since
        // this task began.
        dlResult.valid = !testPending && errorCode <= 0;
        dlResult.throughput = core.getDownloadThroughput();
        dlResult.throughputAverage = core.getDownloadAverage();
        dlResult.throughputBest50 = core.getDownloadB50();
        if (listener != null) {
            listener.onSpeedtestTaskDidFinish(TaskType.DOWNLOAD, dlResult);
        }
        // Starts the next task from inside the core callback, so the next task's start-up runs
        // before this finish event returns.
        runNextStep();
    }

    private void finishUploadTask() {
        ulResult = new ROSTTaskResultDataTransfer();
        ulResult.environmentStart = environment;
        ulResult.environmentEnd = canRun();
        ulResult.environmentStart.setSignalStrength(throughputSamples[0]);
        ulResult.environmentEnd.setSignalStrength(throughputSamples[1]);
        ulResult.timestamp = core.getStartTime();
        ulResult.valid = !testPending && errorCode <= 0;
        ulResult.throughput = core.getUploadThroughput();
        ulResult.throughputAverage = core.getUploadAverage();
        ulResult.throughputBest50 = core.getUploadB50();
        if (listener != null) {
            listener.onSpeedtestTaskDidFinish(TaskType.UPLOAD, ulResult);
        }
        runNextStep();
    }

    private void finishHttpPingTask() {
        httpPingResult = new ROSTTaskResultPing();
        httpPingResult.environmentStart = environment;
        httpPingResult.environmentEnd = canRun();
        httpPingResult.environmentStart.setSignalStrength(throughputSamples[0]);
        httpPingResult.environmentEnd.setSignalStrength(throughputSamples[1]);
        httpPingResult.timestamp = core.getStartTime();
        httpPingResult.valid = !testPending && errorCode <= 0;
        httpPingResult.minDelayMillis = core.getMinDelay();
        httpPingResult.averageDelayMillis = core.getAvgDelay();
        // The trimmed average from the core is stored as the best-3-of-5 value.
        httpPingResult.averageDelayBest3of5Millis = core.getTrimmedAverageDelay();
        if (listener != null) {
            listener.onSpeedtestTaskDidFinish(TaskType.PING_HTTP, httpPingResult);
        }
        runNextStep();
    }

    private void finishPingTask() {
        pingResult = new ROSTTaskResultPing();
        pingResult.environmentStart = environment;
        pingResult.environmentEnd = canRun();
        pingResult.environmentStart.setSignalStrength(throughputSamples[0]);
        pingResult.environmentEnd.setSignalStrength(throughputSamples[1]);
        pingResult.timestamp = core.getStartTime();
        pingResult.valid = !testPending && errorCode <= 0;
        // ICMP delays come from the core's ping getters, not from the HTTP delay getters used
        // above.
        pingResult.minDelayMillis = core.getPingMin();
        pingResult.averageDelayMillis = core.getPingAvg();
        if (listener != null) {
            listener.onSpeedtestTaskDidFinish(TaskType.PING_ICMP, pingResult);
            // Router details go only to extended listeners, and only when the core has some.
            if (core.getResultProvider() != null && listener instanceof SpeedTestObserver) {
                ((SpeedTestObserver) listener).onResult(core.getResultProvider());
            }
        }
        runNextStep();
    }

    private void finishWebsiteTask() {
        // Both the missing-WebView path and core event 400 end up here. The guard means only the
        // first of them builds a result and advances the run.
        if (webTaskCount == 0) {
            webTaskCount++;
            webResult = new ROSTTaskResultWebsite();
            webResult.environmentStart = environment;
            webResult.environmentEnd = canRun();
            webResult.environmentStart.setSignalStrength(throughputSamples[0]);
            webResult.environmentEnd.setSignalStrength(throughputSamples[1]);
            webResult.timestamp = core.getStartTime();
            webResult.valid = !testPending && errorCode <= 0;
            webResult.loadingTimeMillis = core.getWebLoadTime();
            if (listener != null) {
                WebView webView = listener.getWebView();
                if (webView != null) {
                    // Detaches the tracker installed by startWebsiteTask so it stops receiving
                    // page events.
                    webView.setWebViewClient(null);
                }
                listener.onSpeedtestTaskDidFinish(TaskType.WEBSITE, webResult);
            }
            runNextStep();
        }
    }

    /**
     * Zeroed so the next runTest does not start latency again. Latency has no TaskType, so
     * onSpeedtestTaskDidStart is not called.
     */
    private void startLatencyTask() {
        // Nothing in this method moves the run forward. It continues only when a later core event
        // leads back to runNextStep.
        core.handleState(latencyTaskId);
        latencyTaskId = 0;
        if (listener instanceof SpeedTestObserver) {
            ((SpeedTestObserver) listener).showPlaybackStarted();
        }
    }

    /**
     * Called for core event 602: tells an extended listener the transfer is done, then advances to
     * the next step.
     */
    private void onTaskEnded() {
        if (listener instanceof SpeedTestObserver) {
            ((SpeedTestObserver) listener).showTransferDone();
        }
        runNextStep();
    }

    /**
     * Event 2000 is forwarded only to extended listeners, and only when the core has notification
     * settings.
     */
    private void reportResult() {
        if ((listener instanceof SpeedTestObserver) && core.getNotificationSettings() != null) {
            ((SpeedTestObserver) listener).onUpdate(core.getNotificationSettings());
        }
    }

    /**
     * Single entry point for all core events. It is registered in the constructor and dispatches
     * on taskCode, first for task transitions and then for errors, the end event or progress.
     */
    private final SpeedTestCallback taskListener = new SpeedTestCallback() {

        @Override
        public void onUpdate(int taskCode, int progress, Bundle bundle) {
            ValueContainer data = new ValueContainer();
            // Missing measures read as 0.
            data.instantValue = bundle.getLong("INSTANT_MEASURE", 0);
            data.averageValue = bundle.getLong("AVERAGE_MEASURE", 0);
            switch (taskCode) {
                case 24:
                    // signal samples at the start and the end of a task
                    throughputSamples[sampleIndex] = (int) data.instantValue;
                    sampleIndex = (sampleIndex + 1) % 2;
                    break;
                case 102:
                case 103:
                    // Codes 102 and 103 both end the download task. They also fall in the download
                    // progress range, so the progress branch below runs after the finish.
                    finishDownloadTask();
                    break;
                case 202:
                case 203:
                    finishUploadTask();
                    break;
                case 300:
                    finishPingTask();
                    break;
                case 312:
                    finishHttpPingTask();
                    break;
                case 400:
                    finishWebsiteTask();
                    break;
                case 602:
                    onTaskEnded();
                    break;
                // Server request complete: notify the listener, then make the first runNextStep
                // call, which hands state 0 to the core.
                case 1000:
                    if (listener != null) {
                        listener.onSpeedtestServerRequestDidFinish();
                        listener.onSpeedtestDidStart(core.getUid());
                    }
                    runNextStep();
                    break;
                case 1001:
                    if (listener != null) {
                        listener.onSpeedtestServerRequestDidStart();
                    }
                    break;
                case 1002:
                    if (listener != null) {
                        listener.onSpeedTestDidNotStart(ROSpeedTestListener.SkipReason.SERVER_NOT_AVAILABLE);
                    }
                    break;
                case 1003:
                    if (listener != null) {
                        listener.onSpeedTestDidNotStart(ROSpeedTestListener.SkipReason.IN_ROAMING);
                    }
                    break;
                case 2000:
                    reportResult();
                    break;
                default:
                    break;
            }

            // Error codes are only recorded here. The current task still finishes through its own
            // event, and its result is then marked invalid.
            if (taskCode >= 501 && taskCode <= 509) {
                errorCode = taskCode;
            } else if (taskCode == 1) {
                core.unregisterListener();
                if (listener != null) {
                    listener.onSpeedtestDidFinish(core.getUid());
                }
                core.clearListener();
                listener = null;
            } else {
                TaskType type = taskTypeFromCode(taskCode);
                if (type != null && listener != null) {
                    long tmp = data.instantValue;
                    // Progress arrives as a percentage and is passed on as a fraction. For
                    // example, 45 becomes 0.45.
                    double prog = progress / 100d;
                    if (type == TaskType.DOWNLOAD || type == TaskType.UPLOAD) {
                        tmp = data.instantValue;
                    }

                    // The speed argument is the instant measure for every task type, including the
                    // ping and website tasks.
                    listener.onSpeedtestTask(type, prog, tmp);

                    if (ROSpeedTest.this.listener instanceof SpeedTestObserver) {
                        ((SpeedTestObserver) ROSpeedTest.this.listener).onTaskSample(type, prog, data);
                    }

                    // Debug trace of each progress event with its type, code, fraction, speed and
                    // full sample.
                    Logger.log("STProgress", type + " " + taskCode + " " + prog + " " + tmp + " " + data.toString());
                }
            }
        }
    };
}
