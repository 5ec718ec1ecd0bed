/*
 * Accumulates mobile bytes per serving cell and hour of day, and writes them as a brace-delimited
 * text record. onCellLocationChanged keeps mLastCell current, and onDataActivity adds the counter
 * growth since the previous call to that cell's hour slot. Activity on a new day moves today's map
 * to a backlog. appendTo writes today and then each backlog day, keeping only the busiest cell per
 * hour.
 */
package com.tm.bgtraffic;

import android.telephony.CellLocation;
import android.util.Pair;
import android.util.SparseArray;

import com.tm.android.AndroidRE;
import com.tm.android.ITelephonyManager;
import com.tm.android.ITrafficStats;
import com.tm.util.CellLocation_MCCMNC;
import com.tm.util.IClock;
import com.tm.util.Tools;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Stack;

public class BGCellTraffic {

	private static final String TAG = "RO.CellTraffic";
	
	HashMap<CellLocation_MCCMNC,SparseArray<CellTraffic>> cell_traffic_today = new HashMap<CellLocation_MCCMNC,SparseArray<CellTraffic>>();
	/**
	 * Finished days with the time of their last recorded activity, popped newest first.
	 */
	Stack<Pair<Long,HashMap<CellLocation_MCCMNC,SparseArray<CellTraffic>>>> celltraffic_backlog = new Stack<Pair<Long,HashMap<CellLocation_MCCMNC,SparseArray<CellTraffic>>>>();
	
	 long mLastRxBytes = 0;
	 long mLastTxBytes = 0;
	//Last Cell
	 CellLocation_MCCMNC mLastCell;
	
	 //Interfaces
	 private final IClock clock = AndroidRE.getClock();
	 /**
	  * Read from AndroidRE at construction, so AndroidRE must be built before this class is
	  * created.
	  */
	 private final ITrafficStats mTStats = AndroidRE.getTrafficStats();
	 private final ITelephonyManager mTelephony = AndroidRE.getTelephonyManager();
	 private GregorianCalendar now = new GregorianCalendar();
	 private GregorianCalendar mLastTrigger_Time = new GregorianCalendar();

	/**
	 * Takes the current counters as baseline, so earlier traffic is never counted.
	 */
	public BGCellTraffic() {
		
		//Get TrafficStats	
		mLastRxBytes = mTStats.getMobileRxBytes() ;
		mLastTxBytes = mTStats.getMobileTxBytes() ; 

		mLastCell = new CellLocation_MCCMNC();
		
		
	}
	
	
	
	/**
	 * If the operator string is not an integer, returns leaving mLastCell unchanged.
	 */
	public void onCellLocationChanged(CellLocation _cell){
		Integer mccmnc = 0;
	
		try{
			mccmnc = Integer.valueOf(mTelephony.getNetworkOperator());
		}catch (NumberFormatException e) {
			return;
		}
	
		
		mLastCell.setCellLocation(_cell, mccmnc, mTelephony.getNetworkType(), mTelephony.isNetworkRoaming() );
	}
		
	public void onDataActivity(int direction){
		
        //Get TrafficStats	
        long delta_rx = mTStats.getMobileRxBytes() - mLastRxBytes ;
        long delta_tx = mTStats.getMobileTxBytes() - mLastTxBytes ;    	
    	
        now.setTimeInMillis(clock.currentTimeMillis());
        
		// A counter drop, e.g. 1500 to 200, gives delta -1300: nothing is recorded and the
		// baseline just moves to 200.
		if (delta_rx>0 || delta_tx>0){	
			checkNewDay();
			
			// Dump traffic to memory structure
			SparseArray<CellTraffic> traffic_day = getCellTraffic( mLastCell );		

	    	
	    	// Example: at 14:05 with rx grown from 1000 to 1500, 500 is added to slot 14 of the
	    	// current cell.
	    	Integer hour = now.get(Calendar.HOUR_OF_DAY);
	    	
	    	CellTraffic traffic_hour = traffic_day.get(hour);
	    	
	    	if (traffic_hour==null){
	    		traffic_hour = new CellTraffic();
	    		traffic_day.put(hour, traffic_hour);
	    	}
	    	traffic_hour.rxBytes += (int)(delta_rx);
	    	traffic_hour.txBytes += (int)(delta_tx);
			// Only calls with traffic move this time, so checkNewDay compares against the last
			// active day.
			mLastTrigger_Time.setTimeInMillis(clock.currentTimeMillis());     
		}

		// The counters read above are the baseline for the next call.
		mLastRxBytes += delta_rx ;
		mLastTxBytes += delta_tx ;
	
	}
	
	/**
	 * Does nothing, leaving the backlog in place, when sb is null or today's map is empty. Today's
	 * event is stamped with the current time, and each backlog event with its last activity time.
	 */
	public void appendTo(StringBuilder sb){
		if (sb==null || cell_traffic_today.size()==0 )
			return;
		
		sb.append("BGCT"+"{v{3}");		//Open
		
		Date timestamp = new Date(clock.currentTimeMillis());
		//Append file header
		sb.append("e{"); 	//Open Event
		sb.append("dt{"+ Tools.dateToHex(timestamp)+"}");
		dumpTrafficHour(sb,cell_traffic_today);  
		sb.append("}");//Close Event
		
		while(!celltraffic_backlog.isEmpty()){
			Pair <Long,HashMap<CellLocation_MCCMNC,SparseArray<CellTraffic>>> entry = celltraffic_backlog.pop();
			
			timestamp.setTime(entry.first);
			sb.append("e{"); 	//Open Event
			sb.append("dt{"+ Tools.dateToHex(timestamp)+"}");
						
			dumpTrafficHour(sb,entry.second);
			
			sb.append("}"); 	//Close Event
		}
 
		sb.append("}");		//Close
		
		cell_traffic_today.clear();
	}
	

	private void checkNewDay(){

		//Check if -- cell_traffic_today -- is from another day
		//Set new day
		if (now.get(Calendar.DAY_OF_YEAR) != mLastTrigger_Time.get(Calendar.DAY_OF_YEAR)){
			// The old map moves into the backlog and a fresh one takes its place, so later traffic
			// cannot alter the archived day.
			Pair<Long, HashMap<CellLocation_MCCMNC, SparseArray<CellTraffic>>> entry = new Pair<Long,HashMap<CellLocation_MCCMNC,SparseArray<CellTraffic>>>(mLastTrigger_Time.getTimeInMillis(),cell_traffic_today);
			
			celltraffic_backlog.push(entry);
			cell_traffic_today = new HashMap<CellLocation_MCCMNC,SparseArray<CellTraffic>>();
		}		
		
	}
	
	/**
	 * Return the solicited cell traffic. Create a new one if none
	 * @param _cell
	 * @return the traffic per hour of the cell
	 */
	private SparseArray<CellTraffic>getCellTraffic(CellLocation_MCCMNC _cell){
		
		SparseArray<CellTraffic> traffic_day = cell_traffic_today.get(_cell); 
		
		if (traffic_day != null)
			return traffic_day;

		//Create if not in place
		CellLocation_MCCMNC cell = new CellLocation_MCCMNC(); 
		// Stores a copy because mLastCell is changed in place; keying by it would let a stored key
		// change after insertion.
		cell.copy(_cell);
		
		traffic_day = new SparseArray<CellTraffic>();	
		cell_traffic_today.put(cell, traffic_day);		
		
		return traffic_day;
	}
	
	
	/**
	 * For each hour 0..23, picks the busiest cell's slot via isGreater and writes only its rx#tx
	 * and cell text. Other cells in that hour are dropped, and empty hours write nothing.
	 */
	private void dumpTrafficHour(StringBuilder _sb, HashMap<CellLocation_MCCMNC,SparseArray<CellTraffic>> _traffic){

		CellTraffic largestTraffic_Hour = null;
		CellLocation_MCCMNC cellLargestTraffic = null;

		//Find largest cell per hour
		for (int Hour = 0; Hour<24; Hour++){ //Hour
			
			for(CellLocation_MCCMNC cell: _traffic.keySet()){

				SparseArray<CellTraffic> traffic_trace = _traffic.get(cell);
				
				CellTraffic currentTraffic_Hour = traffic_trace.get(Hour);			
			
				if(largestTraffic_Hour==null && currentTraffic_Hour!=null){
					largestTraffic_Hour = currentTraffic_Hour;
					cellLargestTraffic = cell;
					
				}
				else if (currentTraffic_Hour!=null && currentTraffic_Hour.isGreater(largestTraffic_Hour)){
					largestTraffic_Hour = currentTraffic_Hour;
					cellLargestTraffic = cell;
				}
			}
			
			//Dump str
			if (largestTraffic_Hour != null){
				_sb.append("e{"); 	//Open Event
				_sb.append("h{"+Hour+"}");
				_sb.append("t{"+largestTraffic_Hour.rxBytes+"#"+largestTraffic_Hour.txBytes+"}");
				_sb.append("c{"+cellLargestTraffic.toString()+"}");
				_sb.append("}"); 	//Close Event 
			}
			
			// Reset so each hour's search starts fresh.
			largestTraffic_Hour = null;
			cellLargestTraffic = null;
			

		}
	}

}
