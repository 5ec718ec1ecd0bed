/*
 * Guides the user through a chain of dialogs that build one feedback ticket and add it to the
 * monitor's ticket trace. setUpNewTicket is the entry point: it checks for a SIM and works out
 * which issue types apply, then either shows a hint or continues to the location check. The
 * location check goes straight to the configuration dialog when GPS and Wi-Fi are both on, and
 * otherwise offers the settings screen first. The configuration dialog fills the shared mTicket
 * with location, time and type. Its OK button saves the comment, checks the ticket against the
 * existing tickets and adds it to the trace.
 */
package com.tm.quality;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMFeedbackTicket;
import com.tm.monitoring.TMFeedbackTicketTrace;
import com.tm.monitoring.TMMonitor;
import com.tm.util.Dialog;
import com.tm.util.LOG;
import com.tm.util.ToolsApi;
import com.tm.util.Utils;
import com.tm.view.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Sets up a new Feedback ticket
 *
 */

public class QualityUserFeedbackAddTicket {
	protected final String TAG = "RO." + QualityUserFeedbackAddTicket.class.getSimpleName();

	/**
	 * Tickets already in the trace, read once in the constructor and used by verifyTicket to
	 * reject duplicates or tickets that come too often.
	 */
	List<TMFeedbackTicket> mTickets;
	/**
	 * The ticket being built; several setters and listeners write into this one object before OK
	 * adds it to the trace.
	 */
	TMFeedbackTicket mTicket;
	TMFeedbackTicketTrace mTicketTrace;
	/**
	 * Settings screen opened by the OK button of the location hint, chosen in showLocationHint.
	 */
	Intent mStartSettings;
	Context mCtx;
	/**
	 * Comment field of the configuration dialog; it is assigned only after getConfigDialog
	 * returns, and the OK listener reads it.
	 */
	EditText mEditTv;
	Activity mActivity;
	/**
	 * Issue type codes from getdetectedIssues; an empty list means setUpNewTicket shows the
	 * no-issue hint and stops.
	 */
	List<Integer> mDetectedIssues;
	boolean mMobileDataConnectionIsAvailable = false;

	AlertDialog mDialogConfigureTicket;
	AlertDialog mDialogEnableLocation;
	AlertDialog mDialogGeneralHint;


	/**
	 * Resources are read through the application context, while dialogs use the activity. The
	 * trace and its ticket list are fetched only when a monitor exists.
	 */
	QualityUserFeedbackAddTicket(Activity _activity, boolean _mobileDataConectionisAvailable) {
		mActivity = _activity;

		mCtx = mActivity.getApplicationContext();

		// instantiate a new ticket
		mTicket = new TMFeedbackTicket();

		TMMonitor monitor = TMCoreMediator.getMonitor();
		if (monitor != null) {
			mTicketTrace = monitor.getTMFeedbackTicketTrace();
			mTickets = mTicketTrace.getTMFeedbackTickets();
		}

		mMobileDataConnectionIsAvailable = _mobileDataConectionisAvailable;

	}

	/**
	 * Both checks always run, so with no SIM and no issues the user sees two hints. The ticket
	 * flow continues only when both a SIM and at least one issue are present.
	 */
	public void setUpNewTicket() {
		boolean simInserted = isSIMInserted();

		mDetectedIssues = getdetectedIssues();
		boolean hasIssues = (mDetectedIssues != null && mDetectedIssues.size() > 0);
		if (hasIssues == false) {

			showNoIssuesHint();
		}
		if (simInserted && hasIssues) {
			showLocationHint();
		}
	}


	/**
	 * Inflates and shows the dialog, then fills its fields. setTime stamps the ticket here, so the
	 * frequency check measures from when the dialog opened, not from when OK is pressed.
	 */
	private void showConfigDialog(){
		// setup the info dialog
		View dialogLayout = getConfigDialog();

		setLocation(dialogLayout);

		setProvider(dialogLayout);

		setTime(dialogLayout);

		setType(dialogLayout);

		mEditTv = (EditText) dialogLayout.findViewById(R.id.edit_comment);


	}

	/**
	 * Builds the hint text from the disabled providers: "GPS\r\n" and/or "Wifi". The default
	 * target is the location settings screen. When only Wi-Fi is off, the general settings screen
	 * is used instead.
	 */
	private void showLocationHint() {

		boolean gpsEnabled = false;
		boolean netEnabled = false;
		String providerToEnable = "";
		mStartSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

		// test gps
		LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			gpsEnabled = true;
		} else {
			providerToEnable = "GPS\r\n";
		}

		// test WIFI
		WifiManager wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null && wifiManager.isWifiEnabled()) {
			netEnabled = true;
		} else {
			providerToEnable = providerToEnable + "Wifi";
			if (gpsEnabled){
				mStartSettings =  new Intent(Settings.ACTION_SETTINGS);
			}
		}

		// With both providers on, no hint is needed and the configuration dialog opens directly.
		if (gpsEnabled && netEnabled) {
			// nothing to do, everything is enabled
			showConfigDialog();
		}else{





			AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout1 = inflater.inflate(R.layout.dialog_quality_enable_location_services, (ViewGroup) mActivity.findViewById(R.id.layout_root));


			mDialogEnableLocation = adb.create();
			mDialogEnableLocation.setView(layout1, 0, 0, 0, 0);
			mDialogEnableLocation.show();

			TextView tv = (TextView) layout1.findViewById(R.id.hint_content_2);
			tv.setText(providerToEnable);


			Button btnCancel = (Button)(layout1.findViewById(R.id.info_cancel));
			btnCancel.setText(R.string.evnedex_general_skip);
			// Skipping still continues to the configuration dialog, with whatever location is
			// currently known.
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if ( mDialogEnableLocation != null){
						mDialogEnableLocation.cancel();
					}

					showConfigDialog();


				}
			});

			Button btnOk = (Button)(layout1.findViewById(R.id.info_ok));
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {


					// Launches settings and opens the configuration dialog right away, so the
					// location shown reflects the state before the user changes anything.
					mActivity.startActivity(mStartSettings);

					if ( mDialogEnableLocation != null){
						mDialogEnableLocation.cancel();
					}

					showConfigDialog();

				}
			});




		}
	}



	/**
	 * Returns the inflated layout so the caller can fill the fields of the dialog that is already
	 * showing.
	 */
	private View getConfigDialog(){
		// setup the info dialog

		AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.dialog_quality_new_ticket, (ViewGroup) mActivity.findViewById(R.id.layout_root));


		mDialogConfigureTicket = adb.create();
		mDialogConfigureTicket.setView(dialogLayout, 0, 0, 0, 0);
		mDialogConfigureTicket.show();

		// The buttons are looked up through the dialog, which works because show() has already
		// installed the view.
		Button btnCancel = (Button)(mDialogConfigureTicket.findViewById(R.id.info_cancel));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( mDialogConfigureTicket != null){
					mDialogConfigureTicket.cancel();
				}
			}
		});

		Button btnOk = (Button)(mDialogConfigureTicket.findViewById(R.id.info_ok));
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The comment is copied into the ticket before validation, so a ticket that passes
				// carries the text typed at the moment of the click.
				String comment = mEditTv.getText().toString();
				mTicket.setComment(comment);

				if ( mDialogConfigureTicket != null){
					mDialogConfigureTicket.cancel();
				}


				if (mTicketTrace != null) {

					boolean isValid = verifyTicket(mTicket, mTickets);

					if (isValid) {

						mTicketTrace.addEntry(mTicket);

						// The submitted hint appears only when the no-radio hint was not shown, so
						// the user sees exactly one follow-up message.
						boolean dialogShown = showNoDataConnectionDialog();

						if (dialogShown == false) {
							showTicketIsSubmittedDialog();
						}

					} else {
						// A rejected ticket is dropped; verifyTicket has already shown the reason.
						mTicket = null;
					}
				}
			}
		});

		return dialogLayout;

	}

	/**
	 * An empty trace accepts any ticket. Otherwise the first trace ticket of the same type
	 * decides: state 0 rejects and state 1 accepts at once. With no such match, the new timestamp
	 * must be more than 3,600,000 ms after the last ticket in the list. For example, last at 10:00
	 * and new at 10:59 is rejected, and exactly 11:00 is rejected too because of <=.
	 */
	private boolean verifyTicket(TMFeedbackTicket _ticket, List<TMFeedbackTicket> _tickets) {
		boolean result = true;

		if (_tickets.size() > 0) {
			int ticketType = _ticket.getType();
			for (TMFeedbackTicket ticketInTrace : _tickets) {
				// same type in state 0 -> reject
				if (ticketInTrace.getType() == ticketType && ticketInTrace.getState() == 0) {

					showTypeAlreadySetDialog();
					return false;

				} else if (ticketInTrace.getType() == ticketType && ticketInTrace.getState() == 1) {

					// same type in state 1 -> accept without frequency check

					return result;
				}
			}
			// test last Timestamp

			TMFeedbackTicket ticketInTrace = _tickets.get(_tickets.size()-1);
			if (_ticket.getTimestamp() <= ticketInTrace.getTimestamp() + (1*60*60*1000)){
				showToFrequentDialog();
				return false;
			}
		}
		return result;
	}

	/**
	 * Does nothing when no location is known, leaving the ticket's coordinates unset.
	 */
	private void setLocation(View _dialogLayout) {

		Location latestLocation = TMCoreMediator.getLatestLocation();

		if (latestLocation != null) {

			final double value_long = latestLocation.getLongitude();
			final double value_lat = latestLocation.getLatitude();

			// save in ticket
			mTicket.setLat(value_lat);
			mTicket.setLon(value_long);

			// US symbols force a dot decimal separator, and four decimals are shown: 48.20817
			// becomes "48.2082".
			DecimalFormat formatLongLat = new DecimalFormat("###.0000", new DecimalFormatSymbols(Locale.US));


			TextView tv;
			// A position of exactly 0,0 is shown as N/A in red. The zeros are still stored in the
			// ticket and the field stays clickable.
			if (value_long == 0.00d && value_lat == 0.00d) {
				tv = (TextView) _dialogLayout.findViewById(R.id.location_value);
				tv.setText("N/A");
				tv.setTextColor(Color.RED);
			} else {
				tv = (TextView) _dialogLayout.findViewById(R.id.location_value);
				String latLon = formatLongLat.format(value_lat) + ", " + formatLongLat.format(value_long);
				SpannableString content = new SpannableString(latLon);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tv.setText(content);
				tv.setTextColor(mCtx.getResources().getColor(R.color.evnedex_cyan));
			}

			View.OnClickListener clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						// Up to seven decimals go into a geo query URI, so a map app can show the
						// stored position.
						DecimalFormat formatter = new DecimalFormat("###.#######", new DecimalFormatSymbols(Locale.US));
						String sPos = formatter.format(value_lat) + "," + formatter.format(value_long);

						Uri uri = Uri.parse("geo:0,0?q="+sPos);
						Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
						PendingIntent myPendingIntent = PendingIntent.getActivity(TMCoreMediator.getAppContext(), 0, mapIntent, 0);
						myPendingIntent.send();


					} catch (Exception e) {
						LOG.stackTrace(TAG, e);
					}
				}
			};

			tv.setOnClickListener(clickListener);
		}
	}

	/**
	 * The timestamp is set at dialog creation and later compared against the last ticket in
	 * verifyTicket.
	 */
	private void setTime(View _dialogLayout) {
		long currentTime = System.currentTimeMillis();

		// save it in ticket
		mTicket.setTimestamp(currentTime);

		// Uses the default locale; for example 5 March 2024 14:07 shows as "05.03.2024 14:07".
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		TextView tv = (TextView) _dialogLayout.findViewById(R.id.begin_value);
		String formatedTs = df.format(new Date(currentTime));
		tv.setText(formatedTs);
	}

	/**
	 * The long operator name is preferred, and the numeric code is the fallback. "N/A" remains
	 * only without a service state. The value is displayed only and not stored in the ticket.
	 */
	private void setProvider(View _dialogLayout) {

		// get Operator name
		ServiceState serviceState = TMCoreMediator.getInstance().getLatestServiceState();
		String provider = "N/A";
		if (serviceState != null) {
			provider = serviceState.getOperatorNumeric();
			String helper = serviceState.getOperatorAlphaLong();
			if (helper != null && helper.length() > 0) {
				provider = helper;
			}
		}
		TextView tv = (TextView) _dialogLayout.findViewById(R.id.provider_value);
		tv.setText(provider);
	}

	/**
	 * Enabled entries come from a fresh call to getdetectedIssues, and the spinner starts on the
	 * first one, used as a position. With no issues, the spinner is disabled.
	 */
	private void setType(View _dialogLayout) {

		// setup spinner
		Spinner spinnerType = (Spinner) _dialogLayout.findViewById(R.id.type_value);

		String[] objects = mActivity.getResources().getStringArray(R.array.evnedex_quality_incident_types);

		List<Integer> enabledTypes = getdetectedIssues();
		QualitySpinnerAdapter adapter = new QualitySpinnerAdapter(mActivity, R.layout.elem_settings_quality_feedback_simple_spinner_item, objects, enabledTypes);
		spinnerType.setAdapter(adapter);

		if (enabledTypes != null && enabledTypes.size() > 0) {
			spinnerType.setSelection(enabledTypes.get(0));
		} else {
			spinnerType.setEnabled(false);
			spinnerType.setSelection(-1);
		}

		spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> _parent, View _view, int _position, long _id) {

				// Positions 0 to 3 map to the same type code, and any other position falls back to
				// type 0.
				switch (_position) {
					case 0: {
						mTicket.setType(0);
					}
					break;
					case 1: {
						mTicket.setType(1);
					}
					break;
					case 2: {
						mTicket.setType(2);
					}
					break;
					case 3: {
						mTicket.setType(3);
					}
					break;
					default: {
						mTicket.setType(0);
					}
					break;
				}
			}
		});
	}

	/**
	 * With no coverage, only code 0 is offered. With coverage, code 2 is always offered, plus 1
	 * when there is no recent call and 3 when no mobile data connection was reported. For example,
	 * in service with no recent call and no data gives [1, 2, 3].
	 */
	private List<Integer> getdetectedIssues() {

		List<Integer> availableTypes = new ArrayList<Integer>();
		boolean deviceHasCoverage = deviceHasCoverage();
		if (deviceHasCoverage == false) {
			availableTypes.add(Integer.valueOf(0));
		} else {
			boolean callSuccess = callSuccess();
			if (callSuccess == false) {
				availableTypes.add(Integer.valueOf(1));
			}
			availableTypes.add(Integer.valueOf(2));
			boolean deviceHasDataConnection = deviceHasDataConnection();
			if (deviceHasDataConnection == false) {
				availableTypes.add(Integer.valueOf(3));
			}
		}

		return availableTypes;
	}

	/**
	 * A missing service state counts as no coverage, because -1 never equals STATE_IN_SERVICE.
	 */
	private boolean deviceHasCoverage() {

		ServiceState currentServiceState = TMCoreMediator.getInstance().getLatestServiceState();
		int currentState = -1;
		if (currentServiceState != null) {
			currentState = currentServiceState.getState();
		}

		return (currentState == ServiceState.STATE_IN_SERVICE);
	}

	/**
	 * Reflects only the flag passed to the constructor, not the live connection state.
	 */
	private boolean deviceHasDataConnection() {

		return mMobileDataConnectionIsAvailable;

	}

	/**
	 * True only when a call with a positive timestamp and duration happened within 300,000 ms of
	 * now, in either direction. For example, a call 4 minutes ago gives 240,000, which is within
	 * the limit, so the result is true.
	 */
	private boolean callSuccess() {

		boolean result = false;

		TMCoreMediator tmCore = TMCoreMediator.getInstance();

		if (tmCore != null) {
			int lastCallDuration = tmCore.getLastCallDuration();
			long lastCallTs = tmCore.getLastCallTs();
			long currentTs = System.currentTimeMillis();
			long refDuration = 300000l; // 5 Minutes

			if (lastCallTs > 0 && lastCallDuration > 0) {
				if (lastCallDuration > 0) {
					if (Math.abs(currentTs - lastCallTs) <= refDuration) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns true when it showed the no-radio hint, so the OK handler can skip the submitted
	 * hint.
	 */
	private boolean showNoDataConnectionDialog() {

		boolean result = false;

		boolean isRadioOn = ToolsApi.isRadioOn();

		if (isRadioOn == false) {
			// radio is off -> no data connection possible

			String title = mCtx.getResources().getString(R.string.evnedex_speedo_alert_no_dataconnection_title);
			String content = mCtx.getResources().getString(R.string.evnedex_quality_incident_new_dialog_no_data_connection);


			Dialog.showDialogGeneralHint(mActivity, title, content);
			result = true;
		}

		return result;
	}

	private void showTypeAlreadySetDialog() {
		String title = mCtx.getResources().getString(R.string.evnedex_quality_incident_new_dialog_check_failed);
		String content = mCtx.getResources().getString(R.string.evnedex_quality_incident_new_dialog_check_type);
		Dialog.showDialogGeneralHint(mActivity, title, content);
	}

	private void showToFrequentDialog() {
		String title = mCtx.getResources().getString(R.string.evnedex_quality_incident_new_dialog_check_failed);
		String content = mCtx.getResources().getString(R.string.evnedex_quality_incident_new_dialog_check_frequency);
		Dialog.showDialogGeneralHint(mActivity, title, content);
	}

	private void showTicketIsSubmittedDialog() {
		String title = mCtx.getResources().getString(R.string.evnedex_general_hint);
		String content = mCtx.getResources().getString(R.string.evnedex_quality_incident_new_dialog_general_info);
		Dialog.showDialogGeneralHint(mActivity, title, content);
	}

	private void showNoIssuesHint() {
		String title = mActivity.getString(R.string.evnedex_general_hint);
		String text = mActivity.getString(R.string.evnedex_quality_incident_new_dialog_no_issue);
		Dialog.showDialogGeneralHint(mActivity, title, text);

	}

	/**
	 * A missing MCC/MNC counts as no SIM and shows the insert-SIM hint as a side effect of the
	 * check.
	 */
	private boolean isSIMInserted() {

		boolean result = true;

		boolean isMcc_MncAvailable = Utils.isMccMncAvailable();

		if (isMcc_MncAvailable == false) {
			String title = mActivity.getString(R.string.evnedex_general_hint);
			String text = mActivity.getString(R.string.evnedex_quality_incident_new_dialog_insert_sim);
			Dialog.showDialogGeneralHint(mActivity, title, text);
			result = false;
		}

		return result;
	}

	/**
	 * dismiss hint-window (if active)
	 */
	public void dismissDialog() {

		if (mDialogConfigureTicket != null) {
			mDialogConfigureTicket.dismiss();
		}

		if (mDialogEnableLocation != null) {
			mDialogEnableLocation.dismiss();
		}

		if (mDialogGeneralHint != null) {
			mDialogGeneralHint.dismiss();
		}
	}

}
