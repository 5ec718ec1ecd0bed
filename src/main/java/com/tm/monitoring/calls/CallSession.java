/*
 * Holds the measurements taken for one call: start and end times, received and transmitted byte
 * counters, signal values, cell info text, a list of CellSnapshot samples, cell change times and a
 * flag. The constructor seeds both the start and end counters and signal with the same initial
 * values, so any end value never set later repeats its start value. Callers then fill in times,
 * end values, samples and change times through the setters and adders. appendTo writes either the
 * start half or the end half as tagged "Key{value}" text.
 */
package com.tm.monitoring.calls;

import android.support.annotation.NonNull;

import com.tm.util.DateHelper;

import java.util.ArrayList;
import java.util.List;

public class CallSession {

    /**
     * Start and end values come in pairs; an end field keeps its start value until its setter is
     * called.
     */
    protected long startTime, endTime,
                   startRxBytes, endRxBytes,
                   startTxBytes, endTxBytes;
    protected int startSignal, endSignal, cellInfoCount;
    protected ArrayList<CellSnapshot> samples = new ArrayList<>();
    protected StringBuilder startCellInfo, endCellInfo;
    protected List<Long> cellChangeTimes;
    protected boolean mrabFlag;

    public CallSession(long initialRxBytes,
                       long initialTxBytes,
                       List<CellSnapshot> samples,
                       int initialSignal,
                       StringBuilder initialCellInfo,
                       int cellInfoCount) {
        // Elements are copied into this session's own list, so the caller's list is not kept; a
        // null list leaves the samples empty.
        if (samples != null) this.samples.addAll(samples);
        // -1 marks a time that has not been set yet; with both times still -1 the duration is 0.
        startTime = -1L;
        endTime = -1L;
        startRxBytes = initialRxBytes;
        endRxBytes = initialRxBytes;
        startTxBytes = initialTxBytes;
        endTxBytes = initialTxBytes;
        startSignal = initialSignal;
        endSignal = initialSignal;
        startCellInfo = initialCellInfo;
        endCellInfo = null;

        this.cellInfoCount = cellInfoCount;
        cellChangeTimes = new ArrayList<>();
        mrabFlag = false;
    }

    public void setMrab(boolean state){
        mrabFlag = state;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(final long ts) {
        startTime = ts;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(final long ts) {
        endTime = ts;
    }

    /**
     * Get Duration of Call.
     * @return the difference between start and end timestamp in seconds, rounded to whole seconds
     */
    public int getDurationSeconds() {
        // Dividing by a float keeps the fraction so rounding works, e.g. start 1000 and end 62500
        // give 61.5, which rounds to 62.
        float seconds = (endTime - startTime) / 1000f;
        return Math.round(seconds);
    }

    public long getStartRxBytes() {
        return startRxBytes;
    }

    public void setEndRxBytes(final long ts) {
        endRxBytes = ts;
    }

    public long getStartTxBytes() {
        return startTxBytes;
    }

    public void setEndTxBytes(final long ts) {
        endTxBytes = ts;
    }

    public int getStartSignal() {
        return startSignal;
    }

    public StringBuilder getStartCellInfo() {
        return startCellInfo;
    }

    public void setEndSignal(final int signal) {
        endSignal = signal;
    }

    public void setEndCellInfo(final StringBuilder cellInfo) {
        endCellInfo = cellInfo;
    }

    public void addSample(@NonNull final CellSnapshot sample) {
        samples.add(sample);
    }

    public void addCellChangeTime(Long pcEt) {
        cellChangeTimes.add(pcEt);
    }

    /**
     * Only "start" or "end" writes anything; any other string appends nothing, and a null state
     * throws a NullPointerException.
     */
    protected void appendTo(StringBuilder sb, String state) {
        if (state.equals("start")) {
            sb.append("Ts{");
            sb.append(DateHelper.formatHexTime(startTime));
            sb.append("}");

            sb.append("RBs{");
            sb.append(startRxBytes);
            sb.append("}");

            sb.append("TBs{");
            sb.append(startTxBytes);
            sb.append("}");

            sb.append("STs{");
            sb.append(startSignal);
            sb.append("}");

            // The Ws tag is skipped when there is no start cell info, but the WS count below is
            // always written.
            if (startCellInfo != null) {
                sb.append("Ws{");
                sb.append(startCellInfo);
                sb.append("}");
            }
            sb.append("WS{");
            sb.append(cellInfoCount);
            sb.append("}");

            // Each sample appends its own text, in the order it was added.
            for (CellSnapshot ds : samples) {
                ds.appendTo(sb);
            }

            // The tag appears only when at least one change was recorded, and every time gets a
            // trailing "|", so two times give "CCT{a|b|}".
            if (cellChangeTimes.size() > 0) {
                sb.append("CCT{");
                for (Long pcCt : cellChangeTimes) {
                    sb.append(DateHelper.formatHexTime(pcCt));
                    sb.append("|");
                }
                sb.append("}");
            }

            sb.append("MRAB{");
            sb.append(mrabFlag ? "1" : "0");
            sb.append("}");

        } else if (state.equals("end")) {
            sb.append("Te{");
            sb.append(DateHelper.formatHexTime(endTime));
            sb.append("}");

            sb.append("RBe{");
            sb.append(endRxBytes);
            sb.append("}");

            sb.append("TBe{");
            sb.append(endTxBytes);
            sb.append("}");

            sb.append("STe{");
            sb.append(endSignal);
            sb.append("}");

            // The constructor sets this to null, so We is left out unless setEndCellInfo was
            // called with a value.
            if (endCellInfo != null) {
                sb.append("We{");
                sb.append(endCellInfo);
                sb.append("}");
            }
        }
    }
}
