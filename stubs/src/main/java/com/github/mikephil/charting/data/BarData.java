/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The x labels and the bar data sets of a bar chart. */
public class BarData {

    private final List<String> xVals;
    private final List<BarDataSet> dataSets = new ArrayList<>();

    public BarData() {
        this(new ArrayList<String>(), new ArrayList<IBarDataSet>());
    }

    public BarData(String[] xVals) {
        this(new ArrayList<>(Arrays.asList(xVals)), new ArrayList<IBarDataSet>());
    }

    public BarData(List<String> xVals, List<? extends IBarDataSet> sets) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        if (sets != null) {
            for (IBarDataSet set : sets) {
                dataSets.add((BarDataSet) set);
            }
        }
    }

    /** Value formatter of every data set. */
    public void setValueFormatter(ValueFormatter formatter) {
        for (BarDataSet set : dataSets) {
            set.setValueFormatter(formatter);
        }
    }

    /** Value text colour of every data set. */
    public void setValueTextColor(int color) {
        for (BarDataSet set : dataSets) {
            set.setValueTextColor(color);
        }
    }

    /** Value text size (dp) of every data set. */
    public void setValueTextSize(float size) {
        for (BarDataSet set : dataSets) {
            set.setValueTextSize(size);
        }
    }

    /** Draws the values of every data set, or none. */
    public void setDrawValues(boolean draw) {
        for (BarDataSet set : dataSets) {
            set.setDrawValues(draw);
        }
    }

    public void addDataSet(BarDataSet set) {
        dataSets.add(set);
    }

    /** The x labels. */
    public List<String> getXVals() {
        return xVals;
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (BarDataSet set : dataSets) {
            count += set.getEntries().size();
        }
        return count;
    }
}
