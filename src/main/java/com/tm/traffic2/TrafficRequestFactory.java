/*
 * Runs background AsyncTasks that collect traffic data and hand the results to listener callbacks.
 * Each create method starts a task on the shared thread pool and returns it wrapped in an
 * AsyncTaskRequest. The history task builds one TrafficHistoryEntry per period by joining total
 * counters with roaming, work, home and spent-out counters from the location data. The app task
 * builds per-app rows and may add a derived row holding the gap between the overall total and the
 * sum of the other rows. The daily task groups radio-technology durations into day buckets, while
 * sumHistory and selectPeriodTraffic reduce history entries on the caller's side.
 */
package com.tm.traffic2;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.tm.limit.DataLimit;
import com.tm.limit.Limit;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.DailyTrafficSummary;
import com.tm.monitoring.TraceMonitor;
import com.tm.network.NetworkTypes;
import com.tm.system.SystemInfo;
import com.tm.traffic.LocationTraffic;
import com.tm.util.AsyncTaskRequest;
import com.tm.util.DateHelper;
import com.ixvoza.netperform.data.DataRequest;
import com.ixvoza.netperform.data.NetPerformData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;

public final class TrafficRequestFactory {

    /**
     * Created lazily by getInstance; the class keeps no other state, so every caller shares this
     * one stateless object.
     */
    private static TrafficRequestFactory instance;

    public interface HistoryListener {
        void onStart();

        void onResult(List<TrafficHistoryEntry> history);
    }

    private TrafficRequestFactory() {
    }

    /**
     * Synchronized so that two threads calling at once cannot each create their own instance.
     */
    public static synchronized TrafficRequestFactory getInstance() {
        if (instance == null) {
            instance = new TrafficRequestFactory();
        }

        return instance;
    }

    /**
     * Fields are package-private so the history task can fill them directly, and the location
     * counters start zeroed so a period without location data still reads as zero.
     */
    public static class TrafficHistoryEntry {
        long start = 0;
        long end = 0;
        long count = 1;
        TrafficCounters total = new TrafficCounters();
        TrafficCounters roaming = new TrafficCounters();
        TrafficCounters nonRoaming = new TrafficCounters();
        TrafficCounters work = new TrafficCounters();
        TrafficCounters home = new TrafficCounters();
        TrafficCounters spentOut = new TrafficCounters();

        /**
         * Returns the stored counters object itself, so a caller that changes it also changes this
         * entry.
         */
        public TrafficCounters getTotal() {
            return total;
        }

        public TrafficCounters getRoaming() {
            return roaming;
        }

        public TrafficCounters getNonRoaming() {
            return nonRoaming;
        }

        public TrafficCounters getHome() {
            return home;
        }

        public TrafficCounters getWork() {
            return work;
        }

        public long getStart() {
            return start;
        }

        /**
         * Merge another history entry data into this entry
         *
         * @param sample entry to add
         */
        public void merge(TrafficHistoryEntry sample) {
            // Only the first merge with a nonzero start sets start; for entries merged in
            // ascending order, start is the earliest period and end, set below, is the latest
            // period's start. Merging periods starting at 1000 and then 2000 into a fresh entry
            // gives start 1000 and end 2000.
            if (start == 0) {
                start = sample.start;
            }

            total.add(sample.total);
            roaming.add(sample.roaming);
            nonRoaming.add(sample.getNonRoaming());
            work.add(sample.work);
            home.add(sample.home);
            spentOut.add(sample.spentOut);
            end = sample.start;
            count++;
        }
    }

    public TrafficCounters selectPeriodTraffic(TrafficHistoryEntry source, Limit.Location2 location) {
        // Every switch branch replaces this new object, so the result is always one of the
        // source's own counters rather than a copy.
        TrafficCounters traffic = new TrafficCounters();
        switch (location) {
            case TOTAL:
                traffic = source.getTotal();
                break;
            case ROAMING:
                traffic = source.getRoaming();
                break;
            case NON_ROAMING:
                traffic = source.getNonRoaming();
                break;
            case HOME:
                traffic = source.getHome();
                break;
            case WORK:
                traffic = source.getWork();
                break;
            // Any location without its own case falls back to the total counters.
            default:
                traffic = source.getTotal();
                break;
        }

        return traffic;
    }

    public long getTrafficBytes(final TrafficCounters source, final DataLimit.Direction direction, final DataLimit.Connection connection) {
        if (direction == DataLimit.Direction.RX) {
            return connection == DataLimit.Connection.MOBILE ? source.rxForeground : source.txForeground;
        }
        if (direction == DataLimit.Direction.TX) {
            return connection == DataLimit.Connection.MOBILE ? source.rxBackground : source.txBackground;
        }

        return connection == DataLimit.Connection.MOBILE ? source.rxForeground + source.rxBackground : source.txForeground + source.txBackground;
    }

    /**
     * Both bounds are inclusive and only each entry's start is tested, so a period starting at
     * latestTimestamp is counted even if it ends later. With a null or empty list, or no entry in
     * range, the result is a fresh entry with start 0 and zeroed counters.
     */
    public TrafficHistoryEntry sumHistory(final List<TrafficHistoryEntry> source, long oldestTimestamp, long latestTimestamp) {
        TrafficHistoryEntry result = new TrafficHistoryEntry();

        if (source != null) {
            for (TrafficHistoryEntry entry : source) {
                if (entry.start >= oldestTimestamp && entry.start <= latestTimestamp) {
                    result.merge(entry);
                }
            }
        }

        return result;
    }


    /**
     * The listener's onStart runs inside this call, because executeOnExecutor runs onPreExecute on
     * the calling thread before the background work is queued.
     */
    public synchronized DataRequest createHistoryRequest(
            final HistoryListener listener,
            final long oldestTimestamp, final long latestTimestamp) {

        TrafficHistoryTask task = new TrafficHistoryTask(listener, oldestTimestamp, latestTimestamp);
        executeTask(task);

        return new AsyncTaskRequest(task);
    }


    @SuppressLint("NewApi")
    @Nullable
    public synchronized DataRequest createAppTrafficRequest(
            final AppTrafficListener listener,
            final long oldestTimestamp, final long latestTimestamp) {

        // Returns null when there is no engine, so callers must check the result before using it.
        TraceMonitor engine = CoreMediator.getEngine();
        if (engine != null) {
            UsageTracker source = engine.getActiveTrace();
            AppTrafficTask task;

            // A TrafficTrace2 trace uses the generic task; any other active trace is cast to
            // AppUsageTracker and handled by the API 23 task, which reads per-app traffic straight
            // from that tracker.
            if (source instanceof TrafficTrace2) {
                task = new AppTrafficTask((TrafficTrace2) source, listener, oldestTimestamp, latestTimestamp);
            } else {
                task = new AppTrafficTaskApi23((AppUsageTracker) source, listener, oldestTimestamp, latestTimestamp);
            }

            executeTask(task);
            return new AsyncTaskRequest(task);
        } else {
            // no trace instance
            return null;
        }
    }

    private void executeTask(final AsyncTask task) {
        // A rejected execution is caught here, so the caller still gets a request object for a
        // task that was never queued.
        try {
            //noinspection unchecked
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
        }
    }

    /**
     * Unlike the other create methods, this one starts the task directly rather than through
     * executeTask, so a RejectedExecutionException reaches the caller.
     */
    public DataRequest createDailyTrafficRequest(int daysBack, NetPerformData.RadioAccessTechnology radio, @NonNull DailyTrafficListener listener) {
        DailyTrafficTask task = new DailyTrafficTask(daysBack, radio, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return new AsyncTaskRequest(task);
    }

    public interface DailyTrafficListener {
        void onResult(TreeMap<Long, DailyTrafficSummary> result);
    }

    static class DailyTrafficTask extends AsyncTask<Void, Void, TreeMap<Long, DailyTrafficSummary>> {

        private int days;
        private NetPerformData.RadioAccessTechnology radioType;
        private DailyTrafficListener listener;

        DailyTrafficTask(int daysBack, NetPerformData.RadioAccessTechnology radio, DailyTrafficListener listener) {
            this.days = daysBack;
            this.radioType = radio;
            this.listener = listener;
        }

        protected void deliverResult(TreeMap<Long, DailyTrafficSummary> traffic) {
            super.onPostExecute(traffic);
            listener.onResult(traffic);
        }

        /**
         * Only records whose timestamp equals one of the pre-built day keys are counted; a record
         * for a day outside the window, or one not aligned to the start of a day, is dropped.
         */
        protected TreeMap<Long, DailyTrafficSummary> computeDailyTraffic(Void... params) {
            TreeMap<Long, DailyTrafficSummary> dailyTraffic = createEmptyDays();

            Iterable<RatTraceEntry> traffic = RatTraceLog.getRecords(days);

            for (RatTraceEntry rec : traffic) {
                if (dailyTraffic.containsKey(rec.timestamp)) {
                    addRecord(dailyTraffic.get(rec.timestamp), rec);
                }
            }

            return dailyTraffic;
        }

        @NonNull
        private TreeMap<Long, DailyTrafficSummary> createEmptyDays() {
            // Keys are the starts of days, going back from today. For days = 3 the map holds
            // today, today minus one day and today minus two days, each step being
            // AlarmManager.INTERVAL_DAY (86,400,000 ms). When days is zero or negative the map
            // stays empty and every record is ignored.
            long day2Add = DateHelper.getStartOfDay(SystemInfo.getCurrentTimestamp());
            TreeMap<Long, DailyTrafficSummary> dailyTraffic = new TreeMap<>();
            for (int i = 0; i < days; i++) {
                dailyTraffic.put(day2Add, new DailyTrafficSummary());
                day2Add -= AlarmManager.INTERVAL_DAY;
            }
            return dailyTraffic;
        }

        private void addRecord(DailyTrafficSummary summary, RatTraceEntry rec) {
            // MOBILE_ONLY adds every record except Wi-Fi, MOBILE_AND_WIFI adds all of them, and
            // any other radio type adds nothing, which leaves every day's summary empty.
            switch (radioType) {
                case MOBILE_ONLY:
                    if (rec.getRatInfo() != NetworkTypes.NetworkClass.CLASS_WIFI) {
                        summary.addDuration(rec.getRatInfo(), rec.durationMs);
                    }
                    break;

                case MOBILE_AND_WIFI:
                    summary.addDuration(rec.getRatInfo(), rec.durationMs);
                    break;

                default:
                    break;
            }
        }

        @Override
        protected TreeMap<Long, DailyTrafficSummary> doInBackground(final Void... params) {
            return computeDailyTraffic(params);
        }

        @Override
        protected void onPostExecute(TreeMap<Long, DailyTrafficSummary> traffic) {
            deliverResult(traffic);
        }
    }

    /**
     * Uses Object parameters, but loadHistory reads only the time window given to the constructor
     * and ignores the execute arguments.
     */
    private static class TrafficHistoryTask extends AsyncTask<Object, Void, List<TrafficHistoryEntry>> {

        private HistoryListener listener;
        private long startTime, endTime;

        TrafficHistoryTask(
                final HistoryListener listener,
                final long startTime, final long endTime) {
            this.listener = listener;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the thread that started the task, before doInBackground, so onStart always
            // comes before onResult.
            super.onPreExecute();

            if (listener != null) {
                listener.onStart();
            }
        }

        protected List<TrafficHistoryEntry> loadHistory(Object... params) {
            List<TrafficHistoryEntry> history = new ArrayList<>();

            if (CoreMediator.getEngine() != null) {
                // Flushes pending engine data before reading, so the period maps include the
                // latest samples.
                CoreMediator.getInstance().flush();

                TotalTraffic networkState = CoreMediator.getInstance().getNetworkState();
                if (networkState != null) {
                    // Records today's traffic into the network state before the map is read, so
                    // the current day's period reflects up-to-date counters.
                    networkState.recordToday();
                    TreeMap<Long, TrafficCounters> summaryMap = networkState.getTrafficMap(startTime, endTime);

                    // May be null, in which case all four location maps stay null and only total
                    // and non-roaming carry data.
                    LocationTraffic locationInfo = CoreMediator.getInstance().getLocationInfo();


                    TreeMap<Long, TrafficCounters> roamingMap = null;
                    TreeMap<Long, TrafficCounters> work = null;
                    TreeMap<Long, TrafficCounters> home = null;
                    TreeMap<Long, TrafficCounters> spentOut = null;

                    if (locationInfo != null) {
                        roamingMap = locationInfo.getTrafficBetween(LocationTraffic.LocationType.ROAMING, startTime, endTime);
                        work = locationInfo.getTrafficBetween(LocationTraffic.LocationType.WORK, startTime, endTime);
                        home = locationInfo.getTrafficBetween(LocationTraffic.LocationType.HOME, startTime, endTime);
                        spentOut = locationInfo.getTrafficBetween(LocationTraffic.LocationType.SPENT_OUT, startTime, endTime);
                    }

                    for (Map.Entry<Long, TrafficCounters> entry : summaryMap.entrySet()) {
                        TrafficHistoryEntry totals = new TrafficHistoryEntry();
                        totals.start = entry.getKey();
                        // The total, roaming, work, home and spent-out fields point at the map's
                        // own counters objects; only nonRoaming is this entry's own object, filled
                        // by copyFrom.
                        totals.total = entry.getValue();
                        // When there is no location info, the location fields keep the entry's
                        // zeroed counters, so non-roaming equals total. When a map lacks this
                        // period's key, that field keeps its zeroed counters as well.
                        if (roamingMap != null && roamingMap.containsKey(totals.start)) {
                            totals.roaming = roamingMap.get(totals.start);
                        }
                        if (work != null && work.containsKey(totals.start)) {
                            totals.work = work.get(totals.start);
                        }
                        if (home != null && home.containsKey(totals.start)) {
                            totals.home = home.get(totals.start);
                        }
                        if (spentOut != null && spentOut.containsKey(totals.start)) {
                            totals.spentOut = spentOut.get(totals.start);
                        }
                        // Non-roaming is derived as total minus roaming: a period with total 100
                        // and roaming 30 gives non-roaming 70, and with no roaming data it equals
                        // the total.
                        totals.nonRoaming.copyFrom(totals.total);
                        totals.nonRoaming.subtract(totals.roaming);

                        history.add(totals);
                    }
                }
            }

            return history;
        }

        /**
         * Called on the main thread through onPostExecute; a null listener makes the task run
         * without delivering anything.
         */
        protected void deliverResult(List<TrafficHistoryEntry> history) {
            super.onPostExecute(history);
            if (listener != null) {
                listener.onResult(history);
            }
        }

        @Override
        protected List<TrafficHistoryEntry> doInBackground(final Object... params) {
            return loadHistory(params);
        }

        @Override
        protected void onPostExecute(List<TrafficHistoryEntry> historyEntries) {
            deliverResult(historyEntries);
        }
    }

    public interface AppTrafficListener {
        void showPlaybackStarted();

        void onResult(List<AppTraffic> traffic);
    }

    /**
     * The no-argument constructor exists for the API 23 subclass, which sets the package-private
     * fields itself and leaves source unset.
     */
    static class AppTrafficTask extends AsyncTask<Object, Void, List<AppTraffic>> {

        private TrafficTrace2 source;
        AppTrafficListener listener;
        long startTime, endTime;

        AppTrafficTask() {
        }

        AppTrafficTask(final TrafficTrace2 source,
                       final AppTrafficListener listener,
                       final long startTime, final long endTime) {
            this.source = source;
            this.listener = listener;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (listener != null) {
                listener.showPlaybackStarted();
            }
        }

        /**
         * The network-wide counters stay zeroed when there is no network state, so addAppRow then
         * always keeps the app's own row.
         */
        protected List<AppTraffic> loadAppTraffic(Object... params) {
            List<AppTraffic> result = new ArrayList<>();
            Context context = CoreMediator.getContext();
            TrafficCounters networkState = new TrafficCounters();

            TotalTraffic total = CoreMediator.getInstance().getNetworkState();

            if (total != null) {
                total.recordToday();
                networkState = total.getTraffic(startTime, endTime);
            }

            List<TrafficRule> list = source.getTraceList();

            // A null or empty trace list returns an empty result without any derived system row.
            if (list != null && !list.isEmpty()) {
                for (TrafficRule trace : list) {
                    AppTraffic current = trace.getTraffic(this.startTime, endTime, context);

                    // Type 1 rows go through addAppRow, type 2 rows are left out, and any other
                    // type is added as returned.
                    if (trace.getType() == 1) {
                        // check total
                        addAppRow(result, networkState, current);
                    } else if (trace.getType() == 2) {
                        // skip
                    } else {
                        result.add(current);
                    }
                }

                // Runs after every row is in place, since it needs the uid-1 row and the sum of
                // all other rows.
                AppTraffic tracedTraffic = computeSystemTraffic(result);
                if (tracedTraffic != null) {
                    result.add(tracedTraffic);
                }
            }

            return result;
        }

        /**
         * Returns null when no row has uid 1; if several do, the last one is used as the total.
         * Each field is the absolute gap between the total and the sum of all other rows: a total
         * rx foreground of 1000 against rows of 600 and 300 gives 100, and rows summing to 1200
         * give 200.
         */
        private AppTraffic computeSystemTraffic(List<AppTraffic> result) {
            AppTraffic total = null;
            AppTraffic tracedSums = null;
            long tracedRxFgSum = 0;
            long tracedTxFgSum = 0;
            long tracedRxBgSum = 0;
            long tracedTxBgSum = 0;

            if (!result.isEmpty()) {
                for (AppTraffic app : result) {
                    if (app.getUid() == 1) { // uid 1 marks the overall total entry
                        total = app;
                    } else {
                        tracedRxFgSum += app.getRxForeground();
                        tracedTxFgSum += app.getTxForeground();
                        tracedRxBgSum += app.getRxBackground();
                        tracedTxBgSum += app.getTxBackground();
                    }
                }
            }

            if (total != null) {
                tracedSums = new AppTraffic(
                        6, false,
                        new AppDisplayInfo("System Traffic"), false);
                tracedSums.addRxForeground(Math.abs(total.getRxForeground() - tracedRxFgSum));
                tracedSums.addTxForeground(Math.abs(total.getTxForeground() - tracedTxFgSum));
                tracedSums.addRxBackground(Math.abs(total.getRxBackground() - tracedRxBgSum));
                tracedSums.addTxBackground(Math.abs(total.getTxBackground() - tracedTxBgSum));
            }
            return tracedSums;
        }

        /**
         * When the network-wide sum of all four counters exceeds the row's foreground plus
         * background total, the row is replaced by a new row that keeps the app's uid, system flag
         * and display info but takes its counters from the network state. For a row of 500 bytes
         * and a network total of 800, the new row is added; for 800 and 500, the original row is
         * kept.
         */
        private void addAppRow(List<AppTraffic> result, TrafficCounters networkState, AppTraffic stat) {
            long rowTotal = stat.getForegroundTotal() + stat.getBackgroundTotal();
            long openTotal = networkState.rxForeground + networkState.rxBackground +
                    networkState.txForeground + networkState.txBackground;
            if (openTotal > rowTotal) {
                AppTraffic unknown = new AppTraffic(
                        stat.getUid(), stat.isSystem(),
                        stat.getInfo(), false
                );

                unknown.addRxForeground(networkState.rxForeground);
                unknown.addTxForeground(networkState.rxBackground);
                unknown.addRxBackground(networkState.txForeground);
                unknown.addTxBackground(networkState.txBackground);

                result.add(unknown);
            } else {
                result.add(stat);
            }
        }

        /**
         * The overrides run on the main thread after doInBackground, so listener.onResult is
         * always called on that thread.
         */
        protected void deliverResult(List<AppTraffic> traffic) {
            super.onPostExecute(traffic);
            if (listener != null) {
                listener.onResult(traffic);
            }
        }

        @Override
        protected List<AppTraffic> doInBackground(final Object... params) {
            return loadAppTraffic(params);
        }

        @Override
        protected void onPostExecute(List<AppTraffic> traffic) {
            deliverResult(traffic);
        }
    }

    /**
     * Requires API 23 because its tracker reads per-app usage that the generic TrafficTrace2 path
     * does not supply.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    static class AppTrafficTaskApi23 extends AppTrafficTask {

        /**
         * Separate from the parent's private source, which stays null here; loadAppTraffic is
         * overridden, so the parent's version, which reads that field, never runs for this task.
         */
        private AppUsageTracker source;

        AppTrafficTaskApi23(final AppUsageTracker source,
                            final AppTrafficListener listener,
                            final long startTime, final long endTime) {
            this.source = source;
            this.listener = listener;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * Skips the trace-rule handling and the system-traffic row; the list from the tracker is
         * returned with a total row added at its end.
         */
        @Override
        protected List<AppTraffic> loadAppTraffic(Object... params) {
            List<AppTraffic> apps = source.getAppTraffic(startTime, endTime);
            addTotalEntry(apps);
            return apps;
        }

        /**
         * Appends a uid-1 row whose four counters are the sums over every app row, so an empty
         * list gets a single all-zero total row. The list must accept additions, since the row is
         * added in place.
         */
        private void addTotalEntry(List<AppTraffic> result) {
            final AppTraffic tracedTraffic = new AppTraffic(1, false, null, false);

            for (AppTraffic app : result) {
                tracedTraffic.addRxForeground(app.getRxForeground());
                tracedTraffic.addTxForeground(app.getTxForeground());
                tracedTraffic.addRxBackground(app.getRxBackground());
                tracedTraffic.addTxBackground(app.getTxBackground());
            }

            result.add(tracedTraffic);
        }

        @Override
        protected List<AppTraffic> doInBackground(final Object... params) {
            return loadAppTraffic(params);
        }
    }
}
