/*
 * Splits mobile traffic by radio access technology. Each update adds the change in the device's
 * mobile receive and transmit byte totals to the counters of the network type current at that
 * moment. Updates come from onTick, sample, cell changes that serve data, and appendReport. save
 * and load keep the counters in preferences as one string. appendReport writes the nonzero
 * counters to a report, then clears and saves them, so each report covers only traffic since the
 * previous one.
 */
package com.tm.traffic2;

import android.content.Context;
import android.net.TrafficStats;
import android.support.annotation.NonNull;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.listener.CellListener;
import com.tm.monitoring.CoreMediator;
import com.tm.network.NetworkTypes;
import com.tm.signal.SignalInfo;
import com.tm.storage.prefs.Prefs;
import com.tm.storage.prefs.PrefsEditor;
import com.tm.util.DataStore;
import com.tm.util.DbSerializable;

import java.util.HashMap;
import java.util.Map;

public class RatTrafficMonitor implements CellListener, DbSerializable {

    /**
     * Maps a network type value to its running byte counters; getCounters creates entries on
     * demand.
     */
    Map<Integer, TrafficCounters> ratTraffic = new HashMap<>();
    /**
     * Baseline totals taken at construction; every update measures from the last stored pair.
     */
    private long lastRxBytes = TrafficStats.getMobileRxBytes();
    private long lastTxBytes = TrafficStats.getMobileTxBytes();
    Context context;

    private class TrafficCounters {
        long rxBytes = 0;
        long txBytes = 0;

    }

    public RatTrafficMonitor(Context context) {
        this.context = context;
        // Load existing values
        load();
        // Registered after load, so stored counters are in place before the first cell-driven
        // update adds to them.
        CoreMediator.getInstance().getLocationTracker().registerCellListener(this);
    }

    private TrafficCounters getCounters(int rat) {
        TrafficCounters counters = ratTraffic.get(Integer.valueOf(rat));
        if (counters == null) {
            counters = new TrafficCounters();
            ratTraffic.put(rat, counters);
        }
        return counters;
    }


    public void save() {
        PrefsEditor editor = new PrefsEditor();

        StringBuilder buffer = new StringBuilder();
        // Example: {3: 100/50, 13: 2000/10} is saved as 3#100#50/13#2000#10, with no trailing
        // slash; entry order follows the HashMap's key set and is not fixed.
        Integer[] ratList = ratTraffic.keySet().toArray(new Integer[0]);
        for (int i = 0; i < ratList.length; i++) {
            TrafficCounters counters = ratTraffic.get(ratList[i]);
            if (i < ratList.length - 1) {
                buffer.append(ratList[i].toString())
                        .append("#").append(counters.rxBytes)
                        .append("#").append(counters.txBytes)
                        .append("/");
            } else {
                buffer.append(ratList[i].toString())
                        .append("#").append(counters.rxBytes)
                        .append("#").append(counters.txBytes);
            }
        }
        editor.putString("rat_traffic.rat", buffer.toString());
        editor.apply();
    }

    /**
     * Load the per-RAT traffic counters from preferences
     */
    public void load() {
        String tStr = Prefs.getString("rat_traffic.rat", null);
        if (tStr == null) {
            return;
        }

        String[] tValues = tStr.split("/");
        for (int i = 0, tValuesLength = tValues.length; i < tValuesLength; i++) {
            String tValue = tValues[i];
            if (tValue != null) {
                String[] temp = tValue.split("#");
                // Entries without exactly three #-separated parts are skipped silently; a part
                // that is not a number is reported, and only that entry is skipped.
                if ((temp != null) && (temp.length == 3)) {
                    try {
                        Integer rat = Integer.valueOf(temp[0]);
                        TrafficCounters counters = new TrafficCounters();
                        counters.rxBytes = Long.valueOf(temp[1]);
                        counters.txBytes = Long.valueOf(temp[2]);
                        // Keeps only types 0 to 99 with non-negative counts. Parsed entries go on
                        // top of what the map already holds and replace any with the same type.
                        if ((rat > -1) && (rat < 100) && (counters.rxBytes >= 0 && counters.txBytes >= 0)) {
                            ratTraffic.put(rat, counters);
                        }
                    } catch (NumberFormatException e) {
                        CoreMediator.reportException(e);
                    }
                }
            }
        }
    }

    /**
     * Starts a new period: it takes fresh baselines, drops all counters and saves an empty string,
     * which load later reads as holding no entries.
     */
    private void resetBaseline() {
        lastRxBytes = TrafficStats.getMobileRxBytes();
        lastTxBytes = TrafficStats.getMobileTxBytes();
        ratTraffic.clear();
        save();
    }

    private void updateCounters() {
        // Save the traffic since last sample for the relative RAT
        try {
            int ratType = NetworkTypes.getCurrentType();
            long currentRxBytes = TrafficStats.getMobileRxBytes();
            long currentTxBytes = TrafficStats.getMobileTxBytes();
            // The whole change since the last update is charged to the type current now, even if
            // the radio changed in between.
            long rxBytes = currentRxBytes - lastRxBytes;
            long txBytes = currentTxBytes - lastTxBytes;

            TrafficCounters counters = getCounters(ratType);
            // Example: baseline 1000 and now 400 gives -600, so the current type's counter is set
            // to the device total of 400 instead of being added to.
            if (rxBytes >= 0 && txBytes >= 0) {
                counters.rxBytes += rxBytes;
                counters.txBytes += txBytes;
            } else {
                // Reset collected counters (e.g. a reboot has occurred)
                counters.rxBytes = currentRxBytes;
                counters.txBytes = currentTxBytes;
            }

            // Ready for another delta:
            lastRxBytes = currentRxBytes;
            // Set in both branches, so the next update measures from these totals.
            lastTxBytes = currentTxBytes;
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    public void onTick(int mode) {
        try {
            updateCounters();
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    public void sample() {
        try {
            updateCounters();
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    @Override
    public void onCellLocationChanged(CellData loc) {
        // Update traffic values on data cell changes only
        if (loc.hasServiceType(CellSnapshot.ServiceType.DATA)) {
            try {
                updateCounters();
            } catch (Exception e) {
                CoreMediator.reportException(e);
            }
        }
    }

    @Override
    public void onCellInfoChanged(CellSnapshot cellInfo) {
    }

    public void appendReport(StringBuilder builder) {

        this.updateCounters();

        builder.append("RAT{v{1}");

        builder.append("e{");
        Integer[] rat = ratTraffic.keySet().toArray(new Integer[0]);
        boolean all = false;
        for (int i = 0, ratLength = rat.length; i < ratLength; i++) {
            TrafficCounters counters = ratTraffic.get(rat[i]);
            // Both branches append the same text, and zero entries are left out. A '|' goes before
            // every nonzero entry after the first one. Example: keys 3 (0/0) and 13 (2000/10) give
            // RAT{v{1}e{13#2000#10}}.
            if (i < ratLength - 1
                    && (counters.rxBytes > 0 || counters.txBytes > 0)) {
                builder.append(all ? "|" : "")
                        .append(rat[i].toString())
                        .append("#").append(counters.rxBytes)
                        .append("#").append(counters.txBytes);
                all = true;
            } else if (counters.rxBytes > 0 || counters.txBytes > 0) {
                builder.append(all ? "|" : "")
                        .append(rat[i].toString())
                        .append("#").append(counters.rxBytes)
                        .append("#").append(counters.txBytes);
            }
        }
        builder.append("}}");
        // Clears the counters after writing them, so the same traffic is not reported twice.
        resetBaseline();
    }


    @Override
    public void onSignalStrengthChanged(SignalInfo sSignal) {
    }


    /**
     * Only saves counters to preferences and reports ready; writeToDb and commit do nothing, so
     * this object adds nothing to the database.
     */
    @Override
    public boolean isReady() {
        this.save();
        return true;
    }

    @Override
    public void writeToDb(@NonNull DataStore store) throws Exception {
    }

    @Override
    public void commit() {
    }

    @Override
    public String getTag() {
        return "RO.RAT_Traffic";
    }
}
