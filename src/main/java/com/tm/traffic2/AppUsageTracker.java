/*
 * Implements UsageTracker on API 23 and later by combining platform data-usage history from
 * DataUsageReader with records from a wrapped TrafficTrace2, to which most lifecycle and storage
 * calls pass straight through. appendJson builds a mobile and a Wi-Fi query, each spanning from a
 * persisted baseline to now. Each query can hold DataUsageReader samples and per-record and hourly
 * samples from the tracker's rule 1, each part gated by a feature flag, all grouped by UID and
 * labelled from the installed package list. When samples were read, the baseline moves to the
 * latest sample start and is saved in Prefs. getAppTraffic separately merges two sample lists into
 * AppTraffic objects for display.
 */
package com.tm.traffic2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;

import com.tm.json.JsonWriter;
import com.tm.storage.prefs.Prefs;
import com.tm.monitoring.CoreMediator;
import com.tm.permission.FeatureFlags;
import com.tm.platform.api.NetworkState;
import com.tm.platform.ServiceLocator;
import com.tm.system.SystemInfo;
import com.tm.util.DataStore;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
@RequiresApi(api = Build.VERSION_CODES.M)
public class AppUsageTracker implements UsageTracker {
   /**
    * Loaded from Prefs on construction; its rx value bounds the mobile query and its tx value the
    * Wi-Fi query.
    */
   private final TrafficBaseline baseline = new TrafficBaseline();
   private final Context context;
   private final DataUsageReader usageStore = new DataUsageReader();
   /**
    * trackMobileData and trackWifiData take the DataApps feature values and gate the
    * DataUsageReader samples. trackMobileApps and trackWifiApps take the DataTotal values and gate
    * the tracker records. All four stay false when no FeatureFlags are available.
    */
   private boolean trackMobileData = false;
   private boolean trackWifiData = false;
   private boolean trackMobileApps = false;
   private boolean trackWifiApps = false;
   private TrafficTrace2 tracker;

   public AppUsageTracker(Context context) {
      this(context, new TrafficTrace2());
   }

   @VisibleForTesting
   AppUsageTracker(Context context, TrafficTrace2 trafficTracker) {
      this.context = context;
      this.tracker = trafficTracker;
      loadTrackingFlags();
      this.tracker.setTrackForegroundTraffic(false);
      this.tracker.setTrackBackgroundTraffic(false);
      this.tracker.setTrackMobileTraffic(trackMobileApps);
      this.tracker.setTrackWifiTraffic(trackWifiApps);
      this.tracker.unregisterListener();

   }

   private void loadTrackingFlags() {
      FeatureFlags features = CoreMediator.getPermissions();
      if (features != null) {
         trackMobileData = features.isDataAppsMobileEnabled();
         trackWifiData = features.isDataAppsWifiEnabled();
         trackMobileApps = features.isDataTotalMobileEnabled();
         trackWifiApps = features.isDataTotalWifiEnabled();
      }
   }

   @Override
   public TrafficCounters getTotalsFor(Calendar cal) {
      return tracker.getTotalsFor(cal);
   }

   @Override
   public synchronized void appendJson(StringBuilder sb) {
      long now = SystemInfo.getCurrentTimestamp();
      sb.append(new JsonWriter().put("AppUsage", new JsonWriter().put("version", 1L).put("queries",
            new JsonWriter().put("query", this.buildMobileQuery(baseline.getRxBaseline(), now)).put("query", this.buildWifiQuery(baseline.getTxBaseline(), now)))).toString());
   }

   private JsonWriter buildMobileQuery(long rxBaseline, long now) {
      final NetworkState states = ServiceLocator.getDataQueries();
      List<DataUsageReader.UsageSample> data;
      // With the flag off the list starts empty and the baseline is left unchanged.
      if (trackMobileData) {
         data = usageStore.getUidUsage(rxBaseline, now, states.getSubscriberId());
         // The next report starts at the latest sample start. An empty list keeps the current baseline.
         baseline.setRxBaseline(data.isEmpty() ? rxBaseline : maxTimestamp(data));
      } else {
         data = new ArrayList<>();
      }
      if (trackMobileApps) {
         // State 0 keeps foreground records. collectRecords runs first because
         // collectHourlyBuckets removes each record it buckets from the list it iterates.
         collectRecords(rxBaseline, now, 0, data);
         collectHourlyBuckets(rxBaseline, now, 0, data);
      }
      // Only the mobile query carries a subscription id.
      return new JsonWriter().put("type", 0L).put("subscriptionId", states.getSubscriptionId()).putLong("startTs", rxBaseline).putLong("endTs", now).put("apps", buildAppsJson(data));
   }

   /**
    * Reads rule 1 of the trace map after processTraces; every sample gets uid 1, which
    * addTotalEntries labels as the legacy total, and keeps the record's own start and end.
    */
   private void collectRecords(long fromTimestamp, long toTimestamp, int state, List<DataUsageReader.UsageSample> results) {
      tracker.processTraces();
      TrafficRule rule = tracker.getTraceMap().get(1);
      for (TrafficRecord tr : rule.getRecords()) {
         if (matchesRange(tr, state, fromTimestamp, toTimestamp)) {
            results.add(new DataUsageReader.UsageSample(1, tr.timestamp, tr.endTime, tr.getRxBytes(), tr.getTxBytes()));
         }
      }
   }

   @VisibleForTesting
   void collectHourlyBuckets(long fromTimestamp, long toTimestamp, int state, List<DataUsageReader.UsageSample> results) {
      tracker.processTraces();
      List<TrafficRecord> records = tracker.getTraceMap().get(1).getRecords();
      Calendar current = GregorianCalendar.getInstance();
      current.setTimeInMillis(fromTimestamp);
      clearMinutes(current);
      Calendar endTime = GregorianCalendar.getInstance();
      endTime.setTimeInMillis(toTimestamp);
      endTime.add(Calendar.HOUR_OF_DAY, 1);
      clearMinutes(endTime);
      // Each matching record goes into the one-hour bucket it starts in and is consumed.
      while (current.getTimeInMillis() < endTime.getTimeInMillis()) {
         long startHour = current.getTimeInMillis();
         // 3600000 ms is one hour.
         long stopHour = startHour + 3600000;
         Iterator<TrafficRecord> iterator = records.iterator();
         while (iterator.hasNext()) {
            TrafficRecord record = iterator.next();
            // matchesRange includes the stop hour, so a record stamped exactly on a boundary goes
            // to the earlier bucket, and removing it keeps it out of the next one.
            if (matchesRange(record, state, startHour, stopHour)) {
               results.add(new DataUsageReader.UsageSample(8, startHour, stopHour, record.getRxBytes(), record.getTxBytes()));
               iterator.remove();
            }
         }
         current.add(Calendar.HOUR_OF_DAY, 1);
      }
   }

   private static void clearMinutes(Calendar current) {
      current.set(Calendar.MINUTE, 0);
      current.set(Calendar.SECOND, 0);
      current.set(Calendar.MILLISECOND, 0);
   }

   // mode 0 selects foreground records, mode 1 the others.
   private boolean matchesRange(TrafficRecord record, int mode, long startTime, long endTime) {
      return record.timestamp >= startTime &&
            record.timestamp <= endTime &&
            record.isActive() &&
            ((mode == 0 && record.foreground) ||
                  (mode == 1 && !record.foreground));
   }

   /**
    * Returns -1 for an empty list; both callers check for an empty list before calling.
    */
   private long maxTimestamp(List<DataUsageReader.UsageSample> rxData) {
      long maxTimestamp = -1;
      for (DataUsageReader.UsageSample sample : rxData) {
         if (sample.getStartTime() > maxTimestamp) {
            maxTimestamp = sample.getStartTime();
         }
      }
      return maxTimestamp;
   }

   private JsonWriter buildWifiQuery(long txBaseline, long now) {
      List<DataUsageReader.UsageSample> data;
      if (trackWifiData) {
         // Reads device-wide samples with no subscriber id, unlike the mobile query.
         data = usageStore.getDeviceUsageList(txBaseline, now);
         baseline.setTxBaseline(data.isEmpty() ? txBaseline : maxTimestamp(data));
      } else {
         data = new ArrayList<>();
      }
      if (trackWifiApps) {
         // State 1 selects records whose foreground flag is false.
         collectRecords(txBaseline, now, 1, data);
         collectHourlyBuckets(txBaseline, now, 1, data);
      }
      return new JsonWriter().put("type", 1L).putLong("startTs", txBaseline).putLong("endTs", now).put("apps", buildAppsJson(data));
   }

   /**
    * Entries exist only for uids found both in the samples and in the installed package list, plus
    * the fixed entries for uids 1 and 8. Samples of any other uid are dropped. A fixed entry with
    * no samples still gets written, with null passed as its buckets.
    */
   private JsonWriter buildAppsJson(List<DataUsageReader.UsageSample> data) {
      JsonWriter arrayJson = new JsonWriter();
      final HashMap<Integer, List<DataUsageReader.UsageSample>> uidMap = groupByUid(data);
      final Map<Integer, AppEntry> apps = getAppInfoMap(uidMap.keySet());
      addTotalEntries(apps);
      for (Integer uid : apps.keySet()) {
         AppEntry app = apps.get(uid);
         arrayJson.put("app", buildAppJson(app, uidMap.get(uid)));
      }
      return arrayJson;
   }

   private void addTotalEntries(Map<Integer, AppEntry> apps) {
      // The fixed names double as package names; putting them after the package lookup replaces
      // any package entry with uid 1 or 8.
      AppEntry total = new AppEntry(1, "Total Traffic (legacy)", "Total Traffic (legacy)");
      apps.put(1, total);
      AppEntry appTotal = new AppEntry(8, "Total Traffic", "Total Traffic");
      apps.put(8, appTotal);
   }

   private JsonWriter buildAppJson(AppEntry app, List<DataUsageReader.UsageSample> buckets) {
      return new JsonWriter().put("uid", app.uid).put("name", app.appName).put("package", app.packageName).put("buckets", buckets);
   }

   /**
    * Any exception, such as a null packageInfo, is logged and yields an empty name so one bad
    * package does not stop the list.
    */
   private static String getPackageName(PackageInfo packageInfo) {
      try {
         return packageInfo.packageName;
      } catch (Exception e) {
         Logger.logException("AppData", e);
         return "";
      }
   }

   /**
    * Yields -1 when the uid cannot be read; getAppInfoMap then matches that package only if -1 is
    * among the sample uids.
    */
   private static int getUid(PackageInfo pInfo) {
      int uid;
      try {
         uid = pInfo.applicationInfo.uid;
      } catch (Exception e) {
         Logger.logException("AppData", e);
         uid = -1;
      }
      return uid;
   }

   /**
    * System UIDs get SystemInfo's description instead of the package label; a null packageInfo or
    * any failure leaves the label empty.
    */
   private static String getAppLabel(PackageInfo packageInfo) {
      String label = "";
      if (packageInfo != null && packageInfo.applicationInfo != null) {
         try {
            PackageManager pm = ServiceLocator.getContext().getPackageManager();
            if (SystemInfo.isSystemUid(packageInfo.applicationInfo.uid)) {
               label = SystemInfo.getUidDescription(packageInfo.applicationInfo.uid);
            } else {
               CharSequence seq = pm.getApplicationLabel(packageInfo.applicationInfo);
               label = seq != null ? seq.toString() : "";
            }
         } catch (Exception e) {
            Logger.logException("AppData", e);
         }
      }
      return label;
   }

   /**
    * Several packages can share one uid; the last one in the package list wins.
    */
   private Map<Integer, AppEntry> getAppInfoMap(Set<Integer> uids) {
      Map<Integer, AppEntry> apps = new HashMap<>();
      for (PackageInfo packageInfo : CoreMediator.getInstance().getPackages()) {
         int uid = getUid(packageInfo);
         if (uids.contains(uid)) {
            apps.put(uid, AppEntry.fromPackageInfo(packageInfo));
         }
      }
      return apps;
   }

   /**
    * Samples keep their input order within each uid's list.
    */
   private HashMap<Integer, List<DataUsageReader.UsageSample>> groupByUid(List<DataUsageReader.UsageSample> data) {
      HashMap<Integer, List<DataUsageReader.UsageSample>> uidMap = new HashMap<>();
      for (DataUsageReader.UsageSample sample : data) {
         if (!uidMap.containsKey(sample.getUid())) {
            uidMap.put(sample.getUid(), new ArrayList<DataUsageReader.UsageSample>());
         }
         uidMap.get(sample.getUid()).add(sample);
      }
      return uidMap;
   }

   /**
    * The first list, queried with the current subscriber id, fills the foreground counters, and
    * the second, device-wide list fills the background ones. The result order follows the HashMap
    * and is unspecified.
    */
   public List<AppTraffic> getAppTraffic(long start, long end) {
      final NetworkState states = ServiceLocator.getDataQueries();
      String subscriberId = states.getSubscriberId();
      List<DataUsageReader.UsageSample> mergedSamples = usageStore.queryUidUsageList(start, end, subscriberId);
      List<DataUsageReader.UsageSample> samplesDebug = usageStore.getDeviceUsageListAlt(start, end);
      return mergeTraffic(mergedSamples, samplesDebug);
   }

   private List<AppTraffic> mergeTraffic(List<DataUsageReader.UsageSample> mergedSamples, List<DataUsageReader.UsageSample> samplesDebug) {
      // Initial capacity is 1.2 times the first list's size, e.g. 12 for 10 samples; uids from the
      // second list can still grow the map.
      HashMap<Integer, AppTraffic> appMap = new HashMap<>((int) (mergedSamples.size() * 1.2));
      for (DataUsageReader.UsageSample sample : mergedSamples) {
         AppDisplayInfo info = AppDisplayInfo.forUid(context, sample.getUid());
         // Samples with the same uid add into one AppTraffic.
         AppTraffic app = appMap.containsKey(sample.getUid()) ? appMap.get(sample.getUid()) : new AppTraffic(sample.getUid(), false, info, false);
         app.addRxForeground(sample.getRxBytes());
         app.addTxForeground(sample.getTxBytes());
         appMap.put(app.getUid(), app);
      }
      for (DataUsageReader.UsageSample sample : samplesDebug) {
         AppTraffic appTraffic = appMap.get(sample.getUid());
         // A uid seen only in the second list gets a new entry whose foreground counters stay
         // zero.
         if (appTraffic == null) {
            AppDisplayInfo info = AppDisplayInfo.forUid(context, sample.getUid());
            appTraffic = new AppTraffic(sample.getUid(), false, info, false);
            appMap.put(appTraffic.getUid(), appTraffic);
         }
         appTraffic.addRxBackground(sample.getRxBytes());
         appTraffic.addTxBackground(sample.getTxBytes());
      }
      return new ArrayList<>(appMap.values());
   }

   @Override
   public void start() {
      tracker.start();
   }

   @Override
   public void enableUids(ArrayList<Integer> uids, long time, boolean state) {
      tracker.enableUids(uids, time, state);
   }

   @Override
   public void setListener(DataStore listener) {
      tracker.setListener(listener);
   }

   @Override
   public void stop() {
      tracker.stop();
   }

   @Override
   public void setFlag(int flag, boolean value) {
      tracker.setFlag(flag, value);
   }

   @Override
   public void setEnabled(boolean val) {
      tracker.setEnabled(val);
   }

   @Override
   public boolean isReady() {
      return tracker.isReady();
   }

   @Override
   public void writeToDb(@NonNull DataStore db) throws Exception {
      tracker.writeToDb(db);
   }

   @Override
   public void commit() {
      tracker.commit();
   }

   @Override
   public long getRx() {
      return 0;
   }

   @Override
   public long getTx() {
      return 0;
   }

   @Override
   public String getTag() {
      return "AppData";
   }

   /**
    * Holds the two report start times. Each setter writes Prefs before updating the field, so a
    * new instance loads the last saved value.
    */
   private class TrafficBaseline {
      private long rxBaseline;
      private long txBaseline;

      TrafficBaseline() {
         load();
      }

      private void load() {
         rxBaseline = Prefs.loadRxBaseline(SystemInfo.getCurrentTimestamp());
         txBaseline = Prefs.loadTxBaseline(SystemInfo.getCurrentTimestamp());
      }

      long getRxBaseline() {
         return rxBaseline;
      }

      void setRxBaseline(long rxBaseline) {
         Prefs.saveRxBaseline(rxBaseline);
         this.rxBaseline = rxBaseline;
      }

      long getTxBaseline() {
         return txBaseline;
      }

      void setTxBaseline(long txBaseline) {
         Prefs.saveTxBaseline(txBaseline);
         this.txBaseline = txBaseline;
      }
   }

   /**
    * One app row of the JSON report. fromPackageInfo fills each field through the guarded helpers,
    * so a field that fails becomes -1 or an empty string.
    */
   private static class AppEntry {
      int uid;
      String appName;
      String packageName;

      AppEntry(int uid, String appName, String packageName) {
         this.uid = uid;
         this.appName = appName;
         this.packageName = packageName;
      }

      private static AppEntry fromPackageInfo(PackageInfo packageInfo) {
         return new AppEntry(getUid(packageInfo), getAppLabel(packageInfo), getPackageName(packageInfo));
      }
   }
}
