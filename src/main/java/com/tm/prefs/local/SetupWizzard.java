/*
 * Runs a dialog wizard in which the user sets a data limit for a month, week, day or custom-length
 * period, and also voice and SMS limits when the configuration reports TM Plus. show() builds the
 * dialog, loads the last wizard state into mLimitContainer, wires the buttons and fills every
 * widget from that container. Spinner listeners and the OK button write user input back into the
 * same container. A confirmation dialog then summarises it, and its OK button writes the
 * period-specific limit preferences plus the raw wizard state before closing both dialogs.
 */
package com.tm.prefs.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

import java.util.HashMap;
import java.util.Map;

public class SetupWizzard {

	protected static final String TAG = "RO.SetupWizzard";
	/**
	 * Used as the owner for both AlertDialog builders and for the layout inflater; mCtx is used
	 * only for resources and strings.
	 */
	private Activity mActivity;
	private Context	mCtx;
	private View mLayout;
	/**
	 * Working state of the wizard, keyed by the KEY_* constants; loaded once per show() and then
	 * read and written by every listener, by the summary text and by both save methods.
	 */
	public  SparseIntArray mLimitContainer;
	TMCoreMediator mediator;
	/**
	 * Decides whether the voice and SMS fields are shown, read on OK, summarised and saved.
	 */
	boolean isTMPlus;

	/**
	 * The wizard dialog; it is closed by its own Cancel button or by OK in the confirmation
	 * dialog.
	 */
	private AlertDialog mDialog;

	private AlertDialog mConfirmationDialog;

	/**
	 * One preferences store holds both the wizard's own KEY_* entries and the PREF_* limit
	 * settings.
	 */
	private SharedPreferences mSharedPrefs;

	/**
	 * These are spinner positions in R.array.evnedex_limit_periods. The chosen position is stored
	 * directly as KEY_PERIOD and compared with these values, so the array must be ordered month,
	 * week, day, custom.
	 */
	private int PERIOD_MONTH 	= 0;
	private int PERIOD_WEEK 	= 1;
	private int PERIOD_DAY		= 2;
	private int PERIOD_CUSTOM   = 3;

	/**
	 * Rows whose visibility depends on the chosen period; they are assigned in getTableRows and
	 * toggled again by the period spinner listener.
	 */
	private TableRow mRowStartDay;
	private TableRow mRowStartDayWeek;
	private TableRow mRowNumberOfDays;

	

	/**
	 * The voice and SMS fields are looked up only when isTMPlus, so they stay null otherwise and
	 * are only read under the same check.
	 */
	private EditText mDataLimit;
	private EditText mVoiceLimit;
	private EditText mSMSLimit;

	/**
	 * These keys must stay consecutive from 0, because loadConfiguration and saveConfiguration
	 * loop i from 0 to keys.size()-1 and use i as both the map key and the container key.
	 */
	public static final int KEY_PERIOD       		 = 0;
	public static final int KEY_STARTDAY     		 = 1;
	public static final int KEY_STARTDAYOFWEEK    	 = 2;
	public static final int KEY_NUMBEROFDAYS     	 = 3;
	public static final int KEY_DATALIMIT     		 = 4;
	public static final int KEY_DATAUNIT    		 = 5;
	public static final int KEY_VOICELIMIT  		 = 6;
	public static final int KEY_SMSLIMIT    		 = 7;

	/**
	 * Maps each KEY_* index to the preference name under which that wizard value is stored as a
	 * long; it is static and refilled with the same entries by every constructor.
	 */
	private static final HashMap<Integer, String> keys = new HashMap<Integer, String>();

	/**
	 * Fallback values used by loadConfiguration when a wizard key has never been saved; being
	 * static, each new instance overwrites them from the current preferences.
	 */
	private static final Map<Integer, Long> defaults  = new HashMap<Integer, Long>();


	/**
	 * Everything here reads preferences only; no view is touched until show() is called.
	 */
	public SetupWizzard(Activity activity) {
		this.mActivity = activity;
		this.mediator = TMCoreMediator.getInstance();
		this.mCtx = mediator.getAppContext();
		mSharedPrefs = LocalPreferences.getSharedPreferences();
		isTMPlus = mediator.getTMConfiguration().isTMPlus();
		keys.put(KEY_PERIOD, "KEY_PERIOD");
		keys.put(KEY_STARTDAY, "KEY_STARTDAY");
		keys.put(KEY_STARTDAYOFWEEK, "KEY_STARTDAYOFWEEK");
		keys.put(KEY_NUMBEROFDAYS, "KEY_NUMBEROFDAYS");
		keys.put(KEY_DATALIMIT, "KEY_DATALIMIT");
		keys.put(KEY_DATAUNIT, "KEY_DATAUNIT");
		keys.put(KEY_VOICELIMIT, "KEY_VOICELIMIT");
		keys.put(KEY_SMSLIMIT, "KEY_SMSLIMIT");
		
		// The stored monthly traffic limit is split by Tools into a scaled number and a unit,
		// which become the defaults for the data field and the unit spinner.
		long datalimitMonth = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);
		// 0 is PERIOD_MONTH, so a first run starts on the monthly period.
		defaults.put(KEY_PERIOD, 0l);
		// These preferences are written with putInt by updateSharedPreferences, so they are read
		// with getInt and widened to fit the Long map.
		defaults.put(KEY_STARTDAY, (long)mSharedPrefs.getInt("PREF_STARTDAY_MONTH",0));
		defaults.put(KEY_STARTDAYOFWEEK, (long)mSharedPrefs.getInt("PREF_STARTDAY_WEEK",0));
		defaults.put(KEY_NUMBEROFDAYS, (long)mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 0));
		defaults.put(KEY_DATALIMIT, (long)Tools.getTraffic_Limit_Scaled(datalimitMonth));
		// The unit is stored as its enum ordinal, which doubles as a spinner position in the unit
		// spinner and as an index into getUnit().
		defaults.put(KEY_DATAUNIT, (long)Tools.getTraffic_Limit_Unit(datalimitMonth).ordinal());
		defaults.put(KEY_VOICELIMIT, mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0));
		defaults.put(KEY_SMSLIMIT, mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0));
	}



	/**
	 * shows the wizard dialog
	 */
	private void getWizzardDialog() {

		// Inflates and shows the wizard; mLayout must be set here before configureButtons and
		// getContent, which find all their views inside it.
		AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mLayout = inflater.inflate(R.layout.dialog_wizzard,
				(ViewGroup) mActivity
						.findViewById(R.id.layout_root));
		mDialog = adb.create();
		// Zero spacing lets the inflated layout fill the dialog without the default padding.
		mDialog.setView(mLayout, 0, 0, 0, 0);
		mDialog.show();

	}


	public void show(){
		this.getWizzardDialog();
		// The container must exist before configureButtons installs listeners that write to it and
		// before getContent reads it to fill the widgets.
		mLimitContainer = this.loadConfiguration();
		this.configureButtons();
		this.getContent();

	}

	/**
	 * Wires the wizard's OK and Cancel buttons; OK only collects the typed limits and opens the
	 * confirmation, so nothing is persisted at this step.
	 */
	private void configureButtons() {
		Button btnOK = (Button) mLayout.findViewById(R.id.info_ok);
		btnOK.setVisibility(View.VISIBLE);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// read out traffic limit
				int datalimit = 0;
				// An empty field counts as 0, meaning no limit. Text that is not a valid int makes
				// parseInt throw NumberFormatException.
				String limit = mDataLimit.getText().toString();
				if (limit.length() > 0){
					datalimit = Integer.parseInt(limit);
				}
				mLimitContainer.put(KEY_DATALIMIT, datalimit);

				// Without TM Plus the voice and SMS entries keep the values that were loaded into
				// the container.
				if (isTMPlus) {
					// read out voice limit
					int voicelimit = 0;
					limit = mVoiceLimit.getText().toString();
					if (limit.length() > 0){
						voicelimit = Integer.valueOf(limit);
					}
					mLimitContainer.put(KEY_VOICELIMIT, voicelimit);

					// read out sms limit
					int smslimit = 0;
					limit = mSMSLimit.getText().toString();
					if (limit.length() > 0){
						smslimit = Integer.valueOf(limit);
					}
					mLimitContainer.put(KEY_SMSLIMIT, smslimit);				
				}

				// The spinner selections are already in the container through their listeners, so
				// the summary covers every value.
				showWizzardConfirmationDialog();
			}
		});

		Button btnCancel = (Button) mLayout.findViewById(R.id.info_cancel);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling drops all container changes, since only the confirmation's OK saves
				// them. The tone checkbox is the exception, because it saves on each toggle.
				mDialog.cancel();
			}
		});
	}

	/**
	 * getSpinners runs before getTableRows, but the period listener it installs uses the row
	 * fields that getTableRows assigns later in this same call.
	 */
	private void getContent() {
		getSpinners();
		getTableRows();
		getEditTextFields();
		getCheckBoxes();
	}

	/**
	 * The tone setting is written straight to LocalPreferences on each change, independent of the
	 * OK and Cancel buttons.
	 */
	private void getCheckBoxes() {
		CheckBox cb = (CheckBox)mLayout.findViewById(R.id.enable_tone);
		cb.setChecked(LocalPreferences.isPlayToneOnLimitEnabled());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						LocalPreferences.updatePlayToneOnLimit(isChecked);
			}
		});
	}

	/**
	 * Fills the text fields from the container; each int value is shown as plain decimal text, and
	 * 0 means no limit.
	 */
	private void getEditTextFields() {
		mDataLimit = ((EditText) mLayout
				.findViewById(R.id.traffic_limit));
		long datalimit = mLimitContainer.get(KEY_DATALIMIT);
		mDataLimit.setText(String.valueOf(datalimit));

		if (isTMPlus) {
			mVoiceLimit = ((EditText) mLayout
					.findViewById(R.id.voice_limit));
			mVoiceLimit.setVisibility(View.VISIBLE);
			long voicelimit = mLimitContainer.get(KEY_VOICELIMIT);
			mVoiceLimit.setText(String.valueOf(voicelimit));

			TextView tvVoiceTxt = (TextView)mLayout.findViewById(R.id.limit_voice_txt);
			tvVoiceTxt.setVisibility(View.VISIBLE);
			TextView tvVoiceValue = (TextView)mLayout.findViewById(R.id.limit_voice_value);
			tvVoiceValue.setVisibility(View.VISIBLE);

			mSMSLimit = ((EditText) mLayout
					.findViewById(R.id.sms_limit));
			mSMSLimit.setVisibility(View.VISIBLE);
			long smslimit = mLimitContainer.get(KEY_SMSLIMIT);
			mSMSLimit.setText(String.valueOf(smslimit));

			TextView tvSmsTxt = (TextView)mLayout.findViewById(R.id.limit_sms_txt);
			tvSmsTxt.setVisibility(View.VISIBLE);
			TextView tvSmsValue = (TextView)mLayout.findViewById(R.id.limit_sms_value);
			tvSmsValue.setVisibility(View.VISIBLE);
		}

	}



	/**
	 * Sets the initial row visibility from the loaded period and mirrors the period spinner
	 * listener. For example, period 3 (custom) shows the start day and number of days rows and
	 * hides the weekday row.
	 */
	private void getTableRows() {
		int period = 0;
		// If the key were absent the period would stay 0 and be treated as monthly.
		if (mLimitContainer.indexOfKey(KEY_PERIOD) >= 0){
			period = mLimitContainer.get(KEY_PERIOD);
		}
		mRowStartDay = (TableRow) mLayout.findViewById(R.id.limit_start_day);
		if(period == PERIOD_MONTH || period == PERIOD_CUSTOM) {
			mRowStartDay.setVisibility(View.VISIBLE);
		}else{
			mRowStartDay.setVisibility(View.GONE);
		}

		mRowStartDayWeek = (TableRow) mLayout.findViewById(R.id.limit_start_day_week);
		if(period == PERIOD_WEEK) {
			mRowStartDayWeek.setVisibility(View.VISIBLE);
		}else{
			mRowStartDayWeek.setVisibility(View.GONE);
		}

		mRowNumberOfDays = (TableRow) mLayout.findViewById(R.id.limit_number_of_days);
		if(period == PERIOD_CUSTOM) {
			mRowNumberOfDays.setVisibility(View.VISIBLE);
		}else{
			mRowNumberOfDays.setVisibility(View.GONE);
		}
	}

	private void getSpinners() {
		
		//load spinner "limit period"
		Spinner mSpinnerPeriod = (Spinner) mLayout.findViewById(R.id.spinner_limit_period);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mCtx, R.array.evnedex_limit_periods, R.layout.elem_settings_wizzard_simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);
		mSpinnerPeriod.setAdapter(adapter);
		// The stored period is used directly as the spinner position, which is why the PERIOD_*
		// values must match the array order.
		if (mLimitContainer.indexOfKey(KEY_PERIOD) >= 0){
			int period = mLimitContainer.get(KEY_PERIOD);
			LOG.dd(TAG, "period: " + period);
			mSpinnerPeriod.setSelection(period);
		}
		mSpinnerPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Besides storing the position, this keeps the rows in line with the same rules as
				// getTableRows. The day period hides all three rows because it needs no start day.
				mLimitContainer.put(KEY_PERIOD, position);
				if (position == PERIOD_MONTH) {
					mRowStartDay.setVisibility(View.VISIBLE);
					mRowStartDayWeek.setVisibility(View.GONE);
					mRowNumberOfDays.setVisibility(View.GONE);
				}else if (position == PERIOD_WEEK) {
					mRowStartDay.setVisibility(View.GONE);
					mRowStartDayWeek.setVisibility(View.VISIBLE);
					mRowNumberOfDays.setVisibility(View.GONE);
				}else if (position == PERIOD_DAY) {
					mRowStartDay.setVisibility(View.GONE);
					mRowStartDayWeek.setVisibility(View.GONE);
					mRowNumberOfDays.setVisibility(View.GONE);
				}else if (position == PERIOD_CUSTOM) {
					mRowStartDay.setVisibility(View.VISIBLE);
					mRowStartDayWeek.setVisibility(View.GONE);
					mRowNumberOfDays.setVisibility(View.VISIBLE);

				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {	}	

		});

		//load spinner "start day"
		Spinner mSpinnerStartDay = (Spinner) mLayout.findViewById(R.id.spinner_limit_startday);
		adapter = ArrayAdapter.createFromResource(mCtx, R.array.limit_startday, R.layout.elem_settings_wizzard_simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);
		mSpinnerStartDay.setAdapter(adapter);
		if (mLimitContainer.indexOfKey(KEY_STARTDAY) >= 0) {
			// The start day is stored 1-based while spinner positions are 0-based; a stored 1
			// selects position 0.
			int startday = mLimitContainer.get(KEY_STARTDAY) - 1;
			LOG.dd(TAG, "startday: " + startday);
			mSpinnerStartDay.setSelection(startday);
		}
		mSpinnerStartDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Converts back to 1-based; position 0 stores start day 1.
				mLimitContainer.put(KEY_STARTDAY, position + 1);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {	}	

		});

		//load spinner "data unit"
		Spinner mSpinnerDataUnit = (Spinner) mLayout.findViewById(R.id.spinner_limit_unit);
		adapter = ArrayAdapter.createFromResource(mCtx, R.array.limit_traffic_units, R.layout.elem_settings_wizzard_simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);
		mSpinnerDataUnit.setAdapter(adapter);
		if (mLimitContainer.indexOfKey(KEY_DATAUNIT) >= 0){
			LOG.dd(TAG, "unit: " + mLimitContainer.get(KEY_DATAUNIT));
			if (mLimitContainer.get(KEY_DATALIMIT) <= 0) {
				// no limit set yet: preselect the default unit
				mSpinnerDataUnit.setSelection(2);
			}else {
				// The stored unit ordinal is used as the spinner position, so limit_traffic_units
				// must list units in Tools.Unit order.
				mSpinnerDataUnit.setSelection(mLimitContainer.get(KEY_DATAUNIT));
			}
		}
		mSpinnerDataUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				mLimitContainer.put(KEY_DATAUNIT, position);

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {	}	

		});

		//load spinner "start day of week"
		Spinner mSpinnerStartDayWeek = (Spinner) mLayout.findViewById(R.id.spinner_limit_startday_week);
		adapter = ArrayAdapter.createFromResource(mCtx, R.array.evnedex_limit_startday_week, R.layout.elem_settings_wizzard_simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);
		mSpinnerStartDayWeek.setAdapter(adapter);
		if (mLimitContainer.indexOfKey(KEY_STARTDAYOFWEEK) >= 0){
			// Unlike the start day, the weekday is stored 0-based, exactly as the spinner
			// position, and is later used as an index into evnedex_limit_startday_week.
			int startday = mLimitContainer.get(KEY_STARTDAYOFWEEK);
			LOG.dd(TAG, "startdayweek: " + startday);
			mSpinnerStartDayWeek.setSelection(startday);
		}
		mSpinnerStartDayWeek.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				mLimitContainer.put(KEY_STARTDAYOFWEEK, position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {	}	

		});

		//load spinner "number of days"
		Spinner mSpinnerNumberOfDays = (Spinner) mLayout.findViewById(R.id.spinner_limit_number_of_days);
		// Reuses the start day array, so the same 1-based offset applies: a stored 7 selects
		// position 6, and position 6 stores 7 days.
		adapter = ArrayAdapter.createFromResource(mCtx, R.array.limit_startday, R.layout.elem_settings_wizzard_simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.elem_settings_wizzard_custom_spinner);
		mSpinnerNumberOfDays.setAdapter(adapter);
		if (mLimitContainer.indexOfKey(KEY_NUMBEROFDAYS) >= 0){
			int numberofdays = mLimitContainer.get(KEY_NUMBEROFDAYS)- 1;
			LOG.dd(TAG, "numberofdays: " + numberofdays);
			mSpinnerNumberOfDays.setSelection(numberofdays);
		}
		mSpinnerNumberOfDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				mLimitContainer.put(KEY_NUMBEROFDAYS, position + 1);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {	}	

		});

	}



	/**
	 * shows the confirmation dialog
	 */
	private void showWizzardConfirmationDialog() {

		// Reuses the dialog_settings_clear_data layout and replaces its title with the limit
		// confirmation text.
		AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View confirmLayout = inflater.inflate(R.layout.dialog_settings_clear_data,
				(ViewGroup) mActivity
						.findViewById(R.id.layout_root));

		TextView title = (TextView)confirmLayout.findViewById(R.id.title); 
		title.setText(R.string.evnedex_limit_confirmation);

		TextView infoText = (TextView) confirmLayout.findViewById(R.id.info_txt);
		String text = getLimitInfoText();
		infoText.setText(text);

		Button btnOK = (Button) confirmLayout.findViewById(R.id.info_ok);
		btnOK.setVisibility(View.VISIBLE);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The period-specific preferences are written first and the raw wizard state
				// second; each commits on its own editor. Both dialogs are then closed.
				updateSharedPreferences();
				saveConfiguration(mLimitContainer);
				mConfirmationDialog.cancel();
				mDialog.cancel();

			}
		});

		Button btnCancel = (Button) confirmLayout.findViewById(R.id.info_cancel);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes only the confirmation, so the wizard stays open with the user's entries
				// intact.
				mConfirmationDialog.cancel();
			}
		});

		mConfirmationDialog = adb.create();
		mConfirmationDialog.setView(confirmLayout, 0, 0, 0, 0);
		mConfirmationDialog.show();

	}
	
	



	/**
	 * Builds the confirmation summary from the container. With TM Plus it lists limits when any of
	 * data, voice or SMS is positive; without it only the data limit counts. Otherwise it returns
	 * the no-limits message plus the hint. Example: custom period, start day 5, 10 days and data 2
	 * with unit index 1 gives the billing cycle line with periods[3], then "start day 5", "number
	 * of days 10", a blank line and "2 " followed by units[1].
	 */
	private String getLimitInfoText() {

		String result;

		int datalimit   = mLimitContainer.get(KEY_DATALIMIT);
		int voicelimit  = mLimitContainer.get(KEY_VOICELIMIT);
		int smslimit    = mLimitContainer.get(KEY_SMSLIMIT);

		if (isTMPlus) {

			if ((datalimit > 0) || (voicelimit > 0) || (smslimit > 0)){

				Resources res = mCtx.getResources();
				StringBuilder sb = new StringBuilder();
				sb.append(mCtx.getString(R.string.evnedex_limits_defined)
						+ "\n\n");

				String[] periods = res.getStringArray(R.array.evnedex_limit_periods);
				int index = mLimitContainer.get(KEY_PERIOD);

				// The period value is used unchecked as an array index, so it must lie within
				// evnedex_limit_periods.
				String period = periods[index];
				sb.append(mCtx.getString(R.string.evnedex_limit_billing_cycle)
						+ "\t" + period + "\n");

				// Month and custom show the start day as a number, week shows a weekday name, and
				// day shows no start day line.
				if (index == PERIOD_MONTH || index == PERIOD_CUSTOM) {

					String startday = String.valueOf(mLimitContainer.get(KEY_STARTDAY));
					sb.append(mCtx
							.getString(R.string.evnedex_limit_start_day)
							+ "\t" + startday + "\n");

				}else if (index == PERIOD_WEEK) {

					String[] daysofweek = res.getStringArray(R.array.evnedex_limit_startday_week);
					int indexStartDayOfWeek = mLimitContainer.get(KEY_STARTDAYOFWEEK);
					String startday = daysofweek[indexStartDayOfWeek];
					sb.append(mCtx
							.getString(R.string.evnedex_limit_start_day)
							+ "\t" + startday + "\n");

				}

				if (index == PERIOD_CUSTOM) {
					String numberofday = String.valueOf(mLimitContainer.get(KEY_NUMBEROFDAYS));
					sb.append(mCtx
							.getString(R.string.evnedex_limit_number_of_days)
							+ "\t" + numberofday + "\n");
				}
				sb.append("\n");


				if (datalimit > 0){
					// The unit label comes from the same array the unit spinner shows, indexed by
					// the stored spinner position.
					String[] dataunit = res.getStringArray(R.array.limit_traffic_units);
					int indexUnit = mLimitContainer.get(KEY_DATAUNIT);

					String limit = String.valueOf(datalimit) + " "
							+ dataunit[indexUnit];
					sb.append(mCtx
							.getString(R.string.evnedex_limit_data)
							+ "\t" + limit + "\n");
				}


				if (voicelimit > 0){
					// Voice limits are labelled in minutes and SMS limits as a message count, with
					// no unit conversion.
					String limit = String.valueOf(voicelimit) + " min";
					sb.append(mCtx
							.getString(R.string.evnedex_limit_voice)
							+ "\t" + limit + "\n");
				}


				if (smslimit > 0){
					String limit = String.valueOf(smslimit) + " SMS";
					sb.append(mCtx
							.getString(R.string.evnedex_limit_sms)
							+ "\t" + limit + "\n");
				}

				result = sb.toString();

			}else{

				// no limit defined
				result = mCtx.getString(R.string.evnedex_limits_no_limits)
						+ "\n\n"
						+ mCtx.getString(R.string.evnedex_limits_hint);
			}

		}else {
			// Same layout as the TM Plus branch, but only the data limit decides whether limits
			// are listed, and voice and SMS are never shown.
			if (datalimit > 0) {

				Resources res = mCtx.getResources();
				StringBuilder sb = new StringBuilder();
				sb.append(mCtx.getString(R.string.evnedex_limits_defined)
						+ "\n\n");

				String[] periods = res.getStringArray(R.array.evnedex_limit_periods);
				int index = mLimitContainer.get(KEY_PERIOD);

				String period = periods[index];
				sb.append(mCtx.getString(R.string.evnedex_limit_billing_cycle)
						+ "\t" + period + "\n");

				if (index == PERIOD_MONTH || index == PERIOD_CUSTOM) {

					String startday = String.valueOf(mLimitContainer.get(KEY_STARTDAY));
					sb.append(mCtx
							.getString(R.string.evnedex_limit_start_day)
							+ "\t" + startday + "\n");

				}else if (index == PERIOD_WEEK) {

					String[] daysofweek = res.getStringArray(R.array.evnedex_limit_startday_week);
					int indexStartDayOfWeek = mLimitContainer.get(KEY_STARTDAYOFWEEK);
					String startday = daysofweek[indexStartDayOfWeek];
					sb.append(mCtx
							.getString(R.string.evnedex_limit_start_day)
							+ "\t" + startday + "\n");

				}

				if (index == PERIOD_CUSTOM) {
					String numberofday = String.valueOf(mLimitContainer.get(KEY_NUMBEROFDAYS));
					sb.append(mCtx
							.getString(R.string.evnedex_limit_number_of_days)
							+ "\t" + numberofday + "\n");
				}
				sb.append("\n");


				if (datalimit > 0){
					String[] dataunit = res.getStringArray(R.array.limit_traffic_units);
					int indexUnit = mLimitContainer.get(KEY_DATAUNIT);

					String limit = String.valueOf(datalimit) + " "
							+ dataunit[indexUnit];
					sb.append(mCtx
							.getString(R.string.evnedex_limit_data)
							+ "\t" + limit + "\n");
				}

				result = sb.toString();

			}else{

				// no limit defined
				result = mCtx.getString(R.string.evnedex_limits_no_limits)
						+ "\n\n"
						+ mCtx.getString(R.string.evnedex_limits_hint);
			}

		}


		return result;


	}

	/**
	 * Writes only the preferences of the chosen period and leaves the other periods' keys
	 * untouched. Each limit above 0 is enabled and stored with its start data. Each limit of 0 is
	 * only flagged as disabled, so its old value and start day stay in storage.
	 */
	private void updateSharedPreferences() {
		SharedPreferences.Editor editor = mSharedPrefs.edit();

		// The container always holds all eight keys after loadConfiguration; SparseIntArray.get
		// would return 0 for a missing key.
		int period       = mLimitContainer.get(KEY_PERIOD);

		int datalimit    = mLimitContainer.get(KEY_DATALIMIT);
		int dataunit     = mLimitContainer.get(KEY_DATAUNIT);
		int voicelimit   = mLimitContainer.get(KEY_VOICELIMIT);
		int smslimit     = mLimitContainer.get(KEY_SMSLIMIT);

		int startday                   = mLimitContainer.get(KEY_STARTDAY);
		int startdayofweek             = mLimitContainer.get(KEY_STARTDAYOFWEEK);
		int numberofdays               = mLimitContainer.get(KEY_NUMBEROFDAYS);

		// Holds the data limit converted from the typed number and the chosen unit into the stored
		// form, the inverse of the scaling done in the constructor.
		long trafficlimit = 0;

		if (period == PERIOD_MONTH ){


			if (datalimit > 0){
				editor.putBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", true);
				editor.putInt("PREF_STARTDAY_MONTH", startday);
				// dataunit is a spinner position, used as an index into Tools.Unit.values(), so
				// the unit array and the enum must have the same order.
				Tools.Unit[] unit = getUnit();
				trafficlimit = Tools.getTraffic_Limit(datalimit, unit[dataunit]);
				editor.putLong("PREF_TRAFFICLIMIT_MONTH", trafficlimit);	
			}else {
				editor.putBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false);
			}

			if (isTMPlus) {
				if (voicelimit > 0){
					editor.putBoolean("PREF_VOICELIMIT_MONTH_ENABLED", true);
					// Voice and SMS keep their own start day keys, filled with the same start day
					// as the data limit.
					editor.putInt("PREF_STARTDAY_MONTH_VOICE", startday);
					editor.putLong("PREF_VOICELIMIT_MONTH", voicelimit);	
				}else {
					editor.putBoolean("PREF_VOICELIMIT_MONTH_ENABLED", false);
				}

				if (smslimit > 0){
					editor.putBoolean("PREF_SMSLIMIT_MONTH_ENABLED", true);
					editor.putInt("PREF_STARTDAY_MONTH_SMS", startday);
					editor.putLong("PREF_SMSLIMIT_MONTH", smslimit);	
				}else {
					editor.putBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false);
				}
			}


		} else if (period == PERIOD_WEEK){

			if (datalimit > 0) {
				editor.putBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", true);
				editor.putInt("PREF_STARTDAY_WEEK", startdayofweek);
				Tools.Unit[] unit = getUnit();
				trafficlimit = Tools.getTraffic_Limit(datalimit, unit[dataunit]);
				editor.putLong("PREF_TRAFFICLIMIT_WEEK", trafficlimit);	
			}else {
				editor.putBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false);
			}

			if (isTMPlus) {
				if (voicelimit > 0){
					editor.putBoolean("PREF_VOICELIMIT_WEEK_ENABLED", true);
					editor.putInt("PREF_STARTDAY_WEEK_VOICE", startdayofweek);
					editor.putLong("PREF_VOICELIMIT_WEEK", voicelimit);	
				}else {
					editor.putBoolean("PREF_VOICELIMIT_WEEK_ENABLED", false);
				}

				if (smslimit > 0){
					editor.putBoolean("PREF_SMSLIMIT_WEEK_ENABLED", true);
					editor.putInt("PREF_STARTDAY_WEEK_SMS", startdayofweek);
					editor.putLong("PREF_SMSLIMIT_WEEK", smslimit);
				}else {
					editor.putBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false);
				}
			}


		} else if (period == PERIOD_DAY){

			if (datalimit > 0){
				editor.putBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", true);
				Tools.Unit[] unit = getUnit();
				trafficlimit = Tools.getTraffic_Limit(datalimit, unit[dataunit]);
				editor.putLong("PREF_TRAFFICLIMIT_DAY", trafficlimit);	
			}else {
				editor.putBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false);
			}

			if (isTMPlus) {
				if (voicelimit > 0){
					editor.putBoolean("PREF_VOICELIMIT_DAY_ENABLED", true);
					editor.putLong("PREF_VOICELIMIT_DAY", voicelimit);	
				}else {
					editor.putBoolean("PREF_VOICELIMIT_DAY_ENABLED", false);
				}

				if (smslimit > 0){
					editor.putBoolean("PREF_SMSLIMIT_DAY_ENABLED", true);
					editor.putLong("PREF_SMSLIMIT_DAY", smslimit);
				}else {
					editor.putBoolean("PREF_SMSLIMIT_DAY_ENABLED", false);
				}
			}

		} else if (period == PERIOD_CUSTOM) {


			if (datalimit > 0){
				editor.putBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", true);
				editor.putInt("PREF_STARTDAY_CUSTOM", startday);
				// The custom period is the only one that also stores the number of days, here and
				// in the voice and SMS custom keys.
				editor.putInt("PREF_NUMBERDAY_CUSTOM", numberofdays);
				Tools.Unit[] unit = getUnit();
				trafficlimit = Tools.getTraffic_Limit(datalimit, unit[dataunit]);
				editor.putLong("PREF_TRAFFICLIMIT_CUSTOM", trafficlimit);	
			}else {
				editor.putBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false);
			}


			if (isTMPlus) {
				if (voicelimit > 0){
					editor.putBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", true);
					editor.putInt("PREF_STARTDAY_CUSTOM_VOICE", startday);
					editor.putInt("PREF_NUMBERDAY_CUSTOM_VOICE", numberofdays);
					editor.putLong("PREF_VOICELIMIT_CUSTOM", voicelimit);	
				}else {
					editor.putBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", false);
				}

				if (smslimit > 0){
					editor.putBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", true);
					editor.putInt("PREF_STARTDAY_CUSTOM_SMS", startday);
					editor.putInt("PREF_NUMBERDAY_CUSTOM_SMS", numberofdays);
					editor.putLong("PREF_SMSLIMIT_CUSTOM", smslimit);
				}else {
					editor.putBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false);
				}
			}

		}

		// commit() writes synchronously, so the new limits are stored before the dialogs close.
		editor.commit();

	}



	/**
	 * Returns the units in ordinal order; callers index it with the stored unit position.
	 */
	public Tools.Unit[] getUnit() {
		return Tools.Unit.values();
	}



	/**
	 * Reads each KEY_* value from the preference named in keys, falling back to defaults. On a
	 * first run KEY_DATALIMIT therefore starts as the scaled monthly traffic limit. Each value is
	 * saved as a long by saveConfiguration and narrowed back to int here.
	 */
	private SparseIntArray loadConfiguration(){
		SparseIntArray limitContainer = new SparseIntArray();
		int value;
		for(int i=0; i<keys.size(); i++){
			// Relies on keys and defaults both holding every index from 0 to 7; a gap would make
			// defaults.get return null and fail on unboxing.
			value = (int)mSharedPrefs.getLong(keys.get(i), defaults.get(i));
			limitContainer.put(i, value);
		}
		return limitContainer;
	}

	/**
	 * Persists all eight container values as longs under their key names, so the next show()
	 * restores exactly what was confirmed, including settings of periods that were not saved to
	 * the PREF_* keys.
	 */
	private void saveConfiguration(SparseIntArray value){
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		for(int i=0; i<keys.size(); i++){
			editor.putLong(keys.get(i), value.get(i));
		}
		editor.commit();
	}


}
