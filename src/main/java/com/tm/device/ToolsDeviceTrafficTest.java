/*
 * Records traffic counters in memory as CSV rows and later sends them as separate CSV payloads.
 * Each takeSnapShot call appends one row to the totals list and one to the per-interface list.
 * When per-UID tracing was chosen in the constructor, it also appends a row to the API-based list
 * and to the /proc-based per-UID list. UID and interface columns are learned as they appear, so
 * later rows can be longer than earlier ones. sendSnapShots turns the lists into CSV texts with
 * headers built from the learned columns, sends each text, and clears all lists through init. The
 * static test methods only log raw counter values.
 */
package com.tm.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import com.tm.util.LOG;
import com.tm.util.ServerHelper;
import com.tm.util.Tools;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ToolsDeviceTrafficTest {
	private static final String TAG = "RO.Device"; 
	
	/**
	 * Rows of timestamp;totalRx;totalTx;mobileRx;mobileTx, one per snapshot.
	 */
	private List<String> ListTotalApi;
	
	/**
	 * Interface names in column order: the i-th name owns the i-th Rx/Tx pair after the timestamp
	 * in every row of ListInterfaces.
	 */
	private List<String> ColumnsInterfaces;
	private List<String> ListInterfaces;
	
	private List<String> ListUidApi;
	private List<String> ListUidProc;
	
	/**
	 * UIDs in column order for the ListUidApi and ListUidProc rows; init allocates these only when
	 * per-UID tracing is on, so they stay null otherwise.
	 */
	private List<Integer> ColumnsUIDsApi;
	private List<Integer> ColumnsUIDsProc;

	/**
	 * Fixed at construction; decides whether init allocates the per-UID lists and whether
	 * snapshots and sends use them.
	 */
	private final boolean bTraceTrafficPerUid; 
	
	public ToolsDeviceTrafficTest(boolean _bTraceTrafficPerUid) {
		this.bTraceTrafficPerUid = _bTraceTrafficPerUid;
		init();
	}

	/**
	 * Replaces every list with a new empty one, discarding both rows and learned columns; the
	 * constructor and getSnapShots both call it. The capacities are only initial sizes, and the
	 * lists grow past them.
	 */
	public void init() {
		final int iNumIterations = 40;
		this.ListTotalApi = new ArrayList<String>(iNumIterations);
		
		this.ListInterfaces = new ArrayList<String>(iNumIterations);
		this.ColumnsInterfaces = new ArrayList<String>(12);
		
		if (this.bTraceTrafficPerUid) {
			this.ListUidApi = new ArrayList<String>(iNumIterations);
			this.ListUidProc = new ArrayList<String>(iNumIterations);
			
			this.ColumnsUIDsApi = new ArrayList<Integer>(30);
			this.ColumnsUIDsProc = new ArrayList<Integer>(30);
		}
	}

	/**
	 * Builds the CSV texts, which also resets all recorded data, then sends each one as
	 * 'filename;csv'. One timestamp is taken for all files of a call, giving names like
	 * <stamp>_<manufacturer>_<model>_Bytes_Interfaces.csv. A failure on one entry is logged and
	 * the loop goes on with the rest.
	 */
	public void sendSnapShots(Context _context) {
		LOG.ii(TAG, this.getClass().getSimpleName() + ".sendSnapShots");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		Date dtNow = new Date();
		String sFileName;
		
		Map<String, String> data = this.getSnapShots(_context);
		Set<Map.Entry<String, String>> entries = data.entrySet();
		for (Map.Entry<String,String> entry : entries) {
			try {
				String key = entry.getKey();
				String value = entry.getValue();

				// Compose the filename
				sFileName = sdf.format(dtNow) + "_" + android.os.Build.MANUFACTURER + "_"
						+ android.os.Build.MODEL + "_" + key + ".csv";

				// Send to Server
				ServerHelper.sendToServer(sFileName + ";" + value, 103, 0, 5);
			} catch (Exception ex) {
				LOG.stackTrace(TAG, ex);
			}
		}
		
	}

	/**
	 * Returns a map from CSV name to CSV text; the two per-UID entries are present only when
	 * per-UID tracing is on. Headers are generated now from the columns learned so far. A header
	 * can therefore have more fields than early rows written before a column appeared.
	 */
	private Map<String,String> getSnapShots(Context _context) {
		String sNewLine = "\r\n";
		Map<String,String> theMap = new HashMap<String,String>();
		PackageManager pckMgr = _context.getPackageManager();
		StringBuilder sb;
		
		// Accumulated Bytes: TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(), mobile...
		sb = new StringBuilder();
		sb.append("Date;TotalRx;TotalTx;MobileRx;MobileTx" + sNewLine);
		for(String sLine: this.ListTotalApi) {
			sb.append(sLine + sNewLine);
		}
		theMap.put("Bytes_TrafficStats", sb.toString());
		
		// Accumulated Bytes per UID: TrafficStats.getUidRxBytes
		if (this.bTraceTrafficPerUid) {
			sb = new StringBuilder();
			sb.append("Date");  //Build header: #1 = UIDs
			for (Integer uid : this.ColumnsUIDsApi) {
				sb.append(";" + uid.toString() + " Rx");
				sb.append(";" + uid.toString() + " Tx");
			}
			sb.append(sNewLine);
			// In the second header row the leading ';' leaves the Date cell empty and each name is
			// followed by ';'. Each package name thus sits under its UID's Rx cell, with an empty
			// cell under Tx.
			for (Integer uid : this.ColumnsUIDsApi) { //Build header: #2 = packageName
				sb.append(";" + pckMgr.getNameForUid(uid) + ";");
			}
			sb.append(sNewLine);
			for(String sLine: this.ListUidApi) {     //Build data
				sb.append(sLine + sNewLine);
			}
			theMap.put("Bytes_UID_TrafficStats", sb.toString());
		}
		
		// Accumulated Bytes per UID: /proc/uid_stat/<uid>/tcp_rcv & ...tcp_snd
		if (this.bTraceTrafficPerUid) {
			sb = new StringBuilder();
			sb.append("Date");  //Build header: #1 = UIDs
			for (Integer uid : this.ColumnsUIDsProc) {
				sb.append(";" + uid.toString() + " Rx");
				sb.append(";" + uid.toString() + " Tx");
			}
			sb.append(sNewLine);
			for (Integer uid : this.ColumnsUIDsProc) { //Build header: #2 = packageName
				sb.append(";" + pckMgr.getNameForUid(uid) + ";");
			}
			sb.append(sNewLine);
			for(String sLine: this.ListUidProc) { //Build data
				sb.append(sLine + sNewLine);
			}
			theMap.put("Bytes_UID_Proc", sb.toString());
		}
		
		// Accumulated Bytes per Interface from the Linux-FS: /sys/class/net/.../statistics/rx_bytes & tx_bytes
		sb = new StringBuilder();
		sb.append("Date");  //Build header: #1 = interfaces
		for (String ifx : this.ColumnsInterfaces) {
			sb.append(";" + ifx + " Rx");
			sb.append(";" + ifx + " Tx");
		}
		sb.append(sNewLine);
		for(String sLine: this.ListInterfaces) { //Build data
			sb.append(sLine + sNewLine);
		}
		theMap.put("Bytes_Interfaces", sb.toString());
		
		// Must come after all texts are built; afterwards the next snapshot starts with no known
		// columns.
		this.init();  // Reset all lists
		return theMap;
	}
	
	
	/**
	 * Appends one row to each active list. For each list, the known columns are filled first in
	 * their stored order. Entries seen for the first time are then appended as new columns at the
	 * end, so earlier column positions never shift.
	 */
	public void takeSnapShot (Context _context) {
		DecimalFormat decf = new DecimalFormat("###,###.###");
		
		LOG.ii(TAG, this.getClass().getSimpleName() + ".takeSnapShot: " 
				+ "[ " + decf.format(TrafficStats.getTotalRxBytes()) 
				+ "  / " + decf.format(TrafficStats.getTotalTxBytes()) + " ]"
				+ "      [ " + decf.format(TrafficStats.getMobileRxBytes()) 
				+ " / " + decf.format(TrafficStats.getMobileTxBytes()) + " ]"	
				);

		
		// (1) Taking a snapshot #######################################################################
		Date dtNow = new Date();
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		String sLine;
		
		// (1a) Accumulated Bytes
		this.ListTotalApi.add(df.format(dtNow) 
				+ ";" + TrafficStats.getTotalRxBytes() + ";" + TrafficStats.getTotalTxBytes() 
				+ ";" + TrafficStats.getMobileRxBytes() + ";" + TrafficStats.getMobileTxBytes());
		
		// (1b) Accumulated Bytes per UID (inkl. Unique)
		if (this.bTraceTrafficPerUid) {
			List<Integer> myUIDs;
			
			// UIDs from the API
			myUIDs = ToolsDeviceTrafficCounter.getUIDsRunningApps(_context);
			myUIDs = Tools.removeDuplicates(myUIDs);
			sLine = df.format(dtNow);
			for (Integer uid : this.ColumnsUIDsApi) {
				if (myUIDs.contains(uid)) {
					sLine = sLine + ";" + TrafficStats.getUidRxBytes(uid) + ";" + TrafficStats.getUidTxBytes(uid);
					// uid is an Integer, so this is remove(Object) and drops the value, not an
					// index. Whatever is left after this loop is new and gets new columns.
					// Example: columns [1000, 10050] and running [10050, 10071] give ';-;-' for
					// 1000 and values for 10050, then 10071 becomes a third column with its
					// values.
					myUIDs.remove(uid); // Remove right away, only NOT-known-UIDs has to be added later (see loop below)
				} else {
					// A known UID that is not running now keeps its position, filled with '-'
					// placeholders.
					sLine = sLine + ";-;-";
				}
			}
			for (Integer uid : myUIDs) {  // Add not- or yet-known-UIDs most recent
				this.ColumnsUIDsApi.add(uid);
				sLine = sLine + ";" + TrafficStats.getUidRxBytes(uid) + ";" + TrafficStats.getUidTxBytes(uid);
			}
			this.ListUidApi.add(sLine);
		
			// UIDs from the network stat process /proc/.../
			myUIDs = ToolsDeviceTrafficCounter.getUIDsInProc();
			myUIDs = Tools.removeDuplicates(myUIDs);
			sLine = df.format(dtNow);
			for (Integer uid : this.ColumnsUIDsProc) {
				if (myUIDs.contains(uid)) {
					// Values are the contents of the UID's tcp_rcv and tcp_snd files, as returned
					// by readFile.
					sLine = sLine + ";" + ToolsDeviceTrafficCounter.readFile("/proc/uid_stat/" + uid.toString() + "/tcp_rcv")
							+ ";" + ToolsDeviceTrafficCounter.readFile("/proc/uid_stat/" + uid.toString() + "/tcp_snd");
					myUIDs.remove(uid); // Remove right away, only NOT-known-UIDs has to be added later (see loop below)
				} else {
					sLine = sLine + ";-;-";
				}
			}
			for (Integer uid : myUIDs) { // Add not- or yet-known-UIDs most recent
				this.ColumnsUIDsProc.add(uid);
				sLine = sLine + ";" + ToolsDeviceTrafficCounter.readFile("/proc/uid_stat/" + uid.toString() + "/tcp_rcv")
						+ ";" + ToolsDeviceTrafficCounter.readFile("/proc/uid_stat/" + uid.toString() + "/tcp_snd");
			}
			this.ListUidProc.add(sLine);
		}
		
		// (1c) Accumulated Bytes per Interface
		List<File> myInterfaceFiles = ToolsDeviceTrafficCounter.getDirectories("/sys/class/net/");
		// Interface names are the directory names found under /sys/class/net/.
		List<String> myInterFaces = new ArrayList<String>(myInterfaceFiles.size());
		for (File f : myInterfaceFiles) {
			myInterFaces.add(f.getName());
		}
		sLine = df.format(dtNow);
		for (String ifx : this.ColumnsInterfaces) {  // first process already known interfaces		
			String sDir = "/sys/class/net/" + "/" + ifx + "/statistics/";
			if (myInterFaces.contains(ifx)) {
				sLine = sLine + ";" + ToolsDeviceTrafficCounter.readFile(sDir + "rx_bytes") 
						+ ";" + ToolsDeviceTrafficCounter.readFile(sDir + "tx_bytes");
				myInterFaces.remove(ifx); // Remove right away, only NOT-known-interfaces has to be added later (see loop below)
			} else {
				// Unlike the per-UID rows, an interface missing now is written as two empty
				// fields.
				sLine = sLine + ";;";
			}

		}
		// Interfaces left in myInterFaces were not in ColumnsInterfaces; each gets a new column at
		// the end and its current values.
		for (String ifx : myInterFaces) { // Add not- or yet-known-interfaces most recent
			String sDir = "/sys/class/net/" + "/" + ifx + "/statistics/";
			this.ColumnsInterfaces.add(ifx);  
			sLine = sLine + ";" + ToolsDeviceTrafficCounter.readFile(sDir + "rx_bytes") 
					+ ";" + ToolsDeviceTrafficCounter.readFile(sDir + "tx_bytes");
		}
		this.ListInterfaces.add(sLine);		

	}

	
	
	// TESTS *****************************************************************************************
	private static void log(String sPath, String sPrefix, String sFile) {
		// Logs one counter file as prefix, file content, ': ' and the file name.
		LOG.dd(TAG, sPrefix + ToolsDeviceTrafficCounter.readFile(sPath + sFile)+ ": " + sFile);
	}
	
	/**
	 * Logs UID counters from both sources side by side. The union of the /proc and API UID lists
	 * is sorted, and each UID shows proc=rcv/snd, api=rx/tx or both, depending on which source
	 * listed it. The first size log shows the raw list sizes, the second the sizes after
	 * removeDuplicates.
	 */
	public static void testTrafficStatus(Context _context) {
		List<Integer> uidProc = ToolsDeviceTrafficCounter.getUIDsInProc();
		List<Integer> uidApi = ToolsDeviceTrafficCounter.getUIDsRunningApps(_context);
		LOG.ii(TAG, "apps proc/api: " + uidProc.size() + "/" + uidApi.size());

		uidProc = Tools.removeDuplicates(uidProc);
		uidApi = Tools.removeDuplicates(uidApi);
		Collections.sort(uidProc);
		Collections.sort(uidApi);

		List<Integer> listTotal = Tools.joinLists(uidProc,uidApi);
		Collections.sort(listTotal);
		LOG.ii(TAG, "apps proc/api: " + uidProc.size() + "/" + uidApi.size());
		
		for (Integer i : listTotal) {
			String s = "uid=" + i + ":";
			if (uidProc.contains(i)) {
				s += "  proc=";
				s += ToolsDeviceTrafficCounter.readFile("/proc/uid_stat/" + i.toString()+ "/tcp_rcv")
						+ "/" + ToolsDeviceTrafficCounter.readFile("/proc/uid_stat/" + i.toString()+ "/tcp_snd");
			}
			if (uidApi.contains(i)) {
				s += "  api=";
				s += TrafficStats.getUidRxBytes(i) + "/" +  TrafficStats.getUidTxBytes(i);
			}
			LOG.vv(TAG, s);
		}

	}
	
	/**
	 * Dumps the statistics and wireless files under /sys/devices/virtual/net/ for six fixed
	 * interface names; indices 6 to 9 map to null and are skipped.
	 */
	public static void test() {
		// Iterate over a fixed set of known network interfaces
		for (int iIfx = 0; iIfx < 10; iIfx++) {
			String sIfx;
			switch (iIfx) {
			case 0:
				sIfx = "lo";
				break;
			case 1:
				sIfx = "tunl0";
				break;
			case 2:
				sIfx = "gre0";
				break;
			case 3:
				sIfx = "sit0";
				break;
			case 4:
				sIfx = "svnet0";
				break;
			case 5:
				sIfx = "eth0";
				break;
			default:
				sIfx = null;
				break;			
			}
			
			if (sIfx != null) {
				// Statistics
				String sPath = "/sys/devices/virtual/net/" + sIfx + "/statistics/";
				LOG.ii(TAG, sPath);
				String sPrefix = "  ";
				log(sPath, sPrefix, "rx_packets");
				log(sPath, sPrefix, "tx_packets");
				log(sPath, sPrefix, "rx_bytes");
				log(sPath, sPrefix, "tx_bytes");
				log(sPath, sPrefix, "rx_errors");
				log(sPath, sPrefix, "tx_errors");
				log(sPath, sPrefix, "rx_dropped");
				log(sPath, sPrefix, "tx_dropped");
				log(sPath, sPrefix, "multicast");
				log(sPath, sPrefix, "collisions");

				log(sPath, sPrefix, "rx_length_errors");
				log(sPath, sPrefix, "rx_over_errors");
				log(sPath, sPrefix, "rx_crc_errors");
				log(sPath, sPrefix, "rx_frame_errors");
				log(sPath, sPrefix, "rx_fifo_errors");
				log(sPath, sPrefix, "rx_missed_errors");

				log(sPath, sPrefix, "tx_aborted_errors");
				log(sPath, sPrefix, "tx_carrier_errors");
				log(sPath, sPrefix, "tx_fifo_errors");
				log(sPath, sPrefix, "tx_heartbeat_errors");
				log(sPath, sPrefix, "tx_window_errors");

				log(sPath, sPrefix, "rx_compressed");
				log(sPath, sPrefix, "tx_compressed");
				
				// Wireless
				sPath = "/sys/devices/virtual/net/" + sIfx + "/wireless/";
				LOG.ii(TAG, sPath);
				log(sPath, sPrefix, "status");
				log(sPath, sPrefix, "link");
				log(sPath, sPrefix, "level");
				log(sPath, sPrefix, "noise");
				log(sPath, sPrefix, "nwid");
				log(sPath, sPrefix, "crypt");
				log(sPath, sPrefix, "fragment");
				log(sPath, sPrefix, "retries");
				log(sPath, sPrefix, "misc");
				log(sPath, sPrefix, "beacon");				
			}
		}
		
	}
	
	
	
}
