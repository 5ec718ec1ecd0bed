/*
 * Formats chart values as whole numbers for the charting library's value labels, and leaves the
 * label empty when the value is positive zero.
 */
package com.tm.util;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class IntegerValueFormatter implements IValueFormatter {

    private DecimalFormat decimalFormat;

    public IntegerValueFormatter() {
        // The pattern has no fraction digits or grouping, so values are rounded to integers with
        // DecimalFormat's default half-even rounding: 2.5 becomes "2" and 3.7 becomes "4".
        decimalFormat = new DecimalFormat("##0");
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // a positive zero is shown as an empty label
        if (Float.floatToRawIntBits(value) == 0) {
            return "";
        }
        // Negative zero has a different bit pattern, so it skips the check above and is formatted
        // here as "-0".
        return decimalFormat.format(value);
    }

}
