package com.tm.usage.facetime;

import android.util.SparseArray;

/**
 * Foreground time of one package per hour of the day: how often it was started and for how long
 * it was in front.
 */
public class FaceTimeEntry {

    public static class HourSlot {
        public int starts;
        public int durationSeconds;
    }

    private final String packageName;
    private final SparseArray<HourSlot> slots = new SparseArray<>();

    public FaceTimeEntry(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public SparseArray<HourSlot> getSlots() {
        return slots;
    }

    public void putSlot(int hour, int durationSeconds, int starts) {
        HourSlot slot = new HourSlot();
        slot.starts = starts;
        slot.durationSeconds = durationSeconds;
        slots.put(hour, slot);
    }
}
