/*
 * Shows one subscription's usage for a chosen period as a bar chart, a total-usage label and a
 * date-range label, with a spinner for switching subscription. onCreate reads the intent extras
 * written by createIntent, resolves the subscription, builds a DetailsPresenterImpl and configures
 * the spinner, period selector and chart. The presenter is started in onResume and stopped in
 * onStop. While it runs, it pushes results back through the UsageDetailsView methods.
 * Period-selector and spinner events flow the other way, into presenter calls.
 */
package com.tm.usage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemSelected;

import com.google.android.material.snackbar.Snackbar;
import com.evnedex.tmplus.R;
import com.tm.activities.BaseActivity;
import com.tm.activities.navigation.ScreenType;
import com.tm.data.UsageData;
import com.tm.data.UsageProviderFactory;
import com.tm.data.UsageSource;
import com.tm.util.DataFormatter;
import com.tm.util.SubscriptionStore;
import com.tm.view.LabelTextView;
import com.tm.view.MaterialProgressBar;
import com.tm.view.PeriodSelectorView;
import com.tm.view.charts.ChartBinder;
import com.tm.view.charts.UsageBarChart;
import com.tm.view.labels.TotalUsagePresenter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UsageDetailsActivity extends BaseActivity implements PeriodSelectorView.PeriodListener, UsageDetailsView {
    @BindView
    MaterialProgressBar progressBar;
    @BindView
    LabelTextView totalUsage;
    @BindView
    PeriodSelectorView periodSelector;
    @BindView
    Spinner subscriptionSpinner;
    private DetailsPresenter presenter;
    private SubscriptionAdapter spinnerAdapter;
    @BindView
    UsageBarChart usageBarChart;
    
    /**
     * The extra keys here must match the ones read in onCreate. The period travels as its ordinal
     * and is turned back into a UsagePeriod with UsagePeriod.fromOrdinal.
     */
    public static Intent createIntent(Context context, int subscriptionIndex, UsagePeriod period, boolean isRoaming) {
        Intent intent = new Intent(context, UsageDetailsActivity.class);
        intent.putExtra("EXTRA_SUBSCRIPTION", subscriptionIndex);
        intent.putExtra("EXTRA_ROAMING", isRoaming);
        intent.putExtra("EXTRA_PERIOD", period.ordinal());
        return intent;
    }
    
    @Override
    public ScreenType getScreenType() {
        return ScreenType.USAGE;
    }
    
    @Override
    public void showTimeRange(long start, long end, boolean loading) {
        // While loading, only the selector state is refreshed and the previous label stays in
        // place.
        if (loading) {
            periodSelector.updateState();
            return;
        }
        String startDate = DataFormatter.formatDate(this, start, 8);
        String endDate = DataFormatter.formatDate(this, end, 8);
        // If both ends format to the same text, the label shows a single date. Otherwise both
        // dates are placed into the app_usage_timerange string.
        if (!startDate.equals(endDate)) {
            startDate = getString(R.string.app_usage_timerange, new Object[]{startDate, endDate});
        }
        periodSelector.setStateLabel(startDate);
    }
    
    @Override
    public void showChartData(UsagePeriod period, List<Map<Long, UsageData>> data) {
        usageBarChart.setUsageData(data, period);
    }
    
    @Override
    public void showTotalUsage(long bytes) {
        // A fresh TotalUsagePresenter wraps the totalUsage label on every call, then sets the
        // caption and the byte value.
        TotalUsagePresenter presenter = new TotalUsagePresenter(totalUsage, this);
        presenter.setLabel(getString(R.string.usage_details_total));
        presenter.setValue(bytes);
    }
    
    @Override
    public void showLoadError() {
        // A duration of -1 is Snackbar.LENGTH_SHORT. The snackbar is anchored to the main_content
        // view.
        Snackbar.make(findViewById(R.id.main_content), R.string.usage_request_load_error, -1).O();
    }
    
    @Override
    public void setSelectorLoading(boolean isLoading) {
        periodSelector.setPreviousVisible(isLoading);
    }
    
    @Override
    public void setProgressVisible(boolean isVisible) {
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
    
    @Override
    public void onNextPeriod(UsagePeriod period) {
        // The period argument is not used; the presenter steps to the next period itself. The
        // chart is then cleared.
        presenter.nextPeriod();
        usageBarChart.clearChart();
    }
    
    @Override
    public void setSelectorEnabled(boolean isEnabled) {
        periodSelector.setNextVisible(isEnabled);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_details);
        // Binding must follow setContentView, because every @BindView field used below is filled
        // here.
        ButterKnife.bind(this);
        SubscriptionManager subscriptionManager = new SubscriptionManager(this, new SubscriptionStore());
        Intent intent = getIntent();
        // The extra is read as a subscription id. When it is absent, the default subscription's id
        // is used.
        int subscriptionId = intent.getIntExtra("EXTRA_SUBSCRIPTION", subscriptionManager.getDefaultSubscription().getId());
        boolean isRoaming = intent.getBooleanExtra("EXTRA_ROAMING", false);
        // A missing period extra becomes ordinal 0.
        UsagePeriod period = UsagePeriod.fromOrdinal(intent.getIntExtra("EXTRA_PERIOD", 0));
        Subscription subscription = subscriptionManager.findSubscription(subscriptionId);
        // An id with no matching subscription is logged, and the default subscription is used in
        // its place instead of failing.
        if (subscription == null) {
            String className = TAG;
            Log.e(className, "onCreate: subscription with ID '" + subscriptionId + "' not found!");
            subscription = subscriptionManager.getDefaultSubscription();
        }
        DetailsPresenterImpl presenter = new DetailsPresenterImpl(this, new UsageSource(UsageProviderFactory.create()), subscriptionManager, new RoamingFilter(isRoaming), subscription, isRoaming);
        this.presenter = presenter;
        // The period is set here, before presenter.start runs in onResume.
        this.presenter.setPeriod(period);
        this.spinnerAdapter = new SubscriptionAdapter(this);
        subscriptionSpinner.setAdapter(spinnerAdapter);
        periodSelector.setListener(this);
        // The day option is hidden when DayPeriodSupport reports no support.
        periodSelector.setHideDayPeriod(!DayPeriodSupport.isSupported());
        // Bars use two colours, accent and accent_light. Highlighted bars use usage_highlight_0
        // and usage_highlight_1.
        usageBarChart.setColors(Arrays.asList(new Integer[]{
            getResources().getColor(R.color.accent),
            getResources().getColor(R.color.accent_light)
        }));
        usageBarChart.setHighlightColors(Arrays.asList(new Integer[]{
            getResources().getColor(R.color.usage_highlight_0),
            getResources().getColor(R.color.usage_highlight_1)
        }));
        // The ChartBinder is attached last, after the colours are set.
        new ChartBinder(this).bind(usageBarChart);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        updateNavigation();
        // The presenter is started on every resume and stopped in onStop.
        presenter.start();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        presenter.stop();
    }
    
    @Override
    public void setSubscriptions(List<Subscription> subscriptions, int selectedIndex) {
        spinnerAdapter.setSubscriptions(subscriptions);
        // Changing the selection can fire the spinner listener, which leads back to selectPeriod
        // and presenter.selectSubscription.
        subscriptionSpinner.setSelection(selectedIndex);
    }
    
    @OnItemSelected
    public void selectPeriod(int position) {
        presenter.selectSubscription(spinnerAdapter.getItem(position));
    }
    
    @Override
    public void onPreviousPeriod(UsagePeriod period) {
        presenter.previousPeriod();
        usageBarChart.clearChart();
    }
    
    @Override
    public void onPeriodChanged(UsagePeriod period) {
        // Unlike the previous and next handlers, a direct period change does not clear the chart
        // here.
        presenter.setPeriod(period);
    }
}
