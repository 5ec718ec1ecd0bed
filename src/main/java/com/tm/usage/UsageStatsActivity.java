/*
 * Shows usage statistics for one of three categories (data volume, calls or SMS), chosen by an
 * integer view type in the launching intent, optionally in roaming mode. onCreate turns the view
 * type into a period type (0, 1 or 2) and a starting chart mode. onResume reads a UsageSnapshot
 * from UsageStatsHolder and passes its period to updateChartViews, which draws three charts, and
 * to updatePeriodViews, which fills two text panels. The chartMode field, changed by setChartMode
 * and toggled by onBtnClick, decides which of the three chart containers is visible. Most stats
 * reads check first that Monitor.getStatsStore() or Monitor.getInstance() is non-null.
 */
package com.tm.usage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tm.location.DeviceLocationView;
import com.tm.util.ActivityLauncher;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitorData;
import com.tm.monitoring.SmsCounter;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;
import com.tm.util.format.TimeFormatter;
import com.tm.view.charts.ChartBuilder;

import java.util.HashMap;

import org.achartengine.GraphicalView;

public class UsageStatsActivity extends Activity
{

    /**
     * Intent extra key holding the int view type (0–8). onCreate calls finish() when this extra is
     * missing.
     */
    protected static String VIEW_TYPE_KEY = "VIEW_TYPE";
    
    /**
     * Intent extra key for the roaming flag. Its value becomes the ignoreLocation argument of
     * every stats and history query made by this screen.
     */
    protected static String VIEW_ROAMING_KEY = "VIEW_ROAMING";
    
    /**
     * Visible chart: OUT shows chartView1, IN shows chartView2, TOTAL shows chartView3, and NONE
     * hides all three (see setChartMode).
     */
    ChartMode chartMode = ChartMode.OUT;
    
    private boolean roaming = false;

    Button    chartType1Button;
    Button    chartType2Button;

    View      chartView1;
    View      chartView2;
    View      chartView3;
    
    /**
     * View types fall into three groups, {0,3,4}, {1,5,6} and {2,7,8}, one per category. Within a
     * group, the first value starts in TOTAL mode, the second in OUT and the third in IN.
     */
    private int viewType;
    
    /**
     * Category index: 0 data, 1 calls, 2 SMS. It stays at the field default 0 when the view type
     * is outside 0–8.
     */
    private int periodType;

    /**
     * Maps a period to the id of its matching "last" period: 0→5, 1→6, 2→7, 3→8, and any other
     * value gives 9. updatePeriodViews uses this, so a current period of 2 is compared with period
     * 7.
     */
    private static int getChartId(int periodType)
    {
        int result = 9;
        switch (periodType)
        {
            case 0:
                result = 5;
                break;
            case 1:
                result = 6;
                break;
            case 2:
                result = 7;
                break;
            case 3:
                result = 8;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Returns null when there is no stats store, and createDataChart receives that null as its
     * data map.
     */
    private static HashMap getDataMap(final int dataType, boolean ignoreLocation)
    {
        if (Monitor.getStatsStore() != null)
            return MonitorData.getDataHistory(dataType, ignoreLocation);
        else
            return null;
    }

    /**
     * Fills a panel's four value fields with formatted data volumes for the current and the last
     * period. Index 0 of each SmsCounter.getDataUsage array goes to the second row and index 1 to
     * the first row.
     */
    private void bindLongStats(int thisPeriod, int lastPeriod, View parent, boolean ignoreLocation)
    {

        ActivityLauncher.setPeriodLabels(thisPeriod, parent);
        ActivityLauncher.setUsageTypeLabels(this.periodType, parent);
        
        
        // In roaming mode the period1 layout is hidden unless the current period is 2. The day
        // panel is always bound with period 2, so its layout stays visible.
        if (ignoreLocation && thisPeriod != 2) {
            parent.findViewById(IdRes.stats_period1_layout).setVisibility(View.GONE);
        }

        // Without a Monitor instance the value fields keep whatever text the layout already holds.
        if (Monitor.getInstance() != null)
        {

            long[] thisLongStats = SmsCounter.getDataUsage(thisPeriod, ignoreLocation);
            long thisOutLong = thisLongStats[0];
            long thisInLong = thisLongStats[1];

            long[] lastLong = SmsCounter.getDataUsage(lastPeriod, ignoreLocation);
            long lastOutLong = lastLong[0];
            long lastInLong = lastLong[1];

            ((TextView) parent.findViewById(IdRes.period_stats_current_value_1_value))
                    .setText(TimeFormatter.formatVolume((double) thisInLong));
            ((TextView) parent.findViewById(IdRes.period_stats_last_value_1_value)).setText(TimeFormatter
                    .formatVolume((double) lastInLong));
            ((TextView) parent.findViewById(IdRes.period_stats_current_value_2_value)).setText(TimeFormatter
                    .formatVolume((double) thisOutLong));
            ((TextView) parent.findViewById(IdRes.period_stats_last_value_2_value)).setText(TimeFormatter
                    .formatVolume((double) lastOutLong));

        }
    }

    /**
     * Each category draws three charts: data uses ids 3, 4, 0; calls use 5, 6, 1; SMS uses 7, 8,
     * 2, going into chartView1, 2 and 3 in that order. The snapshot period (dayOfWeek) is passed
     * on as recID. Period types outside 0–2 draw nothing.
     */
    private void updateChartViews(int periodType, int dayOfWeek, boolean ignoreLocation )
    {

        switch (periodType)
        {

            case 0:
                drawChart(chartView1, 3, dayOfWeek, ignoreLocation);
                drawChart(chartView2, 4, dayOfWeek, ignoreLocation);
                drawChart(chartView3, 0, dayOfWeek, ignoreLocation);

                break;
            case 1:
                drawChart(chartView1, 5, dayOfWeek, ignoreLocation);
                drawChart(chartView2, 6, dayOfWeek, ignoreLocation);
                drawChart(chartView3, 1, dayOfWeek, ignoreLocation);

                break;
            case 2:
                drawChart(chartView1, 7, dayOfWeek, ignoreLocation);
                drawChart(chartView2, 8, dayOfWeek, ignoreLocation);
                drawChart(chartView3, 2, dayOfWeek, ignoreLocation);

                break;

            default:
                break;
        }

    }

    /**
     * The chart id chooses the builder: 0, 3 and 4 build a data chart, 1, 5 and 6 a call chart, 2,
     * 7 and 8 an SMS chart, and any other id falls back to a data chart. recID is used both as the
     * history key and as a builder argument.
     */
    private void drawChart(View parent, int sendID, int recID, boolean ignoreLocation)
    {
        final int CHART_SUB_CONTAINER_ID = IdRes.chartviewR;

        ViewGroup colContainer = (ViewGroup) parent.findViewById(CHART_SUB_CONTAINER_ID);
        ChartBuilder chartBuilder = new ChartBuilder(getApplicationContext());

        GraphicalView graph = null;

        // Clearing the container first means that drawing again on a later onResume replaces the
        // old graph instead of adding a second one.
        if (colContainer != null)
            colContainer.removeAllViews();

        switch (sendID)
        {

            case 0:
            case 3:
            case 4:
                graph = chartBuilder.createDataChart(sendID, recID, getDataMap(recID, ignoreLocation));
                break;
            case 1:
            case 5:
            case 6:
                final HashMap dataMap = (Monitor.getStatsStore() != null) ? MonitorData.getCallHistory(recID, ignoreLocation) : null;
                graph = chartBuilder.createCallChart(sendID, recID, dataMap);
                break;
            case 2:
            case 7:
            case 8:
                final HashMap dataMap2 = (Monitor.getStatsStore() != null) ? MonitorData.getSmsHistory(recID, ignoreLocation) : null;
                graph = chartBuilder.createSmsChart(sendID, recID, dataMap2);
                break;

            default:
                graph = chartBuilder.createDataChart(sendID, recID, getDataMap(recID, ignoreLocation));
                break;

        }

        // The labels are read from the builder after the chart has been created, so they belong to
        // the chart just built.
        String leftLabel = chartBuilder.getLeftLabel();
        String rightLabel = chartBuilder.getRightLabel();
        ((TextView) parent.findViewById(IdRes.leftlabel)).setText(leftLabel);
        ((TextView) parent.findViewById(IdRes.rightlabel)).setText(rightLabel);

        // When the builder returns null, the container is left empty after the removeAllViews
        // above.
        if (graph != null)
        {
            colContainer.addView(graph);
            colContainer.bringToFront();
        }

    }

    /**
     * Hides all three containers and deselects both buttons, then shows one container for the
     * given mode. TOTAL selects both buttons and NONE leaves everything hidden. The mode is stored
     * so that onBtnClick toggles from the current state.
     */
    private void setChartMode(ChartMode chartMode)
    {

        chartView1.setVisibility(View.GONE);
        chartView2.setVisibility(View.GONE);
        chartView3.setVisibility(View.GONE);
        chartType1Button.setSelected(false);
        chartType2Button.setSelected(false);

        switch (chartMode)
        {
            case TOTAL:
                chartView3.setVisibility(View.VISIBLE);
                chartType1Button.setSelected(true);
                chartType2Button.setSelected(true);
                break;
            case OUT:
                chartView1.setVisibility(View.VISIBLE);
                chartType1Button.setSelected(true);
                break;
            case IN:
                chartView2.setVisibility(View.VISIBLE);
                chartType2Button.setSelected(true);
                break;

            default:
                break;
        }
        this.chartMode = chartMode;
    }

    /**
     * Data-category load: picks the roaming or normal data snapshot, and its period drives both
     * the charts and the text panels.
     */
    private void loadUsageStats(boolean ignoreLocation)
    {

        final UsageStatsHolder usageStatsHolder = UsageStatsHolder.getInstance();
        final UsageSnapshot usageSnapshot;

        if (ignoreLocation)
            usageSnapshot = usageStatsHolder.getRoamingDataSnapshot();
        else
            usageSnapshot = usageStatsHolder.getDataSnapshot();

        updateChartViews(this.periodType, usageSnapshot.period, ignoreLocation);
        updatePeriodViews(this.periodType, usageSnapshot.period, ignoreLocation);
    }

    /**
     * Fills a panel from SmsCounter.getCallUsage using indices 0, 1, 3 and 4. The first row shows
     * formatDuration(array[1]) followed by array[0] in parentheses. The second row shows
     * formatDuration(array[4]) followed by array[3] in parentheses. This is done for both the
     * current and the last period.
     */
    private void bindDoubleStats(int thisPeriod, int lastPeriod, View parent, boolean ignoreLocation)
    {
        ActivityLauncher.setPeriodLabels(thisPeriod, parent);
        ActivityLauncher.setUsageTypeLabels(this.periodType, parent);

        if (ignoreLocation && thisPeriod != 2) {
            parent.findViewById(IdRes.stats_period1_layout).setVisibility(View.GONE);
        }

        if (Monitor.getInstance() != null)
        {

            int[] thisPeriodSms = SmsCounter.getCallUsage(thisPeriod, ignoreLocation);
            int thisOutSmsC = thisPeriodSms[0];
            int thisOutSmsL = thisPeriodSms[3];
            int thisInSmsC = thisPeriodSms[1];
            int thisInSmsL = thisPeriodSms[4];

            int[] lastPeriodSms = SmsCounter.getCallUsage(lastPeriod, ignoreLocation);
            int lastOutSmsC = lastPeriodSms[0];
            int lastOutSmsL = lastPeriodSms[3];
            int lastInSmsC = lastPeriodSms[1];
            int lastInSmsL = lastPeriodSms[4];

            ((TextView) parent.findViewById(IdRes.period_stats_current_value_1_value))
                    .setText(TimeFormatter.formatDuration((double) thisInSmsC) + " (" + thisOutSmsC + ")");
            ((TextView) parent.findViewById(IdRes.period_stats_last_value_1_value)).setText(TimeFormatter
                    .formatDuration((double) lastInSmsC) + " (" + lastOutSmsC + ")");
            ((TextView) parent.findViewById(IdRes.period_stats_current_value_2_value)).setText(TimeFormatter
                    .formatDuration((double) thisInSmsL) + " (" + thisOutSmsL + ")");
            ((TextView) parent.findViewById(IdRes.period_stats_last_value_2_value)).setText(TimeFormatter
                    .formatDuration((double) lastInSmsL) + " (" + lastOutSmsL + ")");
        }
    }

    /**
     * The top panel (usage_period) gets the snapshot period and its getChartId partner; for
     * example, period 1 pairs with 6. The bottom panel (usage_day) always gets the fixed pair 2
     * and 7. The binder depends on the category: volumes for 0 and for unknown types, durations
     * for 1, and plain counts for 2.
     */
    private void updatePeriodViews(int periodType, int dayOfWeek, boolean ignoreLocation)
    {
        final int thisPeriod = dayOfWeek;
        int lastPeriod;
        int lastDay;

        View thisPeriodView = findViewById(IdRes.usage_period);
        View thisDayView = findViewById(IdRes.usage_day);

        switch (periodType)
        {
            case 0:
                lastDay = dayOfWeek;
                lastPeriod = getChartId(lastDay);
                bindLongStats(thisPeriod, lastPeriod, thisPeriodView, ignoreLocation);
                // 7 is getChartId(2), so the day panel follows the same current/last pairing rule
                // as the top panel.
                bindLongStats(2, 7, thisDayView, ignoreLocation);
                break;
            case 1:
                lastDay = dayOfWeek;
                lastPeriod = getChartId(lastDay);
                bindDoubleStats(thisPeriod, lastPeriod, thisPeriodView, ignoreLocation);
                bindDoubleStats(2, 7, thisDayView, ignoreLocation);
                break;
            case 2:
                lastDay = dayOfWeek;
                lastPeriod = getChartId(lastDay);
                bindCountStats(thisPeriod, lastPeriod, thisPeriodView, ignoreLocation);
                bindCountStats(2, 7, thisDayView, ignoreLocation);
                break;
            default:
                lastDay = dayOfWeek;
                lastPeriod = getChartId(lastDay);
                bindLongStats(thisPeriod, lastPeriod, thisPeriodView, ignoreLocation);
                bindLongStats(2, 7, thisDayView, ignoreLocation);
                break;
        }
    }

    /**
     * Fills a panel with plain integer counts from SmsCounter.getSmsUsage. Index 0 goes to the
     * first row and index 1 to the second, for both the current and the last period.
     */
    private void bindCountStats(int thisPeriod, int lastPeriod, View parent, boolean ignoreLocation)
    {
        ActivityLauncher.setPeriodLabels(thisPeriod, parent);
        ActivityLauncher.setUsageTypeLabels(this.periodType, parent);

        if (ignoreLocation && thisPeriod != 2) {
            parent.findViewById(IdRes.stats_period1_layout).setVisibility(View.GONE);
        }

        if (Monitor.getInstance() != null)
        {

            int[] thisLongStats = SmsCounter.getSmsUsage(thisPeriod, ignoreLocation);
            int thisInLong = thisLongStats[0];
            int thisOutLong = thisLongStats[1];

            int[] lastLong = SmsCounter.getSmsUsage(lastPeriod, ignoreLocation);
            int lastInLong = lastLong[0];
            int lastOutLong = lastLong[1];

            ((TextView) parent.findViewById(IdRes.period_stats_current_value_1_value)).setText(Integer
                    .toString(thisInLong));
            ((TextView) parent.findViewById(IdRes.period_stats_last_value_1_value)).setText(Integer
                    .toString(lastInLong));
            ((TextView) parent.findViewById(IdRes.period_stats_current_value_2_value)).setText(Integer.toString(thisOutLong));
            ((TextView) parent.findViewById(IdRes.period_stats_last_value_2_value)).setText(Integer.toString(lastOutLong));

        }
    }

    /**
     * The two buttons act as independent toggles. Button 1 turns the OUT part on or off, button 2
     * turns the IN part on or off, and both on means TOTAL. For example, from OUT, pressing button
     * 2 gives TOTAL, and pressing button 1 after that gives IN.
     */
    public void onBtnClick(View v)
    {
        int id = v.getId();
        if (id == IdRes.usage_chart_type_1)
        {

            switch (chartMode)
            {
                case NONE:
                    setChartMode(ChartMode.OUT);
                    break;
                case OUT:
                    setChartMode(ChartMode.NONE);
                    break;
                case IN:
                    setChartMode(ChartMode.TOTAL);
                    break;
                case TOTAL:
                    setChartMode(ChartMode.IN);
                    break;

                default:
                    break;
            }

        }
        else if (id == IdRes.usage_chart_type_2)
        {
            switch (chartMode)
            {
                case NONE:
                    setChartMode(ChartMode.IN);
                    break;
                case OUT:
                    setChartMode(ChartMode.TOTAL);
                    break;
                case IN:
                    setChartMode(ChartMode.NONE);
                    break;
                case TOTAL:
                    setChartMode(ChartMode.OUT);
                    break;

                default:
                    break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The content view must be set before the findViewById calls below, or they return
        // nothing.
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_usage_stats_tm61);

        chartType1Button = (Button) findViewById(IdRes.usage_chart_type_1);
        chartType2Button = (Button) findViewById(IdRes.usage_chart_type_2);

        chartView1 = findViewById(IdRes.chartview1);
        chartView2 = findViewById(IdRes.chartview2);
        chartView3 = findViewById(IdRes.chartview3);
        
        // When the view type extra is missing, finish() is called.
        final Intent intent = getIntent();

        if (!intent.hasExtra(UsageStatsActivity.VIEW_TYPE_KEY))
            finish();
        
        if (intent.hasExtra(UsageStatsActivity.VIEW_ROAMING_KEY)) {
            roaming = intent.getBooleanExtra(UsageStatsActivity.VIEW_ROAMING_KEY, false);
        }
        
        // The default 0 only applies when the extra is absent, the same case in which finish() was
        // called above.
        viewType = intent.getIntExtra(UsageStatsActivity.VIEW_TYPE_KEY, 0);
        
        // Maps the view type group to the category, so for example view type 6 gives periodType 1
        // (calls).
        if (viewType == 0 || viewType == 3 || viewType == 4)
            periodType = 0;

        if (viewType == 1 || viewType == 5 || viewType == 6)
            periodType = 1;

        if (viewType == 2 || viewType == 7 || viewType == 8)
            periodType = 2;


        // Sets the starting chart mode from the view type's position in its group. Values outside
        // 0–8 keep the field default OUT.
        switch (viewType)
        {
            case 0:
            case 1:
            case 2:
                chartMode=ChartMode.TOTAL;
                break;
            case 3:
            case 5:
            case 7:
                chartMode=ChartMode.OUT;
            break;
            case 4:
            case 6:
            case 8:
                chartMode=ChartMode.IN;
                break;
        }
        
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshes the shared location view on every resume, before the stats are reloaded.
        DeviceLocationView.getInstance(this).refresh();
        
        int viewType = this.viewType;
        this.viewType = viewType;

        // Sets button captions for the category: mobile/wifi for data, outgoing/incoming for
        // calls, sent/received for SMS.
        switch (this.periodType)
        {
            case 0:
                chartType1Button.setText(StringIds.evnedex_usage_mobile);
                chartType2Button.setText(StringIds.evnedex_usage_wifi);
                break;
            case 1:
                chartType1Button.setText(StringIds.evnedex_usage_outgoing);
                chartType2Button.setText(StringIds.evnedex_usage_incoming);
                break;
            case 2:
                chartType1Button.setText(StringIds.evnedex_usage_sent);
                chartType2Button.setText(StringIds.evnedex_usage_received);
                break;

            default:
                break;

        }

        final int periodType = this.periodType;
        final TextView txtPeriod = (TextView) findViewById(IdRes.txtPeriod);
        String str = "";
        // Builds the title from the category, adding a roaming suffix when the roaming flag is
        // set. Unknown categories leave the title empty apart from that suffix.
        switch (periodType)
        {
            case 0:
                str = getString(StringIds.evnedex_usage_data);
                break;
            case 1:
                str = getString(StringIds.evnedex_usage_voice);
                break;
            case 2:
                str = getString(StringIds.evnedex_wizard_sms);
                break;
        }

        if (roaming)
            str += " - " + getString(StringIds.evnedex_usage_roaming);

        txtPeriod.setText(str);

        // Picks the snapshot for the view type group: data through loadUsageStats, or the call or
        // SMS snapshot, each in a roaming or normal variant. The snapshot's period drives both the
        // charts and the text panels.
        switch (viewType)
        {
            case 0:
            case 3:
            case 4:
                loadUsageStats(roaming);
                break;
            case 1:
            case 5:
            case 6:
                final UsageStatsHolder usageStatsHolder = UsageStatsHolder.getInstance();
                final UsageSnapshot usageSnapshot;

                if (roaming)
                    usageSnapshot = usageStatsHolder.getRoamingCallSnapshot();
                else
                    usageSnapshot = usageStatsHolder.getCallSnapshot();


                updateChartViews(this.periodType, usageSnapshot.period, roaming);
                updatePeriodViews(this.periodType, usageSnapshot.period, roaming);

                break;
            case 2:
            case 7:
            case 8:
                final UsageStatsHolder usageStatsHolder2 = UsageStatsHolder.getInstance();
                final UsageSnapshot usageSnapshot2;

                if (roaming)
                    usageSnapshot2 = usageStatsHolder2.getRoamingSmsSnapshot();
                else
                    usageSnapshot2 = usageStatsHolder2.getSmsSnapshot();


                updateChartViews(this.periodType, usageSnapshot2.period, roaming);
                updatePeriodViews(this.periodType, usageSnapshot2.period, roaming);

                break;
            default:
                loadUsageStats(roaming);
                break;
        }

        // Preselects a button from the view type. setChartMode below clears both buttons and then
        // reselects them from chartMode, so the final selection comes from the mode.
        switch (viewType)
        {
            case 4:
            case 6:
            case 8:
                chartType2Button.setSelected(true);
                break;
            case 3:
            case 5:
            case 7:
                chartType1Button.setSelected(true);
                break;
        }

        // Applies the stored mode after the charts are drawn, which sets both container visibility
        // and button selection.
        setChartMode(this.chartMode);

        // In roaming data view, both chart buttons and the second value row of both panels are
        // hidden. Per bindLongStats, only the first row (index 1 of the data usage arrays) stays
        // visible.
        if (roaming && this.periodType == 0) {
            
            chartType1Button.setVisibility(View.GONE);
            chartType2Button.setVisibility(View.GONE);
            
            View usageStatsPeriodView = findViewById(IdRes.usage_period);
            usageStatsPeriodView.findViewById(IdRes.period_stats_current_value_2).setVisibility(View.GONE);
            usageStatsPeriodView.findViewById(IdRes.period_stats_current_value_2_value).setVisibility(View.GONE);
            usageStatsPeriodView.findViewById(IdRes.period_stats_last_value_2).setVisibility(View.GONE);
            usageStatsPeriodView.findViewById(IdRes.period_stats_last_value_2_value).setVisibility(View.GONE);
            
            View usageStatsDayView = findViewById(IdRes.usage_day);
            usageStatsDayView.findViewById(IdRes.period_stats_current_value_2).setVisibility(View.GONE);
            usageStatsDayView.findViewById(IdRes.period_stats_current_value_2_value).setVisibility(View.GONE);
            usageStatsDayView.findViewById(IdRes.period_stats_last_value_2).setVisibility(View.GONE);
            usageStatsDayView.findViewById(IdRes.period_stats_last_value_2_value).setVisibility(View.GONE);
            
        }
        
    }
}
