/*
 * Turns the SMS provider's message and error counts into CDR statistics and trace records, one
 * poll at a time. collect splits the time since lastPoll at day boundaries and calls collectUntil
 * for each window. Each window adds its sent and received segments to one of eight per-day
 * counters, chosen by the current location type and direction. It saves that running total through
 * saveCdrStatistic and builds events for saveEvents and the pending list. lastPoll and the
 * counters are shared state, so windows must follow each other in time; after the last window
 * flushPending asks the usage monitor to update.
 */
package com.tm.monitoring.data;

import com.tm.cell.CellData;
import com.tm.cell.CellSnapshot;
import com.tm.monitoring.CdrData;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.monitoring.TraceSource;
import com.tm.platform.api.NetworkState;
import com.tm.platform.ServiceLocator;
import com.tm.system.SystemInfo;
import com.tm.traffic.LocationTraffic;
import com.tm.traffic2.CellInfoCache;
import com.tm.util.DateHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class SmsUsageCollector implements TraceSource {

    /**
     * Start of the next query window; collectUntil moves it to the end of each window, so
     * consecutive windows neither overlap nor leave gaps.
     */
    private long lastPoll = 0;

    /**
     * Starts as SPENT_OUT, which routes counts to the plain sent and received counters until a
     * location source reports another state; it keeps its last value when no source is found.
     */
    private LocationTraffic.LocationType mobilityState = LocationTraffic.LocationType.SPENT_OUT;

    private LocationTraffic locationSource;

    /**
     * Events offered through getPendingEvents, seeded from stored SMS statistics and extended by
     * addPending.
     */
    private List<CdrData> pendingEvents = null;

    // CDR types: 3 SMS, 14 home, 15 work, 16 roaming; direction 1 received, 0 sent
    private final CdrData receivedCounter = new CdrData(3, 1);
    /**
     * Each counter holds the running total for the current day and is saved whole by
     * saveCdrStatistic; resetCounters and the loop in collect zero them and set their timestamp to
     * the period start.
     */
    private final CdrData sentCounter = new CdrData(3, 0);
    private final CdrData homeReceivedCounter = new CdrData(14, 1);
    private final CdrData homeSentCounter = new CdrData(14, 0);
    private final CdrData workReceivedCounter = new CdrData(15, 1);
    private final CdrData workSentCounter = new CdrData(15, 0);
    private final CdrData roamingReceivedCounter = new CdrData(16, 1);
    private final CdrData roamingSentCounter = new CdrData(16, 0);

    /**
     * loadPending runs first; resetCounters then sets lastPoll to now, so messages older than
     * construction are never counted.
     */
    public SmsUsageCollector() {
        loadPending();
        resetCounters();
    }

    private void resetCounters() {

        long timestamp = SystemInfo.getCurrentTimestamp();
        lastPoll = timestamp;
        receivedCounter.timestamp = timestamp;
        sentCounter.timestamp = timestamp;
        homeReceivedCounter.timestamp = timestamp;
        homeSentCounter.timestamp = timestamp;
        workReceivedCounter.timestamp = timestamp;
        workSentCounter.timestamp = timestamp;
        roamingReceivedCounter.timestamp = timestamp;
        roamingSentCounter.timestamp = timestamp;

        receivedCounter.value = 0;
        sentCounter.value = 0;
        homeReceivedCounter.value = 0;
        homeSentCounter.value = 0;
        workReceivedCounter.value = 0;
        workSentCounter.value = 0;
        roamingReceivedCounter.value = 0;
        roamingSentCounter.value = 0;

    }

    public int collect() {

        if (!CoreMediator.getPermissionChecker().isSmsGranted())
            return -1;

        // With lastPoll at 23:00 on day 1 and now at 02:00 on day 3, this collects up to day 2
        // 00:00, then resets and collects all of day 2, then resets and collects day 3 up to
        // 02:00. Counters are not reset before the first window, so totals carry across polls
        // within one day.
        long currentStamp = SystemInfo.getCurrentTimestamp();
        long nextDay = DateHelper.getStartOfDay(lastPoll) + 86400000L;
        int result = collectUntil(Math.min(currentStamp, nextDay));

        // Collect day by day, restarting the counters at each day boundary
        while (nextDay < currentStamp) {
            receivedCounter.timestamp = nextDay;
            sentCounter.timestamp = nextDay;
            homeReceivedCounter.timestamp = nextDay;
            homeSentCounter.timestamp = nextDay;
            workReceivedCounter.timestamp = nextDay;
            workSentCounter.timestamp = nextDay;
            roamingReceivedCounter.timestamp = nextDay;
            roamingSentCounter.timestamp = nextDay;

            receivedCounter.value = 0;
            sentCounter.value = 0;
            homeReceivedCounter.value = 0;
            homeSentCounter.value = 0;
            workReceivedCounter.value = 0;
            workSentCounter.value = 0;
            roamingReceivedCounter.value = 0;
            roamingSentCounter.value = 0;

            nextDay += 86400000L;
            result += collectUntil(Math.min(currentStamp, nextDay));
        }

        // Runs after all windows are collected, so the usage monitor sees every new statistic.
        flushPending();

        return result;
    }

    private void flushPending() {
        TraceMonitor engine = CoreMediator.getEngine();
        if (engine != null && engine.getUsageMonitor() != null) {
            engine.getUsageMonitor().requestUpdate();
        }
    }

    /**
     * The argument must not precede lastPoll: the queries cover lastPoll up to currentStamp, and
     * lastPoll then moves to currentStamp.
     */
    private int collectUntil(long currentStamp) {

        if (!CoreMediator.getPermissionChecker().isSmsGranted())
            return -1;

        int sentSegments = SmsDatabase.countSentSegments(lastPoll, currentStamp);
        int receivedSegments = SmsDatabase.countReceivedSegments(lastPoll, currentStamp);
        int[] errors = SmsDatabase.getErrorCounts(lastPoll, currentStamp);

        // getLocationSource returns the cached instance once found, so later polls only reread its
        // current location type.
        locationSource = getLocationSource();
        if (locationSource != null)
            mobilityState = locationSource.getLocationType();

        List<CdrData> events = new ArrayList<CdrData>();

        if (sentSegments > 0) {
            // The counters are cumulative for the day. saveCdrStatistic receives the running total, and
            // exactly one location counter grows per poll.
            if (mobilityState == LocationTraffic.LocationType.HOME) {
                homeSentCounter.value += sentSegments;
                CoreMediator.getUtilities().saveCdrStatistic(homeSentCounter);
            } else {
                if (mobilityState == LocationTraffic.LocationType.WORK) {
                    workSentCounter.value += sentSegments;
                    CoreMediator.getUtilities().saveCdrStatistic(workSentCounter);
                } else {
                    if (mobilityState == LocationTraffic.LocationType.ROAMING) {
                        roamingSentCounter.value += sentSegments;
                        CoreMediator.getUtilities().saveCdrStatistic(roamingSentCounter);
                    } else {
                        sentCounter.value += sentSegments;
                        CoreMediator.getUtilities().saveCdrStatistic(sentCounter);
                    }
                }
            }
            // The event holds only this window's segments, typed 3 whatever the location, and is
            // timestamped with the window start.
            CdrData sentEvent = new CdrData(3, 0);
            sentEvent.timestamp = lastPoll;
            sentEvent.value = sentSegments;
            addPending(sentEvent);
            events.add(sentEvent);
        }

        if (receivedSegments > 0) {
            if (mobilityState == LocationTraffic.LocationType.HOME) {
                homeReceivedCounter.value += receivedSegments;
                CoreMediator.getUtilities().saveCdrStatistic(homeReceivedCounter);
            } else {
                if (mobilityState == LocationTraffic.LocationType.WORK) {
                    workReceivedCounter.value += receivedSegments;
                    CoreMediator.getUtilities().saveCdrStatistic(workReceivedCounter);
                } else {
                    if (mobilityState == LocationTraffic.LocationType.ROAMING) {
                        roamingReceivedCounter.value += receivedSegments;
                        CoreMediator.getUtilities().saveCdrStatistic(roamingReceivedCounter);
                    } else {
                        receivedCounter.value += receivedSegments;
                        CoreMediator.getUtilities().saveCdrStatistic(receivedCounter);
                    }
                }
            }
            CdrData receivedEvent = new CdrData(3, 1);
            receivedEvent.timestamp = lastPoll;
            receivedEvent.value = receivedSegments;
            addPending(receivedEvent);
            events.add(receivedEvent);
        }

        // Pairs of (error code, count); error events use type 4 with the error code as second value
        if (errors.length > 0) {
            // Only the last error event built in the loop is passed to addPending; when every
            // count is zero it stays null, and addPending ignores it.
            CdrData errorEvent = null;
            for (int i = 0; i < errors.length; i += 2) {
                int errorCode = errors[i];
                int count = errors[i + 1];
                if (count > 0) {
                    errorEvent = new CdrData(4, errorCode);
                    errorEvent.timestamp = lastPoll;
                    errorEvent.value = count;
                    CoreMediator.getUtilities().saveCdrStatistic(errorEvent);
                    events.add(errorEvent);
                }
            }
            addPending(errorEvent);
        }

        saveEvents(events);

        // Error counts are not part of the returned total.
        int totalCnt = sentSegments + receivedSegments;
        lastPoll = currentStamp;
        return totalCnt;
    }

    /**
     * Writes one trace record under getTag with an e{...} block per event. Each block holds the
     * hex time, type, direction, value, operator and network type. When SMS logging is enabled,
     * the same cell data is appended to every block.
     */
    private void saveEvents(List<CdrData> events) {
        int size = events.size();
        if (size == 0)
            return;
        CellData cellData = null;
        NetworkState subscription = ServiceLocator.getSubscription();
        String op = subscription.getNetworkOperator();
        int type = subscription.getNetworkTypeId();
        if (CoreMediator.getPermissions().isSmsLogEnabled()) {
            TraceMonitor engine = CoreMediator.getEngine();
            if (engine != null) {
                CellInfoCache svc = engine.getServiceTrace();
                if (svc != null) {
                    List<CellSnapshot> cells = svc.getCellsByType(CellSnapshot.ServiceType.SMS);
                    // A cell from the service trace is used only when exactly one SMS snapshot
                    // exists; with none or several, it comes from CoreMediator.getCellData for the
                    // subscription.
                    if (cells != null && cells.size() == 1) {
                        CellSnapshot cellSnapshot = cells.get(0);
                        cellData = cellSnapshot.getCellData();
                    }
                }
            }
            if (cellData == null)
                cellData = CoreMediator.getCellData(subscription);
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < size; i++) {
            CdrData ev = events.get(i);
            b.append("e{").append(DateHelper.formatHexTime(ev.timestamp)).append("#").append(ev.type).append("#").append(ev.direction).append("#").append(ev.value).append("#").append(op == null ? "" : op).append("#").append(type);
            if (cellData != null)
                b.append("|").append(cellData.toString());
            b.append("}");
        }
        CoreMediator.getInstance().addTraceRecord(getTag(), b.toString());
    }

    private LocationTraffic getLocationSource() {

        if (locationSource != null)
            return locationSource;

        CoreMediator mediator = CoreMediator.getInstance();

        return (mediator != null) ? mediator.getLocationInfo() : null;
    }

    private void loadPending() {
        // Stored statistics are copied into a LinkedList because Arrays.asList gives a fixed-size
        // list that addPending could not extend; in every other case the list starts empty.
        if (pendingEvents == null && CoreMediator.getUtilities() != null) {
            CdrData[] values = CoreMediator.getUtilities().loadSmsStatistics();
            if (values != null) {
                pendingEvents = new LinkedList<CdrData>(Arrays.asList(values));
            } else {
                pendingEvents = new ArrayList<CdrData>();
            }
        } else {
            pendingEvents = new ArrayList<CdrData>();
        }
    }

    /**
     * Returns a new array on each call, and null rather than an empty array when nothing is
     * pending.
     */
    public CdrData[] getPendingEvents() {
        if (pendingEvents != null && !pendingEvents.isEmpty()) {
            return pendingEvents.toArray(new CdrData[pendingEvents.size()]);
        }
        return null;
    }

    private void addPending(CdrData ev) {
        try {
            // Events with a value of zero or less, or with a timestamp, type and direction already
            // listed, are skipped.
            if (ev != null && pendingEvents != null && ev.getValue() > 0)
                if (!containsEvent(pendingEvents, ev))
                    pendingEvents.add(ev);
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    /**
     * Events match on timestamp, type and direction; value is not compared.
     */
    private boolean containsEvent(List<CdrData> events, CdrData cdr) {
        // A later event matching an earlier one is dropped, so the list keeps the first value seen
        // for each window and kind.
        if (events != null && !events.isEmpty()) {
            for (CdrData c : events) {
                if (c.timestamp == cdr.timestamp && c.type == cdr.type && c.direction == cdr.direction)
                    return true;
            }
        }
        return false;
    }

    @Override
    public String getTag() {
        // saveEvents files its trace records under this tag.
        return "sms";
    }

    @Override
    public String getVersion() {
        return "v{4}";
    }

    @Override
    public TraceSource.TextAppender getFormatter() {
        return null;
    }
}
