/*
 * Keeps one traffic history (AppTrace) per UID in a hashtable guarded by a ReentrantLock, with a
 * few small reserved UIDs for device-wide and tethering traffic. Each update reads the device byte
 * counters from TrafficStats or a proc-based counter, turns them into deltas against the last
 * reading, and feeds the total, per-app and tethering traces. It then checks the four traffic
 * limits, notifies listeners and backs up the deltas to shared preferences under "bck.*" keys.
 * Before display, server upload or a database copy, unknown UIDs are dropped and app entries are
 * cleansed against the total and merged. Every method ending in _locked takes the lock itself. The
 * backed-up deltas let deserialize_locked re-add traffic that arrived after the last database
 * copy.
 */
package com.tm.tracing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.tm.traffic2.AppDisplayInfo;
import com.tm.device.ToolsDeviceTrafficCounter;
import com.tm.device.TrafficCounter;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.monitoring.TMSAppProfile;
import com.tm.permission.PermissionModule;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.DataHelper;
import com.tm.util.IDBSerialization;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;
import com.tm.util.ToolsTraffic;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

public class Trace implements IDBSerialization {
	/**
	 * Key of the device-wide trace. The limit checks, cleansing and the uncategorized summary row
	 * all read this entry.
	 */
	static final int UID_TOTAL_TRAFFIC = 1;
	
	/**
	 * Reserved UIDs 2 to 8 mark internal traces or synthetic summary rows. None of them is a real
	 * app UID.
	 */
	protected static final int UID_DEBUG_MOBILE_TRAFFIC = 2;
    private static final int UID_DEBUG_APPSUM_TRAFFIC = 3;
    private static final int UID_DEBUG_DIFF_TRAFFIC = 4;
    
    /**
     * Wi-Fi hotspot tethering trace. Cleansing counts it alongside app traces, and the summary
     * subtracts it from the total.
     */
    protected static final int UID_TETHERING_WIFI = 5;
    /**
     * Used only as the UID of the synthesized "System Traffic" summary row and in the
     * getAppTrafficPerDay filter.
     */
    protected static final int UID_UNCATEGORIZED = 6;    
    protected static final int UID_TETHERING_USB = 7;
    
    /**
     * Holds the user-set starting traffic (see setStartTraffic). resetAndInitAppTraces marks it
     * isDebug, so summaries skip it.
     */
    protected static final int UID_SET_TRAFFIC = 8;
    
	public static final int UID_THRESHOLD = 9; // UIDs below this are reserved for internal traces
    
	protected static final String TAG = "RO.DataTrace"; //$NON-NLS-1$
	/**
	 * 1000*60*5 = 300,000 ms, i.e. five minutes.
	 */
	protected static long APP_DATA_TRAFFIC_TIME_THRESHOLD = 1000*60*5;
	/**
	 * Number of days, counting back from today, that getAppTrafficPerDay reports.
	 */
	private static final int BACK_LOG_SIZE_DAY = 60;
	protected static final boolean bDetailedLog = false;
	
    /**
     * Copied from PermissionModule in the constructor. If all four are false, update_internal
     * returns before reading any counter.
     */
    boolean mConfigTraceAppsMobile;
    boolean mConfigTraceAppsWifi;
    boolean mConfigTraceTotalMobile;
    boolean mConfigTraceTotalWifi;
	
    /**
     * Set in the constructor for a few model prefixes. mTrafficCounter is created only in that
     * case, so it is non-null exactly when this flag is true.
     */
    private boolean bUseProcTrafficCounter = false;
    private TrafficCounter mTrafficCounter = null;
    
    /**
     * Last device counter readings, or -1 when there is no baseline yet. A -1 makes the next
     * update take the current reading as baseline and record a zero delta.
     */
    private long totalRxLast = -1;
    private long mobileRxLast = -1;	
    private long totalTxLast = -1;
    private long mobileTxLast = -1;
    
    /**
     * Traffic accumulated since the last database copy. It is persisted as bck.dmr/dmt/dwr/dwt,
     * zeroed by serialize and createCopyforDB, and read back by deserialize_locked.
     */
    private long mobileRxDelta = 0;
    private long mobileTxDelta = 0;
    private long wifiRxDelta = 0;
    private long wifiTxDelta = 0;
    /**
     * elapsedRealtime of the last delta backup, used to throttle backups to one per minute.
     * Starting at 0 means the first backup happens once uptime exceeds a minute.
     */
    private long rtLastTrafficDeltaBackup = 0;
    
	/**
	 * UID to trace. Reserved traces sit below UID_THRESHOLD. Loops over it run under
	 * mLockAppTrace, because entries are added and removed during updates.
	 */
	private final Hashtable<Integer, AppTrace> AppTracesPerUID;
	
	SharedPreferences mSharedPrefs;  
	/**
	 * Byte limit compared against the mobile bytes of the billing-month summary in
	 * checkLimit_month.
	 */
	private long mTrafficLimitMonth;
	private boolean mTrafficLimitMonth_enabled;
	/**
	 * Day of month on which the billing month starts. Passed to every month and day summary.
	 */
	private int StartDay = 1;
	/**
	 * Calendar.MONTH (0-based) of the billing period in which the month limit was crossed, or -1
	 * if it has not been crossed.
	 */
	private int mTrafficLimitMonth_reached;
	
	/**
	 * Wall-clock ms of the first crossing per period, or -1. Reset together with the matching
	 * _reached field.
	 */
	private long mTrafficLimitMonth_reached_ts;
    private long mTrafficLimitWeek_reached_ts;
    private long mTrafficLimitDay_reached_ts;
    private long mTrafficLimitCustom_reached_ts;
        
    private long mTrafficLimitWeek;
    private boolean mTrafficLimitWeek_enabled;
    /**
     * A Calendar.DAY_OF_WEEK value (1 = Sunday). The constructor stores the preference plus one.
     */
    private int StartDayOfWeek = 0;
    /**
     * Calendar.WEEK_OF_YEAR of the week in which the limit was crossed, or -1.
     */
    private int mTrafficLimitWeek_reached;
    
	private long mTrafficLimitDay;
	private boolean mTrafficLimitDay_enabled;	
	/**
	 * DAY_OF_MONTH on which the daily limit was crossed, or -1.
	 */
	private int mTrafficLimitDay_reached;
	
	/**
	 * Compared against mobile rx+tx of ToolsTraffic's custom billing period, not against an
	 * AppTrace.
	 */
	private long mTrafficLimitCustom;
	private boolean mTrafficLimitCustom_enabled;
    private int StartDayCustom = 0;
	private int mTrafficLimitCustom_reached;
		
	/**
	 * Passed to AppTraceSummaryComparator when the app rows are ordered.
	 */
	private int mSortOrder;
	private boolean WarnSpeedtestCellular;

	/**
	 * Snapshot made by createCopyforDB and handed once to store_db, which then drops it.
	 */
	private Hashtable<Integer, AppTrace> copyForDB = null;
	private final ReentrantLock mLockAppTrace = new ReentrantLock();

	/**
	 * AppTracesSummaries and packages are parallel lists rebuilt together: packages.get(i) is the
	 * package name of summary i, or "Package name unknown".
	 */
	private List<AppTraceSummary>AppTracesSummaries;
	private List<String>packages;

	/**
	 * Screen state passed to every updateEntry call. Seeded from PowerManager in the constructor
	 * and changed via setDisplayOn.
	 */
	private boolean displayOn;

	/**
	 * One snapshot of the four device byte counters. updateDeviceTrafficCounter zeroes it first,
	 * then fills it.
	 */
	private static class DeviceTrafficCounter {
		long totalRx;
		long mobileRx;
		long totalTx;
		long mobileTx;
		public DeviceTrafficCounter(){
			reset();
		}
		void reset(){
			this.totalRx = 0;
			this.totalTx = 0;
			this.mobileRx = 0;
			this.mobileTx = 0;			
		}	
	}
	/**
	 * Reused on every update and restore instead of being allocated each time.
	 */
	private DeviceTrafficCounter mDeviceTrafficCounter = null;
    
	//for debugging and monitoring
	private Date dbg_dtLatestDatabaseBackup;
	/**
	 * Statistics on backup and restore. Reported in the server message and reset after each
	 * report.
	 */
	private Date dbg_dtLatestDatabaseRestore;	
	private int dbg_iLatestNumberUpdatedUIDs;
	private int dbg_delayLatestDatabaseBackupMillis = -1;
	private int dbg_delayLatestDatabaseBackupThreadMillis = -1;
	private int dbg_DBbck_success;
	private int dbg_DBbck_failed;
	private long dbg_delayLatestDatabaseRestoreMillis;
	private int dbg_DBrst_success;
	private int dbg_DBrst_failed;
	
	/**
	 * Called with the backup thread's duration. Each call counts one success or one failure.
	 */
	public void setDataBaseBackupResult(int _delayMillis, boolean _bSuccess){
		this.dbg_delayLatestDatabaseBackupThreadMillis = _delayMillis;
		if(_bSuccess){
			this.dbg_DBbck_success++;
		}else
			this.dbg_DBbck_failed++;	
	}
		
	public boolean isWarnSpeedtestCellular() {
		return WarnSpeedtestCellular;
	}
	

	public void setWarnSpeedtestCellular(boolean _warning){ 
		this.WarnSpeedtestCellular= _warning; 
	}
	
	/**
	 * Only a real change of the start day clears every trace, because the existing monthly
	 * summaries were computed for the old boundary. The new value is stored after the clear.
	 */
	public void setStartDay(int _start){
		if (this.StartDay!=_start){
			clear_locked();
			try{
				TMCoreMediator.getMonitor().clearAppTrafficAndUpdate();}
			catch(Exception e){
				LOG.stackTrace(TAG, e);
			}
			this.StartDay= _start;
		}
	}
	
	/**
	 * Resets deltas and the mobile baseline, but not the total baseline, so the next update
	 * re-baselines mobile only. The reset values are persisted so that a later restore does not
	 * re-add the old deltas. It then rebuilds the reserved traces and notifies listeners.
	 */
	public void clear_locked(){		
		mLockAppTrace.lock();
		try{
			// initialize deltas
			this.wifiRxDelta = 0;
			this.wifiTxDelta = 0;
			this.mobileRxDelta = 0;
			this.mobileTxDelta = 0;
			this.mobileRxLast = -1;
			this.mobileTxLast = -1;
			
			try {
				SharedPreferences sp = LocalPreferences.getSharedPreferences();
				if ( sp != null ){
					SharedPreferences.Editor edit = sp.edit();
					edit.putLong("bck.mr",this.mobileRxLast); //$NON-NLS-1$
		    		edit.putLong("bck.mt",this.mobileTxLast); //$NON-NLS-1$
		    		edit.putLong("bck.dmr", this.mobileRxDelta); //$NON-NLS-1$
		    		edit.putLong("bck.dmt", this.mobileTxDelta); //$NON-NLS-1$
		    		edit.putLong("bck.dwr", this.wifiRxDelta); //$NON-NLS-1$
		    		edit.putLong("bck.dwt", this.wifiTxDelta); //$NON-NLS-1$
					edit.commit();	    	
				}
			} catch (Exception ex) {
				TMCoreMediator.onException(ex);
			}
			
			// re-init hashtable
			resetAndInitAppTraces();
			updateListeners();
		}finally{mLockAppTrace.unlock();}
	}
	
	public int getStartDay(){return this.StartDay;}

	/**
	 * The constructor needs LocalPreferences, the permission module and the app context to be
	 * available, since it reads all of them without a null check.
	 */
	public Trace() {
		if (Build.MODEL == null)
		{
			bUseProcTrafficCounter = false; 
		} else {
			// These model prefixes switch counting to the proc-based TrafficCounter instead of
			// TrafficStats.
			if (Build.MODEL.startsWith("GT-S5570") || Build.MODEL.startsWith("GT-S5660") || Build.MODEL.startsWith("GT-S5670") || Build.MODEL.startsWith("GT-S5830")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				bUseProcTrafficCounter = true;
				mTrafficCounter = new TrafficCounter();
			} else {
				bUseProcTrafficCounter = false;
			}
		}
		mDeviceTrafficCounter = new DeviceTrafficCounter();
		AppTracesPerUID = new Hashtable<Integer, AppTrace>(30);
		
		mSharedPrefs = LocalPreferences.getSharedPreferences();
		
		// Limits, enable flags and start days are loaded from preferences. Defaults are 0 bytes,
		// disabled and start day 1.
		this.setmTrafficLimitMonth(mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0));
		this.setmTrafficLimitMonth_enabled(mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false));
		this.setTrafficStartDay(mSharedPrefs.getInt("PREF_STARTDAY_MONTH",1));
		this.setmTrafficLimitMonth_reached(mSharedPrefs.getInt("PREF_TRAFFICLIMIT_MONTH_REACHED",-1));
		

		this.setmTrafficLimitDay(mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0));
		this.setmTrafficLimitDay_enabled(mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false));
		this.setmTrafficLimitDay_reached(mSharedPrefs.getInt("PREF_TRAFFICLIMIT_DAY_REACHED",-1));
		
		this.setmTrafficLimitWeek(mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0));
		this.setmTrafficLimitWeek_enabled(mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false));		
		// The stored week start is shifted by one. For example, a stored 1 becomes 2, which is
		// Calendar.MONDAY.
		this.setStartDayOfWeek(mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 1)+1);
		this.setmTrafficLimitWeek_reached(mSharedPrefs.getInt("PREF_TRAFFICLIMIT_WEEK_REACHED",-1));
		
		this.setmTrafficLimitCustom(mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0));		
		this.setmTrafficLimitCustom_enabled(mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false));
		this.setStartDayCustom(mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM",1));
		this.setmTrafficLimitCustom_reached(mSharedPrefs.getInt("PREF_TRAFFICLIMIT_CUSTOM_REACHED",-1));
			
		// These assignments overwrite the _reached values just read from preferences, so every
		// limit starts as not reached and is re-evaluated on the next check.
		this.mTrafficLimitMonth_reached_ts = -1;
		this.mTrafficLimitWeek_reached_ts = -1;
		this.mTrafficLimitDay_reached_ts = -1;
		this.mTrafficLimitCustom_reached_ts = -1;
		this.mTrafficLimitMonth_reached = -1;
		this.mTrafficLimitWeek_reached = -1;
		this.mTrafficLimitDay_reached = -1;	
		this.mTrafficLimitCustom_reached = -1;
		
		// parseInt throws on a non-numeric value. An index outside the enum's range keeps the
		// field initializer's default, values()[0].
		int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", "0"));
		if (index >= 0 && index < Tools.Aggregation_Interval.values().length)
			mInterval = Tools.Aggregation_Interval.values()[index];
		
		this.WarnSpeedtestCellular= mSharedPrefs.getBoolean("PREF_WARN_CELLULAR", true);

		mSortOrder =  Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_SORT", "0"));

		// The four tracing switches are fixed at construction. update_internal consults them on
		// every call.
		PermissionModule permissions = TMCoreMediator.getPermissionModule();
		mConfigTraceAppsMobile = permissions.isTracingAppsMobile();
		mConfigTraceAppsWifi = permissions.isTracingAppsWifi();
		mConfigTraceTotalMobile = permissions.isTracingTotalMobile();
		mConfigTraceTotalWifi = permissions.isTracingTotalWifi();
		
		// The reserved traces must exist before any update or limit check, because those read
		// UID_TOTAL_TRAFFIC without a null check.
		resetAndInitAppTraces();
		
		// Seeds displayOn, because no screen event may arrive before the first update.
		PowerManager pm = (PowerManager) TMCoreMediator.getAppContext().getSystemService(Context.POWER_SERVICE); 
		this.displayOn  = pm.isScreenOn();
	}
	
	/**
	 * Runs all four checks in a fixed order. Each check refreshes its monitor state independently
	 * of the others.
	 */
	private void check_Limit() {
		checkLimit_month();
        checkLimit_day();
        checkLimit_week();
        checkLimit_custom();		
	}   

	
	/**
	 * First crossing of the daily limit stores today's DAY_OF_MONTH and raises warning 1. The mark
	 * is cleared when the day differs. Example: limit 100 MB, 120 MB used, reached -1, so reached
	 * becomes 14 (today) and onWarning(120 MB, 1) fires. On the 15th, 14 != 15 resets it to -1.
	 */
	public void checkLimit_day() {
		long total =0;
		int warning = 0; //1
		TMMonitor monitor = TMCoreMediator.getMonitor();
		if (monitor != null) {
			monitor.updateTrafficLimit_day();
			if (this.mTrafficLimitDay_enabled) {
				AppTrace entry = AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
				// Uses the day summary of the total trace, taking only its mobile bytes.
				AppTraceSummary sum = entry.getSummaryDay(this.StartDay,TMCoreMediator.getAppContext(),false);
				total = sum.getMobileBytes();				
				if (total > this.getmTrafficLimitDay() && this.getmTrafficLimitDay_reached() == -1) {
					warning = 1;
					this.setmTrafficLimitDay_reached(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
					this.mTrafficLimitDay_reached_ts=new Date().getTime();
				}
				if ( this.getmTrafficLimitDay_reached() > -1 && this.getmTrafficLimitDay_reached() != Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
					this.setmTrafficLimitDay_reached(-1);
				
				// Called on every enabled check, not only on a change, so the monitor mirrors the
				// current state.
				monitor.setTrafficDayLimitReached();
			}
			if (total > 0 && warning > 0)
				TMCoreMediator.getInstance().onWarning(total, warning);			
		}
	}

	/**
	 * The month mark stores the Calendar.MONTH in which the billing period began, not the current
	 * month. Example: StartDay 20, today March 5: 5 < 20, so the period began in February and 1 is
	 * stored. Warning 2 fires only on the first crossing in a period.
	 */
	public void checkLimit_month() {

		long total =0;
		int warning = 0; //2
		TMMonitor monitor = TMCoreMediator.getMonitor();
		if (monitor!=null) 
		{
			monitor.updateTrafficLimit_month(); 

			if (ismTrafficLimitMonth_enabled()) {				
				AppTrace entry = AppTracesPerUID.get(UID_TOTAL_TRAFFIC);				
				// Monthly summary of the total trace from StartDay, taking only mobile bytes.
				AppTraceSummary sum = entry.getSummary(this.StartDay,TMCoreMediator.getAppContext(),false); 
				total = sum.getMobileBytes();

				if (total > this.getmTrafficLimitMonth() && this.getmTrafficLimitMonth_reached() == -1) {
					warning = 2;
					Calendar now = Calendar.getInstance();
					this.mTrafficLimitMonth_reached_ts=new Date().getTime();
					if (now.get(Calendar.DAY_OF_MONTH)< this.getTrafficStartDay()){
						now.add(Calendar.MONTH, -1);
						this.setmTrafficLimitMonth_reached(now.get(Calendar.MONTH));
					}else{												
						this.setmTrafficLimitMonth_reached(now.get(Calendar.MONTH));}
					monitor.setTrafficMonthLimitReached();
				}
				// A fresh calendar is needed because the one above may have been moved back a
				// month.
				Calendar now = Calendar.getInstance();

				// Before the start day the current period began last month, so the mark is
				// compared with last month. This branch also resets and notifies when the mark is
				// already -1.
				if (now.get(Calendar.DAY_OF_MONTH)< this.getTrafficStartDay()){ 
					now.add(Calendar.MONTH, -1);
					if (this.getmTrafficLimitMonth_reached() != now.get(Calendar.MONTH)){
						this.setmTrafficLimitMonth_reached(-1);
						this.mTrafficLimitMonth_reached_ts=-1;
						monitor.setTrafficMonthLimitReached();}
				}
				else if (this.getmTrafficLimitMonth_reached() > -1 && this.getmTrafficLimitMonth_reached() != now.get(Calendar.MONTH)){
					this.setmTrafficLimitMonth_reached(-1);
					this.mTrafficLimitMonth_reached_ts=-1;
					monitor.setTrafficMonthLimitReached();}
			}

			if (total > 0 && warning > 0)
				TMCoreMediator.getInstance().onWarning(total, warning);					
		}
	}	

	/**
	 * Weekly counterpart of checkLimit_month, using WEEK_OF_YEAR with Sunday as first day.
	 * Example: StartDayOfWeek 3 (Tuesday), today Monday (2): 2 < 3, so the period started last
	 * week and last week's number is stored. Warning 3 fires on the first crossing.
	 */
	public void checkLimit_week() {  
		
		long total =0;
		// -0 is simply 0.
		int warning = -0; //3
		TMMonitor monitor = TMCoreMediator.getMonitor();
		if (monitor != null) {			
			monitor.updateTrafficLimit_week();
			if (this.mTrafficLimitWeek_enabled) {
				AppTrace entry = AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
				// Weekly summary of the total trace from StartDayOfWeek, taking only mobile bytes.
				AppTraceSummary sum = entry.getSummaryWeek(this.StartDayOfWeek,TMCoreMediator.getAppContext(),false); 
				total = sum.getMobileBytes();	
				
				LOG.dd ("Weeklimit", "" +total);  //$NON-NLS-1$//$NON-NLS-2$
				
				if (total > this.getmTrafficLimitWeek() && this.getmTrafficLimitWeek_reached() == -1) {					
					warning = 3;
					Calendar now = Calendar.getInstance();
					// The first day of the week is fixed to Sunday so that WEEK_OF_YEAR stays
					// consistent for a given date regardless of the device locale.
					now.setFirstDayOfWeek(Calendar.SUNDAY);
					this.mTrafficLimitWeek_reached_ts=new Date().getTime();
					if (now.get(Calendar.DAY_OF_WEEK)< this.getStartDayOfWeek()){
						now.add(Calendar.WEEK_OF_YEAR, -1);
						this.setmTrafficLimitWeek_reached(now.get(Calendar.WEEK_OF_YEAR));
					}else{												
						this.setmTrafficLimitWeek_reached(now.get(Calendar.WEEK_OF_YEAR));}
					monitor.setTrafficWeekLimitReached();
				}
				Calendar now = Calendar.getInstance();
				now.setFirstDayOfWeek(Calendar.SUNDAY);
				LOG.dd("mTrafficLimitWeek_reached", "" + this.mTrafficLimitWeek_reached); //$NON-NLS-1$//$NON-NLS-2$
				LOG.dd("Startdayofweek", "" + this.StartDayOfWeek); //$NON-NLS-1$//$NON-NLS-2$
				LOG.dd("now.get()","" + now.get(Calendar.DAY_OF_WEEK)); //$NON-NLS-1$//$NON-NLS-2$
				
				// The reset rules mirror the monthly ones, with WEEK_OF_YEAR in place of MONTH.
				if (now.get(Calendar.DAY_OF_WEEK)< this.getStartDayOfWeek()){ 
					now.add(Calendar.WEEK_OF_YEAR, -1);
					if (this.getmTrafficLimitWeek_reached() != now.get(Calendar.WEEK_OF_YEAR)){
						this.setmTrafficLimitWeek_reached(-1);
						this.mTrafficLimitWeek_reached_ts=-1;
						monitor.setTrafficWeekLimitReached();	}
				}
				else if (this.mTrafficLimitWeek_reached > -1 && this.mTrafficLimitWeek_reached != now.get(Calendar.WEEK_OF_YEAR)) {		
					this.setmTrafficLimitWeek_reached(-1);
					this.mTrafficLimitWeek_reached_ts=-1; 
					monitor.setTrafficWeekLimitReached();}
			}
			if (total > 0 && warning > 0)
				TMCoreMediator.getInstance().onWarning(total, warning);
		}
	}	
	
	/**
	 * Same reset rules as the monthly check, but the mark uses StartDayCustom, and the total comes
	 * from ToolsTraffic's custom billing period as mobile rx+tx. Any exception is logged under its
	 * own tag, so the other checks still run.
	 */
	public void checkLimit_custom() {
		
		    try{
			int warning = 0; //4
			
		    TMMonitor monitor = TMCoreMediator.getMonitor();
			if (monitor != null) {
				monitor.updateTrafficLimit_custom();
			
				if (this.mTrafficLimitCustom_enabled) {
			
			    	// Reads aggregated totals rather than the UID_TOTAL_TRAFFIC trace that the
			    	// other three checks use.
			    	Traffic_Entry entry = ToolsTraffic.getTotal(ToolsTraffic.sBillingPeriodCustom);
			    	long total = entry.mobileRxBytes + entry.mobileTxBytes;				
					
				    if (total > this.getmTrafficLimitCustom() && this.getmTrafficLimitCustom_reached() == -1) {
				    warning = 4;		
				    Calendar now = Calendar.getInstance();
					this.mTrafficLimitCustom_reached_ts=new Date().getTime();
					if (now.get(Calendar.DAY_OF_MONTH)< this.getStartDayCustom()){
						now.add(Calendar.MONTH, -1);
						this.setmTrafficLimitCustom_reached(now.get(Calendar.MONTH));
					}else{												
					this.setmTrafficLimitCustom_reached(now.get(Calendar.MONTH));}
					monitor.setTrafficCustomLimitReached();		
				   }
				    Calendar now = Calendar.getInstance();
				if (now.get(Calendar.DAY_OF_MONTH)< this.getStartDayCustom()){ 
					now.add(Calendar.MONTH, -1);
					if (this.getmTrafficLimitCustom_reached() != now.get(Calendar.MONTH)){
						this.setmTrafficLimitCustom_reached(-1);
						this.mTrafficLimitCustom_reached_ts=-1;
						monitor.setTrafficCustomLimitReached();	 }
				}
			   else if (this.getmTrafficLimitCustom_reached() > -1 && this.getmTrafficLimitCustom_reached() != now.get(Calendar.MONTH)){
					this.setmTrafficLimitCustom_reached(-1);
					this.mTrafficLimitCustom_reached_ts=-1;
					monitor.setTrafficCustomLimitReached();	 }
			   			
			   			  	   
			    // Warning 4 is sent only in the same call that first crosses the limit.
			    if (total > 0 && warning > 0)
			    TMCoreMediator.getInstance().onWarning(total, warning); }			    
		        }
		    }
		    catch (Exception cex){
		    	LOG.stackTrace ("RO.DataTrace.CheckCustomLimit", cex);}
	}
		
	/**
	 * Empties the map and inserts the four reserved traces. Callers rely on UID_TOTAL_TRAFFIC
	 * existing afterwards. UID_SET_TRAFFIC is flagged isDebug, which hides it from summaries.
	 */
	private void resetAndInitAppTraces(){
		AppTracesPerUID.clear();
		
		AppTrace entry;
		entry = new AppTrace(UID_TOTAL_TRAFFIC, "Total Traffic"); //$NON-NLS-1$
		entry.isDebug = false;
		AppTracesPerUID.put(new Integer(entry.getUID()), entry);
		
		entry = new AppTrace(UID_TETHERING_WIFI, "Tethering Traffic (WiFi Hotspot)"); //$NON-NLS-1$
		entry.isDebug = false;
		AppTracesPerUID.put(new Integer(entry.getUID()), entry);

		entry = new AppTrace(UID_TETHERING_USB, "Tethering Traffic (USB)"); //$NON-NLS-1$
		entry.isDebug = false;
		AppTracesPerUID.put(new Integer(entry.getUID()), entry);

		entry = new AppTrace(UID_SET_TRAFFIC, "DEBUG ONLY: SET_TRAFFIC"); //$NON-NLS-1$
		entry.isDebug = true;
		AppTracesPerUID.put(new Integer(entry.getUID()), entry);
    }
	
	
	/**
	 * Counts every trace, reserved ones included.
	 */
	public  int getSize(){
        return (AppTracesPerUID == null) ? 0 : AppTracesPerUID.size();
    }
	      
	/**
	 * Appends an AppData{...} block to sb. The header carries the limit, trace counts, backup and
	 * restore statistics and the build time in ms, followed by each trace's payload. Nothing is
	 * appended if no trace produced payload. On an exception, "}exception{message}" is appended
	 * instead.
	 */
	public void toServerMessage_locked(StringBuilder sb) {
		if(sb != null) {
			mLockAppTrace.lock();
			try{
				long lStart = SystemClock.elapsedRealtime();
				// Unknown UIDs are dropped and entries cleansed first, so the payload carries the
				// corrected app figures.
				removeUnassignedUIDs(); 
				cleanseAppData();
					
		       	PackageManager pckMgr = TMCoreMediator.getAppContext().getPackageManager();
		       	
		       	//for each UID
		       	StringBuilder sbPayload = new StringBuilder();
		       	Collection<AppTrace> appTracesUIDs = AppTracesPerUID.values();
		       	for(AppTrace entries:appTracesUIDs){
		       		entries.toServerDataString(sbPayload, this.StartDay,pckMgr);
		    	}	    	
		       	if( sbPayload.length() > 0 ) {
		       		sb.append("AppData{v{2}"); //$NON-NLS-1$
		       		sb.append("lim{" + this.mTrafficLimitMonth + "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		       		if(this.AppTracesPerUID != null)
		       			sb.append("UIDs{" + this.AppTracesPerUID.size() + "}");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		       		if(this.AppTracesSummaries != null)
		       			sb.append("UIDsVis{" + this.AppTracesSummaries.size() + "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		       		sb.append("UIDsReg{" + dbg_iLatestNumberUpdatedUIDs + "}");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		       		sb.append("dtDBbck{" + Tools.dateToHex(dbg_dtLatestDatabaseBackup) + "}");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		       		sb.append("dtDBrst{" + Tools.dateToHex(dbg_dtLatestDatabaseRestore) + "}");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		       		sb.append("dlDBbck{" + this.dbg_delayLatestDatabaseBackupMillis + "}");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		       		sb.append("dlDBbckT{" + this.dbg_delayLatestDatabaseBackupThreadMillis + "}");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		       		sb.append("dlDBrst{" + this.dbg_delayLatestDatabaseRestoreMillis + "}");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		       		sb.append("DBstats{" + //$NON-NLS-1$
		       				dbg_DBbck_success + "#" + dbg_DBbck_failed + "#" + //$NON-NLS-1$ //$NON-NLS-2$
		       				dbg_DBrst_success + "#" + dbg_DBrst_failed + "}"); //$NON-NLS-1$ //$NON-NLS-2$
		       		// The statistics are cleared once sent, so each message covers only the period
		       		// since the previous one.
		       		dbg_DBbck_failed = 0;
		       		dbg_DBbck_success = 0;
		       		dbg_DBrst_failed = 0;
		       		dbg_DBrst_success = 0;
		       		dbg_delayLatestDatabaseBackupMillis = -1;
		       		dbg_delayLatestDatabaseBackupThreadMillis = -1;
		       		dbg_delayLatestDatabaseRestoreMillis = -1;
		       		sb.append(sbPayload.toString());
		       		// time needed to build the message
		       		sb.append("dl{" + (SystemClock.elapsedRealtime()-lStart) + "}"); //$NON-NLS-1$ //$NON-NLS-2$
		       		sb.append("}"); //$NON-NLS-1$
		       	}	
			}catch(Exception ex){
				TMCoreMediator.onException(ex);
				sb.append("}exception{" + ex.getMessage() + "}");	 //$NON-NLS-1$ //$NON-NLS-2$		
				LOG.stackTrace(TAG, ex);
			}finally{mLockAppTrace.unlock();}
		}
	}    
   
	/**
	 * With no UID list, update_internal does nothing unless _iFlagForceNewBlock is non-zero. In
	 * that case it walks every traced UID.
	 */
	private void update_internal(long time, boolean _isMobileTraffic,
			int _iFlagForceNewBlock) {		
		update_internal(null,time,_isMobileTraffic,_iFlagForceNewBlock);		
	}
	
	/**
	 * The size of the registered list is kept only for the UIDsReg field of the server message.
	 */
	public void update_locked(ArrayList<Integer> _registeredUIDs, long time, boolean _isMobileTraffic) {
		mLockAppTrace.lock();
		try{
			if(_registeredUIDs != null) dbg_iLatestNumberUpdatedUIDs = _registeredUIDs.size();
			update_internal(_registeredUIDs,time,_isMobileTraffic,0);
		}
		finally{mLockAppTrace.unlock();}
	}
	
	/**
	 * Reads all four counters from a single source, chosen by bUseProcTrafficCounter, so the
	 * totals and mobile values stay comparable.
	 */
	private void updateDeviceTrafficCounter(DeviceTrafficCounter _dtc){
		_dtc.reset();
		if(!bUseProcTrafficCounter){
			_dtc.totalRx = TrafficStats.getTotalRxBytes();
			_dtc.mobileRx = TrafficStats.getMobileRxBytes();
			_dtc.totalTx = TrafficStats.getTotalTxBytes();
			_dtc.mobileTx = TrafficStats.getMobileTxBytes();				
		}else{
			ToolsDeviceTrafficCounter.evaluateTrafficCounterFromProc(mTrafficCounter);       		
			_dtc.totalRx = mTrafficCounter.getTotalRxBytes();
			_dtc.mobileRx = mTrafficCounter.getMobileRxBytes();
			_dtc.totalTx = mTrafficCounter.getTotalTxBytes();
			_dtc.mobileTx = mTrafficCounter.getMobileTxBytes();
		}
	}
	
	/**
	 * One polling cycle. It computes the device deltas, updates the total trace and then each app
	 * UID, then the tethering traces, checks limits, notifies listeners and maybe backs up the
	 * deltas. The flag returned by the total trace's updateEntry is passed on to every later
	 * updateEntry in this cycle.
	 */
	private void update_internal(ArrayList<Integer> _registeredUIDs, long time, boolean _isMobileTraffic,
			int _iFlagForceNewBlock) {
		
		if(!mConfigTraceAppsMobile &&!mConfigTraceAppsWifi &&!mConfigTraceTotalMobile &&!mConfigTraceTotalWifi) {
			return;
		}
		int iFlagForceNewBlock = _iFlagForceNewBlock;
		// A null list is accepted only when a new block is forced.
		if(_registeredUIDs == null && _iFlagForceNewBlock == 0) return;
		try {
			ArrayList<Integer> currentUIDs = _registeredUIDs; 
        	// -1 marks a delta as not computed yet. Below, any negative value is treated as a
        	// reset.
        	long tmp_totalRxDelta = -1;
        	long tmp_mobileRxDelta = -1;
    		long tmp_totalTxDelta = -1;
    		long tmp_mobileTxDelta = -1;
    		updateDeviceTrafficCounter(mDeviceTrafficCounter);
    			
    		// Total RX 
    		if( totalRxLast >= 0 && totalTxLast >= 0){
    			tmp_totalRxDelta = mDeviceTrafficCounter.totalRx - totalRxLast;
    			tmp_totalTxDelta = mDeviceTrafficCounter.totalTx - totalTxLast;
    		}
    		// Mobile RX
    		if( mobileRxLast >= 0 && mobileTxLast >= 0){
    			tmp_mobileRxDelta = mDeviceTrafficCounter.mobileRx - mobileRxLast;
    			tmp_mobileTxDelta = mDeviceTrafficCounter.mobileTx - mobileTxLast;
    		}
    		
    		// first cycle or counter reset: initialize the last values and set the traffic delta to zero
    		if(tmp_totalRxDelta < 0 || tmp_totalTxDelta < 0 ){
    			totalRxLast = mDeviceTrafficCounter.totalRx;
    			totalTxLast = mDeviceTrafficCounter.totalTx;
    			tmp_totalRxDelta = 0;
    			tmp_totalTxDelta = 0;
    		}
    		if(tmp_mobileRxDelta < 0 || tmp_mobileTxDelta < 0){
    			mobileRxLast = mDeviceTrafficCounter.mobileRx;
    			mobileTxLast = mDeviceTrafficCounter.mobileTx;
    			tmp_mobileRxDelta = 0;
    			tmp_mobileTxDelta = 0;
    		}
    		
    		//get and update total traffic
    		if(mConfigTraceTotalMobile || mConfigTraceTotalWifi) {
	    		AppTrace entry = AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
	    		if(entry != null) {
	    			AppTraceEntry lastTotalDetailedEntry = entry.getLastEntry();
	        		boolean lastEntryIsMobile = lastTotalDetailedEntry != null ? lastTotalDetailedEntry.isMobile : _isMobileTraffic;
	        		if(lastEntryIsMobile && mConfigTraceTotalMobile)
	        		{
	        			// The mobile baseline advances only in this branch. The total baseline
	        			// advances after either branch, whenever the total trace exists.
	        			iFlagForceNewBlock = entry.updateEntry(time, _isMobileTraffic, tmp_mobileRxDelta, tmp_mobileTxDelta, this.displayOn, iFlagForceNewBlock,"total traffic");
	        			mobileRxLast = mDeviceTrafficCounter.mobileRx;
	        			mobileTxLast = mDeviceTrafficCounter.mobileTx;
		        		mobileRxDelta += tmp_mobileRxDelta;
		        		mobileTxDelta += tmp_mobileTxDelta;
	        		}
	        		else if(!lastEntryIsMobile && mConfigTraceTotalWifi)
	        		{
	        			// Wi-Fi bytes are taken from the total counters, so any mobile bytes
	        			// counted in this cycle's delta are included.
	        			iFlagForceNewBlock = entry.updateEntry(time, _isMobileTraffic, tmp_totalRxDelta, tmp_totalTxDelta, this.displayOn, iFlagForceNewBlock,"total traffic");
	        			wifiRxDelta += tmp_totalRxDelta;
		        		wifiTxDelta += tmp_totalTxDelta;
	        		}
	        		totalRxLast = mDeviceTrafficCounter.totalRx;
	        		totalTxLast = mDeviceTrafficCounter.totalTx;
	    		}
	    		else 
	    		{
	    			LOG.ee(TAG,this.getClass().getSimpleName() + ": missing for total traffic"); //$NON-NLS-1$
	    		}
    		}

    		if (currentUIDs == null)
    			currentUIDs = new ArrayList<Integer>(this.AppTracesPerUID.size());
			// A forced block adds every key already in the map, reserved ones included, to the
			// UIDs queried below.
			if( iFlagForceNewBlock != 0){ // a new block is forced: include all traced UIDs
				for(Enumeration<Integer> en = AppTracesPerUID.keys(); en.hasMoreElements(); ){
	    			Integer key = en.nextElement();
	    			if(currentUIDs.contains(key) == false) currentUIDs.add(key);
	    		}
			}
    		// per-app traffic is traced only if enabled for the current network type
    		if((this.mConfigTraceAppsMobile && _isMobileTraffic) || (this.mConfigTraceAppsWifi && !_isMobileTraffic)) 
    		{
	    		try{ // wrapper around the loop over the traffic of all apps
	    			// A single timestamp is used for all UIDs in this pass, so every ToolsTraffic
	    			// lookup refers to the same moment.
	    			long tsCurrentRequest = System.currentTimeMillis();
		    		for (int myUID : currentUIDs) 
		    		{		    			
		    			// App traces receive the values from ToolsTraffic directly, while the
		    			// total trace receives computed deltas.
		    			long rxBytes = ToolsTraffic.getUidRxBytes(myUID, tsCurrentRequest);
		    			long txBytes = ToolsTraffic.getUidTxBytes(myUID, tsCurrentRequest);
		    			// skip UIDs without traffic statistics
			    		if((rxBytes == TrafficStats.UNSUPPORTED) && (txBytes == TrafficStats.UNSUPPORTED)) {
			    			continue;
			    		}
			    		
			    		AppTrace entry;
			    		try 
		    			{
							entry = AppTracesPerUID.get(myUID);		
							// A new trace gets its names and first entry before it is stored. If
							// any step throws, it is not stored and is retried on the next cycle.
							// The continue prevents a second update in this cycle.
							if (entry == null){ // create entry
								try
								{
									entry = new AppTrace(myUID);
									entry.updateTextData(TMCoreMediator.getAppContext()); 
									entry.updateEntry(time, _isMobileTraffic, rxBytes, txBytes, this.displayOn, iFlagForceNewBlock,null);
									AppTracesPerUID.put(Integer.valueOf(myUID), entry); 
									LOG.ii(TAG, "started trace: " + entry.dbgShortDescription()); //$NON-NLS-1$
								}
								catch(Exception ex3){
									TMCoreMediator.onException(ex3);
									LOG.ee(TAG,"Trace.update (inner6): " + ex3.toString()); //$NON-NLS-1$
								}
								continue;
							}
		    			}
		    			catch(Exception ex2)
		    			{
		    				TMCoreMediator.onException(ex2);
							LOG.ee(TAG,"Trace.update (inner3): " + ex2.toString()); //$NON-NLS-1$
							continue;
		    			}
			    		// update entry
			    		entry.updateEntry(time, _isMobileTraffic, rxBytes, txBytes, this.displayOn, iFlagForceNewBlock,null);
		    		}
	    		}catch(Exception ex1){
	    			TMCoreMediator.onException(ex1);
	    			LOG.ee(TAG,"Trace.update (inner): " + ex1.toString()); //$NON-NLS-1$
	    		}
    		}
    		
    		// Get and update tethering traffic/sharing
    		AppTrace entry = AppTracesPerUID.get(UID_TETHERING_WIFI);
    		if (entry != null) {
    			if (ToolsDeviceTrafficCounter.doesTethering()) {
    				entry.updateEntry(time, true, ToolsDeviceTrafficCounter.txBytesTethering(),
    										  ToolsDeviceTrafficCounter.rxBytesTethering(),
    										  this.displayOn, iFlagForceNewBlock,"tethering traffic");   
    			} else if ((iFlagForceNewBlock & (1<<2)) != 0 ||
    					 (iFlagForceNewBlock & (1<<3)) != 0 ||
    					 (iFlagForceNewBlock & (1<<4)) != 0) { // restore db
    				// add an empty tethering entry
    				entry.updateEntry(time, true, 0, 0, this.displayOn, iFlagForceNewBlock,"tethering traffic");
    			}
    		}
    		
    		// USB tethering is updated every cycle, tagged with the current network type.
    		entry = AppTracesPerUID.get(UID_TETHERING_USB);
    		if (entry != null) {
    			entry.updateEntry(time, _isMobileTraffic, ToolsDeviceTrafficCounter.txBytesTetheringUSB(),
    									     	    ToolsDeviceTrafficCounter.rxBytesTetheringUSB(),
    									     	    this.displayOn, iFlagForceNewBlock,"usb tethering traffic");
    		}
    		
    		// Limits are checked after all traces have absorbed this cycle's bytes.
    		check_Limit();
    		
			updateListeners();
			
			// back up the traffic deltas at most once a minute
			long rtNow = SystemClock.elapsedRealtime();
			// Only the deltas are written here. The baselines are persisted by clear, serialize
			// and createCopyforDB.
			if(Math.abs(rtNow - rtLastTrafficDeltaBackup) > 1000*60 ){
				rtLastTrafficDeltaBackup = rtNow;
				try{
					SharedPreferences sp = LocalPreferences.getSharedPreferences();
					if ( sp != null ){
						SharedPreferences.Editor edit = sp.edit();
			    		edit.putLong("bck.dmr", this.mobileRxDelta); //$NON-NLS-1$
			    		edit.putLong("bck.dmt", this.mobileTxDelta); //$NON-NLS-1$
			    		edit.putLong("bck.dwr", this.wifiRxDelta); //$NON-NLS-1$
			    		edit.putLong("bck.dwt", this.wifiTxDelta); //$NON-NLS-1$
						edit.commit();
					}
				}catch(Exception ex){
					TMCoreMediator.onException(ex);
				}			
			}
			
		} 
		catch (Exception ex) 
		{
			TMCoreMediator.onException(ex);
		}
	}	

	/**
	 * Re-reads the aggregation preference under the same range rule as the constructor. It takes
	 * effect at the next summary rebuild.
	 */
	public void OnTrafficAggregationChanged(){
		int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", "0"));
		if (index >= 0 && index < Tools.Aggregation_Interval.values().length)
			mInterval = Tools.Aggregation_Interval.values()[index];
	}
	
	/**
	 * Notifies the core mediator after every update, clear and restore.
	 */
	public void updateListeners(){
		TMCoreMediator.getInstance().onTraceChanged();
	}
	
	/**
	 * True for UIDs 10 to 9999: above the reserved range and below the first Android application
	 * UID, 10000.
	 */
	public static boolean isSystem(int _UID)
	{
		return _UID > 9 && _UID < 10000;
	}
	
	

	/**
	 * Field initializers run before the constructor body, so the constructor's preference value
	 * overrides this default.
	 */
	private Tools.Aggregation_Interval mInterval = Tools.Aggregation_Interval.values()[0];

	public List<AppTraceSummary> getAppTracesSummaries(){
		return AppTracesSummaries;
	}
	
	public List<String> getPackages(){
		return packages;
	}
	
	/**
	 * Drops traces of UIDs above UID_THRESHOLD that PackageManager can no longer name. Callers
	 * hold the lock.
	 */
	private void removeUnassignedUIDs()
	{
		PackageManager pckMgr = TMCoreMediator.getAppContext().getPackageManager();
		if( pckMgr != null) {
			Enumeration<Integer> keys = AppTracesPerUID.keys();
			while (keys.hasMoreElements()) {
				Integer key_value = keys.nextElement();
				if (key_value > UID_THRESHOLD && pckMgr.getNameForUid(key_value.intValue()) == null) {
					AppTracesPerUID.remove(key_value);
				}
			}
		}
	}
	
	
	/**
	 * Rebuilds the display lists. Reserved rows come first, in hashtable order, followed by a
	 * synthesized "System Traffic" row and then the app rows in comparator order. The app rows are
	 * appended after the lock is released, from a queue built under it.
	 */
	public void updateAppTracesSummaries_locked(){
		AppTraceSummary entry;
		AppTraceSummary entry_total= null;
		AppTraceSummary debug_app_sum = null;
		AppTraceSummary entry_tethering= null;
		AppTraceSummary entry_tethering_USB= null;
		AppTraceSummary entry_setTraffic = null;
		
		PriorityQueue<AppTraceSummary> appQueue = null;
		mLockAppTrace.lock();
		try{
			// cleanseAppData runs a forced update first, so the summaries include bytes up to now.
			cleanseAppData();				
							
			// Accumulates every app row. It is then subtracted from the total to derive system
			// traffic.
			debug_app_sum = new AppTraceSummary(UID_DEBUG_APPSUM_TRAFFIC, true, new AppDisplayInfo("DEBUG ONLY: AppSum Traffic"));
			removeUnassignedUIDs();
			
			appQueue = new PriorityQueue<AppTraceSummary>(AppTracesPerUID.size(), new AppTraceSummaryComparator(getSortOrder()));
			int size = AppTracesPerUID.size();
			AppTracesSummaries = new ArrayList<AppTraceSummary>(size);

			packages = new ArrayList<String>(size);
			boolean bAddDebugLines = false;
			
			Enumeration<Integer> keys = AppTracesPerUID.keys();
			while (keys.hasMoreElements()) {
				Integer key_value = keys.nextElement();
				AppTrace appTrace = AppTracesPerUID.get(key_value);
				
				// With bAddDebugLines false, any trace flagged isDebug is skipped. This includes
				// UID_SET_TRAFFIC as created by resetAndInitAppTraces, so entry_setTraffic stays
				// null in that case.
				if (appTrace.isDebug && bAddDebugLines == false)
					continue;
				if (!appTrace.didConsumeDataInMaxViewPeriod())
					continue;
				
				// Only the Day interval selects the day summary. Every other interval falls back
				// to the billing-month summary.
				if (this.mInterval == Tools.Aggregation_Interval.Day)
					entry = appTrace.getSummaryDay(this.StartDay, TMCoreMediator.getAppContext(),true);
				else
					// show monthly aggregation by default
					entry = appTrace.getSummary(this.StartDay, TMCoreMediator.getAppContext(),true);
				
				// UID_THRESHOLD itself counts as an app here, unlike the > test in
				// removeUnassignedUIDs.
				if (appTrace.getUID() >= UID_THRESHOLD)
				{
					appQueue.add(entry);
									
					debug_app_sum.addBytes(entry);
				} 
				else 
				{
					if (appTrace.getUID() == UID_TOTAL_TRAFFIC)
					{
						entry_total = entry;
					} 
					if (appTrace.getUID() == UID_TETHERING_WIFI)
					{
						entry_tethering = entry;
					} 
					if (appTrace.getUID() == UID_TETHERING_USB)
					{
						entry_tethering_USB = entry;
					} 
					if (appTrace.getUID() == UID_SET_TRAFFIC)
					{
						entry_setTraffic = entry;
					} 
					
					AppTracesSummaries.add(entry);
					String pkgName = entry.getPackageName();
					if (pkgName == null )
						pkgName = "Package name unknown";
					packages.add(pkgName);
				}
			} 
			
			// Uncategorized 
			if (entry_total!=null) // total
			{
				// System traffic is the total minus all app rows, tethering and set traffic,
				// floored at zero. Example: total 500 MB, apps 380, hotspot 50, USB 0, so 70 MB.
				// If apps summed to 560, the -10 would become 0.
				AppTraceSummary traffic_uncategorized = new AppTraceSummary(UID_UNCATEGORIZED, false,new AppDisplayInfo("System Traffic"));
				
				traffic_uncategorized.setBytes(entry_total);
				traffic_uncategorized.subtractBytes(debug_app_sum);
				if (entry_tethering!=null) // tethering
				{
					traffic_uncategorized.subtractBytes(entry_tethering);
				}
				if (entry_tethering_USB!=null) // usb tethering
				{
					traffic_uncategorized.subtractBytes(entry_tethering_USB);
				}
				if (entry_setTraffic!=null) // initial set traffic
				{
					traffic_uncategorized.subtractBytes(entry_setTraffic);
				}
				
				traffic_uncategorized.lowerBoundAllBytesToZero();
				AppTracesSummaries.add(traffic_uncategorized);
				String pkgName = traffic_uncategorized.getPackageName();
				if (pkgName == null )
					pkgName = "Package name unknown";
				packages.add(pkgName);

				
				if (bAddDebugLines)
				{
					AppTracesSummaries.add(debug_app_sum);
					packages.add("Package name unknown");
					AppTraceSummary tmpDebugEntry = new AppTraceSummary(UID_DEBUG_DIFF_TRAFFIC, true,new AppDisplayInfo("DEBUG ONLY: Diff = (Total - AppSum - Tethering)"));
					tmpDebugEntry.setBytes(entry_total);
					tmpDebugEntry.subtractBytes(debug_app_sum); 
					if (entry_tethering!=null) // tethering
					{
						tmpDebugEntry.subtractBytes(entry_tethering);
					}
					if (entry_tethering_USB!=null) // usb tethering
					{
						tmpDebugEntry.subtractBytes(entry_tethering_USB);
					}
					if (entry_setTraffic!=null) // initial set traffic
					{
						tmpDebugEntry.subtractBytes(entry_setTraffic);
					}
					AppTracesSummaries.add(tmpDebugEntry);
					packages.add("Package name unknown");
				}
			}
		}catch(Exception ex){
			TMCoreMediator.onException(ex);
		}finally{mLockAppTrace.unlock();}

		// append the app summaries in sort order
		if (appQueue!=null)
		while (appQueue.size() != 0) 
		{
			entry = appQueue.remove();
			AppTracesSummaries.add(entry);
			String pkgName = entry.getPackageName();
			if (pkgName == null )
				pkgName = "Package name unknown";
			packages.add(pkgName);
		} 
	}

	/**
	 * Copies every trace under the lock, after removing unknown UIDs and cleansing. Returns null
	 * if anything throws, so callers must treat null as "no snapshot".
	 */
	private Hashtable<Integer, AppTrace> cloneAppTraces_locked(){
		LOG.ii(TAG, "Start copy Trace");  //$NON-NLS-1$
		Hashtable<Integer, AppTrace> clonedAppTraces = null;

		this.mLockAppTrace.lock();
		try {
			removeUnassignedUIDs();
			cleanseAppData();
			clonedAppTraces = new Hashtable<Integer, AppTrace>(
					this.AppTracesPerUID.size());
			for (Enumeration<Integer> en = this.AppTracesPerUID.keys(); en
					.hasMoreElements();) {
				
				Integer key = en.nextElement();
				
				AppTrace entries = AppTracesPerUID.get(key);
				final AppTrace copy = new AppTrace(entries);
				clonedAppTraces.put(key, copy);
			}
		} catch (Exception e) {
			clonedAppTraces = null;
		} finally {
			this.mLockAppTrace.unlock();
		}
		LOG.ii(TAG, "End copy Trace");  //$NON-NLS-1$
		return clonedAppTraces;
	}
	
	
	/**
	 * Snapshots the traces for storage. Only when the copy succeeded are the deltas zeroed and
	 * persisted with the current mobile baseline, since from then on they count traffic after the
	 * snapshot.
	 */
	public Hashtable<Integer, AppTrace> serialize() {
		this.dbg_dtLatestDatabaseBackup = new Date();
		long lStart = System.nanoTime();
		
		Hashtable<Integer, AppTrace> clonedAppTraces = cloneAppTraces_locked();
		if( clonedAppTraces != null ) {
			this.mobileRxDelta = 0;
			this.mobileTxDelta = 0;
			this.wifiRxDelta = 0;
			this.wifiTxDelta = 0;
			try {
				SharedPreferences sp = LocalPreferences.getSharedPreferences();
				if ( sp != null ){
					SharedPreferences.Editor edit = sp.edit();
		    		edit.putLong("bck.mr",this.mobileRxLast); //$NON-NLS-1$
		    		edit.putLong("bck.mt",this.mobileTxLast); //$NON-NLS-1$
		    		edit.putLong("bck.dmr", this.mobileRxDelta); //$NON-NLS-1$
		    		edit.putLong("bck.dmt", this.mobileTxDelta); //$NON-NLS-1$
		    		edit.putLong("bck.dwr", this.wifiRxDelta); //$NON-NLS-1$
		    		edit.putLong("bck.dwt", this.wifiTxDelta); //$NON-NLS-1$
					edit.commit();
				}
			} catch (Exception ex) {
				TMCoreMediator.onException(ex);
			}
		}		
		long lStop = System.nanoTime();
		// Nanoseconds to milliseconds. For example, 2,500,000 ns gives 2 ms after truncation.
		this.dbg_delayLatestDatabaseBackupMillis = (int)((lStop-lStart)/1E06);
		
		return clonedAppTraces;
	}
	
	@Override
	public void store_db(DataHelper _thehelper) {
		// Does nothing without a snapshot. The snapshot is dropped after saving, so it is stored
		// at most once.
		if (_thehelper != null && copyForDB != null) {  
			_thehelper.saveAppTrace(copyForDB);
			copyForDB = null;
    	}
	}
	
	@Override
	public boolean createCopyforDB(){
		this.copyForDB = cloneAppTraces_locked();
		if( this.copyForDB != null ){
			this.mobileRxDelta = 0;
			this.mobileTxDelta = 0;
			this.wifiRxDelta = 0;
			this.wifiTxDelta = 0;
			try{
				SharedPreferences sp = LocalPreferences.getSharedPreferences();
				if ( sp != null ){
					SharedPreferences.Editor edit = sp.edit();
		    		edit.putLong("bck.mr",this.mobileRxLast); //$NON-NLS-1$
		    		edit.putLong("bck.mt",this.mobileTxLast); //$NON-NLS-1$
		    		edit.putLong("bck.dmr", this.mobileRxDelta); //$NON-NLS-1$
		    		edit.putLong("bck.dmt", this.mobileTxDelta); //$NON-NLS-1$
		    		edit.putLong("bck.dwr", this.wifiRxDelta); //$NON-NLS-1$
		    		edit.putLong("bck.dwt", this.wifiTxDelta); //$NON-NLS-1$
					edit.commit();
				}
			}catch(Exception ex){
				TMCoreMediator.onException(ex);
			}
			return true;
		} else return false;
	}
	
	@Override
	public void clearCopyforDB(){
		this.copyForDB = null;
	}
	
	@Override
	public String getTag() {
		return Trace.TAG;
	}
	
	
	/**
	 * Rebuilds the traces from the database, then appends synthetic entries for traffic counted
	 * after the last snapshot. Those entries are built from the backed-up deltas, or for mobile
	 * from counter progress. A forced update follows. Failure increments the restore failure
	 * counter, plays a tone and is recorded in the app profile.
	 */
	public void deserialize_locked(DataHelper helper) {
		long lStart = System.currentTimeMillis();
		long lStartNano = System.nanoTime();
		boolean bSuccess = true;
		this.dbg_dtLatestDatabaseRestore = new Date();
		mLockAppTrace.lock();
        try{
    		// reset before the traces are restored from the database
    		resetAndInitAppTraces();
    		// Built before loading because resetAndInitAppTraces has just emptied the map. They
    		// are attached to the restored total trace afterwards.
    		AppTraceEntry fakeEntryMobile = null;
    		AppTraceEntry fakeEntryWifi = null;
    		try {
                AppTrace appTotalTraffic = AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
                if (appTotalTraffic != null) {
    				long mobileRxDeltaRestored = 0;
    				long mobileTxDeltaRestored = 0;
    				
                	SharedPreferences sp = LocalPreferences.getSharedPreferences();
                	if (sp != null) {
	    				this.mobileRxDelta = sp.getLong("bck.dmr", 0); //$NON-NLS-1$
	    				this.mobileTxDelta = sp.getLong("bck.dmt", 0); //$NON-NLS-1$
	    				this.wifiRxDelta = sp.getLong("bck.dwr", 0); //$NON-NLS-1$
	    				this.wifiTxDelta = sp.getLong("bck.dwt", 0); //$NON-NLS-1$
	    				long aux_mobileRxLast = sp.getLong("bck.mr", -1); //$NON-NLS-1$
	    				long aux_mobileTxLast = sp.getLong("bck.mt", -1); //$NON-NLS-1$
	    				
	    				// Negative stored Wi-Fi deltas are clamped to 0, so that no entry with
	    				// negative bytes is made.
	    				if(this.wifiRxDelta < 0) this.wifiRxDelta = 0;
	    				if(this.wifiTxDelta < 0) this.wifiTxDelta = 0;
	    				// Restore all prior delta traffics which were also associated to WIFI
	    				if (this.wifiRxDelta > 0 || this.wifiTxDelta > 0) {
		    				// Marked cleansed so that cleanseAppData does not rescale app entries
		    				// against this synthetic entry.
		    				fakeEntryWifi = new AppTraceEntry(this.dbg_dtLatestDatabaseRestore.getTime(),0,0,false/*isMobile*/,false /*displayOn*/);
				            fakeEntryWifi.countRxBytes = this.wifiRxDelta;
				            fakeEntryWifi.countTxBytes = this.wifiTxDelta;
				            fakeEntryWifi.setCleansed(true);
	    				}    				
	    				
	    				// Mobile traffic since the last snapshot is estimated as the current
	    				// counter minus the persisted baseline. A baseline of -1 leaves the
	    				// estimate at 0.
	    				updateDeviceTrafficCounter(mDeviceTrafficCounter);
			    		if( aux_mobileRxLast >= 0 && aux_mobileTxLast >= 0){
			    			mobileRxDeltaRestored = mDeviceTrafficCounter.mobileRx - aux_mobileRxLast;
			    			mobileTxDeltaRestored = mDeviceTrafficCounter.mobileTx - aux_mobileTxLast;
			    		}		    		
			    		// Example: baseline rx 10,000 and tx 2,000, counter now rx 3,000 and tx
			    		// 500 after a reboot, giving a sum of -8,500. That is below the backed-up
			    		// 1,200 + 300 = 1,500, so 1,200 and 300 are used.
			    		if(mobileRxDeltaRestored+mobileTxDeltaRestored < mobileRxDelta+mobileTxDelta){
			    			// restored delta is implausible, use the backed up delta instead
			    			mobileRxDeltaRestored = mobileRxDelta;
			    			mobileTxDeltaRestored = mobileTxDelta;
			    		}
			    		if( mobileRxDeltaRestored < 0 ) mobileRxDeltaRestored = 0;
		                if( mobileTxDeltaRestored < 0 ) mobileTxDeltaRestored = 0;
		                
			    		if(mobileRxDeltaRestored > 0 || mobileTxDeltaRestored > 0){
			                fakeEntryMobile = new AppTraceEntry(this.dbg_dtLatestDatabaseRestore.getTime(),0,0,true/*isMobile*/,false /*displayOn*/);
				            fakeEntryMobile.countRxBytes = mobileRxDeltaRestored;
				            fakeEntryMobile.countTxBytes = mobileTxDeltaRestored;
				            fakeEntryMobile.isCleansed = true;		    			
			    		}	                
                	}
                }
            } catch (Exception ex) {}     		
			
    		int size = helper.getTraceSize();
			// The helper's trace indices are 1-based. A loaded trace replaces any trace in the map
			// with the same UID, including the reserved ones.
			for (int i = 0; i < size; i++) {
				AppTrace entries = new AppTrace();
				int uid = entries.deserialize(helper, i+1);
							
				AppTracesPerUID.put(uid, entries);
			}
			
			AppTrace appTotalTraffic = AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
            if (appTotalTraffic != null) {				 
				if(fakeEntryWifi != null){
					appTotalTraffic.addEntry(fakeEntryWifi);
				}
				if(fakeEntryMobile != null) {
					appTotalTraffic.addEntry(fakeEntryMobile);
				}
            }
			
			// update internal Trace data
			long time = System.currentTimeMillis();
			// Bit 4 forces a new block for every trace and adds the empty tethering entry.
			update_internal(time, ToolsApi.isCurrentConnectionMobile(), (1<<4)); // update to main UID table
			updateListeners();
    	} catch (Exception ex) {
    		TMCoreMediator.onException(ex);
    		bSuccess = false;
    		ToolsApi.playTone(3);
		}finally{mLockAppTrace.unlock();}
		if(bSuccess){
			this.dbg_DBrst_success++;
		}else{
			this.dbg_DBrst_failed++;
		}
		long lStopNano = System.nanoTime();
		// Measures the whole restore, including time spent waiting for the lock.
		this.dbg_delayLatestDatabaseRestoreMillis = (int)((lStopNano-lStartNano)/1E06);
		int delay = (int) (System.currentTimeMillis() - lStart);
		TMSAppProfile prof = TMCoreMediator.getTMSAppProfile();
		prof.setLastRestore(lStart);
		prof.setLastRestoreDelay(delay);
        if( bSuccess == false ) prof.restoreFailedInc();        
	}
	
	/**
	 * Does not lock on its own. The _locked callers hold the lock when they call it. Entries are
	 * scaled per closed total entry; the last total entry is skipped because it is still open.
	 * Uncleansed app entries starting within it are summed, and if the sum exceeds the total, the
	 * larger entries are scaled by a ratio. Every visited entry is marked cleansed, and the traces
	 * are merged afterwards.
	 */
	public void cleanseAppData() {
	    AppTrace total = this.AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
	    long SumTrafficRx = 0;
	    long SumTrafficTx = 0;	
	    long AppCumTrafficRx = 0;
	    long AppCumTrafficTx = 0;	 
	    long time = System.currentTimeMillis();
	    // required to update for latest missing values
	    update_internal(time, ToolsApi.isCurrentConnectionMobile(), (1<<1)); // update to main UID table	 	     
	   
	    PriorityQueue<AppTraceEntry> appsRx = new PriorityQueue<AppTraceEntry>(10, new AppTraceEntryComperator(AppTraceEntryComperator.RX));
	    PriorityQueue<AppTraceEntry> appsTx = new PriorityQueue<AppTraceEntry>(10, new AppTraceEntryComperator(AppTraceEntryComperator.TX));
	    Iterator<AppTraceEntry> itAppEntries;
	    
	    ArrayList<AppTraceEntry> totalEntries = total.getEntries();
	    // for each entry of the total traffic except the latest one
	    for (int i = 0; i< totalEntries.size() - 1; i++) {
	    	AppTraceEntry totalEntry = totalEntries.get(i);               		    	
		    if (totalEntry.isCleansed() == false) {
		    	for ( Enumeration<Integer> enumAppTrace = AppTracesPerUID.keys(); enumAppTrace.hasMoreElements(); ) {
	    			Integer key = enumAppTrace.nextElement();	    			
	    			int iKey = key.intValue();
	    			// Reserved traces take no part in the sums, but both tethering traces count
	    			// like apps.
	    			if (iKey < UID_THRESHOLD && iKey != UID_TETHERING_WIFI && iKey != UID_TETHERING_USB) {
	    				// internal traces are skipped, the mobile debug trace is only marked as cleansed
	    				if (iKey == UID_DEBUG_MOBILE_TRAFFIC) {
	    					itAppEntries = AppTracesPerUID.get(key).getEntries().iterator();
	    					while (itAppEntries.hasNext()) {
	    						AppTraceEntry appEntry = itAppEntries.next();
	    						if (appEntry.isCleansed() == false && appEntry.start < totalEntry.stop) {
	    							appEntry.setCleansed(true);
	    						}
	    					}
	    				}
	    				continue;
	    			}
	    			itAppEntries = AppTracesPerUID.get(key).getEntries().iterator();
	    			while (itAppEntries.hasNext()) {
	    				AppTraceEntry appEntry = itAppEntries.next();
	    				// collect the uncleansed entries starting within the total entry
	    				if (appEntry.isCleansed() == false && appEntry.start >= totalEntry.start && appEntry.start < totalEntry.stop) {
	    					appsRx.add(appEntry);
	    					appsTx.add(appEntry);
	    					// compute Sum of traffics
	    					SumTrafficRx += appEntry.getDeltaRxBytes();
	    					SumTrafficTx += appEntry.getDeltaTxBytes();
	    				}
	    			}
		    	}
		    	totalEntry.setCleansed(true);	    		

				long TotalTrafficRx = totalEntry.getDeltaRxBytes();
				long TotalTrafficTx = totalEntry.getDeltaTxBytes();
					
		    	// Only entries that push the running unscaled sum past half of the total are
		    	// scaled. Example: total rx 100, threshold 50, apps 80, 30 and 10, sum 120. If 80
		    	// is polled first, 80 > 50, so cleanseRx(120/100 = 1.2). Then 30 + 0 and 10 + 30
		    	// stay below 50 and are left as they are.
		    	long RxThreshold = TotalTrafficRx/2;
		    	long TxThreshold = TotalTrafficTx/2;	
		    	
		    	
		    	// process for RX
		    	boolean cleanse = (SumTrafficRx > TotalTrafficRx) ? true : false;	    
		    	while (appsRx.size() > 0) {
		    		AppTraceEntry appEntry = appsRx.poll();	
		    		
		    		if (cleanse && appEntry.getDeltaRxBytes() + AppCumTrafficRx > RxThreshold) {
						// The ratio divides the unscaled remainder of the app sum by the remainder
						// of the total: (Sum - Cum)/(Total - Cum).
						double ratioRxAppTotal = (double)(SumTrafficRx - AppCumTrafficRx)/(TotalTrafficRx - AppCumTrafficRx);		
						appEntry.cleanseRx(ratioRxAppTotal);
		    		} else {
		    			AppCumTrafficRx += appEntry.getDeltaRxBytes();
		    		} 
		    		
					appEntry.setCleansed(true);
		    	}
		    	// process for TX
		    	cleanse = (SumTrafficTx > TotalTrafficTx) ? true : false;	    
		    	while (appsTx.size() > 0) {
		    		AppTraceEntry appEntry = appsTx.poll();	
		    		if (cleanse && appEntry.getDeltaTxBytes() + AppCumTrafficTx > TxThreshold) {
						double ratioTxAppTotal = (double)(SumTrafficTx - AppCumTrafficTx)/(TotalTrafficTx - AppCumTrafficTx);
						appEntry.cleanseTx(ratioTxAppTotal);		
		    		} else {
		    			AppCumTrafficTx += appEntry.getDeltaTxBytes();		    			
		    		}	    		
		    		appEntry.setCleansed(true);
		    	}
		    	// All accumulators are reset, so each total entry is cleansed independently.
		    	appsRx.clear();
		    	appsTx.clear();
		    	SumTrafficRx = 0;
		    	SumTrafficTx = 0;
		    	AppCumTrafficRx = 0;
		    	AppCumTrafficTx = 0;
		    }
	    }
	    this.mergeAppTraceEntries();
	}

	/**
	 * For each trace, walks from the newest entry backwards, merging a cleansed pair when the
	 * states are equal, the starts are less than an hour apart and they share HOUR_OF_DAY.
	 * Example: 09:55 and 10:10 are not merged, since the hours differ. A right entry that cannot
	 * merge is flagged isNotMergeable.
	 */
	private void mergeAppTraceEntries() {
		int size1, i;
		AppTrace appTrace;
		AppTraceEntry appEntryA, appEntryB;
		ArrayList<AppTraceEntry> entries;
		Enumeration<Integer> enumAppTrace;
		Calendar calA = new GregorianCalendar();
		Calendar calB = new GregorianCalendar();
		
		for (enumAppTrace = AppTracesPerUID.keys(); enumAppTrace.hasMoreElements();) {
			Integer key = enumAppTrace.nextElement();
			appTrace = AppTracesPerUID.get(key);
			if(appTrace == null) continue;
			
			entries = appTrace.getEntries();
			size1 = entries != null  ? entries.size() : 0;
			if(entries == null || size1 < 2 ) continue;
			appEntryB = entries.get(size1-1);
			// A trace whose newest entry is flagged was fully merged in an earlier run.
			if (appEntryB.isNotMergeable)
				continue;
			calB.setTimeInMillis(appEntryB.start);
			for (i = entries.size() - 2; i >= 0; i--) {
				appEntryA = entries.get(i);
				
				calA.setTimeInMillis(appEntryA.start);
				
				if (appEntryA.isCleansed() && appEntryB.isCleansed()) {
					if (appEntryA.stateEqual(appEntryB) &&
						// if both entries lie within the same hour
						Math.abs(calB.getTimeInMillis() - calA.getTimeInMillis()) < DateUtils.HOUR_IN_MILLIS &&
						calB.get(Calendar.HOUR_OF_DAY)== calA.get(Calendar.HOUR_OF_DAY)) 
					{
						// The later entry is folded into the earlier one and removed. The merged
						// entry then becomes the right neighbour for the next step.
						appEntryA.mergeWith(appEntryB);
						entries.remove(i + 1);						
					} 
					else 
					{
						// indicate current appEntryB is at right border and is not able to be merged with appEntryA to the left
						appEntryB.isNotMergeable = true;
					}
				}
				// An entry flagged isNotMergeable marks where an earlier pass stopped, so nothing
				// to its left needs rescanning.
				if (appEntryA.isNotMergeable)
					break;
				
				// The calendars are swapped so that calB holds the start of the new right
				// neighbour without allocating another Calendar.
				Calendar calTemp = calB;
				calB = calA;
				calA  = calTemp;
				appEntryB = appEntryA;
			}
		}
	}

	public List<ViewTraceEntries_ListElement> dbgGetAppDump_ListView(Integer uid) {
    	return null;
    }	
    
    protected int dbgCountDetailedTraceEntries()
    {
    	return 0; 
    }
    
    /**
     * Writes each trace's name and then that trace's own dump, in hashtable order.
     */
    public void dbgPrint(PrintWriter pw) {
        Enumeration <Integer> key = AppTracesPerUID.keys();
        while (key.hasMoreElements()) {
	        Integer key_value = key.nextElement();
	        AppTrace entry = AppTracesPerUID.get(key_value); 
	        pw.println("App Name: " + entry.getApplicationName()); //$NON-NLS-1$
	        
	        entry.dbgPrint(pw);
        }
    }
	        
    /**
     * Writes the live TrafficStats counters first, so the traces can be compared with the device
     * totals.
     */
    public void dbgPrint(PrintWriter pw, Context theContext) {
	    pw.println("getMobileRxBytes: " + TrafficStats.getMobileRxBytes()); //$NON-NLS-1$
        pw.println("getMobileTxBytes: " + TrafficStats.getMobileTxBytes()); //$NON-NLS-1$
        pw.println("getTotalRxBytes: " + TrafficStats.getTotalRxBytes());	 //$NON-NLS-1$        
        pw.println("getTotalTxByte: " + TrafficStats.getTotalTxBytes()); //$NON-NLS-1$
        
        Enumeration <Integer> keys = AppTracesPerUID.keys();
			while (keys.hasMoreElements()) {
				Integer key_value = keys.nextElement();
				AppTrace entry = AppTracesPerUID.get(key_value); 
				pw.print("App Name: " + entry.getApplicationName() + "  UID:" + key_value); //$NON-NLS-1$ //$NON-NLS-2$
				pw.println();
				
				entry.dbgPrint(pw);
			}
    }
	        
    /**
     * Writes a single header row, followed by each trace's CSV rows and a blank line.
     */
    public void dbgPrintCsv(PrintWriter pw) {
	    pw.println("getMobileRxBytes: " + TrafficStats.getMobileRxBytes() + ";"); //$NON-NLS-1$
        pw.println("getMobileTxBytes: " + TrafficStats.getMobileTxBytes() + ";"); //$NON-NLS-1$
        pw.println("getTotalRxBytes: " + TrafficStats.getTotalRxBytes() + ";");	 //$NON-NLS-1$        
        pw.println("getTotalTxByte: " + TrafficStats.getTotalTxBytes() + ";"); //$NON-NLS-1$
        
        Enumeration <Integer> keys = AppTracesPerUID.keys();
        
        pw.println("App Name; UID;Network;isCleansed;isDisplayOn;isNotMergeable;StartTime;StopTime;Duration[sec];Duration;CountRxBytes;CountTxBytes;StopRxBytes;StopTxBytes;RxBytesUncleansed;TxBytesUncleansed;Usage Time; Transfer Counter;"); //$NON-NLS-1$
        
			while (keys.hasMoreElements()) {
				
				Integer key_value = keys.nextElement();
				AppTrace entry = AppTracesPerUID.get(key_value); 
			
				entry.dbgPrintcsv(pw);
				pw.println();
			}
    }
	
    /**
     * Same content as the debug print, returned as one string with newline separators.
     */
    public String toString(Context theContext) {
        String res = ""; //$NON-NLS-1$
	    res += "getMobileRxBytes: " + TrafficStats.getMobileRxBytes() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
         res += "getMobileTxBytes: " + TrafficStats.getMobileTxBytes() + "\n"; //$NON-NLS-1$//$NON-NLS-2$
         res += "getTotalRxBytes: " + TrafficStats.getTotalRxBytes() + "\n";	//$NON-NLS-1$//$NON-NLS-2$        
         res += "getTotalTxByte: " + TrafficStats.getTotalTxBytes() + "\n"; //$NON-NLS-1$//$NON-NLS-2$
        
        Enumeration <Integer>key = AppTracesPerUID.keys();
		while (key.hasMoreElements()) {
			Integer key_value = key.nextElement();
			AppTrace entry = AppTracesPerUID.get(key_value); 
			res += "App Name: " + entry.getApplicationName() + " UID: " + key_value + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			res += entry.toString(); 
		}	
		return res;
    }

    /**
     * app must be a decimal UID. A non-numeric or unknown UID throws, and the exception is
     * swallowed, so the result stays empty.
     */
    public String dbgGetAppDump(String app) {
        String dump = ""; //$NON-NLS-1$
        try {
            Integer key = Integer.valueOf(app);
            AppTrace entries = AppTracesPerUID.get(key);            
            dump += app + "\n\n" + entries.dbgToTextView(); //$NON-NLS-1$
        } catch (Exception ex) { }
        return dump;
    }
    
    public Date dbgGetTimeLatestDataBaseBackup() {
    	return this.dbg_dtLatestDatabaseBackup;
    }

    public Date dbgGetTimeLatestDataBaseRestore() {
    	return this.dbg_dtLatestDatabaseRestore;
    }
    
    /**
     * Formats "delay: Xms / Yms, [N ok]", adding " / M ERR" when failures exist. Returns null
     * before the first backup.
     */
    public String dbgGetInfoLatestDataBaseBackup() {
    	String raw = null;
    	if(this.dbg_dtLatestDatabaseBackup != null) {
    		raw = "delay: " + this.dbg_delayLatestDatabaseBackupMillis + "ms / " + this.dbg_delayLatestDatabaseBackupThreadMillis + "ms, " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    			"[" + this.dbg_DBbck_success + " ok";			 //$NON-NLS-1$ //$NON-NLS-2$
    		if(this.dbg_DBbck_failed != 0) {
    			raw += " / " + this.dbg_DBbck_failed + " ERR]"; //$NON-NLS-1$ //$NON-NLS-2$
    		} else {
    			raw += "]"; //$NON-NLS-1$
    		}
    	}
    	return raw;
    }
    
    public String dbgGetInfoLatestDataBaseRestore() {
    	String raw = null;
    	// Returns null until a restore with a positive measured delay has happened.
    	if(this.dbg_dtLatestDatabaseRestore != null && this.dbg_delayLatestDatabaseRestoreMillis > 0) {
    		raw = "delay: " + this.dbg_delayLatestDatabaseRestoreMillis + "ms, " + //$NON-NLS-1$ //$NON-NLS-2$
    			"[" + this.dbg_DBrst_success + " ok"; //$NON-NLS-1$ //$NON-NLS-2$
    		if(this.dbg_DBrst_failed != 0 ) {
    			raw += " / " + this.dbg_DBrst_failed + " ERR]"; //$NON-NLS-1$ //$NON-NLS-2$
    		} else {
    			raw += "]"; //$NON-NLS-1$
    		}
    	}
    	return raw;
    }
       
    public void setDisplayOn(boolean _displayOn) {
        this.displayOn = _displayOn;
    }

       
    /**
     * Reads the total trace's traffic for the given day.
     */
    public Traffic_Entry getTotal(Calendar _day){
	    AppTrace totalTraffic = AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
	    return totalTraffic.getTraffic(_day);
    }

    
    /**
     * uid must have a trace in the map; otherwise get returns null and the call throws.
     */
    public AppTraffic_Entry getAppTraffic(Calendar _day, int uid){
	    AppTrace appTraffic = AppTracesPerUID.get(uid);
	    return appTraffic.getAppTraffic(_day);
    }

    /**
     * The apps' mobile and Wi-Fi bytes per day over the last BACK_LOG_SIZE_DAY days, one entry per
     * app and day with traffic, keyed by day of year and package name (the uid's digits where it
     * has none). Of the internal traces only tethering and uncategorized traffic are listed.
     */
    public ArrayList<AppTraffic_Entry> getAppTrafficPerDay() {
    	final ArrayList<AppTraffic_Entry> list = new ArrayList<AppTraffic_Entry>();
    	final PackageManager pm = TMCoreMediator.getAppContext().getPackageManager();
    	final Calendar day = new GregorianCalendar();
    	mLockAppTrace.lock();
    	try {
    		for (final AppTrace trace : AppTracesPerUID.values()) {
    			final int uid = trace.getUID();
    			// Uses <=, so UID_THRESHOLD itself is excluded as well.
    			if (uid <= UID_THRESHOLD && uid != UID_TETHERING_WIFI && uid != UID_UNCATEGORIZED && uid != UID_TETHERING_USB)
    				continue;
    			final String name = pm.getNameForUid(uid);
    			// The calendar restarts at now for each trace and moves back one day per
    			// iteration, giving 60 days with today as the first.
    			day.setTimeInMillis(System.currentTimeMillis());
    			for (int i = 0; i < BACK_LOG_SIZE_DAY; i++, day.add(Calendar.DAY_OF_YEAR, -1)) {
    				final AppTraffic_Entry entry = trace.getAppTraffic(day);
    				if (entry.mobileTotalBytes + entry.wifiTotalBytes == 0)
    					continue;
    				entry.day = day.get(Calendar.DAY_OF_YEAR);
    				entry.pkgName = name != null ? name : Integer.toString(uid);
    				list.add(entry);
    			}
    		}
    	} finally {
    		mLockAppTrace.unlock();
    	}
    	return list;
    }
    

	/**
	 * Adjusts the start traffic so that its mobile or Wi-Fi sum equals _value, splitting the
	 * change equally between rx and tx. Example: old mobile 300, new value 1,000, delta 700, so rx
	 * and tx each get +350. An odd delta loses a byte to integer division. The same block is added
	 * to the total trace, keeping the total consistent.
	 */
	public void setStartTraffic(long _value, boolean _ismobile) {
		AppTrace setTraffic = AppTracesPerUID.get(UID_SET_TRAFFIC);		
		DataBlock traffic = setTraffic.getStartTraffic();
		long old_value = 0;
		    
		if (_ismobile)
			old_value = traffic.RxBytesMobile+traffic.TxBytesMobile;
		else
			old_value = traffic.RxBytesWifi+traffic.TxBytesWifi;
		long delta = _value-old_value;
		DataBlock blockdelta = new DataBlock();
		if (_ismobile){
			blockdelta.RxBytesMobile = delta/2;
			blockdelta.TxBytesMobile = delta/2;
		}
		    
		else
		{
			blockdelta.RxBytesWifi = delta/2;
			blockdelta.TxBytesWifi = delta/2;
		}
		setTraffic.incStartTraffic(blockdelta, this.StartDay);    	        

		AppTrace totalTraffic = AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
		totalTraffic.getStartTraffic();
		totalTraffic.incStartTraffic(blockdelta, this.StartDay);
    }
	

	/**
	 * Returns rx plus tx of the start traffic for the requested network type.
	 */
	public long getStartTraffic(boolean _ismobile) {
		AppTrace setTraffic = AppTracesPerUID.get(UID_SET_TRAFFIC);
		DataBlock traffic = setTraffic.getStartTraffic();
		long result = 0;
		if (_ismobile)
			result = traffic.RxBytesMobile+traffic.TxBytesMobile;
		else
			result = traffic.RxBytesWifi+traffic.TxBytesWifi;
		return result;
    }
	
	

	
	/**
	 * Takes effect at the next summary rebuild, which passes it to the comparator.
	 */
	public void setSortOrder(int order){
		this.mSortOrder = order;
	}
	
	public int getSortOrder(){
		return mSortOrder;
	}
	
	
	public static int getUidUncategorized() {
		return UID_UNCATEGORIZED;
	}

	public static int getUidTotalTraffic() {
		return UID_TOTAL_TRAFFIC;
	}
		
	public static int getUidDebugMobileTraffic() {
		return UID_DEBUG_MOBILE_TRAFFIC;
	}
	
	public static int getUidDebugAppsumTraffic() {
		return UID_DEBUG_APPSUM_TRAFFIC;
	}

	public static int getUidDebugDiffTraffic() {
		return UID_DEBUG_DIFF_TRAFFIC;
	}

	public static int getUidDebugSetTraffic() {
		return UID_SET_TRAFFIC;
	}
	

	public static int getUidTetheringUSB() {
		return UID_TETHERING_USB;
	}

	public static int getUidTetheringWifi() {
		return UID_TETHERING_WIFI;
	}
	
	
	/**
	 * Wall-clock ms of the first crossing, with -1 meaning none. checkLimit_month sets and clears
	 * it as well.
	 */
	public void setTrafficLimitMonth_reached_ts(long lTs){
		mTrafficLimitMonth_reached_ts = lTs;
	}
	
	public long getTrafficLimitMonth_reached_ts(){
		return mTrafficLimitMonth_reached_ts;
	}	
	
	
	public long getmTrafficLimitMonth() {
		return mTrafficLimitMonth;
	}

	public void setmTrafficLimitMonth(long mTrafficLimitMonth) {
		this.mTrafficLimitMonth = mTrafficLimitMonth;
	}

	public boolean ismTrafficLimitMonth_enabled() {
		return mTrafficLimitMonth_enabled;
	}

	public void setmTrafficLimitMonth_enabled(boolean mTrafficLimitMonth_enabled) {
		this.mTrafficLimitMonth_enabled = mTrafficLimitMonth_enabled;
	}


	public int getTrafficStartDay() {
		return StartDay;
	}

	/**
	 * Sets the same field as setStartDay but without clearing the traces. The constructor uses it
	 * for the initial value.
	 */
	public void setTrafficStartDay(int startDay) {
		StartDay = startDay;
	}
	
	
	public int getmTrafficLimitMonth_reached() {
		return mTrafficLimitMonth_reached;
	}

	/**
	 * Stores a 0-based Calendar.MONTH of the billing period start, or -1.
	 */
	public void setmTrafficLimitMonth_reached(int mTrafficLimitMonth_reached) {
		this.mTrafficLimitMonth_reached = mTrafficLimitMonth_reached;
	}

	
	
	public void setTrafficLimitWeek_reached_ts(long lTs){
		mTrafficLimitWeek_reached_ts = lTs;
	}
	
	public long getTrafficLimitWeek_reached_ts(){
		return mTrafficLimitWeek_reached_ts;
	}	


	public long getmTrafficLimitWeek() {
		return mTrafficLimitWeek;
	}
	public void setmTrafficLimitWeek(long mTrafficLimitWeek) {
		this.mTrafficLimitWeek = mTrafficLimitWeek;
	}

	public boolean ismTrafficLimitWeek_enabled() {
		return mTrafficLimitWeek_enabled;
	}

	public void setmTrafficLimitWeek_enabled(boolean mTrafficLimitWeek_enabled) {
		this.mTrafficLimitWeek_enabled = mTrafficLimitWeek_enabled;
	}
	

	public int getStartDayOfWeek() {
		return StartDayOfWeek;
	}

	/**
	 * Expects a Calendar.DAY_OF_WEEK value from 1 to 7, which checkLimit_week compares against the
	 * current DAY_OF_WEEK.
	 */
	public void setStartDayOfWeek(int startDay) {
		StartDayOfWeek = startDay;
	}
	
	public int getmTrafficLimitWeek_reached() {
		return mTrafficLimitWeek_reached;
	}

	public void setmTrafficLimitWeek_reached(int mTrafficLimitWeek_reached) {
		this.mTrafficLimitWeek_reached = mTrafficLimitWeek_reached;
	}

	
	

	public void setTrafficLimitDay_reached_ts(long lTs){
		mTrafficLimitDay_reached_ts = lTs;
	}
	
	public long getTrafficLimitDay_reached_ts(){
		return mTrafficLimitDay_reached_ts;
	}		
	
	
	public long getmTrafficLimitDay() {
		return mTrafficLimitDay;
	}

	public void setmTrafficLimitDay(long mTrafficLimitDay) {
		this.mTrafficLimitDay = mTrafficLimitDay;
	}

	public boolean ismTrafficLimitDay_enabled() {
		return mTrafficLimitDay_enabled;
	}

	public void setmTrafficLimitDay_enabled(boolean mTrafficLimitDay_enabled) {
		this.mTrafficLimitDay_enabled = mTrafficLimitDay_enabled;
	}

	public int getmTrafficLimitDay_reached() {
		return mTrafficLimitDay_reached;
	}

	public void setmTrafficLimitDay_reached(int mTrafficLimitDay_reached) {
		this.mTrafficLimitDay_reached = mTrafficLimitDay_reached;
	}	
	
	public void setTrafficLimitCustom_reached_ts(long lTs){
		mTrafficLimitCustom_reached_ts = lTs;
	}
	
	public long getTrafficLimitCustom_reached_ts(){
		return mTrafficLimitCustom_reached_ts;
	}	
	
	
	public long getmTrafficLimitCustom() {
		return mTrafficLimitCustom;
	}

	public void setmTrafficLimitCustom(long mTrafficLimitCustom) {
		this.mTrafficLimitCustom = mTrafficLimitCustom;
	}

	public boolean ismTrafficLimitCustom_enabled() {
		return mTrafficLimitCustom_enabled;
	}

	public void setmTrafficLimitCustom_enabled(boolean mTrafficLimitCustom_enabled) {
		this.mTrafficLimitCustom_enabled = mTrafficLimitCustom_enabled;
	}
	public int getStartDayCustom() {
		return StartDayCustom;
	}

	/**
	 * Day of month on which the custom period starts. checkLimit_custom uses it to decide which
	 * month the mark refers to.
	 */
	public void setStartDayCustom(int startDay) {
		StartDayCustom = startDay;
	}
	
	public int getmTrafficLimitCustom_reached() {
		return mTrafficLimitCustom_reached;
	}

	public void setmTrafficLimitCustom_reached(int mTrafficLimitCustom_reached) {
		this.mTrafficLimitCustom_reached = mTrafficLimitCustom_reached;
	}

	
	
	/**
	 * Mobile bytes received since the last snapshot or clear. This is the value that is backed up
	 * as bck.dmr.
	 */
	public long getMobileRxDelta() {
		return this.mobileRxDelta;
	}
	
	public long getMobileTxDelta() {
		return this.mobileTxDelta;
	}
	
	public long getWifiRxDelta() {
		return this.wifiRxDelta;
	}
	
	public long getWifiTxDelta() {
		return this.wifiTxDelta;
	}
}
