/*
 * Gathers runtime statistics of the monitoring process and writes them as brace-delimited fields
 * into a server message. update() adds the seconds since its previous call to the uptime total,
 * measured with SystemClock.elapsedRealtime. appendToServerMessage reports the interval since the
 * last report, uptime, restart and memory-pressure counts, the last packed-message time and the
 * stored reboot counter. It then resets those counters, so each report covers the time since the
 * previous one. Backup, restore, service, alarm and trace fields are only recorded and read
 * through getters and are not reset.
 */
package com.tm.monitoring;

import android.os.SystemClock;

import com.tm.prefs.local.LocalPreferences;
import com.tm.util.Tools;

public final class TMSAppProfile {

	/**
	 * Wall-clock time of the last report in ms; 0 until the first report.
	 */
	public long	dtLastAppProfileTransmission = 0L;
	
	public int	iTmsUpTime = 0;
	public int	iTmsRestarts = 0;
	public int	iDeviceRestarts;
	

    /**
     * elapsedRealtime baseline for uptime; 0 means no baseline yet.
     */
    public long	rtLastSystemRealtime = 0L;
    
    public int	iMemoryPressureEvents = 0;
    
	public void addMemoryPressure()
	{
		iMemoryPressureEvents++;
	}
	
    public void update(){
        
    	final long rtNow = SystemClock.elapsedRealtime();
    	
    	// The first call only sets the baseline; if the clock is not ahead, for example after
    	// elapsedRealtime restarts at device boot, nothing is added and the baseline is replaced.
    	if(rtLastSystemRealtime>0&&rtNow>rtLastSystemRealtime)
    	{
        	// Whole seconds only, remainder dropped: a baseline of 10,000 ms and now at 75,500 ms
        	// adds 65 s.
        	final long iDeltaSec = (rtNow-rtLastSystemRealtime)/1000l;
        	iTmsUpTime = iTmsUpTime+(int)iDeltaSec;
    	    	
    	}
    	
    	rtLastSystemRealtime = rtNow;
    }
    
    public void appendToServerMessage(StringBuilder _sb, long _dtNow, long _rtNow){
    
        // ptt is left out of the first report because there is no earlier transmission time.
        if(dtLastAppProfileTransmission>0){
        	
        	final int iInterval = (int)((_dtNow-dtLastAppProfileTransmission)/1000l);
        	
        	_sb.append("ptt{"+iInterval+"}");
        	
        }
        
    	// Adds the time since the last update, e.g. 120 s stored plus 30,500 ms gives 150.
    	final int iUptime = iTmsUpTime+(int)((_rtNow-rtLastSystemRealtime)/1000l);
        
    	_sb.append("paut{"+iUptime+"}");
    	
    	_sb.append("pars{"+iTmsRestarts+"}");
    	_sb.append("pdrs{"+iDeviceRestarts+"}");

    	_sb.append("pmp{"+iMemoryPressureEvents+"}");
    	_sb.append("plm{");
		    
    	_sb.append(Tools.timeToHex(lastMessagePacked));
    	
    	_sb.append("}");
    	
    	_sb.append("preb{" + LocalPreferences.getRebootCounter() + "}");
    
    	
    	// Must come after all values are appended; it zeroes the counters and the stored reboot
    	// counter and moves both baselines to now.
    	reset(_dtNow,_rtNow);
    }
    
	private void reset(long _dtNow, long _rtNow) {
		
		
        dtLastAppProfileTransmission = _dtNow;
        
        rtLastSystemRealtime = _rtNow;
        
    	iTmsUpTime = 0;
    	iTmsRestarts = 0;
    	iDeviceRestarts = 0;
    	iMemoryPressureEvents = 0;
    	LocalPreferences.commitRebootCounter(0);
		
	}
	
	int backupAttempt;
	long lastBackup;
	int lastBackupDelay;
	
	int backupFailed;
	
	/**
	 * Records the start time and counts the attempt; delay and failure are set through their own
	 * methods.
	 */
	public void setLastBackup(long start) {
		this.lastBackup = start;
		this.backupAttempt++;
	}
	

	
	public void setLastBackupDelay(int lastBackupDelay) {
		this.lastBackupDelay = lastBackupDelay;
	}
	

	
	public void backupFailedInc() {
		this.backupFailed++;
	}
	
	
	
	int restoreAttempt;
	
	long lastRestore;
	int lastRestoreDelay;
	
	int restoreFailed;
	
	public void setLastRestore(long start) {
		this.lastRestore = start;
		this.restoreAttempt++;
	}
	

	
	public void setLastRestoreDelay(int lastRestoreDelay) {
		this.lastRestoreDelay = lastRestoreDelay;
	}
	

	
	public void restoreFailedInc() {
		this.restoreFailed++;
	}
	
	
	public long getDtLastAppProfileTransmission(){
		return dtLastAppProfileTransmission;
	}
	
	public long getLastRestore() {
		return this.lastRestore;
	}
	
	public int getLastRestoreDelay() {
		return this.lastRestoreDelay;
	}

	
	public int getRestoreAttempt() {
		return this.restoreAttempt;
	}

	public int getRestoreFailed() {
		return this.restoreFailed;
	}

	
	public long getLastBackup() {
		return this.lastBackup;
	}
	
	public int getLastBackupDelay() {
		return this.lastBackupDelay;
	}

	
	public int getBackupAttempt() {
		return this.backupAttempt;
	}

	public int getBackupFailed() {
		return this.backupFailed;
	}
	
	
/**
 * *******************************************************
 * start state of an app
 */
	    long lastAppStart;
		
		/**
		 * Package-private with getters only in this class; appendToServerMessage reads
		 * lastMessagePacked for the plm field.
		 */
		long lastServiceStartSent;
		long lastServiceStart;
		int serviceStartAttempt;
		int serviceCreateSuccess;
		int serviceStartSuccess;
		
		long lastServiceStopSent;
		long lastServiceStop;
		int serviceStopAttempt;
		int serviceStopSuccess;
		
		long lastAlarmSetup;
		int alarmSetupAttempt;
		long lastAlarmWaked;
		int alarmWakeAttempt;
		
		long lastTraceUpdate;
		int updateTraceAttempt;
		
		long lastMessagePacked;
		int messagePackedDelay;
		
		
		public long getLastAppStart() {
			return this.lastAppStart;
		}
		
		public long getLastServiceStartSent() {
			return this.lastServiceStartSent;
		}
		
		public long getLastServiceStart() {
			return this.lastServiceStart;
		}
		
		
		public int getServiceStartAttempt() {
			return this.serviceStartAttempt;
		}
		
		public int getServiceCreateSuccess() {
			return this.serviceCreateSuccess;
		}
		
		public int getServiceStartSuccess() {
			return this.serviceStartSuccess;
		}
		
		public long getLastServiceStopSent() {
			return this.lastServiceStopSent;
		}
		
		public long getLastServiceStop() {
			return this.lastServiceStop;
		}
		
		
		public int getServiceStopAttempt() {
			return this.serviceStopAttempt;
		}
		
		public int getServiceStopSuccess() {
			return this.serviceStopSuccess;
		}
		
		public long getLastAlarmSetup() {
			return this.lastAlarmSetup;
		}
		
		public int getAlarmSetupAttempt() {
			return this.alarmSetupAttempt;
		}
		
		public long getLastAlarmWaked() {
			return this.lastAlarmWaked;
		}
		
		public int getAlarmWakeAttempt() {
			return this.alarmWakeAttempt;
		}
		
		public long getLastTraceUpdate() {
			return this.lastTraceUpdate;
		}
		
		public int getUpdateTraceAttempt() {
			return this.updateTraceAttempt;
		}
		
		public long getLastMessagePacked() {
			return this.lastMessagePacked;
		}
		
		public int getMessagePackedDelay() {
			return this.messagePackedDelay;
		}
		
}
