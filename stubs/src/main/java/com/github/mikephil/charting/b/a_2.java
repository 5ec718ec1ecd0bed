/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls (under the ProGuard names the callers use), written from those callers.
 */
package com.github.mikephil.charting.b;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BarData: the x labels and the bar data sets of a bar chart. */
public class a_2 {

    private final List<String> xVals;
    private final List<b> dataSets = new ArrayList<>();

    public a_2() {
        this(new ArrayList<String>(), new ArrayList<com.github.mikephil.charting.e.b.a_2>());
    }

    public a_2(String[] xVals) {
        this(new ArrayList<>(Arrays.asList(xVals)), new ArrayList<com.github.mikephil.charting.e.b.a_2>());
    }

    public a_2(List<String> xVals, List<? extends com.github.mikephil.charting.e.b.a_2> sets) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        if (sets != null) {
            for (com.github.mikephil.charting.e.b.a_2 set : sets) {
                dataSets.add((b) set);
            }
        }
    }

    /** Value formatter of every data set. */
    public void a(ValueFormatter formatter) {
        for (b set : dataSets) {
            set.a(formatter);
        }
    }

    /** Value text colour of every data set. */
    public void b(int color) {
        for (b set : dataSets) {
            set.setValueTextColor(color);
        }
    }

    /** Value text size (dp) of every data set. */
    public void a(float size) {
        for (b set : dataSets) {
            set.a(size);
        }
    }

    /** Draws the values of every data set, or none. */
    public void a(boolean draw) {
        for (b set : dataSets) {
            set.setDrawValues(draw);
        }
    }

    public void a(b set) {
        dataSets.add(set);
    }

    /** The x labels. */
    public List<String> j() {
        return xVals;
    }

    public List<b> getDataSets() {
        return dataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (b set : dataSets) {
            count += set.getEntries().size();
        }
        return count;
    }
}
