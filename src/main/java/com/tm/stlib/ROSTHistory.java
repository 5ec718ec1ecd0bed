package com.tm.stlib;

import android.support.annotation.Nullable;

import com.tm.corelib.ROContext;
import com.tm.speedtest.SpeedTestRecord;
import com.tm.speedtest.SpeedTestStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Static access to stored speed tests. Every operation does nothing while the core lib is disabled
 * remotely.
 */
public abstract class ROSTHistory{
	
	/** 
	 * clear all speed tests
	 */
	public static void clearSpeedTests(){
		if ( ROContext.isCoreLibDisabledRemotely() == false ) {
			SpeedTestStorage.clear() ; 
		}
	}
	
	/** 
	 * clear the referenced entries
	 * @param _entries - list of entries to be deleted
	 */
	public static void deleteSpeedTestEntries(List<ROSTHistoryEntry> _entries){
		// A null or empty list does nothing.
		if ( ROContext.isCoreLibDisabledRemotely() == false && _entries != null && !_entries.isEmpty() ) {
			
			List<SpeedTestRecord> _speedTests = new ArrayList<SpeedTestRecord>(_entries.size()) ; 
			
			for (ROSTHistoryEntry entry : _entries) {
				_speedTests.add(entry.getRecord()) ;
			}
			
			SpeedTestStorage.delete(_speedTests) ; 
		}
	}
	
	/**
	 * Save a speed test entry
	 */
	public static void saveSpeedTest(ROSTHistoryEntry _entry){
		if ( ROContext.isCoreLibDisabledRemotely() == false ) {
			// _entry must not be null, or getRecord throws NullPointerException.
			SpeedTestStorage.save( _entry.getRecord() ) ; 
		}
	}
	
	/**
	 * Get all speed tests 
	 * bulk operation - use with care
	 */
	public static ROSTHistoryEntry[] getSpeedTests(){
	
		ROSTHistoryEntry[] _speedEnries = null ; 
		
		if ( ROContext.isCoreLibDisabledRemotely() == false ) {
		
			SpeedTestRecord[] _data = SpeedTestStorage.getRecords(0);
			_speedEnries = new ROSTHistoryEntry[0] ;
			if ( _data != null && _data.length > 0){
					_speedEnries = new ROSTHistoryEntry[_data.length] ;
				for ( int i =0 ; i < _data.length ; i++ ){
					_speedEnries[i] = new ROSTHistoryEntry(_data[i]) ;
				}
			}
		}
		
		return _speedEnries ; 
	}

	/**
	 * getEntryByTimestamp<br />
	 * Can be used to get a {@link ROSTHistoryEntry}, which was saved at the given Timestamp.
	 * Expensive lookup!
	 * @param _referenceTimestamp - Timestamp in Milliseconds (System.currentTimeMillis();)
	 * @return the matching entry, or null if there is none
	 */
	@Nullable
	public static ROSTHistoryEntry getEntryByTimestamp(final long _referenceTimestamp){
		// Loads every stored record, then scans them in order. Only an exact millisecond match
		// counts, and the first match wins.
		ROSTHistoryEntry[] entries = getSpeedTests();
		if (entries != null){
			for(ROSTHistoryEntry entry : entries){
				if (entry.getTime() == _referenceTimestamp) {
					return entry;
				}
			}

			return null;
		}else{
			return null;
		}
	}
}
