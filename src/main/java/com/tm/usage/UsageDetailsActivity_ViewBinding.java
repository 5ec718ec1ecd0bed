/*
 * Connects a UsageDetailsActivity to its layout when constructed. It fills the spinner, period
 * selector, chart, total label and progress bar fields, and routes spinner item selection to
 * target.selectPeriod. a() nulls those fields, removes the spinner listener and drops the target,
 * so a second call throws.
 */
package com.tm.usage;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.LabelTextView;
import com.tm.view.MaterialProgressBar;
import com.tm.view.PeriodSelectorView;
import com.tm.view.charts.UsageBarChart;

public class UsageDetailsActivity_ViewBinding implements Unbinder {
    private UsageDetailsActivity target;
    private View spinnerView;

    public UsageDetailsActivity_ViewBinding(final UsageDetailsActivity target, View view) {
        this.target = target;

        View spinner = Utils.findRequiredView(view, R.id.spinner_usage_details_type, "field 'subscriptionSpinner' and method 'selectPeriod'");
        target.subscriptionSpinner = Utils.b(spinner, R.id.spinner_usage_details_type, "field 'subscriptionSpinner'", Spinner.class);
        // The spinner is kept so that a() can detach its listener after the target fields are
        // cleared.
        this.spinnerView = spinner;
        ((AdapterView) spinner).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                // Only the position is forwarded; the row view and id are ignored.
                // onNothingSelected does nothing.
                target.selectPeriod(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        target.periodSelector = Utils.d(view, R.id.period_selector_usage, "field 'periodSelector'", PeriodSelectorView.class);
        target.usageBarChart = Utils.d(view, R.id.usage_chart_details, "field 'usageBarChart'", UsageBarChart.class);
        target.totalUsage = Utils.d(view, R.id.ltv_total_usage, "field 'totalUsage'", LabelTextView.class);
        target.progressBar = Utils.d(view, R.id.progress_bar, "field 'progressBar'", MaterialProgressBar.class);
    }

    @Override
    public void a() {
        UsageDetailsActivity target = this.target;
        // A null target means a() already ran.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.subscriptionSpinner = null;
            target.periodSelector = null;
            target.usageBarChart = null;
            target.totalUsage = null;
            target.progressBar = null;
            ((AdapterView) this.spinnerView).setOnItemSelectedListener(null);
            this.spinnerView = null;
        }
    }
}
