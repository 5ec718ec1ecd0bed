/*
 * Shows sent and received SMS counts for a date range in a bar chart and summary labels. It reuses
 * the base usage-details fragment's chart, series arrays and totals. newInstance stores the range,
 * selection and roaming flag in the argument bundle. loadData requests daily usage from the
 * monitoring manager, and its listener turns each day into sent and received points before
 * refreshing the estimate and the chart. Counts appear as plain integers, except the main total,
 * which goes through formatCountValue, and the estimate appends the SMS unit string to the
 * projected number.
 */
package com.tm.fragments;

import android.os.Bundle;
import android.view.View;

import com.evnedex.tmplus.R;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.tm.monitoring.MonitoringManager;
import com.tm.monitoring.data.DailyUsageProvider;
import com.tm.util.Logger;
import com.tm.util.dataplan.DataUsageCalculator;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Fragment for chart view, showing the sms usage values
 */

public class UsageDetailsSmsFragment extends UsageDetailsFragment {

	/**
	 * The pattern has no decimal places and no grouping, so axis ticks show whole counts;
	 * DecimalFormat's default half-even rounding turns 12.5 into 12 and 12.7 into 13.
	 */
	private static final DecimalFormat numberFormat = new DecimalFormat("######");

	/**
	 * Creates the fragment object.
	 *
	 * @param start start date
	 * @param stop end date
	 * @param usage sent, received or both
	 * @param isRoaming roaming consumption mode
	 * @return the fragment
	 */
	public static UsageDetailsSmsFragment newInstance(long start, long stop, UsageSelection usage,
													  boolean isRoaming) {
		UsageDetailsSmsFragment fragment = new UsageDetailsSmsFragment();

		Bundle arguments = new Bundle();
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

		// Chart axis values arrive as floats, and the integer pattern keeps the tick labels free
		// of fractions.
		usageBarChart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, YAxis yAxis) {
				return numberFormat.format(value);
			}
		});
	}

	@Override
	protected final void loadData() {
		super.loadData();

		final MonitoringManager monitoringFacade = MonitoringManager.getInstance();

		// When no monitoring manager exists, loading stops after super.loadData and no daily-usage
		// request is made.
		if (monitoringFacade == null) {
			return;
		}

		// An IllegalArgumentException from requestDailyUsage is logged as a warning, and the chart
		// shows the invalid-data text instead.
		try {
			historyTask = monitoringFacade.requestDailyUsage(new DailyUsageProvider.UsageListener() {
				@Override
				public void onStart() {
					onRequestStarted();
				}

				@Override
				public void onComplete(List<DailyUsageProvider.DayUsage> data) {
					// A null or empty result marks the request finished and returns without
					// touching the chart.
					if (data == null || data.isEmpty()) {
						onRequestFinished();
						return;
					}

					// The chart arrays and totals must be filled before updateEstimate and
					// updateChart run; onRequestFinished comes last in both the empty and the
					// filled path.
					fillChartData(data, roaming);
					updateEstimate();
					updateChart();
					onRequestFinished();
				}

			}, getStartDate(), getEndDate());
		} catch (IllegalArgumentException e) {
			Logger.logWarning(UsageDetailsSmsFragment.class.getSimpleName(), e.getMessage());

			if (usageBarChart != null) {
				usageBarChart.setNoDataText(getString(R.string.usage_details_invalid_chart_data));
			}
		}
	}

	@Override
	protected final void showValues(long primary, long secondary) {
		super.showValues(primary, secondary);

		mPrimaryButton.setText(getString(R.string.usage_details_sent));
		mSecondaryButton.setText(getString(R.string.usage_details_received));

		long valuePrimary;
		long valueSecondary;
		long valueTotal;

		// With BOTH, 5 sent and 3 received give a total of 8; any other selection than FIRST,
		// SECOND or BOTH, including NONE, falls through to all zeros.
		if (usageSelection == UsageSelection.FIRST) {
			valuePrimary = primary;
			valueSecondary = 0;
			valueTotal = primary;
		} else if (usageSelection == UsageSelection.SECOND) {
			valuePrimary = 0;
			valueSecondary = secondary;
			valueTotal = secondary;
		} else if (usageSelection == UsageSelection.BOTH) {
			valuePrimary = primary;
			valueSecondary = secondary;
			valueTotal = valuePrimary + valueSecondary;
		} else {
			valuePrimary = 0;
			valueSecondary = 0;
			valueTotal = 0;
		}

		// Only the total goes through formatCountValue; the two side labels are raw decimal
		// numbers from Long.toString.
		mTvValue.setText(formatCountValue(valueTotal));
		primaryLabel.setText(Long.toString(valuePrimary));
		secondaryLabel.setText(Long.toString(valueSecondary));
	}

	@Override
	protected final void showTotals(UsageTotals totals) {
		primaryLabel.setText(Long.toString(totals.getPrimary()));
		secondaryLabel.setText(Long.toString(totals.getSecondary()));
		mTvValue.setText(formatCountValue(totals.getTotal()));
		applyTotals(totals);
	}

	/**
	 * Fills the chart with data.
	 * @param dayUsage the day usage item list
	 * @param isRoaming whether the roaming counts are used
	 */
	private void fillChartData(List<DailyUsageProvider.DayUsage> dayUsage, boolean isRoaming) {
		// One [first time, count] pair per day, indexed like the input list, so the sent and
		// received series line up.
		primaryData = new long[dayUsage.size()][2];
		secondaryData = new long[dayUsage.size()][2];

		for (int i = 0; i < dayUsage.size(); i++) {
			DailyUsageProvider.DayUsage entry = dayUsage.get(i);
			// isRoaming picks the roaming or the non-roaming count for both sent and received from
			// the same entry.
			long sent = isRoaming ? entry.getSent().getRoaming() : entry.getSent().getNonRoaming();

			// Fill the data array for sent messages
			primaryData[i][0] = entry.getFirstTime();
			primaryData[i][1] = sent;
			// Sent counts of 2, 7 and 4 leave primaryMax at 7 and add 13 to primaryTotal.
			primaryMax = Math.max(primaryMax, sent);
			primaryTotal += sent;

			long received = isRoaming ? entry.getReceived().getRoaming() : entry
					.getReceived().getNonRoaming();

			// Fill the data array for received messages
			secondaryData[i][0] = entry.getFirstTime();
			secondaryData[i][1] = received;
			secondaryMax = Math.max(secondaryMax, received);
		    secondaryTotal += received;
			// Track the largest combined value of sent and received
			combinedMax = Math.max(combinedMax, primaryData[i][1] + secondaryData[i][1]);
		}
	}

	@Override
	protected void updateEstimate() {
		super.updateEstimate();

		// The projection is printed as a bare number followed by a space and the localized SMS
		// unit string.
		if (currentUsage != null) {
			mLtvUsageEstimated
					.setText(DataUsageCalculator.projectUsage(currentUsage) + " " + getString(R.string
							.usage_sms));
		}
	}

	@Override
	protected String getUsageTitle() {
		return getString(R.string.wizard_sms);
	}

}
