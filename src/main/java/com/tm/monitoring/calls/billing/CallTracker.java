/*
 * Keeps per-day call totals for a device, one counter for each pair of record type and direction,
 * fed by batches of call records. onCallsReceived turns a batch into summary entries through
 * CallStatsAggregator and compares the day of the batch's first entry with the day of
 * lastTimestamp. If the day is the same, durations are added to the matching slots and all slots
 * are saved. If it differs, the old slots are saved first and then zeroed by initTimestamps. Slots
 * with a positive value are also gathered into the entries list, which the constructor loads from
 * stored statistics.
 */
package com.tm.monitoring.calls.billing;

import android.os.Build;
import android.support.annotation.Nullable;

import com.tm.monitoring.CdrData;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;
import com.tm.monitoring.calls.CallRecord;
import com.tm.monitoring.feedback.IncidentManager;
import com.tm.platform.ServiceLocator;
import com.tm.system.SystemInfo;
import com.tm.util.DateHelper;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CallTracker
{
    /**
     * Twelve types with direction 1 and the same twelve with direction 0; types 3 and 4 have no
     * slot, so records of those types are never counted.
     */
    final CdrData activeSlot0 = new CdrData(0, 1);
    final CdrData activeSlot1 = new CdrData(1, 1);
    final CdrData activeSlot2 = new CdrData(2, 1);
    final CdrData activeSlot5 = new CdrData(5, 1);
    final CdrData activeSlot6 = new CdrData(6, 1);
    final CdrData activeSlot7 = new CdrData(7, 1);
    final CdrData activeSlot8 = new CdrData(8, 1);
    final CdrData activeSlot9 = new CdrData(9, 1);
    final CdrData activeSlot10 = new CdrData(10, 1);
    final CdrData activeSlot11 = new CdrData(11, 1);
    final CdrData activeSlot12 = new CdrData(12, 1);
    final CdrData activeSlot13 = new CdrData(13, 1);
    final CdrData idleSlot0 = new CdrData(0, 0);
    final CdrData idleSlot1 = new CdrData(1, 0);
    final CdrData idleSlot2 = new CdrData(2, 0);
    final CdrData idleSlot5 = new CdrData(5, 0);
    final CdrData idleSlot6 = new CdrData(6, 0);
    final CdrData idleSlot7 = new CdrData(7, 0);
    final CdrData idleSlot8 = new CdrData(8, 0);
    final CdrData idleSlot9 = new CdrData(9, 0);
    final CdrData idleSlot10 = new CdrData(10, 0);
    final CdrData idleSlot11 = new CdrData(11, 0);
    final CdrData idleSlot12 = new CdrData(12, 0);
    final CdrData idleSlot13 = new CdrData(13, 0);
    CallStatsAggregator callSlotSelector = new CallStatsAggregator();
    /**
     * Every slot in one array so that reset, initTimestamps and saving can treat them together;
     * the list must be updated by hand when a slot is added.
     */
    private final CdrData[] allSlots = {
        activeSlot0, activeSlot1, activeSlot2, activeSlot5, activeSlot6,
        activeSlot7, activeSlot8, activeSlot9, activeSlot10, activeSlot11,
        activeSlot12, activeSlot13, idleSlot0, idleSlot1, idleSlot2, idleSlot5, idleSlot6,
        idleSlot7, idleSlot8, idleSlot9, idleSlot10, idleSlot11, idleSlot12, idleSlot13
    };
    /**
     * Stays null when no stored statistics could be loaded, and then updateCallEntries never adds
     * anything.
     */
    List<CdrData> entries;
    /**
     * Time of the newest counted batch; its calendar day decides whether a new batch still belongs
     * to the current slots.
     */
    private long lastTimestamp;

    public CallTracker()
    {
        entries = null;
        lastTimestamp = 0;

        // Seeds lastTimestamp from stored records before initTimestamps runs, which then checks
        // this value once more against the same source and the current time.
        lastTimestamp = CoreMediator.getUtilities().getLatestCdrTimestamp(lastTimestamp,
            new int[]{
                0, 5,
                11, 8
            });

        // Runs before initTimestamps, which sets no entries.
        loadEntries();

        initTimestamps();
    }

    /**
     * Clears every slot's value and empties the collected entries. Each slot keeps its type and
     * direction.
     */
    public synchronized void reset()
    {
        for (CdrData cdrEntry : allSlots) {
            cdrEntry.setValue(0);
        }

        if (entries != null) {
            entries.clear();
        }
    }

    /*
     * Initializes/resets all timestamps for calls.
     */
    private void initTimestamps()
    {
        long currentTs = SystemInfo.getCurrentTimestamp();

        long utilityLastTimestamp = CoreMediator.getUtilities().getLatestCdrTimestamp(lastTimestamp,
            new int[]{
                0, 5,
                11, 8
            });
        // Takes the later of the known and stored times but never a time in the future; e.g. last
        // 1000, stored 1500, now 2000 gives 1500, while stored 3000 gives 2000.
        lastTimestamp = Math.min(currentTs, Math.max(lastTimestamp, utilityLastTimestamp));

        // Zero is left only when nothing was ever recorded, so counting starts from now.
        if (lastTimestamp == 0) {
            lastTimestamp = currentTs;
        }

        // Stamps every slot with the same current time and starts its count of the day at 0.
        for (CdrData slot : allSlots) {
            slot.setValue(0);
            slot.setTimestamp(currentTs);
        }
    }

    /**
     * Aggregates the received call records into the slots.
     *
     * @param calls The received call records.
     * @return The number of summarized records of type 2.
     */
    public int onCallsReceived(final CallRecord[] calls)
    {
        Logger.debug(getClass().getSimpleName(), "TMCalls.onCallReceived()");
        CdrData[] selectedCalls;
        long ts = SystemInfo.getCurrentTimestamp();

        int apiLevel = ServiceLocator.getSdkVersion();
        Logger.debug(getClass().getSimpleName(), "currentApiVersion: " + apiLevel);
        // From Jelly Bean on the aggregator gets every record; on older systems only records
        // between lastTimestamp and now are summarized.
        if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN) {
            selectedCalls = callSlotSelector.summarize(calls);
        } else {
            selectedCalls = callSlotSelector.summarizeRange(calls, lastTimestamp, ts);
        }
        int numOutgoingCalls = 0;
        if (selectedCalls.length > 0) {
            for (CdrData selectedCall : selectedCalls) {
                if (selectedCall.type == 2) {
                    ++numOutgoingCalls;
                }
            }

            // Only the first summary entry's time is used, both for the day check and as the new
            // lastTimestamp.
            long utilityLastTimestamp2 = selectedCalls[0].timestamp;

            Logger.debug(getClass().getSimpleName(), "TMCalls.DateHelper.getDayStartTs(ts): " + DateHelper.formatDateTime(DateHelper.getStartOfDay(utilityLastTimestamp2)));
            Logger.debug(getClass().getSimpleName(),
                "TMCalls.DateHelper.getDayStartTs(lastTs): " + DateHelper.formatDateTime(DateHelper.getStartOfDay(lastTimestamp)));

            if (DateHelper.getStartOfDay(utilityLastTimestamp2) != DateHelper.getStartOfDay(lastTimestamp)) {
                // A new day has begun: persist the old slots and start over
                Logger.debug(getClass().getSimpleName(), "TMCalls --- timestamps different");
                // Saves the slots before initTimestamps zeroes them, so the previous day's totals
                // are stored; the new batch is saved and added to entries on its own but not added
                // to the slots.
                persistAndScheduleUpload();
                CoreMediator.getUtilities().saveCdrStatistics(selectedCalls);
                updateCallEntries(selectedCalls);

                initTimestamps();
                notifyCallsUpdated();
                // The early return skips the notifyCallStarted check below, even on old systems
                // with no type 2 entries.
                return numOutgoingCalls;
            }

            // Moves the window forward so that the next range query on older systems starts at
            // this batch.
            lastTimestamp = utilityLastTimestamp2;
            accumulateCalls(selectedCalls);

            // Saves and collects every slot, not only the ones this batch touched.
            CoreMediator.getUtilities().saveCdrStatistics(allSlots);
            updateCallEntries(allSlots);
            notifyCallsUpdated();
        }
        // Also reached when the aggregator returned no entries at all.
        if (numOutgoingCalls == 0 && apiLevel < Build.VERSION_CODES.JELLY_BEAN) {
            notifyCallStarted();
        }

        return numOutgoingCalls;
    }

    /**
     * Runs only when the engine exists; with no engine the update is not signalled.
     */
    private void notifyCallsUpdated() {
        TraceMonitor mon = CoreMediator.getEngine();
        if (mon != null) {
            mon.startUsage();
        }
    }

    /**
     * Entries whose direction is neither 1 nor 0 are skipped without notice.
     */
    private synchronized void accumulateCalls(final CdrData[] updatedCalls)
    {
        // Add each call's duration to the slot matching its type and direction
        for (CdrData call : updatedCalls) {
            int type = call.type;
            int direction = call.direction;
            long duration = call.value;
            if (direction == 1) {
                addActiveDuration(type, duration);
            } else if (direction == 0) {
                addIdleDuration(type, duration);
            }
        }
    }

    /**
     * Adds to the idle slot with the same type number; unknown types fall through the switch and
     * are dropped. The sum is narrowed to int when stored.
     */
    private void addIdleDuration(int type, long duration) {
        switch (type) {
            case 0:
                idleSlot0.value = (int) (idleSlot0.value + duration);
                break;
            case 1:
                idleSlot1.value = (int) (idleSlot1.value + duration);
                break;
            case 2:
                idleSlot2.value = (int) (idleSlot2.value + duration);
                break;
            case 5:
                idleSlot5.value = (int) (idleSlot5.value + duration);
                break;
            case 6:
                idleSlot6.value = (int) (idleSlot6.value + duration);
                break;
            case 7:
                idleSlot7.value = (int) (idleSlot7.value + duration);
                break;
            case 8:
                idleSlot8.value = (int) (idleSlot8.value + duration);
                break;
            case 9:
                idleSlot9.value = (int) (idleSlot9.value + duration);
                break;
            case 10:
                idleSlot10.value = (int) (idleSlot10.value + duration);
                break;
            case 11:
                idleSlot11.value = (int) (idleSlot11.value + duration);
                break;
            case 12:
                idleSlot12.value = (int) (idleSlot12.value + duration);
                break;
            case 13:
                idleSlot13.value = (int) (idleSlot13.value + duration);
                break;
        }
    }

    /**
     * Same as addIdleDuration for the slots built with direction 1; e.g. type 5 with duration 30
     * raises activeSlot5 from 40 to 70.
     */
    private void addActiveDuration(int type, long duration) {
        switch (type) {
            case 0:
                activeSlot0.value = (int) (activeSlot0.value + duration);
                break;
            case 1:
                activeSlot1.value = (int) (activeSlot1.value + duration);
                break;
            case 2:
                activeSlot2.value = (int) (activeSlot2.value + duration);
                break;
            case 5:
                activeSlot5.value = (int) (activeSlot5.value + duration);
                break;
            case 6:
                activeSlot6.value = (int) (activeSlot6.value + duration);
                break;
            case 7:
                activeSlot7.value = (int) (activeSlot7.value + duration);
                break;
            case 8:
                activeSlot8.value = (int) (activeSlot8.value + duration);
                break;
            case 9:
                activeSlot9.value = (int) (activeSlot9.value + duration);
                break;
            case 10:
                activeSlot10.value = (int) (activeSlot10.value + duration);
                break;
            case 11:
                activeSlot11.value = (int) (activeSlot11.value + duration);
                break;
            case 12:
                activeSlot12.value = (int) (activeSlot12.value + duration);
                break;
            case 13:
                activeSlot13.value = (int) (activeSlot13.value + duration);
                break;
        }
    }

    /**
     * Passes 1 to the engine's trace recorder, and does nothing when either the engine or its
     * recorder is null.
     */
    private void notifyCallStarted()
    {
        TraceMonitor mon = CoreMediator.getEngine();
        if (mon != null) {
            IncidentManager inc = mon.getTraceRecorder();
            if (inc != null)
                inc.resolveIncidents(1);
        }
    }

    /**
     * Stores all slots and schedules the next upload.
     */
    private void persistAndScheduleUpload() {
        CoreMediator.getUtilities().saveCdrStatistics(allSlots);
        TraceMonitor mon = CoreMediator.getEngine();
        if (mon != null) {
            // Asks the engine for an upload, with 60 as its argument, only when an engine exists;
            // the slots are saved either way.
            mon.scheduleUpload(60);
        }
    }

    private void loadEntries()
    {
        if (null != CoreMediator.getUtilities()) {
            CdrData[] entries = CoreMediator.getUtilities().loadCallStatistics();
            if (null != entries) {
                // Copied into an ArrayList because the list from Arrays.asList has a fixed size
                // and add would fail on it.
                this.entries = new ArrayList<>(Arrays.asList(entries));
            }
        }
    }

    /**
     * An empty list is also returned as null, so callers need only one check; otherwise they get a
     * new array, not the list itself.
     */
    @Nullable
    public CdrData[] getEntries()
    {
        if (null == entries || entries.isEmpty()) {
            return null;
        }

        return entries.toArray(new CdrData[entries.size()]);
    }

    /**
     * The parameter hides the field of the same name, so the array passed in decides what is
     * added, which is either the slots or a fresh batch.
     */
    private void updateCallEntries(final CdrData[] allSlots)
    {
        try {
            if (null == allSlots || null == entries) {
                return;
            }

            for (CdrData entry : allSlots) {
                Logger.debug(getClass().getSimpleName(), "TMCalls.updateCallEntries()");

                // Zero entries are left out, and contains stops the same entry from being added
                // again. Slot objects are added by reference, so later changes to a slot also show
                // through entries.
                if (entry.getValue() > 0 && !entries.contains(entry)) {
                    entries.add(entry);
                }
            }
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }
}
