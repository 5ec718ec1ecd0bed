/*
 * Displays data usage totals for four location categories: spent out, home, work and roaming. Each
 * category shows Wi-Fi and mobile receive, send and combined byte counts, all taken from the
 * LocTrafficMediator fetched in onCreate. onResume refreshes the mediator and then rewrites every
 * row, so home, work and roaming are filled only while the mediator reports them as set or active.
 * Tapping home or work either opens ViewLocation for that place or offers to record the currently
 * connected Wi-Fi network as that place. Each dialog button calls onResume afterwards to redraw,
 * and the options menu opens other screens and info or help dialogs.
 */
package com.tm.monitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.location.LocTrafficMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.tracing.Traffic_Entry;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;
import com.tm.view.R;

//
// Shows the traffic per location (spent out, home, work, roaming)
//

public class ViewLocationTraffic extends Activity {
	
	/**
	 * Shared mediator assigned in onCreate; the click handlers, getTraffic and onResume all read
	 * it, so none of them may run before onCreate has stored it.
	 */
	private LocTrafficMediator mLocTraffic;
	/**
	 * Holds whichever info or help layout was inflated last; each matching menu selection
	 * overwrites it.
	 */
	private View infoLayout;
	/**
	 * Most recently built info or help dialog, handed to the listeners that close it.
	 */
	protected AlertDialog infoDialog;
	
	/**
	 * When a home location is already known, opens ViewLocation with TYPE 1, the same index
	 * getTraffic uses for home. Otherwise it shows the dialog for recording the current network as
	 * home, or the Wi-Fi dialog if Wi-Fi is off, because setHome reads the current Wi-Fi
	 * connection.
	 */
	public void onClickHome(View v) {
		
		WifiManager wifi = ToolsApi.getWifimanager();
		
		if (mLocTraffic.isHOME()) {
			
			Intent myIntent = new Intent(getApplicationContext(), com.tm.monitoring.ViewLocation.class);
			// The receiving activity reads the value 1 from the "TYPE" extra to select the home
			// location.
			myIntent.putExtra("TYPE", 1);
			startActivity(myIntent);
			
		} else {
		
			// Recording a home location needs an active Wi-Fi connection, so with Wi-Fi disabled
			// the user is sent toward the Wi-Fi settings instead.
			if (wifi.isWifiEnabled()){
				
				AlertDialog dlg = buildHomeDialog();
		        dlg.show();
		        
			} else {
				
				AlertDialog dlg = buildWifiDialog();
		        dlg.show();
			}
		}
	}
	
	/**
	 * Same flow as onClickHome, but for work: it passes TYPE 2 when work is set, and otherwise
	 * shows the work dialog or the Wi-Fi dialog.
	 */
	public void onClickWork(View v) {
		
		WifiManager wifi = ToolsApi.getWifimanager();
		
		if (mLocTraffic.isWORK()) {
			
			Intent myIntent = new Intent(getApplicationContext(), com.tm.monitoring.ViewLocation.class);
			myIntent.putExtra("TYPE", 2);
			startActivity(myIntent);
			
		} else {

			if (wifi.isWifiEnabled()){
				
				AlertDialog dlg = buildWorkDialog();
		        dlg.show();
		        
			} else {
				
				AlertDialog dlg = buildWifiDialog();
		        dlg.show();
			}
		}
	}
	
	/**
	 * Runs once the window is attached, after onCreate has set the content view, so start_options
	 * can be found; tapping it opens the options menu built by onCreateOptionsMenu.
	 */
	@Override
	public void onAttachedToWindow()
	{
		View optionsMenu = findViewById(R.id.start_options);
		optionsMenu.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) { 
	        	openOptionsMenu(); 
	        }
	      });       
	}
	   
	/**
	 * Builds the screen and fetches the mediator; the values are left blank here because onResume
	 * fills them in.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	   
	    // Android requires window features to be requested before content is added, so this call
	    // must stay ahead of setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.location_traffic);
		
	    // The mediator comes from the TMCoreMediator singleton, so this screen reads the same
	    // location traffic state as the rest of the app.
	    mLocTraffic = TMCoreMediator.getInstance().getLocTrafficMediator();

	}
	
	// type: 0 = spent out, 1 = home, 2 = work, 3 = roaming
	private Traffic_Entry getTraffic(int type){
		
		final SharedPreferences prefs = LocalPreferences.getSharedPreferences();
	    final String AGGREGATION_MODE = "PREF_TRAFFIC_AGGREGATION";
		// If the aggregation preference was never saved, the default "0" selects the current-month
		// totals.
		final String agg_mode = prefs.getString(AGGREGATION_MODE, "0");
		Traffic_Entry traffic = new Traffic_Entry();
		
		// "0" gives the month starting on the saved start day and "1" gives today; any other
		// string, including unexpected ones, falls through to the weekly total.
		if (agg_mode.equals("0")){
			
        	int startday = prefs.getInt("PREF_STARTDAY_MONTH", 0);
        	traffic =  mLocTraffic.get_currentMonth(startday, type);
        	
		} else if (agg_mode.equals("1")){
        	
			traffic =  mLocTraffic.getTotal_Today(type);

		} else {
        	
        	// The stored week start is shifted up by one before use: a stored 0 passes 1 to
        	// getTotal_Week, and a stored 6 passes 7.
        	int startday = prefs.getInt("PREF_STARTDAY_WEEK", 0)+1;
        	traffic =  mLocTraffic.getTotal_Week(startday, type);
        }
        
        return traffic;
    }
	
	/**
	 * Runs on every return to the screen, and is also called directly by the dialog buttons.
	 * update() must run first so the state and the totals read below are current.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		mLocTraffic.update();
		
		final TextView text = (TextView)findViewById(R.id.current_state);
		final Resources res = getResources();
		String [] period = res.getStringArray(R.array.evnedex_loc_traffic);
		// The mediator state is used as an index into the same string array that supplies the four
		// row labels, so it must stay within the array's length.
		text.setText(period[mLocTraffic.getState()]);
		
		// The spent-out row is always filled, whatever the mediator reports for home, work or
		// roaming.
		Traffic_Entry traffic = getTraffic(0);
		
		//TXT
		final TextView LOCATION_SPENT_OUT = (TextView)findViewById(R.id.location_spent_out);
		LOCATION_SPENT_OUT.setText(period[0]);

        final TextView LOCATION_HOME = (TextView)findViewById(R.id.location_home1);
        LOCATION_HOME.setText(period[1]);
		
        final TextView LOCATION_WORK = (TextView)findViewById(R.id.location_work);
        LOCATION_WORK.setText(period[2]);
        
        final TextView LOCATION_ROAMING = (TextView)findViewById(R.id.location_roaming);
        LOCATION_ROAMING.setText(period[3]);
        
        //RX
        final TextView txtRxW_spent_out = (TextView)findViewById(R.id.txtRxW_spent_out);
        txtRxW_spent_out.setText(Tools.ToDataUnitString(traffic.wifiRxBytes));
        
      //TX
        final TextView txtTxW_spent_out = (TextView)findViewById(R.id.txtTxW_spent_out);
        txtTxW_spent_out.setText(Tools.ToDataUnitString(traffic.wifiTxBytes));
	    
      //RXTX
        final TextView txtRxTxW_spent_out = (TextView)findViewById(R.id.txtRxTxW_spent_out);
        // The combined value is summed before formatting: for example, 1,000 received plus 500
        // sent bytes is formatted as 1,500 bytes.
        txtRxTxW_spent_out.setText(Tools.ToDataUnitString(traffic.wifiRxBytes+traffic.wifiTxBytes));
       
		//RX
        final TextView txtRxM_spent_out = (TextView)findViewById(R.id.txtRxM_spent_out);
        txtRxM_spent_out.setText(Tools.ToDataUnitString(traffic.mobileRxBytes));
        
        //TX
        final TextView txtTxM_spent_out = (TextView)findViewById(R.id.txtTxM_spent_out);
        txtTxM_spent_out.setText(Tools.ToDataUnitString(traffic.mobileTxBytes));
	    
        //RXTX
        final TextView txtRxTxM_spent_out = (TextView)findViewById(R.id.txtRxTxM_spent_out);
        txtRxTxM_spent_out.setText(Tools.ToDataUnitString(traffic.mobileRxBytes+traffic.mobileTxBytes));
        
		
		// The home row gets real totals only when a home location is known. Otherwise the else
		// branch blanks the name and writes dashes, which also overwrites values left from an
		// earlier redraw.
		if (mLocTraffic.isHOME()){
						
			// The variable is reused, so from here on it holds the home totals instead of the
			// spent-out totals.
			traffic = getTraffic(1);
			
			final TextView LOCATION_HOME_NAME = (TextView)findViewById(R.id.location_home_name);
			// The stored home name is shown in square brackets; a name N displays as "[N]".
			LOCATION_HOME_NAME.setText("["+mLocTraffic.getHOME()+"]");
			
			//RX
	        final TextView txtRxW_home = (TextView)findViewById(R.id.txtRxW_home);
	        txtRxW_home.setText(Tools.ToDataUnitString(traffic.wifiRxBytes));
	        
	      //TX
	        final TextView txtTxW_home = (TextView)findViewById(R.id.txtTxW_home);
	        txtTxW_home.setText(Tools.ToDataUnitString(traffic.wifiTxBytes));
		    
	      //RXTX
	        final TextView txtRxTxW_home = (TextView)findViewById(R.id.txtRxTxW_home);
	        txtRxTxW_home.setText(Tools.ToDataUnitString(traffic.wifiRxBytes+traffic.wifiTxBytes));
	       
			//RX
	        final TextView txtRxM_home = (TextView)findViewById(R.id.txtRxM_home);
	        txtRxM_home.setText(Tools.ToDataUnitString(traffic.mobileRxBytes));
	        
	        //TX
	        final TextView txtTxM_home = (TextView)findViewById(R.id.txtTxM_home);
	        txtTxM_home.setText(Tools.ToDataUnitString(traffic.mobileTxBytes));
		    
	        //RXTX
	        final TextView txtRxTxM_home = (TextView)findViewById(R.id.txtRxTxM_home);
	        txtRxTxM_home.setText(Tools.ToDataUnitString(traffic.mobileRxBytes+traffic.mobileTxBytes));
	        
	        
		} else {
			
			// With no home set, each field is reset explicitly, because onResume can run many
			// times on the same views.
			final TextView LOCATION_HOME_NAME = (TextView)findViewById(R.id.location_home_name);
			LOCATION_HOME_NAME.setText("");
			
	        final TextView txtRxW_home = (TextView)findViewById(R.id.txtRxW_home);
	        txtRxW_home.setText("-");
	        
	        final TextView txtTxW_home = (TextView)findViewById(R.id.txtTxW_home);
	        txtTxW_home.setText("-");
		    
	        final TextView txtRxTxW_home = (TextView)findViewById(R.id.txtRxTxW_home);
	        txtRxTxW_home.setText("-");
	        
	        final TextView txtRxM_home = (TextView)findViewById(R.id.txtRxM_home);
	        txtRxM_home.setText("-");
	        
	        final TextView txtTxM_home = (TextView)findViewById(R.id.txtTxM_home);
	        txtTxM_home.setText("-");
		    
	        final TextView txtRxTxM_home = (TextView)findViewById(R.id.txtRxTxM_home);
	        txtRxTxM_home.setText("-");
	                
		}
		
		// Work follows the same pattern as home: totals and a bracketed name when set, and an
		// empty name with dashes otherwise.
		if (mLocTraffic.isWORK()){
			
			traffic = getTraffic(2);
			
			final TextView LOCATION_WORK_NAME = (TextView)findViewById(R.id.location_work_name);
			LOCATION_WORK_NAME.setText("["+mLocTraffic.getWORK()+"]");
			
			//RX
	        final TextView txtRxW_work = (TextView)findViewById(R.id.txtRxW_work);
	        txtRxW_work.setText(Tools.ToDataUnitString(traffic.wifiRxBytes));
	        
	      //TX
	        final TextView txtTxW_work = (TextView)findViewById(R.id.txtTxW_work);
	        txtTxW_work.setText(Tools.ToDataUnitString(traffic.wifiTxBytes));
		    
	      //RXTX
	        final TextView txtRxTxW_work = (TextView)findViewById(R.id.txtRxTxW_work);
	        txtRxTxW_work.setText(Tools.ToDataUnitString(traffic.wifiRxBytes+traffic.wifiTxBytes));
	       
			//RX
	        final TextView txtRxM_work = (TextView)findViewById(R.id.txtRxM_work);
	        txtRxM_work.setText(Tools.ToDataUnitString(traffic.mobileRxBytes));
	        
	        //TX
	        final TextView txtTxM_work = (TextView)findViewById(R.id.txtTxM_work);
	        txtTxM_work.setText(Tools.ToDataUnitString(traffic.mobileTxBytes));
		    
	        //RXTX
	        final TextView txtRxTxM_work = (TextView)findViewById(R.id.txtRxTxM_work);
	        txtRxTxM_work.setText(Tools.ToDataUnitString(traffic.mobileRxBytes+traffic.mobileTxBytes));
			
	        
		} else {
			
			final TextView LOCATION_WORK_NAME = (TextView)findViewById(R.id.location_work_name);
			LOCATION_WORK_NAME.setText("");
			
	        final TextView txtRxW_work = (TextView)findViewById(R.id.txtRxW_work);
	        txtRxW_work.setText("-");
	        
	        final TextView txtTxW_work = (TextView)findViewById(R.id.txtTxW_work);
	        txtTxW_work.setText("-");
		    
	        final TextView txtRxTxW_work = (TextView)findViewById(R.id.txtRxTxW_work);
	        txtRxTxW_work.setText("-");
	        
	        final TextView txtRxM_work = (TextView)findViewById(R.id.txtRxM_work);
	        txtRxM_work.setText("-");
	        
	        final TextView txtTxM_work = (TextView)findViewById(R.id.txtTxM_work);
	        txtTxM_work.setText("-");
		    
	        final TextView txtRxTxM_work = (TextView)findViewById(R.id.txtRxTxM_work);
	        txtRxTxM_work.setText("-");
	                
		}
		
		// Roaming totals are filled only while the mediator reports roaming, and the label and row
		// visibility are switched to match.
		if (mLocTraffic.isRoaming()){
			
			traffic = getTraffic(3);
			
			// Visibility is restored on each call because an earlier redraw may have hidden the
			// roaming label and row.
			LOCATION_ROAMING.setVisibility(View.VISIBLE);
			final View LOCATION_ROAMING_REL = findViewById(R.id.rel_location_roaming);
			LOCATION_ROAMING_REL.setVisibility(View.VISIBLE);

			//RX
	        final TextView txtRxW_roaming = (TextView)findViewById(R.id.txtRxW_roaming);
	        txtRxW_roaming.setText(Tools.ToDataUnitString(traffic.wifiRxBytes));
	        
	      //TX
	        final TextView txtTxW_roaming = (TextView)findViewById(R.id.txtTxW_roaming);
	        txtTxW_roaming.setText(Tools.ToDataUnitString(traffic.wifiTxBytes));
		    
	      //RXTX
	        final TextView txtRxTxW_roaming = (TextView)findViewById(R.id.txtRxTxW_roaming);
	        txtRxTxW_roaming.setText(Tools.ToDataUnitString(traffic.wifiRxBytes+traffic.wifiTxBytes));
	       
			//RX
	        final TextView txtRxM_roaming = (TextView)findViewById(R.id.txtRxM_roaming);
	        txtRxM_roaming.setText(Tools.ToDataUnitString(traffic.mobileRxBytes));
	        
	        //TX
	        final TextView txtTxM_roaming = (TextView)findViewById(R.id.txtTxM_roaming);
	        txtTxM_roaming.setText(Tools.ToDataUnitString(traffic.mobileTxBytes));
		    
	        //RXTX
	        final TextView txtRxTxM_roaming = (TextView)findViewById(R.id.txtRxTxM_roaming);
	        txtRxTxM_roaming.setText(Tools.ToDataUnitString(traffic.mobileRxBytes+traffic.mobileTxBytes));
			
		} else {
			
			// INVISIBLE hides the roaming label but keeps its space in the layout, so the other
			// rows do not shift.
			LOCATION_ROAMING.setVisibility(View.INVISIBLE);
			
			// Hide the roaming row of the table as well
			final View LOCATION_ROAMING_REL = findViewById(R.id.rel_location_roaming);
			LOCATION_ROAMING_REL.setVisibility(View.INVISIBLE);
        }
	}
	
	/**
	 * Reads the current Wi-Fi connection through the application context and stores its BSSID and
	 * SSID as the work location; if getConnectionInfo returns null, nothing is stored.
	 */
	void setWork(){
		
		WifiManager wifiManager = (WifiManager)TMCoreMediator.getInstance().context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = wifiManager.getConnectionInfo();
        
        if (connection != null) mLocTraffic.setWORK(connection.getBSSID(), connection.getSSID());
	}
	
	/**
	 * Home counterpart of setWork: stores the connected network's BSSID and SSID as the home
	 * location, and does nothing when no connection info is returned.
	 */
	void setHome(){
		
		WifiManager wifiManager = (WifiManager)TMCoreMediator.getInstance().context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = wifiManager.getConnectionInfo();
        
        if (connection != null) mLocTraffic.setHOME(connection.getBSSID(), connection.getSSID());
	}
	
	/**
	 * Builds the dialog shown when Wi-Fi is disabled. Its OK button opens the system Wi-Fi
	 * settings, dismisses the dialog and redraws the screen.
	 */
	private AlertDialog buildWifiDialog(){
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.location_dialog3,(ViewGroup) findViewById(R.id.layout_root));
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        // The dialog is created before the button listener is attached so the listener can capture
        // the final reference and dismiss it.
        final AlertDialog alertDlg = builder.create();
        
        Button btn = (Button) layout.findViewById(R.id.ok);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				alertDlg.dismiss();
				// onResume() is called directly to redraw the screen, not as part of the
				// lifecycle.
				onResume();
			}
		});
        
		return alertDlg;
	}
	
	/**
	 * Builds the confirmation dialog from the shared location_dialog layout, labelled with the
	 * home entry (index 1). OK stores the connected network as home and then redraws; Cancel only
	 * redraws.
	 */
	private AlertDialog buildHomeDialog(){
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.location_dialog,(ViewGroup) findViewById(R.id.layout_root));
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        final AlertDialog alertDlg = builder.create();
        
        
        final Resources res = getResources();
		String [] period = res.getStringArray(R.array.evnedex_loc_traffic);
		
		final TextView text = (TextView)layout.findViewById(R.id.text);
        // append adds the label after whatever text the layout already holds, rather than
        // replacing it.
        text.append(period[1]);
        
        Button btn = (Button) layout.findViewById(R.id.ok);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Saving the location before the redraw lets the following onResume show the home
				// row with totals.
				setHome();
				alertDlg.dismiss();
				onResume();
			}
		});
        
        Button cancelBtn = (Button) layout.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				alertDlg.dismiss();
				onResume();
			}
		});
        
		return alertDlg;
	}
	
	/**
	 * Same dialog as buildHomeDialog, but labelled with the work entry (index 2), and its OK
	 * button records the current network through setWork.
	 */
	private AlertDialog buildWorkDialog(){
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.location_dialog,(ViewGroup) findViewById(R.id.layout_root));
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        final AlertDialog alertDlg = builder.create();
        
		
		final Resources res = getResources();
		String [] period = res.getStringArray(R.array.evnedex_loc_traffic);
		 
	    final TextView text = (TextView)layout.findViewById(R.id.text);
        text.append(period[2]);
        
		
        Button btn = (Button) layout.findViewById(R.id.ok);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The work location is saved before dismissing and redrawing, so onResume sees
				// isWORK() as true.
				setWork();
				alertDlg.dismiss();
				onResume();
				
			}
		});
        
        Button cancelBtn = (Button) layout.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				alertDlg.dismiss();
				onResume();
			}
		});
        
		return alertDlg;
	}
	
	//
    // Create the menu based on external XML file
    //
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.traffic_options_menu, menu);
	    return true;
	}

	//
    // Handle user menu selection
    //
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Every branch sets this flag from the default handler, so the value returned is whatever
		// the superclass reports, even after this method has started an activity or shown a
		// dialog.
		boolean bHandleMenuItem;
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// The item id is compared against each menu resource id in turn; the first match decides
		// which screen or dialog opens.
		final int item_id = item.getItemId();

		if (R.id.menu_debug == item_id)
		{
			// Start up the debug activity
			Intent myIntent = new Intent(getApplicationContext(), com.tm.device.ViewDebug.class);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			bHandleMenuItem = super.onOptionsItemSelected(item);
		}
		else if (R.id.menu_software_info == item_id)
		{
			// Start up the device info activity
			Intent myIntent = new Intent(getApplicationContext(), com.tm.device.TabViewDeviceInfo.class);
			// The device info screen receives a content selector in an extra: 3 for this entry and
			// 2 for the network statistics entry.
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 3);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			bHandleMenuItem = super.onOptionsItemSelected(item);
		}
		else if (R.id.device_device_stats == item_id)
		{
			// Start up the device battery activity
			Intent myIntent = new Intent(getApplicationContext(), com.tm.device.ViewDeviceBattery.class);
			startActivity(myIntent);
			bHandleMenuItem = super.onOptionsItemSelected(item);
		}        
		else if (R.id.device_network_stats == item_id)
		{
			// Start up the device info activity
			Intent myIntent = new Intent(getApplicationContext(), com.tm.device.TabViewDeviceInfo.class);
			myIntent.putExtra("com.tm.device.tabviewdevice.contentselector", 2);
			myIntent.setAction("TabViewDeviceInfoStart");
			startActivity(myIntent);
			bHandleMenuItem = super.onOptionsItemSelected(item);
		}
		else if (R.id.preferences == item_id)
		{
			// Start up the settings activity
			Intent myIntent = new Intent(getApplicationContext(), com.tm.prefs.local.PreferenceSettings.class);
			startActivity(myIntent);
			bHandleMenuItem = super.onOptionsItemSelected(item);
		}
		else if (R.id.info == item_id)
		{
			// Setup the application information dialog
			infoLayout = inflater.inflate(R.layout.info_dialog,
					(ViewGroup) findViewById(R.id.layout_root));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);

			// Get the current application version
			String appVersionName = "unknown";
			int appVersionCode = 0;
			
			// Get the version details
			try
			{
				final PackageInfo info = TMCoreMediator.getAppContext().getPackageManager().
						getPackageInfo(TMCoreMediator.getAppContext().getPackageName(), 0);

				appVersionName = info.versionName;
				appVersionCode = info.versionCode;
			}
			catch (Exception e) {}

			// Set the dialog			
			infoDialog = builder.create();
			TextView tv = (TextView) infoLayout.findViewById(R.id.app_version_long);
			// The version line is written only if the inflated layout contains that view.
			if (tv != null)
			{
				tv.setText("version " + appVersionName + " (vc " + appVersionCode + ")");
			}
			
			// Display the dialog
			infoDialog.show();
			
			// Setup the ok button
			Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
			// The buttons are wired after the dialog is shown; their views already exist because
			// the layout was inflated above.
			ok_button.setOnClickListener( new CancelDialog_Listener(infoDialog));

			// Tapping the email row closes the info dialog and then starts an email through
			// Tools.sendEmail, with this activity as its argument.
			RelativeLayout lMailTo = (RelativeLayout) infoLayout.findViewById(R.id.email);
			lMailTo.setOnClickListener(new MailTo_Listener(infoDialog, this));
			bHandleMenuItem = super.onOptionsItemSelected(item);
		}
		else if (R.id.help == item_id)
		{
			// Setup the help dialog
			infoLayout = inflater.inflate(R.layout.help_dialog_symbols_apptrace,
					(ViewGroup) findViewById(R.id.layout_root));

			// The help branch reuses infoLayout and infoDialog, replacing any references left by a
			// previous info dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(infoLayout);

			// Display the dialog
			infoDialog = builder.create();
			infoDialog.show();
			
			// Setup the ok button
			Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
			ok_button.setOnClickListener( new CancelDialog_Listener(infoDialog));
			bHandleMenuItem = super.onOptionsItemSelected(item);
		}
		else
		{
			// Menu items not handled above go straight to the default handling.
			bHandleMenuItem = super.onOptionsItemSelected(item);
		}
		
		// Return the result
		return bHandleMenuItem;
	}
	
	//
	// Custom click listener to close infoDialog window
	//
	class CancelDialog_Listener implements View.OnClickListener
	{
		/**
		 * The dialog is bound at construction, so each listener closes only the dialog it was
		 * created with.
		 */
		private final AlertDialog mDialog;
		
		public CancelDialog_Listener(AlertDialog dialog) { mDialog = dialog; }
		
		@Override
		public void onClick(View v) 
		{
			mDialog.cancel();
		}
	} 
	
	/**
	 * Cancels the bound dialog and then passes the stored activity to Tools.sendEmail.
	 */
	class MailTo_Listener implements View.OnClickListener
	{
		private final AlertDialog mDialog;
		
		private final ViewLocationTraffic mVms;
		
		public MailTo_Listener(AlertDialog dialog, ViewLocationTraffic vms){ 
			mDialog = dialog;
			mVms = vms;
		}
		
		@Override
		public void onClick(View v)
		{
			mDialog.cancel();
			Tools.sendEmail(mVms);
		}
	}
}
