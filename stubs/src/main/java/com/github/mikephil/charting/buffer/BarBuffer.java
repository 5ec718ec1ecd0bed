/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/** Left, top, right, bottom (in chart values) of each bar, or of each stack part. */
public class BarBuffer {

    /** Four floats per bar. */
    public final float[] buffer;
    private final int dataSetCount;
    private int index = 0;
    private float phaseX = 1f;
    private float phaseY = 1f;
    private float barSpace = 0f;
    private int dataSetIndex = 0;
    private boolean inverted = false;

    public BarBuffer(int size, int dataSetCount) {
        this.buffer = new float[size];
        this.dataSetCount = Math.max(1, dataSetCount);
    }

    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    public void setBarSpace(float barSpace) {
        this.barSpace = barSpace;
    }

    public void setDataSet(int dataSetIndex) {
        this.dataSetIndex = dataSetIndex;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /** Fills the buffer from the entries; the slot of x index i is [i * sets + set, + 1). */
    public void feed(BarDataSet dataSet) {
        index = 0;
        List<BarEntry> entries = dataSet.getEntries();
        int count = (int) Math.ceil(entries.size() * phaseX);
        for (int i = 0; i < count && i < entries.size(); i++) {
            BarEntry entry = entries.get(i);
            float slot = entry.getXIndex() * dataSetCount + dataSetIndex;
            float left = slot + barSpace / 2f;
            float right = slot + 1f - barSpace / 2f;
            float[] vals = entry.getVals();
            if (vals == null) {
                float y = entry.getVal();
                add(left, y >= 0 ? y : 0f, right, y >= 0 ? 0f : y);
            } else {
                float pos = 0f;
                float neg = 0f;
                for (float v : vals) {
                    if (v >= 0) {
                        add(left, pos + v, right, pos);
                        pos += v;
                    } else {
                        add(left, neg, right, neg + v);
                        neg += v;
                    }
                }
            }
        }
    }

    private void add(float left, float top, float right, float bottom) {
        if (index + 4 > buffer.length) {
            return;
        }
        top *= phaseY;
        bottom *= phaseY;
        buffer[index++] = left;
        buffer[index++] = inverted ? bottom : top;
        buffer[index++] = right;
        buffer[index++] = inverted ? top : bottom;
    }

    /** Number of floats filled. */
    public int size() {
        return index;
    }

    public static int sizeFor(BarDataSet dataSet) {
        int size = 0;
        for (BarEntry entry : dataSet.getEntries()) {
            size += 4 * (entry.getVals() == null ? 1 : entry.getVals().length);
        }
        return size;
    }
}
