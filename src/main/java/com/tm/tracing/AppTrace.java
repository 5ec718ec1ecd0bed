/*
 * Tracks the network traffic of one UID as a list of AppTraceEntry intervals, plus daily
 * (foreground and background) and monthly DataBlock totals keyed by packed integer date keys.
 * updateEntry receives samples and either extends the newest interval or opens a new one when a
 * flag calls for it. toServerDataString encodes the intervals that are cleansed or from before
 * today's local midnight into hex-packed hourly records, and moves their bytes into the day and
 * month tables through removeEntry. The summary and list-view methods add the live intervals and
 * the table totals for the same period. serialize and deserialize store and reload intervals and
 * tables through DataHelper, and names and icons come from the Android PackageManager.
 */
package com.tm.tracing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.tm.traffic2.AppDisplayInfo;
import com.tm.util.DataHelper;
import com.tm.util.LOG;
import com.tm.util.Tools;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AppTrace {
	/**
	 * Millisecond lengths used for date arithmetic: a day is 86,400,000 ms, while the month and
	 * year values assume the longest case of 31 and 366 days, so 6 * MSEC_PER_MONTH_MAX in
	 * clearAggregatedData reaches 186 days back.
	 */
	public final  static long MSEC_PER_DAY = 60L * 60 * 24 * 1000;
	public final  static long MSEC_PER_MONTH_MAX = 60L * 60 * 24 * 31 * 1000;
	public final  static long MSEC_PER_YEAR_MAX = 60L * 60 * 24 * 366 * 1000;

	/**
	 * Bit values that updateEntry ORs together and returns; any nonzero combination starts a new
	 * entry, and a caller can test single reasons with &, e.g. a network change plus an hour
	 * change gives 1 | 4 = 5.
	 */
	protected final static int FLAG_FORCE_NEW_BLOCK_DISABLED = 0;
	protected final static int FLAG_FORCE_NEW_BLOCK_ACCESS_TECH = 1;
	protected final static int FLAG_FORCE_NEW_BLOCK_CLEANSING_PERIOD = 2;
	protected final static int FLAG_FORCE_NEW_BLOCK_HOURLY_PERIOD = 4;
	protected final static int FLAG_FORCE_NEW_BLOCK_TIME_MISMATCH = 8;
	protected final static int FLAG_FORCE_NEW_BLOCK_DROP_LATEST_INTERVAL = 16;
	protected final static int FLAG_FORCE_NEW_BLOCK_DISPLAY = 32;
	
	/**
	 * Slot numbers for the usage message of toServerDataString: 0 to 3 hold usage seconds per
	 * network and display state, and 4 to 7 are also used as slots in the byte arrays for dropped
	 * bytes. The slot numbers are written into the output, so changing one changes the encoded
	 * message.
	 */
	protected final static int IDX_USAGE_TIME_WIFI_DISPLAY_ON = 0;		// IMPORTANT: Do not change 
	protected final static int IDX_USAGE_TIME_WIFI_DISPLAY_OFF = 1;		// IMPORTANT: Do not change
	protected final static int IDX_USAGE_TIME_MOBILE_DISPLAY_ON = 2;	// IMPORTANT: Do not change
	protected final static int IDX_USAGE_TIME_MOBILE_DISPLAY_OFF = 3;	// IMPORTANT: Do not change
	protected final static int IDX_DROPPED_WIFI_DISPLAY_ON = 4;			// IMPORTANT: Do not change
	protected final static int IDX_DROPPED_WIFI_DISPLAY_OFF = 5;			// IMPORTANT: Do not change
	protected final static int IDX_DROPPED_MOBILE_DISPLAY_ON = 6;			// IMPORTANT: Do not change
	protected final static int IDX_DROPPED_MOBILE_DISPLAY_OFF = 7;		// IMPORTANT: Do not change
	protected final static int IDX_LAST_UC = 8;
	
	/**
	 * Slot numbers for the byte arrays of toServerDataString: 0 to 3 hold delta bytes per network
	 * and display state, and 4 to 7 index transfer counters inside the usage array. Both sets
	 * cover 0 to 7, which is why IDX_LAST and IDX_LAST_UC are both 8 and either array can be
	 * indexed by constants from either set.
	 */
	protected final static int IDX_WIFI_DISPLAY_ON = 0;								// IMPORTANT: Do not change
	protected final static int IDX_WIFI_DISPLAY_OFF = 1;							// IMPORTANT: Do not change
	protected final static int IDX_MOBILE_DISPLAY_ON = 2;							// IMPORTANT: Do not change
	protected final static int IDX_MOBILE_DISPLAY_OFF = 3;							// IMPORTANT: Do not change
	protected final static int IDX_TRANSFER_COUNTER_WIFI_DISPLAY_ON = 4;			// IMPORTANT: Do not change 
	protected final static int IDX_TRANSFER_COUNTER_WIFI_DISPLAY_OFF = 5;			// IMPORTANT: Do not change
	protected final static int IDX_TRANSFER_COUNTER_MOBILE_DISPLAY_ON = 6;			// IMPORTANT: Do not change
	protected final static int IDX_TRANSFER_COUNTER_MOBILE_DISPLAY_OFF = 7;			// IMPORTANT: Do not change
	protected final static int IDX_LAST = 8;
	
	/**
	 * Equal in value to IDX_WIFI_DISPLAY_OFF and IDX_MOBILE_DISPLAY_OFF.
	 */
	public  final static int DB_UPGRADE_DEFAULT_WIFI_DISPLAY_OFF = 1;
	public  final static int DB_UPGRADE_DEFAULT_MOBILE_DISPLAY_OFF = 3;
	
	private final static String	TAG = "RO.DataTrace";
	/**
	 * Type codes stored in TraceAggregations rows; deserialize maps only codes 0, 1 and 2 back to
	 * a table, so rows with code 3 or any other value are read but not kept.
	 */
	private final static int TIME_PERIOD_TYPE_DAY_BACKGROUND = 0;
	private final static int TIME_PERIOD_TYPE_DAY_FOREGROUND = 1;
	private final static int TIME_PERIOD_TYPE_MONTH = 2;
	private final static int TIME_PERIOD_TYPE_YEAR_OBSOLETE = 3;
	private final static CharSequence Indention = "    ";
	/**
	 * Formats the day header of the server string; being static, one instance serves every
	 * AppTrace.
	 */
	private static final SimpleDateFormat DF_YYYYMMDD = new SimpleDateFormat("yyyyMMdd", Locale.US);

	public boolean			isDebug;
	
	private   int			UID;
	private   String		PackageName;
	private   String		ApplicationName;
	/**
	 * Live intervals not yet aggregated, in the order they were added; updateEntry only works on
	 * the last one, and toServerDataString removes those from before today.
	 */
	private   final ArrayList<AppTraceEntry> Entries;
	/**
	 * Daily totals keyed by getKeyDay and split by the entry's displayOn flag; removeEntry adds to
	 * both tables, incStartTraffic only to the foreground one, deserialize reloads them and
	 * clearAggregatedData prunes them.
	 */
	private   final Hashtable<Integer,DataBlock> DataPerDay_Foreground;
	private   final Hashtable<Integer,DataBlock> DataPerDay_Background;
	/**
	 * Monthly totals; incStartTraffic keys them on the month shifted back by one when today is
	 * before the start day, removeEntry on getKeyMonth of the entry's start-day form of
	 * getRelevantDate.
	 */
	private   final Hashtable<Integer,DataBlock> DataPerMonth;
	/**
	 * Set to true only by updateTextData when a lookup succeeds; copied by the copy constructor
	 * and passed to insertTrace by serialize.
	 */
	public boolean 			isPackageNameValid;
	public boolean 			isApplicationNameValid;

	/**
	 * Builds new lists and tables and fills them with the results of entry.duplicate() and
	 * block.clone() rather than with the original objects; the name strings are shared, as Java
	 * strings are immutable.
	 */
	public AppTrace(final AppTrace _another){
		super();
		Entries = new ArrayList<AppTraceEntry>(_another.Entries.size());
		for(final AppTraceEntry entry : _another.Entries){
			final AppTraceEntry dup = entry.duplicate();
			Entries.add(dup);
		}
		
		DataPerDay_Foreground = new Hashtable<Integer,DataBlock>(_another.DataPerDay_Foreground.size());
		Enumeration<Integer> keys = _another.DataPerDay_Foreground.keys();
		while(keys.hasMoreElements()){
			final Integer key = keys.nextElement();
			// Keys are boxed again into new Integer objects; Hashtable compares keys by equals, so
			// lookups in the copy find the same blocks as in the original.
			DataPerDay_Foreground.put( new Integer(key.intValue()), (DataBlock) _another.DataPerDay_Foreground.get(key).clone() );
		}

		DataPerDay_Background = new Hashtable<Integer,DataBlock>(_another.DataPerDay_Background.size());
		keys = _another.DataPerDay_Background.keys();
		while(keys.hasMoreElements()){
			final Integer key = keys.nextElement();
			DataPerDay_Background.put( new Integer(key.intValue()), (DataBlock) _another.DataPerDay_Background.get(key).clone() );
		}
		
		DataPerMonth = new Hashtable<Integer,DataBlock>(_another.DataPerMonth.size());
		keys = _another.DataPerMonth.keys();
		while(keys.hasMoreElements()){
			final Integer key = keys.nextElement();
			DataPerMonth.put( new Integer(key.intValue()), (DataBlock) _another.DataPerMonth.get(key).clone() );
		}
		
		isDebug = _another.isDebug;
		PackageName = _another.PackageName;
		isPackageNameValid = _another.isPackageNameValid;
		ApplicationName = _another.ApplicationName;
		isApplicationNameValid = _another.isApplicationNameValid;
		UID = _another.UID;
	}
	
	
	
	
	/**
	 * UID stays 0 until another constructor or deserialize sets it; names start empty and both
	 * validity flags false.
	 */
	public AppTrace(){
		Entries = new ArrayList<AppTraceEntry>(10);
		DataPerDay_Foreground = new Hashtable<Integer,DataBlock>(3);
		DataPerDay_Background = new Hashtable<Integer,DataBlock>(3);
		DataPerMonth = new Hashtable<Integer,DataBlock>(2);
		ApplicationName = "";
		PackageName = "";
		isDebug = false;
		isPackageNameValid = false;
		isApplicationNameValid = false;
	}
	
	public AppTrace(final int _UID){
		this();
		UID = _UID;
	}
	
	
	/**
	 * Uses the one string as both package and application name until updateTextData or
	 * setAppAndPackageName replaces them.
	 */
	public AppTrace(final int _UID, final String _sName){
		this(_UID);
		ApplicationName = _sName;
		PackageName = _sName;
	}
	
	protected String getApplicationName(){
		return ApplicationName;
	}
	
	public void setAppAndPackageName(final String _pckName, final String _appName){
		PackageName = _pckName;
		ApplicationName = _appName;
	}
	
	protected ArrayList<AppTraceEntry> getEntries(){
		return Entries;
	}
	
	public int getUID(){
		return UID;
	}
	
	/**
	 * Placeholders are assigned first, so if the UID has no packages or a lookup throws, the trace
	 * keeps them. The first package returned for the UID supplies the package name and, through
	 * its ApplicationInfo, the label. The validity flags are only ever set to true here, never
	 * back to false.
	 */
	protected void updateTextData(final Context _context){
		try{
			PackageManager manager = _context.getPackageManager();
			ApplicationInfo info = null;
			PackageName = "Package name unknown";
			ApplicationName = "[UID=" + UID + "] Application name unknown";
			// getPackagesForUid returns null for a UID with no packages; for a shared UID it
			// returns several, and only index 0 is used.
			final String[] pkgname = manager.getPackagesForUid(UID);
			if(pkgname!=null){
				PackageName = pkgname[0];
				isPackageNameValid = true;
				info = manager.getApplicationInfo(pkgname[0], PackageManager.GET_META_DATA);
				if (info != null) {
					final CharSequence csApplicationLabel = manager.getApplicationLabel(info);
					if(csApplicationLabel!=null){
						ApplicationName = csApplicationLabel.toString();
						isApplicationNameValid = true;
					}
				}
			}
		}
		catch(Exception e){
			LOG.ee(TAG, "updateTextData: " + e.toString());
		}
	}
	
	/**
	 * UIDs below 9 get a name-only AppDisplayInfo with no PackageManager call. Otherwise the full
	 * info with icon and label is returned only when the UID maps to exactly one package; with
	 * several packages, a null label or a failed lookup the code falls back to getNameForUid and
	 * then to the stored names. A failure in that fallback returns null, so callers must accept a
	 * null result.
	 */
	protected AppDisplayInfo getAppDisplayInfo(final Context _context){
		AppDisplayInfo info;
		if(UID<9)
			info = new AppDisplayInfo(ApplicationName);
		else{
			try{
				final PackageManager manager = _context.getPackageManager();

				try{
					final String[] pkgnames = manager.getPackagesForUid(UID);
					// A UID with several packages skips this branch and goes on to getNameForUid
					// below.
					if(pkgnames!=null && pkgnames.length==1){
						final ApplicationInfo info1 = manager.getApplicationInfo(pkgnames[0], PackageManager.GET_META_DATA);
		
						if(info1!=null){
							Drawable AppIcon;
							try{
								AppIcon = manager.getApplicationIcon(info1);
							} catch (OutOfMemoryError e){
								//Sometimes icons have an unsupported format that causes an OOM
								//We don't pass any icon to the GUI view in this case.
								AppIcon = null;
							}
							final CharSequence csApplicationLabel = manager.getApplicationLabel(info1);
							if(csApplicationLabel!=null){
								final String AppName = csApplicationLabel.toString();
								return new AppDisplayInfo(AppName, AppIcon, pkgnames[0]);
							}
						}
					}
				}
				catch(Exception e){
					LOG.ee(TAG, "getAppDisplayName (1): " + e.toString());
				}
				
				//Try to retrieve potentially available UID info
				final String sUidName = manager.getNameForUid(UID);
				// A non-null platform name wins over the stored ApplicationName; only without it
				// are the stored application and package names shown.
				if(sUidName!=null)
					info = new AppDisplayInfo(sUidName);
				else
					info = new AppDisplayInfo(ApplicationName, null, PackageName);
			}
			catch(Exception e){
				LOG.ee(TAG, "getAppDisplayName (2): " + e.toString());
				info = null;
			}
		}
		return info;
	}
	
	protected AppTraceEntry getLastEntry(){
		// Returns null on an empty list rather than throwing.
		return Entries!=null && Entries.size()>0 ? Entries.get(Entries.size()-1) : null;
	}
	
	protected void addEntry(final AppTraceEntry _entry){
		// Only the trace with UID 1 accepts entries this way; for every other UID the call does
		// nothing, and entries are created by updateEntry instead.
		if(Entries!=null && UID==1){
			Entries.add(_entry);
		}
	}
	
	
	/**
	 * Feeds one sample into the newest entry. For UID 1, _rxBytes and _txBytes are the bytes of
	 * this sample; for other UIDs they are running counters, and the delta is the difference to
	 * the entry's stop counters. With any flag set the current entry is closed and a new one
	 * opened; with a cleansed current entry a new one opens anyway; otherwise the current entry is
	 * extended to _time. The return value is the incoming flags plus reasons added here, and only
	 * UID 1 adds reasons of its own.
	 */
	protected int updateEntry(final long _time, final boolean _isMobile, long _rxBytes, long _txBytes, final boolean _displayOn, int _iFlagStartNewBlock, CharSequence sLogId) {
		int currentIdx = Entries.size() - 1;
		
		try {
			// First sample: there is nothing to compare against, so a new entry is opened at _time
			// with the given counters.
			if (currentIdx < 0) {
				Entries.add(new AppTraceEntry(_time, _rxBytes, _txBytes, _isMobile, _displayOn));
			} else {
				AppTraceEntry currentEntry = Entries.get(currentIdx);
				long deltaRxBytes = _rxBytes - currentEntry.stopRxBytes;
				long deltaTxBytes = _txBytes - currentEntry.stopTxBytes;
				// For UID 1 the sample already is the increment; zeroing the locals makes the
				// extended or new entry store 0 as its stop counters.
				if (UID == 1) {
					deltaRxBytes = _rxBytes;
					deltaTxBytes = _txBytes;
					_rxBytes = 0;
					_txBytes = 0;
				}
				
				//Negative values not allowed
				if (deltaRxBytes < 0 || deltaTxBytes < 0) {
					// Both deltas are dropped together even if only one is negative: stop counter
					// 5,000 and sample 1,200 give -3,800 rx, so neither rx nor tx bytes are
					// counted, while on the extending path the stop counters still move to the
					// sample's values.
					deltaRxBytes = 0;
					deltaTxBytes = 0;
				}
				
				if (UID == 1) {
					if (_isMobile != currentEntry.isMobile) {
						_iFlagStartNewBlock |= FLAG_FORCE_NEW_BLOCK_ACCESS_TECH;
					}
	
					if (_displayOn != currentEntry.getDisplay()){
						_iFlagStartNewBlock |= FLAG_FORCE_NEW_BLOCK_DISPLAY;
					}
					
					// Hours are whole hours since the epoch in UTC, not local clock hours: a stop
					// at 7,199,999 ms is hour 1 and a _time of 7,200,000 ms is hour 2, which
					// forces a new block although only 1 ms passed.
					final int hours = (int)(currentEntry.stop/3600000) ;
					final int lhsHours = (int)(_time/3600000) ;
					if (lhsHours != hours){
						_iFlagStartNewBlock |= FLAG_FORCE_NEW_BLOCK_HOURLY_PERIOD;
					} else {
						// Checked only within the same hour: an entry running longer than
						// Trace.APP_DATA_TRAFFIC_TIME_THRESHOLD since its start, or a _time
						// earlier than its start, also forces a new block.
						if (_time - currentEntry.start > Trace.APP_DATA_TRAFFIC_TIME_THRESHOLD){
							_iFlagStartNewBlock |= FLAG_FORCE_NEW_BLOCK_CLEANSING_PERIOD;
						} else if (_time - currentEntry.start < 0) {
							_iFlagStartNewBlock |= FLAG_FORCE_NEW_BLOCK_TIME_MISMATCH;
						}
					}
					

					//Process a pending interval that has been dropped
					if(currentEntry!=null && currentEntry.isCleansed())
						_iFlagStartNewBlock |= FLAG_FORCE_NEW_BLOCK_DROP_LATEST_INTERVAL;
				}
				
				// Closing path: the current entry is finished and a new one opens at _time; a
				// current entry that is already cleansed is left untouched.
				if (_iFlagStartNewBlock != FLAG_FORCE_NEW_BLOCK_DISABLED) {
					if (!currentEntry.isCleansed()) {
						if ((deltaRxBytes <= 0 && deltaTxBytes <= 0) || (_iFlagStartNewBlock & FLAG_FORCE_NEW_BLOCK_DROP_LATEST_INTERVAL)!=0) {
							//If there are no bytes transferred to consume and there is no interval to be processed
							//make sure that the stop time for the current entry is equal to the start time for the new entry
							if(UID==1)
								currentEntry.stop = _time;
						} else {
							// Usage time grows by the gap since the last stop, capped at 300,000
							// ms (five minutes): a gap of 120,000 ms adds 120,000, a gap of
							// 900,000 ms adds only 300,000.
							final long delta_time = _time - currentEntry.stop;
							if (delta_time < 300000L){ 
 								currentEntry.usagetime += delta_time;
							} else {
								currentEntry.usagetime += 300000L;
 							}
							currentEntry.stop = _time;
 							currentEntry.countRxBytes += deltaRxBytes;
							currentEntry.countTxBytes += deltaTxBytes;
 							currentEntry.stopRxBytes = _rxBytes;
							currentEntry.stopTxBytes = _txBytes;
 
							// transferCounter counts runs of consecutive samples with traffic; it
							// rises only when the previous sample had none, so three busy samples
							// in a row add 1.
							if(!currentEntry.lastTransfer){
								currentEntry.transferCounter += 1;
							}
 							currentEntry.lastTransfer = true;
						}
					}
					
					//Replace the current entry if it consumed no data, otherwise append the new entry
					final AppTraceEntry newEntry = new AppTraceEntry(_time, _rxBytes, _txBytes, _isMobile, _displayOn);
					// For other UIDs an entry that consumed nothing is overwritten in place, so
					// idle stretches do not pile up as empty entries; UID 1 always appends and
					// keeps every block.
					if (!currentEntry.didConsumeData() && UID!=1) {
						Entries.set(currentIdx, newEntry);
					} else {
						Entries.add(newEntry);
					}
				} else if (currentEntry.isCleansed()) {
					//If the current entry is cleansed and no new block needs to be started because of other technology,
					//foreground/background state change or time mismatch, open a new block in any case.
					final AppTraceEntry newEntry = new AppTraceEntry(_time, _rxBytes, _txBytes, _isMobile, _displayOn);
					if (UID == 1 || currentEntry.didConsumeData()) {
						Entries.add(newEntry);
					} else {
						Entries.set(currentIdx, newEntry);
					}
				} else {
					
					//No Change in Application State
					//A block that consumed no data is restarted at its last stop time
					if (!currentEntry.didConsumeData() && UID!=1) {
						// With start moved to the last stop, the entry's span begins at the latest
						// idle sample, so the idle time before the first traffic is not inside
						// start to stop.
						currentEntry.start = currentEntry.stop;
					}
					// A sample without traffic ends the current transfer run, so the next sample
					// with traffic raises transferCounter again.
					if (deltaRxBytes <= 0 && deltaTxBytes <= 0) {
						currentEntry.lastTransfer = false;
					} else {
						final long delta_time = _time - currentEntry.stop;
						if (delta_time < 300000L){ 
							currentEntry.usagetime += delta_time;
						} else {
							currentEntry.usagetime += 300000L;
						}
						if (currentEntry.lastTransfer == false){
							currentEntry.transferCounter += 1;
						}
						currentEntry.lastTransfer = true;
					}
					// These updates run on both branches: even a zero-byte sample moves stop and
					// the reference counters forward to this sample.
					currentEntry.stop = _time;
					currentEntry.countRxBytes +=  deltaRxBytes;
					currentEntry.countTxBytes += deltaTxBytes; 
					currentEntry.stopRxBytes = _rxBytes;
					currentEntry.stopTxBytes = _txBytes;
					}
							}
		} catch (Exception e) {
			// The exception is logged with the list size and UID, and the flags collected so far
			// are still returned.
			LOG.stackTrace(TAG, e, getClass().getSimpleName() + ".updateEntry: currentIdx=" + currentIdx +
				", Entries.size=" + Entries.size() + ", UID=" + UID);
			}

		return _iFlagStartNewBlock;
	}
		
	
	protected boolean didConsumeDataInMaxViewPeriod(){
		// Returns true for every UID other than 5, 7 and those from 9 up. For those, it first
		// looks for data in the live entries, checking only cleansed entries for UIDs from 9 up
		// but every entry for UIDs 5 and 7. It then checks the monthly tables for the current and
		// previous calendar month, keyed from the plain calendar with no start-day shift.
		if(UID>=9 || UID==5 || UID==7){
			//First check the Entries
			for(final AppTraceEntry e : Entries)
				if(!e.isCleansed() && UID!=5 && UID!=7)
					continue;	//Skip regular items
				else if(e.didConsumeData())
					return true;
				
			Integer keyMonth;
			final Calendar cal = new GregorianCalendar();
			
			//Then check the aggregated data for the current month
			keyMonth = getKeyMonth(cal);
			if( DataPerMonth.containsKey(keyMonth) && DataPerMonth.get(keyMonth).hasData())
				return true;
			
			//Then check the aggregated data for the last month
			cal.add(Calendar.MONTH, -1);
			keyMonth = getKeyMonth(cal);
			if( DataPerMonth.containsKey(keyMonth) && DataPerMonth.get(keyMonth).hasData())
				return true;
		}
		else
			return true;
		
		return false;
	}

	
	/*-----------------------------------------------------------------------------
	 * Debugging & Logging Functionality
	 *-----------------------------------------------------------------------------
	 */
	public void dbgPrint(final PrintWriter pw) {
		// Prints one line per live entry; the uncleansed byte counts are added only for cleansed
		// entries.
		for (final Iterator<AppTraceEntry> it = Entries.iterator(); it.hasNext();) {
			final AppTraceEntry entry = it.next();
			if (entry.isMobile) {
				pw.print("   Mobile Traffic --");
			} else {
				pw.print("   Wifi Traffic --");
			}
			pw.print("   StartTime: " + new Date(entry.start));
			pw.print("   StopTime: " + new Date(entry.stop));
			pw.print("   RxBytes: " + entry.countRxBytes);
			pw.print("   TxBytes: " + entry.countTxBytes);
			pw.print("   StopRxBytes: " + entry.stopRxBytes);
			pw.print("   StopTxBytes: " + entry.stopTxBytes);
			pw.print("   Cleansed: " + entry.isCleansed());
			if (entry.isCleansed()){
				pw.print(" RxUncleansed: " + entry.getRxBytesUncleansed() + " TxUncleansed: " + entry.getTxBytesUncleansed());
			}
			pw.println();
		}
	}
	
	public void dbgPrintcsv( final PrintWriter pw) {
		// One semicolon-separated row per entry. Durations are formatted as HH:mm:ss in UTC so a
		// millisecond span prints as a clock reading, e.g. 5,400,000 ms as 01:30:00; spans of a
		// day or more wrap, so 90,000,000 ms also prints as 01:00:00.
		for (final Iterator<AppTraceEntry> it = Entries.iterator(); it.hasNext();) {
			final AppTraceEntry entry = it.next();
			pw.print(ApplicationName + ";" + UID + ";");
			if (entry.isMobile) {
				pw.print("Mobile;");
			} else {
				pw.print("Wifi;");
			}
			pw.print(entry.isCleansed + ";");
			pw.print(entry.displayOn + ";");
			pw.print(entry.isNotMergeable + ";");
			pw.print(new Date(entry.start) + ";");
			pw.print(new Date(entry.stop) + ";");
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			long duration = entry.stop-entry.start;
			pw.print(duration/1000 + ";");
			pw.print(sdf.format(new Date(duration)) + ";");
			pw.print(entry.countRxBytes + ";");
			pw.print(entry.countTxBytes + ";");
			pw.print(entry.stopRxBytes + ";");
			pw.print(entry.stopTxBytes + ";");
			pw.print(entry.getRxBytesUncleansed() + ";");
			pw.print(entry.getTxBytesUncleansed() + ";");
			pw.print(sdf.format(new Date(entry.usagetime)) + ";");
			pw.print(entry.transferCounter + ";");
			pw.println();
		}
	}

	
	public String dbgShortDescription() {
		return PackageName + "." + ApplicationName + " ("+UID+")";
	}
	
	@Override
	public String toString() {
		// Built by string concatenation, one line per entry, with the uncleansed counts shown for
		// every entry, cleansed or not.
		String res = "";
		for (final Iterator<AppTraceEntry> it = Entries.iterator(); it.hasNext();) {
			final AppTraceEntry entry = it.next();
			if (entry.isMobile) {
				res += "   Mobile Traffic --";
			} else {
				res += "   Wifi Traffic --";
			}
			res += "   StartTime: " + new Date(entry.start);
			res += "   StopTime: " + new Date(entry.stop);
			res += "   RxBytes: " + entry.countRxBytes;
			res += "   TxBytes: " + entry.countTxBytes;
			res += "   isCleaned: " + entry.isCleansed();
			res += "   rxBytesUncleansed: " + entry.getRxBytesUncleansed();
			res += "   txBytesUncleansed: " + entry.getTxBytesUncleansed();
			res += "\n";
		}
		return res;
	}
	

		public String dbgToTextView() {
			String res = "";
			// Times are formatted in the device's default time zone, unlike the UTC formatting in
			// dbgPrintcsv.
			final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			for (final AppTraceEntry entry: Entries) {
				if (entry.isMobile) {
					res += "Mobile Traffic --";
				} else {
					res += "Wifi Traffic --";
				}
				res += "\n  Start: " + df.format(new Date(entry.start));
				res += "|Stop: " + df.format(new Date(entry.stop));
				res += "\n  RxBytes: " + entry.countRxBytes;
				res += "|TxBytes: " + entry.countTxBytes;
				res += "\n";
			}
			return res;
		}

		public List<ViewTraceEntries_ListElement> dbgToListView() {
			// Converts each entry to a list element, logs it at debug level and returns the list
			// reversed, newest entry first. For UID 1 the Comment field also shows the gap between
			// an entry's start and the previous entry's stop whenever it is nonzero.
			final ArrayList<ViewTraceEntries_ListElement> list = new ArrayList<ViewTraceEntries_ListElement>();
			
			AppTraceEntry lastEntry = null;
			LOG.dd(TAG, "dump UID " + UID + " with " + Entries.size() + " TraceEntries");
			for (final AppTraceEntry entry: Entries) {
				final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				LOG.dd(TAG, "  - " + df.format(new Date(entry.start)) + " => " +
					df.format(new Date(entry.stop)) + ": rx=" + entry.countRxBytes + ", tx=" + entry.countTxBytes);
					
				final ViewTraceEntries_ListElement lvEntry = new ViewTraceEntries_ListElement();
				
				if (entry.isMobile) {
					lvEntry.Network = "Mobile";
				} else {
					lvEntry.Network = "Wifi";
				}
				
				lvEntry.setStartTime(new Date(entry.start));
				lvEntry.setStopTime(new Date(entry.stop));
				lvEntry.setRxBytes(entry.countRxBytes);
				lvEntry.setTxBytes(entry.countTxBytes);
				lvEntry.setCleansed(entry.isCleansed());
				lvEntry.mergeProcessed = entry.isNotMergeable;
				lvEntry.setDisplayOn(entry.getDisplay());
				
				lvEntry.setRxBytesUncleansed(entry.getRxBytesUncleansed());
				lvEntry.setTxBytesUncleansed(entry.getTxBytesUncleansed());
				
				lvEntry.setUsageTime(entry.getUsageTime());
				lvEntry.setTransferCounter(entry.transferCounter);
				
				//Informal, add some more debugging info in the Comment string if this is the Total trace record
				if(UID==1 && lastEntry!=null){
					// Positive when time passed between blocks, negative when they overlap: a
					// previous stop at 10,000 ms and a start at 70,000 ms give 60,000 ms.
					final long millis = entry.start - lastEntry.stop;
					if(millis!=0){
						if(lvEntry.Comment==null)
							lvEntry.Comment = "";
						
						lvEntry.Comment += "TT: " + Tools.timeSpanToString(millis, true);
					}
				}
				lastEntry = entry;
				
				list.add(lvEntry);
			}
			
			Collections.reverse(list);
			return list;
		}

		private void dbgDebugLogOutput(){
			// Logs every key and block of the three aggregate tables at verbose level.
			LOG.vv(TAG, "Aggregated entries:");
			Enumeration<Integer> en = DataPerDay_Foreground.keys();
			Integer key;
			while(en.hasMoreElements()){
				key = en.nextElement();
				LOG.vv(TAG, "  key="+key+", val="+String.valueOf(DataPerDay_Foreground.get(key)));
			}
			
			en = DataPerDay_Background.keys();
			while(en.hasMoreElements()){
				key = en.nextElement();
				LOG.vv(TAG, "  key="+key+", val="+String.valueOf(DataPerDay_Background.get(key)));
			}
			
			en = DataPerMonth.keys();
			while(en.hasMoreElements()){
				key = en.nextElement();
				LOG.vv(TAG, "  key="+key+", val="+String.valueOf(DataPerMonth.get(key)));
			}
		}
		
		public List<ViewAppTrace_ListElement> toAggregatedListView(int _startday) {
			// Builds four elements: today, yesterday, current period and last period. Each starts
			// from the matching aggregate blocks and then adds the live entries, so bytes already
			// moved into the tables and bytes still held in entries are both counted. Four helper
			// elements split today's and yesterday's bytes into foreground and background and are
			// used only to compute the foreground ratios.
			final ArrayList<ViewAppTrace_ListElement> list = new ArrayList<ViewAppTrace_ListElement>();
			
			final ViewAppTrace_ListElement lvEntry_cday = new ViewAppTrace_ListElement();
			lvEntry_cday.Timespan = ViewAppTrace_ListElement.TimeSpan.TODAY;

			final ViewAppTrace_ListElement lvEntry_lday = new ViewAppTrace_ListElement();
			lvEntry_lday.Timespan = ViewAppTrace_ListElement.TimeSpan.YESTERDAY;

			final ViewAppTrace_ListElement lvEntry_cmonth = new ViewAppTrace_ListElement();
			lvEntry_cmonth.Timespan = ViewAppTrace_ListElement.TimeSpan.CURRENTMONTH;

			final ViewAppTrace_ListElement lvEntry_lmonth = new ViewAppTrace_ListElement();
			lvEntry_lmonth.Timespan = ViewAppTrace_ListElement.TimeSpan.LASTMONTH;
			
			final ViewAppTrace_ListElement lvEntry_foregroundday = new ViewAppTrace_ListElement();
			final ViewAppTrace_ListElement lvEntry_backgroundday = new ViewAppTrace_ListElement();
			final ViewAppTrace_ListElement lvEntry_foregroundyesterday = new ViewAppTrace_ListElement();
			final ViewAppTrace_ListElement lvEntry_backgroundyesterday = new ViewAppTrace_ListElement();

			GregorianCalendar calNow = new GregorianCalendar();
			GregorianCalendar calRelevant = new GregorianCalendar();
			Integer key_cday, key_lday;
			Integer key_cmonth, key_lmonth;
			
			key_cday = getKeyDay(calRelevant);
			if( DataPerDay_Foreground.containsKey(key_cday) ){
				lvEntry_cday.addBytes( DataPerDay_Foreground.get(key_cday) );
				lvEntry_foregroundday.addBytes( DataPerDay_Foreground.get(key_cday) );
			}
			if( DataPerDay_Background.containsKey(key_cday) ){
				lvEntry_cday.addBytes( DataPerDay_Background.get(key_cday) );
				lvEntry_backgroundday.addBytes( DataPerDay_Background.get(key_cday) );
			}
			
			// Yesterday is taken as exactly 24 hours before now, and its key comes from that
			// instant.
			calRelevant.setTimeInMillis(calRelevant.getTimeInMillis() - 24 * 60 * 60 * 1000);
			key_lday = getKeyDay(calRelevant);
			if( DataPerDay_Foreground.containsKey(key_lday) ){
				lvEntry_lday.addBytes( DataPerDay_Foreground.get(key_lday) );
				lvEntry_foregroundyesterday.addBytes( DataPerDay_Foreground.get(key_lday) );
			}
			if( DataPerDay_Background.containsKey(key_lday) ){
				lvEntry_lday.addBytes( DataPerDay_Background.get(key_lday) );
				lvEntry_backgroundyesterday.addBytes( DataPerDay_Background.get(key_lday) );
			}

			//If the current day is smaller than the start day, adjust current month to reflect the previous month
			if ((calNow.get(Calendar.DATE) < _startday)) {
				calNow.add(Calendar.MONTH, -1);
			}
			// cY and cM are read after the shift, so the last period is the month before the
			// current period: with _startday 15 on day 10 of month index 4, the current key uses
			// month 3 and the last key month 2.
			int cY = calNow.get(Calendar.YEAR);
			int cM = calNow.get(Calendar.MONTH);
			key_cmonth = getKeyMonth(calNow);
			if( DataPerMonth.containsKey(key_cmonth) ){
				lvEntry_cmonth.addBytes( DataPerMonth.get(key_cmonth) );
			}
			// Manual wrap: month index 0 minus one becomes 11 of the previous year.
			if(--cM<0){cM=11;cY--;}
			key_lmonth = getKeyMonth(new GregorianCalendar(cY, cM, 1));
			if( DataPerMonth.containsKey(key_lmonth) ){
				lvEntry_lmonth.addBytes( DataPerMonth.get(key_lmonth) );
			}
			
			// Each entry's relevant date gives its day key and, after the same start-day shift,
			// its month key; the day and month checks are independent, so an entry of today also
			// counts toward the current period.
			for(int i=Entries.size()-1; i>=0; i--){
				final AppTraceEntry entry = Entries.get(i);
				final long deltaRx = entry.getDeltaRxBytes();
				final long deltaTx = entry.getDeltaTxBytes();
				
				// calRelevant is reused across iterations and changed by the month shift below;
				// getRelevantDate is called again before each use.
				calRelevant = entry.getRelevantDate(calRelevant);
				int keyDay = getKeyDay(calRelevant);
				
				//If the current day is smaller than the start day, adjust current month to reflect the previous month
				if ((calRelevant.get(Calendar.DATE) < _startday)) {
					calRelevant.add(Calendar.MONTH, -1);
				}
				int keyMonth = getKeyMonth(calRelevant);
				
				if(keyDay == key_cday){
					lvEntry_cday.addBytes(deltaRx, deltaTx, entry.isMobile);
					if(entry.displayOn)
						lvEntry_foregroundday.addBytes(deltaRx, deltaTx, entry.isMobile);
					else
						lvEntry_backgroundday.addBytes(deltaRx, deltaTx, entry.isMobile);
				}else if(keyDay == key_lday){
					lvEntry_lday.addBytes(deltaRx, deltaTx, entry.isMobile);
					if(entry.displayOn)
						lvEntry_foregroundyesterday.addBytes(deltaRx, deltaTx, entry.isMobile);
					else
						lvEntry_backgroundyesterday.addBytes(deltaRx, deltaTx, entry.isMobile);
				}
				
				if(keyMonth == key_cmonth){
					lvEntry_cmonth.addBytes(deltaRx, deltaTx, entry.isMobile);
				}else if(keyMonth == key_lmonth){
					lvEntry_lmonth.addBytes(deltaRx, deltaTx, entry.isMobile);
				}
			}

			list.add(lvEntry_cday);
			list.add(lvEntry_lday);
			list.add(lvEntry_cmonth);
			list.add(lvEntry_lmonth);
			
			// Ratios are whole percentages, truncated: 300 foreground wifi bytes out of 1,200 give
			// 25, and -1 marks a day with no wifi bytes, which also avoids dividing by zero.
			double wifi_day = lvEntry_cday.getTotalBytesWifi_d();
			double mobile_day = lvEntry_cday.getTotalBytesMobile_d();
			
			//Update foreground ratio
			if(wifi_day>0)
				lvEntry_cday.setRatioForegroundWifi((int)(lvEntry_foregroundday.getTotalBytesWifi_d()/wifi_day*100.0));
			else
				lvEntry_cday.setRatioForegroundWifi(-1);
			
			if(mobile_day>0)
				lvEntry_cday.setRatioForegroundMobile((int)(lvEntry_foregroundday.getTotalBytesMobile_d()/mobile_day*100.0));
			else
				lvEntry_cday.setRatioForegroundMobile(-1);
			
			// The same computation for yesterday, using the helper elements filled for key_lday.
			wifi_day = lvEntry_lday.getTotalBytesWifi_d();
			mobile_day = lvEntry_lday.getTotalBytesMobile_d();
			
			if(wifi_day>0)
				lvEntry_lday.setRatioForegroundWifi((int)(lvEntry_foregroundyesterday.getTotalBytesWifi_d()/wifi_day*100.0));
			else
				lvEntry_lday.setRatioForegroundWifi(-1);
			
			if(mobile_day>0)
				lvEntry_lday.setRatioForegroundMobile((int)(lvEntry_foregroundyesterday.getTotalBytesMobile_d()/mobile_day*100.0));
			else
				lvEntry_lday.setRatioForegroundMobile(-1);
			
			return list;
		}
	
	
	public Traffic_Entry getTraffic(Calendar _day) {
		// Sums both day tables for the key of _day, then adds every live entry whose start has the
		// same day of month as _day. Only Calendar.DATE is compared, the entry's start rather than
		// its relevant date is used, and the entry's count fields are added as they are.
		final Traffic_Entry entry = new Traffic_Entry();
		final Integer key = getKeyDay(_day);
		
		if( DataPerDay_Foreground.containsKey(key) ){
			final DataBlock block = DataPerDay_Foreground.get(key);
			entry.mobileRxBytes += block.RxBytesMobile;
			entry.mobileTxBytes += block.TxBytesMobile;
			entry.wifiRxBytes += block.RxBytesWifi;
			entry.wifiTxBytes += block.TxBytesWifi;
		}

		if( DataPerDay_Background.containsKey(key) ){
			final DataBlock block = DataPerDay_Background.get(key);
			entry.mobileRxBytes += block.RxBytesMobile;
			entry.mobileTxBytes += block.TxBytesMobile;
			entry.wifiRxBytes += block.RxBytesWifi;
			entry.wifiTxBytes += block.TxBytesWifi;
		}
		
		final Calendar temp = new GregorianCalendar();
		for(int i=Entries.size()-1; i>=0; i--){
			final AppTraceEntry appentry = Entries.get(i);
			temp.setTimeInMillis(appentry.start);
			final boolean sameday = (temp.get(Calendar.DATE) == _day.get(Calendar.DATE));
			if(sameday && appentry.isMobile){
				entry.mobileRxBytes += appentry.countRxBytes;
				entry.mobileTxBytes += appentry.countTxBytes;
			}else if(sameday){
				entry.wifiRxBytes += appentry.countRxBytes;
				entry.wifiTxBytes += appentry.countTxBytes;
			}
		}
		return entry;
	}
	
	public AppTraffic_Entry getAppTraffic(Calendar _day) {
		// Works like getTraffic but reports rx and tx together as one total per network.
		final AppTraffic_Entry entry = new AppTraffic_Entry();
		final Integer key = getKeyDay(_day);
		DataBlock block;

		if( DataPerDay_Foreground.containsKey(key) ){
			block = DataPerDay_Foreground.get(key);
			entry.mobileTotalBytes += block.RxBytesMobile + block.TxBytesMobile;
			entry.wifiTotalBytes += block.RxBytesWifi + block.TxBytesWifi;
		}
		if( DataPerDay_Background.containsKey(key) ){
			block = DataPerDay_Background.get(key);
			entry.mobileTotalBytes += block.RxBytesMobile + block.TxBytesMobile;
			entry.wifiTotalBytes += block.RxBytesWifi + block.TxBytesWifi;
		}
		
		final Calendar temp = new GregorianCalendar();
		for(int i=Entries.size()-1; i>=0; i--){
			final AppTraceEntry appentry = Entries.get(i);
			temp.setTimeInMillis(appentry.start);
			final boolean sameday = (temp.get(Calendar.DATE) == _day.get(Calendar.DATE));
			if(sameday && appentry.isMobile){
				entry.mobileTotalBytes += appentry.countRxBytes + appentry.countTxBytes;
			}else if(sameday){
				entry.wifiTotalBytes += appentry.countRxBytes + appentry.countTxBytes;
			}
		}
		return entry;
	}
	
	
	public String dbgGetLast() {
		// Returns null when there are no entries or when the last entry did consume data;
		// otherwise a short text with the network and byte counts.
		String dump = "";
		if (Entries == null || Entries.size() == 0) {
			dump = null;
		} else {
			final AppTraceEntry lastEntry = Entries.get(Entries.size() - 1);
			if (lastEntry.isMobile) {
				dump += "|Mobile";
			} else {
				dump += "|Wifi";
			}
			if (lastEntry.didConsumeData() != true) {
				dump += "|Rx:" + lastEntry.countRxBytes + "[Bytes]";
				dump += "|Tx:" + lastEntry.countTxBytes + "[Bytes]";
			} else {
				dump = null;
			}
		}
		return dump;
	}	
	

	public AppTraceSummary getSummary(int _startday, final Context _ctxt, boolean _bAppendAggreatedTimePeriods) {
		// Summary for the current monthly period: entries for which isInCurrentMonthlyPeriod
		// holds, plus the monthly block for the start-day-shifted month. When requested, the
		// four-element list from toAggregatedListView is attached. getAppDisplayInfo is called
		// each time.
		final AppDisplayInfo appDispInfo = getAppDisplayInfo(_ctxt);
		AppTraceSummary sum;
		
		final Calendar calNow = new GregorianCalendar();
		final Calendar calRelevant = new GregorianCalendar();
		

		if(_bAppendAggreatedTimePeriods)
			sum = new AppTraceSummary(UID, isDebug, appDispInfo, toAggregatedListView(_startday));
		else
			sum = new AppTraceSummary(UID, isDebug, appDispInfo);
		
		for (final Iterator<AppTraceEntry> it = Entries.iterator(); it.hasNext();) {
			final AppTraceEntry entry = it.next();
			if(entry.isInCurrentMonthlyPeriod(_startday, calNow, calRelevant))
				sum.addBytes(entry);
		}

		Calendar calNow1 = new GregorianCalendar();
		// Same shift as elsewhere: before the start day the period belongs to the previous month,
		// so _startday 20 on day 5 reads the previous month's block.
		if ((calNow1.get(Calendar.DATE) < _startday)) {
			calNow1.add(Calendar.MONTH, -1);
		}
		Integer keyCurrentMonth = getKeyMonth(calNow1);

		if( DataPerMonth.containsKey(keyCurrentMonth) )
			sum.addBytes( DataPerMonth.get(keyCurrentMonth) );
		return sum;
	}

	public AppTraceSummary getSummaryWeek(int _startday, final Context _ctxt, boolean _bAppendAggreatedTimePeriods) {
		// Weekly summary: _startday is used here as a Calendar.DAY_OF_WEEK value, 1 for Sunday to
		// 7 for Saturday. Live entries are chosen by isInCurrentWeeklyPeriod, and the daily blocks
		// of the days since the last start weekday are added on top.
		final AppDisplayInfo appDispInfo = getAppDisplayInfo(_ctxt);
		
		final Calendar calNow = new GregorianCalendar();
		final Calendar calRelevant = new GregorianCalendar();
		
		AppTraceSummary sum;

		if(_bAppendAggreatedTimePeriods)
			sum = new AppTraceSummary(UID, isDebug, appDispInfo, toAggregatedListView(_startday));
		else
			sum = new AppTraceSummary(UID, isDebug, appDispInfo);
		
		for (final Iterator<AppTraceEntry> it = Entries.iterator(); it.hasNext();) {
			final AppTraceEntry entry = it.next();
			if(entry.isInCurrentWeeklyPeriod(_startday, calNow, calRelevant))
				sum.addBytes(entry);
		}
		
		Calendar calNow1 = new GregorianCalendar();
		int setback;
		// setback is the number of days back to the most recent start weekday: weekday 3 with
		// _startday 5 gives 7 - 5 + 3 = 5, weekday 6 with _startday 2 gives 4, and a weekday equal
		// to _startday gives 0.
		if(calNow1.get(Calendar.DAY_OF_WEEK) < _startday){
			setback = 7 - _startday + calNow1.get(Calendar.DAY_OF_WEEK);
		}else{
			setback = calNow1.get(Calendar.DAY_OF_WEEK) - _startday;
		}

		Calendar calRelevant1 = new GregorianCalendar();
		calRelevant1.add(Calendar.DAY_OF_YEAR, -setback);

		// calRelevant1 was created after calNow1, so once it is moved back to the current day it
		// is no longer before calNow1; the walk adds the blocks of the setback previous days, and
		// with setback 0 none at all.
		while (calRelevant1.before(calNow1)){
			Integer keyDay = getKeyDay(calRelevant1);
			if( DataPerDay_Foreground.containsKey(keyDay) )
					sum.addBytes( DataPerDay_Foreground.get(keyDay) );
			if( DataPerDay_Background.containsKey(keyDay) )
				sum.addBytes( DataPerDay_Background.get(keyDay) );
			calRelevant1.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		return sum;
	}

	public AppTraceSummary getSummaryDay(int _startday, final Context _ctxt, boolean _bAppendAggreatedTimePeriods) {
		// Daily summary: live entries whose relevant date has today's day key, plus today's
		// foreground and background blocks; _startday only affects the attached aggregated list.
		final AppDisplayInfo appDispInfo = getAppDisplayInfo(_ctxt);
		final GregorianCalendar calendar = new GregorianCalendar();
		final AppTraceSummary sum = new AppTraceSummary(UID, isDebug, appDispInfo);
		
		AppTraceSummary result;
		if(_bAppendAggreatedTimePeriods)
			result = new AppTraceSummary(UID, isDebug, appDispInfo, toAggregatedListView(_startday));
		else
			result = new AppTraceSummary(UID, isDebug, appDispInfo);
		
		GregorianCalendar calNow = new GregorianCalendar();
		int key_cday = getKeyDay(calNow);
		for (final Iterator<AppTraceEntry> it = Entries.iterator(); it.hasNext();) {
			final AppTraceEntry entry = it.next();
			if(key_cday == getKeyDay(entry.getRelevantDate(calendar)))
				result.addBytes(entry);
		}
		
		Integer keyCurrentDay = key_cday;
		if( DataPerDay_Foreground.containsKey(keyCurrentDay) )
				result.addBytes( DataPerDay_Foreground.get(keyCurrentDay) );
		if( DataPerDay_Background.containsKey(keyCurrentDay) )
			result.addBytes( DataPerDay_Background.get(keyCurrentDay) );
		return result;
	}
	
	
	private static int getKeyDay(Calendar _cal){
		// Packs a date into one int as yearOffset * 10000 + monthIndex * 100 + day, with
		// monthIndex 0 to 11, so month index 1 and day 3 add 103 to the year part. Since month and
		// day parts stay below 100, numeric order matches date order, which the <= checks in
		// clearAggregatedData rely on.
		return (getKeyYear(_cal)*10000) + _cal.get(Calendar.MONTH)*100 + _cal.get(Calendar.DATE);
	}
	
	private static int getKeyMonth(Calendar _cal){
		// yearOffset * 100 + monthIndex; month index 11 is followed by index 0 of the next year
		// offset, which is 89 higher, so numeric order still follows month order.
		return (getKeyYear(_cal)*100) + _cal.get(Calendar.MONTH);
	}
	
	private static int getKeyYear(Calendar _cal){
		// Years are counted from 1900, and any year before 1900 maps to 0.
		int iYear = _cal.get(Calendar.YEAR);
		if(iYear < 1900)
			iYear = 0;
		else
			iYear -= 1900;
		
		return iYear;
	}
	
	//Clears aggregated data that are out of the keeping period (8 days for daily data, 6 maximal months for monthly data)
	private void clearAggregatedData(int _startday){
		// Both cutoffs are measured from now minus _startday days: with _startday 1 the daily
		// cutoff lies 9 days back and the monthly one 187 days back. Keys equal to a cutoff are
		// removed as well.
		long currentTime = new Date().getTime();
		currentTime -=  _startday * MSEC_PER_DAY;

		Calendar calDay = new GregorianCalendar();
		Calendar calMonth = new GregorianCalendar();
		calDay.setTime(new Date(currentTime - 8 * MSEC_PER_DAY));
		calMonth.setTime(new Date(currentTime - 6 * MSEC_PER_MONTH_MAX));
		int thrldDay = AppTrace.getKeyDay(calDay);
		int thrldMonth = AppTrace.getKeyMonth(calMonth);
		
		Enumeration<Integer> i;
		Integer key;
		i = DataPerDay_Foreground.keys();
		while(i.hasMoreElements()){
			key = i.nextElement();
			if(key <= thrldDay)
				DataPerDay_Foreground.remove(key);
		}
		
		i = DataPerDay_Background.keys();
		while(i.hasMoreElements()){
			key = i.nextElement();
			if(key <= thrldDay)
				DataPerDay_Background.remove(key);
		}
		
		i = DataPerMonth.keys();
		while(i.hasMoreElements()){
			key = i.nextElement();
			if(key <= thrldMonth)
				DataPerMonth.remove(key);
		}
	}
	
	/**
	 * Moves one entry into the aggregates and drops it from the list. An entry that consumed data
	 * adds its delta bytes to the day block chosen by displayOn and to the month block, creating
	 * either block when absent; an entry without data is removed without touching the tables. An
	 * index outside the list does nothing, and the removal has its own try, so it still happens if
	 * aggregation throws.
	 */
	private void removeEntry(int _idx, int _startday){
		long diffRx = 0, diffTx = 0; 
		GregorianCalendar calRel = new GregorianCalendar();
		
		if(_idx>=0 && _idx<Entries.size()){
			try{
				final AppTraceEntry entry = Entries.get(_idx);
				if(entry.didConsumeData()){
					calRel = entry.getRelevantDate(calRel);
					// keyDay is taken before calRel is handed to the start-day form of
					// getRelevantDate, so the day key comes from the first call's result.
					final Integer keyDay = getKeyDay(calRel);
					final Integer keyMonth = getKeyMonth(entry.getRelevantDate(_startday, calRel));
					final boolean displayOn = entry.displayOn;
					final DataBlock dbDay;

					if(displayOn && DataPerDay_Foreground.containsKey(keyDay)){
						dbDay = DataPerDay_Foreground.get(keyDay);
					}else if(!displayOn && DataPerDay_Background.containsKey(keyDay)){
						dbDay = DataPerDay_Background.get(keyDay);
					}else{
						dbDay = new DataBlock();
					}
					
					final DataBlock dbMonth;
					if( DataPerMonth.containsKey(keyMonth) ){
						dbMonth = DataPerMonth.get(keyMonth);
					}else{
						dbMonth = new DataBlock();
					}

					// Cleansed and regular entries alike add their bytes to the aggregates, as
					// the report counts both; the internal traces are never cleansed.
					diffRx = entry.getDeltaRxBytes();
					diffTx = entry.getDeltaTxBytes();
					dbDay.addBytes(diffRx, diffTx, entry.isMobile);
					dbMonth.addBytes(diffRx, diffTx, entry.isMobile);
					
					// The block is put back even when it came from the table; for a newly created
					// block this is what stores it.
					if(displayOn)
						DataPerDay_Foreground.put(keyDay, dbDay);
					else
						DataPerDay_Background.put(keyDay, dbDay);
					DataPerMonth.put(keyMonth, dbMonth);
							
				}
			}catch(Exception e){
				LOG.stackTrace(TAG, e,
						"TraceEntries.removeEntry - aggregate data");
			}
			try {
				Entries.remove(_idx);
			} catch (Exception e) {
				LOG.stackTrace(TAG, e,
						"TraceEntries.removeEntry");
			}
		}
	}
	

	/**
	 * Appends to _sb a record of every entry that is cleansed or whose relevant date is before
	 * today's local midnight, grouped per day and per hour, and moves those entries into the
	 * aggregates through removeEntry. Per day the output is day{yyyyMMdd}rxtx{...}uc{...}, all
	 * inside one trace{...} that ends with the run time and the entry counts before and after.
	 * Nothing is appended unless some hour has nonzero values.
	 */
	public void toServerDataString(final StringBuilder _sb, int _startday, PackageManager _pckMgr) {		
		final long lStart = System.nanoTime();
		final GregorianCalendar calNow = new GregorianCalendar();
		final GregorianCalendar tmpcal = new GregorianCalendar();
		// Today's local midnight; entries before it, or cleansed ones, are the ones reported.
		final long 		ltThreshold = new GregorianCalendar(	calNow.get(Calendar.YEAR),
																calNow.get(Calendar.MONTH),
																calNow.get(Calendar.DATE),
																0,
																0
															).getTimeInMillis();
		
		boolean			bAppEntryStarted = false, bDayEntryStarted;
		long 			ltEntry, ltCurrentStart, ltCurrentStop;
		GregorianCalendar calCurrentStart;
		
		AppTraceEntry entry;
		
		//Usage times (in seconds) at the usage time indices, transfer counters at the transfer counter indices
		final long 		dbUsage[] = new long[IDX_LAST_UC];
		final long 		dbRxBytes[] = new long[IDX_LAST];
		final long 		dbTxBytes[] = new long[IDX_LAST];
		
		// Per-slot flag bytes returned by Tools.writeString and written beside each slot in the
		// hour headers.
		final byte 		dbFlag[] = new byte[IDX_LAST], dbFlag_uc[] = new byte[IDX_LAST_UC];
		final Formatter	formatter[] = new Formatter[IDX_LAST], formatter_uc[] = new Formatter[IDX_LAST_UC];
		StringBuilder _sb_ucmessage = new StringBuilder();
		
		Formatter fmHeader;
		Formatter fmHeader_uc;
		
		byte			hour, used, used_uc;
		int 			iIteration;
		// Entry count before reporting, written later as M{...}.
		int iCountEntriesBeforeWrapUp = Entries==null?0: Entries.size();
		// Kept so the end of the method can tell whether the newest entry was removed.
		final AppTraceEntry lastEntry = getLastEntry();

		pckloop:
		for(iIteration=1; true; iIteration++){
			
			//Just to be sure we don't get stuck in a loop
			if(iIteration>100){
				// The search below finds only entries still in the list; if a pass removes none of
				// the matching ones, the same day is found again, and this cap ends the loop after
				// 100 passes.
				LOG.ee(TAG, "toServerDataString: forced loop exit");
				break pckloop;
			}
			
			//get the next interval anchored on a whole day
			calCurrentStart = null;
			// The first qualifying entry in list order chooses the day to report; later passes
			// reach the next day once this day's entries are gone.
			for(final AppTraceEntry tmpEntry : Entries){
				if( tmpEntry.isCleansed() || tmpEntry.getRelevantDate(tmpcal).getTimeInMillis() < ltThreshold){
					calCurrentStart = (GregorianCalendar) tmpcal.clone();
					break;
				}
			}

			//If there are no more intervals stop here
			if(calCurrentStart==null){
				break pckloop;
			}

			
			bDayEntryStarted = false;
			// Truncated to that day's midnight; ltCurrentStop lies 24 hours later, so the window
			// is that day measured in milliseconds.
			calCurrentStart = new GregorianCalendar(	calCurrentStart.get(Calendar.YEAR),
														calCurrentStart.get(Calendar.MONTH),
														calCurrentStart.get(Calendar.DATE)
													);
			
			ltCurrentStop = calCurrentStart.getTimeInMillis() + MSEC_PER_DAY;
			
			// Hours run from 23 down to 0, and each pass takes every remaining entry between the
			// hour's start and the day's end, so each entry is claimed by its own hour: an entry
			// at 14:35 is not matched for hours 23 to 15, is matched and removed at hour 14, and
			// is gone for 13 to 0. hour is a byte, so the loop ends when it drops to -1.
			for(hour = 23; hour>=0; hour--){
				
				for(int i=0; i<dbRxBytes.length; i++){
					dbRxBytes[i] = 0;
					dbTxBytes[i] = 0;
					dbFlag[i] = 0;
				}
				for(int i=0; i<dbUsage.length; i++){
					dbUsage[i] = 0;
					dbFlag_uc[i] = 0;
				}

				calCurrentStart.set(Calendar.HOUR_OF_DAY, hour);
				ltCurrentStart = calCurrentStart.getTimeInMillis();

				// An hour whose start is not before the day's end is skipped.
				if(ltCurrentStart < ltCurrentStop){
					// Walking from the end keeps the remaining indices valid, because removeEntry
					// takes out only the element at i.
					for(int i=Entries.size()-1; i>=0; i--){
						entry = Entries.get(i);
						ltEntry = entry.getRelevantDate(tmpcal).getTimeInMillis();
						if(ltEntry >= ltCurrentStart && ltEntry < ltCurrentStop && ( entry.isCleansed() || ltEntry < ltThreshold ) ){							
							if(entry.isMobile){
								if(entry.getDisplay()){
								
									// Delta bytes go to slots 0 to 3 by network and display state,
									// dropped bytes to slots 4 to 7, and usage time and transfer
									// counts to the matching slots of dbUsage.
									dbRxBytes[IDX_MOBILE_DISPLAY_ON] += entry.getDeltaRxBytes();
									dbTxBytes[IDX_MOBILE_DISPLAY_ON] += entry.getDeltaTxBytes();
									dbUsage[IDX_USAGE_TIME_MOBILE_DISPLAY_ON] += entry.usagetime;
									dbUsage[IDX_TRANSFER_COUNTER_MOBILE_DISPLAY_ON] += entry.transferCounter;

									dbRxBytes[IDX_DROPPED_MOBILE_DISPLAY_ON] += entry.getDroppedRxBytes();
									dbTxBytes[IDX_DROPPED_MOBILE_DISPLAY_ON] += entry.getDroppedTxBytes();
								}
								else{
									dbRxBytes[IDX_MOBILE_DISPLAY_OFF] += entry.getDeltaRxBytes();
									dbTxBytes[IDX_MOBILE_DISPLAY_OFF] += entry.getDeltaTxBytes();
									dbUsage[IDX_USAGE_TIME_MOBILE_DISPLAY_OFF] += entry.usagetime;
									dbUsage[IDX_TRANSFER_COUNTER_MOBILE_DISPLAY_OFF] += entry.transferCounter;
									
									dbRxBytes[IDX_DROPPED_MOBILE_DISPLAY_OFF] += entry.getDroppedRxBytes();
									dbTxBytes[IDX_DROPPED_MOBILE_DISPLAY_OFF] += entry.getDroppedTxBytes();
								}
							} else {
								if(entry.getDisplay()){
									dbRxBytes[IDX_WIFI_DISPLAY_ON] += entry.getDeltaRxBytes();
									dbTxBytes[IDX_WIFI_DISPLAY_ON] += entry.getDeltaTxBytes();										
									dbUsage[IDX_USAGE_TIME_WIFI_DISPLAY_ON] += entry.usagetime;
									dbUsage[IDX_TRANSFER_COUNTER_WIFI_DISPLAY_ON] += entry.transferCounter;
									
									dbRxBytes[IDX_DROPPED_WIFI_DISPLAY_ON] += entry.getDroppedRxBytes();
									dbTxBytes[IDX_DROPPED_WIFI_DISPLAY_ON] += entry.getDroppedTxBytes();
								}
								else{
									dbRxBytes[IDX_WIFI_DISPLAY_OFF] += entry.getDeltaRxBytes();
									dbTxBytes[IDX_WIFI_DISPLAY_OFF] += entry.getDeltaTxBytes();
										
									dbUsage[IDX_USAGE_TIME_WIFI_DISPLAY_OFF] += entry.usagetime;
									dbUsage[IDX_TRANSFER_COUNTER_WIFI_DISPLAY_OFF] += entry.transferCounter;
									
									dbRxBytes[IDX_DROPPED_WIFI_DISPLAY_OFF] += entry.getDroppedRxBytes();
									dbTxBytes[IDX_DROPPED_WIFI_DISPLAY_OFF] += entry.getDroppedTxBytes();
								}
							}
							removeEntry(i, _startday);
						}
					}					
					
					//If there are bytes transferred write out a consolidated message entry
					used = 0;
					// A slot is written only when its rx or tx sum is nonzero, and used counts
					// those slots for the hour header.
					for(int i=0; i<dbRxBytes.length; i++){
						if(dbRxBytes[i] !=0 || dbTxBytes[i] !=0){
							formatter[i] = new Formatter();
							dbFlag[i] = Tools.writeString(formatter[i], dbRxBytes[i], dbFlag[i]);
							dbFlag[i] = Tools.writeString(formatter[i], dbTxBytes[i], dbFlag[i]);
							used++;
						}
					}
					
					// Usage time goes from milliseconds to whole seconds by truncation, e.g. 2,999
					// ms becomes 2; the transfer counter slots 4 to 7 stay plain counts.
					dbUsage[IDX_USAGE_TIME_WIFI_DISPLAY_ON] /= 1000;
					dbUsage[IDX_USAGE_TIME_WIFI_DISPLAY_OFF] /= 1000;
					dbUsage[IDX_USAGE_TIME_MOBILE_DISPLAY_ON] /= 1000;
					dbUsage[IDX_USAGE_TIME_MOBILE_DISPLAY_OFF] /= 1000;
					
					used_uc = 0;
					for(int i=0; i<dbUsage.length; i++){
						if(dbUsage[i] !=0){
							formatter_uc[i] = new Formatter();
							dbFlag_uc[i] = Tools.writeString(formatter_uc[i], dbUsage[i], dbFlag_uc[i]);
							used_uc++;
						}
					}
						
					// An hour with no nonzero slot in either array adds nothing to the output.
					if(used > 0 || used_uc > 0){
						if(bAppEntryStarted==false){
							bAppEntryStarted = true;
							// The trace header is written once, at the first hour with output, so
							// a trace without reportable data adds nothing to _sb.
							_sb.append("trace{name{" + ApplicationName + "}pck{" + PackageName + "}uid{" + UID + "}");
							
							// For UIDs above 9 the platform's name for the UID is added as
							// uidN{...} when it differs from PackageName, with a null name written
							// as the text null.
							if(UID>9){
								String sNameForUid = _pckMgr.getNameForUid(UID);
								if (sNameForUid == null)
									sNameForUid = "null";
								if(PackageName.equals(sNameForUid)==false)
									_sb.append("uidN{" + sNameForUid + "}");
							}
						}
						
						if(bDayEntryStarted == false){
							//Open a whole day entry
							bDayEntryStarted = true;
							// Day header and the start of the usage part; the usage part collects
							// in _sb_ucmessage and is appended after the day's rxtx part is
							// closed.
							_sb.append("day{"+DF_YYYYMMDD.format(calCurrentStart.getTime())+"}rxtx{");
							_sb_ucmessage.append("uc{");
						}
						
						if(used > 0){
							fmHeader = new Formatter(_sb);
							// Hour record: two hex digits for the hour and two for the slot count,
							// then per slot its two-digit index, a one-digit flag and the values
							// from Tools.writeString; hour 14 with 2 slots starts with 0e02.
							fmHeader.format("%02x", hour);
							fmHeader.format("%02x", used);
							
							for(int i=0; i<dbFlag.length; i++){
								if(dbFlag[i] != 0){
									fmHeader.format("%02x", (byte)i);
									fmHeader.format("%01x", dbFlag[i]);
									fmHeader.flush();
									// The slot's payload follows its index and flag directly in
									// _sb.
									_sb.append(formatter[i].toString());
									formatter[i].close();
								}
							}
							fmHeader.close();
						}
						
						if(used_uc > 0){
							fmHeader_uc = new Formatter(_sb_ucmessage);
							fmHeader_uc.format("%02x", hour);
							fmHeader_uc.format("%02x", used_uc);
							
							for(int i=0; i<dbFlag_uc.length; i++){
								if(dbFlag_uc[i] != 0){
									// The usage header packs slot index and flag into one byte,
									// the index shifted left by two: slot 5 with flag 2 gives
									// 0x16, written as 16.
									fmHeader_uc.format("%02x", (byte)((i<<2)|dbFlag_uc[i]) );
									fmHeader_uc.flush();
									_sb_ucmessage.append(formatter_uc[i].toString());
									formatter_uc[i].close();
								}
							}
							fmHeader_uc.close();
						}
					}
				}
			}
			
			// Closes rxtx and uc for this day, places the uc part after rxtx, and starts a fresh
			// builder for the next day.
			if(bDayEntryStarted){
				_sb.append("}");
				_sb_ucmessage.append("}");
				_sb.append(_sb_ucmessage);
				_sb_ucmessage = new StringBuilder();
			}
		}

		// Aggregates are pruned only after this run's entries have been added to them.
		clearAggregatedData(_startday);
		
		// Moves anything that still qualifies, for example entries left when the pass cap ended
		// the loop, into the aggregates without reporting it.
		for(int i=Entries.size()-1; i>=0; i--){
			entry = Entries.get(i);
			if(entry.isCleansed() || entry.getRelevantDate(tmpcal).getTimeInMillis() < ltThreshold){
				removeEntry(i, _startday);
				LOG.ee(TAG, "This should never occur: clean up entries: delete all entries older than today");
			}
		}

		if(bAppEntryStarted){
			// Run time in milliseconds from nanoTime, then the entry counts before and after; the
			// final brace closes trace{.
			_sb.append("dl{"+(int)((System.nanoTime() - lStart) / 1000000)+"}");
			_sb.append("M{"+iCountEntriesBeforeWrapUp+"}");
			_sb.append("N{"+Entries.size()+"}}");
		}

		// An empty entry continues the counters of the last one, so the next sample still gives a delta.
		if(lastEntry!=null && getLastEntry()!=lastEntry){
			// getLastEntry returns null on an empty list, so this also runs when every entry was
			// removed.
			Entries.add(new AppTraceEntry(lastEntry.stop, lastEntry.stopRxBytes, lastEntry.stopTxBytes, lastEntry.isMobile, lastEntry.displayOn));
		}
	}
	
	/**
	 * Writes the trace row, then one TraceAggregations row per block with its type code and key,
	 * then one TraceEntries row per live entry. Start counters are stored as stop minus count, and
	 * deserialize turns them back into counts: count 300 with stop 1,000 is stored as start 700
	 * and read back as 1,000 - 700 = 300.
	 */
	public void serialize(final DataHelper helper) {
		helper.insertTrace(UID, PackageName, ApplicationName, isDebug, isPackageNameValid, isApplicationNameValid);
		
		if(DataPerDay_Foreground != null){
			Enumeration<Integer> en = DataPerDay_Foreground.keys();
			Integer keyTimePeriod;
			while(en.hasMoreElements()){
				keyTimePeriod = en.nextElement();
				serializeDataBlock(helper, TIME_PERIOD_TYPE_DAY_FOREGROUND, keyTimePeriod,
					DataPerDay_Foreground.get(keyTimePeriod));
				}
		}
		
		if(DataPerDay_Background != null){
			Enumeration<Integer> en = DataPerDay_Background.keys();
				Integer keyTimePeriod;
			while(en.hasMoreElements()){
				keyTimePeriod = en.nextElement();
				serializeDataBlock(helper, TIME_PERIOD_TYPE_DAY_BACKGROUND, keyTimePeriod,
					DataPerDay_Background.get(keyTimePeriod));
				}
		}
		
		if(DataPerMonth != null){
			Enumeration<Integer> en = DataPerMonth.keys();
			Integer keyTimePeriod;
			while(en.hasMoreElements()){
				keyTimePeriod = en.nextElement();
				serializeDataBlock(helper, TIME_PERIOD_TYPE_MONTH, keyTimePeriod, DataPerMonth.get(keyTimePeriod));
			}					
		}
		
		for (final AppTraceEntry entry: Entries) {
			// Bind positions follow the insert statement held by DataHelper; UID, type and
			// transferCounter are bound as strings, and lastTransfer as the text true or false
			// that Boolean.parseBoolean reads back.
			helper.TraceEntriesInsertStmt.bindString(  1, Integer.toString(UID));
			helper.TraceEntriesInsertStmt.bindLong  (2, entry.start);
			helper.TraceEntriesInsertStmt.bindLong  (3, entry.stop);
			helper.TraceEntriesInsertStmt.bindLong  (4, entry.stopRxBytes - entry.countRxBytes);
			helper.TraceEntriesInsertStmt.bindLong  (5, entry.stopRxBytes);
			helper.TraceEntriesInsertStmt.bindLong  (6, entry.stopTxBytes - entry.countTxBytes);
			helper.TraceEntriesInsertStmt.bindLong  (7, entry.stopTxBytes);
			helper.TraceEntriesInsertStmt.bindString(  8, Integer.toString(entry.getType()));
			helper.TraceEntriesInsertStmt.bindLong  (9, entry.usagetime);
			helper.TraceEntriesInsertStmt.bindString(  10, Integer.toString(entry.transferCounter));
			helper.TraceEntriesInsertStmt.bindString(  11, Boolean.toString(entry.lastTransfer));
			helper.TraceEntriesInsertStmt.executeInsert();
		}
	}
			
	private void serializeDataBlock(final DataHelper helper, int _timePeriodType, int _timePeriodKey,
		DataBlock _block){
		// One aggregation row: UID, type code, date key and the four counters in the order mobile
		// rx, mobile tx, wifi rx, wifi tx.
		helper.TraceAggregationsInsertStmt.bindString(  1, Integer.toString(UID));
		helper.TraceAggregationsInsertStmt.bindLong  (2, _timePeriodType);
		helper.TraceAggregationsInsertStmt.bindLong  (3, _timePeriodKey);
		helper.TraceAggregationsInsertStmt.bindLong  (4, _block.RxBytesMobile);
		helper.TraceAggregationsInsertStmt.bindLong  (5, _block.TxBytesMobile);
		helper.TraceAggregationsInsertStmt.bindLong  (6, _block.RxBytesWifi);
		helper.TraceAggregationsInsertStmt.bindLong  (7, _block.TxBytesWifi);
		helper.TraceAggregationsInsertStmt.executeInsert();
	}

    protected int deserialize(final DataHelper helper, final int id) {
      // Sets UID from helper.getTraceEntries, then loads this UID's entry and aggregation rows,
      // appending to the current list and tables. Each query has its own try, so a failed entry
      // read still lets the aggregates load, and the UID is returned either way.
      long StartRxBytes = 0L, StopRxBytes = 0L, StartTxBytes = 0L, StopTxBytes = 0L, usageTime = 0L;
      int transferCounter = 0;
      boolean lasttransfer = false;
      UID = helper.getTraceEntries(this, id);
      final String selection = "uid = ?";
      final String[] selectionArgs = { new Integer(UID).toString() };
      // Column positions 0 to 9 used below follow this array's order.
      final String[] columns = { "start", "stop", "startrxbytes", "stoprxbytes", "starttxbytes", "stoptxbytes", "type", 
      "usagetime", "transfercounter", "lasttransfer"};
      try {
        final Cursor cursor = helper.dbQuery("TraceEntries", columns, selection, selectionArgs, null, null, null, null);
        if (cursor.moveToFirst()) {
          do {
              StartRxBytes = cursor.getLong(2);
              StopRxBytes = cursor.getLong(3);
              StartTxBytes = cursor.getLong(4);
              StopTxBytes = cursor.getLong(5);
              usageTime = cursor.getLong(7);
              transferCounter = cursor.getInt(8);
              lasttransfer = Boolean.parseBoolean(cursor.getString(9));
           
              final AppTraceEntry entry = new AppTraceEntry(cursor.getLong(0), 
            		cursor.getLong(1), 
            		StopRxBytes-StartRxBytes, 
            		StopRxBytes,
            		StopTxBytes-StartTxBytes, 
            		StopTxBytes, 
            		cursor.getInt(6),
            		usageTime,
            		transferCounter,	
            		lasttransfer
            		); 
              Entries.add(entry);
          } while (cursor.moveToNext());
        }
        cursor.close();
      } catch (Exception e) {
        LOG.stackTrace(TAG, e, "TraceEntries.deserialize failed on UID " + UID);
      }
      
      try {
    	  // All columns are requested, so values are read by position in the table's own column
    	  // order: 2 is the type, 3 the key and 4 to 7 the counters.
    	  final Cursor cursor = helper.dbQuery("TraceAggregations", null, selection, selectionArgs, null, null, null, null);
    	  if (cursor.moveToFirst()) {
    		  DataBlock block;
    		  int	timePeriodType;
    		  Integer timePeriodKey;
 			  do {
    		     timePeriodType=(int) cursor.getLong(2);
    		     timePeriodKey=(int) cursor.getLong(3);
    		     block = new DataBlock(cursor.getLong(4),
    				     			   cursor.getLong(5),
    				     			   cursor.getLong(6),
    				     			   cursor.getLong(7));
    		     
    		     // Type 3 and unknown codes match no case, so their rows are skipped.
    		     switch(timePeriodType){
    		     case TIME_PERIOD_TYPE_DAY_BACKGROUND:
    		    	 DataPerDay_Background.put(timePeriodKey, block);
    		    	 break;
    		     case TIME_PERIOD_TYPE_DAY_FOREGROUND:
    		    	 DataPerDay_Foreground.put(timePeriodKey, block);
    		    	 break;
    		     case TIME_PERIOD_TYPE_MONTH:
    		    	 DataPerMonth.put(timePeriodKey, block);
    		    	 break;
    		     }
 			  } while (cursor.moveToNext());
          }
    	  cursor.close();
      } catch (Exception e) {
    	  LOG.stackTrace(TAG, e, "TraceEntries.deserialize of data aggreations failed on UID " + UID);
      }
      
      return UID;
    }
    
	
	public void incStartTraffic(DataBlock _increment, int _startday){
		
		// Adds _increment to today's foreground day block and to the month block of the
		// start-day-shifted period, creating either block when absent. New blocks receive copies
		// of the four counters, so the stored block is never _increment itself, and the background
		// table is not touched.
		final Calendar calNow = new GregorianCalendar();
		final int key_cday = getKeyDay(calNow);
		final DataBlock current_traffic = DataPerDay_Foreground.get(key_cday);
		DataBlock block;
		if (current_traffic != null){
			current_traffic.RxBytesMobile += _increment.RxBytesMobile;
			current_traffic.TxBytesMobile += _increment.TxBytesMobile;
			current_traffic.RxBytesWifi += _increment.RxBytesWifi;
			current_traffic.TxBytesWifi += _increment.TxBytesWifi;
		}
		else{
			block = new DataBlock();
			block.RxBytesMobile = _increment.RxBytesMobile;
			block.TxBytesMobile = _increment.TxBytesMobile;
			block.RxBytesWifi = _increment.RxBytesWifi;
			block.TxBytesWifi = _increment.TxBytesWifi;
			DataPerDay_Foreground.put(key_cday, block);
		}
		
		
		// With _startday 1 this never shifts, since no day of the month is below 1.
		if ((calNow.get(Calendar.DATE) < _startday)) {
			calNow.add(Calendar.MONTH, -1);
		}
		final int key_cmonth = getKeyMonth(calNow);
		final DataBlock current_traffic1 = DataPerMonth.get(key_cmonth);
		if (current_traffic1 != null){
			current_traffic1.RxBytesMobile += _increment.RxBytesMobile;
			current_traffic1.TxBytesMobile += _increment.TxBytesMobile;
			current_traffic1.RxBytesWifi += _increment.RxBytesWifi;
			current_traffic1.TxBytesWifi += _increment.TxBytesWifi;
		}
		else{
			block = new DataBlock();
			block.RxBytesMobile = _increment.RxBytesMobile;
			block.TxBytesMobile = _increment.TxBytesMobile;
			block.RxBytesWifi = _increment.RxBytesWifi;
			block.TxBytesWifi = _increment.TxBytesWifi;
			DataPerMonth.put(key_cmonth, block);
		}
		
	}
	
	public DataBlock getStartTraffic()
	{
		// Returns today's foreground block from the table itself, so changes to it change the
		// trace; without one, a new empty block is returned and not stored.
		final int key_cday = getKeyDay(new GregorianCalendar());
		DataBlock block = null;
		if( this.DataPerDay_Foreground.containsKey(key_cday)){
			block = this.DataPerDay_Foreground.get(key_cday);
		}
		else
		{
			block = new DataBlock();
		}
		
		return block;
	}
	
}
