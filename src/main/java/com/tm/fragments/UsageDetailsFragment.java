/*
 * Holds two aligned series in primaryData and secondaryData, each a list of [date, value] rows
 * matched by index, and draws them as a bar chart. onCreate restores the roaming flag and
 * selection from the arguments. onViewCreated binds the toggles and then calls loadData, which
 * subclasses extend to fill the series, totals and maxima, enclosing the work in onRequestStarted
 * and onRequestFinished. Each toggle tap goes through updateSelection, which saves the selection
 * to the arguments and redraws the label, chart axis and currentUsage. Tapping a bar builds a
 * UsageTotals for that index, filtered by the selection, and passes it to the subclass's
 * showTotals.
 */
package com.tm.fragments;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.evnedex.tmplus.R;
import com.tm.util.TrafficFormat;
import com.tm.util.TimeFormat;
import com.tm.view.LabelTextView;
import com.tm.view.UsageBarChart;
import com.ixvoza.netperform.data.DataRequest;

/**
 * Base screen that shows two usage series as a bar chart. Subclasses load primaryData and
 * secondaryData, supply the prediction label and render the totals for a picked bar. Two toggle
 * buttons choose which series are shown.
 */
public abstract class UsageDetailsFragment extends Fragment implements OnChartValueSelectedListener, Titled {
    /**
     * This request is cancelled in onDestroy, not in onDestroyView, so it can outlive the view.
     */
    protected DataRequest historyTask;

    @BindView(R.id.progress_bar) View progressBar;
    @BindView(R.id.tv_usage_total_label) TextView usageLabel;
    @BindView(R.id.tv_usage_total) TextView mTvValue;
    @BindView(R.id.btn_primary) Button mPrimaryButton;
    @BindView(R.id.btn_secondary) Button mSecondaryButton;
    @BindView(R.id.usage_bar_chart) UsageBarChart usageBarChart;
    @BindView(R.id.label_secondary) TextView secondaryLabel;
    @BindView(R.id.label_primary) TextView primaryLabel;
    @BindView(R.id.ltv_estimated_usage) LabelTextView mLtvUsageEstimated;

    protected boolean roaming = false;

    enum Period {
        WEEK, MONTH
    }

    public enum UsageSelection {
        FIRST, SECOND, BOTH, NONE
    }

    /**
     * Each row is {date, value}, with index 0 read as a date and index 1 as the amount. The arrays
     * start empty, so code that walks rows before loading sees no rows at all.
     */
    protected long[][] primaryData = new long[0][];
    protected long[][] secondaryData = new long[0][];

    protected long primaryTotal = 0;
    protected long secondaryTotal = 0;

    /**
     * These start at 1, the smallest range setAxisRange accepts, so a chart drawn before any
     * maxima are set still gets a range.
     */
    protected long primaryMax = 1;
    protected long secondaryMax = 1;
    /**
     * This is the axis maximum used when both series are shown.
     */
    protected long combinedMax = 1;

    /**
     * True between onRequestStarted and onRequestFinished.
     */
    protected boolean loading = false;
    UsageSelection usageSelection = UsageSelection.NONE;

    private Unbinder unbinder;
    /**
     * Rebuilt by updateEstimate for the current selection. For FIRST or SECOND it refers to the
     * same array as the data field rather than to a copy.
     */
    public long[][] currentUsage = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadArguments();
        setHasOptionsMenu(true);
    }

    private void loadArguments() {
        if (getArguments() != null) {
            roaming = getArguments().getBoolean("UsageDetailsFragment.IS_ROAMING_KEY", false);
            // This key is the one updateSelection writes to, so a recreated fragment returns to
            // the last toggle state.
            usageSelection = (UsageSelection) getArguments().getSerializable("UsageDetailsFragment.USAGE_SELECTION_KEY");
        }
    }

    /**
     * The dates come only from the arguments, or 0 when there are none. They feed the title and
     * the requests, not the primaryTotal and secondaryTotal fields.
     */
    protected long getStartDate() {
        if (getArguments() != null)
        {
            return getArguments().getLong("UsageDetailsFragment.START_DATE_KEY", 0);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Works like getStartDate, with END_DATE_KEY and a fallback of 0.
     */
    protected long getEndDate() {
        if (getArguments() != null)
        {
            return getArguments().getLong("UsageDetailsFragment.END_DATE_KEY", 0);
        }
        else
        {
            return 0;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the week and month items are handled here; any other item goes to the superclass.
        switch (item.getItemId()) {
        case R.id.menu_usage_details_week:
            setPeriod(Period.WEEK);
            return true;
        case R.id.menu_usage_details_month:
            setPeriod(Period.MONTH);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_usage_details, container, false);
        // The bound fields exist only from here until onDestroyView unbinds them.
        unbinder = ButterKnife.bind(this, view);
        // Bar taps and deselection are reported to onValueSelected and onNothingSelected.
        usageBarChart.setOnChartValueSelectedListener(this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before loadData, using whatever primaryTotal and secondaryTotal hold at this point (0 on
        // first creation). The buttons are then set from usageSelection, so the toggles match a
        // selection restored from arguments.
        showValues(primaryTotal, secondaryTotal);
        final LabelTextView estimatedUsage = ButterKnife.findById(view, R.id.ltv_estimated_usage);
        // getUsageTitle is called during view creation, so subclasses must be able to answer
        // before their data has loaded.
        estimatedUsage.setLabel(String.format(getString(R.string.usage_details_prediction), getUsageTitle()));
        switch (usageSelection) {
            case BOTH:
                mSecondaryButton.setSelected(true);
                mPrimaryButton.setSelected(true);
                break;
            case FIRST:
                mPrimaryButton.setSelected(true);
                mSecondaryButton.setSelected(false);
                break;
            case SECOND:
                mPrimaryButton.setSelected(false);
                mSecondaryButton.setSelected(true);
                break;
            case NONE:
                mPrimaryButton.setSelected(false);
                mSecondaryButton.setSelected(false);
                break;
            default:
                break;
        }
        // Data loading starts last, after the toggles reflect usageSelection, so the first redraw
        // after loading uses the restored selection.
        loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding sets the view fields back to null. updateSelection, updateChart, setAxisRange
        // and onRequestFinished check for that, but onRequestStarted and showValues do not.
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (historyTask != null) {
            historyTask.cancelRequest();
        }
    }

    @Override
    public String getTitle() {
        final long startDate = getStartDate();
        final long endDate = getEndDate();

        // Produces "start - end" from the two dates. Without arguments both dates are 0.
        return TimeFormat.formatDateLong(getContext(), startDate) + " - " + TimeFormat.formatDateLong(getContext(), endDate);
    }

    /**
     * Subclasses must call super, which resets both totals to 0.
     */
    @CallSuper
    protected void loadData() {
        primaryTotal = 0;
        secondaryTotal = 0;
    }

    public void setPeriod(final Period period) {
        // Shows the enum name, e.g. "WEEK", as a short toast.
        Toast.makeText(getActivity(), period.toString(), Toast.LENGTH_SHORT).show();
        switch (period) {
            case MONTH:
                break;
            case WEEK:
                break;
            default:
                break;
        }
    }

    // region UI callbacks
    @OnClick({R.id.container_primary, R.id.btn_primary})
    public void selectPrimary() {
        // Toggles are ignored between onRequestStarted and onRequestFinished.
        if (loading) {
            return;
        }
        mPrimaryButton.setSelected(!mPrimaryButton.isSelected());
        updateSelection();
    }

    @OnClick({R.id.container_secondary, R.id.btn_secondary})
    public void selectSecondary() {
        // Ignored while loading, the same as selectPrimary.
        if (loading) {
            return;
        }
        mSecondaryButton.setSelected(!mSecondaryButton.isSelected());
        updateSelection();
    }

    /**
     * Derives the selection from the two button states and writes it back into the arguments, so a
     * recreated fragment restores it. It then refreshes the total label, the chart and
     * currentUsage in that order. Does nothing once the views are unbound.
     */
    protected final void updateSelection() {
        if (mPrimaryButton == null || mSecondaryButton == null) {
            return;
        }
        // The two button states map to the four selections; for example, primary on and secondary
        // off gives FIRST.
        if (mPrimaryButton.isSelected() && !mSecondaryButton.isSelected()) {
            usageSelection = UsageSelection.FIRST;
        } else if (!mPrimaryButton.isSelected() && mSecondaryButton.isSelected()) {
            usageSelection = UsageSelection.SECOND;
        } else if (mPrimaryButton.isSelected() && mSecondaryButton.isSelected()) {
            usageSelection = UsageSelection.BOTH;
        } else {
            usageSelection = UsageSelection.NONE;
        }
        if (getArguments() != null) {
            getArguments().putSerializable("UsageDetailsFragment.USAGE_SELECTION_KEY", usageSelection);
        }
        if (usageBarChart != null) {
            // Clears any highlighted bar, so the label goes back to the totals instead of showing
            // a bar under the old selection.
            usageBarChart.highlightValues((Highlight[]) null);
        }
        showValues(primaryTotal, secondaryTotal);
        updateChart();
        updateEstimate();
    }
    // endregion

    // region UI update
    @CallSuper
    protected void showValues(final long primaryTotal, final long secondaryTotal) {
        // This base only resets the label text. Subclasses override it to show the two totals and
        // must call super.
        usageLabel.setText(getString(R.string.usage_details_total));
    }

    protected final String formatCountValue(final long bytes) {
        // Appends the SMS count abbreviation, e.g. 12 becomes "12 " followed by that abbreviation.
        return Long.toString(bytes) + " " + getString(R.string.usage_sms_count_abbreviation);
    }

    protected final String formatDurationValue(final long bytes) {
        // The value goes straight to TimeFormat.formatElapsed.
        return TimeFormat.formatElapsed((bytes));
    }

    protected final String formatDataValue(final double bytes) {
        // TrafficFormat picks the unit from the size of the value.
        return TrafficFormat.formatBytesAuto(getContext(), bytes);
    }

    /**
     * Holds one bar's breakdown at a fixed row index, read from both series. Call compute before
     * using the getters, which otherwise return 0.
     */
    protected class UsageTotals {
        private int index;

        public UsageTotals(int index) {
            this.index = index;
        }

        private long selectedValue;
        private long firstValue;
        private long secondValue;
        private long total;

        public long getSelectedValue() {
            return selectedValue;
        }

        public long getPrimary() {
            return firstValue;
        }

        public long getSecondary() {
            return secondValue;
        }

        public long getTotal() {
            return total;
        }

        /**
         * For a row with primary 300 and secondary 200, total is always 500. BOTH selects 500;
         * FIRST selects 300 and zeroes the second value; SECOND selects 200 and zeroes the first
         * value; NONE zeroes all three but keeps the total. Both arrays must have a row at index.
         */
        public UsageTotals compute() {
            selectedValue = 0;
            firstValue = primaryData[index][1];
            secondValue = secondaryData[index][1];
            total = firstValue + secondValue;
            switch (usageSelection) {
            case BOTH:
                selectedValue = total;
                break;
            case FIRST:
                secondValue = 0;
                selectedValue = firstValue;
                break;
            case NONE:
                firstValue = secondValue = selectedValue = 0;
                break;
            case SECOND:
                firstValue = 0;
                selectedValue = secondValue;
                break;
            }
            return this;
        }
    }

    protected abstract void showTotals(final UsageTotals totals);

    protected abstract String getUsageTitle();

    /**
     * The label date always comes from primaryData, whichever series is selected.
     */
    private void onBarSelected(final Entry entry) {
        if (entry == null) {
            return;
        }
        final int index = entry.getXIndex();
        usageLabel.setText(String.format(getString(R.string.usage_details_selected_entry), TimeFormat.formatDateLong(getContext(), primaryData[index][0])));
        final UsageTotals totals = new UsageTotals(index).compute();
        showTotals(totals);
    }

    /**
     * compute's total ignores the selection, so this falls back to the overall totals only when
     * both series are 0 at the bar. In every other case the display is left to the caller.
     */
    protected final void applyTotals(final UsageTotals totals) {
        if (totals.getTotal() == 0) {
            showValues(primaryTotal, secondaryTotal);
        }
    }

    @Override
    public final void onValueSelected(final Entry entry, final int dataSetIndex, final Highlight highlight) {
        // The highlight is rebuilt from the tapped x index and data set index before the totals
        // are shown.
        usageBarChart.highlightValue(new Highlight(highlight.getXIndex(), highlight.getDataSetIndex()));
        onBarSelected(entry);
    }

    @Override
    public final void onNothingSelected() {
        // Clearing the bar selection shows the overall totals again.
        showValues(primaryTotal, secondaryTotal);
    }

    /**
     * The axis range follows the largest bar of the selected series. NONE keeps a range of 1 and passes
     * empty arrays.
     */
    protected void updateChart() {
        if (usageBarChart == null) {
            return;
        }
        final int primaryColor = getContext().getResources().getColor(R.color.usage_detail_primary);
        final int secondaryColor = getContext().getResources().getColor(R.color.usage_detail_secondary);
        // NONE keeps the range at 1, the smallest that setAxisRange accepts.
        long axisRange = 1;
        if (usageSelection == UsageSelection.BOTH) {
            axisRange = combinedMax;
        } else if (usageSelection == UsageSelection.FIRST) {
            axisRange = primaryMax;
        } else if (usageSelection == UsageSelection.SECOND){
            axisRange = secondaryMax;
        }
        setAxisRange(axisRange);
        if (usageSelection == UsageSelection.BOTH) {
            usageBarChart.showComparison(primaryData, secondaryData, new int[]{primaryColor, secondaryColor});
        } else if (usageSelection == UsageSelection.FIRST) {
            usageBarChart.showUsage(primaryData, primaryColor);
        } else if (usageSelection == UsageSelection.SECOND){
            usageBarChart.showUsage(secondaryData, secondaryColor);
        } else {
            usageBarChart.showComparison(new long[0][], new long[0][], new int[]{primaryColor, secondaryColor});
        }

        // The chart is redrawn after new data and a new axis range are set.
        usageBarChart.invalidate();
    }

    /**
     * Ranges below 1 are ignored. The label count is min(range, 6) + 1 and is forced to be exact.
     * For example, a range of 3 gives 4 labels, at 0, 1, 2 and 3, and a range of 1000 gives 7
     * labels.
     */
    protected void setAxisRange(final long valueRange) {
        if (usageBarChart == null || valueRange < 1) {
            return;
        }
        final long labelcount = Math.min(valueRange, 6);
        usageBarChart.getAxisLeft().setAxisMaxValue(valueRange);
        usageBarChart.getAxisLeft().setLabelCount((int) labelcount + 1, true);
    }

    /**
     * Sets loading, which the toggle handlers check. Every onRequestStarted needs a matching
     * onRequestFinished, or the toggles stay ignored.
     */
    protected void onRequestStarted() {
        loading = true;
        // Unlike onRequestFinished, this does not check for null views, so it must be called while
        // the view is bound.
        progressBar.setVisibility(View.VISIBLE);
        usageBarChart.setVisibility(View.GONE);
    }

    protected void onRequestFinished() {
        // loading is cleared before the null check, so the toggles work again even if the view was
        // destroyed during the request.
        loading = false;
        if (progressBar == null || usageBarChart == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        usageBarChart.setVisibility(View.VISIBLE);
        // Once loading ends, the label and values show the totals the subclass just computed.
        showValues(primaryTotal, secondaryTotal);
    }

    @CallSuper
    protected void updateEstimate() {
        // NONE leaves an empty array. FIRST and SECOND take their series as it is. BOTH sums the
        // two series row by row and keeps the dates from primaryData, e.g. [t,300] and [t,200]
        // give [t,500]. This needs secondaryData to have at least as many rows as primaryData.
        currentUsage = new long[0][0];
        if (usageSelection == UsageSelection.FIRST) {
            currentUsage = primaryData;
        } else if (usageSelection == UsageSelection.SECOND) {
            currentUsage = secondaryData;
        } else if (usageSelection == UsageSelection.BOTH){
            if (primaryData == null || secondaryData == null) {
                // If either series is null, currentUsage stays the empty array.
                return;
            }
            currentUsage = new long[primaryData.length][2];
            for (int i = 0; i < primaryData.length; ++i) {
                currentUsage[i][0] = primaryData[i][0];
                final long valueFirst = primaryData[i][1];
                final long valueSecond = secondaryData[i][1];
                currentUsage[i][1] = valueFirst + valueSecond;
            }
        }

    }
}
