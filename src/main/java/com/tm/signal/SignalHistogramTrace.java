package com.tm.signal;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.listener.CellListener;
import com.tm.listener.DataConnectionListener;
import com.tm.listener.ListenerRegistry;
import com.tm.listener.PhoneStateEvents;
import com.tm.listener.SessionListener;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceSource;
import com.tm.platform.ServiceLocator;
import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;
import com.tm.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects signal strength histograms and serving cell counts while the screen is on.
 */
public class SignalHistogramTrace implements CellListener, DataConnectionListener, SessionListener, TraceSource {

    /**
     * Tag used only for log output; the stored trace tag comes from getTag().
     */
    private static final String TAG = "RO.SignalStrengthHistogramTrace";

    /**
     * Static, so every instance shares the SignalStrengthTrace singleton; it is assigned in the
     * constructor.
     */
    private static SignalStrengthTrace trace;

    /**
     * Aggregation time is accumulated in the time element and reset with persistence of the
     * signalHistogram
     */
    private long timeSpanMs = 0;

    /**
     * Reference to the current signal strength
     */
    private SignalHistogramElement currentSample = null;

    /**
     * Lock guarding the histogram maps
     */
    private final Object lock = new Object();
    /**
     * Keys are matched through SignalHistogramElement's equals and hashCode, so elements that
     * compare equal share one histogram.
     */
    private final HashMap<SignalHistogramElement, SignalHistogram> samplesByKey;
    /**
     * Counts per network type key of how often that key became the serving one; cleared together
     * with the histograms.
     */
    private final HashMap<String, Integer> servingCellCounts;

    public SignalHistogramTrace() {
        samplesByKey = new HashMap<>(10);
        servingCellCounts = new HashMap<>(10);
        // Only the session listener is registered here; cell and data connection listeners are
        // added on screen on and removed when the session ends.
        CoreMediator.getInstance().getLocationTracker().addListener((SessionListener) this);
        this.currentSample = new SignalHistogramElement();
        this.trace = SignalStrengthTrace.getInstance();
    }

    public SignalStrengthTrace getTrace() {
        return trace;
    }

    @Override
    public void onCellLocationChanged(CellData cell) {
        Logger.log(TAG, "onROCellLocationChanged");
        // Only data-capable cells matter. The running sample is booked first so its time counts
        // toward the previous cell before the sample is updated.
        if (cell.hasServiceType(CellSnapshot.ServiceType.DATA)) {
            aggregateCurrentSample();
            if (currentSample != null) {
                currentSample.update(cell);
            }
        }
    }

    @Override
    public void onSignalStrengthChanged(SignalInfo signalInfo) {
        Logger.log(TAG, "onROSignalStrengthEvaluatedChanged");
        if (signalInfo.supports(CellSnapshot.ServiceType.DATA)) {
            // Runs before booking, so a sample that began with an invalid signal can take this
            // reading and be recorded with it.
            evaluateSignalLevel(signalInfo);
            aggregateCurrentSample();
            // Every data signal change starts a new sample, so each sample covers exactly one
            // signal level.
            currentSample = new SignalHistogramElement(signalInfo);
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        Logger.log(TAG, "onDataConnectionStateChanged");
        if (ServiceLocator.getSubscription().isActive()) {
            return;
        }
        /* aggregate the previous signal data */
        aggregateCurrentSample();
        /* adjust the network key part of the histogram element */
        if (currentSample != null) {
            currentSample.update((CellData) null);
        }
    }

    @Override
    public void onScreenOn(PhoneStateEvents.StateChange stateChange) {
        Logger.log(TAG, "onScreenOn");

        // Any sample left over from before is replaced without being booked.
        registerListeners();
        /* create new sample on screen on */
        currentSample = new SignalHistogramElement();
    }

    @Override
    public void onSessionEnded(PhoneStateEvents.StateChange stateChange) {
        Logger.log(TAG, "onScreenOff");

        // Cell and data events are stopped before the final sample is booked and persisted.
        unregisterListeners();
        aggregateCurrentSample();
        // Persists only if more than 15 minutes of samples have accumulated; otherwise the data
        // waits for a later session.
        persistIfDue();
    }

    private void registerListeners() {
        ListenerRegistry tracker = CoreMediator.getInstance().getLocationTracker();
        tracker.addListener((CellListener) this);
        tracker.addListener((DataConnectionListener) this);
    }

    private void unregisterListeners() {
        ListenerRegistry tracker = CoreMediator.getInstance().getLocationTracker();
        tracker.removeListener((DataConnectionListener) this);
        tracker.removeListener((CellListener) this);
    }

    /**
     * Aggregates cell registration events and the signal strength over time in the corresponding
     * histograms.
     */
    private void aggregateCurrentSample() {
        // Both steps read the same currentSample. The serving cell is counted before its duration
        // is booked.
        recordServingCell();
        aggregateSignalStrengthHistogram();
    }

    /**
     * Adds the duration of the current sample to the signal strength histograms.
     */
    private void aggregateSignalStrengthHistogram() {
        Logger.log(TAG, "aggregateSignalStrengthHistogram");

        try {
            if (currentSample == null) {
                return;
            }
            // Ends the sample now. The sample goes to SignalStrengthTrace before the duration
            // check below, so that trace also receives samples rejected here.
            long ts = SystemInfo.getCurrentTimestamp();
            Logger.log(TAG, "timestamp aggregation has finished: " + DateHelper.formatDateTime(ts));

            /* get signal strength histogram and append the current signal strength duration */
            currentSample.setEndTime(ts);
            trace.recordSample(currentSample);
            int delta = currentSample.getDurationSeconds();
            Logger.log(TAG, "time delta: " + delta + " s");
            Logger.log(TAG, "signal level: " + currentSample.getSignal().getDbm() + " dBm");
            if (delta <= 0 || delta >= 60 * 60) {
                /*
                 * Don't accept non-positive differences or a too big delta
                 */
                return;
            }
            /* aggregate the delta time to the signal strength histogram storage */
            timeSpanMs += (long) delta * 1000;
            Logger.log(TAG, "time span aggregation: " + timeSpanMs + " ms");
            // The lookup also adds the sample to its histogram. Persisting from inside this block
            // takes the lock again, which Java monitors allow for the same thread.
            synchronized (lock) {
                SignalHistogram histo = getOrCreateHistogram(currentSample);
                // A day change persists everything at once, ignoring the 15 minute threshold, and
                // then clears the maps.
                if (histo.isDifferentDay(ts)) {
                    persistToStorage(true);
                }
            }
        } catch (Exception e) {
            // Exceptions are reported and swallowed so listener callbacks never throw.
            CoreMediator.reportException(e);
        }
    }

    /**
     * Gets the value for the specified Key from the map. If no class is mapped to the key, a new
     * entry is made in the map.
     *
     * @param key the histogram element used as key
     * @return returns an existing or newly created Signal Strength Histogram.
     */
    SignalHistogram getOrCreateHistogram(SignalHistogramElement key) {
        // The first use of a key creates its histogram. Every call, first or later, adds the
        // element to it.
        SignalHistogram histo = samplesByKey.get(key);
        if (histo == null) {
            histo = new SignalHistogram();
            histo.addElement(key);
            samplesByKey.put(key, histo);
        } else {
            histo.addElement(key);
        }
        return histo;
    }

    /**
     * This process is responsible for creating a cell change histogram from the current signal
     * strength slot
     */
    private void recordServingCell() {
        // Counts only when the network type changed. A null key is never counted. The first change
        // for a key stores 1, and each later change adds one.
        if (currentSample != null && currentSample.hasNwTypeChanged()) {
            String hash = currentSample.getNwTypeKey();
            Integer cnt;

            synchronized (lock) {
                /* count the serving cell */
                if (hash != null) {
                    if (servingCellCounts.containsKey(hash)) {
                        cnt = servingCellCounts.get(hash) + 1;
                    } else {
                        cnt = 1;
                    }
                    servingCellCounts.put(hash, cnt);
                    Logger.log(TAG, "New serving cell: " + hash + " Count: " + cnt);
                }
            }
        }
    }

    /**
     * Clears the histogram content
     */
    private void clearHistogram() {
        synchronized (lock) {
            samplesByKey.clear();
            servingCellCounts.clear();
            Logger.log(TAG, "Cleared Signal Strength Histogram");
        }
    }

    /**
     * Appends the histogram content to the target string. The histograms will be cleared afterwards.
     *
     * @param target the target string
     */
    private void appendHistogram(StringBuilder target) {
        // With no samples nothing is written, not even the version or cell counts, so appendTo
        // produces just "SIGNALHISTO{}".
        if (samplesByKey.isEmpty()) {
            return;
        }
        synchronized (lock) {
            // Output looks like v{2}h{nw{type}ch{key}<histogram>}...cc{hash{key}cnt{3}}...
            target.append(getVersion());

            for (Map.Entry<SignalHistogramElement, SignalHistogram> encoded : samplesByKey.entrySet()) {
                target.append("h{");
                target.append("nw{");
                target.append(encoded.getKey().getNetworkType());
                target.append("}");
                target.append("ch{");
                target.append(encoded.getKey().getNwTypeKey());
                target.append("}");
                encoded.getValue().appendTo(target);
                target.append("}");
            }
            for (Map.Entry<String, Integer> entry : servingCellCounts.entrySet()) {
                target.append("cc{");
                target.append("hash{");
                target.append(entry.getKey());
                target.append("}");
                target.append("cnt{");
                target.append(entry.getValue().intValue());
                target.append("}");
                target.append("}");
            }
        }
        // Reading is destructive: every append empties both maps.
        clearHistogram();
    }

    /**
     * Appends the histogram content to the target string.
     *
     * @param target target String.
     */
    public void appendTo(StringBuilder target) {
        // A null target is ignored and nothing is cleared.
        if (target == null) {
            return;
        }
        target.append(getTag());
        target.append("{");
        appendHistogram(target);
        target.append("}");
    }

    /**
     * Stores the histogram if the aggregation time span is exceeded
     */
    private void persistIfDue() {
        // Never forces a store; only the time threshold applies.
        persistToStorage(false);
    }

    /**
     * stores the complete histogram to the database
     */
    private void persistToStorage(boolean hasToBeStoredDirectly) {
        Logger.log(TAG, "toPersistentStorage()");

        // Stores when more than 15 minutes have accumulated or when forced by a day change. The
        // stored text has no tag wrapper; the tag is passed separately.
        if (isTimeSpanExceeded() || hasToBeStoredDirectly) {

            Logger.log(TAG,
                    "toPersistentStorage() - can be stored! (time span aggregation = " + timeSpanMs + " ms, hasToBeStoredDirectly = " + hasToBeStoredDirectly + ")");
            // Reset before writing, so the next 15 minute window starts even if the histograms are
            // empty.
            timeSpanMs = 0;
            StringBuilder sb = new StringBuilder(1024);
            appendHistogram(sb);
            CoreMediator instance = CoreMediator.getInstance();
            instance.addTraceRecord(getTag(), sb.toString());
        }
    }

    /**
     * Evaluates for the signal level, which one is the best. SignalStrengthEvaluated might not be
     * detected/computed on registration. Here the SignalStrength is used instead.
     */
    private void evaluateSignalLevel(SignalInfo signal) {
        Logger.log(TAG, "evaluateSignalLevel");

        if (signal == null || currentSample == null) {
            return;
        }
        /* get current signal */
        SignalInfo current = currentSample.getSignal();

        // Only an invalid current signal is replaced, only by a valid one, and only if the new
        // reading lies within 30000 of the sample start time.
        if (current != null && current.isInvalid() && !signal.isInvalid()) {
            /* see, whether there was a recent update of the signal strength */
            if (Math.abs(signal.getTimestamp() - currentSample.getStartTime()) < 30000) {
                Logger.log(TAG, "use current signal level: " + signal.getDbm() + " dBm (instead of UNKNOWN)");
                currentSample.setSignal(signal);
            }
        }
    }

    /**
     * Indicates, if aggregation time was elapsed and thus, the histogram information need to be
     * transferred into the database.
     *
     * @return true, if the discrete histogram information need to be aggregated, otherwise false
     */
    private boolean isTimeSpanExceeded() {
        // 15 * 60 * 1000 = 900000 ms; exactly 15 minutes does not yet count as exceeded.
        return timeSpanMs > 15 * 60 * 1000; // 15 minutes
    }

    @Override
    public void onCellInfoChanged(CellSnapshot cellSnapshot) {
    }

    /**
     * Gets the tag assigned to this trace object.
     *
     * @return diagnostic tag for the message
     */
    @Override
    public String getTag() {
        return "SIGNALHISTO";
    }

    /**
     * Gets the version for this trace.
     *
     * @return diagnostic version for the message
     */
    @Override
    public String getVersion() {
        return "v{2}";
    }

    /**
     * Gets the appender for formatting the content of this trace
     */
    @Override
    public TraceSource.TextAppender getFormatter() {
        // This trace supplies no formatter; callers get null.
        return null;
    }
}
