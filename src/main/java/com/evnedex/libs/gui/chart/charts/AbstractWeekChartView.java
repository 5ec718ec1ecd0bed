/*
 * FrameLayout week chart. It inflates cl_view_week_chart, binds the week_chart BarChart and the
 * min and max labels in onFinishInflate, and styles the chart through ChartConfigurator. setData
 * feeds the x values to setLabels, which lays a row of day labels along the bottom and raises the
 * chart wrapper by one label height. The chart and label fields are set only in onFinishInflate,
 * so every setter depends on it having run.
 */
package com.evnedex.libs.gui.chart.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.utils.Utils;
import com.evnedex.libs.gui.ResourceIds;
import com.evnedex.libs.gui.chart.util.ChartConfigurator;

import java.util.List;

public abstract class AbstractWeekChartView extends FrameLayout {

  private BarChart chart;
  private TextView maxLabelView;
  private TextView minLabelView;

  public AbstractWeekChartView(Context context) {
    this(context, null);
    // Building the view in code does not trigger onFinishInflate, so it is called here to bind the
    // chart; when the view comes from XML, the inflater makes that call.
    onFinishInflate();
  }

  public AbstractWeekChartView(Context context, AttributeSet attrs) {
    super(context, attrs);

    initView();
  }

  private void initView() {
    inflate(getContext(), ResourceIds.LayoutIds.cl_view_week_chart, this);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    chart = (BarChart) findViewById(ResourceIds.ViewIds.week_chart);
    maxLabelView = (TextView) findViewById(ResourceIds.ViewIds.axisValueMax);
    minLabelView = (TextView) findViewById(ResourceIds.ViewIds.axisValueMin);

    ChartConfigurator.setupChart(chart);
    ChartConfigurator.setupChartSpacing(chart, 1f);
    ChartConfigurator.setupWeekChart(chart);

    chart.invalidate();
  }

  public void setLabels(List<String> weeklyDays) {
    // Removes the table from an earlier call, so the labels are replaced rather than stacked.
    if (getChildCount() > 1 && getChildAt(1) instanceof TableLayout
    ) {
      removeViewAt(1);
    }

    final TableLayout tableLayout = new TableLayout(getContext());
    tableLayout.setStretchAllColumns(true);
    final TableRow tableRow = new TableRow(getContext());
    final TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams();
    final int paddingRightPixels = (int) Utils.convertDpToPixel(31f);

    tableLayout.setPadding(0, 0, paddingRightPixels, 0);
    tableLayout.setLayoutParams(tableLayoutParams);
    final LayoutInflater inflater = LayoutInflater.from(getContext());
    int bottomMarginPixels = 0;
    for (int i = 0; i < weeklyDays.size(); i++) {
      final TextView label = (TextView) inflater.inflate(ResourceIds
        .LayoutIds.cl_weekly_day, tableRow, false);

      label.setText(weeklyDays.get(i));

      tableRow.addView(label);
      // Only the first label is measured, with no size limits; its height becomes the bottom
      // margin for the whole row. An empty list leaves the margin at 0.
      if (i == 0) {
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        label.measure(widthMeasureSpec, heightMeasureSpec);
        bottomMarginPixels = label.getMeasuredHeight();
      }
    }

    final ViewGroup.LayoutParams lp = findViewById(ResourceIds.ViewIds.chart_wrapper).getLayoutParams();
    // The margin is set only when chart_wrapper's params are RelativeLayout params; otherwise the
    // chart's position is left unchanged.
    if (lp instanceof RelativeLayout.LayoutParams) {
      ((RelativeLayout.LayoutParams)lp).bottomMargin = bottomMarginPixels;
    }

    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    );

    // These params replace the TableLayout params set above; bottom gravity pins the row to the
    // bottom of the FrameLayout, under the raised chart.
    params.gravity = Gravity.BOTTOM;
    tableLayout.setLayoutParams(params);
    tableLayout.addView(tableRow);
    addView(tableLayout);
  }

  public void setData(BarData data) {
    // Labels come from the data's x values, and per-bar value text is turned off before the data
    // reaches the chart.
    setLabels(data.getXVals());
    data.setDrawValues(false);
    chart.setData(data);
    chart.invalidate();
  }

  public void setMaxLabel(CharSequence maxLabelText) {
    maxLabelView.setText(maxLabelText);
  }

  public void setMinLabel(CharSequence minLabelText) {
    minLabelView.setText(minLabelText);
  }

  /**
   * Changes only the left axis setting; nothing here redraws the chart.
   */
  public void setMinValue(float minValue) {
    chart.getAxisLeft().setAxisMinValue(minValue);
  }
}
