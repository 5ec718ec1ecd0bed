/*
 * Base RelativeLayout for a bar chart card. The constructor reads the bar and text style
 * attributes and inflates cl_view_bar_chart into itself; onFinishInflate then binds the chart and
 * three label TextViews, applies the text style to the labels and asks the subclass for a
 * ChartRefresher. Subclasses supply the presenter and call setAxisValues to put dates on both axis
 * ends. Child views are looked up only in onFinishInflate, so the helpers check each one for null
 * before using it.
 */
package com.evnedex.libs.gui.chart.charts;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.evnedex.libs.gui.ResourceIds;
import com.evnedex.libs.gui.chart.presenter.ChartRefresher;
import com.evnedex.libs.gui.chart.util.ChartConfigurator;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractBarChartView extends RelativeLayout {
  private static final SimpleDateFormat DATE_FORMAT =
          new SimpleDateFormat("MMM d ");

  /**
   * Read from cl_barColor with white as the default; it is protected so subclasses can read it,
   * and setBarColor can replace it.
   */
  protected int barColor;
  private int textValueColor;
  private float textValueSize;

  private TextView maxValueTextView;
  private TextView leftAxisTextView;
  private TextView rightAxisTextView;
  private BarChart barChart;

  protected ChartRefresher presenter;

  public AbstractBarChartView(Context context) {
    this(context, null);
  }

  public AbstractBarChartView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AbstractBarChartView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Style values are read before inflating, so they are ready when onFinishInflate applies them
    // to the labels.
    readStyleAttributes(context, attrs);

    initView();
  }

  private void initView() {
    inflate(getContext(), ResourceIds.LayoutIds.cl_view_bar_chart, this);
  }

  public void setBarColor(int color) {
    this.barColor = color;
  }

  private void readStyleAttributes(Context context, AttributeSet attrs) {
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
            ResourceIds.BarChartViewStyleable.cl_BarChartView, 0, 0);
    try {
      barColor =
              a.getColor(ResourceIds.BarChartViewStyleable.cl_BarChartView_cl_barColor, 0xffffffff);
      textValueColor = a.getColor(ResourceIds.BarChartViewStyleable
              .cl_BarChartView_cl_textValueColor, 0xffffffff);
      // A missing attribute falls back to 10 pixels; the value is applied later with
      // COMPLEX_UNIT_PX, so it is not scaled again.
      textValueSize = a.getDimensionPixelSize(ResourceIds.BarChartViewStyleable
              .cl_BarChartView_cl_textValueSize, 10);
    } finally {
      // Recycling in finally returns the TypedArray even if a getter throws.
      a.recycle();
    }
  }

  /**
   * Final, so subclasses hook in only through createPresenter; presenter stays null when the
   * layout has no barChart view.
   */
  @Override
  protected final void onFinishInflate() {
    super.onFinishInflate();

    maxValueTextView = (TextView) findViewById(ResourceIds.ViewIds.maxValueTextView);
    leftAxisTextView = (TextView) findViewById(ResourceIds.ViewIds.axisValueLeft);
    rightAxisTextView = (TextView) findViewById(ResourceIds.ViewIds.axisValueRight);
    barChart = (BarChart) findViewById(ResourceIds.ViewIds.barChart);

    if (barChart != null) {
      presenter = createPresenter(barChart);
      ChartConfigurator.setupChart(barChart);
    }

    if (leftAxisTextView != null) {
      leftAxisTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValueSize);
      leftAxisTextView.setTextColor(textValueColor);
    }
    if (rightAxisTextView != null) {
      rightAxisTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValueSize);
      rightAxisTextView.setTextColor(textValueColor);
    }
    if (maxValueTextView != null) {
      maxValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textValueSize);
      maxValueTextView.setTextColor(textValueColor);
    }
  }

  protected abstract String getMaxValueText();

  protected abstract ChartRefresher createPresenter(BarChart chart);

  /**
   * Only the first row's first value is used. For a start time t in milliseconds, the left label
   * shows t minus 43,200,000 ms (12 hours) and the right label shows t plus 2,635,200,000 ms (30
   * days plus 12 hours). An empty array throws.
   */
  protected final void setAxisValues(long[][] monthValues) {
    // The 1000L forces long arithmetic: 30 days is 2,592,000,000 ms, which is beyond the int
    // range.
    long oneMonthMillis = 1000L * 60 * 60 * 24 * 30;
    long marginMillis = 60 * 60 * 12 * 1000; // 12 hour offset
    long startAxis = monthValues[0][0] - marginMillis;
    long endAxis = monthValues[0][0] + oneMonthMillis + marginMillis;
    Date startDate = new Date(startAxis);
    Date endDate = new Date(endAxis);
    setLeftAxisLabelText(DATE_FORMAT.format(startDate));
    setRightAxisLabelText(DATE_FORMAT.format(endDate));
  }


  /**
   * The label is hidden first, so empty or null text leaves it gone instead of showing stale text.
   */
  private void setRightAxisLabelText(final CharSequence rightLabelText) {
    if (rightAxisTextView == null) {
      return;
    }

    rightAxisTextView.setVisibility(GONE);

    if (!TextUtils.isEmpty(rightLabelText)) {
      rightAxisTextView.setText(rightLabelText);
      rightAxisTextView.setVisibility(VISIBLE);
    }
  }

  private void setLeftAxisLabelText(final CharSequence leftLabelText) {
    if (leftAxisTextView == null) {
      return;
    }

    leftAxisTextView.setVisibility(GONE);

    if (!TextUtils.isEmpty(leftLabelText)) {
      leftAxisTextView.setText(leftLabelText);
      leftAxisTextView.setVisibility(VISIBLE);
    }
  }
}
