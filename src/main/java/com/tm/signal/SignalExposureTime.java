/*
 * Accumulates, for one cell, how many seconds were spent at each signal level, and remembers the
 * time of the latest sample. It writes that tally either as readable lines to a PrintWriter or in
 * a brace-delimited form appended to a StringBuilder. add is the only writer of the tally; dump
 * and toSeverMesssage only read it.
 */
package com.tm.signal;

import com.tm.util.ToolsApi2String;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *         Stores an entry within the signal strength histogram
 */
public class SignalExposureTime {

    /**
     * Shared by all instances and used to format dtlastSample in both outputs.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat(
            "MM.dd.yyy HH:mm:ss");

    /**
     * key --> signal strength , value --> seconds
     */
    protected HashMap<Integer, Integer> SignalLevelExposureMap = new HashMap<Integer, Integer>(
            32);

    /**
     * Millisecond timestamp passed to the most recent add; 0 until the first add.
     */
    protected long dtlastSample;

    /**
     * Adds the exposure time to the level's running total, or starts it. For example, add(20, 5,
     * t) then add(20, 3, t2) leaves level 20 at 8 and dtlastSample at t2.
     */
    public void add(int _signalLevel, int _exposureTime, long _timestamp) {
        Integer value = SignalLevelExposureMap.get(_signalLevel);
        dtlastSample = _timestamp;
        if (value != null) {
            Integer newValue = (Integer) (value + _exposureTime);
            SignalLevelExposureMap.put(_signalLevel, newValue);
        } else {
            Integer newValue = new Integer(_exposureTime);
            SignalLevelExposureMap.put(_signalLevel, newValue);
        }
    }

    public void dump(PrintWriter _pw, String _indent) {

        Set<Map.Entry<Integer, Integer>> programs = SignalLevelExposureMap.entrySet();

        // The header line carries only the last sample time. Each following line reads
        // class;level;seconds; and an empty map yields the single line "empty".
        _pw.println(_indent + "; ; ; ;" + df.format(new Date(dtlastSample)));
        for (Iterator<Map.Entry<Integer, Integer>> iter = programs.iterator(); iter.hasNext(); ) {
            Map.Entry<Integer, Integer> entry = iter.next();
            Integer key = entry.getKey();
            Integer value = entry.getValue();

            String strSignalClass = null;

            int iSignalStrength = key.intValue();

            strSignalClass = ToolsApi2String.GsmSignalStrength2String(iSignalStrength);

            _pw.println(_indent + strSignalClass + ";" + entry.getKey().intValue() + ";"
                    + value + ";");
        }
        if (programs.size() == 0) {
            _pw.println(_indent + "empty");
        }
    }

    /**
     * Appends, for example, {date}Size{2}{{20|8}{25|4}}, with entries in HashMap iteration order,
     * which is unspecified.
     */
    public void toSeverMesssage(StringBuilder _message) {

        Set<Integer> keys = SignalLevelExposureMap.keySet();
        _message.append("{" + df.format(new Date(dtlastSample)) + "}"
                + "Size{" + keys.size() + "}{");
        if (keys != null) {
            for (Integer key : keys) {
                _message.append("{" + key + "|" + SignalLevelExposureMap.get(key) + "}");
            }
        }
        _message.append("}");
    }

}
