package com.tm.monitoring.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.tm.listener.BatteryListener;
import com.tm.listener.PowerManagerListener;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceSource;
import com.tm.storage.prefs.Prefs;
import com.tm.system.SystemInfo;
import com.tm.traffic2.DebugTrace;
import com.tm.util.DataStore;
import com.tm.util.DbSerializable;
import com.tm.util.Logger;
import com.tm.util.SystemFeatures;

import java.util.TreeMap;

/**
 * Records battery state traces from BATTERY_CHANGED intents, reports them
 * and stores them in the database.
 *
 * A trace is kept only when the battery status changes or the level
 * changes by more than 4 compared to the last kept level.
 */
public class BatteryTraceRecorder implements PowerManagerListener, BatteryListener, TraceSource, DbSerializable {

    /**
     * Recorded traces, indexed by their timestamp.
     */
    @NonNull
    @VisibleForTesting
    TreeMap<Long, BatteryTraceEntry> traces = new TreeMap<>();

    /**
     * Traces pending to be written to the database.
     */
    @NonNull
    private TreeMap<Long, BatteryTraceEntry> pendingTraces = new TreeMap<>();

    private BatteryTraceEntry lastTrace = null;

    private long lastStoreTime = 0L;

    /**
     * These states are static, so all recorder instances share them and traceFromIntent can stay
     * static.
     */
    private static int powerState = 0;
    private static BatteryStates.PowerSaveMode powerSaveMode = BatteryStates.PowerSaveMode.UNKNOWN;
    private static BatteryStates.DozeMode dozeMode = BatteryStates.DozeMode.UNKNOWN;
    private static BatteryStates.BatteryOptimization batteryOptimization = BatteryStates.BatteryOptimization.UNKNOWN;

    private int lastStatus = -1;

    private Integer lastLevel = null;

    /**
     * Traces must be restored before the store time is read and adjusted, because
     * adjustLastStoreTime compares against the newest restored key.
     */
    public BatteryTraceRecorder() {
        traces = restoreTraces();
        CoreMediator.getInstance().getLocationTracker().register((PowerManagerListener) this);
        CoreMediator.getInstance().getLocationTracker().register((BatteryListener) this);
        lastStoreTime = Prefs.getBatteryTraceStoreTime();
        adjustLastStoreTime();
    }

    /**
     * If restored traces are not older than the last store time,
     * the last store time is moved past the newest trace.
     */
    private void adjustLastStoreTime() {
        if(!traces.isEmpty()) {
            long ts_last_key = traces.lastKey();
            if(ts_last_key >= lastStoreTime) {
                DebugTrace.getInstance().traceEvent("DgbBaT",
                        SystemInfo.getCurrentTimestamp(),
                        "ts_last_key = " + ts_last_key + " ts_last_store = " + lastStoreTime);
                // Moves past the newest trace read from the database so isReady does not select it
                // again. Example: newest key 1,000,000 and stored time 900,000 give 1,010,000.
                lastStoreTime = ts_last_key + 10000L;
            }
        }
    }

    /**
     * Retrieve a battery trace from an intent.
     *
     * @param i The intent with optional battery related extras.
     * @return A BatteryTraceEntry instance, created based on captured values of the intent.
     */
    private static BatteryTraceEntry traceFromIntent(Intent i) {
        // A null intent yields an all-unknown entry instead of null. This path does not refresh
        // the static states.
        if(i == null) {
             return new BatteryTraceEntry();
        }
        int level     = i.getIntExtra("level",-1);
        int scale     = i.getIntExtra("scale",-1);
        int voltage   = i.getIntExtra("voltage",-1);
        int temp      = i.getIntExtra("temperature",-1);
        String tech   = i.getStringExtra("technology");
        if(tech == null) { tech = ""; }
        // A missing status defaults to 1, which is BatteryManager.BATTERY_STATUS_UNKNOWN.
        int status    = i.getIntExtra("status",BatteryManager.BATTERY_STATUS_UNKNOWN);
        int health    = i.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);
        int plugged   = i.getIntExtra("plugged", -1);
        /*
         * Refresh the display, power save, doze and optimization states.
         */
        refreshStates();
        long ts = SystemInfo.getCurrentTimestamp();

        return new BatteryTraceEntry(ts, level, status, voltage, temp, tech, health, plugged, scale, powerState,
                dozeMode, powerSaveMode, batteryOptimization);
    }

    /**
     * Overwrites the static states on every read, so values set through setPowerState* or the mode
     * callbacks last only until the next intent.
     */
    private static void refreshStates() {
        PowerManager pm = (PowerManager) CoreMediator.getContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            powerState = pm.isScreenOn() ? 2 : 1;
        }
        powerSaveMode = SystemFeatures.isNetworkMetered() ? BatteryStates.PowerSaveMode.ACTIVE : BatteryStates.PowerSaveMode.INACTIVE;
        dozeMode = SystemFeatures.isDeviceIdle() ? BatteryStates.DozeMode.ACTIVE : BatteryStates.DozeMode.INACTIVE;
        batteryOptimization = SystemFeatures.isAppPermitted() ? BatteryStates.BatteryOptimization.INACTIVE : BatteryStates.BatteryOptimization.ACTIVE;
    }

    /**
     * lastTrace is replaced on every intent, even when the reading is not kept, so getCurrentTrace
     * always sees the newest values.
     */
    public void onBatteryChanged(Intent intent) {
        if (intent == null)
            return;
        try {
            lastTrace = traceFromIntent(intent);
            boolean storeTrace = false;
            int status = lastTrace.getStatus();
            int level = lastTrace.getLevel();
            // The first reading is always kept, and so is any status change. lastLevel moves only
            // when a trace is kept, so a slow drift builds up: with 80 kept, 76 is skipped and 75
            // is kept.
            if (lastStatus != status) {
                lastStatus = status;
                storeTrace = true;
            }
            if (lastLevel == null) {
                lastLevel = level;
                storeTrace = true;
            } else if (Math.abs(lastLevel - level) > 4) {
                lastLevel = level;
                storeTrace = true;
            }

            if (storeTrace) {
                storeTrace(lastTrace);
                saveTrace(lastTrace);
            }
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    public BatteryTraceEntry getCurrentTrace() {
        if (lastTrace == null)
            return readCurrentTrace();
        else return lastTrace;
    }

    /**
     * Reads the current battery state from the sticky BATTERY_CHANGED broadcast.
     */
    public static BatteryTraceEntry readCurrentTrace() {
        /* Don't setup a receiver in the manifest, just register and look at the sticky
         * broadcast message.
         */
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing. The call only returns the sticky BATTERY_CHANGED
        // intent, or null if there is none, and traceFromIntent handles that null.
        return traceFromIntent(CoreMediator.getContext().registerReceiver(null, ifilter));
    }

    /**
     * Stores the trace in the underpinning data structure.
     * A trace with the same timestamp is replaced.
     *
     * @param batteryInfo One battery trace
     */
    @VisibleForTesting
    void storeTrace(BatteryTraceEntry batteryInfo) {
        /*
         * Use the tree map to store the traces in the ascending time order.
         */
        traces.put(batteryInfo.getTimestamp(), batteryInfo);
    }

    public void setPowerStateActive() {
        powerState = 2;
    }

    public void setPowerStateInactive() {
        powerState = 1;
    }

    /**
     * Reset the buffer to start the creation of the traces.
     */
    public void resetStore() {
        // With the store time at 0, the next isReady selects every trace recorded after this
        // reset.
        lastStoreTime = 0L;
        Prefs.setBatteryTraceStoreTime(lastStoreTime);
        powerState = 0;
        traces.clear();
        pendingTraces.clear();
    }

    /**
     * Return the traces of the given number of past days.
     *
     * @return Collection of readable sampled traces.
     */
    public TreeMap<Long, BatteryTraceEntry> getTracesForDays(int days) {
        final TreeMap<Long, BatteryTraceEntry> tmp = new TreeMap<>();
        final long now = SystemInfo.getCurrentTimestamp();
        // sum 24 * 3600 * 1000 -- whole day ...
        long headKey = now - ((long) days * 24L * 3600L * 1000L);
        tmp.putAll(traces.tailMap(headKey));
        return tmp;
    }


    /**
     * Remove the traces older than five weeks before the reference time.
     *
     * @param refTime Time of reference, in the case ob being too old, we will remove it.
     */
    @VisibleForTesting
    void removeOldTraces(long refTime) {
        final TreeMap<Long, BatteryTraceEntry> tmp = new TreeMap<>();
        // Always keep a history of five weeks
        tmp.putAll(traces.headMap(refTime - (5L * 7L * 24L * 3600L * 1000L)));
        if (tmp.size() > 0) {
            for (Long k : tmp.keySet()) {
                traces.remove(k);
            }
        }
    }


    /**
     * Read the traces from the database ...
     */
    @NonNull
    private TreeMap<Long, BatteryTraceEntry> restoreTraces() {
        TreeMap<Long, BatteryTraceEntry> result = new TreeMap<>();

        // If the DataStore is missing or the read fails, the recorder starts with an empty map.
        try {
            DataStore utilities = CoreMediator.getUtilities();
            if (utilities != null)
                result = utilities.loadBatteryTrace();
        } catch (Exception e) {
            Logger.error("RO.BatteryTrace", e, "restore from database: BatteryTrace");
        }

        return result;
    }

    private void saveTrace(BatteryTraceEntry trace) {
        // The record is "v{1}" followed by the bi{...} text, tagged "BAT".
        if (CoreMediator.getInstance() != null && trace != null) {
            StringBuilder str = new StringBuilder(128);
            str.append(getVersion()).append(trace.toLogString());
            CoreMediator.getInstance().addTraceRecord(getTag(), str.toString());
        }
    }

    @Override
    public void writeToDb(DataStore db) throws Exception {
        // The store time advances only when writeTraces reports success, so after a failed write
        // the same traces are selected again.
        if (db.saveBatteryTrace2(pendingTraces, 35))
            advanceStoreTime();
    }

    @Override
    public boolean isReady() {
        pendingTraces.clear();
        // Snapshots traces from lastStoreTime on (inclusive). writeToDb writes only this snapshot.
        pendingTraces.putAll(traces.tailMap(lastStoreTime));
        return true;
    }

    @Override
    public void commit() {
        pendingTraces.clear();
    }

    /**
     * Move the last store time to the end of the pending tree.
     */
    private void advanceStoreTime() {
        if (pendingTraces.size() > 0) {
            // +1 because tailMap is inclusive. Without it the newest written trace would be
            // selected again.
            lastStoreTime = pendingTraces.lastKey() + 1L;
            Prefs.setBatteryTraceStoreTime(lastStoreTime);
            // remove data older than five weeks
            removeOldTraces(lastStoreTime);
        }
    }

    @Override
    public void onDozeModeChanged(BatteryStates.DozeMode newState) {
        this.dozeMode = newState;
    }

    @Override
    public void onPowerSaveModeChanged(BatteryStates.PowerSaveMode newState) {
        this.powerSaveMode = newState;
    }

    @Override
    public String getTag() {
        return "BAT";
    }

    @Override
    public String getVersion() {
        return "v{1}";
    }

    @Override
    public TextAppender getFormatter() {
        return null;
    }
}
