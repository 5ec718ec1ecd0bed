package com.tm.util;

import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Build;

import com.tm.android.AndroidRE;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.prefs.local.LocalPreferences;
import com.tm.tracing.Traffic_Entry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Tools class to get the amount of traffic for the service
 */

public class ToolsTraffic {

	/**
	 * Value 3 is not defined; each getter treats unlisted values as the current day.
	 */
	public static final int sBillingPeriodMonth 			= 0;
	public static final int sBillingPeriodWeek	 			= 1;
	public static final int sBillingPeriodDay	 			= 2;
	public static final int sBillingPeriodCustom	 		= 4;
	public static final int sBillingPeriodLastMonth	 		= 5;
	public static final int sBillingPeriodLastWeek 	 		= 6;
	public static final int sBillingPeriodYesterday		 	= 7;
	public static final int sBillingPeriodCustomLast		= 8;
	
    private static final String RX_FILE = "tcp_rcv";
    private static final String TX_FILE = "tcp_snd";
    
    /**
     * Both timestamps start at 0, so a first request that passes 0 matches and does not load the
     * files; the map stays null and callers get -1.
     */
    private static long tsLastRequestRx = 0;
    private static long tsLastRequestTx = 0;
    
    private static HashMap<Integer, Long> trafficPerUidRx;
    private static HashMap<Integer, Long> trafficPerUidTx;
    
	/**
	 * Returns an array of 2 integers with the fist value being the number of outgoing Calls and the second the number of incoming calls for a given period
	 * 
	 * @param nSetPeriod 
	 * 		valid arguments are: ToolsTraffic.sBillingPeriodMonth, ToolsTraffic.sBillingPeriodWeek, ToolsTraffic.sBillingPeriodDay,
	 * 						     ToolsTraffic.sBillingPeriodLastMonth, ToolsTraffic.sBillingPeriodLastWeek,
	 * 							 ToolsTraffic.sBillingPeriodYesterday
	 * @return returns an array of 2 integers with the fist value being the number of outgoing calls and the second the number of incoming calls for a given period
	 */
    public static int[]  getNumOfCalls(int nSetPeriod ){
		final long[] range = getPeriodRange(nSetPeriod, "_VOICE");
		return TMCoreMediator.getMonitor().getNumOfCalls(range[0], range[1]);
    }
    
	/**
	 * Returns an array of 2 integers with the fist value being the number of outgoing SMS and the second the number of incoming SMS for a given period
	 * 
	 * @param nSetPeriod 
	 * 		valid arguments are: ToolsTraffic.sBillingPeriodMonth, ToolsTraffic.sBillingPeriodWeek,
	 * 						     ToolsTraffic.sBillingPeriodDay,ToolsTraffic.sBillingPeriodLastMonth,
	 * 						     ToolsTraffic.sBillingPeriodLastWeek,ToolsTraffic.sBillingPeriodYesterday
	 * @return returns an array of 2 integers with the fist value being the number of outgoing SMS and the second the number of incoming SMS for a given period
	 */
    public static int[] getNumOfSMS( int nSetPeriod ){
		final long[] range = getPeriodRange(nSetPeriod, "_SMS");
		return TMCoreMediator.getMonitor().getNumOfSMS(range[0], range[1]);
    }

	/**
	 * Start and end of a billing period, from the start day settings of the data (suffix ""),
	 * calls ("_VOICE") or SMS ("_SMS"). A month runs from its start day for the length that
	 * DateHelper gives, a custom period as its start and stop; sBillingPeriodCustomLast runs from 0
	 * to now; any other value is the current day.
	 */
    public static long[] getPeriodRange(int nSetPeriod, String suffix){
		IClock clock = AndroidRE.getClock();
		SharedPreferences prefs = LocalPreferences.getSharedPreferences();
		// A missing preference defaults to start day 1.
		int nStartDay = prefs.getInt("PREF_STARTDAY_MONTH" + suffix, 1);
		// The stored week start is shifted by one to the Calendar day of the week.
		int nStartWeek = prefs.getInt("PREF_STARTDAY_WEEK" + suffix, 1) + 1;
		long fromTs = 0;
		int nLen = 1;
		Calendar toTs = new GregorianCalendar();
		if( nSetPeriod == sBillingPeriodMonth){
			fromTs = DateHelper.getMonthStart(clock, nStartDay);
			nLen = DateHelper.getMonthLength(clock, nStartDay);
		} else if( nSetPeriod == sBillingPeriodWeek){
			fromTs = DateHelper.getWeekStart(clock, nStartWeek);
			nLen = DateHelper.getWeekLength(clock, nStartWeek);
		} else if( nSetPeriod == sBillingPeriodCustom ){
			// The custom cycle supplies an explicit stop instead of a start plus a length.
			return DateHelper.getCustomBillingCycleStartStop(clock, prefs.getInt("PREF_STARTDAY_CUSTOM" + suffix, 1),
					prefs.getInt("PREF_NUMBERDAY_CUSTOM" + suffix, 1));
		} else if(nSetPeriod == sBillingPeriodLastMonth ){
			fromTs = DateHelper.getLastMonthStart(clock, nStartDay);
			nLen = DateHelper.getLastMonthLength(clock, nStartDay);
		} else if( nSetPeriod == sBillingPeriodLastWeek ){
			fromTs = DateHelper.getLastWeekStart(clock, nStartWeek);
			nLen = DateHelper.getLastWeekLength();
		} else if( nSetPeriod == sBillingPeriodYesterday ){
			fromTs = DateHelper.getLastDayStart(clock);
		} else if( nSetPeriod == sBillingPeriodCustomLast ){
			return new long[]{0, toTs.getTimeInMillis()};
		} else { // Current Day
			fromTs = Tools.currentDayTs(clock.currentTimeMillis());
		}
		// The end is the start plus nLen calendar days. For example, a start on 1 March with
		// nLen 31 ends on 1 April, whatever the hour length of those days.
		toTs.setTimeInMillis(fromTs);
		toTs.add(Calendar.DATE, nLen);
		return new long[]{fromTs, toTs.getTimeInMillis()};
    }

	/**
	 * Mobile and Wi-Fi totals of a billing period (start day settings of the data), summed over
	 * its days from the monitor's app data trace; empty without a monitor.
	 */
    public static Traffic_Entry getTotal(int nSetPeriod){
		final Traffic_Entry result = new Traffic_Entry();
		final TMMonitor mtr = TMCoreMediator.getMonitor();
		if (mtr == null)
			return result;
		final long[] range = getPeriodRange(nSetPeriod, "");
		final Calendar day = new GregorianCalendar();
		for (day.setTimeInMillis(range[0]); day.getTimeInMillis() < range[1]; day.add(Calendar.DATE, 1)) {
			result.addDelta(mtr.getAppDataTrace().getTotal(day));
		}
		return result;
    }
    
	/**
	 * Chart series of a billing period from the monitor's app data trace: "Series_0" mobile and
	 * "Series_1" Wi-Fi, each holding under "values" one row per day of the period, [day start,
	 * bytes summed up to that day]; null without a monitor.
	 */
    public static Hashtable<String, Hashtable<String, Object>> getSeries(int nSetPeriod){
		final TMMonitor mtr = TMCoreMediator.getMonitor();
		if (mtr == null)
			return null;
		final long[] range = getPeriodRange(nSetPeriod, "");
		final ArrayList<long[]> mobile = new ArrayList<long[]>();
		final ArrayList<long[]> wifi = new ArrayList<long[]>();
		long sumMobile = 0, sumWifi = 0;
		final Calendar day = new GregorianCalendar();
		for (day.setTimeInMillis(range[0]); day.getTimeInMillis() < range[1]; day.add(Calendar.DATE, 1)) {
			final Traffic_Entry entry = mtr.getAppDataTrace().getTotal(day);
			sumMobile += entry.mobileRxBytes + entry.mobileTxBytes;
			sumWifi += entry.wifiRxBytes + entry.wifiTxBytes;
			mobile.add(new long[]{day.getTimeInMillis(), sumMobile});
			wifi.add(new long[]{day.getTimeInMillis(), sumWifi});
		}
		final Hashtable<String, Hashtable<String, Object>> stats = new Hashtable<String, Hashtable<String, Object>>();
		stats.put("Series_0", new Hashtable<String, Object>());
		stats.get("Series_0").put("values", mobile.toArray(new long[0][]));
		stats.put("Series_1", new Hashtable<String, Object>());
		stats.get("Series_1").put("values", wifi.toArray(new long[0][]));
		return stats;
    }

	/**
	 * Returns an array of 2 long values with the fist value being the Wifi usage in bytes and the second the mobile usage in bytes for a given period
	 * 
	 * @param nSetPeriod 
	 * 		valid arguments are: ToolsTraffic.sBillingPeriodMonth, ToolsTraffic.sBillingPeriodWeek,
	 * 						     ToolsTraffic.sBillingPeriodDay,ToolsTraffic.sBillingPeriodLastMonth,
	 * 						     ToolsTraffic.sBillingPeriodLastWeek,ToolsTraffic.sBillingPeriodYesterday
	 * @return returns an array of 2 long values with the fist value being the Wifi usage in bytes and the second the mobile usage in bytes for a given period
	 */
    public static long[] getDataUsage( int nSetPeriod ){
		// App summaries are refreshed before reading, so the totals include the latest traffic.
		TMCoreMediator.getInstance().updateAppTraceSummaries();
		final Traffic_Entry entry = getTotal(nSetPeriod);
		return new long[]{entry.wifiRxBytes + entry.wifiTxBytes, entry.mobileRxBytes + entry.mobileTxBytes};
    }
    
    /**
     * @return returns an int array with 2 integer values with the CSR rate for the phone
     */
    public static int[] getCSR(){
    	TMMonitor mtr = TMCoreMediator.getMonitor(); 
    	if( mtr == null )
    		return new int[]{-1,-1};
    			
    	int[] nCounts;
    	Calendar temp_time_current = new GregorianCalendar();
    	Calendar temp_time_next = new GregorianCalendar();

		SharedPreferences prefs = LocalPreferences.getSharedPreferences();
		int nStartDay = prefs.getInt("PREF_STARTDAY_MONTH_VOICE", 1);
		int nStartWeek = prefs.getInt("PREF_STARTDAY_WEEK_VOICE", 1);
		// Shifted by one exactly as in the week branches of getNumOfCalls and getNumOfSMS, so all
		// three hand DateHelper the same week start.
		nStartWeek++;
		// Index layout as used below: 0 and 1 are period call counts, 2 and 3 are today's, 4 and 5
		// are period failures, and 6 and 7 are today's failures.
		nCounts = mtr.getCount(0, temp_time_current, temp_time_next, nStartDay, nStartWeek );

    	int[] nValues = new int[]{0,0};
    	
    	int nCallsCountPeriod = nCounts[0] + nCounts[1];
    	int nCallsFailPeriod = nCounts[4] + nCounts[5];
    	int nCallsCountToday = nCounts[2] + nCounts[3];
    	int nCallsFailToday = nCounts[6] + nCounts[7];
    	
    	// -1 marks a period with no calls and keeps the division below from dividing by zero.
    	if( nCallsCountPeriod == 0 )
    		nValues[0] = -1;
    	else
    		nValues[0] = 100 - (nCallsFailPeriod*100 / (nCallsCountPeriod) );
    	
    	if( nCallsCountToday == 0 )
    		nValues[1] = -1;
    	else
    		nValues[1] = 100 - (nCallsFailToday*100 / (nCallsCountToday) );

    	return nValues;
    }
    
	/**
   	 * Query download traffic per app.
   	 * 
   	 * @param _uid
   	 * 		uid to query for
   	 * @return
   	 * 		received bytes
   	 */
	public static Long getUidRxBytes(int _uid, long tsCurrentRequest){
		// Only API level 18 reads the per-uid files under /proc/uid_stat; every other level
		// returns the TrafficStats value directly and never touches the cached map.
		if( Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2 ){
			return TrafficStats.getUidRxBytes(_uid);
		} else {
 			// The files are re-read only when the request timestamp changes, so a caller walking
 			// many uids with one timestamp scans the directory once per request.
 			if( tsLastRequestRx != tsCurrentRequest ) {
 				trafficPerUidRx = getRxTxBytesPerUid(RX_FILE);
				tsLastRequestRx = tsCurrentRequest;
 			} else {
 				if(trafficPerUidRx == null)
 					tsLastRequestRx = tsCurrentRequest;
 			}
     	}
		
		// -1 means "no figure": the map is empty or missing, or the uid has no entry. A uid that
		// is listed but unreadable gets 0, not -1.
		if( trafficPerUidRx == null || trafficPerUidRx.isEmpty() )
			return new Long(-1);
		
		if( trafficPerUidRx.containsKey(_uid))
			return trafficPerUidRx.get(_uid);
		
		return new Long(-1);
	}

	/**
   	 * Query upload traffic per app.
   	 * 
   	 * @param _uid
   	 * 		uid to query for
   	 * @return
   	 * 		transmitted bytes
   	 */
	public static Long getUidTxBytes(int _uid, long tsCurrentRequest){
		if( Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2 ){
			return TrafficStats.getUidTxBytes(_uid);
		} else {
			// The same per-request caching as the receive side, with its own timestamp, so receive
			// and transmit reloads happen independently.
			if( tsLastRequestTx != tsCurrentRequest ) {
				trafficPerUidTx = getRxTxBytesPerUid(TX_FILE);
				tsLastRequestTx = tsCurrentRequest;
			} else {
				if(trafficPerUidTx == null)
					tsLastRequestTx = tsCurrentRequest;
			}
     	}
    	
       	if( trafficPerUidTx == null || trafficPerUidTx.isEmpty() )
			return new Long(-1);
		
		if( trafficPerUidTx.containsKey(_uid))
			return trafficPerUidTx.get(_uid);

		return new Long(-1);
	}
	
	private static HashMap<Integer, Long> getRxTxBytesPerUid(String file){

      	File dir = new File("/proc/uid_stat/");
      	String[] children = dir.list();
      	
      	HashMap<Integer, Long> trafficPerUid = new HashMap<Integer,Long>();
      	// An unlistable or missing directory yields an empty map, which the getters report as -1.
      	if( children == null )
      		return trafficPerUid;
  		
  		for( int i = 0; i < children.length; i++ ){
  			// Entry names are taken as uids. The parse is outside the try, so a name that is not
  			// an int propagates NumberFormatException out of the whole scan.
  			int uid = Integer.parseInt(children[i]);
      		String uidString = String.valueOf(uid);
      		File uidFileDir = new File("/proc/uid_stat/" + uidString);
      		File uidActualFileReceived = new File(uidFileDir,file);
   			long rxReceived = 0;
   			
   			BufferedReader br = null;
   			try{
   				br = new BufferedReader(new FileReader(uidActualFileReceived));
   				String line;
   				// the last non-empty line before an empty one or the end holds the value
   				while (( line = br.readLine()) != null && line.length() > 0){
					rxReceived = Long.parseLong(line);
   				}
   			} catch(Exception e){
				TMCoreMediator.onException(e);
   			} finally {
   				if( br != null ){
   					try{
   						br.close();
   					} catch(Exception e){
   						// nothing more to do
   					}
   				}
   			}
   			// Each uid is stored even when its file failed to open or parse. It then holds 0, or
   			// the last value parsed before the failure.
   			trafficPerUid.put(uid, rxReceived);
   		}// end for
      	return trafficPerUid;
	}

	
}
