/*
 * Shows mobile and wifi data volumes for a date range in a bar chart and summary labels. It builds
 * on a base usage-details fragment that holds the chart, the series arrays and the running maxima
 * and totals. newInstance packs the range, selection and roaming flag into the argument bundle.
 * loadData asks the monitoring manager for a traffic history, and its listener turns the entries
 * into two time-indexed series before refreshing the estimate and the chart. showValues and
 * showTotals render byte amounts through formatDataValue, and the estimate line shows a projected
 * figure formatted as bytes.
 */
package com.tm.fragments;

import android.os.Bundle;
import android.view.View;

import com.evnedex.tmplus.R;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.tm.monitoring.MonitoringManager;
import com.tm.traffic2.TrafficCounters;
import com.tm.traffic2.TrafficRequestFactory;
import com.tm.util.Logger;
import com.tm.util.TrafficFormat;
import com.tm.util.dataplan.DataUsageCalculator;

import java.util.List;

/**
 * Fragment for chart view, showing the data usage values
 */

public class UsageDetailsDataFragment extends UsageDetailsFragment {

	/**
	 * Creates the fragment object.
	 *
	 * @param start start date
	 * @param stop end date
	 * @param usage mobile or wifi
	 * @param isRoaming roaming consumption mode
	 * @return the fragment
	 */
	public static UsageDetailsDataFragment newInstance(long start, long stop, UsageSelection usage, boolean isRoaming) {
		UsageDetailsDataFragment fragment = new UsageDetailsDataFragment();

		Bundle arguments = new Bundle();
		// The same literal keys appear in the SMS fragment's factory, so both fragments share one
		// argument layout.
		arguments.putBoolean("UsageDetailsFragment.IS_ROAMING_KEY", isRoaming);
		arguments.putSerializable("UsageDetailsFragment.USAGE_SELECTION_KEY", usage);
		arguments.putLong("UsageDetailsFragment.START_DATE_KEY", start);
		arguments.putLong("UsageDetailsFragment.END_DATE_KEY", stop);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Left-axis ticks go through formatDataValue, so the axis and the summary labels share one
		// byte format.
		usageBarChart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, YAxis yAxis) {
				return formatDataValue(value);
			}
		});
	}

	@Override
	protected final void loadData() {
		super.loadData();

		final MonitoringManager monitoringFacade = MonitoringManager.getInstance();

		// Without a monitoring manager instance no request is made, and the chart stays as
		// super.loadData left it.
		if (monitoringFacade == null) {
			return;
		}

		// If requestHistory rejects its arguments with IllegalArgumentException, a warning is
		// logged and the chart's no-data text becomes an invalid-data message instead of the
		// exception escaping.
		try {
			// The returned task is kept in the shared historyTask field, and the listener brackets
			// its work with onRequestStarted and onRequestFinished.
			historyTask = monitoringFacade.requestHistory(new TrafficRequestFactory.HistoryListener() {
				@Override
				public void onStart() {
					onRequestStarted();
				}

				@Override
				public void onResult(List<TrafficRequestFactory.TrafficHistoryEntry> data) {
					// A null or empty result marks the request finished and returns without
					// touching the chart.
					if (data == null || data.isEmpty()) {
						onRequestFinished();
						return;
					}

					// The series and totals are filled first so that the estimate and the chart
					// redraw see the new data, and only then is the request marked finished.
					fillChartData(data, roaming);
					updateEstimate();
					updateChart();
					onRequestFinished();
				}

			}, getStartDate(), getEndDate());
		} catch (IllegalArgumentException e) {
			Logger.logWarning(UsageDetailsDataFragment.class.getSimpleName(), e.getMessage());

			if (usageBarChart != null) {
				usageBarChart.setNoDataText(getString(R.string.usage_details_invalid_chart_data));
			}
		}
	}

	@Override
	protected final void showValues(long value1, long value2) {
		super.showValues(value1, value2);

		mPrimaryButton.setText(getString(R.string.usage_details_mobile));
		mSecondaryButton.setText(getString(R.string.usage_details_wifi));

		// Values are widened to double because formatDataValue takes a double; with BOTH, value1 =
		// 300 and value2 = 200 give a total of 500 while each label keeps its own part.
		double valuePrimary;
		double valueSecondary;
		double valueTotal;

		// FIRST and SECOND zero the unselected side and use the selected side as the total; NONE
		// shows zero in all three labels.
		if (usageSelection == UsageSelection.FIRST) {
			valuePrimary = value1;
			valueSecondary = 0d;
			valueTotal = valuePrimary;
		} else if (usageSelection == UsageSelection.SECOND) {
			valuePrimary = 0d;
			valueSecondary = value2;
			valueTotal = valueSecondary;
		} else if (usageSelection == UsageSelection.BOTH) {
			valuePrimary = value1;
			valueSecondary = value2;
			valueTotal = valuePrimary + valueSecondary;
		} else if (usageSelection == UsageSelection.NONE) {
			valuePrimary = 0d;
			valueSecondary = 0d;
			valueTotal = 0d;
		} else {
			valuePrimary = value1;
			valueSecondary = value2;
			valueTotal = 0d;
		}

		mTvValue.setText(formatDataValue(valueTotal));
		primaryLabel.setText(formatDataValue(valuePrimary));
		secondaryLabel.setText(formatDataValue(valueSecondary));
	}

	@Override
	protected final void showTotals(UsageTotals totals) {
		primaryLabel.setText(formatDataValue((double) totals.getPrimary()));
		secondaryLabel.setText(formatDataValue((double) totals.getSecondary()));
		mTvValue.setText(formatDataValue((double) totals.getTotal()));
		applyTotals(totals);
	}

	/**
	 * Fills the chart with data.
	 * @param chartData entries
	 * @param isRoaming whether the mobile values are taken from the roaming counters
	 */
	private void fillChartData(List<TrafficRequestFactory.TrafficHistoryEntry> chartData,
							   boolean isRoaming) {
		// Each array holds one [start time, value] pair per entry, in list order, so both series
		// share the same x positions.
		primaryData = new long[chartData.size()][2];
		secondaryData = new long[chartData.size()][2];

		for (int i = 0; i < chartData.size(); i++) {
			TrafficRequestFactory.TrafficHistoryEntry entry = chartData.get(i);
			// The roaming flag chooses which counter set the mobile series reads, and the mobile
			// value is the sum of received background and foreground bytes.
			TrafficCounters mobileCounters = isRoaming ? entry.getRoaming() : entry.getNonRoaming();
			long mobileTotal = mobileCounters.rxBackground + mobileCounters.rxForeground;
			// Fill the data array for mobile
			primaryData[i][0] = entry.getStart();
			primaryData[i][1] = mobileTotal;
			// Each entry raises the mobile maximum if it is larger and adds to the mobile total;
			// for example, values 40, 90 and 10 leave a maximum of 90 and add 140.
			primaryMax = Math.max(primaryMax, mobileTotal);
			primaryTotal += mobileTotal;
			TrafficCounters wifiCounters = entry.getNonRoaming();
			long wifiTotal = wifiCounters.txForeground + wifiCounters.txBackground;
			// Fill the data array for wifi
			secondaryData[i][0] = entry.getStart();
			secondaryData[i][1] = wifiTotal;
			secondaryMax = Math.max(secondaryMax, wifiTotal);
		    secondaryTotal += wifiTotal;
			// Track the largest combined value of mobile and wifi
			combinedMax = Math.max(combinedMax, primaryData[i][1] + secondaryData[i][1]);
		}
	}

	@Override
	protected void updateEstimate() {
		super.updateEstimate();

		// The projection is written only once currentUsage is set; otherwise the estimate text is
		// left as it was.
		if (currentUsage != null) {
			mLtvUsageEstimated
					.setText(TrafficFormat.formatBytes(getContext(),
							DataUsageCalculator.projectUsage(currentUsage), 1));
		}
	}

	@Override
	protected String getUsageTitle() {
		return getString(R.string.wizard_data);
	}

}
