/*
 * Shows per-app data usage for a chosen subscription and period, as a bar chart with a total in a
 * list header followed by a list of apps. onCreate wires the views and builds
 * AppUsagePresenterImpl from the subscription, usage and app-stats sources, passing this activity
 * to it. The presenter is started in onStart and stopped in onStop. User actions on the spinner,
 * period selector and list rows go to the presenter, which answers through the AppUsageView
 * callbacks such as showApps, showUsageChart, showTotal and showPeriod. Apps beyond the first page
 * are held in appList and shown only when the footer is tapped.
 */
package com.tm.usage.apps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemSelected;

import com.google.android.material.snackbar.Snackbar;
import com.evnedex.tmplus.R;
import com.tm.activities.BaseActivity;
import com.tm.activities.TrackedScreen;
import com.tm.data.UsageData;
import com.tm.data.UsageProviderFactory;
import com.tm.data.UsageSource;
import com.tm.data.apps.UsageStatsProvider;
import com.tm.permission.PermissionRequester;
import com.tm.usage.RoamingFilter;
import com.tm.usage.SubscriptionAdapter;
import com.tm.usage.SubscriptionManager;
import com.tm.usage.DayPeriodSupport;
import com.tm.usage.Subscription;
import com.tm.usage.UsagePeriod;
import com.tm.util.DateFormatter;
import com.tm.util.SubscriptionStore;
import com.tm.util.VolumeFormatter;
import com.tm.view.BottomAlertView;
import com.tm.view.LabelTextView;
import com.tm.view.MaterialProgressBar;
import com.tm.view.PeriodSelectorView;
import com.tm.view.charts.ChartBinder;
import com.tm.view.charts.UsageBarChart;
import com.tm.view.list.ItemClickListener;
import com.tm.view.list.ListDividerDecoration;

import d.q.d_2;
import d.q.o;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AppUsageActivity extends BaseActivity implements AppUsageView, PeriodSelectorView.PeriodListener {

    @BindView(R.id.spinner_usage_type)
    Spinner typeSpinner;

    @BindView(R.id.period_selector_usage)
    PeriodSelectorView periodSelector;

    @BindView(R.id.progress_bar)
    MaterialProgressBar progressBar;

    @BindView(R.id.nougat_permission_warning)
    BottomAlertView warningLayout;

    @BindView(R.id.app_list)
    RecyclerView appsListView;

    @BindView(R.id.apps_empty)
    TextView textEmptyState;
    /**
     * Used by the warning banner in onStart to ask for access when
     * PermissionRequester.hasPermission() reports none.
     */
    private final PermissionRequester permissionHelper = new PermissionRequester(this, AppUsageActivity.class);
    private SubscriptionAdapter typeAdapter;
    private AppUsageListAdapter listAdapter;
    /**
     * Looks the row up only at click time, so listAdapter and presenter just need to be set before
     * a row is tapped; both are assigned in onCreate.
     */
    private ItemClickListener.Callback itemClickListener = (itemView, position) -> {
        AppUsageItem item = listAdapter.getItem(position);
        this.presenter.selectApp(position, item.getId());
    };
    private AppUsagePresenter presenter;
    private UsageBarChart usageChart;
    private LabelTextView totalLabel;
    private View footerView;
    /**
     * Two-entry color lists filled in setupHeader; updateChartColors switches the chart between
     * the app-filter pair and the subscription pair.
     */
    private List<Integer> appFilterColors;
    private List<Integer> appFilterHighlightColors;
    private List<Integer> subscriptionColors;
    private List<Integer> subscriptionHighlightColors;

    /**
     * Next-page items that showApps received but the list does not show yet; empty until showApps
     * first runs.
     */
    private List<AppUsageItem> appList = new ArrayList<>();

    // Shows the remaining apps and removes the footer that offered them
    private void onFooterClicked() {
        // appList is not cleared here, so showApps still counts it when deciding whether apps were
        // shown before.
        listAdapter.addItems(appList);
        listAdapter.removeFooterView(footerView);
    }

    /**
     * Called just before showApps swaps the empty-state text and the list, on the main_content
     * container.
     */
    private void beginContentTransition() {
        o.a((ViewGroup) findViewById(R.id.main_content), new d_2());
    }

    /**
     * Inflates the chart header and the footer for the given list, fills the four color lists,
     * applies the subscription colors and configures the chart. It must run after the adapter
     * exists, and until it runs showUsageChart and showTotal do nothing, because usageChart and
     * totalLabel are still null.
     */
    private void setupHeader(RecyclerView list, AppUsageListAdapter adapter) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        View chartLabelList = layoutInflater.inflate(R.layout.elem_chart_list_header, list, false);

        usageChart = chartLabelList.findViewById(R.id.usage_chart_details);
        totalLabel = chartLabelList.findViewById(R.id.usage_total);

        appFilterColors = Arrays.asList(getResources().getColor(R.color.accent),
                getResources().getColor(R.color.colorChartX));
        appFilterHighlightColors = Arrays.asList(getResources().getColor(R.color.usage_highlight_0),
                getResources().getColor(R.color.colorChartText));

        subscriptionColors = Arrays.asList(getResources().getColor(R.color.accent),
                getResources().getColor(R.color.accent_light));
        subscriptionHighlightColors = Arrays.asList(getResources().getColor(R.color.usage_highlight_0),
                getResources().getColor(R.color.usage_highlight_1));

        updateChartColors(FilterType.SUBSCRIPTIONS);


        ChartBinder lineChartBinder = new ChartBinder(this);
        lineChartBinder.configure(usageChart);

        // Inflated once and reused: showApps adds or removes this same view depending on whether a
        // next page exists.
        footerView = layoutInflater.inflate(R.layout.elem_app_usage_footer, list, false);
        footerView.setOnClickListener(view -> this.onFooterClicked());

        adapter.addHeaderView(chartLabelList);
    }

    /**
     * Does nothing before setupHeader has set usageChart; a FilterType other than the two cases
     * below keeps the current colors.
     */
    private void updateChartColors(FilterType type) {
        if (this.usageChart != null) {
            switch (type) {
                case SUBSCRIPTIONS:
                    this.usageChart.setColors(subscriptionColors);
                    this.usageChart.setHighlightColors(subscriptionHighlightColors);
                    break;
                case APP_FILTER:
                    this.usageChart.setColors(appFilterColors);
                    this.usageChart.setHighlightColors(appFilterHighlightColors);
                    break;
            }
        }
    }

    @Override
    public TrackedScreen.ScreenType getScreenType() {
        return TrackedScreen.ScreenType.APPS;
    }

    @Override
    public void showUsageChart(UsagePeriod period, List<Map<Long, UsageData>> usage, FilterType currentFilter) {
        if (usageChart != null) {
            updateChartColors(currentFilter);
            usageChart.setUsageData(usage, period);
        }
    }

    @Override
    public void showPeriod(long startTime, long endTime, boolean isFuturePeriod) {
        if (isFuturePeriod) {
            periodSelector.updateState();
            return;
        }

        String text = DateFormatter.formatDate(this, startTime, 8);

        String endText = DateFormatter.formatDate(this, endTime, 8);

        if (!text.equals(endText)) {
            text = getString(R.string.app_usage_timerange, text, endText);
        }

        periodSelector.setStateLabel(text);
    }

    @Override
    public void showTotal(long usage) {
        // Skips the update until setupHeader has created the total label.
        if (totalLabel != null) {
            String text = VolumeFormatter.formatVolume(this, usage, 1);
            totalLabel.setText(text);
        }
    }

    @Override
    public void showError() {
        Snackbar.make(findViewById(R.id.main_content),
                R.string.app_usage_error, Snackbar.LENGTH_SHORT).O();
    }

    @Override
    public void setPeriodSelectorEnabled(boolean enabled) {
        periodSelector.setPreviousVisible(enabled);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNextPeriod(UsagePeriod newPeriod) {
        presenter.nextPeriod();
    }

    @Override
    public void setPeriodSelectorVisible(boolean visible) {
        periodSelector.setNextVisible(visible);
    }

    @Override
    public void showApps(List<AppUsageItem> apps, List<AppUsageItem> nextPage) {
        boolean showedApps = listAdapter.getDataCount() > 0 || appList.size() > 0;
        listAdapter.setItems(apps);

        int size = apps.size() + nextPage.size();

        if (showedApps && size == 0) {
            beginContentTransition();
            textEmptyState.setVisibility(View.VISIBLE);
            appsListView.setVisibility(View.INVISIBLE);
        } else if (!showedApps && size > 0) {
            beginContentTransition();
            appsListView.setVisibility(View.VISIBLE);
            textEmptyState.setVisibility(View.GONE);
        }

        // Replaces any earlier next page; onFooterClicked later appends this list to the adapter.
        appList = nextPage;

        if (nextPage.size() > 0) {
            listAdapter.addFooterView(footerView);
        } else {
            listAdapter.removeFooterView(footerView);
        }
    }

    @Override
    public void onPeriodChanged(UsagePeriod newPeriod) {
        presenter.changePeriod(newPeriod);

        // Drops the bars of the old period until showUsageChart supplies new data.
        if (usageChart != null) {
            usageChart.clearChart();
        }
    }

    @Override
    public void setSubscriptions(List<Subscription> subscriptions) {
        typeAdapter.updateSubscriptions(subscriptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_usage);
        ButterKnife.bind(this);

        SubscriptionStore subscriptionStore = new SubscriptionStore();
        SubscriptionManager manager = new SubscriptionManager(this, subscriptionStore);
        UsageSource usageProvider = new UsageSource(UsageProviderFactory.create());
        UsageStatsProvider appsProvider = new UsageStatsProvider(this);
        RoamingFilter roamingFilter = new RoamingFilter(false);

        presenter = new AppUsagePresenterImpl(this, manager, roamingFilter, usageProvider, appsProvider);

        typeAdapter = new SubscriptionAdapter(this);
        typeSpinner.setAdapter(typeAdapter);

        listAdapter = new AppUsageListAdapter(this, new ArrayList<>(0), this.itemClickListener);
        appsListView.setAdapter(listAdapter);
        appsListView.setLayoutManager(new LinearLayoutManager(this));
        appsListView.addItemDecoration(new ListDividerDecoration(this));

        setupHeader(appsListView, listAdapter);

        periodSelector.setListener(this);

        boolean hideDayPeriod = !DayPeriodSupport.isSupported();

        periodSelector.setHideDayPeriod(hideDayPeriod);
    }


    @Override
    protected void onStart() {
        super.onStart();
        presenter.start();

        boolean permissionGranted = PermissionRequester.hasPermission();
        if (!permissionGranted) {
            warningLayout.showWithCallback(permissionHelper::requestPermission);
        } else {
            warningLayout.hide();
        }
    }

    @Override
    protected void onStop() {
        // Pairs with presenter.start in onStart.
        super.onStop();
        presenter.stop();
    }

    @OnItemSelected(R.id.spinner_usage_type)
    void onSubscriptionSelected(int position) {
        Subscription item = typeAdapter.getItem(position);
        presenter.selectSubscription(item);
    }

    @Override
    public void setSelectedApp(int position) {
        listAdapter.setSelectedPosition(position);
    }

    @Override
    public void onPreviousPeriod(UsagePeriod newPeriod) {
        presenter.previousPeriod();

        // Drops the bars of the old period until showUsageChart supplies new data.
        if (usageChart != null) {
            usageChart.clearChart();
        }
    }
}
