/*
 * Shows a dialog where the user edits one usage limit, and for most periods a start day, for one
 * of three counters (data, voice, SMS) and one of four periods, and saves the result to
 * SharedPreferences. showConfigDialog stores the view type and period in fields, then in a fixed
 * order builds and shows the dialog, sets the title, reveals and fills the matching picker
 * sections from the prefs, and wires the buttons. Every later step reads mConfigLayout, so the
 * dialog must be built first. OK writes the pickers back to the same keys they were loaded from,
 * commits, runs the matching SetupAssistantUtils check and closes the dialog; Cancel only closes
 * it.
 */
package com.tm.prefs.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvelio.android.picker.DayPicker;
import com.belvelio.android.picker.NumberPicker;
import com.belvelio.android.picker.UnitPicker;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

/**
 * 
 * Shows up the configure dialog and call the functions 
 * 
 *
 */

public class SetupAssistantConfigDialog
	{
		/**
		 * Log tag passed to LOG.dd for the step timings measured in showConfigDialog.
		 */
		protected static final String TAG = "RO.SetupAssistantConfig";
		/**
		 * Dialog created by getConfigDialog; both button listeners close it with cancel().
		 */
		AlertDialog mConfigDialog;

		/**
		 * Root returned by the inflater in getConfigDialog. Every picker, text and section lookup
		 * in this class goes through it, so it must be set before any other method runs.
		 */
		View mConfigLayout;
		/* 0 = month, 1 = week, 2 = day, 3 = custom */
		int mPeriod;
		/* 1 = data, 2 = voice, 3 = sms */
		int mViewType;
		/**
		 * Core mediator singleton; only the month branches of the save methods use it, to pass the
		 * chosen start day on through setStartDay.
		 */
		TMCoreMediator mMediator;
		/**
		 * Preferences this dialog reads the current values from and writes the edited values to;
		 * the same instance is handed to each SetupAssistantUtils it creates.
		 */
		SharedPreferences mSharedPrefs; 
		/**
		 * Activity used to build the AlertDialog, get the LayoutInflater and look up the
		 * layout_root parent for inflation.
		 */
		Activity mConfigActivity;
		/**
		 * Application context fetched once from the mediator and passed to SetupAssistantUtils
		 * when values are saved.
		 */
		Context mCtx;
		
		/**
		 * Takes the mediator and app context once at construction, so one instance can show the
		 * dialog again and again; each showConfigDialog call builds a fresh dialog and layout.
		 */
		public SetupAssistantConfigDialog(Activity ConfigActivity, SharedPreferences sharedPrefs)
			{
				this.mConfigActivity = ConfigActivity;
				this.mMediator = TMCoreMediator.getInstance();
				this.mCtx = TMCoreMediator.getAppContext();
				this.mSharedPrefs = sharedPrefs;
			}
		
		public void showConfigDialog(int viewType, int period)
			{
				// Both fields must be set before the steps below, since title, content, and later
				// the save on OK all branch on them. The OK listener reads them when clicked, so
				// calling showConfigDialog again before the user clicks OK changes what an earlier
				// dialog saves.
				mViewType = viewType;
				mPeriod = period;
				
				// Each step below is timed in milliseconds with System.currentTimeMillis and
				// logged; t1 is moved to t2 after each log so every figure covers only one step.
				long t1 = System.currentTimeMillis();
				// Must run first: it inflates mConfigLayout and shows the dialog, and the title,
				// content and button steps all look up views in that layout.
				getConfigDialog();
				long t2 = System.currentTimeMillis();
				LOG.dd(TAG, "getConfigDialog: " + (t2 - t1));
				t1 = t2;
				getConfigTitle();
				t2 = System.currentTimeMillis();
				LOG.dd(TAG, "getConfigTitle: " + (t2 - t1));
				t1 = t2;
				getConfigContent();
				t2 = System.currentTimeMillis();
				LOG.dd(TAG, "getConfigContent: " + (t2 - t1));
				t1 = t2;
				configureDialogButtons();
				t2 = System.currentTimeMillis();
				LOG.dd(TAG, "configureDialogButtons: " + (t2 - t1));
			}

		

		private void getConfigContent() 
			{
			// Each view type shows its own limit section: type 1 shows the traffic section with
			// number and unit pickers, types 2 and 3 share the single-number voice/SMS section.
			// Any other value leaves the content untouched, and the OK button then saves nothing.
			if (mViewType == 1)
				{
				TextView tv = (TextView) mConfigLayout.findViewById(R.id.limit_txt);
				tv.setText(R.string.evnedex_traffic_alarm_limit_d);
				RelativeLayout rlt = (RelativeLayout) mConfigLayout.findViewById(R.id.limit_traffic);
				rlt.setVisibility(View.VISIBLE);	
				
				// Called before the prefs are loaded so that the start-day and day-count rows that
				// the setter fills are already visible.
				configureViewsForStartday();					
				/* Put the value of the prefs into the pickers */
				setPickerData();
				}
			else if (mViewType == 2)
				{
				TextView tv = (TextView) mConfigLayout.findViewById(R.id.limit_txt);
				tv.setText(R.string.evnedex_voice_alarm_limit_d);
				LinearLayout ll = (LinearLayout) mConfigLayout.findViewById(R.id.limit_voice_sms);
				ll.setVisibility(View.VISIBLE);	
				
				configureViewsForStartday();
				/* Put the value of the prefs into the pickers */
				setPickerVoice();
				}
			else if (mViewType == 3)
				{
				TextView tv = (TextView) mConfigLayout.findViewById(R.id.limit_txt);
				tv.setText(R.string.evnedex_sms_alarm_limit_d);
				LinearLayout ll = (LinearLayout) mConfigLayout.findViewById(R.id.limit_voice_sms);
				ll.setVisibility(View.VISIBLE);
								
				configureViewsForStartday();
				/* Put the value of the prefs into the pickers */
				setPickerSMS();
				}					
			}

		
		/*
		 * Put the value of the prefs into the pickers for the dataconnection
		 */
		private void setPickerData() 
			{				
			// Loads the stored data limit for the chosen period into the pickers. A missing key
			// reads as 0. The single stored long is split by Tools into a number and a unit for
			// two pickers, and getPickerData joins them again with Tools.getTraffic_Limit. The day
			// period (2) has no start-day picker, and only custom (3) also loads a day count.
			if (mPeriod == 0)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_data);					
				UnitPicker traffic_unit = (UnitPicker) mConfigLayout.findViewById(R.id.unit_picker_data);
				long trafficlimit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);
				traffic_number.setCurrent(Tools.getTraffic_Limit_Scaled(trafficlimit));					
				traffic_unit.setCurrent(Tools.getTraffic_Limit_Unit(trafficlimit));					
				
				NumberPicker startday = (NumberPicker) mConfigLayout.findViewById(R.id.start_day_picker);
				int day = mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 0);		
				startday.setCurrent(day);
				}
			else if (mPeriod == 1)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_data);					
				UnitPicker traffic_unit = (UnitPicker) mConfigLayout.findViewById(R.id.unit_picker_data);
				long trafficlimit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0);
				traffic_number.setCurrent(Tools.getTraffic_Limit_Scaled(trafficlimit));					
				traffic_unit.setCurrent(Tools.getTraffic_Limit_Unit(trafficlimit));					
				
				// Week uses the DayPicker in the startday_week row, not the numeric
				// start_day_picker that month and custom share.
				DayPicker startday = (DayPicker) mConfigLayout.findViewById(R.id.start_day_of_week_picker);
				int day = mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 0);		
				startday.setCurrent(day);
				}
			else if (mPeriod == 2)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_data);					
				UnitPicker traffic_unit = (UnitPicker) mConfigLayout.findViewById(R.id.unit_picker_data);
				long trafficlimit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0);				
				traffic_number.setCurrent(Tools.getTraffic_Limit_Scaled(trafficlimit));					
				traffic_unit.setCurrent(Tools.getTraffic_Limit_Unit(trafficlimit));					
				}
			else if (mPeriod == 3)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_data);					
				UnitPicker traffic_unit = (UnitPicker) mConfigLayout.findViewById(R.id.unit_picker_data);
				long trafficlimit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0);	
				traffic_number.setCurrent(Tools.getTraffic_Limit_Scaled(trafficlimit));					
				traffic_unit.setCurrent(Tools.getTraffic_Limit_Unit(trafficlimit));	
				
				NumberPicker startday = (NumberPicker) mConfigLayout.findViewById(R.id.start_day_picker);
				int day = mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM", 0);		
				startday.setCurrent(day);
				
				// Only the custom period has a day count; it comes from its own key and defaults
				// to 0 when nothing has been saved.
				NumberPicker numberday = (NumberPicker) mConfigLayout.findViewById(R.id.number_of_day_picker);
				int numberdays = mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 0);		
				numberday.setCurrent(numberdays);
				}		
			}
		/*
		 * Put the value of the prefs into the picker for the voiceconnection
		 */
		private void setPickerVoice() 
			{	
			// Same layout per period as setPickerData, but voice has one plain number picker and
			// no unit. The limit is stored as a long and narrowed with an int cast for the picker;
			// getPickerVoice only ever stores int picker values, so a value saved here comes back
			// unchanged. Start-day keys carry a _VOICE suffix to keep them apart from the data and
			// SMS start days.
			if (mPeriod == 0)
				{	
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0);
				traffic_number.setCurrent((int) trafficlimit);					
				
				NumberPicker startday = (NumberPicker) mConfigLayout.findViewById(R.id.start_day_picker);
				int day = mSharedPrefs.getInt("PREF_STARTDAY_MONTH_VOICE", 0);		
				startday.setCurrent(day);
				}
			else if (mPeriod == 1)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK", 0);
				traffic_number.setCurrent((int) trafficlimit);					
				
				DayPicker startday = (DayPicker) mConfigLayout.findViewById(R.id.start_day_of_week_picker);
				int day = mSharedPrefs.getInt("PREF_STARTDAY_WEEK_VOICE", 0);		
				startday.setCurrent(day);
				}
			else if (mPeriod == 2)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY", 0);
				traffic_number.setCurrent((int) trafficlimit);					
				}
			else if (mPeriod == 3)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM", 0);	
				traffic_number.setCurrent((int) trafficlimit);					
				
				NumberPicker startday = (NumberPicker) mConfigLayout.findViewById(R.id.start_day_picker);
				int day = mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM_VOICE", 0);		
				startday.setCurrent(day);
				
				NumberPicker numberday = (NumberPicker) mConfigLayout.findViewById(R.id.number_of_day_picker);
				int numberdays = mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 0);		
				numberday.setCurrent(numberdays);
				}		
			}
		
		/*
		 * Put the value of the prefs into the picker for the smsconnection
		 */
		private void setPickerSMS() 
			{				
			// Mirrors setPickerVoice with the SMS keys; the voice and SMS views share the same
			// number_picker_voice_sms widget, so only the key decides which limit is shown.
			if (mPeriod == 0)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0);
				traffic_number.setCurrent((int) trafficlimit);					
				
				NumberPicker startday = (NumberPicker) mConfigLayout.findViewById(R.id.start_day_picker);
				int day = mSharedPrefs.getInt("PREF_STARTDAY_MONTH_SMS", 0);		
				startday.setCurrent(day);
				}
			else if (mPeriod == 1)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK", 0);
				traffic_number.setCurrent((int) trafficlimit);					
				
				DayPicker startday = (DayPicker) mConfigLayout.findViewById(R.id.start_day_of_week_picker);
				int day = mSharedPrefs.getInt("PREF_STARTDAY_WEEK_SMS", 0);		
				startday.setCurrent(day);
				}
			else if (mPeriod == 2)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY", 0);
				traffic_number.setCurrent((int) trafficlimit);					
				}
			else if (mPeriod == 3)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM", 0);	
				traffic_number.setCurrent((int) trafficlimit);					
				
				NumberPicker startday = (NumberPicker) mConfigLayout.findViewById(R.id.start_day_picker);
				int day = mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM_SMS", 0);		
				startday.setCurrent(day);
				
				NumberPicker numberday = (NumberPicker) mConfigLayout.findViewById(R.id.number_of_day_picker);
				int numberdays = mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 0);		
				numberday.setCurrent(numberdays);
				}		
			}

		
		/*
		 * Get the value from the picker and put them into the correct prefs, 
		 * function must check what the selected period and viewtype is.
		 */
		private void getPickerValues() 
			{	
			// Routes the OK click to the save method for the current view type; a view type
			// outside 1 to 3 saves nothing.
			if (mViewType == 1)
				{
				getPickerData();
				}
			else if (mViewType == 2)
				{
				getPickerVoice();
				}
			else if (mViewType == 3)
				{
				getPickerSMS();
				}			
			}
		
		/*
		 * Get the value out of the picker for the dataconnection and
		 * put them into the correct prefs, 
		 * after getting the values from the picker for the 
		 * selected period the alert thresholds will be checked  
		 */
		private void getPickerData() 
			{	
			// One editor collects all puts for the branch and a single commit writes them
			// together. The utils object is built with the current period before the branch,
			// though each branch calls only the check that matches it.
			SharedPreferences.Editor editor = mSharedPrefs.edit();		
			SetupAssistantUtils utils = new SetupAssistantUtils(mSharedPrefs, mCtx, mPeriod);
			if (mPeriod == 0)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_data);					
				UnitPicker traffic_unit = (UnitPicker) mConfigLayout.findViewById(R.id.unit_picker_data);
				// Joins the number and unit pickers back into one long limit with
				// Tools.getTraffic_Limit, the reverse of the split done in setPickerData.
				long trafficlimit = Tools.getTraffic_Limit(traffic_number.getCurrent(), traffic_unit.getCurrentUnit());						
				editor.putLong("PREF_TRAFFICLIMIT_MONTH", trafficlimit);
				
				NumberPicker startday = (NumberPicker) mConfigLayout.findViewById(R.id.start_day_picker);				
				int day = startday.getCurrent();			
				// Only the month period passes the start day to the mediator; week and custom
				// store theirs in prefs only.
				mMediator.setStartDay(day);
				editor.putInt("PREF_STARTDAY_MONTH", day);								
				// commit() writes synchronously, so the check on the next line, working on the
				// same SharedPreferences instance, already sees the new limit and start day.
				editor.commit();	
				
				utils.checkMonthLimit_Traffic();
				}
			else if (mPeriod == 1)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_data);					
				UnitPicker traffic_unit = (UnitPicker) mConfigLayout.findViewById(R.id.unit_picker_data);
				long trafficlimit = Tools.getTraffic_Limit(traffic_number.getCurrent(), traffic_unit.getCurrentUnit());		
				editor.putLong("PREF_TRAFFICLIMIT_WEEK", trafficlimit);
				
				// Week reads the day from the DayPicker and stores it under PREF_STARTDAY_WEEK;
				// the numeric start_day_picker is not read for this period.
				DayPicker startday = (DayPicker) mConfigLayout.findViewById(R.id.start_day_of_week_picker);
				int day = startday.getCurrent();			
				editor.putInt("PREF_STARTDAY_WEEK", day);								
				editor.commit();	
				
				utils.checkWeekLimit_Traffic();
				}
			else if (mPeriod == 2)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_data);					
				UnitPicker traffic_unit = (UnitPicker) mConfigLayout.findViewById(R.id.unit_picker_data);
				long trafficlimit = Tools.getTraffic_Limit(traffic_number.getCurrent(), traffic_unit.getCurrentUnit());							
				editor.putLong("PREF_TRAFFICLIMIT_DAY", trafficlimit);
				// Day has no start day, so only the limit is written before the day check.
				editor.commit();
				
				utils.checkDayLimit_Traffic();
				}
			else if (mPeriod == 3)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_data);					
				UnitPicker traffic_unit = (UnitPicker) mConfigLayout.findViewById(R.id.unit_picker_data);
				long trafficlimit = Tools.getTraffic_Limit(traffic_number.getCurrent(), traffic_unit.getCurrentUnit());						
				editor.putLong("PREF_TRAFFICLIMIT_CUSTOM", trafficlimit);
				
				NumberPicker startday = (NumberPicker) mConfigLayout.findViewById(R.id.start_day_picker);				
				int day = startday.getCurrent();			
				// Custom stores both its start day and its length in days from the two numeric
				// pickers, then commits once before the custom check.
				editor.putInt("PREF_STARTDAY_CUSTOM", day);
				
				NumberPicker number_of_days = (NumberPicker) mConfigLayout.findViewById(R.id.number_of_day_picker);				
				int numday = number_of_days.getCurrent();			
				editor.putInt("PREF_NUMBERDAY_CUSTOM", numday);								
				editor.commit();	
				
				utils.checkCustomLimit_Traffic();
				}			
			}
		/*
		 * Get the value out of the picker for the voiceconnection and
		 * put them into the correct prefs, 
		 * after getting the values from the picker for the 
		 * selected period the alert thresholds will be checked  
		 */
		private void getPickerVoice() 
			{	
			// Voice limits are a plain count from one picker, widened to long for putLong with no
			// unit conversion, so a picker value of 300 is stored as 300 under the period's key.
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			SetupAssistantUtils utils = new SetupAssistantUtils(mSharedPrefs, mCtx, mPeriod);
			if (mPeriod == 0)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = traffic_number.getCurrent();								
				editor.putLong("PREF_VOICELIMIT_MONTH", trafficlimit);

				NumberPicker startday = (NumberPicker) mConfigLayout.findViewById(R.id.start_day_picker);				
				int day = startday.getCurrent();			
				// As for data, only the month branch passes its start day to the mediator, here
				// the voice start day.
				mMediator.setStartDay(day);
				editor.putInt("PREF_STARTDAY_MONTH_VOICE", day);								
				editor.commit();	
				
				utils.checkMonthLimit_Voice();
				}
			else if (mPeriod == 1)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = traffic_number.getCurrent();								
				editor.putLong("PREF_VOICELIMIT_WEEK", trafficlimit);
				
				DayPicker startday = (DayPicker) mConfigLayout.findViewById(R.id.start_day_of_week_picker);
				int day = startday.getCurrent();			
				editor.putInt("PREF_STARTDAY_WEEK_VOICE", day);								
				editor.commit();
				
				utils.checkWeekLimit_Voice();
				}
			else if (mPeriod == 2)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = traffic_number.getCurrent();								
				editor.putLong("PREF_VOICELIMIT_DAY", trafficlimit);
				editor.commit();
				
				utils.checkDayLimit_Voice();
				}
			else if (mPeriod == 3)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = traffic_number.getCurrent();								
				editor.putLong("PREF_VOICELIMIT_CUSTOM", trafficlimit);
				
				NumberPicker startday = (NumberPicker) mConfigLayout.findViewById(R.id.start_day_picker);				
				int day = startday.getCurrent();			
				editor.putInt("PREF_STARTDAY_CUSTOM_VOICE", day);
				
				NumberPicker number_of_days = (NumberPicker) mConfigLayout.findViewById(R.id.number_of_day_picker);				
				int numday = number_of_days.getCurrent();			
				editor.putInt("PREF_NUMBERDAY_CUSTOM_VOICE", numday);								
				editor.commit();	
				
				utils.checkCustomLimit_Voice();
				}		
			}
			
		/*
		 * Get the value out of the picker for the smsconnection and
		 * put them into the correct prefs, 
		 * after getting the values from the picker for the 
		 * selected period the alert thresholds will be checked  
		 */
		private void getPickerSMS() 
			{	
			// Same flow as getPickerVoice with SMS keys: write the count and start-day fields for
			// the period, commit, then run the SMS check for that period.
			SharedPreferences.Editor editor = mSharedPrefs.edit();	
			SetupAssistantUtils utils = new SetupAssistantUtils(mSharedPrefs, mCtx, mPeriod);
			if (mPeriod == 0)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = traffic_number.getCurrent();								
				editor.putLong("PREF_SMSLIMIT_MONTH", trafficlimit);

				NumberPicker startday = (NumberPicker) mConfigLayout.findViewById(R.id.start_day_picker);				
				int day = startday.getCurrent();			
				// The month SMS start day is passed to the mediator too, so whichever counter is
				// saved last for a month decides the value it holds.
				mMediator.setStartDay(day);
				editor.putInt("PREF_STARTDAY_MONTH_SMS", day);								
				editor.commit();	
				
				utils.checkMonthLimit_SMS();
				}
			else if (mPeriod == 1)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = traffic_number.getCurrent();								
				editor.putLong("PREF_SMSLIMIT_WEEK", trafficlimit);
				
				DayPicker startday = (DayPicker) mConfigLayout.findViewById(R.id.start_day_of_week_picker);
				int day = startday.getCurrent();			
				editor.putInt("PREF_STARTDAY_WEEK_SMS", day);								
				editor.commit();
				
				utils.checkWeekLimit_SMS();
				}
			else if (mPeriod == 2)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = traffic_number.getCurrent();								
				editor.putLong("PREF_SMSLIMIT_DAY", trafficlimit);
				editor.commit();
				
				utils.checkDayLimit_SMS();
				}
			else if (mPeriod == 3)
				{
				NumberPicker traffic_number = (NumberPicker) mConfigLayout.findViewById(R.id.number_picker_voice_sms);					
				long trafficlimit = traffic_number.getCurrent();								
				editor.putLong("PREF_SMSLIMIT_CUSTOM", trafficlimit);
				
				NumberPicker startday = (NumberPicker) mConfigLayout.findViewById(R.id.start_day_picker);				
				int day = startday.getCurrent();			
				editor.putInt("PREF_STARTDAY_CUSTOM_SMS", day);
				
				NumberPicker number_of_days = (NumberPicker) mConfigLayout.findViewById(R.id.number_of_day_picker);				
				int numday = number_of_days.getCurrent();			
				editor.putInt("PREF_NUMBERDAY_CUSTOM_SMS", numday);								
				editor.commit();	
				
				utils.checkCustomLimit_SMS();
				}
			}
		
		
		/*
		 * After the view is started and the period is selected 
		 * correct view will show up 
		 * (month and custom with startday, week with startday_week, day without startday)
		 */
		private void configureViewsForStartday() 
		{		
		// The label is first made visible and then hidden again for the day period; INVISIBLE
		// keeps its space in the layout, unlike GONE. This method only ever turns sections on,
		// which works because getConfigDialog inflates a new layout on every showConfigDialog
		// call.
		TextView tv = (TextView) mConfigLayout.findViewById(R.id.startday_txt);
		tv.setVisibility(View.VISIBLE);		
		if (mPeriod == 2)
			{
			tv.setVisibility(View.INVISIBLE);
			}
		
		// Month and custom share the numeric startday row and differ only in label text; week
		// shows the separate startday_week row that holds the DayPicker. Day shows neither,
		// matching the setters and savers, which read no start day for period 2.
		if (mPeriod == 0)
			{
			tv.setText(R.string.evnedex_traffic_alarm_start);
			LinearLayout ll = (LinearLayout) mConfigLayout.findViewById(R.id.startday);
			ll.setVisibility(View.VISIBLE);
			}
		else if (mPeriod == 3)
			{
			tv.setText(R.string.evnedex_traffic_alarm_start_custom);
			LinearLayout ll = (LinearLayout) mConfigLayout.findViewById(R.id.startday);
			ll.setVisibility(View.VISIBLE);
			}
		else if (mPeriod == 1)
			{
			tv.setText(R.string.evnedex_traffic_alarm_week);
			LinearLayout ll = (LinearLayout) mConfigLayout.findViewById(R.id.startday_week);
			ll.setVisibility(View.VISIBLE);						
			}
		
		// The row with the number-of-days picker is shown only for the custom period, the only one
		// that loads and saves a day count.
		if (mPeriod == 3)
			{
			RelativeLayout rlt = (RelativeLayout) mConfigLayout.findViewById(R.id.numberday_conf);
			rlt.setVisibility(View.VISIBLE);
			}
		}
		
		
		/*
		 * clicked View will be defined and prepared for the title
		 */
		private void getConfigTitle()
			{
				TextView tv = (TextView) mConfigLayout.findViewById(R.id.title);				
				// Title is the text for the view type, a colon and space, then the text for the
				// period, both looked up in SetupAssistant's static tables. For example viewType 2
				// and period 1 give mTitleConfig.get(2) + ": " + mContentConfigText.get(2).get(1).
				String title = SetupAssistant.mTitleConfig.get(mViewType) +  ": " +
				SetupAssistant.mContentConfigText.get(mViewType).get(mPeriod);

				tv.setText(title);
			}
		

		/*
		 * Build the AlartDialog for the configure option in setupassistant
		 */
		private void getConfigDialog() 
			{
			// The dialog is built on the activity, not the app context, since it is shown in that
			// activity's window.
			AlertDialog.Builder adb = new AlertDialog.Builder(mConfigActivity);

			LayoutInflater inflater = (LayoutInflater) mConfigActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a non-null parent, the two-argument inflate attaches the new views to that
			// parent and returns the parent; with a null parent it returns the inflated root. In
			// both cases every findViewById in this class searches from the returned view.
			mConfigLayout = inflater.inflate(R.layout.dialog_settings_setup_config, (ViewGroup) mConfigActivity.findViewById(R.id.layout_root));
			mConfigDialog = adb.create();
			// Zero padding on all four sides so the custom layout fills the dialog; the dialog has
			// no builder buttons, so the layout's own OK and Cancel buttons are the only controls.
			mConfigDialog.setView(mConfigLayout, 0, 0, 0, 0);
			// The dialog is shown before its title and content are filled in; the later steps
			// update views that are already on screen.
			mConfigDialog.show();
			}
		
		/*
		 * Configure the buttons for the alert dialog to cancel it or to save the values from the numberpicker
		 */
		private void configureDialogButtons() 
			{
			Button btnOK = (Button) mConfigLayout.findViewById(R.id.info_ok);
			btnOK.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{							
					// Saves before closing, so the commit and the limit check both finish on the
					// UI thread before the dialog goes away. If the save throws, the dialog stays
					// open.
					getPickerValues();							
					mConfigDialog.cancel();							
				}
			});				
			Button btnCancel = (Button) mConfigLayout.findViewById(R.id.info_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
						{
						// Cancel closes the dialog without reading the pickers, so nothing entered
						// since opening is written to the prefs.
						mConfigDialog.cancel();							
					}
				});
			}
	}
