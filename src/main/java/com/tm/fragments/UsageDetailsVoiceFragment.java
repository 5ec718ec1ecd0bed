package com.tm.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.evnedex.tmplus.R;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.tm.monitoring.MonitoringManager;
import com.tm.monitoring.calls.billing.CallAggregator;
import com.tm.monitoring.calls.billing.CallBilling;
import com.tm.util.Logger;
import com.tm.util.TimeFormat;
import com.tm.util.dataplan.DataUsageCalculator;

import java.util.List;

/**
 * Fragment for chart view, showing the voice usage values
 */

public class UsageDetailsVoiceFragment extends UsageDetailsFragment {
	/**
	 * The billing increment keys are used only by this fragment, next to the shared usage keys.
	 */
	private static final String FIRST_BILLING_INCREMENT_KEY = "UsageDetailsVoiceFragment" +
			".BILLING_INCREMENT_FIRST_KEY";
	private static final String SECOND_BILLING_INCREMENT_KEY = "UsageDetailsVoiceFragment" +
			".BILLING_INCREMENT_SECOND_KEY";

	/**
	 * Creates the fragment object.
	 *
	 * @param start the start date
	 * @param stop the stop date
	 * @param usage outgoing or incoming
	 * @param isRoaming roaming consumption mode
	 * @param billingIncrement the first billing increment
	 * @param secondBillingIncrement the second billing increment
	 * @return the fragment
	 */
	public static UsageDetailsVoiceFragment newInstance(long start, long stop, UsageSelection usage,
														boolean isRoaming, int billingIncrement,
														int secondBillingIncrement) {
		UsageDetailsVoiceFragment fragment = new UsageDetailsVoiceFragment();

		Bundle arguments = new Bundle();
		arguments.putBoolean("UsageDetailsFragment.IS_ROAMING_KEY", isRoaming);
		arguments.putSerializable("UsageDetailsFragment.USAGE_SELECTION_KEY", usage);
		arguments.putLong("UsageDetailsFragment.START_DATE_KEY", start);
		arguments.putLong("UsageDetailsFragment.END_DATE_KEY", stop);
		// The increments are read back by getFirstBillingIncrement and getSecondBillingIncrement,
		// with 0 as the default.
		arguments.putInt(FIRST_BILLING_INCREMENT_KEY, billingIncrement);
		arguments.putInt(SECOND_BILLING_INCREMENT_KEY, secondBillingIncrement);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		usageBarChart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, YAxis yAxis) {
				// The cast truncates toward zero, so 59.9 is formatted as 59.
				return formatDurationValue((long) value);
			}
		});
	}

	@Override
	protected final void loadData() {
		super.loadData();

		final MonitoringManager monitoringFacade = MonitoringManager.getInstance();

		// Without a monitoring facade nothing is requested and the chart stays as it is.
		if (monitoringFacade == null) {
			return;
		}

		try {
			// A new billing config is built from the arguments each time data is loaded.
			historyTask = monitoringFacade.requestCalls(new CallAggregator.CallListener() {
				@Override
				public void onStart() {
					onRequestStarted();
				}

				@Override
				public void onResult(List<CallAggregator.CallRecord> data) {
					// A null or empty result marks the request finished and returns without
					// touching the chart.
					if (data == null || data.isEmpty()) {
						onRequestFinished();
						return;
					}

					// The arrays are filled before the estimate and chart are refreshed, and the
					// request is marked finished last.
					fillChartData(data, roaming);
					updateEstimate();
					updateChart();
					onRequestFinished();
				}

			}, getStartDate(), getEndDate(), createBillingConfig());
		} catch (IllegalArgumentException e) {
			// Reached when the request call itself throws; historyTask keeps its previous value
			// and the chart shows the invalid-data text.
			Logger.logWarning(UsageDetailsVoiceFragment.class.getSimpleName(), e.getMessage());

			if (usageBarChart != null) {
				usageBarChart.setNoDataText(getString(R.string.usage_details_invalid_chart_data));
			}
		}
	}

	@Override
	protected final void showValues(long primary, long secondary) {
		super.showValues(primary, secondary);

		mPrimaryButton.setText(getString(R.string.usage_details_outgoing));
		mSecondaryButton.setText(getString(R.string.usage_details_incoming));

		long valuePrimary;
		long valueSecondary;
		long valueTotal;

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

		// The total and both side labels all go through the duration formatter.
		mTvValue.setText(formatDurationValue(valueTotal));
		primaryLabel.setText(formatDurationValue(valuePrimary));
		secondaryLabel.setText(formatDurationValue(valueSecondary));
	}

	@Override
	protected final void showTotals(UsageTotals totals) {
		primaryLabel.setText(formatDurationValue(totals.getPrimary()));
		secondaryLabel.setText(formatDurationValue(totals.getSecondary()));
		mTvValue.setText(formatDurationValue(totals.getTotal()));
		applyTotals(totals);
	}

	/**
	 * Fills the chart with data.
	 * @param callRecords the call record list
	 * @param isRoaming whether the roaming durations are used
	 */
	protected void fillChartData(List<CallAggregator.CallRecord> callRecords, boolean isRoaming) {
		// Create a data array, containing all call records with their respective date
		primaryData = new long[callRecords.size()][2];
		// One row per call record, holding the record start time and its duration.
		secondaryData = new long[callRecords.size()][2];

		for (int i = 0; i < callRecords.size(); i++) {
			CallAggregator.CallRecord record = callRecords.get(i);
			// The same roaming flag chooses the duration for both outgoing and incoming calls.
			long outgoing = isRoaming ? record.getOutgoing().getRoaming() : record.getOutgoing().getNonRoaming();

			// Fill the data array for outgoing
			primaryData[i][0] = record.getStart();
			primaryData[i][1] = outgoing;
			primaryMax = Math.max(primaryMax, outgoing);
			// Totals and maxima are only added to here, so they must be zero before each fill or
			// an earlier load's values stack up.
			primaryTotal += outgoing;

			long incoming = isRoaming ? record.getIncoming().getRoaming() : record.getIncoming().getNonRoaming();

			// Fill the data array for incoming
			secondaryData[i][0] = record.getStart();
			secondaryData[i][1] = incoming;
			secondaryMax = Math.max(secondaryMax, incoming);
		    secondaryTotal += incoming;
			// Track the largest combined value of outgoing and incoming
			combinedMax = Math.max(combinedMax, primaryData[i][1] + secondaryData[i][1]);
		}
	}

	/**
	 * Creates a new "call billing" instance, containing info about the billing plan.
	 * @return a call billing runtime config
	 */
	@NonNull
	protected final CallBilling createBillingConfig() {
		// Each call returns a new config object holding the two increments read from the
		// arguments.
		CallBilling config = new CallBilling();
		config.setFirstIncrement(getFirstBillingIncrement());
		config.setSecondIncrement(getSecondBillingIncrement());
		return config;
	}

	/**
	 * Returns the first billing increment from the arguments, 0 if there are none.
	 */
	protected final int getFirstBillingIncrement() {
		// Arguments are null when the fragment was not built through newInstance, and a missing
		// key also yields 0.
		if (getArguments() != null) {
			return getArguments().getInt(FIRST_BILLING_INCREMENT_KEY, 0);
		}

		return 0;
	}

	/**
	 * Returns the second billing increment from the arguments, 0 if there are none.
	 */
	protected final int getSecondBillingIncrement() {
		if (getArguments() != null) {
			return getArguments().getInt(SECOND_BILLING_INCREMENT_KEY, 0);
		}

		return 0;
	}

	@Override
	protected void updateEstimate() {
		super.updateEstimate();

		if (currentUsage != null) {
			// Shows the projected value as hours and minutes, followed by the short hour unit.
			mLtvUsageEstimated
					.setText(TimeFormat
							.formatHoursMinutes(DataUsageCalculator.projectUsage(currentUsage)) + " " +
							getString(R.string.incident_short_hour));
		}
	}

	@Override
	protected String getUsageTitle() {
		return getString(R.string.wizard_voice);
	}

}
