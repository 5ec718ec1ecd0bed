/*
 * Keeps running counts of call attempts, call durations and failed calls, split by direction
 * (incoming or outgoing) and by location state (none, HOME, WORK, ROAMING). Each count is held
 * twice: as a plain int total and as a CdrData accumulator. The constructor and load() reset every
 * accumulator to zero at the current time and re-read the int totals from TMMonitor.getNumOfCalls.
 * onCallReceived turns the monitor's call tickets into CdrData records and takes one of two paths.
 * If the batch starts on a different day from lastTs, it stores to the database and reloads.
 * Otherwise it adds the records into both kinds of counter and writes the accumulators through
 * update().
 */
package com.tm.monitoring;

import android.os.Build;
import android.provider.CallLog;

import com.tm.prefs.local.LocalPreferences;
import com.tm.qos.CallLogEntry;
import com.tm.qos.Call_Entry;
import com.tm.util.Tools;
import com.tm.util.ToolsTraffic;

import java.util.ArrayList;
import java.util.List;

/**
 * TMCalls.java
 * 
 * Call attempts and durations most important values are: inAttempt, inDur, inFailed, and their
 * outGoing equivalents.
 */
public final class TMCalls {
	/**
	 * Incoming int totals. load() seeds them from TMMonitor.getNumOfCalls. onCallReceived then
	 * adds every incoming record of the matching kind, whatever its location state, so they are
	 * sums across all four location buckets.
	 */
	int inAttempt;
	int inDur;
	int inFailed;
	/**
	 * The CdrData arguments are (type, dir). dir 1 is added to the incoming totals and 0 to the
	 * outgoing ones. Types 0/1/2 are attempt, duration and failed; 5-7 are HOME, 8-10 WORK and
	 * 11-13 ROAMING.
	 */
	final CdrData inCallAtt = new CdrData(0, 1);
	final CdrData inCallDur = new CdrData(1, 1);
	final CdrData inCallFailed = new CdrData(2, 1);
	
	final CdrData inCallAtt_HOME = new CdrData(5, 1);
	final CdrData inCallDur_HOME = new CdrData(6, 1);
	final CdrData inCallFailed_HOME = new CdrData(7, 1);
	
	final CdrData inCallAtt_WORK = new CdrData(8, 1);
	final CdrData inCallDur_WORK = new CdrData(9, 1);
	final CdrData inCallFailed_WORK = new CdrData(10, 1);
	
	final CdrData inCallAtt_ROAMING = new CdrData(11, 1);
	final CdrData inCallDur_ROAMING = new CdrData(12, 1);
	final CdrData inCallFailed_ROAMING = new CdrData(13, 1);
	
	/**
	 * Outgoing int totals, handled like the incoming ones but fed from indexes 0 to 2 of
	 * TMMonitor.getNumOfCalls.
	 */
	int outAttempt;
	int outDur;
	int outFailed;
	final CdrData outCallAtt = new CdrData(0, 0);
	final CdrData outCallDur = new CdrData(1, 0);
	final CdrData outCallFailed = new CdrData(2, 0);
	
	final CdrData outCallAtt_HOME = new CdrData(5, 0);
	final CdrData outCallDur_HOME = new CdrData(6, 0);
	final CdrData outCallFailed_HOME = new CdrData(7, 0);
	
	final CdrData outCallAtt_WORK = new CdrData(8, 0);
	final CdrData outCallDur_WORK = new CdrData(9, 0);
	final CdrData outCallFailed_WORK = new CdrData(10, 0);
	
	final CdrData outCallAtt_ROAMING = new CdrData(11, 0);
	final CdrData outCallDur_ROAMING = new CdrData(12, 0);
	final CdrData outCallFailed_ROAMING = new CdrData(13, 0);
	
	long lastTs; // last CDR timestamp

	/**
	 * Construction asks the data helper for the last stored CDR time of the attempt types 0, 5, 11
	 * and 8. It then calls load(), which queries again and clamps the result to the current time.
	 */
	TMCalls() {
		// lastTs still holds its default of 0 here, so 0 is the first argument passed to
		// getLastCDRTs.
		lastTs = TMCoreMediator.getDataHelper().getLastCDRTs(
				lastTs,
				new int[] { 0, 5, 11, 8 });
		load();
	}

	/**
	 * clear call numbers
	 */
	public void clear() {
		// Only values are zeroed. Timestamps and lastTs stay as they were, and nothing is written
		// to the database, unlike load() and store().
		inAttempt = 0;
		inDur = 0;
		inFailed = 0;
		outAttempt = 0;
		outDur = 0;
		outFailed = 0;
		
		inCallAtt.setValue(0);
		inCallDur.setValue(0);
		inCallFailed.setValue(0);
		inCallAtt_HOME.setValue(0);
		inCallDur_HOME.setValue(0);
		inCallFailed_HOME.setValue(0);		
		inCallAtt_WORK.setValue(0);
		inCallDur_WORK.setValue(0);
		inCallFailed_WORK.setValue(0);
		inCallAtt_ROAMING.setValue(0);
		inCallDur_ROAMING.setValue(0);
		inCallFailed_ROAMING.setValue(0);
		
		outCallAtt.setValue(0);
		outCallDur.setValue(0);
		outCallFailed.setValue(0);
		outCallAtt_HOME.setValue(0);
		outCallDur_HOME.setValue(0);
		outCallFailed_HOME.setValue(0);		
		outCallAtt_WORK.setValue(0);
		outCallDur_WORK.setValue(0);
		outCallFailed_WORK.setValue(0);
		outCallAtt_ROAMING.setValue(0);
		outCallDur_ROAMING.setValue(0);
		outCallFailed_ROAMING.setValue(0);
	}
	
	/**
	 * Resets the CDR values and reads the current call numbers
	 */
	void load() {
		// load() is called from the constructor and again after a day change in onCallReceived.
		// Both times it starts the accumulators over from now.
		final long now = System.currentTimeMillis();
		// get last timestamp from db - for now just current call att value is
		// sufficient
		final long ts = TMCoreMediator.getDataHelper().getLastCDRTs(lastTs, new int[] {
				0, 5, 11, 8 });

		// Keeps lastTs between the stored time and now. For example, with lastTs 1000, db ts 1500
		// and now 1200, max gives 1500 and min gives 1200, so a stored time in the future is cut
		// back to the current clock.
		lastTs = Math.min(now, Math.max(lastTs, ts));

		// Every CDR accumulator restarts at the current time. The int totals below are re-read
		// instead, so they count from the monitor's totals while the CdrData values only count
		// what arrives after this point.
		final long usedTs = now;

		// use current ts when no db values found
		if (lastTs == 0) {
			// Only reached when both the previous lastTs and the db value were 0 or less, and now
			// was larger than both.
			lastTs = usedTs;
		}

		// Timestamps are set and values are cleared field by field, without setValue. All 24
		// accumulators end with value 0 and timestamp now.
		inCallAtt.timestamp = usedTs;
		inCallDur.timestamp = usedTs;
		inCallFailed.timestamp = usedTs;
		
		inCallAtt.value = 0;
		inCallDur.value = 0;
		inCallFailed.value = 0;
		
		inCallAtt_HOME.timestamp = usedTs;
		inCallDur_HOME.timestamp = usedTs;
		inCallFailed_HOME.timestamp = usedTs;
		
		inCallAtt_HOME.value = 0;
		inCallDur_HOME.value = 0;
		inCallFailed_HOME.value = 0;
		
		
		inCallAtt_WORK.timestamp = usedTs;
		inCallDur_WORK.timestamp = usedTs;
		inCallFailed_WORK.timestamp = usedTs;
		
		inCallAtt_WORK.value = 0;
		inCallDur_WORK.value = 0;
		inCallFailed_WORK.value = 0;
		
		
		inCallAtt_ROAMING.timestamp = usedTs;
		inCallDur_ROAMING.timestamp = usedTs;
		inCallFailed_ROAMING.timestamp = usedTs;
		
		inCallAtt_ROAMING.value = 0;
		inCallDur_ROAMING.value = 0;
		inCallFailed_ROAMING.value = 0;
		
		
		outCallAtt.timestamp = usedTs;
		outCallDur.timestamp = usedTs;
		outCallFailed.timestamp = usedTs;
		
		outCallAtt.value = 0;
		outCallDur.value = 0;
		outCallFailed.value = 0;
		
		
		outCallAtt_HOME.timestamp = usedTs;
		outCallDur_HOME.timestamp = usedTs;
		outCallFailed_HOME.timestamp = usedTs;
		
		outCallAtt_HOME.value = 0;
		outCallDur_HOME.value = 0;
		outCallFailed_HOME.value = 0;
		
		
		
		
		outCallAtt_WORK.timestamp = usedTs;
		outCallDur_WORK.timestamp = usedTs;
		outCallFailed_WORK.timestamp = usedTs;
		
		outCallAtt_WORK.value = 0;
		outCallDur_WORK.value = 0;
		outCallFailed_WORK.value = 0;
		
		outCallAtt_ROAMING.timestamp = usedTs;
		outCallDur_ROAMING.timestamp = usedTs;
		outCallFailed_ROAMING.timestamp = usedTs;
		
		outCallAtt_ROAMING.value = 0;
		outCallDur_ROAMING.value = 0;
		outCallFailed_ROAMING.value = 0;

		// get call values
		final int[] values = TMMonitor.getNumOfCalls();
		// The array from getNumOfCalls holds outgoing values at indexes 0 to 2 and incoming values
		// at 3 to 5, each in the order attempts, duration, failed. It must have at least six
		// entries.
		outAttempt = values[0];
		outDur = values[1];
		outFailed = values[2];
		inAttempt = values[3];
		inDur = values[4];
		inFailed = values[5];
	}

	/**
	 * Calculates new call entries if last call day is different from current call day then call data
	 * will be stored in database
	 * 
	 * @return number of failed calls
	 */
	public int onCallReceived() {
		// now is only used as the upper bound of the window on the pre-API-16 path. The API-16
		// path takes every ticket without checking time.
		final long now = System.currentTimeMillis();
		CdrData[] cdrs;
		int failed = 0;
		
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		
		// Reads the ticket list straight from the shared monitor's call store. Both conversion
		// paths read this same array.
		Call_Entry[] callTickets = TMCoreMediator.sME.monitor.mCalls.getTickets();

		// JELLY_BEAN is API level 16. From that level up, each ticket's call log entry becomes
		// separate records. Below it, tickets inside the window from lastTs to now are summed per
		// day.
		if(currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			cdrs = getCDRData16(callTickets);
		else
			cdrs = getCDRData(callTickets, lastTs, now);
		
		final int len = cdrs.length;
		// An empty batch leaves all counters and lastTs untouched and goes straight to the voice
		// feedback check.
		if (len > 0) {
			long maxTs = 0;
			
			for(CdrData cdr1 : cdrs) {			
				// Failed types are 2, 7, 10 and 13, one for each location bucket. The returned
				// number is the sum of their values in this batch only, not the running total.
				if (cdr1.type == 2 || cdr1.type == 7 || cdr1.type == 10 || cdr1.type == 13)
					failed += cdr1.value;
				// maxTs keeps the newest record time, because the records are not necessarily in
				// time order.
				if (cdr1.timestamp > maxTs)
					maxTs = cdr1.timestamp;
				
			}
			
			// The day test uses the first record's time, not maxTs. So a batch whose first record
			// falls on the same day as lastTs takes the accumulate path even if later records
			// cross midnight.
			final long ts = cdrs[0].timestamp;
			// if first call trace is not in same day like last trace then update database
			if (Tools.currentDayTs(ts) != Tools.currentDayTs(lastTs)) {
				// Order matters. store() saves the old day's accumulators and prunes old rows,
				// then the new batch is inserted as its own rows, then load() restarts all
				// accumulators from now. The batch is not added to the in-memory counters, and the
				// feedback step below is skipped by the early return.
				store();
				TMCoreMediator.getDataHelper().insertCDR(cdrs);
				load();
				TMCoreMediator.sME.onCallChanged();
				return failed;
			}

			// lastTs moves to the latest entry before anything is accumulated, so the next call
			// compares days against this batch.
			lastTs = maxTs;
			
			
			// Each record goes into the int total for its direction and kind (attempt, duration,
			// failed) and into the one accumulator matching its type and direction. Types 3 and 4,
			// and directions other than 0 and 1, match no branch and are ignored.
			for(CdrData cdr2 : cdrs) {
				
				int type = cdr2.type;
				int dir = cdr2.direction;
				long value = cdr2.value;
				
				if (1 == dir) {
					
					if (type == 0) {
						inAttempt += value;
						inCallAtt.value += value;
					}
					else if (1 == type) {
						inDur += value;
						inCallDur.value += value;
					}
					else if (2 == type) {
						inFailed += value;
						inCallFailed.value += value;
					}
					else if (5 == type) {
						inAttempt += value;
						inCallAtt_HOME.value += value;
					}
					else if (6 == type) {
						inDur += value;
						inCallDur_HOME.value += value;
					}
					else if (7 == type) {
						inFailed += value;
						inCallFailed_HOME.value += value;
					}
					else if (8 == type) {
						inAttempt += value;
						inCallAtt_WORK.value += value;
					}
					else if (9 == type) {
						inDur += value;
						inCallDur_WORK.value += value;
					}
					else if (10 == type) {
						inFailed += value;
						inCallFailed_WORK.value += value;
					}
					else if (11 == type) {
						inAttempt += value;
						inCallAtt_ROAMING.value += value;
					}
					else if (12 == type) {
						inDur += value;
						inCallDur_ROAMING.value += value;
					}
					else if (13 == type) {
						inFailed += value;
						inCallFailed_ROAMING.value += value;
					}		
					
				}
				else if (dir == 0) {
				
					if (type == 0) {
						outAttempt += value;
						outCallAtt.value += value;
					}
					else if (1 == type) {
						outDur += value;
						outCallDur.value += value;
					}
					else if (2 == type) {
						outFailed += value;
						outCallFailed.value += value;
					}  
					else if (5 == type) {
						outAttempt += value;
						outCallAtt_HOME.value += value;
					}
					else if (6 == type) {
						outDur += value;
						outCallDur_HOME.value += value;
					}
					else if (7 == type) {
						outFailed += value;
						outCallFailed_HOME.value += value;
					}
					else if (8 == type) {
						outAttempt += value;
						outCallAtt_WORK.value += value;
					}
					else if (9 == type) {
						outDur += value;
						outCallDur_WORK.value += value;
					}
					else if (10 == type) {
						outFailed += value;
						outCallFailed_WORK.value += value;
					}
					else if (11 == type) {
						outAttempt += value;
						outCallAtt_ROAMING.value += value;
					}
					else if (12 == type) {
						outDur += value;
						outCallDur_ROAMING.value += value;
					}
					else if (13 == type) {
						outFailed += value;
						outCallFailed_ROAMING.value += value;
					}
					
					
				}
				
				
				
			}
			
			
			
			
			
			
			// Writes all 24 accumulators, including those still at 0, after the counters have been
			// updated.
			update();
			
			TMCoreMediator.sME.onCallChanged();
		}
		
		// feedback for voice
		
		if(failed == 0 && currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN ){		    
		    TMMonitor monitor = TMCoreMediator.getMonitor();
		    if (monitor != null) {
			    // Both the monitor and its feedback trace may be absent, so each is null-checked
			    // before the call.
			    TMFeedbackTicketTrace fback = monitor.getTMFeedbackTicketTrace();
			    
			    if(fback != null)
				   fback.checkToResolveTicket(1);
		    }
		}
	
		// On the accumulate path the same failed sum is returned after update() and the change
		// notification.
		return failed;
	}

	 
	
	/**
	 * Method for Android API level 16 and higher
	 * 
	 */
    
    
private static CdrData[] getCDRData16(Call_Entry[] CallList){
		
		// Collects the records of all usable tickets in ticket order. The records of one ticket
		// stay together as attempt, duration, failed.
		ArrayList<CdrData> listData = new ArrayList < CdrData > ();
		List<CdrData> list;
		CallLogEntry entry;
		
		// A null array would throw here. Null entries inside it are skipped.
		int callListSize = CallList.length;
		for(int i = 0; i < callListSize; i ++){
			if(CallList[i] != null){
				entry = CallList[i].getCallLog();
				if(entry != null){
					// Tickets are skipped when they are null, have no call log, have a zero
					// timestamp, or have a zero duration without being missed calls.
					if((entry.getDuration() > 0 || entry.getType() == CallLog.Calls.MISSED_TYPE) && entry.getTs() > 0){
						// The ticket's last location state chooses the bucket: 1 HOME, 0 none, 2
						// WORK, 3 ROAMING. Any other value yields no records.
						list = getCDRData(entry, CallList[i].mLastLocationState);
						listData.addAll(list);
					}
				}
			 }
		}
		
		// The ArrayList is copied into an exactly sized array. An empty list gives a zero-length
		// array, which onCallReceived treats as nothing to do.
		callListSize = listData.size();
		final CdrData[] cdrs = new CdrData[callListSize];
		listData.toArray(cdrs);
		return cdrs;
}

	 
	    /**
	     * Turns one call log entry into at most two records. An incoming call gives an attempt of
	     * 1 and its raw duration. An outgoing call gives an attempt of 1 and a duration passed
	     * through Tools.duration. A missed call gives one failed incoming record. The local names
	     * start with "in" but also hold outgoing records, because direction comes from the second
	     * constructor argument. Any other call log type gives an empty list.
	     */
	    private static List<CdrData> getCDRData(CallLogEntry ce, int locState) {
		
		long ts = ce.getTs();
		long dur = ce.getDuration();
		int type = ce.getType();
		List<CdrData> list = new ArrayList<CdrData>();
		CdrData inCallAtt = null;
		CdrData inCallDur = null;
		CdrData inCallFailed = null;
		
		CdrData inCallAtt_HOME = null;
		CdrData inCallDur_HOME = null;
		CdrData inCallFailed_HOME = null;
		
		CdrData inCallAtt_WORK = null;
		CdrData inCallDur_WORK = null;
		CdrData inCallFailed_WORK = null;
		
		CdrData inCallAtt_ROAMING = null;
		CdrData inCallDur_ROAMING = null;
		CdrData inCallFailed_ROAMING = null;
				
		// Any exception is swallowed, and the records built up to that point still go through the
		// filter below.
		try {
							
		    if(locState == 1){	
				
				
			if (type == CallLog.Calls.INCOMING_TYPE) {
				inCallAtt_HOME = new CdrData(5, 1);
				inCallAtt_HOME.value++;
				inCallDur_HOME = new CdrData(6, 1);
				// The long duration is cast to int before it is stored. Incoming durations are
				// stored as read, with no rounding.
				inCallDur_HOME.value = (int) dur;
			} else if (type == CallLog.Calls.OUTGOING_TYPE) {
				inCallAtt_HOME = new CdrData(5, 0);
				inCallAtt_HOME.value++;
				inCallDur_HOME = new CdrData(6, 0);
				// Outgoing durations are converted by Tools.duration, using the first and next
				// takt values from local preferences, so outgoing and incoming durations are not
				// in the same form.
				inCallDur_HOME.value = Tools.duration((int) dur,
						LocalPreferences.getTaktFirst(), LocalPreferences.getTaktNext());			
			} else if (type == CallLog.Calls.MISSED_TYPE) {
				// Missed entries take the call log timestamp here.
				inCallFailed_HOME = new CdrData(7, 1);
				inCallFailed_HOME.value++;
				// Only the failed record is set here. The attempt and duration records get the
				// same timestamp just below, so all records of one entry carry the call log time.
				inCallFailed_HOME.setTimestamp(ts);
			}
						
				if (inCallAtt_HOME != null)
					inCallAtt_HOME.setTimestamp(ts);
				if (inCallDur_HOME != null)
					inCallDur_HOME.setTimestamp(ts);
				
				if (inCallAtt_HOME != null)
					list.add(inCallAtt_HOME);
				if (inCallDur_HOME != null)
					list.add(inCallDur_HOME);
				if (inCallFailed_HOME != null)
					list.add(inCallFailed_HOME);
				
			
		    } else if(locState == 0){			
				
				
				// Same layout as the HOME branch, with the location-free types 0, 1 and 2.
				if (type == CallLog.Calls.INCOMING_TYPE) {
					inCallAtt = new CdrData(0, 1);
					inCallAtt.value++;
					inCallDur = new CdrData(1, 1);
					inCallDur.value = (int) dur;
				} else if (type == CallLog.Calls.OUTGOING_TYPE) {
					inCallAtt = new CdrData(0, 0);
					inCallAtt.value++;
					inCallDur = new CdrData(1, 0);
					inCallDur.value = Tools.duration((int) dur,
							LocalPreferences.getTaktFirst(), LocalPreferences.getTaktNext());			
				} else if (type == CallLog.Calls.MISSED_TYPE) {
					inCallFailed = new CdrData(2, 1);
					inCallFailed.value++;
					inCallFailed.setTimestamp(ts);
				}
							
					if (inCallAtt != null)
						inCallAtt.setTimestamp(ts);
					if (inCallDur != null)
						inCallDur.setTimestamp(ts);
					
					if (inCallAtt != null)
						list.add(inCallAtt);
					if (inCallDur != null)
						list.add(inCallDur);
					if (inCallFailed != null)
						list.add(inCallFailed);
			
				
			    } else if(locState == 2){
			
				// WORK bucket, using types 8, 9 and 10.
				if (type == CallLog.Calls.INCOMING_TYPE) {
					inCallAtt_WORK = new CdrData(8, 1);
					inCallAtt_WORK.value++;
					inCallDur_WORK = new CdrData(9, 1);
					inCallDur_WORK.value = (int) dur;
				} else if (type == CallLog.Calls.OUTGOING_TYPE) {
					inCallAtt_WORK = new CdrData(8, 0);
					inCallAtt_WORK.value++;
					inCallDur_WORK = new CdrData(9, 0);
					inCallDur_WORK.value = Tools.duration((int) dur,
							LocalPreferences.getTaktFirst(), LocalPreferences.getTaktNext());			
				} else if (type == CallLog.Calls.MISSED_TYPE) {
					inCallFailed_WORK = new CdrData(10, 1);
					inCallFailed_WORK.value++;
					inCallFailed_WORK.setTimestamp(ts);
				}
						
						if (inCallAtt_WORK != null)
							inCallAtt_WORK.setTimestamp(ts);
						if (inCallDur_WORK != null)
							inCallDur_WORK.setTimestamp(ts);
						
						if (inCallAtt_WORK != null)
							list.add(inCallAtt_WORK);
						if (inCallDur_WORK != null)
							list.add(inCallDur_WORK);
						if (inCallFailed_WORK != null)
							list.add(inCallFailed_WORK);
		    			
			    } else if(locState == 3){
			    	
			    	// ROAMING bucket, using types 11, 12 and 13.
			    	if (type == CallLog.Calls.INCOMING_TYPE) {
						inCallAtt_ROAMING = new CdrData(11, 1);
						inCallAtt_ROAMING.value++;
						inCallDur_ROAMING = new CdrData(12, 1);
						inCallDur_ROAMING.value = (int) dur;
					} else if (type == CallLog.Calls.OUTGOING_TYPE) {
						inCallAtt_ROAMING = new CdrData(11, 0);
						inCallAtt_ROAMING.value++;
						inCallDur_ROAMING = new CdrData(12, 0);
						inCallDur_ROAMING.value = Tools.duration((int) dur,
								LocalPreferences.getTaktFirst(), LocalPreferences.getTaktNext());			
					} else if (type == CallLog.Calls.MISSED_TYPE) {
						inCallFailed_ROAMING = new CdrData(13, 1);
						inCallFailed_ROAMING.value++;
						inCallFailed_ROAMING.setTimestamp(ts);
					}
								
					if (inCallAtt_ROAMING != null)
						inCallAtt_ROAMING.setTimestamp(ts);
					if (inCallDur_ROAMING != null)
						inCallDur_ROAMING.setTimestamp(ts);
						
					if (inCallAtt_ROAMING != null)
						list.add(inCallAtt_ROAMING);
					if (inCallDur_ROAMING != null)
						list.add(inCallDur_ROAMING);
					if (inCallFailed_ROAMING != null)
						list.add(inCallFailed_ROAMING);
			
			    }
			
			
						
		} catch (Exception ex) {
			
		}
		// Drops records whose value or timestamp is not positive. For example, an outgoing call
		// that Tools.duration maps to 0 keeps only its attempt record.
		final int len = list.size();
		List<CdrData> cdrList = new ArrayList<CdrData>();

		for (int i = 0; i < len; i++) {
			final CdrData cdr = list.get(i);
			if (cdr.value > 0 && cdr.timestamp > 0) {
				cdrList.add(cdr);
			}
		}
		return cdrList;
	}
	 

	/**
	 * Update call values in database
	 */
    void update() {
	// Fixed order: the twelve incoming accumulators (plain, HOME, WORK, ROAMING; attempt,
	// duration, failed in each), then the twelve outgoing ones in the same order. These are the
	// live field objects, not copies made here.
	final CdrData[] list = { inCallAtt, inCallDur, inCallFailed, inCallAtt_HOME, inCallDur_HOME, inCallFailed_HOME, inCallAtt_WORK, inCallDur_WORK, inCallFailed_WORK, inCallAtt_ROAMING, inCallDur_ROAMING, inCallFailed_ROAMING, 
	    		outCallAtt, outCallDur, outCallFailed, outCallAtt_HOME, outCallDur_HOME, outCallFailed_HOME, outCallAtt_WORK, outCallDur_WORK, outCallFailed_WORK, outCallAtt_ROAMING, outCallDur_ROAMING, outCallFailed_ROAMING };
	TMCoreMediator.getDataHelper().insertCDR(list);
    }

	/**
	 * Store call values in Database
	 */
    void store() {
	// Same list and order as update(). The added removeCDRs call prunes stored rows after the
	// insert, which is why this runs on the day-change path in onCallReceived.
	final CdrData[] list = { inCallAtt, inCallDur, inCallFailed, inCallAtt_HOME, inCallDur_HOME, inCallFailed_HOME, inCallAtt_WORK, inCallDur_WORK, inCallFailed_WORK, inCallAtt_ROAMING, inCallDur_ROAMING, inCallFailed_ROAMING, 
	    		outCallAtt, outCallDur, outCallFailed, outCallAtt_HOME, outCallDur_HOME, outCallFailed_HOME, outCallAtt_WORK, outCallDur_WORK, outCallFailed_WORK, outCallAtt_ROAMING, outCallDur_ROAMING, outCallFailed_ROAMING};
	TMCoreMediator.getDataHelper().insertCDR(list);
	TMCoreMediator.getDataHelper().removeCDRs(60); // remove older entries
    }

	/**
	 * @param CallList
	 * @param last
	 * @param now
	 * @return CDR entries with call attempts, durations and failed calls per direction, location
	 *         state and day, only entries with a value
	 */
	static CdrData[] getCDRData(Call_Entry[] CallList, long last, long now) {
		// Both takt values are read once and reused for every outgoing ticket in the loop.
		final int taktFirst = LocalPreferences.getTaktFirst();
		final int taktNext = LocalPreferences.getTaktNext();
		
		// Stays a zero-length array when there are no tickets or no accumulator ends up with a
		// positive value and timestamp.
		CdrData[] cdrs = new CdrData[0];
		final int mlen = CallList.length;
		if (0 == mlen) {
			return cdrs;
		}
		// currDay starts at 0, so the first accepted ticket always starts a fresh set of 24
		// accumulators. The initial set never receives values and is removed by the final filter.
		long currDay = 0l;
		long ts;
		
		final ArrayList<CdrData> listData = new ArrayList<CdrData>();
		List<CdrData> list;

		CdrData inCallAtt = new CdrData(0, 1);
		CdrData inCallDur = new CdrData(1, 1);
		CdrData inCallFailed = new CdrData(2, 1);
		
		CdrData inCallAtt_HOME = new CdrData(5, 1);
		CdrData inCallDur_HOME = new CdrData(6, 1);
		CdrData inCallFailed_HOME = new CdrData(7, 1);
		
		CdrData inCallAtt_WORK = new CdrData(8, 1);
		CdrData inCallDur_WORK = new CdrData(9, 1);
		CdrData inCallFailed_WORK = new CdrData(10, 1);
				
		CdrData inCallAtt_ROAMING = new CdrData(11, 1);
		CdrData inCallDur_ROAMING = new CdrData(12, 1);
		CdrData inCallFailed_ROAMING = new CdrData(13, 1);
		
		CdrData outCallAtt = new CdrData(0, 0);
		CdrData outCallDur = new CdrData(1, 0);
		CdrData outCallFailed = new CdrData(2, 0);
		
		CdrData outCallAtt_HOME = new CdrData(5, 0);
		CdrData outCallDur_HOME = new CdrData(6, 0);
		CdrData outCallFailed_HOME = new CdrData(7, 0);
		
		CdrData outCallAtt_WORK = new CdrData(8, 0);
		CdrData outCallDur_WORK = new CdrData(9, 0);
		CdrData outCallFailed_WORK = new CdrData(10, 0);
				
		CdrData outCallAtt_ROAMING = new CdrData(11, 0);
		CdrData outCallDur_ROAMING = new CdrData(12, 0);
		CdrData outCallFailed_ROAMING = new CdrData(13, 0);

		listData.add(inCallAtt);
		listData.add(inCallDur);
		listData.add(inCallFailed);
		listData.add(inCallAtt_HOME);
		listData.add(inCallDur_HOME);
		listData.add(inCallFailed_HOME);
		listData.add(inCallAtt_WORK);
		listData.add(inCallDur_WORK);
		listData.add(inCallFailed_WORK);
		listData.add(inCallAtt_ROAMING);
		listData.add(inCallDur_ROAMING);
		listData.add(inCallFailed_ROAMING);
		listData.add(outCallAtt);
		listData.add(outCallDur);
		listData.add(outCallFailed);
		listData.add(outCallAtt_HOME);
		listData.add(outCallDur_HOME);
		listData.add(outCallFailed_HOME);
		listData.add(outCallAtt_WORK);
		listData.add(outCallDur_WORK);
		listData.add(outCallFailed_WORK);
		listData.add(outCallAtt_ROAMING);
		listData.add(outCallDur_ROAMING);
		listData.add(outCallFailed_ROAMING);

		Call_Entry entry;
		for (int i = 0; i < mlen; i++) {
			entry = CallList[i];
		
			ts = entry.getTimestamp();
			// Strict bounds: a ticket exactly at last or exactly at now is skipped. Because of
			// this, the ticket whose time became lastTs is not counted twice on the next call.
			if (!(last < ts && ts < now)) {
				continue;
			}

			final long day = Tools.currentDayTs(ts);
			// A new set starts whenever the day differs from the previous accepted ticket's day.
			// Tickets are not sorted here, so days A, B, A produce three separate sets, two of
			// them for day A.
			if (currDay != day) {
				currDay = day;
				inCallAtt = new CdrData(0, 1);
				inCallDur = new CdrData(1, 1);
				inCallFailed = new CdrData(2, 1);
				
				inCallAtt_HOME = new CdrData(5, 1);
				inCallDur_HOME = new CdrData(6, 1);
				inCallFailed_HOME = new CdrData(7, 1);
				
				inCallAtt_WORK = new CdrData(8, 1);
				inCallDur_WORK = new CdrData(9, 1);
				inCallFailed_WORK = new CdrData(10, 1);
				
				inCallAtt_ROAMING = new CdrData(11, 1);
				inCallDur_ROAMING = new CdrData(12, 1);
				inCallFailed_ROAMING = new CdrData(13, 1);
				
				outCallAtt = new CdrData(0, 0);
				outCallDur = new CdrData(1, 0);
				outCallFailed = new CdrData(2, 0);
				
				outCallAtt_HOME = new CdrData(5, 0);
				outCallDur_HOME = new CdrData(6, 0);
				outCallFailed_HOME = new CdrData(7, 0);
				
				outCallAtt_WORK = new CdrData(8, 0);
				outCallDur_WORK = new CdrData(9, 0);
				outCallFailed_WORK = new CdrData(10, 0);
				
				outCallAtt_ROAMING = new CdrData(11, 0);
				outCallDur_ROAMING = new CdrData(12, 0);
				outCallFailed_ROAMING = new CdrData(13, 0);
				
				listData.add(inCallAtt);
				listData.add(inCallDur);
				listData.add(inCallFailed);
				listData.add(inCallAtt_HOME);
				listData.add(inCallDur_HOME);
				listData.add(inCallFailed_HOME);
				listData.add(inCallAtt_WORK);
				listData.add(inCallDur_WORK);
				listData.add(inCallFailed_WORK);
				listData.add(inCallAtt_ROAMING);
				listData.add(inCallDur_ROAMING);
				listData.add(inCallFailed_ROAMING);
				listData.add(outCallAtt);
				listData.add(outCallDur);
				listData.add(outCallFailed);
				listData.add(outCallAtt_HOME);
				listData.add(outCallDur_HOME);
				listData.add(outCallFailed_HOME);
				listData.add(outCallAtt_WORK);
				listData.add(outCallDur_WORK);
				listData.add(outCallFailed_WORK);
				listData.add(outCallAtt_ROAMING);
				listData.add(outCallDur_ROAMING);
				listData.add(outCallFailed_ROAMING);

				
				
			}

			final int dur = entry.getDuration();
			final boolean failed = entry.isFailed();
			
			// Only tickets with a positive duration count. A failed flag therefore only counts on
			// tickets that also have a duration. A ticket with a state outside 0 to 3 matches no
			// branch.
			if (entry.isIN() && dur > 0 && entry.getState() == 0) {
				inCallAtt.value++;
				inCallDur.value += dur;
				if (failed)
					inCallFailed.value++;
				// All three timestamps move to this ticket's time, so a set ends with the time of
				// its last ticket in array order. The failed record gets a timestamp even while
				// its value is 0, and the filter below still drops it.
				inCallAtt.timestamp = ts;
				inCallDur.timestamp = ts;
				inCallFailed.timestamp = ts;
			}
			else if (entry.isOUT() && dur > 0 && entry.getState() == 0) {
				// Outgoing durations are converted with the takt values before they are summed,
				// while incoming durations are summed as given.
				final int d = Tools.duration(dur, taktFirst, taktNext);
				outCallAtt.value++;
				outCallDur.value += d;
				if (failed)
					outCallFailed.value++;
				outCallAtt.timestamp = ts;
				outCallDur.timestamp = ts;
				outCallFailed.timestamp = ts;
			}
			else if (entry.isIN() && dur > 0 && entry.getState() == 1) {
				inCallAtt_HOME.value++;
				inCallDur_HOME.value += dur;
				if (failed)
					inCallFailed_HOME.value++;
				inCallAtt_HOME.timestamp = ts;
				inCallDur_HOME.timestamp = ts;
				inCallFailed_HOME.timestamp = ts;
			}
			else if (entry.isOUT() && dur > 0 && entry.getState() == 1) {
				final int d = Tools.duration(dur, taktFirst, taktNext);
				outCallAtt_HOME.value++;
				outCallDur_HOME.value += d;
				if (failed)
					outCallFailed_HOME.value++;
				outCallAtt_HOME.timestamp = ts;
				outCallDur_HOME.timestamp = ts;
				outCallFailed_HOME.timestamp = ts;
			}
			else if (entry.isIN() && dur > 0 && entry.getState() == 2) {
				inCallAtt_WORK.value++;
				inCallDur_WORK.value += dur;
				if (failed)
					inCallFailed_WORK.value++;
				inCallAtt_WORK.timestamp = ts;
				inCallDur_WORK.timestamp = ts;
				inCallFailed_WORK.timestamp = ts;
			}
			else if (entry.isOUT() && dur > 0 && entry.getState() == 2) {
				final int d = Tools.duration(dur, taktFirst, taktNext);
				outCallAtt_WORK.value++;
				outCallDur_WORK.value += d;
				if (failed)
					outCallFailed_WORK.value++;
				outCallAtt_WORK.timestamp = ts;
				outCallDur_WORK.timestamp = ts;
				outCallFailed_WORK.timestamp = ts;
			}
			else if (entry.isIN() && dur > 0 && entry.getState() == 3) {
				inCallAtt_ROAMING.value++;
				inCallDur_ROAMING.value += dur;
				if (failed)
					inCallFailed_ROAMING.value++;
				inCallAtt_ROAMING.timestamp = ts;
				inCallDur_ROAMING.timestamp = ts;
				inCallFailed_ROAMING.timestamp = ts;
			}
			else if (entry.isOUT() && dur > 0 && entry.getState() == 3) {
				final int d = Tools.duration(dur, taktFirst, taktNext);
				outCallAtt_ROAMING.value++;
				outCallDur_ROAMING.value += d;
				if (failed)
					outCallFailed_ROAMING.value++;
				outCallAtt_ROAMING.timestamp = ts;
				outCallDur_ROAMING.timestamp = ts;
				outCallFailed_ROAMING.timestamp = ts;
			}
			
		}

		// Keeps, from every set created, only records with a positive value and timestamp, in
		// creation order.
		final int len = listData.size();
		list = new ArrayList<CdrData>();

		for (int i = 0; i < len; i++) {
			final CdrData cdr = listData.get(i);
			if (cdr.value > 0 && cdr.timestamp > 0) {
				list.add(cdr);
			}
		}

		final int size = list.size();
		if (size > 0) {
			cdrs = new CdrData[size];
			list.toArray(cdrs);
		}

		return cdrs;
	}

	/**
	 * Read voice values depending on voice aggregation period setting
	 * 
	 * @return array of call values
	 */
	public static int[] getCallValuesForPeriod() {		
		// The result comes straight from ToolsTraffic.getNumOfCalls and is returned without
		// copying or checking its length.
		int[] values;
		final String period = LocalPreferences.getVoiceAggregationPeriod();
		// Only the exact DAY setting selects argument 2. Every other setting, including unknown
		// ones, falls back to argument 0. A null period would throw here.
		if (period.equals(LocalPreferences.VoiceAggPeriod_DAY)) {
			values = ToolsTraffic.getNumOfCalls(2);
		} else {
			values = ToolsTraffic.getNumOfCalls(0);
		}
		return values;
	}
}
