/*
 * Records network traffic counters as semicolon-separated CSV rows for debugging. init must run
 * first to create the shared buffer, date format and column list. After startTracking, each
 * takeSnapshot call appends one row: a timestamp, the total and mobile byte counts from
 * TrafficStats, and a received/sent pair for each counter name read from /proc. getSnapshotsCsv
 * puts a header in front of the rows, and sendToServer uploads the text under a file name built
 * from the date and device.
 */
package com.tm.debug;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;

import com.tm.device.ToolsDeviceTrafficCounter;
import com.tm.util.LOG;
import com.tm.util.ServerHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UtilsDebugTrafficTest {
	
	private static final String TAG = UtilsDebugTrafficTest.class.getSimpleName();

	/**
	 * Rows accumulate here until the process ends, because nothing in this class clears the
	 * buffer.
	 */
	private static StringBuilder	csvBody;
	private static SimpleDateFormat	theDateFormat;
	/**
	 * Counter names in the order they were first seen; this order fixes both the column order and
	 * the header.
	 */
	private static List<String>		csvHeader;
	private static boolean 			bIsTracking	= false;
	
	public static void startTracking() {
		bIsTracking = true;
	}
	
	public static void stopTracking() {
		bIsTracking = false;
	}
	
	public static boolean isTracking() {
		return bIsTracking;
	}
	
	
	public static void init() {
		csvBody		 	= new StringBuilder(20000);	
		theDateFormat	= new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		csvHeader	 	= new ArrayList<String>();
	}

	public static void takeSnapshot() {
		// When tracking is off the call does nothing, so snapshots can be scheduled all the time.
		if(bIsTracking) {
			csvBody.append(theDateFormat.format(new Date()));
			
			Map<String, ToolsDeviceTrafficCounter.RxTxTuple> counters = ToolsDeviceTrafficCounter.getTrafficCounterFromProc();
			long rxTotal = TrafficStats.getTotalRxBytes();
			long txTotal = TrafficStats.getTotalTxBytes();
			long rxmobile = TrafficStats.getMobileRxBytes();
			long txmobile = TrafficStats.getMobileTxBytes();
			
			
			csvBody.append(";" + rxTotal + ";" + txTotal + ";" + rxmobile + ";" +txmobile);
			
			String sLog = "t=" + (rxTotal + txTotal) + " m=" +  (rxmobile + txmobile);
			
			// Known names are written first, in header order, with an empty ";;" pair for a name
			// that is missing now, so older columns stay aligned.
			for(String s : csvHeader) {
				if(counters.containsKey(s)) {
					ToolsDeviceTrafficCounter.RxTxTuple rxtx = counters.get(s);
					csvBody.append(";" + rxtx.rx + ";" + rxtx.tx);
					sLog += (" " + s + "=" + (rxtx.rx + rxtx.tx));
				}
				else {
					csvBody.append(";;"); /* no values */
				}
			}
			
			// A name seen for the first time goes to the end of the header and of this row.
			// Example: if "wlan0" first appears in row 3, rows 1–2 are shorter than later rows and
			// have no wlan0 pair.
			for(Map.Entry<String, ToolsDeviceTrafficCounter.RxTxTuple> entry : counters.entrySet())	{
			    String key = entry.getKey();
			    if(!csvHeader.contains(key)) {
			    	csvHeader.add(key);
			    	ToolsDeviceTrafficCounter.RxTxTuple rxtx = entry.getValue();
					csvBody.append(";" + rxtx.rx + ";" + rxtx.tx);
			    }
			}
			
			LOG.ii(TAG, sLog);
			
			
			csvBody.append("\r\n");
		}
	}
	
	public static String getSnapshotsCsv() {
		// The header is rebuilt on each call, so it lists every name seen so far, including names
		// added after the early rows.
		String sHeader = new String( "dtTimestamp;totalRx;totalTx;mobileRx;mobileTx" );
	
		for(String s : csvHeader) {
			sHeader += (";" + s + " rx;" + s + " tx");
		}
		
    	return sHeader + "\r\n" + csvBody.toString();
    }

	public static void sendToServer(Context _ctx) {
		String sFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		sFileName += ( "_TrafficTraceIfx_" + Build.MANUFACTURER + "_" + Build.MODEL + ".csv");
	    		
		
		// The file name and the CSV body are joined with ";" into one payload string.
		ServerHelper.sendToServer(sFileName + ";" + getSnapshotsCsv(),	
				103, 0 , 5);
	}
}
