package com.tm.traffic2;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.tm.system.ConnectivityUtil;
import com.tm.system.SystemInfo;
import com.tm.monitoring.CoreMediator;
import com.tm.network.NetworkTypes;
import com.tm.storage.prefs.Prefs;
import com.tm.util.DataStore;
import com.tm.util.DateHelper;
import com.tm.util.DbSerializable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Accumulates time spent per day, RAT and Wi-Fi state. Today's buckets stay in memory and are
 * persisted through DbSerializable.
 */
public class RatTraceLog implements DbSerializable {
    private static final Object lock = new Object();
    private long lastSaveTime = 0;

    @VisibleForTesting
    List<RatTraceEntry> records = new ArrayList<>();

    @NonNull
    private List<RatTraceEntry> pendingRecords = new ArrayList<>();

    int lastRatType = 0;
    boolean lastBooleanState = false;

    public RatTraceLog() {
        lastSaveTime = Prefs.getLastRatSaveTime();
        lastRatType = Prefs.getLastRatType();
        lastBooleanState = CoreMediator.getInstance().getSessionRecorder().isWifiOn();

        records = loadRecords();
    }


    /**
     * The time since the previous sample is credited to the state saved at that sample, and only
     * then is the new state stored. For example, LTE noted at 10:00 and a call at 10:05 adds
     * 300000 ms to today's LTE bucket.
     */
    public void recordSample(boolean wifiOn) {
        synchronized (lock) {
            long current = SystemInfo.getCurrentTimestamp();

            // A clock that moved backwards credits no time.
            long delta = Math.max(0L, current - lastSaveTime);

            RatTraceEntry entry = new RatTraceEntry();
            entry.wifi = lastBooleanState;
            entry.ratType = lastRatType;
            // The bucket is keyed by the start of the current day, so an interval spanning
            // midnight is counted entirely on the new day.
            entry.timestamp = DateHelper.getStartOfDay(current);
            entry.durationMs = delta;

            // equals ignores durationMs, so a sample for an existing day/RAT/Wi-Fi bucket is
            // summed into it.
            if (records.contains(entry)) {
                // update the already existing entry
                records.get(records.indexOf(entry)).accumulate(entry);
            } else {
                records.add(entry);
            }

            // Update fields to reflect the current state
            lastBooleanState = wifiOn;
            lastRatType = currentRatType();
            // Persisted so the constructor can resume the same state after a restart.
            Prefs.setLastRatType(lastRatType);
            lastSaveTime = current;
            Prefs.setLastRatSaveTime(lastSaveTime);
        }
    }

    private int currentRatType() {
        // A mobile connection takes precedence over Wi-Fi. With neither connected, UNKNOWN is
        // stored.
        return ConnectivityUtil.isMobileConnected(false) ? NetworkTypes.getCurrentType() : ConnectivityUtil.isWifiConnected() ? NetworkTypes.NetworkType.WIFI.getValue() : NetworkTypes.NetworkType.UNKNOWN.getValue();
    }

    /**
     * Load the historic RAT trace log.
     *
     * @param daysToTrace The number of days to include, the maximum is 35.
     * @return The full trace log, or empty list on an unexpected error (null is not returned)
     */
    @NonNull
    public static List<RatTraceEntry> getRecords(int daysToTrace) {
        // The valid range is 1 to 35 inclusive, matching the 35-day window passed to
        // saveRatDurations.
        if (daysToTrace < 1 || daysToTrace > 35) {
            throw new IllegalArgumentException("The number of days must be less than 35");
        }

        try {
            DataStore dataStore = CoreMediator.getUtilities();
            if (dataStore != null) {
                return dataStore.loadRatDurations(daysToTrace);
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        return new ArrayList<>();
    }

    /**
     * Retrieve all records for the most recent daily-aggregation period from the DB.
     *
     * @return The list of today's entries, or an empty list on error.
     */
    private List<RatTraceEntry> loadRecords() {
        try {
            DataStore dataStore = CoreMediator.getUtilities();
            if (dataStore != null) {
                return dataStore.loadRatDurations(1); // This loads the current daily summary for Rat and Wifi states.
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }

        return new ArrayList<>();
    }


    @Override
    public void writeToDb(@NonNull DataStore store) throws Exception {
        // Pruning happens only after a successful save, so entries that failed to save stay in
        // memory.
        if (store.saveRatDurations(pendingRecords, 35)) {
            pruneOldRecords();
        }
    }

    /**
     * Any data that's older than the previous day should be removed from memory.
     * Note that we maintain a 35-days window in the DB.
     */
    @VisibleForTesting
    void pruneOldRecords() {
        // Remove any old data from the current cache. Note that the data is still intact in the DB.
        synchronized (lock) {
            if (records != null && !records.isEmpty()) {
                long currentDate = DateHelper.getStartOfDay(SystemInfo.getCurrentTimestamp());
                // Keeps today and yesterday. For example, today starting at 86400000 gives
                // oldestToKeep 0.
                long oldestToKeep = currentDate - 24 * 60 * 60 * 1000L;
                Iterator<RatTraceEntry> iter = records.iterator();
                while (iter.hasNext()) {
                    RatTraceEntry r = iter.next();
                    if (r.timestamp < oldestToKeep) {
                        iter.remove();
                    }
                }
            }
        }
    }

    @Override
    public boolean isReady() {
        // Snapshots the records for writeToDb. addAll returns false for an empty list, so nothing
        // is written then.
        synchronized (lock) {
            pendingRecords.clear();
            // Copy all records from memory to the pending records:
            return pendingRecords.addAll(records);
        }
    }

    @Override
    public void commit() {
        // Drops the snapshot once the write has been committed.
        pendingRecords.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        if (records != null && !records.isEmpty()) {
            for (RatTraceEntry entry : records) {
                sb.append(entry.toString());
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }

    public void clearRecords() {
        if (records != null) {
            records.clear();
        }
    }

    @Override
    public String getTag() {
        return "RATTrace";
    }
}
