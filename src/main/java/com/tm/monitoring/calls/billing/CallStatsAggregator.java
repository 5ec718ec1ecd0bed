/*
 * Turns call records into flat lists of CdrData counters, each holding a value and a timestamp.
 * summarize emits counters per call and per inner chunk, building them through buildChunkCounters.
 * summarizeRange instead sums calls, durations and dropped calls per day into sets of 24 counters
 * split by outcome and location type. Both end in filterActiveCounters, which keeps only counters
 * with a positive value and a positive timestamp.
 */
package com.tm.monitoring.calls.billing;

import android.support.annotation.NonNull;

import com.tm.traffic.LocationTraffic.LocationType;
import com.tm.monitoring.CdrData;
import com.tm.monitoring.calls.CallLogEntry;
import com.tm.monitoring.calls.CallRecord;
import com.tm.util.DateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CallStatsAggregator {

    /**
     * Returns per-call counters, not totals: each record adds the counters for its own timestamp,
     * duration and type, then one set per inner chunk. Nothing is merged, so two calls of the same
     * kind give two separate counters.
     */
    CdrData[] summarize(final CallRecord[] callRecords) {

        final ArrayList<CdrData> tcCounters = new ArrayList<>();

        // Null entries are skipped. A non-null record can still add nothing if its duration or
        // timestamp is not positive and it has fewer than three chunks.
        for (final CallRecord call : callRecords) {

            if (call == null) {
                continue;
            }

            final LocationType type = call.getLocationType();

            CallLogEntry log = call.getLogEntry();

            long timestamp;
            int duration;
            int direction;

            if (log == null) {
                timestamp = call.getEntryTimestamp();
                duration  = call.getCallCount();
                direction = call.getCallType();
            } else {
                timestamp = log.getTimestampInit();
                duration  = log.getDuration();
                direction = log.getCallType();
                // A log call type above 7 is replaced by the record's own type. Lower values, 0
                // included, are kept; buildChunkCounters only builds counters for types 1, 2 and
                // 3.
                if (direction > 7) {
                    direction = call.getCallType();
                }
            }

            if (duration > 0 && timestamp > 0) {
                List<CdrData> chunkCounters = buildChunkCounters(timestamp, duration, direction, type);
                // Records without a log entry fall back to the record's own timestamp, its
                // measured duration and its call type. Either source is counted only when both
                // duration and timestamp are positive.
                tcCounters.addAll(chunkCounters);
            }

            TreeMap<Long, CallLogEntry> chunks = call.getChunks();
            // Two chunks or fewer leave nothing once the first and last are removed. For example,
            // three chunks leave one middle chunk, and two chunks leave none.
            if (chunks == null || chunks.isEmpty() || chunks.size() <= 2) {
                continue;
            }

            // discard the first and the last chunk
            chunks.pollFirstEntry();
            // Polling removes these entries from the map that getChunks returned. With four chunks
            // keyed 10, 20, 30, 40, only 20 and 30 are counted below.
            chunks.pollLastEntry();

            for (Map.Entry<Long, CallLogEntry> entry : chunks.entrySet()) {

                CallLogEntry chunk = entry.getValue();

                // Each middle chunk must have a positive duration and timestamp. It uses its own
                // call type, without the above-7 replacement, and the record's location type.
                if (chunk == null || chunk.getDuration() <= 0 || chunk.getTimestampInit() <= 0) {
                    continue;
                }
                List<CdrData> chunkCounters = buildChunkCounters(chunk.getTimestampInit(),
                        chunk.getDuration(), chunk.getCallType(), call.getLocationType());
                tcCounters.addAll(chunkCounters);
            }
        }

        // The output keeps input order: each record's own counters come first, then its chunk
        // counters in ascending key order, because TreeMap iterates sorted.
        CdrData[] tcc = new CdrData[tcCounters.size()];
        tcCounters.toArray(tcc);
        return tcc;
    }

    /**
     * Sums the records whose timestamp lies strictly between the two bounds, one set of 24
     * counters per day run. It returns only the counters that received data. A zero-length input
     * returns an empty array at once.
     */
    CdrData[] summarizeRange(final CallRecord[] callRecords, long timestampStart, long timestampEnd){

        CdrData[] counters = new CdrData[0];

        if (callRecords.length == 0) {
            return counters;
        }

        ArrayList<CdrData> tcCounters = new ArrayList<>();


        // declare
        CdrData currentCallsOkSpentOut          = new CdrData(0,  1);
        CdrData currentDurationOkSpentOut       = new CdrData(1,  1);
        CdrData currentCallsDroppedOkSpentOut   = new CdrData(2,  1);

        CdrData currentCallsOkHome              = new CdrData(5,  1);
        CdrData currentDurationOkHome           = new CdrData(6,  1);
        CdrData currentCallsDroppedOkHome       = new CdrData(7,  1);

        CdrData currentCallsOkWork              = new CdrData(8,  1);
        CdrData currentDurationOkWork           = new CdrData(9,  1);
        CdrData currentCallsDroppedOkWork       = new CdrData(10, 1);

        CdrData currentCallsOkRoaming           = new CdrData(11, 1);
        CdrData currentDurationOkRoaming        = new CdrData(12, 1);
        CdrData currentCallsDroppedOkRoaming    = new CdrData(13, 1);

        CdrData currentCallsFailSpentOut        = new CdrData(0,  0);
        CdrData currentDurationFailSpentOut     = new CdrData(1,  0);
        CdrData currentCallsDroppedFailSpentOut = new CdrData(2,  0);

        CdrData currentCallsFailHome            = new CdrData(5,  0);
        CdrData currentDurationFailHome         = new CdrData(6,  0);
        CdrData currentCallsDroppedFailHome     = new CdrData(7,  0);

        CdrData currentCallsFailWork            = new CdrData(8,  0);
        CdrData currentDurationFailWork         = new CdrData(9,  0);
        CdrData currentCallsDroppedFailWork     = new CdrData(10, 0);

        CdrData currentCallsFailRoaming         = new CdrData(11, 0);
        CdrData currentDurationFailRoaming      = new CdrData(12, 0);
        CdrData currentCallsDroppedFailRoaming  = new CdrData(13, 0);


        // The list holds these same objects, so incrementing the current variables later updates
        // the list entries. That is why a day change creates new objects instead of zeroing these.
        tcCounters.add(currentCallsOkSpentOut);
        tcCounters.add(currentDurationOkSpentOut);
        tcCounters.add(currentCallsDroppedOkSpentOut);

        tcCounters.add(currentCallsOkHome);
        tcCounters.add(currentDurationOkHome);
        tcCounters.add(currentCallsDroppedOkHome);

        tcCounters.add(currentCallsOkWork);
        tcCounters.add(currentDurationOkWork);
        tcCounters.add(currentCallsDroppedOkWork);

        tcCounters.add(currentCallsOkRoaming);
        tcCounters.add(currentDurationOkRoaming);
        tcCounters.add(currentCallsDroppedOkRoaming);

        tcCounters.add(currentCallsFailSpentOut);
        tcCounters.add(currentDurationFailSpentOut);
        tcCounters.add(currentCallsDroppedFailSpentOut);

        tcCounters.add(currentCallsFailHome);
        tcCounters.add(currentDurationFailHome);
        tcCounters.add(currentCallsDroppedFailHome);

        tcCounters.add(currentCallsFailWork);
        tcCounters.add(currentDurationFailWork);
        tcCounters.add(currentCallsDroppedFailWork);

        tcCounters.add(currentCallsFailRoaming);
        tcCounters.add(currentDurationFailRoaming);
        tcCounters.add(currentCallsDroppedFailRoaming);

        // Zero marks that no day has been seen yet. The first in-range record whose day start is
        // nonzero therefore replaces this initial set before any update. The initial set then
        // stays untouched and can only leave the filter if its constructed value and timestamp are
        // already positive.
        long startOfDay = 0;

        for (final CallRecord call : callRecords) {

            long timestamp = call.getTimestamp();

            // Both bounds are exclusive. With start 100 and end 200, records at 100 and 200 are
            // skipped and one at 150 is counted.
            if (timestampStart >= timestamp || timestamp >= timestampEnd) {
                continue;
            }

            long start = DateHelper.getStartOfDay(timestamp);

            // A new set starts whenever the day differs from the previous in-range record, not
            // once per distinct day. Records on days A, B, A give three sets, two of them for A,
            // so the input must be in time order to get one set per day.
            if (startOfDay != start) {

                startOfDay = start;

                // The new set replaces the current variables before this record is counted, so the
                // record lands in its own day's set. The previous day's objects stay in the list
                // with their totals.
                currentCallsOkSpentOut          = new CdrData(0,  1);
                currentDurationOkSpentOut       = new CdrData(1,  1);
                currentCallsDroppedOkSpentOut   = new CdrData(2,  1);

                currentCallsOkHome              = new CdrData(5,  1);
                currentDurationOkHome           = new CdrData(6,  1);
                currentCallsDroppedOkHome       = new CdrData(7,  1);

                currentCallsOkWork              = new CdrData(8,  1);
                currentDurationOkWork           = new CdrData(9,  1);
                currentCallsDroppedOkWork       = new CdrData(10, 1);

                currentCallsOkRoaming           = new CdrData(11, 1);
                currentDurationOkRoaming        = new CdrData(12, 1);
                currentCallsDroppedOkRoaming    = new CdrData(13, 1);

                currentCallsFailSpentOut        = new CdrData(0,  0);
                currentDurationFailSpentOut     = new CdrData(1,  0);
                currentCallsDroppedFailSpentOut = new CdrData(2,  0);

                currentCallsFailHome            = new CdrData(5,  0);
                currentDurationFailHome         = new CdrData(6,  0);
                currentCallsDroppedFailHome     = new CdrData(7,  0);

                currentCallsFailWork            = new CdrData(8,  0);
                currentDurationFailWork         = new CdrData(9,  0);
                currentCallsDroppedFailWork     = new CdrData(10, 0);

                currentCallsFailRoaming         = new CdrData(11, 0);
                currentDurationFailRoaming      = new CdrData(12, 0);
                currentCallsDroppedFailRoaming  = new CdrData(13, 0);

                tcCounters.add(currentCallsOkSpentOut);
                tcCounters.add(currentDurationOkSpentOut);
                tcCounters.add(currentCallsDroppedOkSpentOut);

                tcCounters.add(currentCallsOkHome);
                tcCounters.add(currentDurationOkHome);
                tcCounters.add(currentCallsDroppedOkHome);

                tcCounters.add(currentCallsOkWork);
                tcCounters.add(currentDurationOkWork);
                tcCounters.add(currentCallsDroppedOkWork);

                tcCounters.add(currentCallsOkRoaming);
                tcCounters.add(currentDurationOkRoaming);
                tcCounters.add(currentCallsDroppedOkRoaming);

                tcCounters.add(currentCallsFailSpentOut);
                tcCounters.add(currentDurationFailSpentOut);
                tcCounters.add(currentCallsDroppedFailSpentOut);

                tcCounters.add(currentCallsFailHome);
                tcCounters.add(currentDurationFailHome);
                tcCounters.add(currentCallsDroppedFailHome);

                tcCounters.add(currentCallsFailWork);
                tcCounters.add(currentDurationFailWork);
                tcCounters.add(currentCallsDroppedFailWork);

                tcCounters.add(currentCallsFailRoaming);
                tcCounters.add(currentDurationFailRoaming);
                tcCounters.add(currentCallsDroppedFailRoaming);
            }

            int duration = call.getDuration();
            // A zero duration falls back to the measured one. A record where both are zero matches
            // no branch below and is not counted.
            if (duration == 0) {
                duration = call.getCallCount();
            }

            // A dropped call only raises the dropped counter of the branch it matches. If no
            // branch matches, the record leaves every counter unchanged.
            boolean dropped = call.isDropped();

            // Success is tested before failure for each location. Records that are neither
            // successful nor unsuccessful, or whose location is none of the four types, are not
            // counted. For example, a successful HOME call of 90 adds 1 to calls and 90 to
            // duration.
            if (call.isSuccessful() && duration > 0 && call.getLocationType() == LocationType.SPENT_OUT ) {

                currentCallsOkSpentOut.value++;
                currentDurationOkSpentOut.value += duration;

                if (dropped) {
                    currentCallsDroppedOkSpentOut.value++;
                }

                // All three timestamps are set even when the dropped counter was not raised. After
                // the loop, each set carries the timestamp of the last matching record in
                // iteration order. A dropped counter still at zero is removed by the filter
                // regardless.
                currentCallsOkSpentOut.timestamp = timestamp;
                currentDurationOkSpentOut.timestamp = timestamp;
                currentCallsDroppedOkSpentOut.timestamp = timestamp;

            } else if (call.isUnsuccessful() && duration > 0 && call.getLocationType() == LocationType.SPENT_OUT ) {
                  currentCallsFailSpentOut.value++;
                  currentDurationFailSpentOut.value += duration;

                  if (dropped) {
                      currentCallsDroppedFailSpentOut.value++;
                  }

                   currentCallsFailSpentOut.timestamp = timestamp;
                   currentDurationFailSpentOut.timestamp = timestamp;
                   currentCallsDroppedFailSpentOut.timestamp = timestamp;

            } else if (call.isSuccessful() && duration > 0 && call.getLocationType() == LocationType.HOME) {
                      currentCallsOkHome.value++;
                      currentDurationOkHome.value += duration;

                      if (dropped) {
                          currentCallsDroppedOkHome.value++;
                      }

                      currentCallsOkHome.timestamp = timestamp;
                      currentDurationOkHome.timestamp = timestamp;
                      currentCallsDroppedOkHome.timestamp = timestamp;

            } else if (call.isUnsuccessful() && duration > 0 && call.getLocationType() == LocationType.HOME) {
                      currentCallsFailHome.value++;
                      currentDurationFailHome.value += duration;

                      if (dropped) {
                        currentCallsDroppedFailHome.value++;
                      }

                        currentCallsFailHome.timestamp = timestamp;
                        currentDurationFailHome.timestamp = timestamp;
                        currentCallsDroppedFailHome.timestamp = timestamp;

            } else if (call.isSuccessful() && duration > 0 && call.getLocationType() == LocationType.WORK) {
                currentCallsOkWork.value++;
                currentDurationOkWork.value += duration;

                if (dropped) {
                    currentCallsDroppedOkWork.value++;
                }

                currentCallsOkWork.timestamp = timestamp;
                currentDurationOkWork.timestamp = timestamp;
                currentCallsDroppedOkWork.timestamp = timestamp;

            } else if (call.isUnsuccessful() && duration > 0 && call.getLocationType() == LocationType.WORK) {
                currentCallsFailWork.value++;
                currentDurationFailWork.value += duration;

                if (dropped) {
                    currentCallsDroppedFailWork.value++;
                }

                currentCallsFailWork.timestamp = timestamp;
                currentDurationFailWork.timestamp = timestamp;
                currentCallsDroppedFailWork.timestamp = timestamp;

            } else if (call.isSuccessful() && duration > 0 && call.getLocationType() == LocationType.ROAMING) {
                currentCallsOkRoaming.value++;
                currentDurationOkRoaming.value += duration;

                if (dropped) {
                    currentCallsDroppedOkRoaming.value++;
                }

                currentCallsOkRoaming.timestamp = timestamp;
                currentDurationOkRoaming.timestamp = timestamp;
                currentCallsDroppedOkRoaming.timestamp = timestamp;

            } else if (call.isUnsuccessful() && duration > 0 && call.getLocationType() == LocationType.ROAMING) {
                currentCallsFailRoaming.value++;
                currentDurationFailRoaming.value += duration;

                if (dropped) {
                    currentCallsDroppedFailRoaming.value++;
                }

                currentCallsFailRoaming.timestamp = timestamp;
                currentDurationFailRoaming.timestamp = timestamp;
                currentCallsDroppedFailRoaming.timestamp = timestamp;
            }
        }

        // The filter drops counters never touched by a record, including unused combinations of
        // each day's set. Only counters with a positive value and timestamp reach the array.
        ArrayList<CdrData> counterList = filterActiveCounters(tcCounters);

        return counterList.toArray(new CdrData[counterList.size()]);
    }


    /**
     * Builds the counters for one call or chunk. Each counter is incremented from its constructed
     * value or set to the duration, then stamped with the timestamp. Any location type other than
     * the four listed, or a call type other than 1, 2 or 3, yields an empty list.
     */
    List<CdrData> buildChunkCounters(long timestamp, int duration, int callType, LocationType locationType) {

        ArrayList<CdrData> stats = new ArrayList<>();

        try {

            CdrData callsOk = null;
            CdrData durationOk = null;
            CdrData callsNok = null;


           if (locationType == LocationType.SPENT_OUT) {

               // For example, type 1 at HOME with duration 120 at time T gives two counters
               // stamped T: one id 5 incremented once, and one id 6 holding 120.
               if (callType == 1) {

                   callsOk = new CdrData(0,  1);
                   callsOk.value++;

                   durationOk = new CdrData(1,  1);
                   durationOk.value = duration;


               } else if (callType == 2) {

                   // Type 2 uses the same ids as type 1 but with second argument 0.
                   callsOk = new CdrData(0,  0);
                   callsOk.value++;

                   durationOk = new CdrData(1,  0);
                   durationOk.value = duration;


               } else if (callType == 3) {

                   // Type 3 gives only a single count under the group's third id, with second
                   // argument 1, and no duration counter.
                   callsNok = new CdrData(2,  1);
                   callsNok.value++;

               }

           } else if (locationType == LocationType.HOME) {

               if (callType == 1) {

                   callsOk = new CdrData(5,  1);
                   callsOk.value++;

                   durationOk = new CdrData(6,  1);
                   durationOk.value = duration;

               } else if (callType == 2) {

                   callsOk = new CdrData(5,  0);
                   callsOk.value++;

                   durationOk = new CdrData(6,  0);
                   durationOk.value = duration;

               } else if (callType == 3) {

                   callsNok = new CdrData(7,  1);
                   callsNok.value++;

               }

           }  else if (locationType == LocationType.WORK) {

               if (callType == 1) {

                   callsOk = new CdrData(8,  1);
                   callsOk.value++;

                   durationOk = new CdrData(9,  1);
                   durationOk.value = duration;

               } else if (callType == 2) {

                   callsOk = new CdrData(8,  0);
                   callsOk.value++;

                   durationOk = new CdrData(9,  0);
                   durationOk.value = duration;

               } else if (callType == 3) {

                   callsNok = new CdrData(10, 1);
                   callsNok.value++;

               }

           } else if (locationType == LocationType.ROAMING) {

               if (callType == 1) {

                   callsOk = new CdrData(11, 1);
                   callsOk.value++;

                   durationOk = new CdrData(12, 1);
                   durationOk.value = duration;

               } else if (callType == 2) {

                   callsOk = new CdrData(11, 0);
                   callsOk.value++;

                   durationOk = new CdrData(12, 0);
                   durationOk.value = duration;

               } else if (callType == 3) {

                   callsNok = new CdrData(13, 1);
                   callsNok.value++;

               }

           }


            // Only one call-type branch runs, so at most two counters are built. When present they
            // are added in the order calls, duration, then the type 3 count.
            if (callsOk != null) {
                callsOk.setTimestamp(timestamp);
                stats.add(callsOk);
            }
            if (durationOk != null) {
                durationOk.setTimestamp(timestamp);
                stats.add(durationOk);
            }
            if (callsNok != null) {
                callsNok.setTimestamp(timestamp);
                stats.add(callsNok);
            }


        } catch (Exception e) {
        }

        // An exception is swallowed, and whatever was already added is still returned after
        // filtering. The filter also drops a counter whose duration value or timestamp is not
        // positive.
        return filterActiveCounters(stats);
    }

    /**
     * Returns a new list, never null, holding the counters whose value and timestamp are both
     * positive, in input order. The input list is left unchanged, and an empty input gives an
     * empty list.
     */
    @NonNull
    private ArrayList<CdrData> filterActiveCounters(ArrayList<CdrData> counters) {
        ArrayList<CdrData> counterList = new ArrayList<>();
        for (CdrData cdr : counters) {
            if (cdr.value > 0 && cdr.timestamp > 0) {
                counterList.add(cdr);
            }
        }
        return counterList;
    }
}
