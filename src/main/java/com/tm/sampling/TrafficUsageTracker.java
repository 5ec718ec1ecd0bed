package com.tm.sampling;

import android.net.TrafficStats;
import android.util.Pair;
import android.util.SparseArray;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.listener.CellListener;
import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.system.ConnectivityUtil;
import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Stack;

/**
 * Adds mobile traffic per network snapshot and hour of day. Finished days move to history.
 */
public class TrafficUsageTracker implements CellListener {
    com.tm.util.CellSnapshot currentApp;
    /**
     * Keys are copies made in usageFor. The same currentApp object is passed to update() on every
     * cell change, and a stored key must not change afterwards.
     */
    HashMap<com.tm.util.CellSnapshot, SparseArray<TrafficCounter>> usage = new HashMap<>();
    Stack<Pair<Long, HashMap<com.tm.util.CellSnapshot, SparseArray<TrafficCounter>>>> history = new Stack<>();
    long lastRxBytes = 0;
    long lastTxBytes = 0;
    private final NetworkState config = ServiceLocator.getSubscription();
    private GregorianCalendar currentCal = new GregorianCalendar();
    private GregorianCalendar previousCal = new GregorianCalendar();

    public TrafficUsageTracker() {
        // A baseline at construction, so the first recordTraffic counts only traffic since then.
        lastRxBytes = TrafficStats.getMobileRxBytes();
        lastTxBytes = TrafficStats.getMobileTxBytes();
        currentApp = new com.tm.util.CellSnapshot();

        CoreMediator.getInstance().getLocationTracker().addCellListener(this);
    }

    @Override
    public void onCellInfoChanged(CellSnapshot info) {
        // not interested
    }

    @Override
    public void onCellLocationChanged(CellData snapshot) {
        try {
            // Only cells offering data service update the current snapshot.
            if (snapshot.hasServiceType(CellSnapshot.ServiceType.DATA)) {
                boolean active = ConnectivityUtil.isMobileActive();
                currentApp.update(snapshot, active);
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    @Override
    public void onSignalStrengthChanged(com.tm.signal.SignalInfo info) {
        // not interested
    }

    /**
     * Adds the new traffic counters to the current hour traffic usage map. Before that,
     * it checks for a possible new day.
     */
    public void recordTraffic(int freq) {
        try {
            long rxTotal = TrafficStats.getMobileRxBytes();
            long txTotal = TrafficStats.getMobileTxBytes();
            long rx = rxTotal - lastRxBytes;
            long tx = txTotal - lastTxBytes;

            currentCal.setTimeInMillis(SystemInfo.getCurrentTimestamp());

            // With no traffic, the maps are left untouched and no day rotation is checked.
            if (rx > 0 || tx > 0) {
                // Rotation runs before the hour counter is written, so traffic lands in the new
                // day.
                rotateDay();
                SparseArray<TrafficCounter> counters = usageFor(currentApp);
                // Hour 0 to 23 is the SparseArray key.
                Integer hour = currentCal.get(Calendar.HOUR_OF_DAY);

                TrafficCounter counter = counters.get(hour);
                if (counter == null) {
                    counter = new TrafficCounter();
                    counters.put(hour, counter);
                }
                counter.rxCount += rx;
                counter.txCount += tx;
                // This is updated only when traffic is recorded, so rotation compares against the
                // day of the last recorded traffic.
                previousCal.setTimeInMillis(SystemInfo.getCurrentTimestamp());
            }

            // The counters read at the start are the baseline for the next call.
            lastRxBytes = rxTotal;
            lastTxBytes = txTotal;
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    /**
     * Prepares the BGCT event and appends it to the string builder. The usage stored for the
     * current day is reported and if there are more days in the history, they will be appended as
     * well. The current usage is cleared at the end.
     */
    public void appendReport(StringBuilder builder) {
        // History days are written only together with a non-empty current day.
        if (builder == null || usage.size() == 0) {
            return;
        }

        // the event header
        builder.append("BGCT{v{");
        // Version number of this event format.
        builder.append(3);
        builder.append("}");

        // dump the current day
        builder.append("e{");
        builder.append("dt{");
        // The current day is stamped with the time of reporting. History days are stamped with the
        // time of their last recordTraffic call that saw traffic.
        builder.append(DateHelper.formatHexTime(SystemInfo.getCurrentTimestamp()));
        builder.append("}");

        appendHourlyTop(builder, usage);
        builder.append("}");

        // The stack pops the most recent finished day first, and popping empties the history.
        while (!history.isEmpty()) {
            Pair<Long, HashMap<com.tm.util.CellSnapshot, SparseArray<TrafficCounter>>> counter = history
                    .pop();

            builder.append("e{");
            builder.append("dt{");
            builder.append(DateHelper.formatHexTime(counter.first));
            builder.append("}");
            appendHourlyTop(builder, counter.second);
            builder.append("}");
        }

        builder.append("}");
        // After this, both the current day and the history are empty.
        usage.clear();
    }

    private void rotateDay() {
        // checks if the day has changed and pushes the previous day's data to the stack
        final int day = currentCal.get(Calendar.DAY_OF_YEAR);
        if (day != previousCal.get(Calendar.DAY_OF_YEAR)) {
            // The whole map moves into history, and a fresh map takes its place.
            Pair<Long, HashMap<com.tm.util.CellSnapshot, SparseArray<TrafficCounter>>> c = new Pair<>(previousCal.getTimeInMillis(), usage);
            history.push(c);
            usage = new HashMap<>();
        }
    }

    private SparseArray<TrafficCounter> usageFor(com.tm.util.CellSnapshot snapshot) {
        SparseArray<TrafficCounter> usage = this.usage.get(snapshot);
        if (usage != null) {
            return usage;
        }

        com.tm.util.CellSnapshot s = new com.tm.util.CellSnapshot();
        s.copyFrom(snapshot);

        SparseArray<TrafficCounter> array = new SparseArray<>();
        this.usage.put(s, array);

        return array;
    }

    /**
     * Writes the top traffic counter as well as its network to the event for each hour in the
     * day.
     */
    private void appendHourlyTop(StringBuilder builder,
                                 HashMap<com.tm.util.CellSnapshot, SparseArray<TrafficCounter>> usage) {
        // For each hour, the first counter found becomes the top. A later counter replaces it only
        // when exceeds() says so. Hours with no counter are skipped.
        for (int h = 0; h < 24; h++) {
            TrafficCounter top = null;
            com.tm.util.CellSnapshot appMin = null;

            for (com.tm.util.CellSnapshot snapshot : usage.keySet()) {
                SparseArray<TrafficCounter> counters = usage.get(snapshot);

                TrafficCounter counter = counters.get(h);
                if (((top == null) && (counter != null)) || (counter != null && counter.exceeds(top))) {
                    top = counter;
                    appMin = snapshot;
                }
            }

            if (top == null || appMin == null) {
                continue;
            }

            builder.append("e{");

            builder.append("h{");
            builder.append(h);
            builder.append("}");

            // rx and tx bytes for the hour, joined by "#".
            builder.append("t{");
            builder.append(top.rxCount);
            builder.append("#");
            builder.append(top.txCount);
            builder.append("}");

            builder.append("c{");
            builder.append(appMin.toString());
            builder.append("}");

            builder.append("}");
        }
    }

}
