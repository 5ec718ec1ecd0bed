/*
 * Builds the summary line, text colour and checkbox state for each usage limit from
 * SharedPreferences, and forwards limit checks to the monitor. A type selects data (1), voice (2)
 * or SMS (3), and a period selects month (0), week (1), day (2) or custom (3); each pair maps to a
 * fixed set of preference keys. A stored timestamp above -1 marks a limit as reached: the summary
 * then shows the date, and the colour turns red. Enabled flags default to true when absent.
 * mCurrentDialog, fixed at construction, picks the value format in formatSummary regardless of the
 * type argument.
 */
package com.tm.prefs.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.util.Tools;
import com.tm.view.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SetupAssistantUtils {
	
	private Context 				mContext;
	private SharedPreferences 		mSharedPrefs;
	/**
	 * Selects how formatSummary prints the limit value: 1 through Tools.getTraffic_Limit, 2 with a
	 * " min" suffix, 3 as a plain number. Any other value leaves the value part empty.
	 */
	private int						mCurrentDialog;
	/**
	 * Fetched once in the constructor; when it is null, every check method below does nothing.
	 */
	private TMMonitor				monitor;
	
	
	public SetupAssistantUtils(SharedPreferences _mSharedPrefs, Context ctx, int _mCurrentDialog){
		mSharedPrefs = _mSharedPrefs;
		mContext = ctx;
		mCurrentDialog = _mCurrentDialog;
		// The monitor is read only here, so a null result stays in place for the lifetime of this
		// object.
		monitor = TMCoreMediator.getMonitor();
	}
	
	/**
	 * Any type other than 1, 2 or 3, or any period outside 0 to 3, returns the empty string.
	 */
	public String getSummary(int type, int period){
		String summary = "";
		if(type == 1)summary = getSummaryData(period);
		else if(type == 2)summary = getSummaryVoice(period);
		else if(type == 3)summary = getSummarySMS(period);
		
		return summary;
	}
	
	private String getSummaryData(int period){
		String summary = "";
		
		// The day period passes no start-day key, and only the custom period passes a
		// number-of-days key; formatSummary skips the parts whose key is null.
		if(period == 0)summary = formatSummary("PREF_TRAFFICLIMIT_MONTH",
											      "PREF_TRAFFICLIMIT_MONTH_ENABLED",
											      "PREF_STARTDAY_MONTH",
											      null,
											      "PREF_TRAFFICLIMIT_MONTH_TIMESTAMP");
		else if(period == 1)summary = formatSummary("PREF_TRAFFICLIMIT_WEEK",
										      "PREF_TRAFFICLIMIT_WEEK_ENABLED",
										      "PREF_STARTDAY_WEEK",
										      null,
										      "PREF_TRAFFICLIMIT_WEEK_TIMESTAMP");
		else if(period == 2)summary = formatSummary("PREF_TRAFFICLIMIT_DAY",
										      "PREF_TRAFFICLIMIT_DAY_ENABLED",
										      null,
										      null,
										      "PREF_TRAFFICLIMIT_DAY_TIMESTAMP");
		else if(period == 3)summary = formatSummary("PREF_TRAFFICLIMIT_CUSTOM",
									      "PREF_TRAFFICLIMIT_CUSTOM_ENABLED",
									      "PREF_STARTDAY_CUSTOM",
									      "PREF_NUMBERDAY_CUSTOM", 
									      "PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP");
		return summary;
	}
	
	private String getSummaryVoice(int period){
		String summary = "";
		
		// Voice keys carry a _VOICE suffix. formatSummary matches the exact week key names,
		// including this suffix, to choose weekday formatting.
		if(period == 0)summary = formatSummary("PREF_VOICELIMIT_MONTH",
											      "PREF_VOICELIMIT_MONTH_ENABLED",
											      "PREF_STARTDAY_MONTH_VOICE",
											      null,
											      "PREF_VOICELIMIT_MONTH_TIMESTAMP");
		else if(period == 1)summary = formatSummary("PREF_VOICELIMIT_WEEK",
										      "PREF_VOICELIMIT_WEEK_ENABLED",
										      "PREF_STARTDAY_WEEK_VOICE",
										      null,
										      "PREF_VOICELIMIT_WEEK_TIMESTAMP");
		else if(period == 2)summary = formatSummary("PREF_VOICELIMIT_DAY",
										      "PREF_VOICELIMIT_DAY_ENABLED",
										      null,
										      null,
										      "PREF_VOICELIMIT_DAY_TIMESTAMP");
		else if(period == 3)summary = formatSummary("PREF_VOICELIMIT_CUSTOM",
									      "PREF_VOICELIMIT_CUSTOM_ENABLED",
									      "PREF_STARTDAY_CUSTOM_VOICE",
									      "PREF_NUMBERDAY_CUSTOM_VOICE",
									      "PREF_VOICELIMIT_CUSTOM_TIMESTAMP");
		return summary;
	}
	
	private String getSummarySMS(int period){
		String summary = "";
		
		// SMS keys follow the same pattern with an _SMS suffix, and the week start-day key is
		// matched by name in formatSummary.
		if(period == 0)summary = formatSummary("PREF_SMSLIMIT_MONTH",
											      "PREF_SMSLIMIT_MONTH_ENABLED",
											      "PREF_STARTDAY_MONTH_SMS",
											      null,
											      "PREF_SMSLIMIT_MONTH_TIMESTAMP");
		else if(period == 1)summary = formatSummary("PREF_SMSLIMIT_WEEK",
										      "PREF_SMSLIMIT_WEEK_ENABLED",
										      "PREF_STARTDAY_WEEK_SMS",
										      null,
										      "PREF_SMSLIMIT_WEEK_TIMESTAMP");
		else if(period == 2)summary = formatSummary("PREF_SMSLIMIT_DAY",
										      "PREF_SMSLIMIT_DAY_ENABLED",
										      null,
										      null,
										      "PREF_SMSLIMIT_DAY_TIMESTAMP");
		else if(period == 3)summary = formatSummary("PREF_SMSLIMIT_CUSTOM",
									      "PREF_SMSLIMIT_CUSTOM_ENABLED",
									      "PREF_STARTDAY_CUSTOM_SMS",
									      "PREF_NUMBERDAY_CUSTOM_SMS",
									      "PREF_SMSLIMIT_CUSTOM_TIMESTAMP");
		return summary;
	}

	/**
	 * Reads the limit (default 0), the enabled flag (default true) and the reached timestamp
	 * (default -1). If enabled and reached, the result is only the reached label and date. If
	 * enabled and not reached, it is the value, the enabled label, then the start day and custom
	 * day count. If disabled, it is only the value and the disabled label.
	 */
	private String formatSummary(String trafficLimit,
								 String limitEnabled,
								 String limitStartday,
								 String limitNumberOfDays,
								 String limitReachedTs)
	{
		String summary = "";
		
		Resources res = mContext.getResources();
		long traffic_limit = mSharedPrefs.getLong(trafficLimit, 0);	
		boolean enabled = mSharedPrefs.getBoolean(limitEnabled, true);
		if(enabled)
		{
			String limitperiod = res.getString(R.string.evnedex_general_enabled);
			long limitmonth_timestamp = mSharedPrefs.getLong(limitReachedTs,-1);
			// Any stored value of 0 or more counts as reached, including 0; only -1 or a negative
			// value falls through to the normal summary.
			if(limitmonth_timestamp > -1){
				Date timestamp = new Date(limitmonth_timestamp);
				// Uses the default pattern and locale, so the printed date follows the device
				// locale.
				SimpleDateFormat fm = new SimpleDateFormat();
				
				summary = res.getString(R.string.evnedex_config_trafficlimit_reached)+": "+fm.format(timestamp);
			}
			else
			{
				// If mCurrentDialog is not 1, 2 or 3, the summary stays empty here, and the
				// start-day and day-count parts below are appended to an empty string.
				if(mCurrentDialog == 1)
				{
					summary = Tools.getTraffic_Limit(traffic_limit)+"   "+limitperiod+";  ";
				}
				else if(mCurrentDialog == 2)
				{
					summary = traffic_limit+" min  "+limitperiod+";  ";
				}
				else if(mCurrentDialog == 3)
				{
					summary = traffic_limit+"    "+limitperiod+";  ";
				}
				
				if(limitStartday != null)
				{
					// Week start days are stored as ints and printed through
					// PreferenceSettings.addDayToSummary. Every other start-day key is printed as
					// the raw int: a month start day stored as 15 gives "<start day label> 15; ".
					if(	limitStartday.equals("PREF_STARTDAY_WEEK")||
						limitStartday.equals("PREF_STARTDAY_WEEK_VOICE")||
						limitStartday.equals("PREF_STARTDAY_WEEK_SMS"))
					{
						summary+=res.getString(R.string.evnedex_limit_start_day);
						summary +=" "+PreferenceSettings.addDayToSummary((long)mSharedPrefs.getInt(limitStartday, 0))+"; ";
					}
					else{
						summary+=res.getString(R.string.evnedex_limit_start_day)+" "+mSharedPrefs.getInt(limitStartday, 0)+"; ";
					}
				}
				if(limitNumberOfDays != null)
				{
					// The custom day count (default 0) is appended last, with no trailing
					// separator.
					summary += res.getString(R.string.evnedex_traffic_alarm_custom)+": "+mSharedPrefs.getInt(limitNumberOfDays, 0);				
				}
			}
		}
		else
		{
			// A disabled limit ignores the reached timestamp, start day and day count entirely.
			String limitperiod = res.getString(R.string.evnedex_general_disabled);
			if(mCurrentDialog == 1)
			{
				summary = Tools.getTraffic_Limit(traffic_limit)+"   "+limitperiod;
			}
			else if(mCurrentDialog == 2)
			{
				summary = traffic_limit+" min  "+limitperiod;
			}
			else if(mCurrentDialog == 3)
			{
				summary = traffic_limit+"    "+limitperiod;
			}
		}

		return summary;
	}
	
	/**
	 * Grey is the fallback for a disabled limit, an unknown type, or an unknown period, because
	 * the enabled getters return false for an unknown period. An enabled limit is white until its
	 * timestamp is set, then red.
	 */
	public int getTextColor(int type, int period){
		int color = mContext.getResources().getColor(R.color.grey);
		int white = mContext.getResources().getColor(R.color.white);
		int red = mContext.getResources().getColor(R.color.red);
		
		if(type == 1)
		{
			// The two conditions exclude each other, so at most one reassignment happens; each
			// getter re-reads the preferences on every call.
			if(getEnabledStateData(period) && !getLimitReachedStateData(period))color = white;
			if (getEnabledStateData(period) && getLimitReachedStateData(period))color = red;
		}
		else if(type == 2)
		{
			if(getEnabledStateVoice(period) && !getLimitReachedStateVoice(period))color = white;
			if (getEnabledStateVoice(period) && getLimitReachedStateVoice(period))color = red;
		}
		else if(type == 3)
		{
			if(getEnabledStateSMS(period) && !getLimitReachedStateSMS(period))color = white;
			if (getEnabledStateSMS(period) && getLimitReachedStateSMS(period))color = red;
		}

		return color;
	}
	
	/**
	 * Returns true only when the stored timestamp exceeds -1; an unknown period keeps -1 and
	 * yields false. The initial true is always overwritten.
	 */
	private boolean getLimitReachedStateData(int period)
	{
		boolean reached = true;
		long	limitmonth_timestamp = -1;
		if(period == 0)limitmonth_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH_TIMESTAMP", -1);
		else if(period == 1)limitmonth_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK_TIMESTAMP", -1);
		else if(period == 2)limitmonth_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY_TIMESTAMP", -1);
		else if(period == 3)limitmonth_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP", -1);
		if(limitmonth_timestamp>-1)reached = true;
		else reached = false;
		
		return reached;
	}
	
	/**
	 * Same rule as the data variant, applied to the voice timestamp keys.
	 */
	private boolean getLimitReachedStateVoice(int period)
	{
		boolean reached = true;
		long	limitmonth_timestamp = -1;
		if(period == 0)limitmonth_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH_TIMESTAMP", -1);
		else if(period == 1)limitmonth_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK_TIMESTAMP", -1);
		else if(period == 2)limitmonth_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY_TIMESTAMP", -1);
		else if(period == 3)limitmonth_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM_TIMESTAMP", -1);		
		
		if(limitmonth_timestamp>-1)reached = true;
		else reached = false;
		return reached;
	}
	
	/**
	 * Same rule as the data variant, applied to the SMS timestamp keys.
	 */
	private boolean getLimitReachedStateSMS(int period)
	{
		boolean reached = true;
		long	limitmonth_timestamp = -1;
		if(period == 0)limitmonth_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH_TIMESTAMP", -1);
		else if(period == 1)limitmonth_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK_TIMESTAMP", -1);
		else if(period == 2)limitmonth_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY_TIMESTAMP", -1);
		else if(period == 3)limitmonth_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM_TIMESTAMP", -1);		
		
		if(limitmonth_timestamp>-1)reached = true;
		else reached = false;
		return reached;
	}
	
	/**
	 * A missing flag defaults to true, the same default formatSummary and the check methods use;
	 * an unknown period yields false.
	 */
	private boolean getEnabledStateData(int period)
	{
		boolean enabled = false;
		if(period == 0)enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", true);
		else if(period == 1)enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", true);
		else if(period == 2)enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", true);
		else if(period == 3)enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED",true);
		
		return enabled;
	}
	
	/**
	 * Voice counterpart of getEnabledStateData, with the same defaults.
	 */
	private boolean getEnabledStateVoice(int period)
	{
		boolean enabled = false;
		if(period == 0)enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", true);
		else if(period == 1)enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", true);
		else if(period == 2)enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", true);
		else if(period == 3)enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED",true);
		
		return enabled;
	}
	
	/**
	 * SMS counterpart of getEnabledStateData, with the same defaults.
	 */
	private boolean getEnabledStateSMS(int period)
	{
		boolean enabled = false;
		if(period == 0)enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", true);
		else if(period == 1)enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", true);
		else if(period == 2)enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", true);
		else if(period == 3)enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED",true);
		
		return enabled;
	}
	
	/**
	 * The checkbox mirrors the stored enabled flag; an unknown viewType yields false.
	 */
	public boolean getCheckedState(int viewType, int period)
	{
		boolean enabled = false;
		if(viewType == 1)enabled = getEnabledStateData(period);
		else if(viewType == 2)enabled = getEnabledStateVoice(period);
		else if(viewType == 3)enabled = getEnabledStateSMS(period);
		
		return enabled;
	}

	/**
	 * Each check method forwards to the matching monitor call only when its enabled flag (default
	 * true) is set and the monitor is non-null.
	 */
	public void checkMonthLimit_SMS(){
		
		boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", true);
		if(enabled && monitor != null){
			monitor.SMS_checkLimitMonth();
		}
	}
	public void checkWeekLimit_SMS(){
		
		boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", true);
		if(enabled && monitor != null){
			monitor.SMS_checkLimitWeek();
		}
	}
	public void checkDayLimit_SMS(){
		
		boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", true);
		if(enabled && monitor != null){
			monitor.SMS_checkLimitDay();
		}
	}
	public void checkCustomLimit_SMS(){
		
		boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", true);
		if(enabled && monitor != null){
			monitor.SMS_checkLimitCustom();
		}
	}
	
	/**
	 * Voice checks follow the same gating on the voice enabled keys.
	 */
	public void checkMonthLimit_Voice(){
		
		boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", true);
		if(enabled && monitor != null){
			monitor.Voice_checkLimitMonth();
		}
	}
	public void checkWeekLimit_Voice(){
		
		boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", true);
		if(enabled && monitor != null){
			monitor.Voice_checkLimitWeek();
		}
	}
	public void checkDayLimit_Voice(){
	
		boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", true);
		if(enabled && monitor != null){
			monitor.Voice_checkLimitDay();
		}
	}
	public void checkCustomLimit_Voice(){
	
		boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", true);
		if(enabled && monitor != null){
			monitor.Voice_checkLimitCustom();
		}
	}
	/**
	 * Traffic checks follow the same gating on the traffic enabled keys.
	 */
	public void checkMonthLimit_Traffic(){
		
		boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", true);
		if(enabled && monitor != null){
			monitor.Traffic_checkLimitMonth();
		}
		
	}
	public void checkWeekLimit_Traffic(){
		
		boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", true);
		if(enabled && monitor != null){
			monitor.Traffic_checkLimitWeek();
		}
	}
	public void checkDayLimit_Traffic(){
	
		boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", true);
		if(enabled && monitor != null){
			monitor.Traffic_checkLimitDay();
		}
	}
	/**
	 * Last of the gated forwards; a disabled custom traffic limit or a null monitor makes this a
	 * no-op.
	 */
	public void checkCustomLimit_Traffic(){
		
		boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", true);
		if(enabled && monitor != null){
			monitor.Traffic_checkLimitCustom();
		}
	}
}
