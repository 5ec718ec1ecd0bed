/*
 * Reads network traffic data from kernel files under /sys/class/net, /proc/uid_stat and
 * /proc/net/dev, plus Android TrafficStats and the running-process list. A private readFile helper
 * joins a file's lines into one string, and the per-interface byte methods parse that string as a
 * long. The three /proc/net/dev readers each skip the two header lines, split every other line at
 * its first colon into an interface name and counters, and take the first and ninth counters as
 * received and sent bytes. Failures go to TMCoreMediator.onException and end as empty, zero or
 * partial results instead of being thrown. Every method is static and no state is kept between
 * calls.
 */
package com.tm.device;

import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ToolsDeviceTrafficCounter
{
	
	/**
	 * Matched as a prefix, so any interface whose name starts with rmnet counts as mobile.
	 */
	private final static String ID_IFX_RMNETx = "rmnet";
	private final static String ID_IFX_ETH0 = "eth0";
	/**
	 * Matched with endsWith, so any interface name ending in wlan0 counts as wifi.
	 */
	private final static String ID_IFX_WLAN0 = "wlan0";
	private final static String ID_IFX_PDP0 = "pdp0";
	
	private final static String ID_IFX_TETHERING = "wl0.1";
	private final static String ID_IFX_TETHERING_USB = "usb0";
	protected final static String PATH_IFX_NET = "/sys/class/net/";
	
	/**
	 * These two codes are used only in evaluateTrafficCounterFromProc, to send a line to the
	 * mobile or the wifi totals; -1 there means the interface is ignored.
	 */
	private final static int TRAFFIC_TYPE_WIFI = 10;
	private final static int TRAFFIC_TYPE_MOBILE = 20;
	
	private final static String PATH_UID_STAT = "/proc/uid_stat";
	
	private final static String TAG = "RO.Device";
	
	/**
	 * Get list of all UIDs present in the /proc/uid_stat filesystem
	 * @return list of UIDs
	 */
	protected static List<Integer> getUIDsInProc()
	{
		List<Integer> myUIDs = new ArrayList<Integer>();
		List<File> myDirs = getDirectories(PATH_UID_STAT);
		for(File dir : myDirs){
			try{
				// Each directory is expected to be named by a numeric UID; a non-numeric name
				// throws NumberFormatException, which is logged, and that entry is skipped.
				myUIDs.add(Integer.valueOf(dir.getName()));
			}catch(Exception e){
				LOG.ee("RO.Device", e.toString());
			}
		}
		return myUIDs;
	}
	
	/**
	 * Get list of all UIDs currently running from android process system
	 * @return list of UIDs
	 */
	protected static List<Integer> getUIDsRunningApps(Context _context)
	{
		final ActivityManager manager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> apps = manager.getRunningAppProcesses();
		List<Integer> myUIDs = new ArrayList<Integer>(apps.size());
		for(ActivityManager.RunningAppProcessInfo appInfo : apps){
			myUIDs.add(appInfo.uid);
		}
		return myUIDs;
	}
	
	/**
	 * Read file to string
	 * @return file content as string
	 */
	protected static String readFile(String sFilePath)
	{
		String sContent = "";
		try{
			// Any failure is reported and gives an empty string.
			sContent = readFile(new File(sFilePath));
		}catch(Exception e){
			TMCoreMediator.onException(e);
		}
		return sContent;
	}
	
	/**
	 * Reads specified file and returns it content as string
	 * @return file content
	 */
	private static String readFile(File _file)
	{
		BufferedReader reader = null;
		StringBuilder contents = new StringBuilder(); 
		try {
			reader = new BufferedReader(new FileReader(_file));
			// readLine strips line ends, and a separator is added only between lines, so a
			// one-line sysfs counter such as "12345" comes back with no trailing newline and
			// parses directly as a long.
			boolean iFirstLine = true;
			String text = null;
			while((text = reader.readLine())!=null){
				if(iFirstLine==false){	
					contents.append(System.getProperty("line.separator"));
				}else{
					iFirstLine = false;
				}
				contents.append(text);
			}
		} catch (Exception e) {
			// On a read error the text gathered so far is still returned.
			TMCoreMediator.onException(e);
			LOG.stackTrace(TAG, e);
		}finally{
			try{
				if(reader!=null)
					reader.close();
			}catch(Exception e){
				TMCoreMediator.onException(e);
				LOG.stackTrace(TAG, e);
			}
		}
		return contents.toString();
	}
	
	/**
	 * Finds directories in specified path
	 */
	protected static List<File> getDirectories(String sPath)
	{		
		List<File> myDirs = null;
		try{
			File f = new File(sPath);
			File[] sFiles = f.listFiles();

			// If the path is not a listable directory, listFiles gives null and the loop throws;
			// the catch then returns this empty list.
			myDirs = new ArrayList<File>();
			for(File ff : sFiles){
				if(ff.isDirectory())
					myDirs.add(ff);
			}
		}catch(Exception e){
			TMCoreMediator.onException(e);
		}
		return myDirs;
	}
	
	
	/**
	 * 
	 * @return true if tethering interface exists
	 */
	public static boolean doesTethering(){
		// Tethering is detected only by whether the interface directory exists, not by any traffic
		// on it.
		return new File(PATH_IFX_NET + ID_IFX_TETHERING).exists();
	}

	/**
	 * 
	 * @return true if USB tethering interface does exist
	 */
	public static boolean doesTetheringUSBInterfaceExist(){
		return new File(PATH_IFX_NET + ID_IFX_TETHERING_USB).exists();
	}
	
	/**
	 * Received bytes of the tethering interface
	 * @return received bytes
	 */
	public static long rxBytesTethering() {
		return rxBytesInterface(ID_IFX_TETHERING);
	}

	/**
	 * Sent bytes of the tethering interface
	 * @return sent bytes
	 */
	public static long txBytesTethering() {
		return txBytesInterface(ID_IFX_TETHERING);
	}
	
	/**
	 * Received bytes of the USB tethering interface
	 * @return received bytes
	 */
	public static long rxBytesTetheringUSB() {
		return rxBytesInterface(ID_IFX_TETHERING_USB);
	}

	/**
	 * Sent bytes of the USB tethering interface
	 * @return sent bytes
	 */
	public static long txBytesTetheringUSB() {
		return txBytesInterface(ID_IFX_TETHERING_USB);
	}	
	
	
	protected static long rxBytesInterface(String _ID_IFX){
		long sBytes = 0;
		try{
			// For wlan0 this builds /sys/class/net/wlan0/statistics/rx_bytes.
			File file = new File(PATH_IFX_NET + _ID_IFX + "/statistics/rx_bytes");
			if (file.exists()) {
				// Returns 0 if the file is missing or its content does not parse as a long.
				sBytes = Long.parseLong(readFile(file));
			}
		}catch(Exception e){
			TMCoreMediator.onException(e);
		}
		return sBytes;
	}

	protected static long txBytesInterface(String _ID_IFX){
		long sBytes = 0;
		try{
			File file = new File(PATH_IFX_NET + _ID_IFX + "/statistics/tx_bytes");
			if (file.exists()) {
				// As in rxBytesInterface, a missing file or content that does not parse as a long
				// gives 0.
				sBytes = Long.parseLong(readFile(file));
			}
		}catch(Exception e){
			TMCoreMediator.onException(e);
		}
		return sBytes;
	}	
	
	/**
	 * Appends traffic statistic names and values formatted as single string
	 */
	public static void appendEvalInfoToMessageHeader(StringBuilder _sb){
		_sb.append("tcproc{");
		BufferedReader reader = null;
		String textOrg = null;
		try{
			// Output takes the form tcproc{sdkt{totalRx#totalTx}sdkm{mobileRx#mobileTx} followed
			// by one block per /proc/net/dev line}.
			_sb.append("sdkt{"+TrafficStats.getTotalRxBytes()+"#"+TrafficStats.getTotalTxBytes()+"}");
			_sb.append("sdkm{"+TrafficStats.getMobileRxBytes()+"#"+TrafficStats.getMobileTxBytes()+"}");
			reader = new BufferedReader(new FileReader("/proc/net/dev"));
			int iLine = 0; 
			while ((textOrg = reader.readLine()) != null){
				// The first two lines of /proc/net/dev are column headers and are copied unchanged
				// as lnp0 and lnp1.
				if(iLine < 2){
					_sb.append("lnp"+iLine+"{"+textOrg+"}");
				}else{
					int iIdx = textOrg.indexOf(":");
					if(iIdx > 0){
						String sIfx = textOrg.substring(0, iIdx).trim();
						String text = textOrg.substring(iIdx+1).trim();
						text = text.replaceAll("\\s+", "#");
						_sb.append("ln"+iLine+"{"+text+"#"+sIfx+"}");
					}else{
						_sb.append("lne"+iLine+"{"+textOrg+"}");
					}
				}
				iLine++;
			}
		}catch(Exception e){
			TMCoreMediator.onException(e);
			// The last line read is recorded as exl and the exception text as exm; the closing
			// brace after the finally still ends the tcproc block.
			if(null != textOrg){
				_sb.append("exl{"+textOrg+"}");
			}
			_sb.append("exm{"+e.toString()+"}");
		}finally{
			try{
				if(reader!=null)
					reader.close();
			}catch(Exception e){
				TMCoreMediator.onException(e);
			}
		}		
		_sb.append("}");
	}

	/**
	 * Mutable pair holding one interface's received and sent byte counts.
	 */
	public static class RxTxTuple{
		public long rx;
		public long tx;
		public RxTxTuple(long _rx, long _tx){
			this.rx = _rx;
			this.tx = _tx;
		}
	}
	
	/**
	 * Reads traffic counter from kernel proc for each interface
	 * @return map with each interface assigned rx and tx bytes
	 */
	public static Map<String, RxTxTuple> getTrafficCounterFromProc(){
		BufferedReader reader = null;
		Map<String, RxTxTuple> theMap = new HashMap<String, RxTxTuple>();
		try{
			reader = new BufferedReader(new FileReader("/proc/net/dev"));
			String text = null;
			int iLine = 0; 
			while ((text = reader.readLine()) != null){
				if(iLine >= 2){
					int iIdx = text.indexOf(":");
					if(iIdx > 0){
						String sIfx = text.substring(0, iIdx).trim();
						
						// With a limit of 10 the split yields at most ten pieces and the last
						// keeps the remaining columns; ary[0] is received bytes and ary[8], the
						// first transmit column after eight receive columns, is sent bytes.
						String[] ary = text.substring(iIdx+1).trim().split("\\s+", 10);
						if(ary.length == 10){
							long rx  = Long.parseLong(ary[0]);
							long tx  = Long.parseLong(ary[8]);
							// Lines with fewer than ten fields are skipped; if an interface name
							// repeats, the later line replaces the earlier entry.
							theMap.put(sIfx, new RxTxTuple(rx, tx));
						}
					}
				}
				iLine++;
			}
		}catch(Exception e){
			// A parse or read error stops the loop, and the entries collected so far are returned.
			TMCoreMediator.onException(e);
		}finally{
			try{
				if(reader!=null)
					reader.close();
			}catch(Exception e){
			}
		}		
		return theMap;
	}
	
	/**
	 * Reads traffic counter from kernel proc into the given counter
	 */
	public static void evaluateTrafficCounterFromProc(TrafficCounter _tc){
		BufferedReader reader = null;
		try{
			// Resetting first means the counter holds only this read; if the file cannot be
			// opened, the counter is left in its reset state.
			_tc.reset();
			
			reader = new BufferedReader(new FileReader("/proc/net/dev"));
			String text = null;
			int iLine = 0; 

			while ((text = reader.readLine()) != null){
				if(iLine >= 2){
					int iIdx = text.indexOf(":");
					if(iIdx > 0){
						int iType = -1;
						String sIfx = text.substring(0, iIdx).trim();
						// Checks run in order: rmnet prefix is mobile, exact eth0 is wifi, a name
						// ending in wlan0 is wifi, exact pdp0 is mobile; names such as lo, wl0.1
						// or usb0 stay at -1 and are skipped.
						if(sIfx.startsWith(ID_IFX_RMNETx))
							iType = TRAFFIC_TYPE_MOBILE;
						else if(sIfx.contentEquals(ID_IFX_ETH0))
							iType = TRAFFIC_TYPE_WIFI;
						else if(sIfx.endsWith(ID_IFX_WLAN0))
							iType = TRAFFIC_TYPE_WIFI;
						else if(sIfx.contentEquals(ID_IFX_PDP0))
							iType = TRAFFIC_TYPE_MOBILE;
						
						if(iType >= 0){
							String[] ary = text.substring(iIdx+1).trim().split("\\s+", 10);
							// The limited split never gives more than ten pieces, so this check
							// passes only at exactly ten fields, as in getTrafficCounterFromProc.
							if(ary.length >= 10){
								long rx  = Long.parseLong(ary[0]);
								long tx  = Long.parseLong(ary[8]);
								
								// Each matching interface makes its own add call, so two rmnet
								// interfaces give two addMobileBytes calls.
								switch(iType){
								case TRAFFIC_TYPE_MOBILE:
									_tc.addMobileBytes(rx, tx);
									break;
								case TRAFFIC_TYPE_WIFI:
									_tc.addWifiBytes(rx, tx);
									break;
								}
							}
						}
					}
				}
				iLine++;
			}
		}catch(Exception e){
			// A bad number on any line ends the loop, leaving the counter with only the interfaces
			// read before it.
			TMCoreMediator.onException(e);
		}finally{
			try{
				if(reader!=null)
					reader.close();
			}catch(Exception e){
				TMCoreMediator.onException(e);
			}
		}		
	}
}
