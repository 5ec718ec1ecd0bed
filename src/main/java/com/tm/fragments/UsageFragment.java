/*
 * Shows billing-cycle usage for mobile data, calls and SMS, using either the home or the roaming
 * plans as chosen by a boolean argument. onResume starts loadData, which reloads the plans from
 * DataPlanManager, starts asynchronous history, call and daily-usage requests through
 * MonitoringManager, and redraws the cycle bar and the location text. The request callbacks
 * aggregate their lists and write progress and summary text into UsageElement views. onPause
 * cancels the pending requests and any delayed refresh. The click handlers open detail, settings
 * or setup screens, passing the plan's billing window as extras.
 */
package com.tm.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.evnedex.tmplus.R;
import com.tm.PreferenceStore;
import com.tm.activities.SettingsActivity;
import com.tm.activities.SetupWizardActivity;
import com.tm.activities.UsageDetailsActivity;
import com.tm.limit.CallLimit;
import com.tm.limit.DataLimit;
import com.tm.limit.Limit;
import com.tm.limit.SmsLimit;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitoringManager;
import com.tm.monitoring.calls.billing.CallAggregator;
import com.tm.monitoring.calls.billing.CallAggregator.CallRecord;
import com.tm.monitoring.calls.billing.CallBilling;
import com.tm.monitoring.data.DailyUsageProvider;
import com.tm.monitoring.data.DailyUsageProvider.DayUsage;
import com.tm.monitoring.data.DailyUsageProvider.UsageListener;
import com.tm.traffic2.TrafficRequestFactory;
import com.tm.traffic2.TrafficRequestFactory.TrafficHistoryEntry;
import com.tm.util.Logger;
import com.tm.util.TimeFormat;
import com.tm.util.TrafficFormat;
import com.tm.util.dataplan.DataPlanManager;
import com.tm.view.BillingCycleView;
import com.tm.view.UsageElement;
import com.ixvoza.netperform.data.DataRequest;

import java.util.List;

public class UsageFragment extends Fragment implements Titled
{

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.billingcycle)
	BillingCycleView billingCycleView;

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.tv_cycle_days)
	TextView mTvCycleDays;

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.usage_location_out)
	UsageElement nonRoaming;

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.usage_location_home)
	UsageElement homeUsage;

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.usage_location_work)
	UsageElement workUsage;

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.usage_data_mobile)
	UsageElement mobileDataUsage;

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.usage_data_wifi)
	UsageElement wifiDataUsage;

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.usage_calls_in)
	UsageElement callInUsage;

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.usage_calls_out)
	UsageElement callOutUsage;

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.usage_sms)
	UsageElement smsUsage;

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.locationHeader)
	View locationHeader;

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.locationHeaderDivider)
	View locationHeaderDivider;

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.current_location)
	TextView currentLocation;

	@SuppressWarnings("WeakerAccess")
	@BindView(R.id.lastSpace)
	Space lastSpace;

	private final static String TITLE_KEY = "UsageFragment.TITLE_KEY";
	private final static String IS_ROAMING_KEY = "UsageFragment.IS_ROAMING_KEY";

	/**
	 * Plans chosen by loadBillingCycles for the current roaming mode. Any of them may be null, and
	 * loadData stops early when billingCycle is null.
	 */
	private DataLimit billingCycle;
	private CallLimit voiceCycle;
	private SmsLimit smsCycle;
	/**
	 * Handles of the last requests started by loadData, kept so onPause can cancel them.
	 */
	private DataRequest dataRequest, smsRequest, voiceRequest;
	private Unbinder unbinder;

	/**
	 * Bound to the looper of the thread that constructs the fragment. refreshTask reruns loadData
	 * when onResume posts it with a delay.
	 */
	private Handler handler = new Handler();
	private Runnable refreshTask = new Runnable()
	{
		@Override
		public void run()
		{
			loadData();
		}
	};

	/**
	 * Both values go into the arguments bundle, so they survive fragment re-creation and are read
	 * back by readTitle and isRoaming.
	 */
	public static UsageFragment newInstance(String title, boolean isRoaming)
	{
		UsageFragment fragment = new UsageFragment();
		Bundle args = new Bundle();
		args.putString(TITLE_KEY, title);
		args.putBoolean(IS_ROAMING_KEY, isRoaming);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		//@formatter:off
		final View fragmentView = inflater.inflate(R.layout.fragment_usage, container, false);
		//@formatter:on
		unbinder = ButterKnife.bind(this, fragmentView);
		return fragmentView;
	}

	@Override
	public void onViewCreated(final View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		// In roaming mode the location breakdown, the Wi-Fi row, the setup-wizard icon and the
		// trailing space are hidden. The incoming-calls row and its divider are shown instead.
		if (isRoaming())
		{
			// The layout must contain a TextView with this id, or setText fails here.
			TextView title = (TextView) v.findViewById(R.id.text);
			title.setText(R.string.usage_billing_cycle_roaming);
			//@formatter:off
			locationHeaderDivider.setVisibility(View.GONE);
			locationHeader.setVisibility(View.GONE);
			nonRoaming.setVisibility(View.GONE);
			homeUsage.setVisibility(View.GONE);
			workUsage.setVisibility(View.GONE);
			lastSpace.setVisibility(View.GONE);
			callInUsage.setVisibility(View.VISIBLE);
			v.findViewById(R.id.call_divider_in).setVisibility(View.VISIBLE);
			wifiDataUsage.setVisibility(View.GONE);
			v.findViewById(R.id.data_divider).setVisibility(View.GONE);
			v.findViewById(R.id.iv_wizard).setVisibility(View.GONE);
			//@formatter:on
		}
    
		// With voice service the outgoing-call row, the SMS row, the call header and the dividers
		// are shown. Without it the whole voice block is hidden and a promotion may take its
		// place.
		if(hasVoiceService()){
			callOutUsage.setVisibility(View.VISIBLE);
			smsUsage.setVisibility(View.VISIBLE);
			v.findViewById(R.id.call_header).setVisibility(View.VISIBLE);
			v.findViewById(R.id.call_divider).setVisibility(View.VISIBLE);
			v.findViewById(R.id.call_divider_2).setVisibility(View.VISIBLE);
		}else{
			View wrapperVoiceTmplus = v.findViewById(R.id.wrapper_voice_tmplus);
			wrapperVoiceTmplus.setVisibility(View.GONE);
			
			// The promotion appears only while the ads preference is set. Tapping either button
			// clears that preference, so the promotion stays hidden on later views.
			if(!hasVoiceService() && PreferenceStore.getShowTmplusAds()){
				final View promoWrapper = v.findViewById(R.id.wrapper_tmplus_promo);
				promoWrapper.setVisibility(View.VISIBLE);
				
				View btnDownload = v.findViewById(R.id.btn_tmplus_promo);
				btnDownload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the store app's listing first and falls back to the web listing
						// when no activity handles the market scheme.
						try {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.evnedex.tmplus")));
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=com.evnedex.tmplus")));
						}
						PreferenceStore.setShowTmplusAds(false);
					}
				});
				
				View btnHide = v.findViewById(R.id.btn_tmplus_promo_hide);
				btnHide.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PreferenceStore.setShowTmplusAds(false);
						promoWrapper.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	
	private boolean hasVoiceService() {
		return CoreMediator.getClientConfig().isVoiceEnabled();
	}

	/**
	 * Indexes the string array by the location enum's ordinal, so the array must list one label
	 * per enum constant in declaration order.
	 */
	private void updateLocation()
	{
		final String[] locationTypeStrings = getResources().getStringArray(R.array.usage_location_type);
		currentLocation.setText(String.format(getString(R.string.usage_location_data_state),
				locationTypeStrings[MonitoringManager.getInstance().getLocation().ordinal()]));
	}

	/**
	 * Draws the elapsed share of the cycle and the time left. Example: from = day 0, to = day 30,
	 * now = day 12 gives progress round(12/30*100) = 40, and the marker shows the 18 days of
	 * remaining millis. Before the cycle starts, the negative progress is clamped to 0. After it
	 * ends, the bar is full and the marker is empty. A zero-length cycle leaves progress at 0.
	 */
	private void updateBillingCycle(long from, long to, int roundTo)
	{
		// Returns quietly once unbind has cleared the view field.
		if(billingCycleView == null)
		{
			return;
		}

		long remainingCycleMillis = to - System.currentTimeMillis();
		float billingCycleSpan = to - from;
		float priorCycleSpan = System.currentTimeMillis() - from;
		int progress = 0;
		if(billingCycleSpan > 0)
		{
			progress = Math.round((priorCycleSpan / billingCycleSpan) * 100);
		}
		if(progress < 0)
		{
			progress = 0;
		}

		if(remainingCycleMillis < 0)
		{
			billingCycleView.setMarkerText("");
			billingCycleView.setProgress(100);
		}
		else
		{
			billingCycleView.setProgress(progress);
			billingCycleView.setMarkerText(TimeFormat.formatWithPattern(remainingCycleMillis, "DD"));
		}
		billingCycleView.setLabelLeft(TimeFormat.formatDateOrWeekday(getContext(), from, roundTo));
		billingCycleView.setLabelRight(TimeFormat.formatDateOrWeekday(getContext(), to, roundTo));
	}

	/**
	 * When the plan manager reports that it has been initialized, the flag is consumed and the
	 * reload is delayed by one second. Otherwise the data loads straight away.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		final DataPlanManager manager = DataPlanManager.getInstance();
		if(manager.isInitialized())
		{
			manager.setInitialized(false);
			if(handler != null)
			{
				handler.postDelayed(refreshTask, 1000);
			}
		}
		else
		{
			loadData();
		}
	}

	/**
	 * Reloads the plans, then requests all usage for the data plan's window; the call and SMS
	 * requests also use that window, not their own plans' windows. With no voice plan, calls are
	 * counted with a newly constructed CallBilling.
	 */
	void loadData() {

		loadBillingCycles();

		MonitoringManager monitoringManager = MonitoringManager.getInstance();
		if (monitoringManager == null || billingCycle == null) {
			return;
		}

		final long from = billingCycle.getStartTime();
		final long to = billingCycle.getEndTime();
		final CallBilling callLimit = new CallBilling();
		final CallBilling callBilling = voiceCycle != null ? voiceCycle.getCounter() : callLimit;

		if (mTvCycleDays != null) {
			mTvCycleDays.setText(Integer.toString(billingCycle.getDurationDays()));
		}

		// An IllegalArgumentException from any request is only logged. Requests after the failing
		// one are not started, but the cycle bar and the location are still refreshed below.
		try {
			dataRequest = monitoringManager.requestHistory(new TrafficRequestFactory.HistoryListener() {
				@Override
				public void onResult(final List<TrafficHistoryEntry> result) {
					updateDataUsage(result);
				}

				@Override
				public void onStart() {

				}
			}, from, to);
			// Without voice service, the voice and SMS requests are skipped, so those rows are not
			// updated.
			if (hasVoiceService()) {

				voiceRequest = monitoringManager.requestCalls(new CallAggregator.CallListener() {
					@Override
					public void onResult(final List<CallRecord> result) {
						updateVoiceUsage(result);
					}

					@Override
					public void onStart() {

					}
				}, from, to, callBilling);

				smsRequest = monitoringManager.requestDailyUsage(new UsageListener() {
					@Override
					public void onComplete(final List<DayUsage> result) {
						updateSmsUsage(result);
					}

					@Override
					public void onStart() {

					}
				}, from, to);
			}

		} catch (IllegalArgumentException e) {
			Logger.error(UsageFragment.class.getSimpleName(), e.getMessage());
		}
		updateBillingCycle(billingCycle.getStartTime(), billingCycle.getEndTime(),
				billingCycle.getDurationDays());
		updateLocation();
	}

	/**
	 * Cancels the outstanding requests through their handles and removes any pending delayed
	 * reload; onResume starts fresh ones.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if(dataRequest != null)
		{
			dataRequest.cancelRequest();
		}
		if(smsRequest != null)
		{
			smsRequest.cancelRequest();
		}
		if(voiceRequest != null)
		{
			voiceRequest.cancelRequest();
		}
		if(handler != null)
		{
			handler.removeCallbacks(refreshTask);
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		unbinder.unbind();
	}

	/**
	 * The outgoing and the incoming call details both receive the voice plan's billing window.
	 */
	@OnClick(R.id.usage_calls_out)
	public void showVoiceDetails()
	{
		Intent intent = new Intent(getActivity(), UsageDetailsActivity.class);
		intent.putExtra("VIEW_TYPE_KEY", UsageDetailsActivity.VIEW_TYPE_VOICE_OUT);
		intent.putExtra("VIEW_ROAMING_KEY", isRoaming());
		putBillingExtras(intent, voiceCycle);
		startActivity(intent);
	}
	
	@OnClick(R.id.usage_calls_in)
	public void showVoiceInDetails() {
		Intent intent = new Intent(getActivity(), UsageDetailsActivity.class);
		intent.putExtra(
				"VIEW_TYPE_KEY",
				UsageDetailsActivity.VIEW_TYPE_VOICE_IN);
		intent.putExtra(
				"VIEW_ROAMING_KEY",
				isRoaming());
		putBillingExtras(intent, voiceCycle);
		startActivity(intent);
	}

	@OnClick(R.id.usage_sms)
	public void showSmsDetails()
	{
		Intent intent = new Intent(getActivity(), UsageDetailsActivity.class);
		intent.putExtra("VIEW_ROAMING_KEY", isRoaming());
		intent.putExtra("VIEW_TYPE_KEY", UsageDetailsActivity.VIEW_TYPE_SMS);
		putBillingExtras(intent, smsCycle);
		startActivity(intent);
	}

	@OnClick(R.id.usage_data_wifi)
	public void showWifiDetails()
	{
		Intent intent = new Intent(getActivity(), UsageDetailsActivity.class);
		intent.putExtra("VIEW_ROAMING_KEY", isRoaming());
		intent.putExtra("VIEW_TYPE_KEY", UsageDetailsActivity.VIEW_TYPE_DATA_WIFI);
		putBillingExtras(intent, billingCycle);
		startActivity(intent);
	}

	@OnClick(R.id.usage_data_mobile)
	public void showDataMobileDetails()
	{
		Intent intent = new Intent(getActivity(), UsageDetailsActivity.class);
		intent.putExtra("VIEW_ROAMING_KEY", isRoaming());
		intent.putExtra("VIEW_TYPE_KEY", UsageDetailsActivity.VIEW_TYPE_DATA_MOBILE);
		putBillingExtras(intent, billingCycle);
		startActivity(intent);
	}

	/**
	 * Copies the plan's window, its length in days and its period ordinal into the intent. With a
	 * null plan nothing is added, so the details screen opens without billing extras. Voice plans
	 * also pass both billing increments of their counter; the cast relies on a VOICE type meaning
	 * the object is a CallLimit.
	 */
	private void putBillingExtras(Intent intent, Limit limit)
	{
		if(intent == null || limit == null)
		{
			return;
		}
		intent.putExtra("UsageDetailsActivity.BILLING_START_TIMESTAMP_KEY", limit.getStartTime());
		intent.putExtra("UsageDetailsActivity.BILLING_END_TIMESTAMP_KEY", limit.getEndTime());
		intent.putExtra("UsageDetailsActivity.BILLING_CYCLE_DAYS_KEY", limit.getDurationDays());
		intent.putExtra("UsageDetailsActivity.BILLING_CYCLE_TYPE_KEY", limit.getPeriod().ordinal());
		if(limit.getType() == Limit.LimitType.VOICE)
		{
			CallLimit callLimit = (CallLimit) limit;
			intent.putExtra("UsageDetailsVoiceFragment.BILLING_INCREMENT_FIRST_KEY",
					callLimit.getCounter().getFirstIncrement());
			intent.putExtra("UsageDetailsVoiceFragment.BILLING_INCREMENT_SECOND_KEY",
					callLimit.getCounter().getSecondIncrement());
		}
	}

	/**
	 * Setup opens only from the home-plan page; taps in roaming mode do nothing.
	 */
	@OnClick(R.id.header_billing_cycle)
	public void showSetupWizard()
	{
		if(!isRoaming())
		{
			startActivity(SetupWizardActivity.createIntent(getActivity()));
		}
	}

	@Override
	public String getTitle()
	{
		return readTitle();
	}

	private String readTitle()
	{
		String title = "";
		if(getArguments() != null)
		{
			title = getArguments().getString(TITLE_KEY);
		}
		return title;
	}

	/**
	 * False when no arguments bundle is set, so a fragment built without newInstance shows home
	 * usage.
	 */
	private boolean isRoaming()
	{
		return getArguments() != null && getArguments().getBoolean(IS_ROAMING_KEY);
	}

	/**
	 * Reloads the manager before reading from it, so each loadData sees the current plan settings.
	 * Roaming mode picks the three roaming plans; otherwise the mobile ones are used.
	 */
	private void loadBillingCycles()
	{
		final DataPlanManager manager = DataPlanManager.getInstance();
		manager.reload();
		boolean isRoaming = isRoaming();
		billingCycle = !isRoaming ? manager.getMobileDataPlan() : manager.getRoamingDataPlan();
		voiceCycle =
				!isRoaming ? manager.getMobileTrafficPlan() : manager.getRoamingTrafficPlan();
		smsCycle = !isRoaming ? manager.getMobileQuotaPlan() : manager.getRoamingQuotaPlan();
	}

	/**
	 * Sums every day in the list; the 0 to Long.MAX_VALUE range filters nothing out. Shows the
	 * sent count for the current roaming mode.
	 */
	void updateSmsUsage(List<DayUsage> dayList)
	{
		DailyUsageProvider usageProvider = new DailyUsageProvider();
		DayUsage filterUsage = usageProvider.sumInRange(dayList, 0L, Long.MAX_VALUE);
		long smsCount =
				isRoaming() ? filterUsage.getSent().getRoaming() : filterUsage.getSent().getNonRoaming();
		updateSmsCount(smsCount);
	}

	/**
	 * A missing plan, or a limit below 1, means no limit: progress is -1 and the summary is a bare
	 * count. Otherwise, for example 30 sent out of 100, progress is 30 and the summary reads the
	 * count, a thin-spaced bar, then the limit.
	 */
	private void updateSmsCount(long count)
	{
		long cycleCount = smsCycle != null ? smsCycle.getLimit() : -1L;
		if(cycleCount < 1)
		{
			smsUsage.setProgress(-1);
			smsUsage.setSummary(count + " " + getString(R.string.usage_sms_count_abbreviation));
		}
		else
		{
			smsUsage.setProgress(percentOf(cycleCount, count));
			smsUsage.setSummary(count + "\u2006|\u2006" + cycleCount + " " + getString(
					R.string.usage_sms_count_abbreviation));
		}
	}

	/**
	 * Aggregates all records and converts the outgoing total to whole minutes by dividing by 60
	 * and rounding, so 150 gives 2.5, which rounds to 3. Incoming minutes are updated only in
	 * roaming mode with voice service.
	 */
	void updateVoiceUsage(List<CallRecord> voiceRecords)
	{
		CallAggregator callAggregator = new CallAggregator();
		CallRecord record = callAggregator.aggregate(voiceRecords, 0L, Long.MAX_VALUE);
		updateCallOutUsage((long)Math.round((isRoaming() ? record.getOutgoing().getRoaming()
				: record.getOutgoing().getNonRoaming()) / 60f));
		if(hasVoiceService() && isRoaming()){
			updateCallInUsage((long)Math.round((record.getIncoming().getRoaming()) / 60f));
		}
	}

	private void updateCallOutUsage(long minutes)
	{
		long cycleLimit = voiceCycle != null ? voiceCycle.getLimit() : -1L;
		updateUsageElement(minutes, cycleLimit, callOutUsage);
	}
	
	/**
	 * Incoming calls have no limit, so this row always shows a plain minute count without
	 * progress.
	 */
	private void updateCallInUsage(long minutes) {
		updateUsageElement(minutes, -1L, callInUsage);
	}

	/**
	 * Uses the same rule as the SMS row. A limit below 1 shows minutes only, with progress -1;
	 * otherwise progress is measured against the limit and the summary reads used | limit.
	 */
	private void updateUsageElement(long minutes, long cycleLimit, UsageElement usage)
	{
		if(cycleLimit < 1)
		{
			usage.setProgress(-1);
			usage.setSummary(
					minutes + " " + getString(R.string.usage_minutes_duration_abbreviation));
		}
		else
		{
			usage.setProgress(percentOf(cycleLimit, minutes));
			usage.setSummary(minutes + "\u2006|\u2006" + cycleLimit + " " + getString(
					R.string.usage_minutes_duration_abbreviation));
		}
	}

	/**
	 * Splits received bytes across the home, work and non-roaming locations as percentages that
	 * add up to 100. Example: home 3, work 300, non-roaming 697, sum 1000. Home 300/1000 truncates
	 * to 0 and is bumped to 1, work is 30, and non-roaming takes the remaining 69. With a zero sum
	 * both shares are 0 and non-roaming shows 100.
	 */
	private void updateDataUsage(List<TrafficHistoryEntry> usages)
	{
		TrafficHistoryEntry dataUsage = mergeUsage(usages);
		long workBytes = dataUsage.getWork().getRx();
		long homeBytes = dataUsage.getHome().getRx();
		long nonRoamingBytes = dataUsage.getNonRoaming().getRx();
		long wifiBytes = dataUsage.getNonRoaming().getTx();

		long sum = homeBytes + nonRoamingBytes + workBytes;
		int homePercent = percentOf(sum, homeBytes);
		if(homePercent == 0 && homeBytes > 0)
		{
			homePercent = 1;
		}
		int workPercent = percentOf(sum, workBytes);
		if(workPercent == 0 && workBytes > 0)
		{
			workPercent = 1;
		}
		int nonRoamingPercent = 100 - homePercent - workPercent;

		setUsagePercent(homeUsage, homePercent);
		setUsagePercent(workUsage, workPercent);
		setUsagePercent(nonRoaming, nonRoamingPercent);

		// The mobile total comes from whichever of the roaming and non-roaming entries matches
		// this page's mode.
		long mobileUsage =
				isRoaming() ? dataUsage.getRoaming().getRx() : dataUsage.getNonRoaming().getRx();

		updateDataSummary(mobileUsage, wifiBytes);
	}

	/**
	 * Folds all entries into one new entry. A null or empty list yields that empty entry
	 * unchanged.
	 */
	public static TrafficHistoryEntry mergeUsage(final List<TrafficHistoryEntry> entries)
	{
		TrafficHistoryEntry withMergedUsage = new TrafficHistoryEntry();
		if(entries != null)
		{
			for(TrafficHistoryEntry entry : entries)
			{
				withMergedUsage.merge(entry);
			}
		}
		return withMergedUsage;
	}

	/**
	 * The Wi-Fi row always gets a plain byte summary. The mobile row shows progress against the
	 * data plan's limit only when that limit is at least 1.
	 */
	private void updateDataSummary(long mobileUsage, double wifiBytes)
	{
		long mobileLimit = billingCycle.getLimit();
		if(wifiDataUsage != null)
		{
			wifiDataUsage.setSummary(TrafficFormat.formatBytesAuto(getContext(), (wifiBytes)));
		}
		if(mobileDataUsage != null)
		{
			if(mobileLimit < 1)
			{
				mobileDataUsage.setSummary(
						TrafficFormat.formatBytesAuto(getContext(), (mobileUsage)));
				mobileDataUsage.setProgress(-1);
			}
			else
			{
				String bytesAuto = TrafficFormat.formatBytesAuto(getContext(), mobileUsage);
				String limitSummary =
						bytesAuto + "\u2006|\u2006" + TrafficFormat.formatBytesAuto(getContext(),
								mobileLimit);
				mobileDataUsage.setSummary(limitSummary);
				mobileDataUsage.setProgress(percentOf(mobileLimit, mobileUsage));
			}
		}
	}

	/**
	 * Returns dividend as a whole percent of divisor, or 0 when divisor is 0 or negative. The long
	 * division truncates before Math.round is applied, so 199 of 1000 gives 19. dividend * 100
	 * overflows above about 9.2e16.
	 */
	private static int percentOf(long divisor, long dividend)
	{
		if(divisor <= 0)
		{
			return 0;
		}
		return Math.round(dividend * 100 / divisor);
	}

	/**
	 * Skips views already cleared by unbind; otherwise sets the bar and the text to the same
	 * percentage.
	 */
	private void setUsagePercent(UsageElement usageView, int percent)
	{
		if(usageView == null)
		{
			return;
		}
		usageView.setProgress(percent);
		usageView.setSummary(Integer.toString(percent) + "%");
	}

	/**
	 * Opens settings from the location header, which is hidden in roaming mode.
	 */
	@OnClick(R.id.locationHeader)
	public void clickUsageSetting()
	{
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		startActivity(intent);
	}
}
