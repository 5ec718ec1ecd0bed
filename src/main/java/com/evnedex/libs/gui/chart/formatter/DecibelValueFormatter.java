package com.evnedex.libs.gui.chart.formatter;

import android.content.Context;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.components.YAxis;
import com.evnedex.libs.gui.ResourceIds;

import java.text.DecimalFormat;

public class DecibelValueFormatter implements YAxisValueFormatter {

  private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###");
  private final float offset;
  private final Context context;

  public DecibelValueFormatter(float offset, Context context) {
    this.offset = offset;
    this.context = context;
  }

  /**
   * Formats an axis value, shifted by the offset, into a dBm string label.
   *
   * @param value The value to be formatted
   * @param axis  The axis the value belongs to
   * @return The formatted string label containing the dBm value
   */
  @Override
  public String getFormattedValue(float value, YAxis axis) {
    // The offset is added before rounding to a whole number, so -42.6 plus an offset of -50 gives
    // "-93". DecimalFormat rounds half-even, so 2.5 gives "2".
    final String formatedValue = DECIMAL_FORMAT.format(value + offset);
    // The string resource needs one specifier that accepts a String, such as %s.
    return String.format(context.getString(ResourceIds.StringIds.cl_decibel_milliwatts_value),
      formatedValue);
  }
}
