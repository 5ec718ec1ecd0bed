/*
 * Builds the 'Usage' screen, which shows mobile data, Wi-Fi, voice, SMS and per-location traffic
 * on either a 'Usage' tab or a 'Roaming' tab. The static usageSelected flag picks the tab.
 * onResume, both tab click handlers and relevant preference changes all redraw through
 * updateUsageView, which clears the anchor layout, refreshes UsageStatsHolder and inflates either
 * a single-cycle layout or an extended layout with separate data, voice and SMS billing cycles.
 * Mobile data loading is handed to UsageLoaderTask, and the static updateMobileData draws that
 * section from a Wi-Fi and mobile traffic pair. Each limit bar picks its colour by comparing the
 * used share of the limit with the elapsed share of the cycle from getCyclePercent.
 */
package com.tm.usage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.R;
import com.tm.appusage.TrafficVolume;
import com.tm.e.LocationStore;
import com.tm.main.SplashScreenActivity;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.SmsCounter;
import com.tm.prefs.local.LocalPrefs;
import com.tm.prefs.local.NewSettingsActivity;
import com.tm.prefs.local.PreferenceTarget;
import com.tm.prefs.local.PrefsMigrator;
import com.tm.prefs.local.wizard.SetupWizardActivity;
import com.tm.util.format.ActivityLauncher;
import com.tm.util.format.DialogHelper;
import com.tm.util.format.NetworkUtils;
import com.tm.util.format.TimeConstants;
import com.tm.util.format.TimeFormatter;
import com.tm.location.DeviceLocationView;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The 'Usage' screen. Displays information about the mobile data usage
 */
public class UsageActivity extends FragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Reassigned and refreshed on every onResume before the view is redrawn; getTrafficForPeriod
	 * and the location subheader read it, so it must be set before updateUsageView runs.
	 */
	private LocationStore trafficRepository;

	/**
	 * Static, so the chosen tab carries over to later instances of this activity; true means the
	 * 'Usage' tab and false means the 'Roaming' tab.
	 */
	static boolean usageSelected = true;
	/**
	 * Kept so that onDestroy can unregister the same listener that onCreate registered.
	 */
	SharedPreferences preferences;


	/**
	 * Returns the share of the cycle that is still remaining, not the share that has elapsed;
	 * callers take 100 minus this value as the expected usage level. For cycle type 2 the result
	 * is computed in whole milliseconds with long division, e.g. start 0, end 48 h, now 12 h gives
	 * 12*100/48 = 25, so the result is 75. Other types count whole remaining days, e.g. 12 of 30
	 * days gives 12/30*100 = 40.
	 */
	private static double getCyclePercent(UsageSnapshot usageSnapshot){
		final long startDate = usageSnapshot.startTime;
		final int daysAll = usageSnapshot.getCycleDays();
		final long now = System.currentTimeMillis();
		final long endDate = usageSnapshot.endTime;

		if (usageSnapshot.cycleType == 2)	{
			return 100 - Math.abs(now - startDate) * 100 / Math.abs(endDate - startDate);
		}
		return ((int) ((endDate - now) / TimeConstants.DAY_MILLIS) / (double) daysAll) * 100;
	}

    /**
     * Picks the progress bar drawable for the used percentage
     * @param percent the used percentage
     * @param level the expected percentage at the current point of the billing cycle
     * @return a drawable object that can be used as progress drawable
     */
    final Drawable getProgressDrawable(int percent, int level) {
        // The checks run in order, so usage at or below the expected level always keeps the normal
        // drawable, even when the limit is exceeded. For example, with level 60, percent 65 stays
        // normal, 70 is above 60*1.15 = 69 and turns yellow, and 110 turns red.
        if ( percent <= level) {
            //Usage within the expected level
            return getResources().getDrawable(R.drawable.tm_61_progress_horizontal_holo_dark);
        } else if (percent > 100) {
            //Limit exceeded
            return getResources().getDrawable(R.drawable.tm_61_progress_horizontal_holo_dark_red);
        } else if (percent > level * 1.15) {
            //Usage more than 15% above the expected level
            return getResources().getDrawable(R.drawable.tm_61_progress_horizontal_holo_dark_yellow);
        } else {
            //Usage slightly above the expected level
            return getResources().getDrawable(R.drawable.tm_61_progress_horizontal_holo_dark);
        }
    }

	/**
	 * Chooses the repository query from the aggregation preference. "0" uses monthly traffic with
	 * the month start day, "1" uses getTraffic with no offset, and any other value uses weekly
	 * traffic with the stored week start day plus one. The period argument is passed through
	 * unchanged to whichever query is chosen.
	 */
	private TrafficVolume getTrafficForPeriod(int period)
	{
		TrafficVolume result = null;
		SharedPreferences prefs = LocalPrefs.getPreferences();

		String aggregation = prefs.getString("PREFKEY_TRAFFIC_AGGREGATION", "0");

		if (aggregation.equals("0"))
		{
			int monthOffset = prefs.getInt("PREF_STARTDAY_MONTH", 0);

			result = trafficRepository.getMonthlyTraffic(monthOffset, period);
		}
		else if (aggregation.equals("1"))
		{
			result = trafficRepository.getTraffic(period);
		}
		else
		{
			int weekDayOffset = prefs.getInt("PREF_STARTDAY_WEEK", 0);

			result = trafficRepository.getWeeklyTraffic(weekDayOffset + 1, period);
		}

		return result;
	}

	/**
	 * Shows the share of the traffic per location
	 */
	private void updateLocationUsage(final View view)
	{
		// show location statistics
		LinearLayout loc_ll = (LinearLayout) view.findViewById(R.id.usage_location_ll);

		// The location block is shown only on the 'Usage' tab; on the 'Roaming' tab only the
		// divider is hidden.
		if (usageSelected)
		{
			loc_ll.setVisibility(View.VISIBLE);

			TextView loc_subheader = (TextView) view.findViewById(R.id.usage_location_subheader);

			String[] loctraffic = getResources().getStringArray(R.array.evnedex_loc_traffic);

			// getCurrentLocation() is used directly as an index, so it must lie within the
			// evnedex_loc_traffic array.
			loc_subheader.setText("(" + getString(R.string.evnedex_loc_current_short) + ": " + loctraffic[trafficRepository.getCurrentLocation()] + ")");

			// Per-location totals in rx plus tx bytes: index 0 for moving, 1 for home, 2 for work
			// and 3 for outside, in that period order.
			long[] trafficData = new long[4];

			TrafficVolume homeVol, workVol, moveVol, offVol;
			long homeTraffic, workTraffic, moveTraffic, offTraffic;
			int homePercent, workPercent, movePercent;
			ProgressBar home, work, move;
			TextView homet, workt, movet;
			long allTraffic;

			// moving
			moveVol = getTrafficForPeriod(0);
			moveTraffic = moveVol.rxBytes + moveVol.txBytes;
			trafficData[0] = moveTraffic;

			//home
			homeVol = getTrafficForPeriod(1);
			homeTraffic = homeVol.rxBytes + homeVol.txBytes;
			trafficData[1] = homeTraffic;

			// work
			workVol = getTrafficForPeriod(2);
			workTraffic = workVol.rxBytes + workVol.txBytes;
			trafficData[2] = workTraffic;

			// outside
			offVol = getTrafficForPeriod(3);
			offTraffic = offVol.rxBytes + offVol.txBytes;
			trafficData[3] = offTraffic;

			// calculate all traffic
			moveVol = getTrafficForPeriod(0);
			homeVol = getTrafficForPeriod(1);
			workVol = getTrafficForPeriod(2);
			offVol = getTrafficForPeriod(3);

			allTraffic = moveVol.rxBytes + moveVol.txBytes + homeVol.rxBytes + homeVol.txBytes +
					workVol.rxBytes + workVol.txBytes + offVol.rxBytes + offVol.txBytes;

			// moving
			if (allTraffic > 0)
			{
				// The moving bar combines moving (0) and outside (3) traffic. The division is
				// integer, so the result is truncated; e.g. 30 plus 20 bytes out of 200 gives 25.
				// The allTraffic > 0 guard keeps a zero total from dividing by zero.
				movePercent = (int) ((100 * (trafficData[0] + trafficData[3])) / allTraffic);
			}
			else
			{
				movePercent = 0;
			}
			movet = (TextView) view.findViewById(R.id.location_moving_stats);
			movet.setText(movePercent + "%");
			move = (ProgressBar) view.findViewById(R.id.location_moving_bar);
			move.setProgress(movePercent);

			// home
			if (allTraffic > 0)
			{
				// Truncated integer share, e.g. 99 home bytes out of 200 gives 49, so the three
				// bars need not add up to 100.
				homePercent = (int) ((100 * trafficData[1]) / allTraffic);
			}
			else
			{
				homePercent = 0;
			}
			homet = (TextView) view.findViewById(R.id.location_home_stats);
			homet.setText(homePercent + "%");
			home = (ProgressBar) view.findViewById(R.id.location_home_bar);
			home.setProgress(homePercent);

			// work
			if (allTraffic > 0)
			{
				workPercent = (int) ((100 * trafficData[2]) / allTraffic);
			}
			else
			{
				workPercent = 0;
			}

			workt = (TextView) view.findViewById(R.id.location_work_stats);
			workt.setText(workPercent + "%");
			work = (ProgressBar) view.findViewById(R.id.location_work_bar);
			work.setProgress(workPercent);
		}
		else
		{
			// Searched in the activity's own hierarchy, which may not contain the divider, hence
			// the null check.
			View locDivider = this.findViewById(R.id.usage_location_divider);
			if (locDivider != null)
			{
				locDivider.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Shows the mobile and Wi-Fi data usage
	 * @param activity the activity that shows the usage
	 * @param usage the mobile data usage of the billing cycle
	 * @param traffic the Wi-Fi traffic at index 0 and the mobile traffic at index 1
	 */
	static void updateMobileData(UsageActivity activity, MobileUsage usage, long[] traffic)
	{
		// A negative mobile total is replaced by 1, and a Wi-Fi total below 1 is also raised to 1.
		// Because the labels below print the "null bytes" string for values not above 1, any total
		// of 1 or less shows that string instead of a byte count.
		long mobileTraffic = traffic[1];
		if (mobileTraffic < 0)
		{
			mobileTraffic = 1;
		}
		long wifiTraffic = traffic[0];
		if (wifiTraffic < 1)
		{
			wifiTraffic = 1;
		}
		View mobileView = activity.findViewById(R.id.data_mobile);
		View wifiView = activity.findViewById(R.id.data_wifi);
		// On the 'Roaming' tab only the mobile row stays visible; the Wi-Fi row is hidden.
		if (!usageSelected)
		{
			wifiView.setVisibility(View.GONE);
		}
		activity.findViewById(R.id.mobile_data_used_iv).setSelected(!usageSelected);
		String nullBytes = activity.getString(R.string.evnedex_general_byte_null);

		// A limit bar is drawn only when the cycle is not type 4 (the rolling 30-day view in
		// updateBillingCycle) and a positive limit is set; otherwise only the plain amounts are
		// shown.
		if (usage.cycleType != 4 && usage.getLimit() > 0)
		{
			long limit = usage.getLimit();
			BigDecimal percent_data = BigDecimal.valueOf(100L * mobileTraffic);
			if (limit > 0)
			{
				// Dividing with a rounding mode keeps the scale of 100*traffic, which is 0, so the
				// percentage is rounded up to a whole number; e.g. 1,501 bytes of a 10,000-byte
				// limit gives 150,100/10,000 = 15.01, shown as 16.
				percent_data = percent_data.divide(BigDecimal.valueOf(limit), RoundingMode.UP);
			}
			else
			{
				percent_data = BigDecimal.ZERO;
			}
			TextView text_mobile = (TextView) mobileView.findViewById(R.id.mobile_data_used_stats);
			text_mobile.setText((mobileTraffic > 1 ? TimeFormatter.formatBytes((double) mobileTraffic) : nullBytes) + " | "
					+ TimeFormatter.formatBytes((double) limit));
			text_mobile.setTextColor(activity.getUsageColor(usage.isOverLimit()));
			ProgressBar bar_mobile = (ProgressBar) mobileView.findViewById(R.id.mobile_data_used_bar);
			bar_mobile.setProgress(percent_data.intValue());
			// Expected level is the elapsed share of the cycle; e.g. 40 percent of the cycle
			// remaining gives level 60 for getProgressDrawable.
			final int level = 100 - (int) getCyclePercent(usage);
			bar_mobile.setProgressDrawable(activity.getProgressDrawable(percent_data.intValue(), level));
			bar_mobile.setVisibility(View.VISIBLE);
			((TextView) wifiView.findViewById(R.id.mobile_data_used_stats))
					.setText(wifiTraffic > 1 ? TimeFormatter.formatBytes((double) wifiTraffic) : nullBytes);
		}
		else
		{
			((TextView) mobileView.findViewById(R.id.mobile_data_used_stats))
					.setText(mobileTraffic > 1 ? TimeFormatter.formatBytes((double) mobileTraffic) : nullBytes);
			mobileView.findViewById(R.id.mobile_data_used_bar).setVisibility(View.GONE);
			((TextView) wifiView.findViewById(R.id.mobile_data_used_stats))
					.setText(wifiTraffic > 1 ? TimeFormatter.formatBytes((double) wifiTraffic) : nullBytes);
		}
		// Click listeners are attached in both branches and receive the same usage object that was
		// drawn.
		mobileView.setOnClickListener(new MobileDataClickListener(activity, usage));
		wifiView.setOnClickListener(new WifiDataClickListener(activity, usage));
	}

	/**
	 * Retrieves the usage information of billing cycle
	 * @param usage the mobile data usage for which the information is shown
	 * @param layout the layout of the view in which the retrieved information is stored
	 * @param pref the preference key
	 */
	private void updateBillingCycle(UsageSnapshot usage, final int layout,
									PreferenceTarget pref)
	{
		View layout_id = findViewById(layout);

		// Roaming cycles cannot be edited from here, so the row is made unclickable and its
		// settings icon and details are hidden. Other rows store the preference target as the view
		// tag.
		if(usage.roaming)
		{
			layout_id.setClickable(false);
			layout_id.findViewById(R.id.usage_settings_iv).setVisibility(View.GONE);
			layout_id.findViewById(R.id.billing_cycle_details_layout).setVisibility(View.GONE);
		}
		else
		{
			layout_id.setTag(pref);
		}

		ProgressBar bar = (ProgressBar) layout_id.findViewById(R.id.billing_cycle_bar);
		TextView type = (TextView) layout_id.findViewById(R.id.usage_billing_cycle);
		TextView divider = (TextView) layout_id.findViewById(R.id.usage_billing_cycle_divider);
		TextView start = (TextView) layout_id.findViewById(R.id.billing_cycle_start_date);
		TextView end = (TextView) layout_id.findViewById(R.id.billing_cycle_end_date);
		TextView length = (TextView) layout_id.findViewById(R.id.billing_cycle_length);
		TextView days_remaining = (TextView) layout_id.findViewById(R.id.usage_days_remaining);
		layout_id.findViewById(R.id.billing_cycle_unset);
		String daysString = "";

		// Type 4 has no fixed start or end, so the dates and length are hidden and the row shows
		// the date 30 days before now; its bar stays at 0.
		if (usage.cycleType == 4)
		{
			if (usage.roaming)
			{
				type.setText(R.string.evnedex_usage_roaming_period);
			}
			divider.setVisibility(View.GONE);
			start.setVisibility(View.GONE);
			end.setVisibility(View.GONE);
			length.setVisibility(View.GONE);

			// 30L forces long arithmetic so that 30 days in milliseconds cannot overflow an int.
			final long date_last_30_days = Math.abs(System.currentTimeMillis() - 30L * TimeConstants.DAY_MILLIS);
			days_remaining.setText(getResources().getString(R.string.evnedex_usage_since) + " " +
					DateUtils.formatDateTime(getApplicationContext(), date_last_30_days, DateUtils.FORMAT_NUMERIC_DATE) + " "
					+ getString(R.string.evnedex_usage_last_30d));
			findViewById(R.id.billing_cycle_details_layout).setVisibility(View.GONE);
			bar.setProgress(0);
		}
		else
		{
			final long startDate = usage.startTime;
			final int daysAll = usage.getCycleDays();
			final long now = System.currentTimeMillis();
			final long endDate = usage.endTime;

			final String dayString = daysAll == 1 ? daysAll + " " + getResources().getString(R.string.evnedex_usage_day) : daysAll + " " + getResources().getString(R.string.evnedex_usage_days);
			final String startDateStr;
			final String endDateStr;
			final int daysRemaining;

			double percent;
			// Type 2 cycles are shown with times and counted in hours even though the variable is
			// named daysRemaining; e.g. 5 h 30 min remaining gives 5 with the 'hours' string.
			// Other types give whole days remaining, truncated toward zero.
			if (usage.cycleType == 2) {
				startDateStr = DateUtils.formatDateTime(getApplicationContext(), startDate, DateUtils.FORMAT_SHOW_TIME);
				endDateStr = DateUtils.formatDateTime(getApplicationContext(), endDate, DateUtils.FORMAT_SHOW_TIME);
				daysRemaining = (int) (Math.abs(endDate - now) / (60 * 60 * 1000));
				daysString = daysRemaining == 1 ? getString(R.string.evnedex_usage_hour) : getString(R.string.evnedex_usage_hours);
				percent = getCyclePercent(usage);
			}else{
				startDateStr = DateUtils.formatDateTime(getApplicationContext(), startDate, DateUtils.FORMAT_NUMERIC_DATE);
				endDateStr = DateUtils.formatDateTime(getApplicationContext(), endDate, DateUtils.FORMAT_NUMERIC_DATE);
				daysRemaining = (int) ((endDate - now) / TimeConstants.DAY_MILLIS);
				daysString = daysRemaining == 1 ? getString(R.string.evnedex_usage_day) : getString(R.string.evnedex_usage_days);
				percent = getCyclePercent(usage);
			}

			start.setText(startDateStr);
			end.setText(endDateStr);
			length.setText(dayString);
			days_remaining.setText(String.format(this.getResources().getString(R.string.evnedex_usage_days_remaining), Integer.toString(daysRemaining), daysString));
			// getCyclePercent returns the remaining share, so the bar shows the elapsed share;
			// e.g. 40 percent remaining fills 60.
			bar.setProgress(100 - (int)percent);
		}
	}

	/**
	 * Loads the usage of the device (Mobile data usage)
	 */
	private void loadMobileData(MobileUsage usageSnapshot) {
		// The mobile data section is not filled in here; that work is handed to UsageLoaderTask
		// with the snapshot.
		new UsageLoaderTask(this, usageSnapshot).execute();
	}

	/**
	 * Updates the detailed SMS usage
	 */
	private void updateSmsUsage(SmsUsage usage)
	{
		int[] usage_sms_sent;
		RelativeLayout layout_sms_sent;
		layout_sms_sent = (RelativeLayout) findViewById(R.id.sms_sent);
		boolean is_premium = Monitor.getSettings().isPremium();

		// SMS figures are shown only for premium settings; otherwise the whole row is hidden and
		// no listener is attached.
		if (!is_premium)
		{
			layout_sms_sent.setVisibility(View.GONE);
		}
		else
		{
			ProgressBar bar_sms_sent = (ProgressBar) layout_sms_sent.findViewById(R.id.sms_sent_bar);
			TextView text_sms_sent = (TextView) layout_sms_sent.findViewById(R.id.sms_sent_stats);

			// Cycle types 0 to 3 are passed to SmsCounter unchanged, type 4 is passed as 9, and
			// any other type shows zero sent messages. Index 0 of the result is the sent count
			// used below.
			switch(usage.cycleType)
			{
				case 0:
					usage_sms_sent = SmsCounter.getSmsCounts(0, usage.roaming);
					break;
				case 1:
					usage_sms_sent = SmsCounter.getSmsCounts(1, usage.roaming);
					break;
				case 2:
					usage_sms_sent = SmsCounter.getSmsCounts(2, usage.roaming);
					break;
				case 3:
					usage_sms_sent = SmsCounter.getSmsCounts(3, usage.roaming);
					break;
				case 4:
					usage_sms_sent = SmsCounter.getSmsCounts(9, usage.roaming);
					break;
				default:
					usage_sms_sent = new int[] { 0, 0 };
			}

			layout_sms_sent.findViewById(R.id.sms_sent_iv).setSelected(!usageSelected);

			if(usage.cycleType != 4 && usage.getLimit() > 0)
			{
				long value = usage.getLimit();
				text_sms_sent.setText(usage_sms_sent[0] + " | " + value + " " + getString(R.string.evnedex_wizard_sms));
				text_sms_sent.setTextColor(getUsageColor(usage.isOverLimit()));
				// 100L makes the multiplication long. With rounding up, 45 sent of a 50 limit
				// gives 4,500/50 = 90, and 46 of 60 gives 76.67, shown as 77.
				BigDecimal percent_sms = BigDecimal.valueOf(usage_sms_sent[0] * 100L);
				if(value > 0)
				{
					percent_sms = percent_sms.divide(BigDecimal.valueOf(value), RoundingMode.UP);
				}
				else
				{
					percent_sms = BigDecimal.ZERO;
				}
				bar_sms_sent.setProgress(percent_sms.intValue());
				final int level = 100 - (int)getCyclePercent(usage);
				Drawable bar = getProgressDrawable(percent_sms.intValue(), level);
				bar_sms_sent.setProgressDrawable(bar);
				bar_sms_sent.setVisibility(View.VISIBLE);
			}
			else
			{
				text_sms_sent.setText(usage_sms_sent[0] +" " + getString(R.string.evnedex_wizard_sms));
				bar_sms_sent.setVisibility(View.GONE);
			}
			findViewById(R.id.sms_sent).setOnClickListener(new SmsClickListener(this,usage));
		}
	}

	/**
	 * Shows the voice usage
	 */
	private void updateVoiceUsage(VoiceUsage usage)
	{
		int[] usage_call_duration_out;
		RelativeLayout layout_call_duration_out;
		layout_call_duration_out = (RelativeLayout) findViewById(R.id.voice_out);
		boolean is_premium = Monitor.getSettings().isPremium();
		String call_duration_out_stats = "";

		// Without premium settings the voice row and the whole voice/SMS layout with its divider
		// are hidden.
		if (!is_premium)
		{
			layout_call_duration_out.setVisibility(View.GONE);
			findViewById(R.id.usage_voice_sms_layout).setVisibility(View.GONE);
			findViewById(R.id.usage_divider_voice_sms).setVisibility(View.GONE);
		}
		else
		{
			ProgressBar bar_call_duration_out = (ProgressBar) layout_call_duration_out.findViewById(R.id.call_duration_out_bar);
			TextView text_call_duration_out = (TextView) layout_call_duration_out.findViewById(R.id.call_duration_out_stats);

			// Index 1 holds the outgoing duration in seconds and is converted to minutes below.
			usage_call_duration_out = usage.getCallDurations();
			layout_call_duration_out.findViewById(R.id.call_duration_out_iv).setSelected(!usageSelected);

			final int callMin;
			// Label format depends on length. 1 to 9 minutes shows m:ss (125 s gives "2:05"),
			// under a minute shows 00:ss (42 s gives "00:42"), and 0 s or 10 minutes and more
			// shows whole minutes only (725 s gives "12").
			String callSec = String.valueOf(callMin = usage_call_duration_out[1] / 60);
			if(callMin > 0 && callMin < 10)
			{
				callSec = String.valueOf(callMin) + ":" + String.format("%02d",usage_call_duration_out[1]- (callMin * 60));
			}
			else if(usage_call_duration_out[1] > 0 && usage_call_duration_out[1] < 60)
			{
				callSec = "00:"+ String.format("%02d",usage_call_duration_out[1]);
			}

			if(usage.cycleType != 4 && usage.getLimit() > 0)
			{
				long value = usage.getLimit();
				call_duration_out_stats = callSec + " | " + String.valueOf(value);
				text_call_duration_out.setTextColor(getUsageColor(usage.isOverLimit()));
				// Seconds are first turned into hundredths of a minute with truncating long
				// division, then divided by the minute limit rounding up; e.g. 125 s gives
				// 12,500/60 = 208, and with a 30-minute limit 208/30 = 6.93 gives 7.
				BigDecimal percent_sms = BigDecimal.valueOf((usage_call_duration_out[1] * 100L) / 60L);
				if(value > 0)
				{
					percent_sms = percent_sms.divide(BigDecimal.valueOf(value), RoundingMode.UP);
				}
				else
				{
					percent_sms = BigDecimal.ZERO;
				}
				bar_call_duration_out.setProgress(percent_sms.intValue());
				final int level = 100 - (int)getCyclePercent(usage);
				Drawable bar = getProgressDrawable(percent_sms.intValue(), level);
				bar_call_duration_out.setProgressDrawable(bar);
				bar_call_duration_out.setVisibility(View.VISIBLE);
			}
			else
			{
				call_duration_out_stats = callSec;
				bar_call_duration_out.setVisibility(View.GONE);
			}

			text_call_duration_out.setText(call_duration_out_stats + " " + getString(R.string.evnedex_wizard_minutes));

			findViewById(R.id.voice_out).setOnClickListener(new VoiceOutClickListener(this, usage));
		}
	}

	/**
	 * Selects the correct active tab
	 */
	private void updateTabs(boolean isUsageSelected)
	{
		RelativeLayout usage_tab = (RelativeLayout) findViewById(R.id.usageTab);
		RelativeLayout roaming_tab = (RelativeLayout) findViewById(R.id.roamingTab);
		// Exactly one of the two tabs is marked selected.
		usage_tab.setSelected(isUsageSelected);
		roaming_tab.setSelected(!isUsageSelected);
	}

	/**
	 * updates the usage view into the tab
	 * @param usageTab true for the 'Usage' tab, false for the 'Roaming' tab
	 */
	private void updateUsageView(boolean usageTab)
	{
		MobileUsage dataUsage = null;
		VoiceUsage voiceUsage = null;
		SmsUsage smsUsage = null;
		View view;
		boolean extendedView = false;
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.usage_view_anchor);
		// Old section views are removed first so that each redraw inflates a fresh layout instead
		// of stacking copies.
		layout.removeAllViews();
		UsageStatsHolder ush = UsageStatsHolder.getInstance();
		// The holder is refreshed before any usage is read, so every section of one redraw uses
		// the same refreshed figures.
		ush.refresh();
		boolean isPremium = Monitor.getSettings().isPremium();
		if(usageTab)
		{
			dataUsage = ush.getDataUsage();
			voiceUsage = ush.getVoiceUsage();
			smsUsage = ush.getSmsUsage();
			// The extended layout with separate billing cycle rows is used only with premium
			// settings and when the holder reports separate cycles for the current tab.
			if(isPremium && ush.hasSeparateCycles())
			{
				extendedView = true;
			}
		}
		else
		{
			dataUsage = ush.getRoamingDataUsage();
			voiceUsage = ush.getRoamingVoiceUsage();
			smsUsage = ush.getRoamingSmsUsage();
			if(isPremium && ush.hasSeparateRoamingCycles())
			{
				extendedView = true;
			}
		}
		if(!extendedView)
		{
			view = LayoutInflater.from(getBaseContext()).inflate(R.layout.elem_usage_usage, null);
			layout.addView(view);
			layout.refreshDrawableState();
			// In the single-cycle layout only the data cycle is drawn, in the general billing
			// cycle row.
			updateBillingCycle(dataUsage, R.id.billing_cycle_general, PreferenceTarget.WIZARD);
			loadMobileData(dataUsage);
			updateVoiceUsage(voiceUsage);
			RelativeLayout layout_call_duration_in;
			// The incoming-call row is filled in only on the 'Roaming' tab of the single-cycle
			// layout.
			if(!usageTab)
			{
				layout_call_duration_in = (RelativeLayout) findViewById(R.id.voice_in);
				if (!Monitor.getSettings().isPremium())
				{
					layout_call_duration_in.setVisibility(View.GONE);
				}
				else
				{
					layout_call_duration_in.setVisibility(View.VISIBLE);
					ProgressBar bar_call_duration_in = (ProgressBar) findViewById(R.id.call_duration_in_bar);
					TextView text_call_duration_in = (TextView) findViewById(R.id.call_duration_in_stats);

					int[] usage_call_duration_in = voiceUsage.getCallDurations();
					findViewById(R.id.call_duration_in_iv).setSelected(!usageSelected);

					String call_duration_in_stats;
					final int callMin;
					// Index 4 of the durations gives the incoming seconds for the label, formatted
					// the same way as the outgoing label, while index 0 feeds the percentage
					// below.
					String callSec = String.valueOf(callMin = (usage_call_duration_in[4] / 60));
					if(callMin > 0 && callMin < 10)
					{
						callSec = String.valueOf(callMin) + ":" + String.format("%02d",usage_call_duration_in[4] - (callMin * 60));
					}
					else if(usage_call_duration_in[4] > 0 && usage_call_duration_in[4] < 60)
					{
						callSec = "00:"+ String.format("%02d",usage_call_duration_in[4]);
					}

					// This bar uses the separate incoming limit, but its colour still follows
					// voiceUsage.isOverLimit().
					if(voiceUsage.cycleType != 4 && voiceUsage.getIncomingLimit() > 0)
					{
						long value = voiceUsage.getIncomingLimit();
						call_duration_in_stats = callSec + " | " + String.valueOf(value);
						text_call_duration_in.setText(call_duration_in_stats);
						text_call_duration_in.setTextColor(getUsageColor(voiceUsage.isOverLimit()));
						BigDecimal percent_sms = BigDecimal.valueOf(usage_call_duration_in[0] * 100L);
						if(value > 0)
						{
							percent_sms = percent_sms.divide(BigDecimal.valueOf(value), RoundingMode.UP);
						}
						else
						{
							percent_sms = BigDecimal.ZERO;
						}
						bar_call_duration_in.setProgress(percent_sms.intValue());
						final int level = 100 - (int)getCyclePercent(voiceUsage);
						Drawable bar = getProgressDrawable(percent_sms.intValue(), level);
						bar_call_duration_in.setProgressDrawable(bar);
						bar_call_duration_in.setVisibility(View.VISIBLE);
					}
					else
					{
						bar_call_duration_in.setVisibility(View.GONE);
					}

					// This overwrites the text set in the limit branch, so the label shows only
					// the duration and the minutes string.
					text_call_duration_in.setText(callSec + " " + getString(R.string.evnedex_wizard_minutes));


					findViewById(R.id.voice_in).setOnClickListener(new VoiceInClickListener(this, voiceUsage));
				}
			}
			updateSmsUsage(smsUsage);
			// The location section is drawn last, inside the freshly inflated view.
			updateLocationUsage(view);
		}
		else
		{
			view = LayoutInflater.from(getBaseContext()).inflate(R.layout.elem_usage_usage_extended, null);
			layout.addView(view);
			layout.refreshDrawableState();
			// Each of the three usages gets its own billing cycle row, drawn before its usage
			// section.
			updateBillingCycle(dataUsage, R.id.bc_data, PreferenceTarget.WIZARD);
			loadMobileData(dataUsage);
			updateBillingCycle(voiceUsage, R.id.bc_voice, PreferenceTarget.WIZARD);
			updateVoiceUsage(voiceUsage);
			updateBillingCycle(smsUsage, R.id.bc_sms, PreferenceTarget.WIZARD);
			updateSmsUsage(smsUsage);
			updateLocationUsage(view);
		}
	}

	/**
	 * Returns the correct usage color
	 * @return correct color dependend on current usage
	 */
	final int getUsageColor(boolean usage) {
		// Red when the limit is exceeded, white otherwise.
		return usage ? getResources().getColor(R.color.usage_red) : getResources().getColor(android.R.color.white);
	}

	/**
	 * Triggered by clicking on the Settings in the Billing cycles
	 */
	public void onClickBillingSettings(View v)
	{
		ActivityLauncher.start(this, SetupWizardActivity.class);
	}

	/**
	 * Triggered by clicking on the "Roaming" tab
	 */
	public void onClickRoaming(View v)
	{
		// Both branches of the conditional give false, so this always switches to the 'Roaming'
		// tab before redrawing.
		UsageActivity.usageSelected = UsageActivity.usageSelected ? false : false;
		updateTabs(UsageActivity.usageSelected);
		updateUsageView(UsageActivity.usageSelected);
	}

	/**
	 * Triggered by clicking on the Home-Settings in the location group
	 */
	public void onClickSettingsLocationHome(View v)
	{
		Intent intent = new Intent(this, NewSettingsActivity.class);
		// The target is passed as its enum ordinal under the "preference" key.
		intent.putExtra("preference", PreferenceTarget.LOC_HOME.ordinal());
		startActivity(intent);
	}

	/**
	 * Triggered by clicking on the Work-Settings in the location group
	 */
	public void onClickSettingsLocationWork(View v)
	{
		Intent intent = new Intent(this, NewSettingsActivity.class);
		intent.putExtra("preference", PreferenceTarget.LOC_WORK.ordinal());
		startActivity(intent);
	}

	/**
	 * Triggered by clicking on the 'Usage' tab
	 */
	public void onClickUsage(View v)
	{
		// Both branches of the conditional give true, so this always switches to the 'Usage' tab
		// before redrawing.
		UsageActivity.usageSelected = UsageActivity.usageSelected ? true : true;
		updateTabs(UsageActivity.usageSelected);
		updateUsageView(UsageActivity.usageSelected);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usage);
		ActivityLauncher.init();
		// Startup dialogs are shown on every creation; the limited-version dialog is added only
		// without premium settings.
		DialogHelper.showStartupDialogs(this);

		if (!Monitor.getSettings().isPremium())
		{
			DialogHelper.showLimitedVersionDialog(this);
		}

		// register settings change listener and react on specific change events
		preferences = LocalPrefs.getPreferences();

		// migrate old preferences to new format
		final PrefsMigrator pmigr = new PrefsMigrator(preferences);
		// Voice and SMS preferences are migrated only with premium settings; data preferences
		// always are.
		pmigr.migrate();
		if (Monitor.getSettings().isPremium())
		{
			pmigr.migrateVoice();
			pmigr.migrateSms();
		}
		// Registered after migration so that later data, voice or SMS key changes redraw the view
		// through onSharedPreferenceChanged.
		preferences.registerOnSharedPreferenceChangeListener(this);

		new ActivityLauncher();
		ActivityLauncher.attach(this);
		// If the 'Usage' tab was selected, the screen switches to 'Roaming' while the device is
		// roaming. A 'Roaming' selection is never switched back here.
		if (UsageActivity.usageSelected)
		{
			UsageActivity.usageSelected = !NetworkUtils.isRoaming();
		}
	}

	/**
	 * Called when the activity is finished/destroyed.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters the listener added in onCreate so that preference changes no longer reach
		// this destroyed activity.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Called when the activity is about to be shown to the user.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		DeviceLocationView.getInstance(this).update();
		try {
			// The repository is fetched and refreshed before the redraw because the location
			// section reads it. A NullPointerException anywhere in this block sends the user to
			// SplashScreenActivity and closes this screen.
			trafficRepository = Monitor.getInstance().getTrafficRepository();
			trafficRepository.refresh();
			updateTabs(UsageActivity.usageSelected);
			updateUsageView(UsageActivity.usageSelected);
		} catch (NullPointerException e) {
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
		}
	}

	/*
		 * (non-Javadoc)
		 * @see
		 * android.content.SharedPreferences.OnSharedPreferenceChangeListener
		 * #onSharedPreferenceChanged(android.content.SharedPreferences,
		 * java.lang.String)
		 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// Only keys in the data, voice or SMS key sets trigger a redraw, which keeps the currently
		// selected tab; other keys are ignored.
		if (LocalPrefs.getDataKeys().contains(key) || LocalPrefs.getVoiceKeys().contains(
				key) || LocalPrefs.getSmsKeys().contains(key))
		{
			updateUsageView(UsageActivity.usageSelected);
		}
	}
}
