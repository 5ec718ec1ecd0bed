/*
 * Keeps one process-wide CSV trace of traffic totals and per-interface counters in static fields.
 * init must run before takeSnapshot or getSnapshotsCsv, since it creates the buffer, date format
 * and header list. takeSnapshot writes only while tracking is switched on by startTracking.
 * Interface columns are learned as they appear, getSnapshotsCsv builds the header from them when
 * read, and sendToServer sends 'filename;csv'.
 */
package com.tm.device;

import android.content.Context;
import android.net.TrafficStats;

import com.tm.util.LOG;
import com.tm.util.ServerHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ToolsDeviceTrafficTest2 {
	private static final String TAG = "RO.Device"; 
	private static boolean bIsTracking = false;
	private static StringBuilder csvBody;
	private static SimpleDateFormat theDateFormat;
	/**
	 * Interface names in column order: the i-th name owns the i-th rx/tx pair after the four total
	 * columns.
	 */
	private static List<String> csvHeader;
	
	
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
		csvBody = new StringBuilder(20000);
		theDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		csvHeader = new ArrayList<String>();
	}
	
	
	public static void takeSnapshot(){
		
		// Each row holds the timestamp, the four TrafficStats totals, and one pair per known
		// interface, left empty when that interface is absent now. It ends with pairs for
		// interfaces first seen in this snapshot, in map iteration order.
		if (bIsTracking) {		
			csvBody.append(theDateFormat.format(new Date()));
			
			// Interface-Statistic
			Map<String,ToolsDeviceTrafficCounter.RxTxTuple> m = ToolsDeviceTrafficCounter.getTrafficCounterFromProc();

			// TrafficStats (inkl. TOTAL)
			long totalRx = 	TrafficStats.getTotalRxBytes();
			long totalTx = 	TrafficStats.getTotalTxBytes();
			long mobileRx = TrafficStats.getMobileRxBytes();
			long mobileTx = TrafficStats.getMobileTxBytes();				
			csvBody.append(";" + totalRx + ";" + totalTx + ";" + mobileRx + ";" + mobileTx);
			String sLog = "t=" + (totalRx+totalTx) + " m=" + (mobileRx+mobileTx);
			
			// 1) Iterate over the csvHeader (all possible Interfaces)
			for (String s : csvHeader) {		
				if (m.containsKey(s)) {
					ToolsDeviceTrafficCounter.RxTxTuple rxtx = m.get(s);
					csvBody.append(";" + rxtx.rx + ";" + rxtx.tx);
					sLog = sLog + " " + s + "=" + (rxtx.rx+rxtx.tx);
				} else {
					csvBody.append(";;");  //Interface may be added later
				}
			}

			// 2) Iterate over the current snapshot (find all new interfaces!) 
			Set<Map.Entry<String, ToolsDeviceTrafficCounter.RxTxTuple>> entries = m.entrySet();
			for (Map.Entry<String, ToolsDeviceTrafficCounter.RxTxTuple> entry : entries) {
				String key = entry.getKey();
				// New names are appended to csvHeader in the same order their values are written,
				// keeping header and row positions aligned.
				if (!csvHeader.contains(key)) {
					csvHeader.add(key);
					ToolsDeviceTrafficCounter.RxTxTuple rxtx = entry.getValue();
					csvBody.append(";" + rxtx.rx + ";" + rxtx.tx);
				}
			}
			
			LOG.ii(TAG, sLog);
			csvBody.append("\r\n");
		}
	}
	
	
	
	/**
	 * Nothing here clears csvBody or csvHeader, so repeated calls return the whole trace since the
	 * last init.
	 */
	public static String getSnapshotsCsv() {
		String sHeader = "dtTimestamp;totalRx;totalTx;mobileRx;mobileTx";
		for (String s : csvHeader) {		
			sHeader = sHeader + ";" + s + " rx;" + s + " tx";
		}
		return sHeader + "\r\n" + csvBody.toString();
	}
	
	
	public static void sendToServer(Context _ctx) {
		// Compose the name
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String sFileName = sdf.format(new Date());
		sFileName = sFileName + "_TrafficTraceIfx_" 
				+ android.os.Build.MANUFACTURER 
				+ "_" + android.os.Build.MODEL 
				+ ".csv";
		// Send to Server
		ServerHelper.sendToServer(sFileName + ";" + getSnapshotsCsv() , 103, 0, 5);
		
	}
	
		

}
