/*
 * Activity that summarises mobile and Wi-Fi traffic for the billing month and week: onStart loads
 * both period series from ToolsTraffic, tags them with names and data limits, and calls getView,
 * which builds a month graph and a week graph inside a RealViewSwitcher and captures a summary
 * string array for each. getSummaryText and the refreshSummary methods then copy one of those
 * arrays, period totals and connection setup rates into the labels. The two checkboxes work as an
 * exclusive filter that hides Wi-Fi or mobile traffic and rebuilds the graphs, and swiping between
 * graphs refreshes the labels for the shown period. If onStart meets a NullPointerException, a
 * no-data message replaces the summary and the checkboxes stop responding. Other buttons and the
 * options menu open related activities or info dialogs.
 */
package com.tm.monitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import com.tm.gui.ViewSummaryGraph;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.PreferenceSettings;
import com.tm.qos.QOS;
import com.tm.speedtest.SpeedTest;
import com.tm.taskmanager.ViewTaskManager;
import com.tm.tracing.Traffic_Entry;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.util.ToolsTraffic;
import com.tm.view.R;
import com.tm.voice.ViewVoice;

import java.util.Hashtable;

import org.achartengine.GraphicalView;

/**
 * Field state is shared by all callbacks: wifi, mobile and the two marker points are inputs to
 * getView, while strMonthString and strDayString are its outputs, read later by getSummaryText and
 * both refreshSummary methods.
 */
public class ViewManageMonitorSummary extends Activity{
	
	private final static String TAG = "RO.Monitor";
	static public  String APP_START = "StartViewManageMonitorSummary";
	protected AlertDialog infoDialog;
	private View infoLayout;
	private GraphicalView mChartViewWeek;
	private GraphicalView mChartViewMonth;
	protected AlertDialog mResetDialog;	
	private TextView tvswipe;
	private TextView tvQos;
	private TextView tvQosToday;
	private TextView tvPeriod;
	private TextView tvleftlabel;
	private TextView tvrightlabel;
	private TextView tvsymbRxM;
	private TextView tvsymbTxM;
	private TextView mobilused;
	private TextView mobilestimated;
	private TextView tvRefresh;
	private ViewGroup viewgroup;
	private QOS quality;	
	private boolean connecttest;
	CheckBox wificheckBox;
	CheckBox mobilcheckBox;
	boolean wifi;
	boolean mobile;
	float  fmarkerpointmonth;
	float  fmarkerpointweek;
	private TMMonitor monitor;
	String[] strMonthString;
	String[] strDayString;
	/**
	 * Series tables keyed "Series_0" for mobile and "Series_1" for Wi-Fi, each holding per-series
	 * attributes such as "name" and "datalimit"; filled in onStart before the first getView.
	 */
	private Hashtable<String, Hashtable<String,Object>> stats_month;
	private Hashtable<String, Hashtable<String,Object>> stats_week;

	/**
	 * Created with the field initialisers, so it already exists when getView attaches it to each
	 * new switcher.
	 */
	private final OnScreenSwitchListenerImpl onScreenSwitchListener = new OnScreenSwitchListenerImpl(this);
	/**
	 * Only the month marker is taken from the switcher; the whole view is rebuilt so the month
	 * graph is redrawn with the new marker point.
	 */
	private final RealViewSwitcher.OnVariableChangeListener onVariableChangeListener = new RealViewSwitcher.OnVariableChangeListener() {
		public void onVariableChange(float markerpoint)	{
			fmarkerpointmonth = markerpoint;
			getView();

		}
	};

	/**
	 * Runs once the window is attached, after setContentView in onCreate, so the options button
	 * can be found here.
	 */
	@Override
	public void onAttachedToWindow() {
		// The options button opens the options menu
		View btnSettings = findViewById(R.id.start_options);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openOptionsMenu();
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try	{	
		/******************************
		 *    Start of Main Layout   *
		 * ****************************
		 */
		setContentView(R.layout.main_trace_summary);
		{
			// Opens the per-app traffic screen and keeps this activity on the back stack, unlike
			// the task, speed test and voice buttons below, which finish it.
			View view = findViewById(R.id.start_app_traffic);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent in = new Intent(ViewManageMonitorSummary.this,ViewManageMonitor.class);
					startActivity(in);
				}
			});
		}
		{
			View view = findViewById(R.id.start_loc_traffic);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent in = new Intent(ViewManageMonitorSummary.this,ViewLocationTraffic.class);
					startActivity(in);
				}
			});
		}
		{	
			// Opening the task manager finishes this activity, so going back does not return to
			// the summary.
			View startTask = findViewById(R.id.start_tasks);
			startTask.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent startIntent = new Intent(getApplicationContext(),ViewTaskManager.class);
					ViewManageMonitorSummary.this.startActivity(startIntent);
					ViewManageMonitorSummary.this.finish();
				}
			});
		}
		{		
			View startSpeedTest = findViewById(R.id.start_speedtest);
			startSpeedTest.setOnClickListener(new View.OnClickListener() {;
			public void onClick(View v) {
				Intent startIntent = new Intent(getApplicationContext(),SpeedTest.class);
				ViewManageMonitorSummary.this.startActivity(startIntent);
				ViewManageMonitorSummary.this.finish();			
			}
			});
		}
		{		
			View startVoice = findViewById(R.id.start_voice);
			startVoice.setOnClickListener(new View.OnClickListener() {;
			public void onClick(View v) {
				Intent startIntent = new Intent(getApplicationContext(),ViewVoice.class);
				ViewManageMonitorSummary.this.startActivity(startIntent);
				ViewManageMonitorSummary.this.finish();			
			}
			});
		}
		/**
		 * eo: Set up click listeners for all the buttons
		 */
		wificheckBox = (CheckBox)findViewById(R.id.checkbox_708090);		
		// The two checkboxes act as mutually exclusive filters: checking one hides the other
		// network type and unchecks the other box.
		mobilcheckBox = (CheckBox)findViewById(R.id.checkbox_db8d14);    

		/** **************************
		 * Code to show summary data 
		 */
		wificheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Checked means Wi-Fi traffic is hidden; unchecking with the mobile box also clear
			// re-enables both types. When the mobile listener unchecks this box, the mobile box is
			// already checked, so neither branch runs and the mobile-only filter is kept.
			public void onCheckedChanged(CompoundButton buttonView, boolean checked)
			{
				if (checked)
				{
					wifi = ViewSummaryGraph.WIFIDISABLED;
					mobile = ViewSummaryGraph.MOBILEENABLED;
					getView();
					refreshSummary(0);
					// Unchecking the mobile box calls its listener with false; since this box is
					// now checked, that listener does nothing, so no second rebuild happens.
					mobilcheckBox.setChecked(false);
				}
				else if (!mobilcheckBox.isChecked())
				{
					wifi = ViewSummaryGraph.WIFIENABLED;
					mobile = ViewSummaryGraph.MOBILEENABLED;
					getView();
					refreshSummary(0);
					mobilcheckBox.setChecked(false);
				}
			}
		});

		// Mirror of the Wi-Fi listener: checked hides mobile traffic, and both unchecked shows
		// both types. The summary is always refreshed for the month period here.
		mobilcheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked)
			{

				if (checked)
				{
					wifi = ViewSummaryGraph.WIFIENABLED;
					mobile = ViewSummaryGraph.MOBILEDISABLED;
					getView();
					refreshSummary(0);
					// In the both-unchecked branches the other box is already clear, and
					// CompoundButton notifies listeners only on a state change, so these calls
					// trigger nothing.
					wificheckBox.setChecked(false);
				}
				else if (!wificheckBox.isChecked())
				{
					wifi = ViewSummaryGraph.WIFIENABLED;
					mobile = ViewSummaryGraph.MOBILEENABLED;
					getView();
					refreshSummary(0);
					wificheckBox.setChecked(false);
				}
			}
		});}
		catch(Exception e)	{	
			// Any failure while wiring the layout is only logged, so the activity still opens with
			// whatever listeners were set.
			LOG.stackTrace(TAG, e);
		}
	}

	@Override
	public void onResume()	{	
		super.onResume();
		try   {   
			// viewgroup stays null until getView has run once and tvRefresh is null unless the
			// no-data path ran, so failures here are ignored.
			viewgroup.removeView(tvRefresh);
		} catch (Exception e) {}
		LOG.dd(TAG , getClass().getSimpleName() + ".onResume() ended");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		try {		
			//Update IO Statistics
			TMCoreMediator tmCore = TMCoreMediator.getInstance();
			// Trace summaries are updated before the series and totals are read, so the graphs
			// show current figures.
			tmCore.updateAppTraceSummaries();

			// The monitor is fetched only when the connect test setting is on; getSummaryText
			// shows rates only when connecttest is true and monitor is not null.
			connecttest = LocalPreferences.isConnectTest();

			if (connecttest)	{
				monitor	=  TMCoreMediator.getMonitor();
			}
			// Both series must be loaded before getView, which passes stats_month and stats_week
			// to the graph builder.
			setMonthData();
			setWeekData();
			// Filters are rebuilt from the checkbox states so the graphs match the boxes after the
			// activity restarts; a checked box disables its network type.
			wifi = wificheckBox.isChecked() ? ViewSummaryGraph.WIFIDISABLED : ViewSummaryGraph.WIFIENABLED; 
			mobile = mobilcheckBox.isChecked() ? ViewSummaryGraph.MOBILEDISABLED : ViewSummaryGraph.MOBILEENABLED;
			// Markers are reset on each start, so a previously selected point is not kept.
			fmarkerpointmonth = 0;
			fmarkerpointweek = 0;
			getView();

			// Month totals add received and sent bytes for each network type, e.g. 300 bytes
			// received plus 200 sent gives 500 bytes, then formatted by Tools.ToDataUnitString.
			// Today's totals use the day period the same way.
			Traffic_Entry entry = ToolsTraffic.getTotal(ToolsTraffic.sBillingPeriodMonth);
			TextView txtRxTxMView = ((TextView)findViewById(R.id.txtRxTxM));
			txtRxTxMView.setText(Tools.ToDataUnitString(entry.mobileRxBytes+entry.mobileTxBytes));
			TextView txtRxTxWView = ((TextView)findViewById(R.id.txtRxTxW));
			txtRxTxWView.setText(Tools.ToDataUnitString(entry.wifiRxBytes+entry.wifiTxBytes));
			entry = ToolsTraffic.getTotal(ToolsTraffic.sBillingPeriodDay);
			TextView txtTodayRxMView = ((TextView)findViewById(R.id.txtTodayRxM));
			txtTodayRxMView.setText(Tools.ToDataUnitString(entry.mobileRxBytes+entry.mobileTxBytes));
			TextView txtTodayRxWView = ((TextView)findViewById(R.id.txtTodayRxW));
			txtTodayRxWView.setText(Tools.ToDataUnitString(entry.wifiRxBytes+entry.wifiTxBytes));
			mobilused = (TextView)findViewById(R.id.txtRxM);
			mobilestimated  = (TextView)findViewById(R.id.txtTxM);
			tvsymbRxM = (TextView)findViewById(R.id.symbRxM);
			tvsymbTxM  = (TextView)findViewById(R.id.symbTxM);

			tvleftlabel = (TextView)findViewById(R.id.leftlabel);
			tvrightlabel  = (TextView)findViewById(R.id.rightlabel);

			tvQos = (TextView)findViewById(R.id.txtQos);
			tvQosToday = (TextView)findViewById(R.id.txtTodayQos);
			tvPeriod = (TextView)findViewById(R.id.txtPeriod);

			// Labels start on the month view, matching the month graph added first to the
			// switcher.
			getSummaryText(strMonthString);
		}
		catch (NullPointerException e)
		{
			// If theres no data, display text
			tvRefresh = (TextView)findViewById(R.id.defaultView);
			// Reached when any step above hits a null, such as a missing series table or total;
			// the default view is turned into a centred no-data message.
			tvRefresh.setTextSize(20);
			tvRefresh.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			tvRefresh.setText(R.string.evnedex_gui_statstmsummary_nodataavailable);
			// Disabling the checkboxes stops their listeners from rebuilding graphs that have no
			// data.
			wificheckBox.setClickable(false);
			mobilcheckBox.setClickable(false);
		}
	}

	/**
	 * Loads the month series and labels them. Series_0 is named MobileTraffic and given the
	 * monthly limit only when the limit setting is on (default on, limit default 0); Series_1 is
	 * always named WifiTraffic with limit 0. A null series table leads to a NullPointerException
	 * handled by onStart.
	 */
	private void setMonthData(){		
		// Now retrieve the data to be used in the list
		 stats_month = ToolsTraffic.getSeries(ToolsTraffic.sBillingPeriodMonth);
		
		SharedPreferences prefs = LocalPreferences.getSharedPreferences();
		Hashtable<String,Object> series_mobile = stats_month.get("Series_0");
		if(series_mobile != null && prefs != null){
			// When the limit setting is off, the mobile series gets neither a name nor a datalimit
			// entry.
			if (prefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", true)){
				series_mobile.put("name", "MobileTraffic");
				series_mobile.put("datalimit", prefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0));
			}
		}
		Hashtable<String,Object> series_wifi = stats_month.get("Series_1");
		if(series_wifi != null){
			series_wifi.put("name", "WifiTraffic");
			// Written as a long literal so the Wi-Fi limit is boxed as a Long, the same type
			// getLong gives the mobile limit.
			series_wifi.put("datalimit", 0L);
		}
	}
	
	/**
	 * Week counterpart of setMonthData, using the weekly limit settings and the week billing
	 * period.
	 */
	private void setWeekData(){
		stats_week = ToolsTraffic.getSeries(ToolsTraffic.sBillingPeriodWeek);
		
		SharedPreferences prefs = LocalPreferences.getSharedPreferences();
		Hashtable<String,Object> series_mobile = stats_week.get("Series_0");
		if(series_mobile != null && prefs != null){
			if (prefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", true)){
				series_mobile.put("name", "MobileTraffic");
				series_mobile.put("datalimit", prefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0));
			}
		}
		Hashtable<String,Object> series_wifi = stats_week.get("Series_1");
		if(series_wifi != null){
			series_wifi.put("name", "WifiTraffic");
			series_wifi.put("datalimit", 0L);
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		try {
			// Same guarded removal as in onResume; failures are ignored.
			viewgroup.removeView(tvRefresh);   }
		catch (Exception e) {}
	}

	@Override
	public void onDestroy()	{
		// Only the most recently created info or help dialog is kept in infoDialog, so only that
		// one is dismissed here.
		if (infoDialog != null)
			infoDialog.dismiss();
		super.onDestroy();
		try {
			viewgroup.removeView(tvRefresh);   }
		catch (Exception e) {}
		LOG.dd(TAG , getClass().getSimpleName() + ".onDestroy() ended");
	}

	/*
	 *  	getView()
	 *  Rebuilds the month and week graphs and their summary strings
	 */
	void getView()
	{

		// The first call finds viewgroup still null and skips the clear; it is looked up at the
		// end of this method.
		try {
			viewgroup.removeAllViews();} 
		catch (NullPointerException e){}
		// wifi and mobile choose which traffic types the graph shows; only the month graph
		// receives a marker point that changes at run time.
		mChartViewMonth = ViewSummaryGraph.getGraph(getApplicationContext(),stats_month, ViewSummaryGraph.MONTH,wifi,mobile,fmarkerpointmonth);
		// getSummary copies ViewSummaryGraph's static strings as they are right after the month
		// graph is built; the week array is taken right after the week graph, so the order of
		// these calls decides which values each array holds.
		strMonthString = getSummary();
		Traffic_Entry entry = ToolsTraffic.getTotal(ToolsTraffic.sBillingPeriodMonth);
		// Indexes 0 and 3 (mobile and Wi-Fi sums) are replaced by the period totals from
		// ToolsTraffic.
		strMonthString[0] = Tools.ToDataUnitString(entry.mobileRxBytes+entry.mobileTxBytes);
		strMonthString[3] = Tools.ToDataUnitString(entry.wifiRxBytes+entry.wifiTxBytes);
		mChartViewWeek = ViewSummaryGraph.getGraph(getApplicationContext(),stats_week, ViewSummaryGraph.WEEK,wifi,mobile,fmarkerpointweek);
		strDayString = getSummary();
		entry = ToolsTraffic.getTotal(ToolsTraffic.sBillingPeriodWeek);
		strDayString[0] = Tools.ToDataUnitString(entry.mobileRxBytes+entry.mobileTxBytes);
		strDayString[3] = Tools.ToDataUnitString(entry.wifiRxBytes+entry.wifiTxBytes);
		// Month is added first and week second, so screen 0 is month and screen 1 is week for the
		// switch listener.
		RealViewSwitcher realViewSwitcher = new RealViewSwitcher(getApplicationContext(),mChartViewMonth);

		realViewSwitcher.mChartView = mChartViewMonth;
		realViewSwitcher.addView(mChartViewMonth);
		realViewSwitcher.addView(mChartViewWeek);
		realViewSwitcher.setOnScreenSwitchListener(onScreenSwitchListener);
		realViewSwitcher.setOnVariableChangeListener(onVariableChangeListener);
		// The new switcher replaces the one cleared above, so each rebuild leaves a single
		// switcher in the container.
		viewgroup = (ViewGroup)findViewById(R.id.tracesummarywebviewR);
		viewgroup.addView(realViewSwitcher);
	}

	/**
	 * Returns a new array each call with this fixed layout: 0 mobile sum, 1 used mobile, 2
	 * estimated mobile, 3 Wi-Fi sum, 4 mobile today, 5 Wi-Fi today, 6 start label, 7 end label, 8
	 * swipe text.
	 */
	private static	String [] getSummary()	{
		String[] strSummary = 
			{
				ViewSummaryGraph.sumMobiltraffic,
				ViewSummaryGraph.usedMobiltraffic, 
				ViewSummaryGraph.estimatedMobiltraffic,
				ViewSummaryGraph.sumWifitraffic,
				ViewSummaryGraph.mobileToday, 
				ViewSummaryGraph.wifiToday,
				ViewSummaryGraph.strLabelBegin, 
				ViewSummaryGraph.strLabelEnd,
				ViewSummaryGraph.strSwipe
			};

		return strSummary;
	}

	/**
	 * Fills the usage, axis label, QoS and period views from a summary array; the views must
	 * already be found by onStart, or this throws a NullPointerException.
	 */
	void getSummaryText(String[] getSummary)	{

		// Branch depends on the length of the used-traffic string: 1 to 4 characters fill the used
		// and estimated fields with short captions; 5 or more are shown in the caption slot alone;
		// empty shows the data-limit-disabled text. For example a 4-character value takes the
		// first branch and a 5-character value the second.
		if ((getSummary[1].length()!=0)&&(getSummary[1].length()<=4))		
		{
			mobilused.setText(getSummary[1]);
			mobilestimated.setText(getSummary[2]);
			tvsymbRxM.setText(R.string.evnedex_gui_statstmsummary_short_used);
			tvsymbTxM.setText(R.string.evnedex_gui_statstmsummary_short_estimated);
		}
		else if ((getSummary[1].length()!=0)&&(getSummary[1].length()>4))
		{
			mobilused.setText(" ");
			mobilestimated.setText(" ");
			tvsymbRxM.setText(getSummary[1]);
			tvsymbTxM.setText("");
		}
		else
		{
			mobilused.setText(" ");
			mobilestimated.setText(" ");
			tvsymbRxM.setText(R.string.evnedex_gui_statstmsummary_datalimitdisabled);
			tvsymbTxM.setText("");
		}
		// Indexes 6 and 7 hold the begin and end labels shown under the graph.
		tvleftlabel.setText(getSummary[6]);
		tvrightlabel.setText(getSummary[7]);
		String strValue;

		// With the connect test on but no monitor, both QoS labels keep their previous text.
		if (connecttest)
		{
			if (monitor!=null)
			{
				strValue = "N/A";
				int value = TMMonitor.getConnSetupRate();
				// Zero or negative rates show "N/A"; a rate of 87 shows "87 %".
				if (value>0)	{
					strValue = String.valueOf(value)+" %";
				}
				tvQos.setText(strValue);

				strValue = "N/A";
				value = TMMonitor.getConnSetupRateToday();
				if (value>0)	{
					strValue = String.valueOf(value)+" %";
				}
				tvQosToday.setText(strValue);

			}
		}
		else
		{
			tvQos.setText("-");
			tvQosToday.setText("-");

		}
		// Always sets the month caption; refreshSummary overwrites it afterwards for the week.
		tvPeriod.setText(R.string.evnedex_app_history_traffic_current_month);


	}

	/**
	 * Refreshes all labels for one period: 0 selects the month, any other value the week. Today's
	 * totals and today's rate do not depend on the period.
	 */
	private void refreshSummary(int nPeriod)
	{
		Traffic_Entry entry;
		// getSummaryText runs first because it sets the period caption to month, which the end of
		// this method overwrites for the week.
		if (nPeriod==0)
		{
			getSummaryText(strMonthString);
			entry = ToolsTraffic.getTotal(ToolsTraffic.sBillingPeriodMonth);
		}
		else 
		{
			getSummaryText(strDayString);
			entry = ToolsTraffic.getTotal(ToolsTraffic.sBillingPeriodWeek);
		}
		// Period totals add received and sent bytes per network type, as in onStart.
		TextView txtRxTxMView = ((TextView)findViewById(R.id.txtRxTxM));
		txtRxTxMView.setText(Tools.ToDataUnitString(entry.mobileRxBytes+entry.mobileTxBytes));
		TextView txtRxTxWView = ((TextView)findViewById(R.id.txtRxTxW));
		txtRxTxWView.setText(Tools.ToDataUnitString(entry.wifiRxBytes+entry.wifiTxBytes));
		// Today's figures always use the day billing period, whichever period was chosen.
		entry = ToolsTraffic.getTotal(ToolsTraffic.sBillingPeriodDay);
		TextView txtTodayRxMView = ((TextView)findViewById(R.id.txtTodayRxM));
		txtTodayRxMView.setText(Tools.ToDataUnitString(entry.mobileRxBytes+entry.mobileTxBytes));
		TextView txtTodayRxWView = ((TextView)findViewById(R.id.txtTodayRxW));
		txtTodayRxWView.setText(Tools.ToDataUnitString(entry.wifiRxBytes+entry.wifiTxBytes));

		String strValue;
		// Same QoS display rules as in getSummaryText, except the week uses the week setup rate.
		if (connecttest)
		{
			if (monitor!=null)
			{
				strValue = "N/A";
				int value;
				if (nPeriod==0)
				{
					value = TMMonitor.getConnSetupRate();
				}					
				else
				{	
					value = TMMonitor.getConnSetupRateWeek();
				}
				if (value>0)	{
					strValue = String.valueOf(value)+" %";
				}
				tvQos.setText(strValue);							

				strValue = "N/A";
				value = TMMonitor.getConnSetupRateToday();
				if (value>0)	{
					strValue = String.valueOf(value)+" %";
				}
				tvQosToday.setText(strValue);							

			}
		}
		else
		{
			tvQos.setText("-");
			tvQosToday.setText("-");

		}

		// Sets the final period caption, replacing the month caption written by getSummaryText.
		if (nPeriod==0)
		{
			tvPeriod.setText(R.string.evnedex_app_history_traffic_current_month);
		}
		else
		{
			tvPeriod.setText(R.string.evnedex_app_history_traffic_current_week);
		}
	}

	/*
	 *  	public boolean onCreateOptionsMenu(Menu menu) {
	 *  Creates the options menu that is called by clicking onto the 
	 *  menu button
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflating into the given menu and returning true makes the menu shown.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.traffic_options_menu, menu);
		return true;
	}	

	/*
	 *  	public boolean onOptionsItemSelected(MenuItem item) {
	 *  Processes the menu items defined in onCreateOptionsMenu 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The inflater is needed only by the info and help branches.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Handle item selection
		int itemId = item.getItemId();
		boolean isCalled;
		// Every branch calls the superclass handler and returns its result, whether or not the
		// item was handled here.
		if (R.id.menu_debug == itemId) {
			Intent myIntent = new Intent(getApplicationContext(),ViewDebug.class);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);	
			isCalled = super.onOptionsItemSelected(item);
		}
		else if (R.id.menu_software_info == itemId) {
			Intent myIntent = new Intent(getApplicationContext(),TabViewDeviceInfo.class);
			// The content selector extra chooses the tab opened in TabViewDeviceInfo: 3 here, 2
			// for network stats.
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 3);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);	
			isCalled = super.onOptionsItemSelected(item);
		}
		else if (R.id.device_device_stats == itemId) {
			Intent myIntent = new Intent(getApplicationContext(),ViewDeviceBattery.class);
			startActivity(myIntent);	
			isCalled = super.onOptionsItemSelected(item);
		}
		else if (R.id.device_network_stats == itemId) {
			Intent myIntent = new Intent(getApplicationContext(),TabViewDeviceInfo.class);
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 2);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);	
			isCalled = super.onOptionsItemSelected(item);
		}
		else if (R.id.preferences == itemId) {
			Intent myIntent = new Intent(getApplicationContext(),PreferenceSettings.class);
			startActivity(myIntent);	
			isCalled = super.onOptionsItemSelected(item);
		}
		else if (R.id.info == itemId) {
			infoLayout = inflater.inflate(R.layout.info_dialog,(ViewGroup)findViewById(R.id.layout_root));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);
			// Defaults shown when the package lookup fails, giving "version unknown (vc 0)".
			String sVersionName = "unknown"; 
			int iVersionCode = 0;
			// Any failure reading package info is ignored and the defaults stay.
			try {
				final PackageInfo lPackageInfo = TMCoreMediator.getAppContext().getPackageManager().getPackageInfo(TMCoreMediator.getAppContext().getPackageName(), 0);
				sVersionName = lPackageInfo.versionName; 
				iVersionCode = lPackageInfo.versionCode;
			} catch (Exception lEx) {	
			}	
			// The version text is set on the inflated layout, which the dialog already holds as
			// its view.
			infoDialog = builder.create();
			TextView appVersionView = (TextView)infoLayout.findViewById(R.id.app_version_long);
			if (appVersionView != null)	{
				appVersionView.setText(
						"version "+sVersionName+
						" (vc "+iVersionCode+")");
			}	
			infoDialog.show();

			// Listeners are attached after show(); they go on views of infoLayout, which the
			// dialog displays.
			Button ok_button = (Button)infoLayout.findViewById(R.id.info_ok);
			ok_button.setOnClickListener(new CancelDialog_Listener(infoDialog));

			RelativeLayout lMailTo = (RelativeLayout)infoLayout.findViewById(R.id.email);
			lMailTo.setOnClickListener(new MailTo_Listener(infoDialog,this));

			isCalled = super.onOptionsItemSelected(item);
		}
		else if (R.id.help == itemId) {
			infoLayout = inflater.inflate(R.layout.help_dialog_symbols_traffic,(ViewGroup)findViewById(R.id.layout_root));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);
			// The help dialog replaces infoLayout and infoDialog, so onDestroy only dismisses the
			// latest dialog.
			infoDialog = builder.create();
			infoDialog.show();

			Button ok_button = (Button)infoLayout.findViewById(R.id.info_ok);
			ok_button.setOnClickListener(new CancelDialog_Listener(infoDialog));
			isCalled = super.onOptionsItemSelected(item);
		}
		else {
			isCalled = super.onOptionsItemSelected(item);
		}
		return isCalled;	
	}

	// class for listener	
	class CancelDialog_Listener implements View.OnClickListener
	{
		/**
		 * Closes the given dialog when its button is clicked.
		 */
		private final AlertDialog 	mDialog;
		public CancelDialog_Listener(AlertDialog dialog)
		{
			mDialog = dialog;
		}

		public void onClick (View v)
		{
			mDialog.cancel();
		}
	}

	/**
	 * Closes the info dialog and then calls Tools.sendEmail with the activity as argument.
	 */
	class MailTo_Listener implements View.OnClickListener	{
		private final AlertDialog 					mDialog;
		private final ViewManageMonitorSummary 	mVms;	

		public MailTo_Listener(AlertDialog dialog, ViewManageMonitorSummary vms)	{
			mDialog = dialog;
			mVms = vms;
		}
		public void onClick (View v)	{
			mDialog.cancel();
			Tools.sendEmail(mVms);	
		}
	}

	/**
	 * Maps switcher screens to summary periods: 0 is the month graph, 1 the week graph; other
	 * screen numbers change nothing.
	 */
	class OnScreenSwitchListenerImpl implements RealViewSwitcher.OnScreenSwitchListener
	{
		ViewManageMonitorSummary mview;
		public OnScreenSwitchListenerImpl(ViewManageMonitorSummary view)
		{
			mview = view;
		}
		
		/**
		 * Both branches call the same refresh with the screen number as the period.
		 */
		public void onScreenSwitched (final int screen) 
		{
			if (screen==0)
			{
				refreshSummary(screen);
			}
			if (screen==1)
			{
				refreshSummary(screen);
			}
		}
		/**
		 * Inner copy of the activity's refreshSummary with the same rules; it reads and writes the
		 * outer activity's fields and views, so a change to one copy needs the same change in the
		 * other.
		 */
		private void refreshSummary(int nPeriod)
		{
			Traffic_Entry entry;
			TextView txtRxTxMView;
			TextView txtRxTxWView;
			TextView txtTodayRxMView;
			TextView txtTodayRxWView;

			// 0 uses the month summary array and totals; any other value uses the week array and
			// totals.
			if (nPeriod==0)
			{
				getSummaryText(strMonthString);
				entry = ToolsTraffic.getTotal(ToolsTraffic.sBillingPeriodMonth);
			}
			else 
			{
				getSummaryText(strDayString);
				entry = ToolsTraffic.getTotal(ToolsTraffic.sBillingPeriodWeek);
			}
			txtRxTxMView = ((TextView)findViewById(R.id.txtRxTxM));
			txtRxTxMView.setText(Tools.ToDataUnitString(entry.mobileRxBytes+entry.mobileTxBytes));
			txtRxTxWView = ((TextView)findViewById(R.id.txtRxTxW));
			txtRxTxWView.setText(Tools.ToDataUnitString(entry.wifiRxBytes+entry.wifiTxBytes));
			// Today's totals always come from the day period.
			entry = ToolsTraffic.getTotal(ToolsTraffic.sBillingPeriodDay);
			txtTodayRxMView = ((TextView)findViewById(R.id.txtTodayRxM));
			txtTodayRxMView.setText(Tools.ToDataUnitString(entry.mobileRxBytes+entry.mobileTxBytes));
			txtTodayRxWView = ((TextView)findViewById(R.id.txtTodayRxW));
			txtTodayRxWView.setText(Tools.ToDataUnitString(entry.wifiRxBytes+entry.wifiTxBytes));

			String strValue;
			if (connecttest)
			{
				if (monitor!=null)
				{
					strValue = "N/A";
					int value;
					if (nPeriod==0)
					{
						value = TMMonitor.getConnSetupRate();
					}					
					else
					{	
						value = TMMonitor.getConnSetupRateWeek();
					}
					if (value>0)	
					{
						strValue = String.valueOf(value)+" %";
					}
					tvQos.setText(strValue);							

					strValue = "N/A";
					value = TMMonitor.getConnSetupRateToday();
					if (value>0)	
					{
						strValue = String.valueOf(value)+" %";
					}
					tvQosToday.setText(strValue);							

				}
			}
			else
			{
				tvQos.setText("-");
				tvQosToday.setText("-");

			}

			// Written last so the week caption replaces the month caption set by getSummaryText.
			if (nPeriod==0)
			{
				tvPeriod.setText(R.string.evnedex_app_history_traffic_current_month);
			}
			else
			{
				tvPeriod.setText(R.string.evnedex_app_history_traffic_current_week);
			}
		}
	}
}
