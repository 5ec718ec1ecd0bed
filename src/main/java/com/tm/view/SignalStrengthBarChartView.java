/*
 * Base view that stacks a bar chart and a centred loading spinner and draws signal history through
 * a chart decorator. Construction with attributes creates both children and reads the value range
 * and colours; onFinishInflate then styles the chart, builds the decorator through setupChart and
 * gives it empty data, so subclasses can add samples only after inflation. showLoading and
 * showChart swap which child is visible, and refresh shows the chart before the controller redraws
 * it. The one-argument constructor skips this setup.
 */
package com.tm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.evnedex.libs.gui.chart.charts.BarChartBackgroundLabel;
import com.evnedex.libs.gui.chart.presenter.ChartRefresher;
import com.evnedex.libs.gui.chart.renderer.GradientBarChartRenderer;
import com.evnedex.libs.gui.chart.style.ChartStyler;
import com.evnedex.tmplus.R;
import com.tm.AppStyleables;
import com.tm.adapter.SignalHistoryChart;
import com.tm.util.DisplayUtils;

public abstract class SignalStrengthBarChartView extends FrameLayout {

    private static final String TAG = SignalStrengthBarChartView.class.getSimpleName();

    /**
     * Range and colours read in init and used later when the chart is set up and styled.
     */
    private int maxValue, minValue, backgroundColor, textColor, dividerColor;

    protected ChartRefresher chartController;
    private SignalHistoryChart decorator;
    private MaterialProgressBar progressBar;
    protected BarChartBackgroundLabel chart;

    public SignalStrengthBarChartView(Context context) {
        super(context);
    }

    public SignalStrengthBarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SignalStrengthBarChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {
        progressBar = new MaterialProgressBar(context, attrs, R.style.MaterialProgressBar);
        progressBar.setVisibility(View.GONE);
        chart = new BarChartBackgroundLabel(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AppStyleables.IconViewStyleable
                .SignalStrengthBarChartView, 0, 0);

        // Theme colours are loaded first so they act as defaults when the layout sets none.
        backgroundColor = getResources().getColor(R.color.primary_background_light);
        textColor = getResources().getColor(R.color.primary_text_light);
        dividerColor = getResources().getColor(R.color.divider_light);

        try {
            // With indices 3 and 4 unset, the range is 0 to 70.
            maxValue = typedArray.getInt(3, 70);
            minValue = typedArray.getInt(4, 0);
            backgroundColor = typedArray.getInt(0, backgroundColor);
            textColor = typedArray.getInt(1, textColor);
            dividerColor = typedArray.getInt(2, dividerColor);
        } finally {
            typedArray.recycle();
        }

        // The spinner is a fixed 32 dp square centred in the frame, added after the chart so it
        // draws on top.
        final int pbSize = (int) DisplayUtils.dipToPixels(getContext(), 32);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pbSize, pbSize);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);

        addView(chart);
        addView(progressBar);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        chartController = setupChart(chart);
        ChartStyler.styleLabel(chart);
        chart.getPaint(7).setColor(textColor);

        chart.setBackgroundColor(backgroundColor);
        chart.setBackgroundRectanglePadding(DisplayUtils.dipToPixels(getContext(), 3));

        // Starts the chart with empty bar data so a data object exists before any sample arrives.
        chart.setData(new BarData());
    }

    protected void showLoading() {
        // Null only when the one-argument constructor was used, so both toggles then do nothing.
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        chart.setVisibility(View.GONE);
    }

    protected void showChart() {
        if (progressBar == null) {
            return;
        }
        chart.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Both axes are hidden and span 0 to maxValue − minValue, so with the defaults 70 and 0 bars
     * are scaled against 70. The decorator gets the raw bounds; it is stored for getDecorator and
     * also returned as the refresher, so chartController and decorator are the same object.
     */
    protected ChartRefresher setupChart(BarChart chart) {
        final Context context = chart.getContext();
        chart.setRenderer(new GradientBarChartRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()));

        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.setEnabled(false);
        axisLeft.setAxisMaxValue((float) (maxValue - minValue));
        axisLeft.setAxisMinValue(0f);

        YAxis axisRight = chart.getAxisRight();
        axisRight.setEnabled(false);
        axisRight.setAxisMaxValue((float) (maxValue - minValue));
        axisRight.setAxisMinValue(0f);
        axisRight.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);

        ChartStyler.styleChart(chart, dividerColor);

        final float padding = DisplayUtils.dipToPixels(context, 8);
        chart.setExtraOffsets(0f, padding, 0f, padding);
        chart.invalidate();

        decorator = new SignalHistoryChart(chart, maxValue, minValue, textColor);
        return decorator;
    }

    /**
     * Needs chartController, so it must not run before onFinishInflate.
     */
    protected final void refresh() {
        showChart();
        chartController.refresh();
    }

    @Nullable
    public SignalHistoryChart getDecorator() {
        return decorator;
    }
}
