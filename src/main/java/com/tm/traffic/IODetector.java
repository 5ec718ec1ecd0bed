/*
 * Samples proximity, light, signal strength and network type for ten seconds after each trigger,
 * then reports a summary of those samples to a listener Handler. triggerDetection posts message 1
 * to this object's own Handler, and handleMessage then registers the sensor and cell listeners if
 * no run is pending and schedules message 2 for ten seconds later. While listeners are registered,
 * the sensor and signal callbacks update the latest readings and append a SignalSample through
 * recordSample into a list shared under lock. Message 2 unregisters once the last pending run
 * ends, copies the samples, keeps this run's slice and summarizes it into seven comma-separated
 * numbers. Those numbers are wrapped as io{v{1}det{...}} and sent to the handler registered under
 * the trigger's details string.
 */
package com.tm.traffic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.listener.CellListener;
import com.tm.listener.ListenerRegistry;
import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.ConnectivityAccess;
import com.tm.platform.api.NetworkState;
import com.tm.platform.api.SensorManagerWrapper;
import com.tm.signal.SignalInfo;
import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;
import com.tm.util.Logger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class IODetector implements SensorEventListener, Handler.Callback, CellListener {
    private final String separator = ",";
    private Context context;
    private Handler handler;
    /**
     * Keyed by listener name; handleMessage looks up the details string of a trigger here, so a
     * result is delivered only when that string equals a name passed to addListener. listenerWhats
     * holds the matching message code under the same key.
     */
    ConcurrentHashMap<String, Handler> listeners;
    ConcurrentHashMap<String, Integer> listenerWhats;
    /**
     * Reset to 0 when a run starts and set by summarize to the total covered time in milliseconds.
     */
    private long sampleCount;
    ConnectivityAccess connectivityProvider;
    NetworkState telephonyProvider;

    private int proxEventCount; // number of accepted proximity updates
    private int lightEventCount; // number of accepted light updates
    /**
     * Guards the samples list, which the sensor and signal callbacks append to while handleMessage
     * clears and copies it.
     */
    private final Object lock = new Object();
    private long lastProxTimestamp;
    private long lastLightTimestamp;
    /**
     * Compared against SensorEvent.timestamp, which is in nanoseconds, so a proximity or light
     * update arriving within 200 ms of the last accepted one of the same kind is not taken.
     */
    private long minSampleInterval = 200000000L; // 200 ms in nanoseconds
    private List<SignalSample> samples = new ArrayList<SignalSample>(10);
    /**
     * Incremented once per start message and decremented once per stop message, so overlapping
     * triggers keep the listeners registered until the last run's stop arrives.
     */
    private int activeRuns = 0; // runs whose stop message is still pending
    Sensor proximitySensor;
    Sensor lightSensor;
    int proxValue = 0;
    int proxMaxRange = 0;
    int lightValue = 0;
    int lightMaxRange = 0;
    /**
     * Stored as both value and range when the device has no such sensor, so samples show -9999 for
     * it.
     */
    private final int unsetValue = -9999;
    private int networkType = -1;
    /**
     * Placeholder readings used in samples until the first signal-strength callback replaces them.
     */
    private int signalStrength = 99;

    public IODetector(Context context) {
        this.context = context;
        handler = new Handler(this);
        listeners = new ConcurrentHashMap<String, Handler>();
        listenerWhats = new ConcurrentHashMap<String, Integer>();
        connectivityProvider = ServiceLocator.getConnectivity();
        telephonyProvider = ServiceLocator.getSubscription();
    }

    /**
     * Allow components inside RO SDK to register for results after a certain period of time
     *
     * @param name    to allow identification by the registry listener
     * @param handler receives the detection result
     * @param what    the Handler needs to send to the acceptor.
     */
    public void addListener(final String name, Handler handler, int what) {
        // A null name or handler is ignored; adding an existing name replaces its handler and
        // message code.
        if (name == null || handler == null) return;
        this.listeners.put(name, handler);
        this.listenerWhats.put(name, what);
        Logger.log("IODetector", "added listener: " + name);
    }

    public void triggerDetection(String details) {
        // message 1 starts the sampling
        Message message = handler.obtainMessage(1);
        // The details string travels to the stop message and is used there as the listener key.
        message.obj = details;
        handler.sendMessage(message);
        Logger.log("IODetector", details + " triggered IO detection");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            SensorType type = SensorType.UNKNOWN;
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // The first event after registerSensors always passes, because the last timestamp
                // was reset to 0.
                if (event.timestamp - lastProxTimestamp > minSampleInterval) {
                    proxValue = (int) event.values[0];
                    lastProxTimestamp = event.timestamp;
                    type = SensorType.PROX;
                    proxEventCount++;
                }
            } else {
                if (event.sensor.getType() == Sensor.TYPE_LIGHT) {

                    if (event.timestamp - lastLightTimestamp > minSampleInterval) {
                        this.lightValue = (int) event.values[0];
                        lastLightTimestamp = event.timestamp;
                        type = SensorType.LIGHT;
                        lightEventCount++;
                    }
                }
            }
            // A sample is recorded for every sensor event, including throttled ones, carrying the
            // most recently accepted readings.
            recordSample();
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    /**
     * Produces "io{v{1}det{<summary>}}", or "io{v{1}}" when the summary is null. An empty summary
     * still yields "det{}".
     */
    private StringBuilder buildReport(String ioSummary) {
        StringBuilder sb = new StringBuilder();
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        df.applyPattern("##.###");

        sb.append("io{");
        sb.append("v{1}");

        // Only a null summary drops the det{} part; an empty string still produces det{}.
        if (ioSummary != null) {
            sb.append("det{");
            sb.append(ioSummary);
            sb.append("}");
        }

        sb.append("}");

        return sb;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Handler respHandler;
        String detail;
        int msgCode;
        StringBuilder sb;

        try {
            SensorManagerWrapper sensorManager = ServiceLocator.getTelephony();
            ListenerRegistry locTracker = CoreMediator.getInstance().getLocationTracker();

            switch (msg.what) {
                // Each run summarizes only the samples recorded after its own start, so samples from
                // an earlier run never reach this summary.
                case 1: // start sampling
                    sampleCount = 0;
                    int startIndex;
                    // initiate arraylist to hold values
                    synchronized (lock) {
                        if (samples == null) {
                            samples = new ArrayList<SignalSample>(10);
                        }
                        // The list is cleared only when no other run is pending, so overlapping
                        // runs share one list and each keeps only its own starting index.
                        if (activeRuns == 0) samples.clear();
                        startIndex = samples.size();
                    }

                    if (activeRuns == 0) {
                        // Sensors and the cell listener are registered only by the first of any
                        // overlapping runs.
                        registerSensors(sensorManager);
                        // register for signal strength change
                        locTracker.addCellListener(this);
                    }

                    msgCode = 2;
                    Message timeoutMsg = handler.obtainMessage(msgCode);
                    timeoutMsg.obj = msg.obj;
                    // arg1 carries this run's start index to the stop message, which drops the
                    // samples recorded before it.
                    timeoutMsg.arg1 = startIndex;
                    // timeout will be released in 10 seconds
                    handler.sendMessageDelayed(timeoutMsg, 10000L);
                    activeRuns++;
                    break;
                case 2: // stop sampling and report
                    // When the last pending run ends, listeners are removed first so collection stops
                    // before the samples are copied.
                    if (--activeRuns <= 0) {
                        // Clamps the counter so a stop message without a matching start cannot
                        // leave it negative.
                        activeRuns = 0;
                        sensorManager.unregisterListener(this);
                        locTracker.removeCellListener(this);
                    }

                    // detect IO from samples
                    List<SignalSample> runSamples = copySamples();
                    if (runSamples != null) {
                        // Math.min turns a start index past the end of the copy into an empty
                        // slice instead of an out-of-range error.
                        runSamples = runSamples.subList(Math.min(msg.arg1, runSamples.size()), runSamples.size());
                    }
                    // With no samples the summary is "", which buildReport still wraps as det{}.
                    String record = summarize(runSamples);

                    sb = buildReport(record);
                    detail = (String) msg.obj;

                    respHandler = listeners.get(detail);
                    if (respHandler != null) {
                        // The message code is looked up with the same key as the handler, as
                        // stored together by addListener.
                        msgCode = listenerWhats.get(detail);
                        Message resultMsg = respHandler.obtainMessage(msgCode);
                        resultMsg.obj = sb;
                        respHandler.sendMessage(resultMsg);
                    }
                    break;
                default:

            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }

    @Override
    public void onCellInfoChanged(CellSnapshot cellSnapshot) {
    }

    @Override
    public void onCellLocationChanged(CellData location) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    boolean locked = false;

    @Override
    public void onSignalStrengthChanged(SignalInfo ss) {
        // A null reading only clears the guard flag; no sample is recorded.
        if (ss == null) {
            locked = false;
            return;
        }
        try {
            // The flag skips a reading that arrives while an earlier one is still being processed;
            // the finally block clears it in every case.
            if (!locked) {
                locked = true;
                int signalStrength = ss.getDbm();
                this.signalStrength = signalStrength;

                NetworkInfo activeNetworkInfo = this.connectivityProvider.getActiveNetworkInfo();
                // -1 is recorded when there is no active network.
                networkType = activeNetworkInfo == null ? -1 : activeNetworkInfo.getType();

                recordSample();
            } else
                Logger.log("IODetector", "onSignalStrengthsChanged already locked");
        } catch (Exception e) {
            CoreMediator.reportException(e);
            Logger.log("IODetector", "onSignalStrengthChanged listener exception");
        } finally {
            locked = false;
        }
    }

    /**
     * @param sensorMgr wrapper used to access the sensors
     */
    private void registerSensors(SensorManagerWrapper sensorMgr) {

        // register for proximity change
        proximitySensor = sensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Without a proximity sensor both value and range become -9999 and no listener is
        // registered.
        if (proximitySensor == null) {
            // if this phone doesn't have proximity sensor

            proxValue = unsetValue;
            proxMaxRange = unsetValue;
        } else {

            sensorMgr.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            lastProxTimestamp = 0; // reset the last timestamp
            // The value starts at the sensor's maximum range, so samples recorded before the first
            // proximity event carry that range.
            proxValue = (int) proximitySensor.getMaximumRange(); // set sensor state to normal
            proxMaxRange = (int) proximitySensor.getMaximumRange();
        }

        // register for light change
        lightSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor == null) {
            lightValue = unsetValue;
            lightMaxRange = unsetValue;
        } else {

            sensorMgr.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            lastLightTimestamp = 0;
            // Unlike proximity, the light value is not reset here; samples keep the previous
            // reading until the first accepted light event.
            lightMaxRange = (int) lightSensor.getMaximumRange();
        }
    }

    private void recordSample() {

        // Sample times are wall-clock milliseconds, so periods in summarize are in milliseconds.
        long savedTime = SystemInfo.getCurrentTimestamp();
        // record the sample
        SignalSample sample = new SignalSample(savedTime, proxValue, lightValue, signalStrength, networkType,
                currentNetworkType());

        synchronized (lock) {
            samples.add(sample);
        }
    }

    private String summarize(final List<SignalSample> samples) {
        if (samples == null) return "";
        if (samples.size() < 1) return "";

        // Each sample's readings are weighted by the time until the next sample, so the last
        // sample contributes only its timestamp.
        SignalSample previous = samples.get(0);
        long previousTimestamp = previous.getTime();
        int previousProxValue = previous.getProxValue();
        int proxMaxRangeTemp = proxMaxRange;

        int previousLightValue = previous.getLightValue();

        int previousSignalStrength = previous.getSignalStrength();
        int previousNetworkType = previous.getNetworkType();
        int previousCurrentNetworkType = previous.getExtra();

        int[] metricValues = {0, 0, 0, 0, 0, 0, 0};
        for (int i = 1; i < samples.size(); i++) {
            SignalSample current = samples.get(i);
            // Example: samples at 0 ms (proximity 5), 200 ms (proximity 0) and 500 ms give metric
            // 1 = 5*200 + 0*300 = 1000 and metric 5 = 500.
            int period = (int) (current.getTime() - previousTimestamp);
            // Metric 0 counts intervals whose starting sample had a Wi-Fi network type, not time
            // spent on Wi-Fi.
            metricValues[0] += previousNetworkType == ConnectivityManager.TYPE_WIFI ? 1 : 0;
            metricValues[1] += previousProxValue * period;
            metricValues[2] += previousLightValue * period;
            metricValues[3] += previousSignalStrength * period;
            // The extra network value is summed once per interval, without time weighting.
            metricValues[4] += previousCurrentNetworkType;
            metricValues[5] += period;

            previousTimestamp = current.getTime();
            previousProxValue = current.getProxValue();
            previousLightValue = current.getLightValue();
            previousSignalStrength = current.getSignalStrength();
            previousNetworkType = current.getNetworkType();
            previousCurrentNetworkType = current.getExtra();
        }

        // Metric 6 is the proximity range at summary time, not at sampling time; a single sample
        // yields zeros followed by this range.
        metricValues[6] = proxMaxRangeTemp;

        String summary = String.format("%d", metricValues[0]) + separator;
        summary += String.format("%d", metricValues[1]) + separator;
        summary += String.format("%d", metricValues[2]) + separator;
        summary += String.format("%d", metricValues[3]) + separator;
        summary += String.format("%d", metricValues[4]) + separator;
        summary += String.format("%d", metricValues[5]) + separator;
        summary += String.format("%d", metricValues[6]);

        // update the period here
        sampleCount = metricValues[5];
        return summary;

    }

    /*
     * Copies the samples so that the summary works on a snapshot detached
     * from the list that is still being filled.
     */
    private ArrayList<SignalSample> copySamples() {
        ArrayList<SignalSample> copy = null;
        // Returns null only when the list was never created; otherwise it returns a copy of all
        // samples, possibly empty.
        if (samples == null) return null;
        synchronized (lock) {
            copy = new ArrayList<>(samples.size());
            for (SignalSample s : samples) {
                // Each sample is copied into a new object under the lock, so later changes to the
                // shared list do not affect the summary.
                copy.add(new SignalSample(s));
            }
        }
        return copy;
    }

    private int currentNetworkType() {
        return CoreMediator.getInstance().getMonitorStats().getCurrentNetworkType();
    }

    /**
     * One timed reading of all tracked values; extra holds the monitor's current network type,
     * recorded next to the connectivity type.
     */
    private class SignalSample {
        private long time;
        private int proxValue;
        private int lightValue;
        private int signalStrength;
        private int networkType;
        private int extra;

        public SignalSample(long time, int proxValue, int lightValue, int signalStrength, int networkType, int extra) {
            this.time = time;
            this.proxValue = proxValue;
            this.lightValue = lightValue;
            this.signalStrength = signalStrength;
            this.networkType = networkType;
            this.extra = extra;
        }

        /**
         * Field-by-field copy used by copySamples.
         */
        public SignalSample(SignalSample from) {
            this.time = from.getTime();
            this.proxValue = from.getProxValue();
            this.lightValue = from.getLightValue();
            this.signalStrength = from.getSignalStrength();
            this.networkType = from.getNetworkType();
            this.extra = from.getExtra();
        }

        public long getTime() {
            return time;
        }

        public int getProxValue() {
            return proxValue;
        }

        public int getLightValue() {
            return lightValue;
        }

        public int getSignalStrength() {
            return signalStrength;
        }

        public int getNetworkType() {
            return networkType;
        }

        public int getExtra() {
            return extra;
        }

        @Override
        public String toString() {
            return DateHelper.formatDateTime(time) + " | " + proxValue + " | " + lightValue + " | " + signalStrength
                    + " | " + networkType + " | " + extra;
        }
    }

    /**
     * Numeric code for each kind of source; onSensorChanged uses PROX and LIGHT for accepted
     * updates.
     */
    private enum SensorType {
        UNKNOWN(-1), PROX(0), LIGHT(1), GYRO(2), ACC(3), ROT(4), MAGN(5), SIG(6), WIFI(7), BtnLoc(8), BtnMob(9);

        private final int code;

        private SensorType(int code) {
            this.code = code;
        }
    }
}
