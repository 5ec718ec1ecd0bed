/*
 * Groups the integer identifiers that the chart views hand to Android APIs: layout ids for
 * inflate, view ids for findViewById, a string id for a format pattern, and a styleable array with
 * index constants for reading custom attributes. Callers such as AbstractBarChartView refer to
 * them only by name.
 */
package com.evnedex.libs.gui;

public final class ResourceIds {
  public static final class BarChartViewStyleable {
    /**
     * Indices into cl_BarChartView: the TypedArray obtained for that array is read at these
     * positions, so their order must match the array's order.
     */
    public static final int cl_BarChartView_cl_barColor = 0;
    public static final int cl_BarChartView_cl_textValueColor = 1;
    public static final int cl_BarChartView_cl_textValueSize = 2;
    public static final int[] cl_BarChartView =
        new int[]{2130968683, 2130968684, 2130968685};
  }

  public static final class LayoutIds {
    public static final int cl_view_bar_chart = 2131427383;
    public static final int cl_view_week_chart = 2131427384;
    public static final int cl_view_x_label_chart = 2131427385;
    public static final int cl_view_x_label_linechart = 2131427386;
    public static final int cl_weekly_day = 2131427387;
  }

  public static final class StringIds {
    public static final int cl_decibel_milliwatts_value = 2131689542;
  }

  public static final class ViewIds {
    public static final int axisValueLeft = 2131296320;
    public static final int axisValueMax = 2131296321;
    public static final int axisValueMin = 2131296322;
    public static final int axisValueRight = 2131296323;
    public static final int barChart = 2131296324;
    public static final int chart = 2131296390;
    public static final int chart_wrapper = 2131296391;
    public static final int maxValueTextView = 2131296612;
    public static final int week_chart = 2131296914;
  }
}
