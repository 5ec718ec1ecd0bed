/*
 * An Android debug screen that builds a multi-line diagnostic report and shows it in a TextView.
 * The report draws on the app profile, the monitor, local preferences, feedback counters and
 * top-ten traffic lists. onCreate inflates the layout and fills the text once from getDebugText.
 * It then wires a toggle that starts or stops ToolsDeviceTrafficTest2 tracking, and a button that
 * forces the monitor to send its trace. The static flag bStringbuilderFinish is shared state that
 * getDebugText clears on entry and sets once the report string is complete.
 */
package com.tm.device;

import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMFeedback;
import com.tm.monitoring.TMMonitor;
import com.tm.monitoring.TMSAppProfile;
import com.tm.prefs.local.LocalPreferences;
import com.tm.tracing.AppTraceTopTen;
import com.tm.tracing.AppTraffic_Entry;
import com.tm.util.LOG;
import com.tm.util.MessageWriter;
import com.tm.util.ServerHelper;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;
import com.tm.util.ToolsDebug;
import com.tm.view.R;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
* Debug view for TEST
*/
public class ViewDebug extends Activity {
	/**
	 * Log tag used by onCreate and the toggle listener.
	 */
	private final String TAG = "ViewDebug";

	/**
	 * Cleared when getDebugText starts and set true just before it returns, including when an
	 * exception cut the report short, so a false value means a report build is under way or has
	 * never run.
	 */
	static boolean bStringbuilderFinish = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * get the debug text
	 * @return the debug text, or the text collected so far followed by the exception
	 */
    public static String getDebugText() {

    	// Reset first so the flag reads false for the whole time the builder is being filled.
    	bStringbuilderFinish = false;

    	StringBuilder sb = new StringBuilder();

    	String strLast;

    	// Every section sits inside this one try block, so the first call that throws ends the
    	// report there, and all later sections, such as the top-app lists, are missing from the
    	// result.
    	try {

        	//used only for debugging
        	final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    		// The profile supplies most of the "last ..." timestamps and the attempt and success
    		// counters read below.
    		TMSAppProfile prof  = TMCoreMediator.getTMSAppProfile();
    		long last, rtNow = SystemClock.elapsedRealtime();
    		Date dtTemp = new Date();
    		long dtNow = dtTemp.getTime();
    		// Boot time is the wall clock minus the time since boot, including sleep; for example,
    		// now 12:00:00 with elapsedRealtime 3,600,000 ms gives 11:00:00.
    		dtTemp.setTime( dtNow - SystemClock.elapsedRealtime() );
    		strLast = df.format(dtTemp);
    		sb.append("app name:        ");		sb.append("\t");	sb.append(TMCoreMediator.getAppContext().getPackageName());sb.append("\n");
    		sb.append("configId:    ");			sb.append("\t");	sb.append(TMCoreMediator.getConfigId());sb.append("\n");
    		sb.append("tmplus running:  ");		sb.append("\t");	sb.append(TMCoreMediator.getInstance().isTMPlusAvailable());sb.append("\n");
    		sb.append("last device start:        ");		sb.append("\t");	sb.append(strLast);sb.append("\n");
    		// uptimeMillis leaves out deep sleep while elapsedRealtime counts it, so this is the
    		// percentage of time since boot that the device was awake; 1,800,000 / 3,600,000 gives
    		// 50. Multiplying by 100 before the integer division keeps the percent from being
    		// truncated to 0.
    		final long activeRatio = SystemClock.uptimeMillis()*100 / rtNow;
    		strLast = Tools.timeSpanToString ( SystemClock.uptimeMillis(), false )  + " ("+ activeRatio + "%)";

    		sb.append(" => active time:          ");sb.append("\t");	sb.append(strLast);sb.append("\n");
    		// Same pattern for every profile timestamp below: a positive value is formatted with
    		// df, and zero or a negative value prints "N/A".
    		last = prof.getLastAppStart();
    		if (last > 0) {
    			strLast = df.format(new Date(last));
    		}else {
    			strLast = "N/A";
    		}
    		sb.append("last app start:           ");sb.append("\t");	sb.append(strLast);sb.append("\n");
    		last = prof.getLastServiceStart();
    		if (last > 0) {
    			strLast = df.format(new Date(last));
    		}else {
    			strLast = "N/A";
    		}
    		sb.append("last service start:       ");sb.append("\t");	sb.append(strLast);sb.append("\n");


    		last = prof.getLastServiceStop();
    		if (last > 0) {
    			strLast = df.format(new Date(last));
    		}else {
    			strLast = "N/A";
    		}
    		sb.append("last service stop:        ");sb.append("\t");	sb.append(strLast);sb.append("\n");


    		last = prof.getLastAlarmSetup();
    		if (last > 0) {
    			strLast = df.format(new Date(last));
    		}else {
    			strLast = "N/A";
    		}
    		sb.append("last alarm setup:         ");sb.append("\t");	sb.append(strLast);sb.append("\n");


    		last = prof.getLastAlarmWaked();
    		if (last > 0) {
    			strLast = df.format(new Date(last));
    		}else {
    			strLast = "N/A";
    		}
    		sb.append("last alarm trigger:       ");sb.append("\t");	sb.append(strLast);sb.append("\n");


    		last = prof.getLastRestore();
    		if (last > 0) {
    			strLast = df.format(new Date(last));
    		}else {
    			strLast = "N/A";
    		}
    		sb.append("last db restore:          ");sb.append("\t");	sb.append(strLast);sb.append("\n");
    		// Delay values get no N/A check and are printed as raw integers, so an unset delay
    		// shows as "0 [ms]".
    		int count = prof.getLastRestoreDelay();
    		strLast = count + " [ms]";
    		sb.append("last db restore delay:    ");sb.append("\t");	sb.append(strLast);sb.append("\n");

    		last = prof.getLastBackup();
    		if (last > 0) {
    			strLast = df.format(new Date(last));
    		}else {
    			strLast = "N/A";
    		}
    		sb.append("last db backup:           ");sb.append("\t");	sb.append(strLast);sb.append("\n");
    		count = prof.getLastBackupDelay();
    		strLast = count + " [ms]";
    		sb.append("last db backup delay:     ");sb.append("\t");	sb.append(strLast);sb.append("\n");


    		last = prof.getLastMessagePacked();
    		if (last > 0) {
    			strLast = df.format(new Date(last));
    		}else {
    			strLast = "N/A";
    		}
    		sb.append("last message packed:      ");sb.append("\t");	sb.append(strLast);sb.append("\n");
    		count = prof.getMessagePackedDelay();
    		strLast = count + " [ms]";
    		sb.append("message packed delay:     ");sb.append("\t");	sb.append(strLast);sb.append("\n");
    		// Process.getElapsedCpuTime returns the CPU time this process has used, in
    		// milliseconds.
    		sb.append("cpu time [ms]:            "); last = android.os.Process.getElapsedCpuTime();		sb.append("\t");	sb.append(last);sb.append("\n");

    		//TX
            boolean bTX = false;
            sb.append("tx to test box:           ");		sb.append("\t");	sb.append(String.valueOf(bTX)); sb.append("\n");

    		sb.append("------------------------------\n");
            sb.append("TMS mem:                  ");sb.append("\t");
            // MessageWriter writes its memory figures straight into this builder, so the newline
            // is appended afterwards.
            MessageWriter.appendCurrentMemoryConsumption(sb, "");
            sb.append("\n");
            sb.append("------------------------------\n");
            //location infos
            int size = 0;
            // The monitor may be null; size then stays 0 and lastLoc stays null, so the location
            // detail rows are left out.
            TMMonitor monitor = TMCoreMediator.getMonitor();
            if (monitor != null) {
            	size = monitor.getLocationTrace().getSize();
            }
			sb.append("location trace size:      ");		sb.append("\t");	sb.append(size); sb.append("\n");
    		Location lastLoc = null;
            if (monitor != null) {
    			lastLoc = monitor.getLocationTrace().getLatestLocation();
            }
			// Provider, time, coordinates and accuracy appear only when the trace holds a latest
			// location.
			if (lastLoc != null) {
				sb.append("provider:                 ");	sb.append("\t");	sb.append(lastLoc.getProvider()); sb.append("\n");
				// DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds,
				// so the boxed location time formats like a Date.
				strLast = df.format(new Long(lastLoc.getTime()));
				sb.append("time stamp:                ");	sb.append("\t");	sb.append(strLast); sb.append("\n");
				final double lon = lastLoc.getLongitude();
				final double lat = lastLoc.getLatitude();
				// Locale.US forces a dot as the decimal separator on any device locale; longitude
				// comes first with five decimals, for example "8.12345 / 47.54321".
				strLast = String.format(Locale.US, "%.5f", lon) +  " / " + String.format(Locale.US, "%.5f", lat);
				sb.append("long/lat:                 ");	sb.append("\t");	sb.append(strLast); sb.append("\n");
				strLast = String.valueOf(lastLoc.getAccuracy());
				sb.append("accuracy:                 ");	sb.append("\t");	sb.append(strLast); sb.append("\n");
			}

			// A null country code prints "N/A" instead of the text "null".
			String countryCode = ToolsApi.getCountryCode();
			sb.append("country code:                 ");			sb.append("\t");
			if (countryCode != null) {
				sb.append(countryCode);
			}else {
				sb.append("N/A");
			}
			sb.append("\n");

    		sb.append("------------------------------\n");
    		last = prof.getLastServiceStartSent();
    		if (last > 0) {
    			strLast = df.format(new Date(last));
    		}else {
    			strLast = "N/A";
    		}
    		sb.append("last start intent sent:   ");sb.append("\t");	sb.append(strLast);sb.append("\n");
    		count = prof.getServiceStartAttempt();
    		sb.append("# service start attempt:  ");sb.append("\t");	sb.append(count);sb.append("\n");
    		count = prof.getServiceCreateSuccess();
    		sb.append("# service create success: ");sb.append("\t");	sb.append(count);sb.append("\n");
    		count = prof.getServiceStartSuccess();
    		sb.append("# service start success:  ");sb.append("\t");	sb.append(count);sb.append("\n");
    		last = prof.getLastServiceStopSent();
    		if (last > 0) {
    			strLast = df.format(new Date(last));
    		}else {
    			strLast = "N/A";
    		}
    		sb.append("last stop intent sent:    ");sb.append("\t");	sb.append(strLast);sb.append("\n");
    		count = prof.getServiceStopAttempt();
    		sb.append("# service stop attempt:   ");sb.append("\t");	sb.append(count);sb.append("\n");
    		count = prof.getServiceStopSuccess();
    		sb.append("# service stop success:   ");sb.append("\t");	sb.append(count);sb.append("\n");
    		sb.append("------------------------------\n");
    		count = prof.getAlarmSetupAttempt();
    		sb.append("# alarm setup:            ");sb.append("\t");	sb.append(count);sb.append("\n");
    		count = prof.getAlarmWakeAttempt();
    		sb.append("# service waked by alarm: ");sb.append("\t");	sb.append(count);sb.append("\n");
    		sb.append("------------------------------\n");
    		count = prof.getRestoreAttempt();
    		sb.append("# restore attempt:        ");sb.append("\t");	sb.append(count);sb.append("\n");
    		count = prof.getRestoreFailed();
    		sb.append("# restore failed:         ");sb.append("\t");	sb.append(count);sb.append("\n");
    		count = prof.getBackupAttempt();
    		sb.append("# backup attempt:         ");sb.append("\t");	sb.append(count);sb.append("\n");
    		count = prof.getBackupFailed();
    		sb.append("# backup failed:          ");sb.append("\t");	sb.append(count);sb.append("\n");
    		sb.append("------------------------------\n");
    		count = prof.getUpdateTraceAttempt();
    		sb.append("# trace update:           ");sb.append("\t");	sb.append(count);sb.append("\n");
    		sb.append("------------------------------\n");
     		// Each connection row prints "setups/failed", for example "12/3" for twelve setups of
     		// which three failed.
     		int total =  TMMonitor.getNumOfConnSetups();
     		int failed = TMMonitor.getNumOfConnSetupFailed();
    		sb.append("connection setups (all):           ");sb.append("\t");	sb.append(total);sb.append("/");sb.append(failed);sb.append("\n");
     		total =  TMMonitor.getNumOfConnSetupToday();
     		failed = TMMonitor.getNumOfConnSetupFailedToday();
    		sb.append("connection setups (today):           ");sb.append("\t");	sb.append(total);sb.append("/");sb.append(failed);sb.append("\n");
    		last = monitor.getLastConnSetupTs();
    		if (last > 0) {
    			strLast = df.format(new Date(last));
    		}else {
    			strLast = "N/A";
    		}
    		sb.append("last connection setup:    ");sb.append("\t");	sb.append(strLast);sb.append("\n");
    		last = monitor.getLastConnSetupBackup();
    		if (last > 0) {
    			strLast = df.format(new Date(last));
    		}else {
    			strLast = "N/A";
    		}
    		sb.append("last conn setup backup:    ");sb.append("\t");	sb.append(strLast);sb.append("\n");
    		sb.append("------------------------------\n");

    		// The call and SMS section appears only when the configuration reports TMPlus and a
    		// monitor exists.
    		if (TMCoreMediator.getTMConfiguration().isTMPlus() && monitor != null) {
        		long fromTs = Tools.currentDayTs(System.currentTimeMillis());
        		// The window runs from the timestamp returned by Tools.currentDayTs to 86,400,000
        		// ms (24 hours) later.
        		long toTs = fromTs + 86400000;
        		// Each row prints the value for this window, then a slash, then the value from the
        		// no-argument overload. Going by the row labels, indexes 0 to 2 are outgoing
        		// count, duration and failures, and indexes 3 to 5 are the same for incoming
        		// calls.
        		int[] calls = TMMonitor.getNumOfCalls(fromTs,toTs);
        		int[] alls = TMMonitor.getNumOfCalls();

        		sb.append("# outgoing calls:            ");		sb.append("\t");	sb.append(calls[0]);sb.append("/");sb.append(alls[0]);sb.append("\n");
 
        		sb.append("outgoing call duration [s]:  ");		sb.append("\t");	sb.append(calls[1]);sb.append("/");sb.append(alls[1]);sb.append("\n");
        		sb.append("# outgoing calls failed:     ");		sb.append("\t");	sb.append(calls[2]);sb.append("/");sb.append(alls[2]);sb.append("\n");

        		sb.append("# incoming calls:            ");		sb.append("\t");	sb.append(calls[3]);sb.append("/");sb.append(alls[3]);sb.append("\n");
        		sb.append("incoming calls duration [s]:  ");		sb.append("\t");	sb.append(calls[4]);sb.append("/");sb.append(alls[4]);sb.append("\n");
        		sb.append("# incoming calls failed:      ");		sb.append("\t");	sb.append(calls[5]);sb.append("/");sb.append(alls[5]);sb.append("\n");

        		// SMS rows use the same window/total format, with index 0 read as sent and index 1
        		// as received.
        		int[] sms = TMMonitor.getNumOfSMS(fromTs,toTs);
        		int[] smsTotal = TMMonitor.getNumOfSMS();

        		sb.append("# sent sms:                   "); 	sb.append("\t");	sb.append(sms[0]);sb.append("/");sb.append(smsTotal[0]);sb.append("\n");
        		sb.append("# received sms:                ");	sb.append("\t");	sb.append(sms[1]);sb.append("/");sb.append(smsTotal[1]);sb.append("\n");

        		sb.append("RIL available:              " + ToolsApi.isRILavail());sb.append("\n");
        		
        		sb.append("------------------------------\n");
    		}


    		last = LocalPreferences.getAppFeedbackTs();
    		if (last > 0) {
    			strLast = df.format(new Date(last));
    		}else {
    			strLast = "N/A";
    		}
    		sb.append("last app feedback sent:    ");	sb.append("\t");	sb.append(strLast);sb.append("\n");

    		// Mobile and wifi values are requested for a single fixed package name; only index 0
    		// of each returned array is printed.
    		TMFeedback fbk = TMCoreMediator.getInstance().getFeedback();
    		final String monitorApp = "com.tm.widget";

    		final int[] mvals = fbk.getMobileValues(new String[] {monitorApp});
    		final int[] wvals = fbk.getWifiValues(new String[] {monitorApp});
    		sb.append("monthly traffic [kB]:    ");		sb.append("\n");
			sb.append("=> traffic monitor:    ");	sb.append("\t");
    		// Both halves of the "mobile#wifi" value are gated on the mobile value. Mobile 0 with
    		// wifi 500 prints "N/A#N/A", while mobile 120 with wifi 0 prints "120#0".
    		if (mvals[0] > 0) {
    			sb.append(mvals[0]);
    		}else {
    			sb.append("N/A");
    		}
    		sb.append("#");
    		if (mvals[0] > 0) {
    			sb.append(wvals[0]);
    		}else {
    			sb.append("N/A");
    		}
    		sb.append("\n");

    		// The browser row uses the top-N feedback object and follows the same gating: the wifi
    		// value appears only when the mobile value is positive.
    		TMFeedback topApps = TMCoreMediator.getInstance().getFeedbackTopN();
    		final String pkgName = "com.android.browser";
    		final int mval = topApps.getMobileValue(pkgName);
    		final int wval = topApps.getWifiValue(pkgName);

    		sb.append("=> android browser:    ");	sb.append("\t");
    		if (mval > 0) {
    			sb.append(mval);
    		}else {
    			sb.append("N/A");
    		}
    		sb.append("#");
    		if (mval > 0) {
    			sb.append(wval);
    		}else {
    			sb.append("N/A");
    		}
    		sb.append("\n");
    		sb.append("------------------------------\n");
			sb.append("deviceId:    ");				sb.append("\t");	sb.append(LocalPreferences.getDeviceId());

			sb.append("\n");
			sb.append("------------------------------\n");
			sb.append("TOP APPS - MOBILE - MONTH \n");

	    	// Period selectors (month, week, day) and traffic-type selectors (wifi, mobile) are
	    	// passed in pairs to getTopTenAppsSortedByType.
	    	final int month = AppTraceTopTen.MONTH;
	    	final int week = AppTraceTopTen.WEEK;
	    	final int day = AppTraceTopTen.DAY;
	    	final int wIFI = AppTraceTopTen.WIFI;
	    	final int mobile = AppTraceTopTen.MOBILE;


	    	// The six top-app lists appear only when a monitor exists. Mobile lists print
	    	// mobileTotalBytes per entry and wifi lists print wifiTotalBytes, as "package: bytes
	    	// B" lines.
	    	if (monitor != null) {
		    	AppTraceTopTen at = new AppTraceTopTen();
		    	Iterator<AppTraffic_Entry> it = at.getTopTenAppsSortedByType(month, mobile).iterator();
		    	AppTraffic_Entry entry;
		    	while (it.hasNext()) {
		    		entry = it.next();
		    		sb.append(entry.pkgName + ": " + entry.mobileTotalBytes + " B \n");
		    	}
		    	sb.append("------------------------------\n");
		    	sb.append("TOP APPS - MOBILE - WEEK \n");
		    	it = at.getTopTenAppsSortedByType(week, mobile).iterator();
		    	while (it.hasNext()) {
		    		entry = it.next();
		    		sb.append(entry.pkgName + ": " + entry.mobileTotalBytes + " B \n");
		    	}
		    	sb.append("------------------------------\n");
		    	sb.append("TOP APPS - MOBILE - DAY \n");
		    	// A fresh AppTraceTopTen is created before the mobile day list, and the three wifi
		    	// lists reuse this second instance.
		    	at = new AppTraceTopTen();
		    	it = at.getTopTenAppsSortedByType(day, mobile).iterator();
		    	while (it.hasNext()) {
		    		entry = it.next();
		    		sb.append(entry.pkgName + ": " + entry.mobileTotalBytes + " B \n");
		    	}
		    	sb.append("------------------------------\n");

	    		sb.append("TOP APPS - WIFI - MONTH \n");
	    		it = at.getTopTenAppsSortedByType(month, wIFI).iterator();
	    		while (it.hasNext()) {
	    			entry = it.next();
	    			sb.append(entry.pkgName + ": " + entry.wifiTotalBytes + " B \n");
	    		}
	    		sb.append("------------------------------\n");
	    		sb.append("TOP APPS - WIFI - WEEK \n");
	    		it = at.getTopTenAppsSortedByType(week, wIFI).iterator();
	    		while (it.hasNext()) {
	    			entry = it.next();
	    			sb.append(entry.pkgName + ": " + entry.wifiTotalBytes + " B \n");
	    		}
	    		sb.append("------------------------------\n");
	    		sb.append("TOP APPS - WIFI - DAY \n");
	    		it = at.getTopTenAppsSortedByType(day, wIFI).iterator();
	    		while (it.hasNext()) {
	    			entry = it.next();
	    			sb.append(entry.pkgName + ": " + entry.wifiTotalBytes + " B \n");
	    		}
	    	}
    	}catch (Exception e) {
    		// The exception text is appended with no newline, so it directly follows whatever
    		// partial line was being written.
    		sb.append(e.toString());
		}

    	// Set only after the try/catch, so it ends up true on both the normal and the exception
    	// path.
    	bStringbuilderFinish = true;

    	return sb.toString();
    }

	/**
	 * sets up the debug view
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// iTestcase selects optional server sends before the view is built: 1 sends one short
		// text, 2 sends ten random-content messages, and any other value skips both.
		super.onCreate(savedInstanceState);

		int iTestcase = 0;


		if (iTestcase == 1) {
			String text = "This is just a test.";

			// The payload for ServerHelper.sendToServer is the file name and the content joined by
			// a semicolon, passed with fixed numeric arguments.
			String sFileName = "Dummy.txt";
			sFileName += ";";
			sFileName += text;
			ServerHelper.sendToServer(sFileName, 103,0, 5);
		} else if (iTestcase == 2) {
			//bulk test

			final SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd_HHmmss");
			// The shared name prefix is the current time, for example "2020.01.31_093005_", and
			// every message in the loop gets the same prefix.
			final String sDateBase = df.format(new Date());

			String sFileName = sDateBase + "_";

			DecimalFormat decf = new DecimalFormat("000");

			// Each iteration builds a new message; DecimalFormat("000") pads the index, so the
			// names end in "_000.txt" through "_009.txt".
			for (int i = 0; i < 10; i++) {
				StringBuilder sb = new StringBuilder();
				sb.append("start_");
				final SecureRandom random = new SecureRandom();
				byte[] bytes = new byte[49995];
				random.nextBytes(bytes);
				// Random bytes are rendered to text by ToolsDebug and wrapped between "start_" and
				// "_end", and the resulting character count is logged before sending.
				sb.append(ToolsDebug.byteArrayToFormattedString(bytes, -1, false));
				sb.append("_end");

				LOG.ii("Debug", "length of message string: " + sb.length() + " characters");

				String filename = sFileName + decf.format(i) + ".txt;";
				filename += sb.toString();
				ServerHelper.sendToServer(filename, 103,0, 5);
			}
		}

	    // The layout must be set before the findViewById calls below, which look up views in this
	    // content.
	    setContentView(R.layout.view_debug);
	    setTitle("Debug View");

	    //set text
		TextView text = (TextView)findViewById(R.id.viewDebug_Test);
		// The report is built synchronously on the UI thread during onCreate and is not refreshed
		// later.
		String dgtext = getDebugText();
		text.setText(dgtext);

		LOG.ii(TAG, "LocationTraceSize: "+TMCoreMediator.getInstance().getLocationTrace().getSize());

		//start button
		ToggleButton togglebutton = (ToggleButton)findViewById(R.id.viewDebug_togglebutton);
		// The initial state is set before the listener is attached, so syncing the toggle with the
		// current tracking state does not itself start or stop tracking.
		togglebutton.setChecked(ToolsDeviceTrafficTest2.isTracking());

		togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking stops tracking first and then sends the collected trace using the
				// application context.
				if(!isChecked){
					LOG.ww(TAG, "Stop traffic counter trace and sent to debug port.");
					ToolsDeviceTrafficTest2.stopTracking();
					ToolsDeviceTrafficTest2.sendToServer(getApplicationContext());

				} else {
					LOG.ww(TAG, "Start traffic counter trace.");
					// init runs before startTracking each time tracking is switched on.
					ToolsDeviceTrafficTest2.init();
					ToolsDeviceTrafficTest2.startTracking();
				}
			}
		});




		//send button
		Button txbutton = (Button)findViewById(R.id.viewDebug_button_sendTrace);

		txbutton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Nothing happens without a monitor. Otherwise the trace is force-sent, followed
				// by a test message named after Build.MODEL whose content includes the current
				// date as a locale string.
				TMMonitor monitor = TMCoreMediator.getMonitor();
				if(monitor != null){
					monitor.dbgForceTriggerAndSendTraceToServer();
					
					//test
					String sFileName = "Test_" + Build.MODEL + ".txt";
					ServerHelper.sendToServer(sFileName + ";" + "Test message to debug port: " + new Date().toLocaleString(), 103,0, 5);}
			}
		});


		//signal strength dump button
		Button txbutton1 = (Button)findViewById(R.id.viewDebug_button_dumpSignalStrength);

		txbutton1.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		//dump trace button
		Button dumptracebutton = (Button)findViewById(R.id.viewDebug_button_dumpTrace);

		dumptracebutton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
			}
		});
	}
}
