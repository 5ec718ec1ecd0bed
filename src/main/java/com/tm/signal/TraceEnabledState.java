/*
 * Tracks, per network class, how long the signal stayed at each level and whether that class is
 * enabled, with the flags kept in preferences across sessions. onLevelChanged credits the seconds
 * since the previous change to the previous level, in the histogram of the class captured at that
 * change. Each credited interval advances a per-class counter. At the tenth interval the class
 * histogram's quality decides the flag: a pass stops the counting, and a fail restarts it.
 */
package com.tm.signal;

import android.annotation.SuppressLint;

import com.tm.network.NetworkTypes;
import com.tm.network.NetworkTypes.NetworkClass;
import com.tm.storage.prefs.Prefs;
import com.tm.system.SystemInfo;

import java.util.HashMap;
import java.util.Iterator;

public class TraceEnabledState {
    private String storageKey = "";

    /**
     * Baseline of the previous change: its level, its stats-counter time and the class active
     * then. These stay null until the first level arrives.
     */
    private Integer lastLevel = null;
    private Long lastChangeTime = null;
    private int currentNetworkClass = NetworkTypes.getNetworkClass(NetworkTypes.getCurrentType()).ordinal();

    /**
     * A class gets a histogram on its first credited interval; only the four classes seeded in
     * elapsedByClass are ever counted.
     */
    private HashMap<Integer, SignalHistogram> samplesByClass = null;
    private HashMap<Integer, Boolean> enabledByClass = null;
    private HashMap<Integer, Long> elapsedByClass = null;

    /*
     * @param enabled default value for enabling the network class
     *
     * @param storageKey specifies the storage key string to save the last state
     */
    @SuppressLint("UseSparseArrays")
    public TraceEnabledState(boolean enabled, String storageKey) {
        // Defaults for the four classes are set first, so loadEnabled can only overwrite them and
        // never adds a class.
        this.storageKey = storageKey;
        enabledByClass = new HashMap<>(4);
        enabledByClass.put(NetworkClass.CLASS_2G.ordinal(), enabled);
        enabledByClass.put(NetworkClass.CLASS_3G.ordinal(), enabled);
        enabledByClass.put(NetworkClass.CLASS_4G.ordinal(), enabled);
        enabledByClass.put(NetworkClass.UNKNOWN.ordinal(), enabled);
        /*
         * Overwrite default settings from last session, if available
         */
        loadEnabled();
        samplesByClass = new HashMap<>(4);
        elapsedByClass = new HashMap<>(4);
        elapsedByClass.put(NetworkClass.CLASS_2G.ordinal(), (long) 0);
        elapsedByClass.put(NetworkClass.CLASS_3G.ordinal(), (long) 0);
        elapsedByClass.put(NetworkClass.CLASS_4G.ordinal(), (long) 0);
        elapsedByClass.put(NetworkClass.UNKNOWN.ordinal(), (long) 0);
    }

    /*
     * Loads the custom setting from the preferences.
     */
    private void loadEnabled() {
        // The stored form is entries joined by '#', each 'classOrdinal,flag'; '0,1#2,0#' enables
        // class 0 and disables class 2. Any flag other than '1' reads as disabled, and entries
        // without exactly two fields are skipped.
        String store = Prefs.load(storageKey);
        if (store == null) return;
        String[] entries = store.split("#");
        if (entries == null) return;

        for (String entry : entries) {
            if (entry == null) continue;
            String[] values = entry.split(",");
            if (values == null || values.length != 2) continue;

            Integer key = Integer.valueOf(values[0]);
            if (enabledByClass.containsKey(key)) enabledByClass.put(key, values[1].equals("1"));
        }
    }

    /**
     * Writes every flag in the form loadEnabled reads; String.split drops the trailing '#' on the
     * next load.
     */
    private void saveEnabled() {
        if (enabledByClass == null) return;
        StringBuilder sb = new StringBuilder();
        Iterator<Integer> keyIterator = enabledByClass.keySet().iterator();
        Integer key;
        String valueStr;
        while (keyIterator.hasNext()) {
            key = keyIterator.next();
            valueStr = enabledByClass.get(key) ? "1" : "0";
            sb.append(key).append(",").append(valueStr).append("#");
        }
        Prefs.save(storageKey, sb.toString());
    }

    /*
     * isEnabled Given the respective network class, a boolean value evaluates enabled state of class.
     *
     * return state
     */
    public boolean isEnabled(int networkClass) {
        // Classes other than the four defaults read as disabled.
        if (!enabledByClass.containsKey(networkClass)) return false;
        return enabledByClass.get(networkClass);
    }

    public void onLevelChanged(int level) {
        int delta;
        if (lastLevel == null || lastChangeTime == null) {
            setLastLevel(level);
            return;
        }

        // Rounds the counter difference, taken as milliseconds, to whole seconds, so 2500 gives 3.
        // Gaps under 1 s or over 300 s are not credited, and the new level becomes the baseline.
        delta = (int) Math.round((SystemInfo.getStatsCounterD() - lastChangeTime) / 1000.0);
        if (delta < 1 || delta > 5 * 60) { // limit to 5 minute samples
            // out of range, restart from the new level
            setLastLevel(level);
            return;
        }
        /*
         * Check elapsed time and apply the result to the respective histogram
         */
        SignalHistogram histogram;
        if (samplesByClass.containsKey(currentNetworkClass)) histogram = samplesByClass.get(currentNetworkClass);
        else histogram = new SignalHistogram();
        // The interval counts toward the old level and its class, not the current ones.
        histogram.addCount(lastLevel, delta, SystemInfo.getCurrentTimestamp());
        samplesByClass.put(currentNetworkClass, histogram);
        updateCounters();

        /* Update state for next round */
        setLastLevel(level);
    }

    private void setLastLevel(int level) {
        lastLevel = level;
        lastChangeTime = SystemInfo.getStatsCounterD();
        currentNetworkClass = NetworkTypes.getNetworkClass(NetworkTypes.getCurrentType()).ordinal();
    }

    /**
     * Once a counter reaches 10 it stays there and evaluation stops. At 9, a failed
     * evaluateEnabled resets it, so it becomes 1 instead of 10.
     */
    private void updateCounters() {
        Long elapsed = getElapsed();
        if (elapsed == null) return;

        if (elapsed >= 10L) return;

        // reset the counter when the last of 10 snapshots is reached and the class is not enabled
        if (elapsed + 1 >= 10L && !evaluateEnabled()) elapsed = (long) 0;

        elapsed++;
        setElapsed(elapsed);
    }

    /**
     * Only qualities 1 and 5 pass. Qualities 2-4 and above 5 leave the stored flag alone. Any
     * other quality is saved, as enabled only when it is 1, so 5 passes while saving disabled.
     */
    private boolean evaluateEnabled() {
        if (samplesByClass.containsKey(currentNetworkClass)) {
            int quality = samplesByClass.get(currentNetworkClass).getQuality();
            boolean enabledOrForced = quality == 1 || quality == 5;
            if (quality >= 2 && quality != 5) return enabledOrForced;

            enabledByClass.put(currentNetworkClass, (quality == 1 ? true : false));
            saveEnabled(); /* Write current state to storage */
            return enabledOrForced;
        }
        return false;
    }

    private Long getElapsed() {
        if (elapsedByClass.containsKey(currentNetworkClass)) return elapsedByClass.get(currentNetworkClass);
        return null;
    }

    private void setElapsed(long val) {
        if (elapsedByClass.containsKey(currentNetworkClass)) elapsedByClass.put(currentNetworkClass, val);
    }
}
