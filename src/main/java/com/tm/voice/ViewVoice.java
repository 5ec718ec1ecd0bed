/*
 * Shows a voice-call summary screen whose content depends on configuration flags from
 * TMCoreMediator: either swipeable month and week call graphs with matching text totals, or an
 * empty layout with a dialog that leads to another screen. onCreate picks the layout and wires the
 * navigation buttons and two mutually exclusive filter check-boxes. onStart loads both periods'
 * call data from the monitor, builds the graphs in getView and fills the text through
 * linkTextViews and getSummaryText. The monitor, quality source, text views and summary strings
 * are static, so the static refresh methods read whatever the last onStart, linkTextViews and
 * getView stored.
 */
package com.tm.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.device.TabViewDeviceInfo;
import com.tm.device.ViewDebug;
import com.tm.device.ViewDeviceBattery;
import com.tm.gui.RealViewSwitcher;
import com.tm.gui.ViewVoiceSummaryGraph;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.monitoring.ViewManageMonitorSummary;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.PreferenceSettings;
import com.tm.qos.QOS;
import com.tm.speedtest.SpeedTest;
import com.tm.taskmanager.ViewTaskManager;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;
import com.tm.widget.MonitorWidgetConfigure;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;

import org.achartengine.GraphicalView;

@SuppressWarnings("deprecation")
public class ViewVoice extends Activity {

    private static final String TAG = "RO.Voice";
    
	/**
	 * Static so the static summary methods can reach them; they are reassigned in onStart and
	 * linkTextViews, and every instance of this activity shares the same values.
	 */
	private static TMMonitor     monitor ;
	private static QOS 		   quality ;
	private static TextView tvRefresh, tvMTSum, tvMOSum, tvToDayMTSum, tvToDayMOSum, tvPeriod, 
						    tvinService, tvinServiceDay, tvMTCount, tvMOCount,
						    tvToDayMTCount, tvToDayMOCount, tvCallSuccess, tvCallSuccessToDay, tvleftlabel, tvrightlabel, tvswipe;

	/**
	 * One pair of Calendar objects handed to every getCallDuration and getCount call in this class
	 * instead of creating new ones per call.
	 */
	private static final Calendar temp_time_current = new GregorianCalendar();
	private static final Calendar temp_time_next    = new GregorianCalendar();
	/**
	 * Both start days are overwritten from preferences in onStart, so these initial values only
	 * matter if that read is never reached.
	 */
	private static int nStartDay =  1;
	private static int nStartWeek =  1;

	/**
	 * When false, or when quality is null, getSummaryText shows "-" in the in-service fields
	 * instead of a percentage.
	 */
	private static boolean connecttest;

	float fmarkerpointmonth ;					// contains the x values of the ViewVoiceSummaryGraph. Stored to restore position after changing graph
	float fmarkerpointweek ;
	boolean mtCalls, moCalls;					// Used to store the value of the two check-boxes
	CheckBox mtcheckBox;
	CheckBox mocheckBox;
	private ViewGroup viewgroup;

	/**
	 * Six entries each, in getSummary's order: 0 and 1 are the period MO and MT sums, 2 and 3
	 * today's, 4 and 5 the left and right labels; null until getView has run.
	 */
	private static String[] strMonthString, strWeekString;
	
	private GraphicalView mChartViewMonth, mChartViewWeek;
	/**
	 * Used as constants: the period selector for the monitor calls and getSummaryText, and also
	 * compared with the switcher's screen index, where screen 0 is the month graph because getView
	 * adds it first.
	 */
	private static int MONTH = 0, WEEK = 1;
	private Hashtable<String, Hashtable<String, Object>> stats_month, stats_week;

    protected TMMonitor         mTotalCalls             ;
    protected AlertDialog       infoDialog              ;
    protected AlertDialog       mResetDialog            ;
    private   View infoLayout ;

	public static String APP_START = "StartViewVoice";
	
	@Override
	public void onAttachedToWindow() {
		// Same condition onCreate uses to pick the full summary layout, so the options button only
		// opens the menu in that layout.
		if (TMCoreMediator.getTMConfiguration().isTMPlus()&&TMCoreMediator.getInstance().isCallcount_avail()){
			View startReset = findViewById(R.id.start_options);
			startReset.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) { openOptionsMenu(); }
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // at first, the mandatory step!
		// Has to come before any setContentView call below, as Android rejects window features
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // every layout of this activity class will have no title

		// Start the TMCore service
		try {
		    // When the service does not start, the configure screen is opened for a result;
		    // onActivityResult checks again under VIEW_EULA and finishes this activity if it still
		    // fails. The layout below is set either way.
		    if (false == TMCoreMediator.getInstance().startServiceIfEulaAccepted()) {
		        Intent viewEULA = 
		            new Intent ( getApplicationContext(), MonitorWidgetConfigure.class );
		        viewEULA.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 
		             1
		        );
		        startActivityForResult( viewEULA, VIEW_EULA );
		    }
            TMCoreMediator med =    TMCoreMediator.getInstance(); 
            boolean tmplus = TMCoreMediator.getTMConfiguration().isTMPlus () ;
            // Full summary only when isTMPlus holds and call counts are available; otherwise the
            // empty layout plus one of two dialogs whose OK button leaves for the traffic summary.
            if (tmplus&&med.isCallcount_avail()) {
                setContentView(R.layout.main_voice_summary); 
            } else if ( tmplus&&(!med.isCallcount_avail()) ) {
                setContentView(R.layout.main_voice_summary_empty); 
                setInfoDialog_RIL_notavail();
            } else {
                setContentView(R.layout.main_voice_summary_empty); 
                setInfoDialogGoPro() ;
            }
			// Set the TaskManager button
			View startTask = findViewById(R.id.start_tasks);
			// Each navigation button starts its target and then finishes this activity, so going
			// back does not return here.
			startTask.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent startIntent = new Intent(getApplicationContext(), ViewTaskManager.class);
					startActivity(startIntent);
					finish();
				}});
			// Set the SpeedTest button
			View startSpeedTest = findViewById(R.id.start_speedtest);
			startSpeedTest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			
					Intent startIntent = new Intent(getApplicationContext(), SpeedTest.class);
					startActivity(startIntent);
					finish();
				}});
			// Set the TrafficHistory button
			View startTraffic = findViewById(R.id.start_traffic);
			startTraffic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			
					Intent startIntent = new Intent(getApplicationContext(), ViewManageMonitorSummary.class);
					startActivity(startIntent);
					finish();
			}});
            // The check-boxes are looked up whenever isTMPlus holds, including the empty-layout
            // case; onStart only reads them when call counts are available too.
            if ( tmplus ) {
                mtcheckBox = (CheckBox)findViewById(R.id.checkbox_708090);
                mocheckBox = (CheckBox)findViewById(R.id.checkbox_db8d14);
                // Checking this box sets MTDISABLED and MOENABLED, rebuilds the graphs and then
                // clears the other box, so at most one box stays checked. When that clear fires
                // the other listener, its own box is still checked, so its else branch is skipped
                // and these flags stand. Unchecking with both boxes off restores both enabled
                // flags.
                mtcheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked==true) {
                            mtCalls = ViewVoiceSummaryGraph.MTDISABLED;
                        	moCalls = ViewVoiceSummaryGraph.MOENABLED;
                            getView();
                            // Always refreshes the month text (0), whichever graph is currently on
                            // screen.
                            refreshSummary(0);		// Renew the summary text
                            mocheckBox.setChecked(false);
                        } else if (!mocheckBox.isChecked()) {
                            mtCalls = ViewVoiceSummaryGraph.MTENABLED;
                        	moCalls = ViewVoiceSummaryGraph.MOENABLED;
                            getView();
                            refreshSummary(0);		// Renew the summary text
                            mocheckBox.setChecked(false);
                        }
                    };});
                // Mirror of the MT listener: checking sets MTENABLED and MODISABLED, and clearing
                // the MT box afterwards keeps the pair exclusive.
                mocheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked==true) { 
                            mtCalls = ViewVoiceSummaryGraph.MTENABLED; 
                        	moCalls = ViewVoiceSummaryGraph.MODISABLED; 
                            getView(); 
                            refreshSummary(0);
                            mtcheckBox.setChecked(false);
                        } else if (!mtcheckBox.isChecked()) { 
                            mtCalls = ViewVoiceSummaryGraph.MTENABLED; 
                            moCalls = ViewVoiceSummaryGraph.MOENABLED;
                            getView();
                            refreshSummary(0);
                            mtcheckBox.setChecked(false);
                        }
                    };});
            }
		} catch (Exception e) { LOG.stackTrace(TAG, e);
		}
	} // onCreate


	/**
	 * Shows the dialog at once; its OK listener gets false, so confirming opens the traffic
	 * summary and finishes this activity. It is stored in infoDialog so onDestroy can dismiss it.
	 */
	private void setInfoDialogGoPro() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        infoLayout = inflater.inflate(R.layout.info_dialog_go_pro, (ViewGroup)findViewById(R.id.layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(infoLayout);
        infoDialog                  = builder.create();
        infoDialog.show();

        Button ok_button = (Button)infoLayout.findViewById(R.id.info_ok);
        ok_button.setOnClickListener ( new CancelDialog_Listener( infoDialog, false ) );
	}
	
	/**
	 * Same flow as setInfoDialogGoPro, with the layout for devices where call counts are not
	 * available.
	 */
	private void setInfoDialog_RIL_notavail() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        infoLayout = inflater.inflate(R.layout.info_dialog_not_supported, (ViewGroup)findViewById(R.id.layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(infoLayout);
        infoDialog                  = builder.create();
        infoDialog.show();

        Button ok_button = (Button)infoLayout.findViewById(R.id.info_ok);
        ok_button.setOnClickListener ( new CancelDialog_Listener( infoDialog, false ) );
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Exceptions are swallowed, for example when viewgroup is still null because getView never
		// ran.
		try {
			viewgroup.removeView(tvRefresh);
		}
		catch (Exception e) { }
		LOG.dd(TAG, getClass().getSimpleName() + ".onResume() ended");
	}

	@Override
	protected void onStart() {
        super.onStart();
        TMCoreMediator med =    TMCoreMediator.getInstance();
        // Data is only loaded under the condition that chose the full layout, so the empty layouts
        // never reach the check-box and text-view code below.
        if (TMCoreMediator.getTMConfiguration().isTMPlus()&&med.isCallcount_avail()){
        	try {
        		connecttest =  LocalPreferences.isConnectTest();
        		// quality is fetched only when the connect test is on; otherwise it keeps its
        		// earlier static value, which getSummaryText ignores while connecttest is false.
        		if (connecttest == true) quality = TMCoreMediator.getInstance().getQualityOfService(); 
                monitor = TMCoreMediator.getMonitor();
        	
            	SharedPreferences sp = LocalPreferences.getSharedPreferences();
                nStartDay =  sp.getInt("PREF_STARTDAY_MONTH_VOICE", 1);             // Read the StartDay
                // The stored week start is shifted by one: a stored (or default) 1 gives
                // nStartWeek 2.
                nStartWeek =  sp.getInt("PREF_STARTDAY_WEEK_VOICE", 1)+1;   // Read the start day of the week and move it one day forward
        	
            	// Must precede getView, which hands stats_month and stats_week to the graph
            	// builder; with a null monitor they keep their previous values, null on a first
            	// run.
            	setMonthData();
            	setWeekData();
            	
            	// Flags follow the current box state, matching the listeners: a checked MT box
            	// means MTDISABLED, a checked MO box means MODISABLED.
            	mtCalls = mtcheckBox.isChecked() ? ViewVoiceSummaryGraph.MTDISABLED : ViewVoiceSummaryGraph.MTENABLED;	// Follow the current check-box state
            	moCalls = mocheckBox.isChecked() ? ViewVoiceSummaryGraph.MODISABLED : ViewVoiceSummaryGraph.MOENABLED;
            	// Markers are reset on every start, so an earlier marker position is not kept
            	// across visits.
            	fmarkerpointmonth = (float)0.0;
            	fmarkerpointweek = (float)0.0;
        	
            	getView();															// Generates the graphs
            	
            	linkTextViews();
            	// Text starts on the month summary to match the month graph shown first; (int)0.0
            	// is 0, the MONTH value.
            	getSummaryText(strMonthString, (int)fmarkerpointmonth);
            	
        	}
        	catch (Exception e){
        		
        		// On failure the default view shows a no-data message and the check-boxes stop
        		// reacting to taps, so the filters cannot trigger getView again.
        		tvRefresh = (TextView) findViewById(R.id.defaultView);
        		tvRefresh.setTextSize(20);
        		tvRefresh.setGravity(Gravity.CENTER);
        		tvRefresh.setText(R.string.evnedex_gui_statstmsummary_nodataavailable);
        		mtcheckBox.setClickable(false);
        		mocheckBox.setClickable(false);
        		LOG.stackTrace(TAG, e);
        	 
        }            
        }
        
	}

	/*
     * Links the text view fields of the summary
     */

	private void linkTextViews() {
		// Must run before getSummaryText, refreshSummary or setCallSummaryDefault, which
		// dereference these static fields.
		tvMTSum = (TextView) findViewById(R.id.txtMTSum);
		tvMOSum = (TextView) findViewById(R.id.txtMOSum);
		tvToDayMTSum = (TextView) findViewById(R.id.txtTodayMTSum);
		tvToDayMOSum = (TextView) findViewById(R.id.txtTodayMOSum);
		tvleftlabel = (TextView) findViewById(R.id.leftlabel);
		tvrightlabel = (TextView) findViewById(R.id.rightlabel);
		tvinService = (TextView) findViewById(R.id.txtinService); 
		tvinServiceDay = (TextView) findViewById(R.id.txtTodayinService); 
		tvPeriod = (TextView) findViewById(R.id.txtPeriod); 
		tvMTCount = (TextView) findViewById(R.id.txtMTCount);
		tvMOCount = (TextView) findViewById(R.id.txtMOCount);
		tvToDayMTCount = (TextView) findViewById(R.id.txtTodayMTCount);
		tvToDayMOCount = (TextView) findViewById(R.id.txtTodayMOCount);
		tvCallSuccess = (TextView) findViewById(R.id.txtCallSuccess);
		tvCallSuccessToDay = (TextView) findViewById(R.id.txtTodayCallSuccess);
	}
	
	/**
	 * Loads the month-period call durations bounded by nStartDay; with no monitor stats_month is
	 * left unchanged.
	 */
	private void setMonthData() {
		if (monitor != null) {
		stats_month = monitor.getCallDuration(MONTH, temp_time_current, temp_time_next, nStartDay, nStartWeek);
		}
	}
	
	/**
	 * Week counterpart of setMonthData, using the WEEK selector and nStartWeek from onStart.
	 */
	private void setWeekData() {
		if (monitor != null) {
			stats_week = monitor.getCallDuration(WEEK, temp_time_current, temp_time_next, nStartDay, nStartWeek);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			viewgroup.removeView(tvRefresh);
		}
		catch (Exception e) { }
	}

	@Override
	public void onDestroy() {
		// Only the most recently shown info dialog is tracked, and it is dismissed before the
		// activity is torn down.
		if (infoDialog != null)
			infoDialog.dismiss();
		super.onDestroy();
		try {
			viewgroup.removeView(tvRefresh);
		}
		catch (Exception e) { }
		LOG.dd(TAG, getClass().getSimpleName() + ".onDestroy() ended");
	}
	
	/*
	 *  Generates the View for the Voice summary
	 */
	
	@SuppressWarnings("deprecation")
	void getView(){
		// Rebuilds everything on each call: the old switcher is removed and both graphs are
		// regenerated with the current filter flags and marker positions.
		try {
			viewgroup.removeAllViews();
		}
		catch (NullPointerException npe) {}			// viewgroup is null before the first call
		mChartViewMonth = ViewVoiceSummaryGraph.getGraph(getApplicationContext(), stats_month, ViewVoiceSummaryGraph.MONTH , mtCalls, moCalls, fmarkerpointmonth );
		// getSummary runs right after each getGraph so each array holds the ViewVoiceSummaryGraph
		// static strings as they stand after that period's graph call.
		strMonthString = getSummary();
		mChartViewWeek = ViewVoiceSummaryGraph.getGraph(getApplicationContext(), stats_week, ViewVoiceSummaryGraph.WEEK, mtCalls, moCalls, fmarkerpointweek);
		strWeekString = getSummary();
		
		// Month graph goes in first, making it screen 0 and the week graph screen 1, which is what
		// onScreenSwitched and MONTH/WEEK rely on.
		RealViewSwitcher realViewSwitcher = new RealViewSwitcher(getApplicationContext(), mChartViewMonth);
		
		realViewSwitcher.mChartView= mChartViewMonth;
        realViewSwitcher.addView(mChartViewMonth);
    	realViewSwitcher.addView(mChartViewWeek);
        realViewSwitcher.setOnScreenSwitchListener(onScreenSwitchListener);
        realViewSwitcher.setOnVariableChangeListener(onVariableChangeListener);
    	
        // The container is looked up on every call; the first call assigns viewgroup, so later
        // calls' removeAllViews clears the previous switcher.
        viewgroup = (ViewGroup) findViewById(R.id.voicesummarywebviewR);
		viewgroup.addView(realViewSwitcher);
	}
	
	
	/*
	 *  Collects the summary strings computed by ViewVoiceSummaryGraph
	 */
	
	private static String[] getSummary() {
		// Order matters: MO before MT and period before today, matching the indices getSummaryText
		// reads.
		String[] strSummary = {ViewVoiceSummaryGraph.sumMoCalls, ViewVoiceSummaryGraph.sumMtCalls, ViewVoiceSummaryGraph.moToday, ViewVoiceSummaryGraph.mtToday, ViewVoiceSummaryGraph.strLabelBegin, ViewVoiceSummaryGraph.strLabelEnd};
		return strSummary;
	}
	
	
	/* 
	 * Writes the values returned in the former method into the text fields/view variables
	 * 
	 */
		
	static void getSummaryText(String[] getSummary, int nPeriod){

		// Needs the six-entry array from getSummary and linked text views; a null array before
		// getView or unlinked views throw a NullPointerException.
		tvMOSum.setText(getSummary[0]);
        tvMTSum.setText(getSummary[1]);
        tvToDayMOSum.setText(getSummary[2]);
        tvToDayMTSum.setText(getSummary[3]);
        tvleftlabel.setText(getSummary[4]);
        tvrightlabel.setText(getSummary[5]);
        
        // Always two decimals with a dot and at least one integer digit: 97.5 becomes "97.50", 0.5
        // becomes "0.50", and an int 90 becomes "90.00".
        DecimalFormat formatter = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        formatter.setMinimumIntegerDigits(1);
        // MONTH selects month texts; any other value is treated as week.
        if (nPeriod == MONTH) {
        	tvPeriod.setText(R.string.evnedex_app_history_traffic_current_month); 
            // Today's in-service value is the same call in both branches; only the period value
            // differs.
            if (connecttest==true&&quality!=null) {
            	tvinService.setText(formatter.format(quality.get_inService_month()) + " %");
            	tvinServiceDay.setText(formatter.format(quality.get_inService_today()) + " %");
            } else {
            	tvinService.setText("-");
            	tvinServiceDay.setText("-");
            }
        	if (monitor != null) { 
        		getCallSummary(MONTH, formatter);
        	} else {
        		setCallSummaryDefault();
        	}
        } else {
            tvPeriod.setText(R.string.evnedex_app_history_traffic_current_week); 
            if (connecttest==true&&quality!=null) {
            	tvinService.setText(formatter.format(quality.get_inService_week()) + " %");
            	tvinServiceDay.setText(formatter.format(quality.get_inService_today()) + " %");
            } else {
            	tvinService.setText("-");
            	tvinServiceDay.setText("-");
            }
        	if (monitor != null) { 
        		getCallSummary(WEEK, formatter);
        	} else {
        		setCallSummaryDefault();
        	}
        } 
       
	}
	
	/*
	 * Writes the call counts and call success rates for the period and the current day
	 */
	
	private static void getCallSummary(int nBillingPeriod, DecimalFormat formatter)  {
    	
    	// Each field asks the monitor again with the same arguments and reads one index: 0 period
    	// MO, 1 period MT, 2 today MO, 3 today MT; getCSR also reads 4 to 7.
    	tvMOCount.setText(""+monitor.getCount(nBillingPeriod, temp_time_current, temp_time_next, nStartDay, nStartWeek)[0]);
    	tvMTCount.setText(""+monitor.getCount(nBillingPeriod, temp_time_current, temp_time_next, nStartDay, nStartWeek)[1]);
    	tvToDayMOCount.setText(""+monitor.getCount(nBillingPeriod, temp_time_current, temp_time_next, nStartDay, nStartWeek)[2]);
    	tvToDayMTCount.setText(""+monitor.getCount(nBillingPeriod, temp_time_current, temp_time_next, nStartDay, nStartWeek)[3]);
    	int nCSRPeriod = getCSR(monitor.getCount(nBillingPeriod, temp_time_current, temp_time_next, nStartDay, nStartWeek))[0];
    	// -1 is getCSR's marker for no calls, shown as "N/A"; otherwise an int such as 90 is shown
    	// as "90.00 %".
    	if (nCSRPeriod == -1) tvCallSuccess.setText("N/A");
    	else tvCallSuccess.setText(formatter.format(nCSRPeriod) + " %");
    	int nCSRToday = getCSR(monitor.getCount(nBillingPeriod, temp_time_current, temp_time_next, nStartDay, nStartWeek))[1];
    	if (nCSRToday == -1) tvCallSuccessToDay.setText("N/A");
    	else tvCallSuccessToDay.setText(formatter.format(nCSRToday) + " %");
	}
	
	/*
	 * Returns the call success rate for the period and accumulated for the current day
	 */
	
	private static int[] getCSR(int[] nCounts) {
		// Needs at least eight counts. Indices 0 and 1 sum to the period's calls and 4 and 5 to
		// its failures; 2, 3 and 6, 7 do the same for today. Integer division truncates the
		// failure share, so 8 MO and 2 MT calls with 1 failure give 100 - 10 = 90, and 1 failure
		// in 3 calls gives 100 - 33 = 67.
		int[] nCSRValues = new int[2];
		int nCallsCountPeriod = nCounts[0] + nCounts[1];
		int nCallsFailPeriod = nCounts[4] + nCounts[5];
		int nCallsCountToday = nCounts[2] + nCounts[3];
		int nCallsFailToday = nCounts[6] + nCounts[7];
	
		if (nCallsCountPeriod == 0) nCSRValues[0] = -1;			// "N/A" if no calls were made
		else nCSRValues[0] = 100 - ((nCallsFailPeriod*100)/nCallsCountPeriod);
		
		if (nCallsCountToday == 0) nCSRValues[1] = -1;			// "N/A" if no calls were made
		else nCSRValues[1] = 100 - ((nCallsFailToday*100)/nCallsCountToday);
		return nCSRValues;
	}
	
	/*
	 * Sets default values when no monitor is available
	 */
	private static void setCallSummaryDefault() {
		// Used when no monitor is set, so the count and success fields show "-" instead of stale
		// numbers.
		tvMTCount.setText("-");
    	tvMOCount.setText("-");
    	tvToDayMTCount.setText("-");
    	tvToDayMOCount.setText("-");
    	tvCallSuccess.setText("-");
    	tvCallSuccessToDay.setText("-");
	}
	
	/*
	 * Refreshes the summary text for the given period (0 = month, otherwise week)
	 */
	
	public static void refreshSummary(int nPeriod) {
		// Needs getView and linkTextViews to have run; 0 shows the month strings, anything else
		// the week strings.
		if (nPeriod == MONTH) {
			 getSummaryText(strMonthString, nPeriod);
		} else getSummaryText(strWeekString, nPeriod);
	}
	
	/*
	 * Listeners for switching between the month and week graph and for marker changes in the month graph
	 */
	
	private final OnScreenSwitchListenerImpl onScreenSwitchListener = new OnScreenSwitchListenerImpl(this);
    private final RealViewSwitcher.OnVariableChangeListener onVariableChangeListener = new RealViewSwitcher.OnVariableChangeListener() {

        // Stores the month graph's new marker x and rebuilds both graphs so the month graph is
        // drawn at it; the week marker stays as it was.
        public void onVariableChange(float coordinatesmonth) {
            fmarkerpointmonth = coordinatesmonth;
            getView();
        }
    };
	
	class OnScreenSwitchListenerImpl implements RealViewSwitcher.OnScreenSwitchListener {
		ViewVoice mview ;
		public OnScreenSwitchListenerImpl(ViewVoice _mview) {
			mview = _mview ;
		}

		/**
		 * Screen indices equal MONTH and WEEK, so each is passed straight through; any other index
		 * changes nothing.
		 */
		public void onScreenSwitched(int screen) {         
	         if (screen == 0) refreshSummary(screen);
	         if (screen == 1) refreshSummary(screen);
	         
	     }
	};
	
	/**
	 * prepare the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		// Returning true lets the menu show; without isTMPlus the seven items listed below are
		// hidden.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.traffic_options_menu, menu1);
		
			if (!TMCoreMediator.getTMConfiguration().isTMPlus()) {
				// hide the options not available without TM Plus
				menu1.findItem(R.id.help).setVisible(false);							
				menu1.findItem(R.id.device_network_stats).setVisible(false);						
				menu1.findItem(R.id.device_device_stats).setVisible(false);		
				menu1.findItem(R.id.preferences).setVisible(false);				
				menu1.findItem(R.id.menu_debug).setVisible(false);							
				menu1.findItem(R.id.menu_software_info).setVisible(false);	
				menu1.findItem(R.id.info).setVisible(false);						
            }
			
		return true;
	}

	/**
	 *  Event Handling for individual menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//create one inflater for all menu cases
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	
		// Every branch starts an activity or shows a dialog and then returns the superclass
		// result; ids matched by no branch fall through to the final return.
		final int id = item.getItemId();
		if (R.id.menu_debug == id) {
				Intent myIntent = new Intent(getApplicationContext(), ViewDebug.class);
				myIntent.setAction("TabViewDeviceInfoStart");
				startActivity(myIntent);   
			
				return super.onOptionsItemSelected(item);
		
		} else if (R.id.menu_software_info == id) {
				Intent myIntent = new Intent(getApplicationContext(), TabViewDeviceInfo.class);
				// TabViewDeviceInfo is opened with selector 3 here and 2 for network stats; the
				// value is interpreted by that activity.
				myIntent.putExtra("com.tm.device.tabviewdevice.contentselector" , 3 );
				myIntent.setAction("TabViewDeviceInfoStart");
				startActivity(myIntent);   
			
				return super.onOptionsItemSelected(item);

		} else if (R.id.device_device_stats == id) {
				Intent myIntent = new Intent(getApplicationContext(), ViewDeviceBattery.class);
				startActivity(myIntent);   
			
				return super.onOptionsItemSelected(item);
			
		} else if (R.id.device_network_stats == id) {
				Intent myIntent = new Intent(getApplicationContext(), TabViewDeviceInfo.class);
				myIntent.putExtra("com.tm.device.tabviewdevice.contentselector" , 2 );
				myIntent.setAction("TabViewDeviceInfoStart");
				startActivity(myIntent);   
		
				return super.onOptionsItemSelected(item);
			
		} else if (R.id.preferences == id) {
			    Intent myIntent = new Intent(getApplicationContext(), PreferenceSettings.class);
			    startActivity(myIntent);
			
			    return super.onOptionsItemSelected(item);
		} else if (R.id.info == id) {
		    
		    // Dialog layout comes from the shared inflater created above for all menu cases.
		    infoLayout = inflater.inflate(R.layout.info_dialog, (ViewGroup)findViewById(R.id.layout_root));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(infoLayout);

            int    iVersionCode ;
            String sVersionName ;
            try {
                PackageInfo packageInfo = TMCoreMediator.getAppContext().getPackageManager().
                    getPackageInfo(TMCoreMediator.getAppContext().getPackageName(), 0);
                sVersionName = packageInfo.versionName;
                iVersionCode = packageInfo.versionCode ;
            } catch (Exception e) {
                // If the package lookup fails the dialog shows "unknown" and version code 0 rather
                // than failing.
                sVersionName = "unknown";
                iVersionCode = 0 ;
            }
            
            infoDialog                  = builder.create();
            TextView tv = (TextView)infoLayout.findViewById(R.id.app_version_long);      
            // The version text is set only when the layout has that field.
            if ( tv != null ) {
                tv.setText( "version " + sVersionName + " (vc " + iVersionCode + ")" );
            }
            
            infoDialog.show();
            
            Button ok_button = (Button)infoLayout.findViewById(R.id.info_ok);
            // true here: OK only cancels the dialog and leaves this screen open, unlike the false
            // used by the dialogs from onCreate.
            ok_button.setOnClickListener ( new CancelDialog_Listener( infoDialog, true ) );
            
            RelativeLayout lMailTo = (RelativeLayout)infoLayout.findViewById(R.id.email);
            // The email row gets its own listener, which closes this dialog before sending.
            lMailTo.setOnClickListener ( new MailTo_Listener( infoDialog, this ) );
		    
		    return super.onOptionsItemSelected(item);
		} else if (R.id.help == id) {	
		    
            // Help dialog reuses infoLayout and infoDialog, replacing any earlier reference, so
            // onDestroy dismisses only this one.
            infoLayout = inflater.inflate(R.layout.help_dialog_symbols_voice, (ViewGroup)findViewById(R.id.layout_root));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(infoLayout);
            infoDialog                  = builder.create();
            infoDialog.show();

            Button ok_button2 = (Button)infoLayout.findViewById(R.id.info_ok);
            ok_button2.setOnClickListener ( new CancelDialog_Listener( infoDialog, true ) );
		    return super.onOptionsItemSelected(item);
		    
		} 
		
		return super.onOptionsItemSelected(item);   
		
	}

	/**
	 * Request code for the configure screen started in onCreate; onActivityResult matches results
	 * on it.
	 */
	static final int VIEW_EULA = 1;

	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data) {
		// resultCode and data are not read; only whether the service now starts is checked, and
		// the activity finishes if it does not.
		switch ( requestCode ) {
	    case VIEW_EULA:
	        if (false == TMCoreMediator.getInstance().startServiceIfEulaAccepted()) {
	            finish();
	        }
	        break;
	    default:
	        break;
		}
	} // onActivityResult
    
	/**
	 * Listener for the OK buttons of the info dialogs
	 */
    class CancelDialog_Listener implements View.OnClickListener {
        
        private final AlertDialog mDialog ;
        private final boolean mInfoDialogEnable;
    
        public CancelDialog_Listener(AlertDialog dialog, boolean binfoDialog) {
            mDialog = dialog ;
            mInfoDialogEnable = binfoDialog;
        }
    
        @Override
        public void onClick(View v) {
        	// true only cancels the dialog; false opens the traffic summary, dismisses the dialog
        	// and finishes this activity through the outer instance.
        	if (mInfoDialogEnable){        		
                mDialog.cancel();												// restore gui
        	}else{
        		Intent startIntent = new Intent(getApplicationContext(), ViewManageMonitorSummary.class);
				startActivity(startIntent);   
                mDialog.dismiss();												// restore gui
                ViewVoice.this.finish();
        	}
        }
    }
    
    /**
     * Listener for the mailto (Send) button of the info dialog
     */
    class MailTo_Listener implements View.OnClickListener {
        
        private final AlertDialog mDialog ;
        private final ViewVoice   mVms ;
    
        public MailTo_Listener(AlertDialog dialog, ViewVoice vms) {
            mDialog = dialog ;
            mVms    = vms ;
        }
    
        @Override
        public void onClick(View v) {
            // Closes the dialog before calling Tools.sendEmail with the stored activity.
            mDialog.cancel();                                                // restore gui
            Tools.sendEmail(mVms);
        }
    }

} // class ViewVoice
